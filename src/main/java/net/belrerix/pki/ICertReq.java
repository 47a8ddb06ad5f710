package net.belrerix.pki;

/**
 * A device that makes key pairs and certificate requests for them.
 */
public interface ICertReq {
	/**
	 * @param type 1 RSA, 4 SM2, 5 P-192, 6 P-224, 7 P-256, 8 P-384, 9 P-521, 10 WAPI
	 * @return the new key pair's name
	 */
	String generateKeyPair(int type) throws PkiException;

	byte[] generatePKCS10CertReq(String subject, String keypairName, int algo, Object param) throws PkiException;

	/**
	 * The returned object signs request hashes with the named key pair only.
	 */
	ICertReqSignHash getCertReqSignHashObject(String keypairName) throws PkiException;

	int getKeyPairType(String keypairName) throws PkiException;

	int getKeyPairBits(String keypairName) throws PkiException;

	void deleteKeyPair(String keypairName) throws PkiException;
}
