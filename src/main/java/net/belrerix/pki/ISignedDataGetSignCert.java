package net.belrerix.pki;

/**
 * Supplies the native side (SignedData.setGetSignCertObject) with a signer's certificate that
 * the signed data does not carry.
 */
public interface ISignedDataGetSignCert {
	/**
	 * @param ridType the signer identifier's kind, as Certificate.match takes it: 1 issuer and
	 *            serial number, 2 subject key identifier
	 * @param ridEncode the signer identifier, as Certificate.match takes it
	 * @return the signer's certificate, owned by the caller, or null if unknown
	 */
	Certificate getSignCert(int ridType, byte[] ridEncode) throws PkiException;
}
