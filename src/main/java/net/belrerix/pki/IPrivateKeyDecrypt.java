package net.belrerix.pki;

/**
 * Decrypts with one private key (KeyPair is one).
 */
public interface IPrivateKeyDecrypt {
	/**
	 * @param algo public-key encryption algorithm, one of the KeyPair *_ENC constants
	 * @param param an RSAOAEPParam for KeyPair.RSA_OAEP_ENC, else ignored
	 */
	byte[] decrypt(int algo, Object param, byte[] cipher, int offset, int length) throws PkiException;
}
