/*
 * Stands in for the native library BelrerixJCrypto: a key pair object, behind a KeyPair handle,
 * its keys held by java.security (BouncyCastle for SM2).
 */
package jcrypto;

public final class SoftKeyPair {
	/** The key pair itself; the private half signs, decrypts and agrees keys. */
	public final java.security.KeyPair keys;
	/** KeyPair.RSA, DSA, DH or ECC (SM2 is ECC on Device.ECC_CURVE_SM2). */
	public final int algo;
	/** A Device.ECC_CURVE_* value for ECC, else 0. */
	public final int curve;

	public SoftKeyPair(java.security.KeyPair keys, int algo, int curve) {
		this.keys = keys;
		this.algo = algo;
		this.curve = curve;
	}
}
