package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**  共享密钥消息校验码
 *
 * 使用共享密钥实现应用单位或单位内部的信息完整性保护和实体身份验证
*/

public final class Mac implements Freeable {
	
	static {
		// Every native method below resolves against this library, so it must load before any
		// instance is created or any static native is called.
		System.loadLibrary("BelrerixJCrypto");
	}
	/** HMAC-MD5 
	*/
	public static final int HMAC_MD5 = 0x00020000;

	/** HMAC-SHA1 
	*/
	public static final int HMAC_SHA1 = 0x00040000;

	/** HMAC-SHA224 
	*/
	public static final int HMAC_SHA224 = 0x00060000;

	/** HMAC-SHA256 
	*/
	public static final int HMAC_SHA256 = 0x00080000;

	/** HMAC-SHA384 
	*/
	public static final int HMAC_SHA384 = 0x000A0000;

	/** HMAC-SHA512 
	*/
	public static final int HMAC_SHA512 = 0x000C0000;

	/** HMAC-SM3 
	*/
	public static final int HMAC_SM3 = 0x00100000;

	/** HMAC-SHA512-224 
	*/
	public static final int HMAC_SHA512_224 = 0x00140000;

	/** HMAC-SHA512-256 
	*/
	public static final int HMAC_SHA512_256 = 0x00180000;

	/** HMAC-SHA3-224 
	*/
	public static final int HMAC_SHA3_224 = 0x00240000;

	/** HMAC-SHA3-256 
	*/
	public static final int HMAC_SHA3_256 = 0x00280000;

	/** HMAC-SHA3-384 
	*/
	public static final int HMAC_SHA3_384 = 0x002A0000;

	/** HMAC-SHA3-512 
	*/
	public static final int HMAC_SHA3_512 = 0x002C0000;

	/**
	 * Native MAC handle; 0 means none was created or it has already been freed, and free() relies
	 * on that to stay idempotent.
	 */
	private long hMac;

	private int algo;

	private int macLength;

	private final Logger logger = LoggerFactory.getLogger(Mac.class);

	private static native long newMac(int algo, byte[] key);
	static native void freeMac(long hMac);

	private static native void update(long hMac, byte[] data, int offset,
			int length);

	private static native byte[] mac(long hMac);

	private static native int getMacLen(long hMac);

	/**
	 * Wraps an existing native handle without checking for 0, so the caller must pass a live
	 * handle that this object then owns and frees.
	 */
	Mac(long hMac, int algo) {
		this.hMac = hMac;
		this.algo = algo;
		this.macLength = getMacLen(hMac);
	}

	/** 创建消息校验码对象 
	 *<p>
	 * <b>示例代码</b>：创建MAC对象
	 * <pre><code>
	 * final byte key[] = {0x56, (byte) 0xdb, (byte) 0x83, (byte) 0x8d, (byte) 0x80,
	 * 		(byte) 0xd0, (byte) 0xe0, (byte) 0x8f, (byte) 0x9d, 0x2f, (byte) 0xd1, 0x32,
	 * 		(byte) 0xf6, 0x68, 0x45, (byte) 0xe9, (byte) 0x98, (byte) 0xb0, (byte) 0xbe,
	 * 		(byte) 0xa0, 0x79, 0x3b, 0x42, 0x38, 0x28, 0x05, 0x7d, (byte) 0xa3, 0x56,
	 * 		(byte) 0x8d, 0x1d};
	 * final Mac mac = new Mac(Mac.HMAC_SHA1, key);
	 * </code></pre>
	 * @param algo	消息校验码算法，取值范围：
	 * <ul>
	 * <li>HMAC_MD5
	 * <li>HMAC_SHA1
	 * <li>HMAC_SHA224
	 * <li>HMAC_SHA256
	 * <li>HMAC_SHA384
	 * <li>HMAC_SHA512
	 * <li>HMAC_SM3
	 * <li>HMAC_SHA512_224
	 * <li>HMAC_SHA512_256
     * <li>HMAC_SHA3_224
	 * <li>HMAC_SHA3_256
	 * <li>HMAC_SHA3_384
	 * <li>HMAC_SHA3_512
	 * </ul>
	 * @param key	密钥
	 * @exception PkiException 创建消息校验码失败
	 */
	public Mac(int algo, byte[] key) throws PkiException {
		logger.debug("Enter Mac(int algo,byte[] key),algo={}", new Integer(algo));
		// A failed native creation is reported only through a 0 handle, which is turned into a
		// JniException so no object ever holds a null handle.
		hMac = newMac(algo, key);
		if (hMac == 0) {
			logger.debug("Leave Mac(int algo,byte[] key),newMac=0");
			throw new JniException("Create Mac Fail");
		}
		this.algo = algo;
		// Read once and cached, so getMacLength() still returns the old value after free().
		this.macLength = getMacLen(hMac);
		logger.debug("Leave Mac(int algo,byte[] key),hMac={}", new Long(hMac));
	}
	/** 释放消息校验码
	 *<p>
	 * 一次消息校验计算结束后，必须调用该方法对消息校验码进行清理，以释放系统资源。
	 *</p>
	 */
	public void free() {
		logger.debug("Enter free()");
		// Guarded so repeated calls, or finalize() after an explicit free(), never release the
		// native handle twice.
		if (hMac != 0) {
			logger.debug("hMac={}", new Long(hMac));
			freeMac(hMac);
			hMac = 0;
			// After free() getAlgorithm() reports -1 rather than the original algorithm.
			algo = -1;
		}
		logger.debug("Leave free()");
	}

