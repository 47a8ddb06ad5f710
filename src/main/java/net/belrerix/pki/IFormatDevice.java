package net.belrerix.pki;

/**
 * A device that can be formatted: new passwords and retry counts, all keys and data dropped.
 */
public interface IFormatDevice {
	int getState() throws PkiException;

	/**
	 * Each new password comes with its own retry count.
	 */
	void format(String soPwd, int soPwdRetryNumber, String userPwd, int userPwdRetryNumber) throws PkiException;
}
