/*
 * Wraps a native key-pair handle held in hKeyPair. The constructor caches its type, label,
 * algorithm and bit length; decryption, key agreement, certificate access and export are passed on
 * to native calls. Instances come from the package-private constructor or from the static lookups
 * findKeyPair and getKeyPair, which turn a zero handle into null and free the handle if
 * construction fails. Without a pool, free releases the handle and dup/clone copy it natively.
 * Once setPool has run, dup/clone only raise refCount and return this same object, and free hands
 * the proxy back to the pool when the count reaches zero. forceFree releases the handle in either
 * case.
 */
package net.belrerix.pki;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The two interface methods at the end route generic decrypt and sign requests into the concrete
 * decrypt, rsaOaepDecrypt and Signature paths of this class.
 */
public final class KeyPair implements Cloneable,Freeable,IPrivateKeyDecrypt,ICertReqSignHash
{
	static
	{
		// Runs once at class initialization, before any native method here can be called; if the
		// library cannot be loaded, class initialization fails with an UnsatisfiedLinkError.
		System.loadLibrary("BelrerixJCrypto");
	}
	
	/**
	 * Package-visible native handle; zero means released, and free, forceFree and log check for
	 * zero before touching it.
	 */
	long hKeyPair;
	private int type;
	private String label;
	private int algo;
	private int bits;
	/*接受此keypair的池，若此值不为null，则free会把此keypair返回给池，而不是释放它*/
	private KeyPairPool pool;
	/**
	 * Last-use time in milliseconds, written only by updateTime; it is atomic so that other
	 * threads reading it through getTime see a complete value.
	 */
	private AtomicLong time = new AtomicLong();
	/**
	 * Starts at 1 for the first holder and counts only while pool is set. Example: dup twice gives
	 * 3; three calls to free bring it to 0, which resets it to 1 and puts the proxy back into the
	 * pool.
	 */
	private AtomicInteger refCount = new AtomicInteger(1);
	/**
	 * Object passed to pool.put when the last pooled reference is freed; it is set together with
	 * pool in setPool.
	 */
	private KeyPairProxy proxy ;

	// KeyPair algorithm
	public static final int RSA					= 1;
	public static final int DSA					= 2;
	public static final int DH					= 3;	
	public static final int ECC					= 4;

	// RSA
	public static final int RSA_PKCS1_V1_5_ENC	= 0x10;
	public static final int RSA_RAW_ENC			= 0x30;
	
	public static final int SM2_ENC 			= 0x40; 

	public static final int RSA_OAEP_ENC		= 0x20;

	/**
	 * Key usage codes compared with type; getName maps them to the suffixes #E, #S and #K.
	 */
	public static final int ENCRYPT				= 1;
	public static final int SIGNATURE			= 2;
	public static final int KEYAGREEMENT		= 3;

	/**
	 * Algorithm selectors placed in the top byte (0x10<<24 is 0x10000000) and passed as the first
	 * argument of the native keyagreement.
	 */
	public static final int KEYAGREEMENT_ALGORITHM_DH			= (0x10<<24);
	public static final int KEYAGREEMENT_ALGORITHM_ECDH		= (0x30<<24);
	public static final int KEYAGREEMENT_ALGORITHM_ECC_CDH		= (0x60<<24);
	
	/**
	 * Per-instance logger; the static lookups build their own because they cannot reach this
	 * field.
	 */
	private final Logger logger = LoggerFactory.getLogger(KeyPair.class);

