package net.belrerix.pki;

/**
 * Checked exception of the library: a failed operation, with its reason.
 */
public class PkiException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Subclasses mark kinds of failure that callers can catch apart.
	 */
	public PkiException(String message) {
		super(message);
	}

	public PkiException(String message, Throwable cause) {
		super(message, cause);
	}

	public PkiException(Throwable cause) {
		super(cause);
	}
}
