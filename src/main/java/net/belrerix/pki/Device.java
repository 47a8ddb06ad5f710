package net.belrerix.pki;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签名密码设备
 * <p>
 * 可以通过Device.findDevice静态方法获得设备对象
 * <p>
 * 使用完毕后，必须调用free方法
 */
public final class Device extends GeneralDevice implements Cloneable, Freeable, ICertReq, IFormatDevice, IPersistentData {
	static {
		// The native library must load before any native method in this class runs. A failure
		// stops the class from initializing.
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * device handle, 0 means empty
	 */
	long hDevice = 0;

	/**
	 * device type
	 */
	private int type;

	/**
	 * device serial number
	 */
	private String sn;

	/**
	 * device label
	 */
	private String label;

	/**
	 * device class
	 */
	private int deviceClass;

	/**
	 * device retry number
	 */
	private int retryNumber = -1;

	/**
	 * Pool Object
	 */
	private DevicePool pool;

	/**
	 * time object
	 */
	private AtomicLong time = new AtomicLong();

	/**
	 * ref count
	 */
	private AtomicInteger refCount = new AtomicInteger(1);

	/**
	 * proxy
	 */
	private DeviceProxy proxy;

	/**
	 * device type name
	 */
	private String typeName = null;

	/**
	 * always verify password
	 */
	private boolean alwaysVerifyPwd = false;

	/**
	 * verify pwd object
	 */
	private IVerifyPwd verifyPwdObj = null;

	/**
	 * other certs
	 */
	ArrayList<Certificate> otherCerts = new ArrayList<Certificate>();

	/**
	 * Find any device
	 */
	public final static int ANY_DEVICE = -1;

	/**
	 * 软证书设备（Common-ISP定义）
	 */
	public final static int BUILDIN_SOFTWARE_DEVICE = 0;
	/**
	 * 数字安全EKEY (Belrerix-ISP定义)
	 */
	public final static int EKEY_EKPK_DEVICE = 1;
	/**
	 * 数字安全EKEY (Belrerix-ISP定义)
	 */
	public final static int EKEY_EKPKXC_V2_DEVICE = 2;
	/**
	 * 数字证书网络智能钥匙系统 (Epass3000-ISP定义)
	 */
	public final static int EPASS3000_DEVICE = 3;
	/**
	 * USB Key和USBKEY服务器 (HtfyKey-ISP定义)
	 */
	public final static int HAIKEY_DEVICE = 4;
	/**
	 * 数字证书网络智能钥匙系统 (Epass3003-ISP定义)
	 */
	public final static int EPASS3003_DEVICE = 5;
	/**
	 * 数字安全EKEY (Belrerix-ISP定义)
	 */
	public final static int EKEY_EKPKXC_V3_DEVICE = 6;
	/**
	 * Handysec-ISP定义
	 */
	public final static int MWESKEYE_DEVICE = 7;
	/**
	 * SM2 (EPass3003F-ISP定义)
	 */
	public final static int FEITIAN_SM2_DEVICE = 10;
	/**
	 * ETAX Client Certificate
	 */
	public final static int ETAX_DEVICE = 30;
	/**
	 * HWETAX Client Certificate
	 */
	public final static int HWETAX_DEVICE = 31;
	/**
	 * ECCEKeyForCISIP
	 */
	public final static int ECCEKEY_CISIP_DEVICE = 32;
	/**
	 * HaiKeySM2 hwca-e08l, hwca-e08s, hwca-e08cp, casb8020
	 */
	public final static int HAIKEY_SM2_DEVICE = 32;
	/**
	 * ZjyVast(虚拟设备)
	 */
	public final static int VAST_DEVICE = 99;
	/**
	 * SJY05B印章产品
	 */
	public final static int SJY05B_DEVICE = 100;
	/**
	 * SJY03B印章产品
	 */
	public final static int SJY03B_DEVICE = 101;
	/**
	 * SJJ0929手写产品
	 */
	public final static int SJJ0929_DEVICE = 102;
	/**
	 * SJJ1011手写产品
	 */
	public final static int SJJ1011_DEVICE = 103;
	/**
	 * SJK0810手写产品
	 */
	public final static int SJK0810_DEVICE = 104;
	/**
	 * EKEY
	 */
	public final static int EKEY_GDCAEKPKXC_V2_DEVICE = 401;
	/**
	 * EKEY
	 */
	public final static int EKEY_GDCAEKPKXC_V3_DEVICE = 402;
	/**
	 * 手表密码设备
	 */
	public final static int GDCAWATCHKEY_DEVICE = 403;
	/**
	 * EPASS3003产品
	 */
	public final static int SZCAEPASS3003_DEVICE = 421;

	/**
	 * silent
	 */
	public final static int DEVICE_FLAG_SILENT = 0x00000001;
	/**
	 * cache pin in process
	 */
	public final static int DEVICE_FLAG_CACHE_PIN_IN_PROCESS = 0x00000000;
	/**
	 * cache pin in handle
	 */
	public final static int DEVICE_FLAG_CACHE_PIN_IN_HANDLE = 0x00000002;
	/**
	 * not cache pin
	 */
	public final static int DEVICE_FLAG_NOT_CACHE_PIN = 0x00000004;
	/**
	 * support install cert
	 */
	public final static int DEVICE_FLAG_CAN_INSTALL_CERT = 0x00000100;

	/**
	 * Empty class
	 */
	public final static int DEVICE_CLASS_UNKNOWN = 0;
	/**
	 * Usb device
	 */
	public final static int DEVICE_CLASS_USB = 1;
	/**
	 * pci server
	 */
	public final static int DEVICE_CLASS_PCI = 2;
	/**
	 * network server
	 */
	public final static int DEVICE_CLASS_NETWORK = 3;
	/**
	 * COM
	 */
	public final static int DEVICE_CLASS_COM = 4;
	/**
	 * buildin
	 */
	public final static int DEVICE_CLASS_BUILDIN = 5;
	/**
	 * PCSC
	 */
	public final static int DEVICE_CLASS_PCSC = 6;
	/**
	 * ic card
	 */
	public final static int DEVICE_CLASS_ICCARD = 7;
	/**
	 * software
	 */
	public final static int DEVICE_CLASS_SOFTWARE = 8;

	/**
	 * User PWD
	 */
	public final static int USER_PWD = 1;

	/**
	 * SO PWD
	 */
	public final static int SO_PWD = 2;

	/**
	 * ECC Curve
	 */
	public final static int ECC_CURVE_P192 = 1;
	/**
	 * These curve ids are shared with generateKeyPair and getKeyPairType, which map them to and
	 * from key type numbers.
	 */
	public final static int ECC_CURVE_P224 = 2;
	public final static int ECC_CURVE_P256 = 3;
	public final static int ECC_CURVE_P384 = 4;
	public final static int ECC_CURVE_P521 = 5;
	public final static int ECC_CURVE_WAPI = 6;
	public final static int ECC_CURVE_SM2 = 7;

	/**
	 * ENCRYPT KEYPAIR TYPE
	 */
	private final static int ENCKEYPAIR_TYPE_NONE = 0;
	/**
	 * These encryption keypair type values are private and are not used by any of the methods
	 * here.
	 */
	private final static int ENCKEYPAIR_TYPE_3 = 1;
	private final static int ENCKEYPAIR_TYPE_06 = 2;
	private final static int ENCKEYPAIR_TYPE_PUHUA = 3;
	private final static int ENCKEYPAIR_TYPE_GDKM = 4;

	/**
	 * logger object
	 */
	private final Logger logger = LoggerFactory.getLogger(Device.class);

	/**
	 * Get Device Type
	 * 
	 * @param hDevice
	 *            device handle
	 * @return device type
	 */
	private native static int getDeviceType(long hDevice);

	/**
	 * Get Device class
	 * 
	 * @param hDevice
	 *            device handle
	 * @return device class
	 */
	private native static int getDeviceClass(long hDevice);

	/**
	 * Get device Serial number
	 * 
	 * @param hDevice
	 *            device handle
	 * @return device serial number
	 */
	private native static byte[] getDeviceSN(long hDevice);

	/**
	 * Get device label
	 * 
	 * @param hDevice
	 *            device handle
	 * @return device label
	 */
	private native static byte[] getDeviceLabel(long hDevice);

	/**
	 * Free device handle
	 * 
	 * @param hDevice
	 *            device handle
	 */
	native static void freeDevice(long hDevice);

	/**
	 * Find device
	 * 
	 * @param type
	 *            device type, -1 for any device
	 * @param sn
	 *            device serial number in oct format
	 * @param flag
	 *            device flag
	 * @return device handle if success, else return 0
	 */
	private native static long findDevice(int type, byte[] sn, int flag);

	/**
	 * Is Device must login
	 * 
	 * @param hDevice
	 *            device handle
	 * @return true if must login else return false
	 */
	private native static boolean isDeviceMustLogin(long hDevice);

	/**
	 * Verify Pwd
	 * 
	 * @param type
	 *            pwd type
	 * @param pwd
	 *            pwd data
	 * @return true if verify success else return false
	 */
	private native boolean verifyPwd(int type, byte[] pwd);

	/**
	 * Change Pwd
	 * 
	 * @param type
	 *            pwd type
	 * @param oldPwd
	 *            old pwd data
	 * @param newPwd
	 *            new pwd data
	 * @return true if change pwd success else return false
	 */
	private native boolean changePwd(int type, byte[] oldPwd, byte[] newPwd);

	/**
	 * Unlock Pwd
	 * 
	 * @param type
	 *            pwd type
	 * @param soPwd
	 *            so pwd data
	 * @param newPwd
	 *            new pwd data
	 * @return true if unlock pwd success else return false
	 */
	private native boolean unlockPwd(int type, byte[] soPwd, byte[] newPwd);

	/**
	 * Get Pwd Retry Number
	 * 
	 * @param hDevice
	 *            device handle
	 * @param type
	 *            pwd type
	 * @return device retry number
	 */
	private native static int getPwdRetryNumber(long hDevice, int type);

	/**
	 * Dup Device handle
	 * 
	 * @param hDevice
	 *            device handle
	 * @return a new handle of this device
	 */
	private native static long dupDeviceHandle(long hDevice);

	/**
	 * Lock Device
	 * 
	 * @param hDevice
	 *            device handle
	 */
	private native static void lockDevice(long hDevice);

	/**
	 * UnLock Device
	 * 
	 * @param hDevice
	 *            device handle
	 */
	private native static void unlockDevice(long hDevice);

	/**
	 * Get Pseudo Device handle
	 * 
	 * @return pseudo device handle, 0 if fail
	 */
	private native static long getPseudoDeviceHandle();

	/**
	 * Create Data
	 * 
	 * @param hDevice
	 *            device handle
	 * @param id
	 *            data id
	 * @param mode
	 *            create mode
	 * @param length
	 *            data length
	 */
	private native static void createData(long hDevice, int id, byte[] mode, int length);

	/**
	 * Read Data
	 * 
	 * @param hDevice
	 *            device handle
	 * @param id
	 *            data id
	 * @param buf
	 *            data buffer
	 * @param offset
	 *            data offset while reading
	 * @param length
	 *            data length which user wants to get
	 * @return readed data length
	 */
	private native static int readData(long hDevice, int id, byte[] buf, int offset, int length);

	/**
	 * Delete Data
	 * 
	 * @param hDevice
	 *            device handle
	 * @param id
	 *            data id
	 */
	private native static void deleteData(long hDevice, int id);

	/**
	 * Write Data
	 * 
	 * @param hDevice
	 *            device handle
	 * @param id
	 *            data id
	 * @param buf
	 *            data buffer
	 */
	private native static void writeData(long hDevice, int id, byte[] buf);

	/**
	 * Get KeyPair count,private keypair and public keypair
	 * 
	 * @param hDevice
	 *            device handle
	 * @return KeyPair count
	 */
	private native static int getKeyPairCount(long hDevice);

	/**
	 * Get KeyPair
	 * 
	 * @param hDevice
	 *            device handle
	 * @param index
	 *            keypair index
	 * @return keypair handle
	 */
	private native static long getKeyPair(long hDevice, int index);

	/**
	 * Find Key Pair
	 * 
	 * @param hDevice
	 *            device handle
	 * @param type
	 *            keypair type
	 * @param label
	 *            keypair label
	 * @return keypair handle
	 */
	private native static long findKeyPair(long hDevice, int type, byte[] label);

	/**
	 * Import KeyPair
	 * 
	 * @param hDevice
	 *            device handle
	 * @param type
	 *            keypair type
	 * @param label
	 *            keypair label
	 * @param keyBlob
	 *            keyblob
	 * @return keypair handle
	 */
	private native static long importKeyPair(long hDevice, int type, byte[] label, byte[] keyBlob);

	/**
	 * Import Public Key
	 * 
	 * @param hDevice
	 *            device handle
	 * @param keyBlob
	 *            public key blob
	 * @return public key handle
	 */
	private native static long importPublicKey(long hDevice, byte[] keyBlob);

	/**
	 * Import SubjectPublicKeyInfo
	 * 
	 * @param hDevice
	 *            device handle
	 * @param keyBlob
	 *            SubjectPublicKeyInfo blob
	 * @return public key handle
	 */
	private native static long importSubjectPublicKeyInfo(long hDevice, byte[] keyBlob);

	/**
	 * Generate Random Data
	 * 
	 * @param hDevice
	 *            device handle
	 * @param length
	 *            random data length
	 * @return random data
	 */
	private native static byte[] generateRandom(long hDevice, int length);

	/**
	 * Create Hash Object
	 * 
	 * @param hDevice
	 *            device handle
	 * @param algo
	 *            hash algo
	 * @return hash handle
	 */
	private native static long newHash(long hDevice, int algo);

	/**
	 * Create Mac Object
	 * 
	 * @param hDevice
	 *            device handle
	 * @param algo
	 *            mac algo
	 * @param key
	 *            mac key
	 * @return mac handle
	 */
	private native static long newMac(long hDevice, int algo, byte[] key);

	/**
	 * Generate RSA KeyPair
	 * 
	 * @param hDevice
	 *            device handle
	 * @param keyBits
	 *            RSA bit length
	 * @param label
	 *            label
	 * @return keypair handle
	 */
	private native static long generateRSAKeyPair(long hDevice, int keyBits, int type, byte[] label);

	/**
	 * Generate ECC KeyPair
	 * 
	 * @param hDevice
	 *            device handle
	 * @param curve
	 *            ECC curve
	 * @param temp
	 *            是否产生临时密钥对
	 * @param label
	 *            label
	 * @return keypair handle
	 */
	private native static long generateECCKeyPair(long hDevice, int curve, boolean temp, int type, byte[] label);

	/**
	 * Generate Temp RSA KeyPair
	 * 
	 * @param hDevice
	 *            device handle
	 * @param keyBits
	 *            RSA bit length
	 * @return keypair handle
	 */
	private native static long generateTempRSAKeyPair(long hDevice, int keyBits, int type);

	/**
	 * Encode Encrypt KeyPair
	 * 
	 * @param hDevice
	 *            device handle
	 * @param algo
	 *            algo
	 * @param hPublicKey
	 *            public key of encrypt keypair
	 * @param hKeyPair
	 *            keypair handle
	 * @return encrypt keypair data
	 */
	private native static byte[] encodeEncryptKeyPair(long hDevice, int algo, long hPublicKey, long hKeyPair);

	/**
	 * Encode Encrypt KeyPair
	 * 
	 * @param hDevice
	 *            device handle
	 * @param algo
	 *            algo
	 * @param hPublicKey
	 *            public key of encrypt keypair
	 * @param keypair
	 *            keypair
	 * @return encrypt keypair data
	 */
	private native static byte[] encodeEncryptKeyPair(long hDevice, int algo, long hPublicKey, byte[] keypair);

	/**
	 * Get Data Length
	 * 
	 * @param hDevice
	 *            device handle
	 * @param id
	 *            data id
	 * @return data length
	 */
	private native static int getDataLength(long hDevice, int id);

	/**
	 * Read Data
	 * 
	 * @param hDevice
	 *            device handle
	 * @param id
	 *            data id
	 * @param dataOffset
	 *            data offset
	 * @param buf
	 *            data buffer
	 * @param bufOffset
	 *            buffer offset
	 * @param length
	 *            data length
	 * @return readed data length
	 */
	private native static int readData(long hDevice, int id, int dataOffset, byte[] buf, int bufOffset, int length);

	/**
	 * Write Data
	 * 
	 * @param hDevice
	 *            device handle
	 * @param id
	 *            data id
	 * @param dataOffset
	 *            data offset
	 * @param buf
	 *            data buffer
	 */
	private native static void writeData(long hDevice, int id, int dataOffset, byte[] buf);

	/**
	 * Is Multi Device
	 * 
	 * @param type
	 *            type device type
	 * @return true if support multi device
	 */
	private native static boolean isMultiDevice(int type);

	/**
	 * Install Cert
	 * 
	 * @param hDevice
	 *            device handle
	 * @param type
	 *            keypair type
	 * @param encKeypair
	 *            enckeypair data
	 * @param hEncCert
	 *            encrypt cert handle
	 * @param hSignCert
	 *            sign cert handle
	 */
	private native static void installCert(long hDevice, int type, byte[] encKeypair, long hEncCert, long hSignCert);

	/**
	 * Is support generate rsa keypair
	 * 
	 * @param hDevice
	 *            device handle
	 * @param bits
	 *            bits
	 * @return true if support
	 */
	private native static boolean isSupportGenerateRSAKeyPair(long hDevice, int bits);

	/**
	 * Set VerifyPwd UI Object
	 * 
	 * @param hDevice
	 *            device handle
	 * @param verifyPwdObj
	 *            verify pwd object
	 */
	private native static void setVerifyPwdUIObject(long hDevice, IVerifyPwd verifyPwdObj);

	/**
	 * Get Device State
	 * 
	 * @param hDevice
	 *            device handle
	 * @return Device State
	 */
	private native static int getState(long hDevice);

	/**
	 * Format
	 * 
	 * @param hDevice
	 *            device handle
	 * @param soPwd
	 *            so pwd
	 * @param soPwdRetryNumber
	 *            so pwd retry number
	 * @param userPwd
	 *            user pwd
	 * @param userPwdRetryNumber
	 *            user pwd retry number
	 */
	private native static void format(long hDevice, byte[] soPwd, int soPwdRetryNumber, byte[] userPwd,
			int userPwdRetryNumber);

	/**
	 * Delete
	 * 
	 * @param hDevice
	 *            device handle
	 */
	private native static void delete(long hDevice);

	/**
	 * New sub device
	 * 
	 * @param hDevice
	 *            device handle
	 * @param flag
	 *            flag
	 * @param subDeviceName
	 *            subDeviceName
	 * @param soPwd
	 *            soPwd
	 * @param soPwdRetryNumber
	 *            soPwdRetryNumber
	 * @param userPwd
	 *            userPwd
	 * @param userPwdRetryNumber
	 *            userPwdRetryNumber
	 * @return sub device handle
	 */
	private native static long newDevice(long hDevice, int flag, byte[] subDeviceName, byte[] soPwd,
			int soPwdRetryNumber, byte[] userPwd, int userPwdRetryNumber);

	/**
	 * Construct from Handle
	 * 
	 * @param hDevice
	 *            device handle
	 * @exception PkiException
	 *                JNI Exception
	 */
	public Device(long hDevice) throws PkiException {
		init(hDevice);
	}

	/**
	 * init object
	 * 
	 * @param hDevice
	 *            device handle
	 * @exception PkiException
	 *                JNI Exception
	 */
	private void init(long hDevice) throws PkiException {
		logger.debug("init(long hDevice),hDevice={}", new Long(hDevice));
		this.hDevice = hDevice;
		// hDevice is assigned first so that a later throw still leaves the handle recorded on this
		// object.
		type = getDeviceType(hDevice);
		sn = getDeviceSNString(hDevice);
		// A device without a readable serial number is rejected, because getId and the pool
		// identify devices by type plus serial. Callers that catch this must free hDevice
		// themselves, as findDevice and clone do.
		if (sn.length() == 0) {
			throw new JniException("Bad Device's SerialNumber");
		}
		label = getDeviceLabelString(hDevice);
		deviceClass = getDeviceClass(hDevice);
	}

	/**
	 * get device sn string
	 * 
	 * @param hDevice
	 *            device handle
	 * 
	 * @return sn string
	 */
	private String getDeviceSNString(long hDevice) {
		byte sn[];
		sn = getDeviceSN(hDevice);
		if (sn == null) {
			return "";
		}
		try {
			return new String(sn, "ASCII");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * get device label string
	 * 
	 * @param hDevice
	 *            device handle
	 * 
	 * @return label string
	 */
	private String getDeviceLabelString(long hDevice) {
		byte label[];
		label = getDeviceLabel(hDevice);
		if (label == null) {
			return "";
		}
		try {
			return new String(label, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * update time to now
	 */
	void updateTime() {
		// Stamped with wall-clock milliseconds. The pool can compare this against the current
		// time.
		time.set(System.currentTimeMillis());
	}

	/**
	 * get time in millisecond
	 * 
	 * @return time in millisecond
	 */
	long getTime() {
		return time.get();
	}

	/**
	 * 设置设备池对象
	 * 
	 * @param pool
	 *            Pool Object
	 * @param proxy
	 *            proxy
	 */
	void setPool(DevicePool pool, DeviceProxy proxy) {
		this.pool = pool;
		this.proxy = proxy;
	}

	/**
	 * 获取设备池对象
	 * 
	 * @return DevicePool 池对象
	 */
	public DevicePool getPool() {
		return pool;
	}

	/**
	 * 检查Device对象是不是在设备池中
	 * 
	 * @return true if is managed by pool else return false
	 */
	public boolean isInPool() {
		// Pool membership is decided only by whether a pool object is set. forceFree clears it.
		if (pool != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * force free
	 */
	void forceFree() {
		// Unlike free, this releases the handle even for a pooled device and ignores the reference
		// count. It detaches the pool, zeroes the count and frees every certificate added through
		// addCert. The hDevice check makes a second call a no-op.
		if (hDevice != 0) {
			freeDevice(hDevice);
			hDevice = 0;
			pool = null;
			refCount.set(0);
			for (Certificate cert : otherCerts) {
				cert.free();
			}
			otherCerts.clear();
		}
	}

	/**
	 * 释放设备
	 */
	public void free() {
		logger.debug("Enter free()");
		if (hDevice != 0) {
			logger.debug("hDevice={}", new Long(hDevice));
			// Only a device outside any pool releases its native handle here. It also resets type,
			// sn, label and deviceClass so stale values are not reported after the free.
			if (pool == null) {
				freeDevice(hDevice);
				hDevice = 0;
				type = -1;
				sn = "";
				label = "";
				deviceClass = -1;
			} else {
				// A pooled device is shared by reference count. When the last holder frees it, the
				// count is reset to 1 before the proxy goes back to the pool, so the next borrower
				// starts as the sole owner. The native handle is never released on this path.
				int value = refCount.decrementAndGet();
				logger.debug("refCount={}", new Integer(value));
				if (value == 0) {
					refCount.set(1);
					pool.put(proxy);
				}
			}
		}
		logger.debug("Leave free()");
	}

	/**
	 * 查找对应的密码设备
	 * 
	 * @param type
	 *            设备类型，Device.ANY_DEVICE表示任意类型,其他类型请参考Device类定义
	 * @param sn
	 *            设备序列号
	 * @param flag
	 *            flag
	 * @return 成功返回指定设备类型，失败返回null
	 */
	public static Device findDevice(int type, String sn, int flag) {
		Logger logger = LoggerFactory.getLogger(Device.class);
		logger.debug("Enter findDevice(int type,String sn,int flag),type={},sn={},flag={}", new Object[] {
				new Integer(type), sn, new Integer(flag) });
		Device device;
		try {
			// The serial number is passed to native code as ASCII bytes. A null sn throws inside
			// this try block and therefore also ends in a null return.
			byte[] snoct = sn.getBytes("ASCII");
			long hDevice = findDevice(type, snoct, flag);
			if (hDevice == 0) {
				logger.debug("Leave findDevice(int type,String sn,int flag),return null");
				return null;
			}
			try {
				device = new Device(hDevice);
				logger.debug("Leave findDevice(int type,String sn,int flag),hDevice={}", new Long(hDevice));
				return device;
			} catch (Exception e2) {
				logger.warn("findDevice(int type,String sn,int flag) catch exception", e2);
				// The native handle was obtained but could not be wrapped, so it is released here.
				// The method then falls through and returns null instead of throwing.
				freeDevice(hDevice);
			}
		} catch (Exception e) {
			logger.warn("findDevice(int type,String sn,int flag) catch exception", e);
		}
		logger.debug("Leave findDevice(int type,String sn,int flag),return null");
		return null;
	}

	/**
	 * 得到设备类型
	 * 
	 * @return 密码设备类型
	 */
	public int getType() {
		logger.debug("Enter getType(),hDevice={}", new Long(hDevice));
		logger.debug("Leave getType(),return {}", new Integer(type));
		return type;
	}

	/**
	 * 得到设备序列号
	 * 
	 * @return 密码设备序列号
	 */
	public String getSerialNumber() {
		logger.debug("Enter getSerialNumber(),hDevice={}", new Long(hDevice));
		logger.debug("Leave getSerialNumber(),return {}", sn);
		return sn;
	}

	/*
	 * 得到设备名称
	 * 
	 * @return 密码设备名称
	 */
	public String getLabel() {
		logger.debug("Enter getLabel(),hDevice={}", new Long(hDevice));
		logger.debug("Leave getLabel(),return {}", label);
		return label;
	}

	/**
	 * 得到设备类
	 * 
	 * @return 密码设备类
	 * 
	 * <pre>
	 * DEVICE_CLASS_UNKNOWN 空类型
	 * DEVICE_CLASS_USB USB设备
	 * DEVICE_CLASS_PCI PCI设备
	 * DEVICE_CLASS_NETWORK 网络设备
	 * DEVICE_CLASS_COM 串口设备
	 * DEVICE_CLASS_BUILDIN 内嵌设备
	 * DEVICE_CLASS_ICCARD IC卡设备
	 * DEVICE_CLASS_PCSC PCSC设备
	 * DEVICE_CLASS_SOFTWARE SOFTWARE设备
	 * </pre>
	 */
	public int getDeviceClass() {
		logger.debug("Enter getDeviceClass(),hDevice={}", new Long(hDevice));
		logger.debug("Leave getDeviceClass(),return {}", new Integer(deviceClass));
		return deviceClass;
	}

	/**
	 * 访问密钥资源前是否必须进行验证密码的操作
	 * 
	 * @return 如果需要，返回true,否则返回false
	 */
	public boolean mustLogin() {
		logger.debug("Enter mustLogin(),hDevice={}", new Long(hDevice));
		boolean b = isDeviceMustLogin(hDevice);
		logger.debug("Leave mustLogin(),return {}", new Boolean(b));
		return b;
	}

	/**
	 * 验证设备密码
	 * 
	 * @param type
	 *            密码类型 USER_PWD或SO_PWD
	 * @param pwd
	 *            密码数据
	 * @return 如果验证成功,返回true,否则返回false
	 * @exception PkiException
	 *                JNI Exception
	 */
	public boolean verifyPwd(int type, String pwd) throws PkiException {
		logger.debug("Enter verifyPwd(int type,String pwd),hDevice={},type={}", new Long(hDevice), new Integer(type));
		byte oct[] = null;
		try {
			// A null password or an encoding failure becomes PkiException "bad pwd format". The
			// password itself is never logged.
			oct = pwd.getBytes("ASCII");
		} catch (Exception e) {
			logger.error("verifyPwd(int type,String pwd) throw exception", e);
			logger.debug("Leave verifyPwd(int type,String pwd)");
			throw new PkiException("bad pwd format");
		}
		boolean b = verifyPwd(type, oct);
		logger.debug("Leave verifyPwd(int type,String pwd),return {}", new Boolean(b));
		return b;
	}

	/**
	 * 修改密码(修改用户密码或者SO密码)
	 * 
	 * @param type
	 *            密码类型 USER_PWD或SO_PWD
	 * @param oldPwd
	 *            旧密码数据
	 * @param newPwd
	 *            新密码数据
	 * @return 如果修改密码成功,返回true,否则返回false
	 * @exception PkiException
	 *                JNI Exception
	 */
	public boolean changePwd(int type, String oldPwd, String newPwd) throws PkiException {
		logger.debug("Enter changePwd(int type,String oldPwd,String newPwd),hDevice={},type={}", new Long(hDevice),
				new Integer(type));
		byte oldPwdOct[] = null;
		byte newPwdOct[] = null;
		try {
			// Both passwords must encode before anything is sent to the device, so a bad new
			// password does not use up a retry of the old one.
			oldPwdOct = oldPwd.getBytes("ASCII");
			newPwdOct = newPwd.getBytes("ASCII");
		} catch (Exception e) {
			logger.error("changePwd(int type,String oldPwd,String newPwd) throw exception", e);
			logger.debug("Leave changePwd(int type,String oldPwd,String newPwd)");
			throw new PkiException("bad pwd format");
		}
		boolean b = changePwd(type, oldPwdOct, newPwdOct);
		logger.debug("Leave changePwd(int type,String oldPwd,String newPwd),return {}", new Boolean(b));
		return b;
	}

	/**
	 * 解锁设备(解锁用户密码或者SO密码)
	 * 
	 * @param type
	 *            密码类型 USER_PWD或SO_PWD
	 * @param soPwd
	 *            SO密码数据
	 * @param newPwd
	 *            新密码数据
	 * @return 如果解锁成功,返回true,否则返回false
	 * @exception PkiException
	 *                JNI Exception
	 */
	public boolean unlockPwd(int type, String soPwd, String newPwd) throws PkiException {
		logger.debug("Enter unlockPwd(int type,String soPwd,String newPwd),hDevice={},type={}", new Long(hDevice),
				new Integer(type));
		byte soPwdOct[] = null;
		byte newPwdOct[] = null;
		try {
			soPwdOct = soPwd.getBytes("ASCII");
			newPwdOct = newPwd.getBytes("ASCII");
		} catch (Exception e) {
			logger.error("unlockPwd(int type,String soPwd,String newPwd) throw exception", e);
			logger.debug("Leave unlockPwd(int type,String soPwd,String newPwd)");
			throw new PkiException("bad pwd format");
		}
		boolean b = unlockPwd(type, soPwdOct, newPwdOct);
		logger.debug("Leave unlockPwd(int type,String soPwd,String newPwd),return {}", new Boolean(b));
		return b;
	}

	/**
	 * 得到密码允许重试的次数
	 * 
	 * @param type
	 *            密码类型 USER_PWD或SO_PWD
	 * @param immediate
	 *            false表示从设备中获得 true表示返回缓存的值
	 * @return 如果重试次数为0,表示密码被锁,需要SO密码解锁
	 */
	public int getPwdRetryNumber(int type, boolean immediate) {
		logger.debug("Enter getPwdRetryNumber(int type,boolean immediate),hDevice={},type={},immediate={}",
				new Object[] { new Long(hDevice), new Integer(type), new Boolean(immediate) });
		// When immediate is true, the last cached value is returned without asking the device.
		// Before any query this is -1.
		if (immediate == false) {
			retryNumber = getPwdRetryNumber(hDevice, type);
		}
		logger.debug("Leave getPwdRetryNumber(int type,boolean immediate),return {}", new Integer(retryNumber));
		return retryNumber;
	}

	/**
	 * 创建密码设备的副本
	 * 
	 * @return 设备的复制版本
	 * @exception CloneNotSupportedException
	 *                复制设备失败
	 */
	public Object clone() throws CloneNotSupportedException {
		logger.debug("Enter clone(),hDevice={}", new Long(hDevice));
		long newhDevice = 0;
		// A pooled device is not duplicated. The same object is returned with one more reference,
		// and each reference must be matched by a free call before the proxy returns to the pool.
		if (pool != null) {
			int value = refCount.incrementAndGet();
			logger.debug("Leave clone(),refCount={}", new Integer(value));
			return this;
		} else {
			// Outside a pool, a fresh native handle is duplicated and wrapped in its own Device.
			// If wrapping fails, that handle is freed here so it does not leak.
			newhDevice = dupDeviceHandle(hDevice);
			if (newhDevice == 0) {
				logger.error("Leave clone(),dupDeviceHandle return null");
				throw new CloneNotSupportedException("dupDeviceHandle fail");
			}
			try {
				Device device = new Device(newhDevice);
				logger.debug("Leave clone(),new hDevice={}", new Long(newhDevice));
				// clone copies only the type name. The password-prompt settings stay at their
				// defaults, unlike in dup.
				device.typeName = typeName;
				return device;
			} catch (Exception e) {
				logger.error("Leave clone(),new Device fail", e);
				freeDevice(newhDevice);
				throw new CloneNotSupportedException("new Device fail");
			}
		}
	}

	/**
	 * 创建密码设备的副本，同时复制验证密码的设置
	 * 
	 * @return 设备的复制版本
	 * @exception PkiException
	 *                JNI Exception
	 */
	public Device dup() throws PkiException {
		logger.debug("Enter dup(),hDevice={}", new Long(hDevice));
		long newhDevice = 0;
		// The pooled path returns this same object, so the verify settings are shared rather than
		// copied. The copying below applies only to unpooled devices.
		if (pool != null) {
			int value = refCount.incrementAndGet();
			logger.debug("Leave dup(),refCount={}", new Integer(value));
			return this;
		} else {
			newhDevice = dupDeviceHandle(hDevice);
			if (newhDevice == 0) {
				logger.error("Leave dup(),dupDeviceHandle return null");
				throw new PkiException("dupDeviceHandle fail");
			}
			try {
				Device device = new Device(newhDevice);
				logger.debug("Leave dup(),new hDevice={}", new Long(newhDevice));
				device.typeName = typeName;
				// Unlike clone, dup also carries over the always-verify flag and the prompt
				// object. The prompt object is copied only on the Java side; it is not registered
				// on the new native handle.
				device.alwaysVerifyPwd = alwaysVerifyPwd;
				device.verifyPwdObj = verifyPwdObj;
				return device;
			} catch (PkiException e) {
				logger.error("Leave dup(),new Device fail", e);
				freeDevice(newhDevice);
				throw e;
			}
		}
	}

	/**
	 * Lock
	 * 
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void lock() throws PkiException {
		logger.debug("Enter lock(),hDevice={}", new Long(hDevice));
		lockDevice(hDevice);
		logger.debug("Leave lock()");
	}

	/**
	 * UnLock Device
	 * 
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void unlock() throws PkiException {
		logger.debug("Enter unlock(),hDevice={}", new Long(hDevice));
		unlockDevice(hDevice);
		logger.debug("Leave unlock()");
	}

	/**
	 * 得到伪设备
	 * 
	 * @return 成功返回设备对象 失败返回null
	 */
	public static Device getPseudoDevice() {
		Logger logger = LoggerFactory.getLogger(Device.class);
		logger.debug("Enter getPseudoDevice()");
		long newhDevice = getPseudoDeviceHandle();
		if (newhDevice == 0) {
			logger.debug("Leave getPseudoDevice(),return null");
			return null;
		}
		try {
			Device device = new Device(newhDevice);
			logger.debug("Leave getPseudoDevice(),hDevice={}", new Long(newhDevice));
			return device;
		} catch (Exception e) {
			logger.warn("catch getPseudoDevice() exception", e);
			logger.debug("Leave getPseudoDevice(),return null");
			freeDevice(newhDevice);
			return null;
		}
	}

	/**
	 * 创建密码设备存储空间的保密数据对象
	 * 
	 * @param id
	 *            保密数据ID
	 * @param mode
	 *            保密数据访问控制符(十六进制字符串)
	 * @param length
	 *            保密数据长度
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void createData(int id, String mode, int length) throws PkiException {
		logger.debug(
				"Enter createData(int id,String mode,int length),hDevice={},id={},mode={},length={}",
				new Object[] { new Long(hDevice), new Integer(id), mode, new Integer(length) });
		// mode is a hex string that is decoded to the raw access-control bytes before the device
		// call.
		byte[] modedata = Util.HexDecode(mode);
		createData(hDevice, id, modedata, length);
		logger.debug("Leave createData(int id,String mode,int length)");
	}

	/**
	 * 从指定保密设备中读取数据内容
	 * 
	 * @param id
	 *            保密数据ID
	 * @param buf
	 *            数据缓冲区
	 * @param offset
	 *            从保密数据的偏移量offset处开始读取
	 * @param length
	 *            读取数据的字节长度
	 * @return 返回实际读取的字节数
	 * @exception PkiException
	 *                JNI Exception
	 */
	public int readData(int id, byte[] buf, int offset, int length) throws PkiException {
		logger.debug(
				"Enter readData(int id,byte[] buf,int offset,int length),hDevice={},id={},offset={},length={}",
				new Object[] { new Long(hDevice), new Integer(id), new Integer(offset), new Integer(length) });
		int readLen = readData(hDevice, id, buf, offset, length);
		logger.debug("Leave readData(int id,byte[] buf,int offset,int length),return {}", new Integer(readLen));
		return readLen;
	}

	public int readData(int id, int dataOffset, byte[] buf, int bufOffset, int length) throws PkiException {
		return readData(hDevice, id, dataOffset, buf, bufOffset, length);
	}

	public int getDataLength(int id) throws PkiException {
		return getDataLength(hDevice, id);
	}

	/*
	 * 在密码设备上删除一个指定的保密数据对象
	 * 
	 * @param id 保密数据ID
	 * 
	 * @exception PkiException JNI Exception
	 */
	public void deleteData(int id) throws PkiException {
		logger.debug("Enter deleteData(int id),hDevice={},id={}", new Long(hDevice), new Integer(id));
		deleteData(hDevice, id);
		logger.debug("Leave deleteData(int id)");
	}

	/**
	 * 向指定保密设备中写入数据内容
	 * 
	 * @param id
	 *            保密数据ID
	 * @param buf
	 *            数据缓冲区
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void writeData(int id, byte[] buf) throws PkiException {
		logger.debug("Enter writeData(int id),hDevice={},id={}", new Long(hDevice), new Integer(id));
		writeData(hDevice, id, buf);
		logger.debug("Leave writeData(int id)");
	}

	public void writeData(int id, int dataOffset, byte[] buf) throws PkiException {
		writeData(hDevice, id, dataOffset, buf);
	}

	/**
	 * 获取此密码设备存储的密钥对和公钥数，私钥和密钥对为一个密钥对
	 * 
	 * @return 返回指定密码设备存储的密钥对和公钥数
	 */
	public int getKeyPairCount() {
		logger.debug("Enter getKeyPairCount(),hDevice={}", new Long(hDevice));
		int count = getKeyPairCount(hDevice);
		logger.debug("Leave getKeyPairCount(),return {}", new Integer(count));
		return count;
	}

	/**
	 * 根据索引号访问密码设备上所存储的密钥对或公钥
	 * 
	 * @param index
	 *            索引号，从0开始
	 * @return KeyPair 成功返回KeyPair对象，失败返回null
	 */
	public KeyPair getKeyPair(int index) {
		logger.debug("Enter getKeyPair(int index),hDevice={},index={}", new Long(hDevice), new Integer(index));
		KeyPair keypair;
		long hKeyPair = getKeyPair(hDevice, index);
		if (hKeyPair == 0) {
			logger.debug("Leave getKeyPair(int index),retrun null");
			return null;
		}
		try {
			keypair = new KeyPair(hKeyPair);
			logger.debug("Leave getKeyPair(int index),hKeyPair={}", new Long(hKeyPair));
			// keypair cannot be null after a successful constructor, so this check always passes.
			if (keypair != null) {
				keypair.log(logger);
			}
			return keypair;
		} catch (Exception e) {
			logger.warn("getKeyPair(int index) catch exception", e);
			logger.debug("Leave getKeyPair(int index),retrun null");
			// The native handle is freed if wrapping it fails, so a null return never leaks a
			// handle.
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}

	/**
	 * 根据类型（公钥或私钥）和名字定位密码设备上所存储的密钥对或公钥
	 * 
	 * @param type
	 *            keypair type 公钥或者私钥
	 * @param label
	 *            keypair label
	 * @return KeyPair 成功返回KeyPair对象，失败返回null
	 */
	public KeyPair findKeyPair(int type, String label) {
		logger.debug("Enter findKeyPair(int type,String label),hDevice={},type={},label={}", new Object[] {
				new Long(hDevice), new Integer(type), label });
		KeyPair keypair;
		byte oct[] = null;
		try {
			// Labels are sent as UTF-8. A null label gives null instead of an exception.
			oct = label.getBytes("UTF-8");
		} catch (Exception e) {
			logger.warn("findKeyPair(int type,String label) catch exception", e);
			logger.debug("Leave findKeyPair(int type,String label),retrun null");
			return null;
		}
		long hKeyPair = findKeyPair(hDevice, type, oct);
		if (hKeyPair == 0) {
			logger.debug("Leave findKeyPair(int type,String label),retrun null");
			return null;
		}
		try {
			keypair = new KeyPair(hKeyPair);
			logger.debug("Leave findKeyPair(int type,String label),hKeyPair={}", new Long(hKeyPair));
			if (keypair != null) {
				keypair.log(logger);
			}
			return keypair;
		} catch (Exception e) {
			logger.warn("findKeyPair(int type,String label) catch exception", e);
			logger.debug("Leave findKeyPair(int type,String label),retrun null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}

	/**
	 * 指定设备上产生RSA密钥对
	 * 
	 * @param keyBits
	 *            密钥对密钥长度
	 * @param type
	 *            keypair type 签名用或者加密用
	 * @param label
	 *            keypair label
	 * @return KeyPair 成功返回KeyPair对象，失败返回null
	 * @exception PkiException
	 *                JNI Exception
	 */
	public KeyPair generateRSAKeyPair(int keyBits, int type, String label) throws PkiException {
		logger.debug("Enter generateRSAKeyPair(int keyBits,int type,String label),hDevice={},keyBits={},type={},label={}",
				new Object[] { new Long(hDevice), new Integer(keyBits), new Integer(type), label });
		KeyPair keypair;
		byte oct[] = null;
		try {
			oct = label.getBytes("UTF-8");
		} catch (Exception e) {
			logger.warn("generateRSAKeyPair(int keyBits,int type,String label) catch exception", e);
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
			return null;
		}
		long hKeyPair = generateRSAKeyPair(hDevice, keyBits, type, oct);
		if (hKeyPair == 0) {
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
			return null;
		}
		try {
			keypair = new KeyPair(hKeyPair);
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),hKeyPair={}", new Long(hKeyPair));
			if (keypair != null) {
				keypair.log(logger);
			}
			return keypair;
		} catch (Exception e) {
			logger.warn("generateRSAKeyPair(int keyBits,int type,String label) catch exception", e);
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}

	/**
	 * 指定设备上产生临时RSA密钥对，使用完毕需要调用free方法
	 * 
	 * @param keyBits
	 *            密钥对密钥长度
	 * @return KeyPair 成功返回KeyPair对象，失败返回null
	 * @exception PkiException
	 *                JNI Exception
	 */
	public KeyPair generateTempRSAKeyPair(int keyBits) throws PkiException {
		logger.debug("Enter generateTempRSAKeyPair(int keyBits),hDevice={},keyBits={}", new Long(hDevice), new Integer(
				keyBits));
		KeyPair keypair;
		// The temporary RSA keypair is always generated with type 1.
		long hKeyPair = generateTempRSAKeyPair(hDevice, keyBits, 1);
		if (hKeyPair == 0) {
			logger.debug("Leave generateTempRSAKeyPair(int keyBits),return null");
			return null;
		}
		try {
			keypair = new KeyPair(hKeyPair);
			logger.debug("Leave generateTempRSAKeyPair(int keyBits),hKeyPair={}", new Long(hKeyPair));
			return keypair;
		} catch (Exception e) {
			logger.warn("generateTempRSAKeyPair(int keyBits) catch exception", e);
			logger.debug("Leave generateTempRSAKeyPair(int keyBits),return null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}

	/**
	 * 指定设备上产生ECC密钥对
	 * 
	 * @param curve
	 *            曲线
	 * @param type
	 *            密钥对用途
	 * @param label
	 *            密钥对标签
	 * @return KeyPair 成功返回KeyPair对象，失败返回null
	 * @exception PkiException
	 *                JNI Exception
	 */
	public KeyPair generateECCKeyPair(int curve, int type, String label) throws PkiException {
		return generateECCKeyPair(curve, false, type, label);
	}

	/**
	 * 指定设备上产生临时ECC密钥对
	 * 
	 * @param curve
	 *            曲线
	 * @return KeyPair 成功返回KeyPair对象，失败返回null，生成的临时密钥对，需要free
	 * @exception PkiException
	 *                JNI Exception
	 */
	public KeyPair generateTempECCKeyPair(int curve) throws PkiException {
		// A temporary ECC keypair is always requested with type 1 and an empty label. The caller
		// must free the result.
		return generateECCKeyPair(curve, true, 1, "");
	}

	/**
	 * 指定设备上产生ECC密钥对或临时密钥对
	 * 
	 * @param curve
	 *            曲线
	 * @param temp
	 *            是否产生临时密钥对
	 * @param type
	 *            密钥对用途
	 * @param label
	 *            密钥对标签
	 * @return KeyPair 成功返回KeyPair对象，失败返回null
	 * @exception PkiException
	 *                JNI Exception
	 */
	public KeyPair generateECCKeyPair(int curve, boolean temp, int type, String label) throws PkiException {
		logger.debug(
				"Enter generateECCKeyPair(int curve,boolean temp,int type,String label),hDevice={},curve={},temp={},type={},label={}",
				new Object[] { new Long(hDevice), new Integer(curve), new Boolean(temp), new Integer(type), label });
		KeyPair keypair;
		byte[] oct = null;
		// A temporary keypair gets no label, so a null label array is passed to native code and a
		// null label string is accepted in that case.
		if (temp == false) {
			try {
				oct = label.getBytes("UTF-8");
			} catch (Exception e) {
				logger.warn("generateECCKeyPair(int curve,boolean temp,int type,String label) catch exception", e);
				logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
				return null;
			}
		}
		long hKeyPair = generateECCKeyPair(hDevice, curve, temp, type, oct);
		if (hKeyPair == 0) {
			logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
			return null;
		}
		try {
			keypair = new KeyPair(hKeyPair);
			logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),hKeyPair={}",
					new Long(hKeyPair));
			// The details of temporary keypairs are not logged.
			if (temp == false && keypair != null) {
				keypair.log(logger);
			}
			return keypair;
		} catch (Exception e) {
			logger.warn("generateECCKeyPair(int curve,boolean temp,int type,String label) catch exception", e);
			logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}

	/**
	 * 指定设备上导入密钥对
	 * 
	 * @param type
	 *            密钥对用途
	 * @param label
	 *            密钥对标签
	 * @param keyBlob
	 *            密钥对blob
	 * @return KeyPair 成功返回KeyPair对象，失败返回null
	 */
	public KeyPair importKeyPair(int type, String label, byte[] keyBlob) {
		logger.debug("Enter importKeyPair(int type,String label,byte[] keyBolb),hDevice={},type={},label={}",
				new Object[] { new Long(hDevice), new Integer(type), label });
		KeyPair keypair;
		byte oct[] = null;
		try {
			oct = label.getBytes("UTF-8");
		} catch (Exception e) {
			logger.warn("importKeyPair(int type,String label,byte[] keyBolb) catch exception", e);
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
			return null;
		}
		long hKeyPair = importKeyPair(hDevice, type, oct, keyBlob);
		if (hKeyPair == 0) {
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
			return null;
		}
		try {
			keypair = new KeyPair(hKeyPair);
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),hKeyPair={}", new Long(hKeyPair));
			if (keypair != null) {
				keypair.log(logger);
			}
			return keypair;
		} catch (Exception e) {
			logger.warn("importKeyPair(int type,String label,byte[] keyBolb) catch exception", e);
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}

	/**
	 * 指定设备上导入公钥
	 * 
	 * @param keyBlob
	 *            公钥blob
	 * @return PublicKey 成功返回PublicKey对象，失败返回null
	 */
	public PublicKey importPublicKey(byte[] keyBlob) {
		logger.debug("Enter importPublicKey (byte[] keyBolb),hDevice={}", new Long(hDevice));
		PublicKey pubkey;
		long hPublicKey = importPublicKey(hDevice, keyBlob);
		if (hPublicKey == 0) {
			logger.debug("Leave importPublicKey (byte[] keyBolb),return null");
			return null;
		}
		try {
			pubkey = new PublicKey(hPublicKey);
			logger.debug("Leave importPublicKey (byte[] keyBolb),hPublicKey={}", new Long(hPublicKey));
			return pubkey;
		} catch (Exception e) {
			logger.warn("importPublicKey (byte[] keyBolb) catch exception", e);
			logger.debug("Leave importPublicKey (byte[] keyBolb),return null");
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}

	/**
	 * 指定设备上导入SubjectPublicKeyInfo格式的公钥
	 * 
	 * @param keyBlob
	 *            公钥数据
	 * @return PublicKey 成功返回PublicKey对象，失败返回null
	 */
	public PublicKey importSubjectPublicKeyInfo(byte[] keyBlob) {
		logger.debug("Enter importSubjectPublicKeyInfo (byte[] keyBolb),hDevice={}", new Long(hDevice));
		PublicKey pubkey;
		long hPublicKey = importSubjectPublicKeyInfo(hDevice, keyBlob);
		if (hPublicKey == 0) {
			logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),return null");
			return null;
		}
		try {
			pubkey = new PublicKey(hPublicKey);
			logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),hPublicKey={}", new Long(hPublicKey));
			return pubkey;
		} catch (Exception e) {
			logger.warn("importSubjectPublicKeyInfo (byte[] keyBolb) catch exception", e);
			logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),return null");
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}

	/**
	 * 指定设备上产生随机数
	 * 
	 * @param length
	 *            随机数长度
	 * @return byte[] 随机数数组，length为0时返回空数组
	 * @exception PkiException
	 *                JNI Exception
	 */
	public byte[] generateRandom(int length) throws PkiException {
		logger.debug("Enter generateRandom(int length),hDevice={},length={}", new Long(hDevice), new Integer(length));
		// Negative lengths are rejected here. Zero returns an empty array without calling the
		// device.
		if (length < 0) {
			logger.debug("Leave generateRandom(int length),length<0");
			throw new PkiException("length为负数");
		}
		if (length == 0) {
			logger.debug("Leave generateRandom(int length)");
			return new byte[0];
		}
		byte[] rand = generateRandom(hDevice, length);
		logger.debug("Leave generateRandom(int length)");
		return rand;
	}

	/**
	 * 编码非对称密钥对的加密密钥对和签名密钥对
	 * 
	 * @param algo
	 *            用于加密密钥对的加密算法
	 * @param pubKey
	 *            加密密钥对公钥
	 * @param keypair
	 *            非对称密钥对句柄
	 * @return data 返回ENCKEYPAIR容器对象
	 * @exception PkiException
	 *                JNI Exception
	 */
	public byte[] encodeEncryptKeyPair(int algo, PublicKey pubKey, KeyPair keypair) throws PkiException {
		logger.debug("Enter encodeEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair),hDevice={},algo={}",
				new Long(hDevice), new Integer(algo));
		byte[] data = encodeEncryptKeyPair(hDevice, algo, pubKey.hPublicKey, keypair.hKeyPair);
		logger.debug("Leave encodeEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair)");
		return data;
	}

	/**
	 * 编码非对称密钥对的加密密钥对和签名密钥对
	 * 
	 * @param algo
	 *            用于加密密钥对的加密算法
	 * @param pubKey
	 *            加密密钥对公钥
	 * @param keypair
	 *            非对称密钥对句柄的保护数据
	 * @return data 返回ENCKEYPAIR容器对象
	 * @exception PkiException
	 *                JNI Exception
	 */
	public byte[] encodeEncryptKeyPair(int algo, PublicKey pubKey, byte[] keypair) throws PkiException {
		logger.debug("Enter encodeEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair),hDevice={},algo={}",
				new Long(hDevice), new Integer(algo));
		byte[] data = encodeEncryptKeyPair(hDevice, algo, pubKey.hPublicKey, keypair);
		logger.debug("Leave encodeEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair)");
		return data;
	}

	/**
	 * 指定设备上创建哈希对象
	 * 
	 * @param algo
	 *            哈希算法
	 * @return hash 成功返回哈希算法对象，失败返回null
	 */
	public Hash newHash(int algo) {
		logger.debug("Enter newHash(int algo),hDevice={},algo={}", new Long(hDevice), new Integer(algo));
		Hash hash;
		long hHash = newHash(hDevice, algo);
		if (hHash == 0) {
			logger.debug("Leave newHash(int algo),return null");
			return null;
		}
		try {
			hash = new Hash(hHash, algo);
			logger.debug("Leave newHash(int algo),hHash={}", new Long(hHash));
			return hash;
		} catch (Exception e) {
			logger.warn("newHash(int algo) catch exception", e);
			logger.debug("Leave newHash(int algo),return null");
			Hash.freeHash(hHash);
			return null;
		}
	}

	/**
	 * 指定设备上创建Mac对象
	 * 
	 * @param algo
	 *            Mac算法：支持的算法请参考Algorithm文档
	 * @param key
	 *            算法密钥
	 * @return Mac 成功返回Mac算法对象，失败返回null
	 */
	public Mac newMac(int algo, byte[] key) {
		logger.debug("Enter newMac(int algo,byte[] key),hDevice={},algo={},keyLen={}",
				new Object[] { new Long(hDevice), new Integer(algo), new Integer(key.length) });
		Mac mac;
		long hMac = newMac(hDevice, algo, key);
		if (hMac == 0) {
			logger.debug("Leave newMac(int algo,byte[] key),return null");
			return null;
		}
		try {
			mac = new Mac(hMac, algo);
			logger.debug("Leave newMac(int algo,byte[] key),hMac={}", new Long(hMac));
			return mac;
		} catch (Exception e) {
			logger.warn("newMac(int algo,byte[] key) catch exception", e);
			logger.debug("Leave newMac(int algo,byte[] key),return null");
			Mac.freeMac(hMac);
			return null;
		}
	}

	/**
	 * 指定设备上创建加密解密算法对象
	 * 
	 * @param algo
	 *            算法ID，支持的算法请参考Algorithm文档
	 * @return 成功返回Cipher算法对象，失败返回null
	 */
	public Cipher newCipher(int algo) {
		logger.debug("Enter newCipher(int algo),hDevice={},algo={}", new Long(hDevice), new Integer(algo));
		Cipher cipher;
		try {
			// The Cipher is built from this Device, not from a native handle, so no cleanup is
			// needed when it fails.
			cipher = new Cipher(this, algo);
			logger.debug("Leave newCipher(int algo)");
			return cipher;
		} catch (Exception e) {
			logger.warn("newCipher(int algo) catch exception", e);
			logger.debug("Leave newCipher(int algo),return null");
			return null;
		}
	}

	void log(Logger logger, boolean hasMsgHead) {
		if (logger.isDebugEnabled()) {
			if (hasMsgHead) {
				logger.debug("Device Info:");
			}
			if (hDevice == 0) {
				logger.debug("Empty Device");
				return;
			}
			logger.debug("Device Type:{}", new Integer(type));
			logger.debug("Device SerialNumber:{}", sn);
		}
	}

	/**
	 * 判定设备类型是不是支持同一设备类型下同时有多个设备
	 * 
	 * @param type
	 *            密码设备类型
	 * @exception PkiException
	 *                JNI Exception
	 */
	public static boolean isMultiDeviceType(int type) throws PkiException {
		return isMultiDevice(type);
	}

	/**
	 * 判断UsbEKey是否插入设备
	 * 
	 * @return 如果插入设备,返回true,否则返回false
	 */
	public static native boolean isKeyInserted();

	/**
	 * 给设备安装用户证书
	 * 
	 * @param cert
	 *            用户证书
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void installCert(Certificate cert) throws PkiException {
		logger.debug("Enter installCert(Certificate cert),hDevice={},cert={}", hDevice, cert);
		if (cert != null) {
			cert.log(logger);
		} else {
			throw new PkiException("cert is null");
		}
		// A single certificate is installed with type 0 and no encrypted keypair, and it is passed
		// in the sign-certificate slot.
		installCert(hDevice, 0, null, 0, cert.hCert);
		logger.debug("Leave installCert(Certificate cert)");
	}

	/**
	 * 给设备安装用户证书
	 * 
	 * @param certEncode
	 *            用户证书der编码
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void installCert(byte certEncode[]) throws PkiException {
		Certificate cert = null;
		try {
			// The temporary certificate is freed whether or not installation succeeds.
			cert = new Certificate(certEncode);
			installCert(cert);
		} finally {
			if (cert != null) {
				cert.free();
			}
		}
	}

	/**
	 * 给设备安装双证书
	 * 
	 * @param encCert
	 *            用户加密证书
	 * @param signCert
	 *            用户签名证书
	 * @param type
	 *            密钥对用途
	 * @param encKeypair
	 *            对称密钥保护下的加密密钥对私钥
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void installCert(byte[] encCert, byte[] signCert, int type, byte[] encKeypair) throws PkiException {
		Certificate encCertObj = null;
		Certificate signCertObj = null;
		try {
			// Either certificate may be null. A missing one is passed to native code as handle 0.
			if (encCert != null) {
				encCertObj = new Certificate(encCert);
			}
			if (signCert != null) {
				signCertObj = new Certificate(signCert);
			}
			installCert(encCertObj, signCertObj, type, encKeypair);
		} finally {
			if (encCertObj != null) {
				encCertObj.free();
			}
			if (signCertObj != null) {
				signCertObj.free();
			}
		}
	}

	/**
	 * 给设备安装双证书
	 * 
	 * @param encCert
	 *            用户加密证书
	 * @param signCert
	 *            用户签名证书
	 * @param type
	 *            密钥对用途
	 * @param encKeypair
	 *            对称密钥保护下的加密密钥对私钥
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void installCert(Certificate encCert, Certificate signCert, int type, byte[] encKeypair) throws PkiException {
		logger.debug(
				"Enter installCert(Certificate encCert,Certificate signCert,int type,byte[] encKeypair),hDevice={},encCert={},signCert={},type={}",
				new Object[] { hDevice, encCert, signCert, new Integer(type) });
		if (encCert != null) {
			encCert.log(logger);
		}
		if (signCert != null) {
			signCert.log(logger);
		}
		installCert(hDevice, type, encKeypair, (encCert == null ? 0 : encCert.hCert),
				(signCert == null ? 0 : signCert.hCert));
		logger.debug("Leave installCert(Certificate encCert,Certificate signCert,int type,byte[] encKeypair)");
	}

	/**
	 * 给设备安装用户加密证书
	 * 
	 * @param encCert
	 *            用户加密证书
	 * @param type
	 *            密钥对用途
	 * @param encKeypair
	 *            对称密钥保护下的加密密钥对私钥
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void installEncCert(byte[] encCert, int type, byte[] encKeypair) throws PkiException {
		Certificate encCertObj = null;
		try {
			if (encCert != null) {
				encCertObj = new Certificate(encCert);
			}
			installEncCert(encCertObj, type, encKeypair);
		} finally {
			if (encCertObj != null) {
				encCertObj.free();
			}
		}
	}

	/**
	 * 给设备安装用户加密证书
	 * 
	 * @param encCert
	 *            用户加密证书
	 * @param type
	 *            密钥对用途
	 * @param encKeypair
	 *            对称密钥保护下的加密密钥对私钥
	 * @exception PkiException
	 *                JNI Exception
	 */
	public void installEncCert(Certificate encCert, int type, byte[] encKeypair) throws PkiException {
		logger.debug(
				"Enter installEncCert(Certificate encCert,int type,byte[] encKeypair),hDevice={},encCert={},type={}",
				new Object[] { hDevice, encCert, new Integer(type) });
		if (encCert != null) {
			encCert.log(logger);
		} else {
			// An encryption certificate cannot be installed without both the certificate and its
			// protected keypair, so both are checked before the native call.
			throw new PkiException("encCert is null");
		}
		if (encKeypair == null) {
			throw new PkiException("encKeypair is null");
		}
		installCert(hDevice, type, encKeypair, encCert.hCert, 0);
		logger.debug("Leave installEncCert(Certificate encCert,int type,byte[] encKeypair)");
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// free is called during finalization, so a Device that was never freed still releases
			// its handle or returns its pool reference. The lock serializes this with other
			// synchronized callers.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	@Override
	public String getId() throws PkiException {
		// For example, type 3 with serial "ABC" gives "3#ABC". The id is only unique while serial
		// numbers are unique within a type.
		return type + "#" + sn;
	}

	@Override
	public int getPwdRetryNumber(int type) throws PkiException {
		// Each call asks the device for the count of the password type asked for.
		return getPwdRetryNumber(type, false);
	}

	@Override
	public List<String> getKeyPairNames() throws PkiException {
		// The lock is held across the count and the index walk so that keypairs cannot be added or
		// removed between those calls on the shared device.
		lock();
		try {
			ArrayList<String> names = new ArrayList<String>();
			int count = getKeyPairCount();
			for (int i = 0; i < count; i++) {
				KeyPair keypair = getKeyPair(i);
				if (keypair != null) {
					try {
						// A keypair whose name cannot be read is left out of the list, but it is
						// still freed.
						names.add(keypair.getName());
					} catch (Exception e2) {
					} finally {
						keypair.free();
					}
				}
			}
			return names;
		} finally {
			try {
				unlock();
			} catch (PkiException e2) {
			}
		}
	}

	@Override
	public List<Certificate> getCerts(String keypairName) throws PkiException {
		lock();
		try {
			// Called while this thread already holds the lock, so the nested lock inside
			// getKeyPair(String) relies on the native lock allowing the same caller to re-enter.
			KeyPair keypair = getKeyPair(keypairName);
			if (keypair == null) {
				throw new NonExistentException("no such keypair");
			}
			try {
				int certCount = keypair.getCertificateCount();
				ArrayList<Certificate> certs = new ArrayList<Certificate>();
				for (int i = 0; i < certCount; i++) {
					Certificate cert = keypair.getCertificate(i);
					if (cert != null) {
						try {
							// Ownership of each certificate passes to the returned list, and the
							// caller must free them. Only the keypair is freed here.
							certs.add(cert);
						} catch (Exception e) {
							cert.free();
						}
					}
				}
				return certs;
			} finally {
				keypair.free();
			}
		} finally {
			try {
				unlock();
			} catch (PkiException e2) {
			}
		}
	}

	/**
	 * get keypair
	 * 
	 * @param keypairName
	 *            keypair name
	 * @return keypair object if success else return null
	 */
	public KeyPair getKeyPair(String keypairName) {
		// If the device lock cannot be taken, this behaves as "not found" and returns null instead
		// of throwing.
		try {
			lock();
		} catch (PkiException e) {
			return null;
		}
		try {
			KeyPair keypair;
			int count = getKeyPairCount();
			for (int i = 0; i < count; i++) {
				keypair = getKeyPair(i);
				if (keypair != null) {
					try {
						// The matching keypair is returned open, and the caller owns and must free
						// it. Keypairs whose name cannot be read are treated as non-matching and
						// freed.
						if (keypair.getName().equals(keypairName)) {
							return keypair;
						}
					} catch (Exception e) {
					}
					keypair.free();
				}
			}
			return null;
		} finally {
			try {
				// Errors from unlock are swallowed so they cannot replace the method's result or
				// its exception. The same pattern is used in every lock/unlock pair in this class.
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	@Override
	public ISignHash getSignHashObject() throws PkiException {
		return new SignFromDevice(this);
	}

	@Override
	public IEnvelopedDataDecryptKey getEnvelopedDataDecryptKeyObject() throws PkiException {
		return new DecryptKeyFromDevice(this);
	}

	@Override
	public IPrivateKeyDecrypt getPrivateKeyDecryptObject(String keypairName) throws PkiException {
		KeyPair keypair = getKeyPair(keypairName);
		if (keypair == null) {
			throw new NonExistentException("no such keypair");
		}
		return keypair;
	}

	@Override
	public List<Certificate> getCerts() throws PkiException {
		lock();
		try {
			ArrayList<Certificate> certs = new ArrayList<Certificate>();
			int keypairCount = getKeyPairCount();
			for (int i = 0; i < keypairCount; i++) {
				KeyPair keypair = getKeyPair(i);
				if (keypair != null) {
					try {
						// A failure while reading one keypair's certificates is swallowed and the
						// loop moves on to the next keypair. The keypair itself is still freed.
						int certCount = keypair.getCertificateCount();
						for (int j = 0; j < certCount; j++) {
							Certificate cert = keypair.getCertificate(j);
							if (cert != null) {
								try {
									certs.add(cert);
								} catch (Exception e2) {
									cert.free();
								}
							}
						}
					} catch (Exception e) {
					} finally {
						keypair.free();
					}
				}
			}
			// Certificates added through addCert are returned as duplicates. The caller can free
			// everything in the returned list without freeing the copies held in otherCerts.
			for (int i = 0; i < otherCerts.size(); i++) {
				Certificate cert = null;
				try {
					// A null duplicate is skipped. If dup throws after producing a result, that
					// result is still added to the list.
					cert = otherCerts.get(i).dup();
					if (cert != null) {
						certs.add(cert);
					}
				} catch (Exception e2) {
					if (cert != null) {
						certs.add(cert);
					}
				}
			}
			return certs;
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	@Override
	public Signature getSignatureObjectForSign(Certificate cert, int algo, Object param) throws PkiException {
		lock();
		try {
			// An expired or not-yet-valid certificate is refused before any key search. A
			// certificate with no matching keypair throws NonExistentException.
			if (!cert.isInValidity()) {
				throw new PkiException("cert not in validity");
			}
			KeyPair keypair = getKeyPair(cert);
			if (keypair == null) {
				throw new NonExistentException("no match keypair");
			}
			try {
				// algorithm 22 takes RSA-PSS parameters
				if (algo == Signature.RSA_PSS) {
					return new Signature((RSAPSSParam) param, keypair);
				} else {
					return new Signature(algo, keypair);
				}
			} finally {
				// The keypair is freed as soon as the Signature is built. The Signature is assumed
				// to keep its own reference to the key.
				keypair.free();
			}
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	/**
	 * get keypair whose public key matches the cert
	 * 
	 * @param cert
	 *            cert
	 * @return keypair object if success else return null
	 */
	KeyPair getKeyPair(Certificate cert) {
		KeyPair keypair;
		int keypairCount = getKeyPairCount();
		int hashAlgo = Hash.SHA256;
		byte[] spkiHash = null;
		try {
			// The certificate's hash attribute and the per-keypair hash below both use algorithm
			// id 16384, so the two byte arrays are only comparable while these stay the same. If
			// the certificate hash cannot be computed, no keypair can match and null is returned
			// at once.
			spkiHash = cert.getHashAttribute(Certificate.ATTRIBUTE_HASH_SUBJECT_PUBKEY_INFO, Hash.SHA256);
		} catch (PkiException e1) {
			return null;
		}
		byte[] spkiHash2 = null;
		for (int i = 0; i < keypairCount; i++) {
			// Indexes whose keypair handle cannot be opened are skipped rather than ending the
			// search, so a single unreadable slot does not hide later matches.
			if ((keypair = getKeyPair(i)) == null) {
				continue;
			}
			PublicKey publicKey = keypair.getPublicKey();
			if (publicKey == null) {
				continue;
			}
			try {
				spkiHash2 = Hash.computeHash(hashAlgo, publicKey.encode());
				// On a match the keypair is returned still open and the caller must free it. Only
				// the temporary public key is released here. Every non-matching keypair is freed
				// before the next index is tried.
				if (Arrays.equals(spkiHash2, spkiHash)) {
					publicKey.free();
					return keypair;
				}
			} catch (PkiException e) {
			}
			publicKey.free();
			keypair.free();
		}
		return null;
	}

	@Override
	public String getKeyPairName(Certificate cert) throws PkiException {
		lock();
		try {
			KeyPair keypair = getKeyPair(cert);
			if (keypair == null) {
				throw new NonExistentException("no match keypair");
			}
			try {
				return keypair.getName();
			} finally {
				keypair.free();
			}
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	public void addCert(Certificate cert) throws PkiException {
		// A certificate is accepted only if one of this device's keypairs matches its public key.
		// A duplicate is stored so the caller can free the original. The list is freed in
		// forceFree or by deleteCert/deleteKeyPair.
		KeyPair keypair = getKeyPair(cert);
		if (keypair == null) {
			throw new NonExistentException("no match keypair");
		}
		Certificate newCert = null;
		try {
			newCert = cert.dup();
			if (newCert == null) {
				throw new PkiException("dup cert fail");
			}
			// Adding the same certificate twice stores two copies. deleteCert removes one copy per
			// call.
			otherCerts.add(newCert);
		} finally {
			keypair.free();
		}
	}

	@Override
	public String generateKeyPair(int type) throws PkiException {
		// The label is drawn from the device's random generator before any branch, so even an
		// unsupported type uses up one random call.
		String label = createKeyPairLabel();
		KeyPair keypair = null;
		try {
			// Key sizes are tried in the fixed order 2048, then 1024, then 4096, and the first
			// size the device reports as supported is used. A failure at that size throws; smaller
			// or larger sizes are not tried.
			if (type == 1) {
				if (isSupportGenerateRSAKeyPair(hDevice, 2048)) {
					keypair = generateRSAKeyPair(2048, KeyPair.SIGNATURE, label);
					if (keypair != null) {
						// The returned id is the random label plus "#S". The generated keypair is
						// freed in the finally block because only its label is handed back.
						return label + "#" + "S";
					} else {
						throw new PkiException("generate RSA2048 KeyPair fail");
					}
				} else if (isSupportGenerateRSAKeyPair(hDevice, 1024)) {
					keypair = generateRSAKeyPair(1024, KeyPair.SIGNATURE, label);
					if (keypair != null) {
						return label + "#" + "S";
					} else {
						throw new PkiException("generate RSA1024 KeyPair fail");
					}
				} else if (isSupportGenerateRSAKeyPair(hDevice, 4096)) {
					keypair = generateRSAKeyPair(4096, KeyPair.SIGNATURE, label);
					if (keypair != null) {
						return label + "#" + "S";
					} else {
						throw new PkiException("generate RSA4096 KeyPair fail");
					}
				} else {
					throw new UnsupportedException("unsupport generate RSA KeyPair");
				}
			} else if (type == 4) {
				keypair = generateECCKeyPair(Device.ECC_CURVE_SM2, KeyPair.SIGNATURE, label);
				if (keypair != null) {
					return label + "#" + "S";
				} else if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate SM2 KeyPair");
				} else {
					throw new PkiException("generate SM2 KeyPair fail");
				}
			} else if (type == 5) {
				keypair = generateECCKeyPair(Device.ECC_CURVE_P192, KeyPair.SIGNATURE, label);
				if (keypair != null) {
					return label + "#" + "S";
				} else if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-192 KeyPair");
				} else {
					throw new PkiException("generate P-192 KeyPair fail");
				}
			} else if (type == 6) {
				keypair = generateECCKeyPair(Device.ECC_CURVE_P224, KeyPair.SIGNATURE, label);
				if (keypair != null) {
					return label + "#" + "S";
				} else if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-224 KeyPair");
				} else {
					throw new PkiException("generate P-224 KeyPair fail");
				}
			} else if (type == 7) {
				keypair = generateECCKeyPair(Device.ECC_CURVE_P256, KeyPair.SIGNATURE, label);
				if (keypair != null) {
					return label + "#" + "S";
				} else if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-256 KeyPair");
				} else {
					throw new PkiException("generate P-256 KeyPair fail");
				}
			} else if (type == 8) {
				keypair = generateECCKeyPair(Device.ECC_CURVE_P384, KeyPair.SIGNATURE, label);
				if (keypair != null) {
					return label + "#" + "S";
				} else if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-384 KeyPair");
				} else {
					throw new PkiException("generate P-384 KeyPair fail");
				}
			} else if (type == 9) {
				keypair = generateECCKeyPair(Device.ECC_CURVE_P521, KeyPair.SIGNATURE, label);
				if (keypair != null) {
					return label + "#" + "S";
				} else if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-521 KeyPair");
				} else {
					throw new PkiException("generate P-521 KeyPair fail");
				}
			} else if (type == 10) {
				keypair = generateECCKeyPair(Device.ECC_CURVE_WAPI, KeyPair.SIGNATURE, label);
				if (keypair != null) {
					return label + "#" + "S";
				} else if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate WAPI KeyPair");
				} else {
					throw new PkiException("generate WAPI KeyPair fail");
				}
			} else {
				throw new UnsupportedException("unsupport KeyPair type");
			}
		} finally {
			if (keypair != null) {
				keypair.free();
			}
		}
	}

	/**
	 * create keypair label
	 * 
	 * @return keypair label
	 * @exception PkiException
	 *                JNI Exception
	 */
	private String createKeyPairLabel() throws PkiException {
		// 16 random bytes hex-encode to a 32-character label. For example, bytes 0x0A,0xFF give
		// "0AFF" at the start, with uppercase chosen by the true flag.
		byte[] data = generateRandom(16);
		return Util.HexEncode(true, data);
	}

	@Override
	public void deleteKeyPair(String keypairName) throws PkiException {
		lock();
		try {
			KeyPair keypair = getKeyPair(keypairName);
			if (keypair == null) {
				throw new NonExistentException("no such keypair");
			}
			/* delete other cert */
			int count = otherCerts.size();
			// The walk goes backwards so that removing index i does not shift entries still to be
			// visited. This drops every added certificate that belongs to the keypair being
			// deleted.
			for (int i = count - 1; i >= 0; i--) {
				Certificate cert = otherCerts.get(i);
				KeyPair keypair2 = getKeyPair(cert);
				if (keypair2 != null) {
					try {
						if (keypairName.equals(keypair2.getName())) {
							otherCerts.remove(i);
							cert.free();
						}
					} catch (Exception e2) {
					} finally {
						keypair2.free();
					}
				}
			}
			/* delete keypair */
			try {
				// The added certificates are removed before the keypair itself is deleted, because
				// after deletion getKeyPair(cert) could no longer link them to this name.
				keypair.delete();
			} finally {
				keypair.free();
			}
		} finally {
			try {
				unlock();
			} catch (PkiException e2) {
			}
		}
	}

	@Override
	public void deleteCert(Certificate cert) throws PkiException {
		lock();
		try {
			byte certEncode[] = cert.derEncode();
			/* delete cert from other certs */
			int count = otherCerts.size();
			// Added certificates are checked first, and the first DER-equal copy is removed and
			// returned. Certificates stored under keypairs are searched only when no added copy
			// matches.
			for (int i = count - 1; i >= 0; i--) {
				Certificate cert2 = otherCerts.get(i);
				byte certEncode2[] = cert2.derEncode();
				if (Arrays.equals(certEncode2, certEncode)) {
					otherCerts.remove(i);
					cert2.free();
					return;
				}
			}
			/* delete cert from keypair */
			int keypairCount = getKeyPairCount();
			for (int i = 0; i < keypairCount; i++) {
				KeyPair keypair = getKeyPair(i);
				if (keypair != null) {
					try {
						count = keypair.getCertificateCount();
						for (int j = 0; j < count; j++) {
							Certificate cert2 = keypair.getCertificate(j);
							if (cert2 != null) {
								try {
									byte certEncode2[] = cert2.derEncode();
									if (Arrays.equals(certEncode2, certEncode)) {
										// Only the first matching certificate on the device is
										// deleted. The finally blocks still free the certificate
										// and the keypair on this early return.
										keypair.deleteCertificate(j);
										return;
									}
								} finally {
									cert2.free();
								}
							}
						}
					} finally {
						keypair.free();
					}
				}
			}
			// Reached only when no added or stored certificate has identical DER bytes.
			throw new NonExistentException("no such cert");
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	@Override
	public byte[] generatePKCS10CertReq(String subject, String keypairName, int algo, Object param)
			throws PkiException {
		// The keypair and the request object are freed on every path. The caller receives only the
		// signed encoding.
		KeyPair keypair = getKeyPair(keypairName);
		if (keypair == null) {
			throw new NonExistentException("no such keypair");
		}
		CertReq p10 = null;
		try {
			/* generate p10 */
			p10 = new CertReq();
			/* subject */
			p10.setSubject(true, subject);

			/* sign; algorithm 22 takes RSA-PSS parameters */
			if (algo == Signature.RSA_PSS) {
				return p10.sign(keypair, (RSAPSSParam) param);
			}
			return p10.sign(keypair, algo);
		} finally {
			keypair.free();
			if (p10 != null) {
				p10.free();
			}
		}
	}

	@Override
	public int getKeyPairType(String keypairName) throws PkiException {
		KeyPair keypair = getKeyPair(keypairName);
		if (keypair == null) {
			throw new NonExistentException("no such keypair");
		}
		try {
			int algo = keypair.getAlgorithm();
			// This maps the keypair's algorithm and curve back to the same type numbers that
			// generateKeyPair accepts. For example, SM2 gives 4 and P-256 gives 7. Algorithms 1-3
			// pass through unchanged, and anything unknown gives -1.
			if (algo == KeyPair.RSA) {
				return 1;
			} else if (algo == KeyPair.DSA) {
				return 2;
			} else if (algo == KeyPair.DH) {
				return 3;
			} else if (algo == KeyPair.ECC) {
				int curve = keypair.getECCCurve();
				if (curve == Device.ECC_CURVE_P192) {
					return 5;
				} else if (curve == Device.ECC_CURVE_P224) {
					return 6;
				} else if (curve == Device.ECC_CURVE_P256) {
					return 7;
				} else if (curve == Device.ECC_CURVE_P384) {
					return 8;
				} else if (curve == Device.ECC_CURVE_P521) {
					return 9;
				} else if (curve == Device.ECC_CURVE_SM2) {
					return 4;
				} else if (curve == Device.ECC_CURVE_WAPI) {
					return 10;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		} finally {
			keypair.free();
		}
	}

	@Override
	public int getKeyPairBits(String keypairName) throws PkiException {
		KeyPair keypair = getKeyPair(keypairName);
		if (keypair == null) {
			throw new NonExistentException("no such keypair");
		}
		try {
			return keypair.getBits();
		} finally {
			keypair.free();
		}
	}

	@Override
	public String getTypeName() throws PkiException {
		// When no name has been set, the default "BelrerixCryptoDevice" is returned.
		if (typeName != null) {
			return typeName;
		} else {
			return "BelrerixCryptoDevice";
		}
	}

	@Override
	public void setTypeName(String name) throws PkiException {
		typeName = name;
	}

	@Override
	public void setVerifyPwdUIObject(IVerifyPwd verifyPwdObj) throws PkiException {
		// The prompt object is registered natively first and cached only after that succeeds, so a
		// failed registration leaves the old cached object in place.
		if (hDevice == 0) {
			throw new PkiException("device is freeed");
		}
		setVerifyPwdUIObject(hDevice, verifyPwdObj);
		this.verifyPwdObj = verifyPwdObj;
	}

	/**
	 * Set Always Verify Password
	 * 
	 * @param value
	 *            always verify password
	 */
	public void setAlwaysVerifyPassword(boolean value) {
		alwaysVerifyPwd = value;
	}

	/**
	 * force verify userpwd
	 * 
	 * @param msg
	 *            message
	 * @exception Exception
	 *                throw exception when verify user pwd fail
	 */
	void forceVerifyUserPwd(String msg) throws Exception {
		// This is a no-op unless always-verify is switched on and a prompt object has been set.
		// Any result other than 1 from the prompt, and any PkiException, comes out as a plain
		// Exception.
		if (alwaysVerifyPwd == false) {
			return;
		}
		if (verifyPwdObj == null) {
			return;
		}
		try {
			if (verifyPwdObj.verifyPwd(this, Device.USER_PWD, msg) != 1) {
				throw new Exception("verify pwd fail");
			}
		} catch (PkiException e) {
			throw new Exception(e.getMessage());
		}
	}

	@Override
	public int getState() throws PkiException {
		return getState(hDevice);
	}

	@Override
	public void format(String soPwd, int soPwdRetryNumber, String userPwd, int userPwdRetryNumber) throws PkiException {
		byte[] soPwdOct = null;
		byte[] userPwdOct = null;
		try {
			// Passwords are sent to native code as ASCII bytes. A null password throws here and is
			// reported as "bad pwd format".
			soPwdOct = soPwd.getBytes("ASCII");
			userPwdOct = userPwd.getBytes("ASCII");
		} catch (Exception e) {
			throw new PkiException("bad pwd format");
		}
		format(hDevice, soPwdOct, soPwdRetryNumber, userPwdOct, userPwdRetryNumber);
	}

	public void delete() throws PkiException {
		delete(hDevice);
	}

	/**
	 * new sub device
	 * 
	 * @param flag
	 *            flag
	 * @param subDeviceName
	 *            subDeviceName
	 * @param soPwd
	 *            soPwd
	 * @param soPwdRetryNumber
	 *            soPwdRetryNumber
	 * @param userPwd
	 *            userPwd
	 * @param userPwdRetryNumber
	 *            userPwdRetryNumber
	 * @return Device object
	 * @exception PkiException
	 *                new sub device fail
	 */
	public Device newDevice(int flag, String subDeviceName, String soPwd, int soPwdRetryNumber, String userPwd,
			int userPwdRetryNumber) throws PkiException {
		byte[] soPwdOct = null;
		byte[] userPwdOct = null;
		byte[] subDeviceNameOct = null;
		try {
			soPwdOct = soPwd.getBytes("ASCII");
			userPwdOct = userPwd.getBytes("ASCII");
			subDeviceNameOct = subDeviceName.getBytes("UTF-8");
		} catch (Exception e) {
			throw new PkiException("bad pwd format");
		}
		long hNewDevice = newDevice(hDevice, flag, subDeviceNameOct, soPwdOct, soPwdRetryNumber, userPwdOct,
				userPwdRetryNumber);
		// A zero handle means the native call failed. If wrapping the new handle throws, the
		// handle is freed before the exception is rethrown.
		if (hNewDevice == 0) {
			throw new PkiException("newDevice fail");
		}
		try {
			return new Device(hNewDevice);
		} catch (PkiException e) {
			freeDevice(hNewDevice);
			throw e;
		}
	}

	@Override
	public ICertReqSignHash getCertReqSignHashObject(String keypairName) throws PkiException {
		KeyPair keypair = getKeyPair(keypairName);
		if (keypair == null) {
			throw new NonExistentException("no such keypair");
		}
		return keypair;
	}
}
