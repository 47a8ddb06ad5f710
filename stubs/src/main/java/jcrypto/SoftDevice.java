/*
 * Stands in for the native library BelrerixJCrypto: its software device
 * (Device.BUILDIN_SOFTWARE_DEVICE, device class software), a key store kept in memory for the
 * life of the process, and the sub-devices made under it. No hardware device is present.
 */
package jcrypto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.belrerix.pki.Device;
import net.belrerix.pki.IVerifyPwd;
import net.belrerix.pki.PkiException;

/**
 * A device: user and SO passwords with retry counts, the user's login (kept as the handle's
 * password cache choice says: for the process, whichever handle verified it; for the handle that
 * verified it; or for one operation; a failed verification ends it), key pairs, data objects by id.
 * The user password must be verified before key pairs are made, imported, deleted or used and
 * before data objects are touched; when it was not, the password prompt object is asked
 * (Device.setVerifyPwdUIObject, else Util.setVerifyPwdUIObject/setVerifyPwdUIClass) unless the
 * handle was opened with Device.DEVICE_FLAG_SILENT.
 */
public final class SoftDevice {
	static final int USER_PWD = 1;
	static final int SO_PWD = 2;
	/** getState: in use; the user password locked; both passwords locked (only format helps). */
	static final int STATE_READY = 1;
	static final int STATE_USER_LOCKED = 2;
	static final int STATE_LOCKED = 3;

	/** The software device: serial number 00000000, user password 123456, SO password 12345678. */
	static final SoftDevice SOFTWARE = new SoftDevice("00000000", "Software", "12345678".getBytes(), 10,
			"123456".getBytes(), 10);
	/** The software device and its live sub-devices. */
	private static final List<SoftDevice> DEVICES = new ArrayList<SoftDevice>();
	static {
		DEVICES.add(SOFTWARE);
	}

	final String sn;
	final String label;
	/** Passwords, retry counts left and their maximum, by USER_PWD/SO_PWD. */
	private final byte[][] pwd = new byte[3][];
	private final int[] retry = new int[3];
	private final int[] maxRetry = new int[3];
	private boolean loggedIn;
	private volatile boolean deleted;
	private final List<SoftKeyPair> keyPairs = new ArrayList<SoftKeyPair>();
	private final Map<Integer, byte[]> data = new HashMap<Integer, byte[]>();
	/** Device.lock/unlock: one thread at a time, re-entrant. */
	final ReentrantLock lock = new ReentrantLock();
	/** The password prompt object set by Device.setVerifyPwdUIObject, null for none. */
	volatile IVerifyPwd prompt;

	/** A device handle's object: the device and the Device.DEVICE_FLAG_* it was opened with. */
	static final class Handle {
		final SoftDevice device;
		final int flag;
		/** The user's login through this handle, when it does not cache the password in the process. */
		boolean loggedIn;

		Handle(SoftDevice device, int flag) {
			this.device = device;
			this.flag = flag;
		}
	}

	private SoftDevice(String sn, String label, byte[] soPwd, int soRetry, byte[] userPwd, int userRetry) {
		this.sn = sn;
		this.label = label;
		setPasswords(soPwd, soRetry, userPwd, userRetry);
	}

	private void setPasswords(byte[] soPwd, int soRetry, byte[] userPwd, int userRetry) {
		pwd[SO_PWD] = soPwd.clone();
		pwd[USER_PWD] = userPwd.clone();
		retry[SO_PWD] = maxRetry[SO_PWD] = soRetry;
		retry[USER_PWD] = maxRetry[USER_PWD] = userRetry;
		loggedIn = false;
	}

	/** The live device of a type (Device.ANY_DEVICE for any) and serial number ("" for any), else null. */
	static SoftDevice findDevice(int type, String sn) {
		if (type != Device.ANY_DEVICE && type != Device.BUILDIN_SOFTWARE_DEVICE) {
			return null;
		}
		synchronized (DEVICES) {
			for (SoftDevice dev : DEVICES) {
				if (sn.length() == 0 || dev.sn.equals(sn)) {
					return dev;
				}
			}
		}
		return null;
	}

