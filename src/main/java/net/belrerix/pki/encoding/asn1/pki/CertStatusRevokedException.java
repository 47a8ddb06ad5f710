package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Thrown by {@link X509CertificatePathValidator#verify} when a certificate of the path is revoked.
 */
public class CertStatusRevokedException extends PkiException {
	/**
	 * Kept fixed so serialized instances stay readable while the class keeps the same shape.
	 */
	private static final long serialVersionUID = 1L;

	public CertStatusRevokedException(String message) {
		super(message);
	}
}
