package net.belrerix.pki;

/**
 * Thrown when a native call gives no result (a handle of 0), so no object could be made.
 */
public class JniException extends PkiException {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message: a zero handle carries no cause to chain.
	 */
	public JniException(String message) {
		super(message);
	}
}