	/**
	 * Left package-visible so that the static lookups, and other classes in the package, can
	 * release a handle that never became a KeyPair.
	 */
	native static void freeKeyPair(long hKeyPair);
	private static native long dupKeyPair(long hKeyPair);
	private static native int getKeyPairType(long hKeyPair);
	private static native byte[] getKeyPairLabel(long hKeyPair);
	private static native int getKeyPairAlgo(long hKeyPair);
	private static native int getKeyPairBits(long hKeyPair);
	private static native int getECCKeyPairCurve(long hKeyPair);
	private static native long getDevice(long hKeyPair);
	private static native long getPublicKey(long hKeyPair);
	private static native int getCertificateCount(long hKeyPair);
	private static native long getCertificate(long hKeyPair, int index);
	private static native void deleteCertificate(long hKeyPair, int index);
	private static native void updateCertificate(long hKeyPair, long hCert);
	private static native void delete(long hKeyPair);
	private static native byte[] decrypt( long hKeyPair, int algo,byte[] cipher, int offset, int length );
	private static native byte[] export( long hKeyPair);
	private static native long findKeyPair(int deviceType, byte[] sn, int flag, byte[] pwd, int keypairType, byte[] label);
	private static native long getKeyPair(byte[] str, int flag, byte[] pwd);
	private static native byte[]  keyagreement(int algo,long hKeyPair, long hPublicKey,int keyLength) ;
	private static native byte[] rsaOaepDecrypt(long hKeyPair,RSAOAEPParam oaepParam, byte[] cipher, int offset, int length);
	
	// 仅提供给本package使用
	KeyPair(long hKeyPair) throws PkiException
	{
		init(hKeyPair);
	}
	
	/**
	 * Reads the handle's metadata once. The getters later return these cached copies without
	 * calling native code again. If the native label read or UTF-8 decoding throws, or if it
	 * returns null (which makes new String throw), the label becomes the empty string.
	 */
	private void init(long hKeyPair) throws PkiException
	{
		logger.debug("init(long hKeyPair),hKeyPair={}", hKeyPair);
		
		this.hKeyPair = hKeyPair;
		type = getKeyPairType(hKeyPair);
		
		try
		{
			byte[] labelOcts = getKeyPairLabel(hKeyPair);
			label = new String(labelOcts, "UTF-8");
		}
		catch (Exception e)
		{
			label = "";
		}
		
		algo = getKeyPairAlgo(hKeyPair);
		bits = getKeyPairBits(hKeyPair);
	}
	
	/**
	 * Called after each decryption on a pooled instance, so the stored time shows when the key was
	 * last used.
	 */
	void updateTime() 
	{
		time.set(System.currentTimeMillis());
	}
	
	long getTime()
	{
		return time.get();
	}
	
	void  setPool(KeyPairPool pool,KeyPairProxy proxy) {
		this.pool = pool;
		this.proxy = proxy;
	}
	
	public KeyPairPool getPool()
	{
		return pool;
	}
	
	public boolean isInPool()
	{
		if (pool != null)
			return true;
		return false;
	}
	
	/**
	 * Does nothing once the handle is zero, so a repeated free after the release is harmless. A
	 * pooled instance never releases its handle here; it only drops one reference.
	 */
	public void free()
	{
		logger.debug("Enter free()");
		if (hKeyPair != 0)
		{
			if (pool == null) {
				logger.debug("hKeyPair={}", hKeyPair);
				freeKeyPair(hKeyPair);
				hKeyPair = 0;
			} else {
				int value = refCount.decrementAndGet();
				logger.debug("refCount={}", value);
				if(value == 0) {
					// The count is reset to 1 before the proxy goes back, so the next holder
					// starts with a single reference, as a new instance does.
					refCount.set(1);
					pool.put(proxy);
				}
			}
		}
		
		logger.debug("Leave free()");
	}
	
	/**
	 * Releases the handle even when pooled, then clears pool and refCount; after this, free sees a
	 * zero handle and does nothing.
	 */
	void forceFree()
	{
		if (hKeyPair != 0)
		{
			freeKeyPair(hKeyPair);
			hKeyPair = 0;
			pool = null;
			refCount.set(0);
		}
	}
	
