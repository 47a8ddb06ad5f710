package net.belrerix.pki;

/**
 * Thrown when an object asked for (a certificate, key pair, extension or attribute) does not exist.
 */
public class NonExistentException extends PkiException {
	private static final long serialVersionUID = 1L;

	/**
	 * DecryptKeyFromDeviceList and SignFromDeviceList catch it to try the next device; other
	 * failures stop the search.
	 */
	public NonExistentException(String message) {
		super(message);
	}

	public NonExistentException(String message, Throwable cause) {
		super(message, cause);
	}

	public NonExistentException(Throwable cause) {
		super(cause);
	}
}
