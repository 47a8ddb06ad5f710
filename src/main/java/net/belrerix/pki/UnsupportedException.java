package net.belrerix.pki;

/**
 * Thrown when an algorithm, type or feature is not supported.
 */
public class UnsupportedException extends PkiException {
	private static final long serialVersionUID = 1L;

	/**
	 * Lets callers tell an unsupported algorithm or feature from a failed operation.
	 */
	public UnsupportedException(String message) {
		super(message);
	}

	public UnsupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnsupportedException(Throwable cause) {
		super(cause);
	}
}