	/**
	 * A pooled instance returns itself with refCount raised, so every reference returned needs its
	 * own free. An unpooled one gets a native duplicate; a zero result, or a constructor failure
	 * after the duplicate is first freed, ends in CloneNotSupportedException.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		logger.debug("Enter clone(),hKeyPair={}", hKeyPair);
		if (pool != null) {
			int value = refCount.incrementAndGet();
			logger.debug("Leave clone(),refCount={}", value);
			return this;
		}
		
		long newKeyPair = dupKeyPair(hKeyPair);
		
		if (newKeyPair == 0)
		{
			logger.error("Leave clone(),dupKeyPair return null");
			throw new CloneNotSupportedException("dupKeyPair fail");
		}
		
		try
		{ 
			KeyPair keypair = new KeyPair(newKeyPair);
			logger.debug("Leave clone(),new hKeyPair={}", newKeyPair);
			return keypair;
		}
		catch(Exception e)
		{
			logger.error("clone() catch exception",e);
			freeKeyPair(newKeyPair);
			throw new CloneNotSupportedException("new KeyPair fail");
		}
	}
	
	/**
	 * Same as clone, but failures surface as PkiException. On the constructor-failure path the
	 * duplicate handle is freed before the original exception is rethrown.
	 */
	public KeyPair dup() throws PkiException
	{
		logger.debug("Enter dup(),hKeyPair={}", hKeyPair);
		if (pool != null) {
			int value = refCount.incrementAndGet();
			logger.debug("Leave dup(),refCount={}", value);
			return this;
		}
		
		long newKeyPair = dupKeyPair(hKeyPair);
		
		if (newKeyPair == 0)
		{
			logger.error("Leave dup(),dupKeyPair return null");
			throw new PkiException("dupKeyPair fail");
		}
		
		try
		{ 
			KeyPair keypair = new KeyPair(newKeyPair);
			logger.debug("Leave dup(),new hKeyPair={}", newKeyPair);
			return keypair;
		}
		catch(PkiException e)
		{
			logger.error("dup() catch exception",e);
			freeKeyPair(newKeyPair);
			throw e;
		}
	}
	
	/**
	 * This getter and the next three return values cached by init; only the log lines touch the
	 * handle.
	 */
	public int getType()
	{
		logger.debug("Enter getType(),hKeyPair={}", hKeyPair);
		logger.debug("Leave getType(),return {}", type);
		return type;
	}
	
	public String getLabel()
	{
		logger.debug("Enter getLabel(),hKeyPair={}", hKeyPair);
		logger.debug("Leave getLabel(),return {}", label);
		return label;
	}
	
	public int getAlgorithm()
	{
		logger.debug("Enter getAlgorithm(),hKeyPair={}", hKeyPair);
		logger.debug("Leave getAlgorithm(),return {}", algo);
		return algo;
	}
	
	public int getBits()
	{
		logger.debug("Enter getBits(),hKeyPair={}", hKeyPair);
		logger.debug("Leave getBits(),return {}", bits);
		return bits;
	}
	
	/**
	 * Unlike the cached getters, this asks native code for the curve on every call.
	 */
	public int getECCCurve()
	{
		logger.debug("Enter getECCCurve(),hKeyPair={}", hKeyPair);
		int curve = getECCKeyPairCurve(hKeyPair);
		
		logger.debug("Leave getECCCurve(),return {}", curve);
		return curve;
	}
	