	/** The software device and its live sub-devices. */
	static List<SoftDevice> devices() {
		synchronized (DEVICES) {
			return new ArrayList<SoftDevice>(DEVICES);
		}
	}

	/** The live device of a device handle, else null with the last error set. */
	static Handle handle(long hDevice) {
		try {
			return getHandle(hDevice);
		} catch (PkiException e) {
			return null;
		}
	}

	/** The live device of a device handle, else a PkiException. */
	static Handle getHandle(long hDevice) throws PkiException {
		Handle h = Handles.find(hDevice, Handle.class);
		if (h == null || h.device.deleted) {
			throw Handles.fail(Handles.ERR_BAD_HANDLE, "bad device handle " + hDevice);
		}
		return h;
	}

	/** A new handle on this device. */
	long newHandle(int flag) {
		return Handles.put(new Handle(this, flag));
	}

	/** A sub-device of this one, its serial number and label the name. */
	SoftDevice newDevice(String name, byte[] soPwd, int soRetry, byte[] userPwd, int userRetry)
			throws PkiException {
		if (name.length() == 0 || soRetry < 1 || userRetry < 1) {
			throw Handles.fail(Handles.ERR_FAIL, "bad sub-device name or retry number");
		}
		synchronized (DEVICES) {
			if (findDevice(Device.BUILDIN_SOFTWARE_DEVICE, name) != null) {
				throw Handles.fail(Handles.ERR_FAIL, "device " + name + " exists");
			}
			SoftDevice dev = new SoftDevice(name, name, soPwd, soRetry, userPwd, userRetry);
			DEVICES.add(dev);
			return dev;
		}
	}

