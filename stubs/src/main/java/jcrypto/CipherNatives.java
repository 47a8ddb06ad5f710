/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Cipher, a
 * symmetric cipher behind a handle: DES, 3DES, RC2, RC4, AES and SM4 in ECB, CBC, CTR (with a
 * counter of countBits bits), CCM, GCM and XTS, done by BouncyCastle's provider (CTR and XTS
 * here over its ECB). A device handle changes nothing: the software device ciphers as the library
 * does; SM1 and SSF33 exist only in hardware and are refused. A key may come encrypted, for a key
 * pair to decrypt.
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;

import org.bouncycastle.jcajce.spec.AEADParameterSpec;
import org.bouncycastle.util.BigIntegers;

public final class CipherNatives {
	/** The cipher and mode of each Cipher constant (index: constant >> 22); null: none or hardware only. */
	private static final String[] NAMES = { null, "DES", "DES", "DESede", "DESede", "DESede", "ARC4", "RC2", "RC2",
			"AES", "AES", "AES", null, null, null, null, null, null, "SM4", "SM4", "SM4", null, null, null, "AES",
			"SM4", "AES", "AES" };
	private static final String[] MODES = { null, "ECB", "CBC", "ECB", "CBC", "CTR", "", "ECB", "CBC", "ECB", "CBC",
			"CTR", null, null, null, null, null, null, "ECB", "CBC", "CTR", null, null, null, "CCM", "CCM", "GCM",
			"XTS" };
	private static final int PADDING_PKCS5 = 2;

	private CipherNatives() {
	}

	/** A cipher and what it was made with; its engines are made again when the padding changes. */
	static final class Ctx {
		final boolean enc;
		final String name;
		final String mode;
		final byte[] key;
		byte[] iv;
		int countBits;
		int effBits = -1;
		int tLen;
		byte[] aad;
		boolean pkcs5;
		/** The cipher; for CTR and XTS the block cipher under it (ECB). */
		javax.crypto.Cipher engine;
		/** XTS: the tweak cipher. */
		javax.crypto.Cipher engine2;
		/** CTR: the counter block, the key stream block and how much of it is used. */
		byte[] counter;
		byte[] stream;
		int used;
		/** XTS: the data given so far, ciphered at the end. */
		ByteArrayOutputStream pending = new ByteArrayOutputStream();

		Ctx(boolean enc, int algo, byte[] key) throws PkiException {
			int i = (algo & 0x3fffff) == 0 ? algo >>> 22 : 0;
			if (key == null) {
				throw Handles.fail(Handles.ERR_FAIL, "no key");
			} else if (i >= NAMES.length || NAMES[i] == null) {
				throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported cipher " + Integer.toHexString(algo)
						+ (i >= 12 && i < 18 ? ": hardware only" : ""));
			}
			this.enc = enc;
			this.name = NAMES[i];
			this.mode = MODES[i];
			this.key = key;
		}

		/** Makes the engines for the settings; 0 if they do not fit, else a new handle. */
		long start() {
			try {
				make();
				return Handles.put(this);
			} catch (PkiException e) {
				return 0;
			}
		}