	/**
	 * Queries the curve only when the cached algorithm is ECC; every other algorithm answers false
	 * without a native call.
	 */
	public boolean isSM2()
	{
		boolean ret = false;
		if(algo == ECC)
		{
			int curve = getECCKeyPairCurve(hKeyPair);
			// 7: SM2曲线
			if(curve == Device.ECC_CURVE_SM2)
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns whatever bytes the native export produces; unlike decryption, it does not refresh
	 * the pool timestamp.
	 */
	public byte[] export()  throws PkiException
	{
		logger.debug("Enter export()");
		byte[] data = export(hKeyPair);
		logger.debug("Leave export()");
		return data;

	}
	
	/**
	 * Returns a new Device that owns hDevice, so the caller must free it. If the Device
	 * constructor throws, the handle is freed here and null is returned.
	 */
	public Device getDevice()
	{
		logger.debug("Enter getDevice(),hKeyPair={}", hKeyPair);
		long hDevice = getDevice(hKeyPair);
		
		if (hDevice == 0)
		{
			logger.debug("Leave getDevice(),return null");
			return null;
		}
		
		try
		{
			Device device = new Device(hDevice);
			logger.debug("Leave getDevice(),hDevice={}", hDevice);
			return device;
		}
		catch (Exception e)
		{
			logger.warn("getDevice() catch exception",e);
			logger.debug("Leave getDevice(),return null");
			Device.freeDevice(hDevice);
			return null;
		}
	}
	
	/**
	 * The returned PublicKey owns the new native handle, so the caller must free it. Constructor
	 * failure frees the handle and gives null.
	 */
	public PublicKey getPublicKey()
	{
		logger.debug("Enter getPublicKey(),hKeyPair={}", hKeyPair);
		long hPublicKey = getPublicKey(hKeyPair);
		
		if (hPublicKey == 0)
		{
			logger.debug("Leave getPublicKey(),return null");
			return null;
		}
		
		try
		{
			PublicKey pubkey = new PublicKey(hPublicKey);
			logger.debug("Leave getPublicKey(),hPublicKey={}", hPublicKey);
			return pubkey;
		}
		catch (Exception e)
		{
			logger.warn("getPublicKey() catch exception",e);
			logger.debug("Leave getPublicKey(),return null");
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}
	
	public int getCertificateCount()
	{
		logger.debug("Enter getCertificateCount(),hKeyPair={}", hKeyPair);
		int count = getCertificateCount(hKeyPair);
		logger.debug("Leave getCertificateCount(),return {}", count);
		return count;
	}
	
	/**
	 * A zero handle from native code, such as for an index the key does not have, gives null, and
	 * so does a constructor failure.
	 */
	public Certificate getCertificate(int index)
	{
		logger.debug("Enter getCertificate(int index),hKeyPair={},index={}", hKeyPair, index);
		long hCert = getCertificate(hKeyPair, index); 
		
		if (hCert == 0)
		{
			logger.debug("Leave getCertificate(int index),return null");
			return null;
		}
		
		try
		{
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getCertificate(int index),hCert={}", hCert);
			if (cert != null)
				cert.log(logger);
			return cert;
		}
		catch (Exception e)
		{
			logger.warn("getCertificate(int index) catch exception",e);
			logger.debug("Leave getCertificate(int index),return null");
			return null;
		}
	}
	
	public void deleteCertificate(int index) throws PkiException
	{
		logger.debug("Enter deleteCertificate(int index),hKeyPair={},index={}", hKeyPair, index);
		deleteCertificate(hKeyPair, index);
		logger.debug("Leave deleteCertificate(int index)");
	}
	
	/**
	 * cert must not be null, because cert.hCert is read for the native call whatever the null
	 * check above does.
	 */
	public void updateCertificate(Certificate cert) throws PkiException
	{
		logger.debug("Enter updateCertificate(Certificate cert),hKeyPair={}", hKeyPair);
		if (cert != null)
			cert.log(logger);
		updateCertificate(hKeyPair,cert.hCert);
		logger.debug("Leave updateCertificate(Certificate cert),hCert={}", cert.hCert);
	}
	
	/**
	 * Refuses pooled keys so that a shared key cannot be removed from under other holders. It does
	 * not clear hKeyPair, so free is still needed afterwards.
	 */
	public void delete() throws PkiException
	{
		logger.debug("Enter delete(),hKeyPair={}", hKeyPair);
		if (pool != null) {
			logger.error("Leave delete(),keypair in pool");
			throw new PkiException("delete KeyPair fail,keypair in pool");
		}
		
		delete(hKeyPair);
		logger.debug("Leave delete()");
	}
	
	/**
	 * Decrypts the whole array; cipher must not be null because its length is read here.
	 */
	public byte[] decrypt(int algo,byte[] cipher) throws PkiException
	{
		return decrypt(algo,cipher , 0, cipher.length);
	}
	
	public byte[] decrypt(int algo,byte[] cipher, int offset, int length) throws PkiException
	{
		logger.debug("Enter decrypt(int algo, byte[] cipher,int offset,int length),hKeyPair={},algo={},offset={},length={}", 
				hKeyPair, algo, offset, length);
		
		byte[] clear = decrypt( hKeyPair, algo,cipher, offset, length );
		
		// Runs only after the native call returns, so a decryption that throws leaves the
		// timestamp unchanged.
		if (isInPool())
			updateTime();
		
		logger.debug("Leave decrypt(int algo, byte[] cipher,int offset,int length)");
		return clear;
	}
	
	public byte[] rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher, int offset, int length) throws PkiException
	{
		logger.debug("Enter rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,int offset,int length),hKeyPair={},algo={},offset={},length={}", 
				hKeyPair , offset, length);
		
		// Checked before the native call so that a missing parameter fails as PkiException.
		if (oaepParam == null)
		{
			logger.debug("Leave rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,int offset,int length),oaepParam is null");
			throw new PkiException("oaepParam is null");
		}
		
		byte[] clear = rsaOaepDecrypt( hKeyPair,oaepParam,cipher, offset, length);
		
		if (isInPool())
			updateTime();
		
		logger.debug("Leave rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,int offset,int length)");
		return clear;
	}
	
	public byte[] rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher) throws PkiException
	{
		return rsaOaepDecrypt(oaepParam, cipher, 0, cipher.length);
	}
	
	/* 由用户ID计算sm2的z值 */
	public byte[] ComputeSM2Z(int hashAlgo,byte[] id) throws PkiException
	{
		// Takes a temporary native public-key handle and frees it in the finally block, whether
		// the Z computation returns or throws.
		logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hKeyPair={},hashAlgo={}", hKeyPair, hashAlgo);
		long hPublicKey = getPublicKey(hKeyPair); 
		
		if(hPublicKey == 0)
		{
			logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id),getPublicKey=0");
			throw new PkiException("getPublicKey Fail ");
		}
		try
		{
			byte [] z = PublicKey.ComputeSM2Z(hPublicKey, hashAlgo, id);
			
			logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");
			
			return z;
		}
		finally
		{
			PublicKey.freePublicKey(hPublicKey);
		}
	}
	
