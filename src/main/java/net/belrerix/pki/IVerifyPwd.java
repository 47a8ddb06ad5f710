package net.belrerix.pki;

/**
 * Asks the user for a device password and verifies it (a password dialog).
 */
public interface IVerifyPwd {
	/**
	 * @param device the device whose password is asked for
	 * @param type Device.USER_PWD or Device.SO_PWD
	 * @param msg the message to show
	 * @return 1 when the password was verified
	 */
	int verifyPwd(Device device, int type, String msg) throws PkiException;
}