	/** 获取消息校验码算法 
	 * @return	MAC 算法
	 */
	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm(),hMac={}", new Long(hMac));
		logger.debug("Leave getAlgorithm(),return {}", new Integer(algo));
		return algo;
	}

	/** 获取消息校验码长度 
	 *<p>
	 * 消息校验码长度以字节为单位。
	 * @return	消息校验码的长度
	 */
	public int getMacLength() {
		logger.debug("Enter getMacLength(),hMac={}", new Long(hMac));
		logger.debug("Leave getMacLength(),return {}", new Integer(macLength));
		return macLength;
	}

	/** 计算消息校验码 
	 * @param data	被校验的数据
	 * @param offset	数据偏移位置
	 * @param length	被校验数据长度
	 * @exception PkiException 计算MAC 异常
	 */
	public void update(byte[] data, int offset, int length) throws PkiException {
		logger.debug("Enter update(byte[]data,int offset,int length),hMac={},offset={},length={}",
				new Object[]{new Long(hMac), new Integer(offset), new Integer(length)});
		// Offset and length go to native code unchecked; the caller keeps them inside data.
		update(hMac, data, offset, length);
		logger.debug("Level update(byte[]data,int offset,int length)");
	}

	/** 计算消息校验码 
	 * @param data	被校验的数据
	 * @exception PkiException 计算MAC 异常
	 */
	public void update(byte[] data) throws PkiException {
		// A null array throws NullPointerException here, before native code is reached.
		update(data, 0, data.length);
	}

	/** 消息校验码计算结束，获取MAC 
	 *<p>
	 * <b>示例代码</b>：计算数据的SHA1 消息校验码
	 * <pre><code>
	 * import net.belrerix.pki.*;
	 * // SHA1 HMAC 算法的密钥，这里使用一个160bit 的密钥，密钥长度一般和HMAC 输出摘要的长度相等
	 * final byte key[] = {0x56, (byte) 0xdb, (byte) 0x83, (byte) 0x8d, (byte) 0x80,
	 * 		(byte) 0xd0, (byte) 0xe0, (byte) 0x8f, (byte) 0x9d, 0x2f, (byte) 0xd1, 0x32,
	 * 		(byte) 0xf6, 0x68, 0x45, (byte) 0xe9, (byte) 0x98, (byte) 0xb0, (byte) 0xbe,
	 * 		(byte) 0xa0, 0x79, 0x3b, 0x42, 0x38, 0x28, 0x05, 0x7d, (byte) 0xa3, 0x56,
	 * 		(byte) 0x8d, 0x1d};
	 * Mac mac = null;
	 * try {
	 * 	mac = new Mac(Mac.HMAC_SHA1, key);
	 * 	mac.update(new byte[] {1, 2, 3});
	 * 	byte[] result = mac.doFinal();
	 * 	System.out.println("The HMAC result:\n" + PKIUtility.BinToHex(result));
	 * } finally {
	 * 	if (mac != null)
	 * 		mac.free();
	 * }
	 * </code></pre>
	 * @return 消息校验码
	 * @exception PkiException 计算MAC 异常
	 */
	public byte[] doFinal() throws PkiException {
		logger.debug("Enter doFinal(),hMac={}", new Long(hMac));
		// The result length is expected to equal getMacLength(), for example 20 bytes for
		// HMAC_SHA1.
		byte data[] = mac(hMac);
		logger.debug("Leave doFinal()");
		return data;
	}

	/**
	 * 计算HMAC 信息。
	 * 
	 * @param algo
	 *            MAC 算法
	 * @param key
	 *            密钥
	 * @param data
	 *            被校验的数据
	 * @return 消息验证码
	 * @exception PkiException 计算MAC 异常
	 */
	public static byte[] computeMac(int algo, byte[] key, byte[] data)
			throws PkiException {
		Mac mac = null;
		try {
			// If construction throws, mac stays null and nothing needs freeing.
			mac = new Mac(algo, key);
			mac.update(data);
			return mac.doFinal();
		} finally {
			// Frees on both success and failure, so a one-shot call never leaks the native handle.
			if (mac != null)
				mac.free();
		}
	}
    protected void finalize() throws Throwable {
        try {
            // Serializes with other synchronized users of this instance so the handle is released
            // at most once.
            synchronized(this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }
}
