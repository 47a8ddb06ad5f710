package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Thrown by {@link X509CertificatePathValidator#verify} when the revocation information at hand cannot decide the status of a certificate of the path.
 */
public class CertStatusUndeterminedException extends PkiException {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from CertStatusRevokedException so a caller can tell an unknown status from a
	 * revocation.
	 */
	public CertStatusUndeterminedException(String message) {
		super(message);
	}
}
