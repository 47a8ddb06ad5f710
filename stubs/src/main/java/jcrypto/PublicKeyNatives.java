/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.PublicKey. A
 * PublicKey handle holds a java.security.PublicKey; export and encode give its
 * SubjectPublicKeyInfo DER.
 */
package jcrypto;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAOAEPParam;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

public final class PublicKeyNatives {
	private PublicKeyNatives() {
	}

	private static PublicKey key(long hPublicKey) throws PkiException {
		return Handles.get(hPublicKey, PublicKey.class);
	}

	public static void freePublicKey(long hPublicKey) {
		Handles.free(hPublicKey, PublicKey.class);
	}

	public static byte[] export(long hPublicKey) throws PkiException {
		return key(hPublicKey).getEncoded();
	}

	public static byte[] encode(long hPublicKey) throws PkiException {
		return key(hPublicKey).getEncoded();
	}

	/** RSA, DSA and DH: the bits of the modulus; ECC: the bits of the field. */
	public static int getPublicKeyBits(long hPublicKey) throws PkiException {
		return SoftKeyPair.bits(key(hPublicKey));
	}

	/** KeyPair.RSA, DSA, DH or ECC. */
	public static int getPublicKeyAlgo(long hPublicKey) throws PkiException {
		return SoftKeyPair.algoOf(key(hPublicKey));
	}

	public static int getECCPublicKeyCurve(long hPublicKey) throws PkiException {
		return SoftKeyPair.curveOf(key(hPublicKey));
	}

	public static long dupPublicKey(long hPublicKey) {
		PublicKey key = Handles.find(hPublicKey, PublicKey.class);
		if (key == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		return Handles.put(key);
	}

	public static byte[] encrypt(long hPublicKey, int algo, byte[] clear, int offset, int length) throws PkiException {
		PublicKey key = key(hPublicKey);
		return PkCrypto.crypt(true, key, SoftKeyPair.curveOf(key), algo, null, clear, offset, length);
	}

	public static byte[] rsaOaepEncrypt(long hPublicKey, RSAOAEPParam oaepParam, byte[] clear, int offset, int length)
			throws PkiException {
		return PkCrypto.crypt(true, key(hPublicKey), 0, PkCrypto.RSA_OAEP_ENC, oaepParam, clear, offset, length);
	}

	/** The PKCS #1 RSAPublicKey DER of a modulus and exponent (big-endian). */
	public static byte[] encodeRSAPublicKey(byte[] modulus, byte[] publicExponent) {
		try {
			return new RSAPublicKey(new BigInteger(1, modulus), new BigInteger(1, publicExponent)).getEncoded("DER");
		} catch (Exception e) {
			Handles.setLastError(Handles.ERR_BAD_DATA);
			return null;
		}
	}

	public static byte[] ComputeSM2Z(long hPublicKey, int hashAlgo, byte[] id) throws PkiException {
		return PkCrypto.sm2Z(key(hPublicKey), hashAlgo, id);
	}

	/** Fills the receiver's modulus and publicExponent from a SubjectPublicKeyInfo. */
	public static void decodeRSAPublicKey(net.belrerix.pki.PublicKey self, byte[] encode) throws PkiException {
		RSAPublicKey k = RSAPublicKey.getInstance(decode(encode, 1).getPublicKeyData().getOctets());
		set(self, "modulus", BigIntegers.asUnsignedByteArray(k.getModulus()));
		set(self, "publicExponent", BigIntegers.asUnsignedByteArray(k.getPublicExponent()));
	}

	/** Fills the receiver's x and y from a SubjectPublicKeyInfo; gives the Device.ECC_CURVE_*. */
	public static int decodeECCPublicKey(net.belrerix.pki.PublicKey self, byte[] encode) throws PkiException {
		try {
			ECPublicKey k = (ECPublicKey) BouncyCastleProvider.getPublicKey(decode(encode, 4));
			int f = (k.getParams().getCurve().getField().getFieldSize() + 7) / 8;
			set(self, "x", BigIntegers.asUnsignedByteArray(f, k.getW().getAffineX()));
			set(self, "y", BigIntegers.asUnsignedByteArray(f, k.getW().getAffineY()));
			return SoftKeyPair.curveOf(k);
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad EC public key");
		}
	}

	/** Whether two public keys are the same key. */
	public static boolean equals(long hPublicKey, long otherPublicKey) {
		PublicKey a = Handles.find(hPublicKey, PublicKey.class);
		PublicKey b = Handles.find(otherPublicKey, PublicKey.class);
		return a != null && b != null && Arrays.equals(a.getEncoded(), b.getEncoded());
	}

	/** The SubjectPublicKeyInfo in encode of a key of KeyPair.RSA or ECC. */
	private static SubjectPublicKeyInfo decode(byte[] encode, int algo) throws PkiException {
		try {
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(encode);
			String oid = spki.getAlgorithm().getAlgorithm().getId();
			if (oid.equals(algo == 1 ? "1.2.840.113549.1.1.1" : "1.2.840.10045.2.1")) {
				return spki;
			}
		} catch (RuntimeException e) {
			// reported below
		}
		throw Handles.fail(Handles.ERR_BAD_DATA, "not a SubjectPublicKeyInfo of the expected algorithm");
	}

	private static void set(Object obj, String name, byte[] value) throws PkiException {
		try {
			Field f = obj.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(obj, value);
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot set " + name + ": " + e);
		}
	}
}
