package net.belrerix.pki;

import java.util.List;

/**
 * A device holding key pairs and their certificates, seen from SignedData and EnvelopedData:
 * they sign and decrypt through the objects it hands out. Device is the native one; a caller may
 * supply others.
 */
public abstract class GeneralDevice {
	/**
	 * @return an id telling this device apart from others
	 */
	public abstract String getId() throws PkiException;

	public abstract int getPwdRetryNumber(int type) throws PkiException;

	public abstract List<String> getKeyPairNames() throws PkiException;

	/**
	 * @return the certificates of the named key pair, owned by the caller
	 * @exception NonExistentException no such key pair
	 */
	public abstract List<Certificate> getCerts(String keypairName) throws PkiException;

	/**
	 * @return all certificates on the device, owned by the caller
	 */
	public abstract List<Certificate> getCerts() throws PkiException;

	/**
	 * @return an object signing hashes with this device's key pairs
	 */
	public abstract ISignHash getSignHashObject() throws PkiException;

	/**
	 * @return an object decrypting content keys with this device's key pairs
	 */
	public abstract IEnvelopedDataDecryptKey getEnvelopedDataDecryptKeyObject() throws PkiException;

	/**
	 * The returned object decrypts with the named key pair's private key only.
	 */
	public abstract IPrivateKeyDecrypt getPrivateKeyDecryptObject(String keypairName) throws PkiException;

	/**
	 * SignFromDevice signs one hash with the returned Signature and then frees it, whether or not
	 * signing succeeds.
	 */
	public abstract Signature getSignatureObjectForSign(Certificate cert, int algo, Object param) throws PkiException;

	/**
	 * @return the name of the key pair matching the certificate's public key
	 * @exception NonExistentException no key pair matches
	 */
	public abstract String getKeyPairName(Certificate cert) throws PkiException;

	public abstract void deleteCert(Certificate cert) throws PkiException;

	public abstract String getTypeName() throws PkiException;

	public abstract void setTypeName(String name) throws PkiException;

	public abstract void setVerifyPwdUIObject(IVerifyPwd verifyPwdObj) throws PkiException;
}
