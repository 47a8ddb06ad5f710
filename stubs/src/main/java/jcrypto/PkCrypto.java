/*
 * Stands in for the native library BelrerixJCrypto: the public-key work that the natives of
 * PublicKey, KeyPair, Signature and Cipher share (curves, the SM2 Z value, RSA and SM2
 * encryption, key agreement), done by BouncyCastle's lightweight API and provider.
 */
package jcrypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAOAEPParam;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.BigIntegers;

public final class PkCrypto {
	/** KeyPair's public-key encryption algorithms (the *_ENC constants). */
	static final int RSA_PKCS1_V1_5_ENC = 0x10, RSA_OAEP_ENC = 0x20, RSA_RAW_ENC = 0x30, SM2_ENC = 0x40;
	/** KeyPair.KEYAGREEMENT_ALGORITHM_DH, _ECDH and _ECC_CDH. */
	private static final int[] AGREEMENTS = { 0x10 << 24, 0x30 << 24, 0x60 << 24 };
	static final int ECDH = AGREEMENTS[1];
	private static final String[] AGREEMENT_NAMES = { "DH", "ECDH", "ECCDH" };
	private static final int SM3 = 0x7000;
	/** The SM2 user ID used when none is given. */
	static final byte[] DEFAULT_SM2_ID = { '1', '2', '3', '4', '5', '6', '7', '8', '1', '2', '3', '4', '5', '6', '7',
			'8' };
	static final SecureRandom RANDOM = new SecureRandom();

	private PkCrypto() {
	}

	/** The lightweight parameters of a java.security key, private or public. */
	static AsymmetricKeyParameter param(Key key) throws PkiException {
		if (key == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no such key");
		}
		try {
			return key instanceof PrivateKey ? PrivateKeyFactory.createKey(key.getEncoded())
					: PublicKeyFactory.createKey(key.getEncoded());
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad key: " + e.getMessage());
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported key: " + e.getMessage());
		}
	}

	/** A lightweight digest over a Hash constant. */
	static Digest digest(int hashAlgo) throws PkiException {
		final MessageDigest md = Algorithms.digest(hashAlgo);
		if (md == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported hash " + hashAlgo);
		}
		return new Digest() {
			public String getAlgorithmName() {
				return md.getAlgorithm();
			}

			public int getDigestSize() {
				return md.getDigestLength();
			}

			public void update(byte in) {
				md.update(in);
			}

			public void update(byte[] in, int off, int len) {
				md.update(in, off, len);
			}

			public int doFinal(byte[] out, int off) {
				byte[] d = md.digest();
				System.arraycopy(d, 0, out, off, d.length);
				return d.length;
			}

			public void reset() {
				md.reset();
			}
		};
	}