		private void make() throws PkiException {
			try {
				if (mode.equals("XTS")) {
					int half = key.length / 2;
					engine = ecb(enc, Arrays.copyOf(key, half));
					engine2 = ecb(true, Arrays.copyOfRange(key, half, key.length));
					pending.reset();
				} else if (mode.equals("CTR")) {
					engine = ecb(true, key);
					counter = iv.clone();
					stream = new byte[iv.length];
					used = iv.length;
					if (countBits <= 0 || countBits > 8 * iv.length) {
						countBits = 8 * iv.length;
					}
				} else {
					AlgorithmParameterSpec spec = mode.equals("GCM") || mode.equals("CCM")
							? new AEADParameterSpec(iv, tLen <= 16 ? 8 * tLen : tLen, aad)
							: name.equals("RC2") ? (iv == null ? new RC2ParameterSpec(effBits)
									: new RC2ParameterSpec(effBits, iv)) : iv == null ? null : new IvParameterSpec(iv);
					String padding = mode.equals("ECB") || mode.equals("CBC") ? (pkcs5 ? "PKCS5Padding" : "NoPadding")
							: "NoPadding";
					engine = javax.crypto.Cipher.getInstance(mode.length() == 0 ? name : name + "/" + mode + "/"
							+ padding, Algorithms.BC);
					engine.init(enc ? 1 : 2, new SecretKeySpec(key, name), spec);
				}
			} catch (Exception e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "cannot make " + name + " " + mode + ": " + e);
			}
		}

		private javax.crypto.Cipher ecb(boolean encrypt, byte[] k) throws GeneralSecurityException {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(name + "/ECB/NoPadding", Algorithms.BC);
			c.init(encrypt ? 1 : 2, new SecretKeySpec(k, name));
			return c;
		}

		byte[] update(byte[] data, int offset, int length) throws PkiException {
			try {
				if (mode.equals("CTR")) {
					return ctr(data, offset, length);
				} else if (mode.equals("XTS")) {
					pending.write(data, offset, length);
					return new byte[0];
				}
				byte[] out = engine.update(data, offset, length);
				return out == null ? new byte[0] : out;
			} catch (Exception e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, name + " " + mode + " failed: " + e);
			}
		}

		/** The last output; the cipher then starts again as made (the engine's own rule for GCM). */
		byte[] doFinal(byte[] data, int offset, int length) throws PkiException {
			try {
				if (mode.equals("CTR") || mode.equals("XTS")) {
					byte[] out = update(data, offset, length);
					if (mode.equals("XTS")) {
						out = xts(pending.toByteArray());
					}
					make();
					return out;
				}
				return engine.doFinal(data, offset, length);
			} catch (PkiException e) {
				throw e;
			} catch (Exception e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, name + " " + mode + " failed: " + e);
			}
		}

		/** CTR: XOR with E(counter), the counter's low countBits bits counting up (mod 2^countBits). */
		private byte[] ctr(byte[] data, int offset, int length) throws GeneralSecurityException {
			byte[] out = new byte[length];
			BigInteger mask = BigInteger.ONE.shiftLeft(countBits).subtract(BigInteger.ONE);
			for (int i = 0; i < length; i++) {
				if (used == stream.length) {
					stream = engine.update(counter);
					used = 0;
					BigInteger c = new BigInteger(1, counter);
					counter = BigIntegers.asUnsignedByteArray(counter.length,
							c.andNot(mask).or(c.add(BigInteger.ONE).and(mask)));
				}
				out[i] = (byte) (data[offset + i] ^ stream[used++]);
			}
			return out;
		}

		/** XTS (IEEE 1619) of a whole data unit, with cipher text stealing. */
		private byte[] xts(byte[] data) throws GeneralSecurityException {
			if (data.length < 16) {
				throw new GeneralSecurityException("XTS needs at least 16 bytes");
			}
			byte[] t = engine2.update(iv);
			byte[] out = new byte[data.length];
			int rest = data.length % 16;
			int whole = data.length / 16 - (rest == 0 ? 0 : 1);
			for (int j = 0; j < whole; j++) {
				xtsBlock(t, data, 16 * j, out, 16 * j);
				t = times(t);
			}
			if (rest != 0) {
				int p = 16 * whole;
				byte[] t2 = times(t.clone());
				byte[] a = new byte[16];
				xtsBlock(enc ? t : t2, data, p, a, 0);
				byte[] b = a.clone();
				System.arraycopy(data, p + 16, b, 0, rest);
				System.arraycopy(a, 0, out, p + 16, rest);
				xtsBlock(enc ? t2 : t, b, 0, out, p);
			}
			return out;
		}

		private void xtsBlock(byte[] t, byte[] in, int inOff, byte[] out, int outOff) {
			byte[] x = new byte[16];
			for (int i = 0; i < 16; i++) {
				x[i] = (byte) (in[inOff + i] ^ t[i]);
			}
			x = engine.update(x);
			for (int i = 0; i < 16; i++) {
				out[outOff + i] = (byte) (x[i] ^ t[i]);
			}
		}

		/** The tweak times alpha in GF(2^128), little-endian. */
		private static byte[] times(byte[] t) {
			int carry = 0;
			for (int i = 0; i < 16; i++) {
				int b = t[i] & 0xff;
				t[i] = (byte) ((b << 1) | carry);
				carry = b >>> 7;
			}
			if (carry != 0) {
				t[0] ^= (byte) 0x87;
			}
			return t;
		}
	}

	/** The key that a key pair decrypts, null (last error set) if it cannot. */
	private static byte[] decryptKey(long hKeyPair, int pubKeyEncAlgo, byte[] encKey) {
		try {
			return KeyPairNatives.decrypt(hKeyPair, pubKeyEncAlgo, encKey, 0, encKey.length);
		} catch (PkiException e) {
			return null;
		}
	}

	/** A new cipher, 0 on failure; countBits for CTR, effBits for RC2, tLen and aad for CCM and GCM. */
	private static long open(boolean enc, int algo, byte[] key, byte[] iv, int countBits, int effBits, int tLen,
			byte[] aad) {
		try {
			Ctx c = new Ctx(enc, algo, key);
			c.iv = iv;
			c.countBits = countBits;
			c.effBits = effBits;
			c.tLen = tLen;
			c.aad = aad;
			return c.start();
		} catch (PkiException e) {
			return 0;
		}
	}

	public static long newCipher(long hDevice, boolean bEnc, int algo, byte[] key) {
		return open(bEnc, algo, key, null, 0, -1, 0, null);
	}

	public static long newCipher(long hDevice, boolean bEnc, int algo, byte[] key, byte[] iv) {
		return open(bEnc, algo, key, iv, 0, -1, 0, null);
	}

	public static long newCipher(long hDevice, boolean bEnc, int algo, byte[] key, int countBits, byte[] iv) {
		return open(bEnc, algo, key, iv, countBits, -1, 0, null);
	}

	public static long newRC2ECB(long hDevice, boolean bEnc, int algo, byte[] key, int effBits) {
		return open(bEnc, algo, key, null, 0, effBits, 0, null);
	}

	public static long newRC2CBC(long hDevice, boolean bEnc, int algo, byte[] key, int effBits, byte[] iv) {
		return open(bEnc, algo, key, iv, 0, effBits, 0, null);
	}

	/** CCM: pLen is not needed, the whole data being at hand when the tag is made. */
	public static long newCCM(long hDevice, boolean bEnc, int algo, byte[] key, int tLen, byte[] nonce, byte[] aData,
			long pLen) {
		return open(bEnc, algo, key, nonce, 0, -1, tLen, aData);
	}

	/** GCM and CCM: tLen in bytes (up to 16) or bits. */
	public static long newGCM(long hDevice, boolean bEnc, int algo, byte[] key, int tLen, byte[] nonce, byte[] aData) {
		return open(bEnc, algo, key, nonce, 0, -1, tLen, aData);
	}

	public static long newXTS(long hDevice, boolean bEnc, int algo, byte[] key, byte[] tweak) {
		return open(bEnc, algo, key, tweak, 0, -1, 0, null);
	}

	public static long newCipher(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo) {
		return open(bEnc, algo, decryptKey(hKeyPair, pubKeyEncAlgo, encKey), null, 0, -1, 0, null);
	}

	public static long newCipher(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, byte[] iv) {
		return open(bEnc, algo, decryptKey(hKeyPair, pubKeyEncAlgo, encKey), iv, 0, -1, 0, null);
	}

	public static long newCipher(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo,
			int countBits, byte[] iv) {
		return open(bEnc, algo, decryptKey(hKeyPair, pubKeyEncAlgo, encKey), iv, countBits, -1, 0, null);
	}

	public static long newRC2ECB(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo,
			int effBits) {
		return open(bEnc, algo, decryptKey(hKeyPair, pubKeyEncAlgo, encKey), null, 0, effBits, 0, null);
	}

	public static long newRC2CBC(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo,
			int effBits, byte[] iv) {
		return open(bEnc, algo, decryptKey(hKeyPair, pubKeyEncAlgo, encKey), iv, 0, effBits, 0, null);
	}

	public static long newCCM(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, int tLen,
			byte[] nonce, byte[] aData, long pLen) {
		return open(bEnc, algo, decryptKey(hKeyPair, pubKeyEncAlgo, encKey), nonce, 0, -1, tLen, aData);
	}

	public static long newGCM(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, int tLen,
			byte[] nonce, byte[] aData) {
		return open(bEnc, algo, decryptKey(hKeyPair, pubKeyEncAlgo, encKey), nonce, 0, -1, tLen, aData);
	}

	public static long newXTS(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo,
			byte[] tweak) {
		return open(bEnc, algo, decryptKey(hKeyPair, pubKeyEncAlgo, encKey), tweak, 0, -1, 0, null);
	}

	public static void freeCipher(long hCipher) {
		Handles.free(hCipher, Ctx.class);
	}

	/** Cipher.PADDING_NONE or PADDING_PKCS5 (ECB and CBC); the cipher starts again. */
	public static void setPadding(long hCipher, int padding) throws PkiException {
		Ctx c = Handles.get(hCipher, Ctx.class);
		c.pkcs5 = padding == PADDING_PKCS5;
		c.make();
	}

	public static byte[] update(long hCipher, byte[] data, int offset, int length) throws PkiException {
		return Handles.get(hCipher, Ctx.class).update(data, offset, length);
	}

	public static byte[] cipher(long hCipher) throws PkiException {
		return Handles.get(hCipher, Ctx.class).doFinal(new byte[0], 0, 0);
	}

	public static byte[] cipher(long hCipher, byte[] data, int offset, int length) throws PkiException {
		return Handles.get(hCipher, Ctx.class).doFinal(data, offset, length);
	}

	/** Ciphers the whole of a memory buffer into a new one. */
	public static long cipherToStream(long hCipher, long hStream) throws PkiException {
		byte[] data = UtilNatives.readAll(hStream);
		return UtilNatives.newBuffer(Handles.get(hCipher, Ctx.class).doFinal(data, 0, data.length));
	}
}
