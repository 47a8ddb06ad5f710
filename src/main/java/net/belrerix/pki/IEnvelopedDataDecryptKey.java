package net.belrerix.pki;

/**
 * Decrypts the content-encryption key of an enveloped data for the native side
 * (EnvelopedData.setDecryptKeyObject), with a private key the object can reach.
 */
public interface IEnvelopedDataDecryptKey {
	/**
	 * Decrypts the encrypted key of one recipient.
	 *
	 * @param ridType the recipient identifier's kind, as Certificate.match takes it: 1 issuer and
	 *            serial number, 2 subject key identifier
	 * @param ridEncode the recipient identifier, as Certificate.match takes it
	 * @param algo key-encryption algorithm, one of the KeyPair *_ENC constants, or
	 *            KeyPair.KEYAGREEMENT_ALGORITHM_ECDH for a key-agreement recipient
	 * @param param an RSAOAEPParam for KeyPair.RSA_OAEP_ENC, else null
	 * @param encryptedKey the encrypted content-encryption key; for ECDH, the originator's public
	 *            point
	 * @return the content-encryption key; for ECDH, the agreed secret
	 * @exception NonExistentException no private key of this recipient is at hand
	 */
	byte[] decryptKey(int ridType, byte[] ridEncode, int algo, Object param, byte[] encryptedKey)
			throws PkiException;

	/**
	 * @return a copy, owned by the caller, of the certificate whose key did the last decryption,
	 *         or null before any
	 */
	Certificate getDecryptCertificate() throws PkiException;
}
