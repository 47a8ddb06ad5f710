package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * A caller's handler of certificate extensions during path validation
 * ({@link X509CertificatePathValidator#addExtensionProcessor}). A critical extension that a
 * processor takes is no longer refused as unknown.
 */
public interface IProcessExtension {

	/**
	 * @param oid the extension's OID.
	 * @return true when {@link #process} handles extensions of this OID.
	 */
	boolean canProcess(String oid);

	/**
	 * @param ext the extension.
	 * @param certPath the path being validated, from the trust anchor to the end entity.
	 * @param index the position in certPath of the certificate carrying ext.
	 * @throws PkiException the extension does not allow the path.
	 */
	void process(Extension ext, X509Certificate[] certPath, int index) throws PkiException;
}