	/** The SM2 Z value: H(ENTL || ID || a || b || xG || yG || xA || yA), with H a Hash constant. */
	static byte[] sm2Z(PublicKey key, int hashAlgo, byte[] id) throws PkiException {
		AsymmetricKeyParameter k = param(key);
		MessageDigest md = Algorithms.digest(hashAlgo);
		if (!(k instanceof ECPublicKeyParameters) || md == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "no SM2 Z for this key or hash");
		}
		if (id == null) {
			id = DEFAULT_SM2_ID;
		}
		ECDomainParameters d = ((ECPublicKeyParameters) k).getParameters();
		int f = (d.getCurve().getFieldSize() + 7) / 8;
		md.update((byte) (id.length >>> 5));
		md.update((byte) (id.length << 3));
		md.update(id);
		BigInteger[] values = { d.getCurve().getA().toBigInteger(), d.getCurve().getB().toBigInteger(),
				d.getG().getAffineXCoord().toBigInteger(), d.getG().getAffineYCoord().toBigInteger(),
				((ECPublicKeyParameters) k).getQ().normalize().getAffineXCoord().toBigInteger(),
				((ECPublicKeyParameters) k).getQ().normalize().getAffineYCoord().toBigInteger() };
		for (BigInteger v : values) {
			md.update(BigIntegers.asUnsignedByteArray(f, v));
		}
		return md.digest();
	}

	/**
	 * Encrypts with a public key or decrypts with a private key by a KeyPair *_ENC algorithm. OAEP
	 * without parameters uses SHA-1, MGF1 with SHA-1 and no label. SM2 cipher text comes out as
	 * DER (Util.encodeSM2Cipher's form) and goes in as DER or as C1 || C3 || C2; curve is the
	 * key's Device.ECC_CURVE_*.
	 */
	static byte[] crypt(boolean enc, Key key, int curve, int algo, RSAOAEPParam oaep, byte[] data, int off, int len)
			throws PkiException {
		AsymmetricKeyParameter k = param(key);
		try {
			if (algo == SM2_ENC && k instanceof ECKeyParameters) {
				SM2Engine engine = new SM2Engine(digest(SM3), SM2Engine.Mode.C1C3C2);
				if (enc) {
					engine.init(true, new ParametersWithRandom(k, RANDOM));
					return UtilNatives.SM2CipherToDER(curve, SM3, engine.processBlock(data, off, len));
				}
				byte[] c = Arrays.copyOfRange(data, off, off + len);
				if (len > 0 && c[0] == 0x30) {
					c = UtilNatives.SM2CipherFromDER(curve, c);
				}
				engine.init(false, k);
				return engine.processBlock(c, 0, c.length);
			}
			AsymmetricBlockCipher cipher = new RSABlindedEngine();
			if (!(k instanceof RSAKeyParameters)) {
				throw Handles.fail(Handles.ERR_UNSUPPORTED, "algorithm " + algo + " does not fit the key");
			} else if (algo == RSA_PKCS1_V1_5_ENC) {
				cipher = new PKCS1Encoding(cipher);
			} else if (algo == RSA_OAEP_ENC) {
				cipher = oaep == null ? new OAEPEncoding(cipher) : new OAEPEncoding(cipher,
						digest(oaep.getHashAlgo()), digest(oaep.getMGFAlgo()), oaep.getLabel());
			} else if (algo != RSA_RAW_ENC) {
				throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported encryption algorithm " + algo);
			}
			cipher.init(enc, enc ? new ParametersWithRandom(k, RANDOM) : k);
			byte[] out = cipher.processBlock(data, off, len);
			if (algo == RSA_RAW_ENC && !enc) {
				// raw RSA gives a whole block, leading zeros kept
				int size = (((RSAKeyParameters) k).getModulus().bitLength() + 7) / 8;
				out = BigIntegers.asUnsignedByteArray(size, new BigInteger(1, out));
			}
			return out;
		} catch (PkiException e) {
			throw e;
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, (enc ? "encryption" : "decryption") + " failed: " + e);
		}
	}

	/** The secret that a key pair agrees with another's public key, keyLength bytes long. */
	static byte[] agree(int algo, SoftKeyPair keyPair, PublicKey other, int keyLength) throws PkiException {
		int i = 0;
		while (i < AGREEMENTS.length && AGREEMENTS[i] != algo) {
			i++;
		}
		if (i == AGREEMENTS.length) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported key agreement " + algo);
		}
		PrivateKey key = keyPair.privateKey();
		byte[] secret;
		try {
			KeyAgreement ka = KeyAgreement.getInstance(AGREEMENT_NAMES[i], Algorithms.BC);
			ka.init(key);
			ka.doPhase(other, true);
			secret = ka.generateSecret();
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "key agreement failed: " + e);
		}
		if (keyLength <= 0 || keyLength == secret.length) {
			return secret;
		}
		return keyLength < secret.length ? Arrays.copyOf(secret, keyLength)
				: BigIntegers.asUnsignedByteArray(keyLength, new BigInteger(1, secret));
	}

	/** The ECDH secret of an EC key pair with a public point (X9.62 octets) on the key pair's curve. */
	static byte[] agree(SoftKeyPair keyPair, byte[] point) throws PkiException {
		PublicKey other;
		try {
			other = KeyFactory.getInstance("EC", Algorithms.BC).generatePublic(new X509EncodedKeySpec(
					new SubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.keys.getPublic().getEncoded())
							.getAlgorithm(), point).getEncoded()));
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad EC public key: " + e);
		}
		return agree(ECDH, keyPair, other, 0);
	}
}
