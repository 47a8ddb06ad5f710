package net.belrerix.pki.encoding.asn1;

import net.belrerix.pki.PkiException;

/**
 * Thrown when a value does not fit its ASN.1 type, or an encoding cannot be decoded.
 */
public class ASN1Exception extends PkiException {
	private static final long serialVersionUID = 1L;

	/**
	 * Being a PkiException, it reaches callers that catch library failures in general.
	 */
	public ASN1Exception(String message) {
		super(message);
	}
}
