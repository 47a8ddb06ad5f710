package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.PkiException;

/**
 * Thrown when the message imprint of a time-stamp token is not the hash of the data it is said
 * to stamp.
 */
public class MessageImprintMisMatchException extends PkiException {
	private static final long serialVersionUID = 1L;

	/**
	 * As a PkiException, callers can catch it apart from other failures or together with them.
	 */
	public MessageImprintMisMatchException() {
		super("message imprint mismatch");
	}
}