	/* 使用默认用户ID计算sm2的z值 */
	public byte[] ComputeSM2Z(int hashAlgo) throws PkiException
	{
		// Default user ID: sixteen ASCII bytes, the digits 1 to 8 twice.
		byte [] id = { '1','2','3','4','5','6','7','8',
			'1','2','3','4','5','6','7','8' };
		
		return ComputeSM2Z(hashAlgo,id);
	}
	
	/**
	 * encKey must not be null because its length is logged before the try. Any exception while
	 * building the Cipher is logged and turned into a null return.
	 */
	public Cipher newCipherFromDecryptKey(int pubKeyEncAlgo,byte[] encKey,int algo)
	{
		logger.debug("Enter newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo),hKeyPair={},pubKeyEncAlgo={},encKeyLen={},algo={}", 
				hKeyPair, pubKeyEncAlgo, encKey.length, algo);
		try
		{
			Cipher cipher = new Cipher( this,pubKeyEncAlgo, encKey, algo);
			
			logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo)");
			return cipher;
		}
		catch (Exception e)
		{
			logger.warn("newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo) catch exception",e);
			logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo),return null");
			return null;
		}

	}
	
	/**
	 * A null pwd is passed to native code as null. pwd and sn are encoded as ASCII and label as
	 * UTF-8. A null sn or label raises a NullPointerException inside its try, which becomes "bad
	 * sn format" or "bad label format". A zero handle from the search gives null.
	 */
	public static KeyPair findKeyPair(int deviceType, String sn, int flag, String pwd, int keypairType, String label) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(KeyPair.class);
		logger.debug("Enter findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),deviceType={},sn={},flag={},keypairType={},label={}", 
				deviceType, sn, flag, keypairType, label);
		
		byte[] pwdOcts;
		if(pwd == null)
		{
			logger.debug("no pwd");
			pwdOcts= null;
		}
		else
		{
			try
			{
				pwdOcts=pwd.getBytes("ASCII");
			}
			catch (Exception e)
			{
				logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",e);
				logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");
				throw new PkiException("bad pwd format");
			}
		}
		
		byte[] snOcts;
		try
		{
			snOcts = sn.getBytes("ASCII");
		}
		catch (Exception e)
		{
			logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",e);
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");
			throw new PkiException("bad sn format");
		}
		
		byte[] labelOcts;
		try
		{
			labelOcts = label.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			throw new PkiException("bad label format");
		}
		
		
		long hKeyPair = findKeyPair(deviceType, snOcts, flag, pwdOcts, keypairType, labelOcts);
		
		if (hKeyPair == 0)
		{
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),return null");
			return null;
		}
		
		try
		{
			KeyPair keypair = new KeyPair(hKeyPair);
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),hKeyPair={}", hKeyPair);
			if (keypair != null)
				keypair.log(logger);
			return keypair;
		}
		catch (PkiException e)
		{
			logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",e);
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");
			// The handle was never wrapped, so it is released here before the exception is
			// rethrown.
			freeKeyPair(hKeyPair);
			throw e;
		}
	}
	
	/**
	 * Returns at once unless debug logging is on, which avoids the native device lookup. The
	 * Device it fetches is freed right after it is logged.
	 */
	void log(Logger logger)
	{
		if (!logger.isDebugEnabled())
			return;
		logger.debug("KeyPair Info:");
		
		if (hKeyPair == 0)
		{
			logger.debug("Empty KeyPair");
			return;
		}

		Device device = getDeviceNoLog();
		
		if (device != null)
		{
			device.log(logger, false);
			device.free();
		}
		else
			logger.debug("Empty Device");
		
		logger.debug("KeyPair Type: {}", type);
		logger.debug("KeyPair Label: {}", label);
		logger.debug("KeyPair Algorithm: {}", algo);
		logger.debug("KeyPair Bits: {}", bits);
	}
	
	/**
	 * Same handle handling as getDevice, without its Enter/Leave lines, so the device details in
	 * log are not broken up by call tracing.
	 */
	private Device getDeviceNoLog()
	{
		long hDevice = getDevice(hKeyPair);
		
		if (hDevice == 0)
			return null;
		
		try
		{
			return new Device(hDevice);
		}
		catch (Exception e)
		{
			Device.freeDevice(hDevice);
			return null;
		}
	}
	
	/**
	 * Runs when the garbage collector finalizes the object. It goes through free, so a pooled
	 * instance drops one reference here rather than releasing its handle.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			synchronized (this)
			{
				free();
			}
		}
		finally
		{
			super.finalize();
		}
	}
	
	/**
	 * Follows the same steps as findKeyPair: a null pwd stays null, pwd is ASCII and str is UTF-8.
	 * A null str gives "bad str format", a zero handle gives null, and construction failure frees
	 * the handle.
	 */
	public static KeyPair getKeyPair(String str, int flag, String pwd) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(KeyPair.class);
		logger.debug("Enter getKeyPair(String str,int flag,String pwd),str={},flag={}", str, flag);
		
		byte[] pwdOcts;
		if(pwd == null)
		{
			logger.debug("no pwd");
			pwdOcts= null;
		}
		else
		{
			try
			{
				pwdOcts=pwd.getBytes("ASCII");
			}
			catch (Exception e)
			{
				logger.error("getKeyPair(String str,int flag,String pwd) throw exception",e);
				logger.debug("Leave getKeyPair(String str,int flag,String pwd)");
				throw new PkiException("bad pwd format");
			}
		}
		
		byte[] strOcts;
		try
		{
			strOcts = str.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.error("getKeyPair(String str,int flag,String pwd) throw exception",e);
			logger.debug("Leave getKeyPair(String str,int flag,String pwd)");
			throw new PkiException("bad str format");
		}
		
		long hKeyPair = getKeyPair(strOcts, flag, pwdOcts);
		
		if (hKeyPair == 0)
		{
			logger.debug("Leave getKeyPair(String str,int flag,String pwd),return null");
			return null;
		}
		
		try
		{
			KeyPair keypair = new KeyPair(hKeyPair);
			logger.debug("Leave getKeyPair(String str,int flag,String pwd),hKeyPair={}", hKeyPair);
			if (keypair != null)
				keypair.log(logger);
			return keypair;
		}
		catch (PkiException e)
		{
			logger.error("getKeyPair(String str,int flag,String pwd) throw exception",e);
			logger.debug("Leave getKeyPair(String str,int flag,String pwd)");
			freeKeyPair(hKeyPair);
			throw e;
		}
	}
	
	/**
	 * ecc密钥协商ecdh算法。
	 * @param publicKey		对方的公钥。
	 * @return	协商密钥
	 * @throws PkiException
	 */
	public byte[] ecDH(PublicKey publicKey) throws PkiException
	{
		logger.debug("Enter ecDH(PublicKey publicKey),hKeyPair={},publicKey={}", hKeyPair, publicKey.hPublicKey);

		try{
			// The shared-secret length is the key size rounded up to whole bytes: 256 bits gives
			// (256+7)/8 = 32 bytes.
			return keyagreement(KEYAGREEMENT_ALGORITHM_ECDH,hKeyPair,publicKey.hPublicKey,(bits+7)/8);
		}finally{
			logger.debug("Leave ecDH(PublicKey publicKey)");
		}	
	}
	
	/**
	 * ecc密钥协商c-dh算法。
	 * @param publicKey		对方的公钥。
	 * @return	协商密钥
	 * @throws PkiException
	 */
	public byte[] ecCDH(PublicKey publicKey) throws PkiException
	{
		logger.debug("Enter ecCDH(PublicKey publicKey),hKeyPair={},publicKey={}", hKeyPair, publicKey.hPublicKey);

		try{
			// Same byte-length rule as ecDH, with the C-DH selector.
			return keyagreement(KEYAGREEMENT_ALGORITHM_ECC_CDH,hKeyPair,publicKey.hPublicKey,(bits+7)/8);
		}finally{
			logger.debug("Leave ecCDH(PublicKey publicKey)");
		}	
	}
	
	/**
	 * dh密钥协商算法。
	 * @param publicKey		对方的公钥。
	 * @return	协商密钥
	 * @throws PkiException
	 */
	public byte[] dh(PublicKey publicKey) throws PkiException
	{
		logger.debug("Enter dh(PublicKey publicKey),hKeyPair={},publicKey={}", hKeyPair, publicKey.hPublicKey);

		try{
			// Same byte-length rule, from the cached bits, with the DH selector.
			return keyagreement(KEYAGREEMENT_ALGORITHM_DH,hKeyPair,publicKey.hPublicKey,(bits+7)/8);
		}finally{
			logger.debug("Leave dh(PublicKey publicKey)");
		}
	}
	
	/**
	 * Joins the cached label with a usage suffix; for example, label "k1" on a SIGNATURE key gives
	 * "k1#S". Any other type throws.
	 */
	public String getName() throws PkiException
	{
		//只有这三种类型才有Name
		if (type != ENCRYPT && type != SIGNATURE && type != KEYAGREEMENT)
			throw new PkiException("unknown keypair type");
		
		if (type == ENCRYPT)
			return label + "#E";
		else if (type == SIGNATURE)
			return label + "#S";
		else
			return label + "#K";
	}
	/**
	 * Only RSA_OAEP_ENC reads param, which must then be an RSAOAEPParam; every other algorithm
	 * ignores param.
	 */
	@Override
	public byte[] decrypt(int algo, Object param, byte[] cipher, int offset, int length) throws PkiException {
		if(algo == KeyPair.RSA_OAEP_ENC)
		{
			return rsaOaepDecrypt((RSAOAEPParam)param, cipher, offset, length);
		}
		else
		{
			return decrypt(algo, cipher, offset, length);
		}
	}
	/**
	 * Builds a throwaway Signature bound to this key and frees it in the finally block. param is
	 * read, as an RSAPSSParam, only for RSA_PSS.
	 */
	@Override
	public byte[] sign(int algo, Object param, byte[] hashValue) throws PkiException {
		Signature signObj = null;
		try
		{
			// 22: RSA-PSS签名
			if(algo == Signature.RSA_PSS)
			{
				signObj = new Signature((RSAPSSParam)param,this);
			}
			else
			{
				signObj = new Signature(algo,this);
			}
			return signObj.signHash(hashValue);
		}
		finally
		{
			if(signObj != null)
			{
				signObj.free();
			}
		}
	}

}
