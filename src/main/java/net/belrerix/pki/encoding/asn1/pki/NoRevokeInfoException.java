package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Thrown by {@link X509CertificatePathValidator#verify} when no revocation information (CRL or OCSP response) gives the status of a certificate of the path.
 */
public class NoRevokeInfoException extends PkiException {
	private static final long serialVersionUID = 1L;

	/**
	 * A type of its own lets a caller tell an unknown revocation status apart from other
	 * PkiException failures.
	 */
	public NoRevokeInfoException(String message) {
		super(message);
	}
}
