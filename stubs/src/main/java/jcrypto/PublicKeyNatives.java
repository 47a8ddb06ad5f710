/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.PublicKey. A
 * PublicKey handle holds a java.security.PublicKey; export and encode give its
 * SubjectPublicKeyInfo DER.
 */
package jcrypto;

import java.lang.reflect.Field;
import java.security.PublicKey;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAOAEPParam;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DHKeyParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.math.ec.ECPoint;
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
		AsymmetricKeyParameter k = PkCrypto.param(key(hPublicKey));
		if (k instanceof RSAKeyParameters) {
			return ((RSAKeyParameters) k).getModulus().bitLength();
		} else if (k instanceof DSAKeyParameters) {
			return ((DSAKeyParameters) k).getParameters().getP().bitLength();
		} else if (k instanceof DHKeyParameters) {
			return ((DHKeyParameters) k).getParameters().getP().bitLength();
		}
		return ((ECKeyParameters) k).getParameters().getCurve().getFieldSize();
	}

	/** KeyPair.RSA, DSA, DH or ECC. */
	public static int getPublicKeyAlgo(long hPublicKey) throws PkiException {
		AsymmetricKeyParameter k = PkCrypto.param(key(hPublicKey));
		return k instanceof RSAKeyParameters ? 1 : k instanceof DSAKeyParameters ? 2 : k instanceof DHKeyParameters ? 3 : 4;
	}

	public static int getECCPublicKeyCurve(long hPublicKey) throws PkiException {
		return PkCrypto.curve(key(hPublicKey).getEncoded());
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
		return PkCrypto.crypt(true, key, PkCrypto.curve(key.getEncoded()), algo, null, clear, offset, length);
	}

	public static byte[] rsaOaepEncrypt(long hPublicKey, RSAOAEPParam oaepParam, byte[] clear, int offset, int length)
			throws PkiException {
		return PkCrypto.crypt(true, key(hPublicKey), 0, PkCrypto.RSA_OAEP_ENC, oaepParam, clear, offset, length);
	}

	/** The SubjectPublicKeyInfo DER of an RSA key from its modulus and exponent (big-endian). */
	public static byte[] encodeRSAPublicKey(byte[] modulus, byte[] publicExponent) {
		try {
			return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
					DERNull.INSTANCE), new RSAPublicKey(BigIntegers.fromUnsignedByteArray(modulus),
							BigIntegers.fromUnsignedByteArray(publicExponent))).getEncoded("DER");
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
		RSAKeyParameters k = (RSAKeyParameters) decode(encode, RSAKeyParameters.class);
		set(self, "modulus", BigIntegers.asUnsignedByteArray(k.getModulus()));
		set(self, "publicExponent", BigIntegers.asUnsignedByteArray(k.getExponent()));
	}

	/** Fills the receiver's x and y from a SubjectPublicKeyInfo; gives the Device.ECC_CURVE_*. */
	public static int decodeECCPublicKey(net.belrerix.pki.PublicKey self, byte[] encode) throws PkiException {
		ECPublicKeyParameters k = (ECPublicKeyParameters) decode(encode, ECPublicKeyParameters.class);
		ECPoint q = k.getQ().normalize();
		int f = (k.getParameters().getCurve().getFieldSize() + 7) / 8;
		set(self, "x", BigIntegers.asUnsignedByteArray(f, q.getAffineXCoord().toBigInteger()));
		set(self, "y", BigIntegers.asUnsignedByteArray(f, q.getAffineYCoord().toBigInteger()));
		return PkCrypto.curve(encode);
	}

	/** Whether two public keys are the same key. */
	public static boolean equals(long hPublicKey, long otherPublicKey) {
		PublicKey a = Handles.find(hPublicKey, PublicKey.class);
		PublicKey b = Handles.find(otherPublicKey, PublicKey.class);
		return a != null && b != null && Arrays.equals(a.getEncoded(), b.getEncoded());
	}

	private static AsymmetricKeyParameter decode(byte[] encode, Class<?> type) throws PkiException {
		try {
			AsymmetricKeyParameter k = PublicKeyFactory.createKey(encode);
			if (type.isInstance(k)) {
				return k;
			}
		} catch (Exception e) {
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
