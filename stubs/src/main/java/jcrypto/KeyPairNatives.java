/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.KeyPair.
 */
package jcrypto;

public final class KeyPairNatives {
	private KeyPairNatives() {
	}

	// The key pair object: its attributes, device, certificates, lookup and export.

	// Crypto with the private key: decrypt and key agreement.

	public static byte[] decrypt(long hKeyPair, int algo, byte[] cipher, int offset, int length)
			throws net.belrerix.pki.PkiException {
		SoftKeyPair keyPair = Handles.get(hKeyPair, SoftKeyPair.class);
		return PkCrypto.crypt(false, keyPair.keys.getPrivate(), keyPair.curve, algo, null, cipher, offset, length);
	}

	public static byte[] rsaOaepDecrypt(long hKeyPair, net.belrerix.pki.RSAOAEPParam oaepParam, byte[] cipher,
			int offset, int length) throws net.belrerix.pki.PkiException {
		SoftKeyPair keyPair = Handles.get(hKeyPair, SoftKeyPair.class);
		return PkCrypto.crypt(false, keyPair.keys.getPrivate(), 0, PkCrypto.RSA_OAEP_ENC, oaepParam, cipher, offset,
				length);
	}

	/** The DH, ECDH or ECC CDH secret with another's public key, keyLength bytes. */
	public static byte[] keyagreement(int algo, long hKeyPair, long hPublicKey, int keyLength)
			throws net.belrerix.pki.PkiException {
		return PkCrypto.agree(algo, Handles.get(hKeyPair, SoftKeyPair.class),
				Handles.get(hPublicKey, java.security.PublicKey.class), keyLength);
	}
}