	/** Deletes a sub-device with all it holds; the software device itself stays. */
	void delete() throws PkiException {
		if (this == SOFTWARE) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "the software device cannot be deleted");
		}
		synchronized (DEVICES) {
			DEVICES.remove(this);
		}
		synchronized (this) {
			deleted = true;
			keyPairs.clear();
			data.clear();
		}
	}

	/** New passwords and retry numbers; all key pairs and data objects are dropped. */
	synchronized void format(byte[] soPwd, int soRetry, byte[] userPwd, int userRetry) throws PkiException {
		if (soRetry < 1 || userRetry < 1) {
			throw Handles.fail(Handles.ERR_FAIL, "bad retry number");
		}
		setPasswords(soPwd, soRetry, userPwd, userRetry);
		keyPairs.clear();
		data.clear();
	}

	/**
	 * Checks a password: a locked one (no retries left) is refused, a wrong one uses up a retry,
	 * the right one restores the retries. A user password verified logs the user in, a wrong one
	 * logs out.
	 */
	synchronized boolean verify(Handle h, int type, byte[] password) {
		if (type != USER_PWD && type != SO_PWD) {
			Handles.fail(Handles.ERR_FAIL, "bad password type " + type);
			return false;
		}
		if (retry[type] == 0) {
			Handles.fail(Handles.ERR_FAIL, (type == USER_PWD ? "user" : "SO") + " password locked");
			return false;
		}
		boolean right = java.util.Arrays.equals(pwd[type], password);
		retry[type] = right ? maxRetry[type] : retry[type] - 1;
		if (type == USER_PWD && cache(h) != 0) {
			h.loggedIn = right;
		} else if (type == USER_PWD) {
			loggedIn = right;
		}
		if (!right) {
			Handles.fail(Handles.ERR_FAIL, "wrong password, " + retry[type] + " retries left");
		}
		return right;
	}

	synchronized boolean changePwd(Handle h, int type, byte[] oldPwd, byte[] newPwd) {
		if (!verify(h, type, oldPwd)) {
			return false;
		}
		pwd[type] = newPwd.clone();
		return true;
	}

	/** Sets a new password of the type once the SO password is verified, its retries restored. */
	synchronized boolean unlockPwd(int type, byte[] soPwd, byte[] newPwd) {
		if (type != USER_PWD && type != SO_PWD) {
			Handles.fail(Handles.ERR_FAIL, "bad password type " + type);
			return false;
		}
		if (!verify(null, SO_PWD, soPwd)) {
			return false;
		}
		pwd[type] = newPwd.clone();
		retry[type] = maxRetry[type];
		return true;
	}

	synchronized int retryNumber(int type) {
		if (type != USER_PWD && type != SO_PWD) {
			Handles.fail(Handles.ERR_FAIL, "bad password type " + type);
			return -1;
		}
		return retry[type];
	}

	synchronized int state() {
		return retry[USER_PWD] > 0 ? STATE_READY : retry[SO_PWD] > 0 ? STATE_USER_LOCKED : STATE_LOCKED;
	}

	synchronized boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * The password cache choice of a handle's flag, else Configure.setPwdCacheOption's:
	 * DEVICE_FLAG_CACHE_PIN_IN_HANDLE, DEVICE_FLAG_NOT_CACHE_PIN, or 0 (in the process, as for none).
	 */
	private static int cache(Handle h) {
		int bits = Device.DEVICE_FLAG_CACHE_PIN_IN_HANDLE | Device.DEVICE_FLAG_NOT_CACHE_PIN;
		return (h.flag & bits) != 0 ? h.flag & bits : ConfigureNatives.getPwdCacheOption() & bits;
	}

	/** Whether the user's login serves an operation through h; one not cached is used up by it. */
	private synchronized boolean loggedIn(Handle h, boolean use) {
		int cache = cache(h);
		if (cache == 0) {
			return loggedIn;
		}
		boolean in = h.loggedIn;
		h.loggedIn &= !use || (cache & Device.DEVICE_FLAG_NOT_CACHE_PIN) == 0;
		return in;
	}

	PkiException needLogin(Handle h) {
		return needLogin(h, true);
	}

	/**
	 * Null once the user password is verified as h's password cache choice needs, asking the
	 * password prompt object if it was not; else the PkiException to throw, the last error set.
	 * use false: a login that is not cached is left for the operation that follows.
	 */
	PkiException needLogin(Handle h, boolean use) {
		if (loggedIn(h, use)) {
			return null;
		}
		IVerifyPwd ui = (h.flag & Device.DEVICE_FLAG_SILENT) != 0 ? null : prompt != null ? prompt : UtilNatives
				.verifyPwdUI();
		if (ui != null) {
			// the prompt verifies the password on a device object of its own over h, not under a lock
			Device device = null;
			try {
				device = new Device(Handles.put(h));
				ui.verifyPwd(device, USER_PWD, "verify the user password of " + label);
			} catch (Exception e) {
				Handles.log(4, "password prompt failed: " + e);
			} finally {
				if (device != null) {
					device.free();
				}
			}
		}
		return loggedIn(h, use) ? null : Handles.fail(Handles.ERR_FAIL, "the user password of " + label
				+ " is not verified");
	}

	// Key pairs

	synchronized void add(SoftKeyPair kp) {
		kp.device = this;
		kp.via = kp.via != null ? kp.via : new Handle(this, 0);
		keyPairs.add(kp);
	}

	synchronized boolean holds(SoftKeyPair kp) {
		return keyPairs.contains(kp);
	}

	synchronized boolean remove(SoftKeyPair kp) {
		return keyPairs.remove(kp);
	}

	synchronized List<SoftKeyPair> keyPairs() {
		return new ArrayList<SoftKeyPair>(keyPairs);
	}

	/** The first key pair of a KeyPair type and label, else null. */
	synchronized SoftKeyPair find(int type, String label) {
		for (SoftKeyPair kp : keyPairs) {
			if (kp.type == type && kp.label.equals(label)) {
				return kp;
			}
		}
		return null;
	}

	// Data objects

	synchronized void createData(int id, int length) throws PkiException {
		if (length < 0 || data.containsKey(id)) {
			throw Handles.fail(Handles.ERR_FAIL, "data object " + id + " exists or bad length");
		}
		data.put(id, new byte[length]);
	}

	synchronized byte[] data(int id) throws PkiException {
		byte[] obj = data.get(id);
		if (obj == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no data object " + id);
		}
		return obj;
	}

	synchronized void deleteData(int id) throws PkiException {
		if (data.remove(id) == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no data object " + id);
		}
	}

	static String utf8(byte[] text) {
		return text == null ? "" : new String(text, StandardCharsets.UTF_8);
	}
}
