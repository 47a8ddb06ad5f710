package net.belrerix.pki;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 公钥
 *<p>
 * <b>示例代码</b>：导入公钥
 * <pre><code>
 * 
 * final byte[] TestPublicKey = {
 * 	0x04, 0x0e, 0x05, 0x0c, 0x12, 0x11, 0x28, 0x0a, (byte)0xb3, (byte)0xf3, (byte)0xda, (byte)0xec
 * 	, 0x73, 0x11, 0x6a, (byte)0xde, 0x1a, 0x2a, (byte)0xba, (byte)0xf5, 0x1a, (byte)0xf1, 0x17, (byte)0xc2
 * 	, 0x17, (byte)0xde, 0x39, (byte)0xde, 0x62, (byte)0xd3, 0x2c, 0x04, 0x6e, 0x28, 0x5c, (byte)0xfd
 * 	, 0x24, (byte)0xab, 0x54, (byte)0xa8, (byte)0xb9, 0x07, 0x6b, 0x45, (byte)0xe9, 0x21, 0x4a, (byte)0xfb
 * 	, 0x21, (byte)0xba, 0x68, (byte)0x9c, (byte)0xdf, (byte)0xf7, (byte)0xd3, 0x29, 0x09, (byte)0xcb, (byte)0xef, (byte)0x9b
 * 	, 0x31, (byte)0xdc, 0x50, (byte)0xc9, (byte)0xa7, (byte)0xfa, 0x04, (byte)0xcc, (byte)0xdc, (byte)0xeb, 0x25, (byte)0xc4
 * 	, 0x1b, 0x0f, 0x1a, 0x5f, (byte)0xf1, 0x5c, (byte)0xfb, (byte)0x96, (byte)0xa1, 0x3a, 0x31, 0x76
 * 	, (byte)0xf4, (byte)0x89, (byte)0x9c, 0x47, (byte)0xdc, (byte)0x97, (byte)0xef, (byte)0xd1, 0x21, (byte)0xa9, (byte)0xcd, 0x49
 * 	, (byte)0xfb, (byte)0xeb, 0x36};
 * final PublicKey key = dev.importPublicKey(TestPublicKey);
 * </code></pre> 
 * @see Device#importPublicKey
 */
public final class PublicKey implements Cloneable, Freeable {

	static {
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * Native key handle, package-visible so other classes can pass it to native calls; 0 after
	 * free().
	 */
	long hPublicKey;

	private int bits;

	private int algo;

	private byte[] modulus;

	private byte[] publicExponent;

	private byte[] encode;
	
	private byte[] x;
	
	private byte[] y;
	
	private int curve;

	private final Logger logger = LoggerFactory.getLogger(PublicKey.class);

	static native void freePublicKey(long hPublicKey);

	private static native byte[] export(long hPublicKey);

	private static native int getPublicKeyBits(long hPublicKey);

	private static native int getPublicKeyAlgo(long hPublicKey);
	
	private static native int getECCPublicKeyCurve(long hPublicKey);

	private static native long dupPublicKey(long hPublicKey);
	
	private static native byte[] encrypt(long hPublicKey, int algo, byte[] clear, int offset, int length);
	
	private static native byte[] encode(long hPublicKey) ;
	
	private static native byte[] encodeRSAPublicKey(byte[] modulus, byte[] publicExponent);

    static native byte[] ComputeSM2Z(long hPublicKey, int hashAlgo, byte[] id);

	private native void decodeRSAPublicKey(byte[] encode);

	private native int decodeECCPublicKey(byte[] encode);
	
	private static native byte[] rsaOaepEncrypt(long hPublicKey, RSAOAEPParam oaepParam, byte[] clear, int offset, int length);
	
	private static native boolean equals(long hPublicKey, long otherPublicKey);

	/**
	 * Takes ownership of the handle; every attribute is read eagerly, so the cached values stay
	 * valid after free().
	 */
	PublicKey(long hPublicKey) throws PkiException {
		this.hPublicKey = hPublicKey;
		bits = getPublicKeyBits(hPublicKey);
		algo = getPublicKeyAlgo(hPublicKey);
		// This cached copy backs export(), which keeps working after the handle is released.
		encode = export(hPublicKey);
		curve = -1;
		// RSA 类算法解码模数与指数，ECC 类算法解码坐标并取得曲线编号
		if ( algo == KeyPair.RSA
				|| algo == 17
				|| algo == 33) {
			// The native instance method fills the modulus and publicExponent fields.
			decodeRSAPublicKey(encode);
		} else if ( algo == KeyPair.ECC
				|| algo == 20
				|| algo == 36) {
			// The native instance method is expected to fill x and y, and its return value becomes
			// the curve number.
			curve = decodeECCPublicKey(encode);
		}
	}

	/** 释放公钥
	 */
	public void free() {
		logger.debug("Enter free()");
		if (hPublicKey != 0) {
			logger.debug("hPublicKey={}", new Long(hPublicKey));
			freePublicKey(hPublicKey);
			hPublicKey = 0;
		}
		logger.debug("Leave free()");
	}

	/** 导出公钥
	 *<p>
	 * RSA 的公钥是DER-BER 编码的PublicKeyInfo 。
	 *</p>
	 * @return 导出公钥的DER编码
	 */
	public byte[] export() {
		logger.debug("Enter export(),hPublicKey={}", new Long(hPublicKey));
		// Returns a copy, so callers cannot change the cached encoding.
		byte[] data = new byte[encode.length];
		System.arraycopy(encode, 0, data, 0, encode.length);
		logger.debug("Leave export()");
		return data;
	}

    /** 导出公钥。
     *<p>
     * 按照X509证书标准中的公钥格式导出公钥。
     *</p>
     * @return 证书的公钥
     */
    public byte[] encode() {
        logger.debug("Enter encode(),hPublicKey={}", new Long(hPublicKey));
        // Unlike export(), this goes to the native handle every time and so needs a live key.
        byte[] data = encode(hPublicKey);
        logger.debug("Leave encode()");
        return data;
    }

    /** 获取公钥的位数 
     *<p>
     * 返回公钥的位数，RSA 算法的位数为以字节为单位的模数的位数；SM2等椭圆曲线翻译算法，
     * 为椭圆曲线的位数。
	 * @return 公钥的位数
     */
	public int getBits() {
		logger.debug("Enter getBits(),hPublicKey={}", new Long(hPublicKey));
		logger.debug("Leave getBits(),return {}", new Integer(bits));
		return bits;
	}

    /** 获取密钥算法
    *<p>
    * 密钥算法参阅{@link Algorithm}  
    *</p>
    * @return 公钥的算法类型
    * @see Algorithm
    */
	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm(),hPublicKey={}", new Long(hPublicKey));
		logger.debug("Leave getAlgorithm(),return {}", new Integer(algo));
		return algo;
	}

    /** 获取密钥曲线
    *<p>
    * 密钥曲线编号参阅 ECC_SECG_XXX，曲线编号共有以下取值：
    * <ul>
	* <li>ECC_SECG_P192R1  	
	* <li>ECC_SECG_P224R1  	
	* <li>ECC_SECG_P256R1  	
	* <li>ECC_SECG_P384R1  	
	* <li>ECC_SECG_P521R1
	* <li>ECC_SECG_K163     
	* <li>ECC_SECG_SM2
	* <li>ECC_SECG_D192V1    
	* <li>ECC_SECG_D192V2  	
	* <li>ECC_SECG_D192V3  	
	* <li>ECC_SECG_D239V1
	* <li>ECC_SECG_D239V2
	* <li>ECC_SECG_D239V3
	* <li>ECC_SECG_BASIC_D256V1
	* <li>ECC_SECG_IMPL_D256V1
	* <li>ECC_SECG_P521
	* <li>ECC_SECG_WTLS12_P224R1
	* <li>ECC_SECG_WTLS12_P256R1  	
    * </ul>
    * 非ECC算法，返回-1
    *</p>
    * @return 密钥曲线
    */
	public int getECCCurve() {
		logger.debug("Enter getECCCurve(),hPublicKey={}", new Long(hPublicKey));
		logger.debug("Leave getECCCurve(),return {}", new Integer(curve));
		return curve;
	}

    // ECC 公钥且曲线为 SM2 时返回 true
    public boolean isSM2() {
        // Only algorithm code 4 is checked here, and the curve is queried from the live handle
        // rather than taken from the cached field.
        if (algo == KeyPair.ECC) {
            int curve = getECCPublicKeyCurve(hPublicKey);
            if (curve == Device.ECC_CURVE_SM2) {
                return true;
            }
        }
        return false;
    }

	/**
	 * 复制公钥，若生成的此公钥对象需要在多个线程中使用，则必须在每个线程中使用各自复制的公钥， 不能在多个线程中使用同一公钥，否则会出现未知的错误。
	 * 
	 * @return 产生的复制公钥
	 */
	public Object clone() throws CloneNotSupportedException {
		logger.debug("Enter clone(),hPublicKey={}", new Long(this.hPublicKey));
		// The duplicate is a separate native handle owned by the new object, so the clone and this
		// key are freed independently.
		long hPublicKey = dupPublicKey(this.hPublicKey);
		if (hPublicKey == 0) {
			logger.debug("Leave clone(),dupPublicKey Fail");
			throw new CloneNotSupportedException("dupPublicKey fail");
		}
		try {
			PublicKey pubkey = new PublicKey(hPublicKey);
			logger.debug("Leave clone(),new hPublicKey={}", new Long(hPublicKey));
			return pubkey;
		} catch (Exception e) {
			logger.error("clone() catch exception", e);
			// If wrapping fails, the duplicate is released here because no object owns it yet.
			freePublicKey(hPublicKey);
			throw new CloneNotSupportedException("new PublicKey fail");
		}
	}
	
	/**
	 * 公钥加密
	 * @param clear		待加密的明文
	 * @param algo		加密算法，取值可见{@link#Algorithm}
	 * @return 密文
	 * @exception PkiException 公钥加密异常
	 */
	public byte[] encrypt(int algo, byte[] clear) throws PkiException {
		return encrypt(algo, clear, 0, clear.length);
	}
	
	/**
	 * 公钥加密
	 * @param algo		加密算法，取值可见{@link#Algorithm}
	 * @param clear		待加密的明文
	 * @param offset	明文数据在缓存中的起始位置
	 * @param length	参与加密的数据长度
	 * @return 密文
	 * @exception PkiException 公钥加密异常
	 */
	public byte[] encrypt(int algo, byte[] clear, int offset, int length) throws PkiException {
		logger.debug("Enter encrypt(int algo, byte[] clear,int offset,int length),hPublicKey={},algo={},offset={},length={}",
				new Long(hPublicKey), new Object[]{new Integer(algo), new Integer(offset), new Integer(length)});
		// Offset and length go to native code unchecked.
		byte[] cipher = encrypt(hPublicKey, algo, clear, offset, length);
		logger.debug("Leave encrypt(int algo, byte[] clear,int offset,int length)");
		return cipher;
	}
	
	/**
	 * RSA-OAEP公钥加密
	 * @param	oaepParam	OAEP填充参数
	 * @param	clear	待加密的明文
	 * @return 密文
	 * @exception PkiException RSA-OAEP公钥加密失败
	 */
	public byte[] rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear) throws PkiException {
		return rsaOaepEncrypt(oaepParam, clear, 0, clear.length);
	}
	
	/**
	 * RSA-OAEP公钥加密
	 * @param	oaepParam	OAEP填充参数
	 * @param	clear		待加密的明文
	 * @param	offset		明文数据在缓存中的起始位置
	 * @param	length		参与加密的数据长度
	 * @return 密文
	 * @exception PkiException RSA-OAEP公钥加密失败
	 */
	public byte[] rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear, int offset, int length) throws PkiException {
		logger.debug("Enter rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear,int offset,int length),hPublicKey={},algo={},offset={},length={}",
				new Long(hPublicKey), new Object[]{new Integer(offset), new Integer(length)});
		// Rejected in Java so native code never receives a null parameter object.
		if (oaepParam == null) {
			logger.debug("Leave rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear,int offset,int length),oaepParam is null");
			throw new PkiException("oaepParam is null");
		}
		byte[] cipher = rsaOaepEncrypt(hPublicKey, oaepParam, clear, offset, length);
		logger.debug("Leave rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear,int offset,int length)");
		return cipher;
	}

    public byte[] ComputeSM2Z(int hashAlgo, byte[] id) throws PkiException {
        logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hPublicKey={},hashAlgo={}", new Long(hPublicKey),
                new Integer(hashAlgo));
        byte[] z = ComputeSM2Z(hPublicKey, hashAlgo, id);
        logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");
        return z;
    }

    // 使用默认用户标识 "1234567812345678"
    public byte[] ComputeSM2Z(int hashAlgo) throws PkiException {
        // Sixteen ASCII bytes used as the default identifier when none is given.
        byte id[]={'1','2','3','4','5','6','7','8','1','2','3','4','5','6','7','8'};
        return ComputeSM2Z(hashAlgo, id);
    }

	/**
	 * 由模数和公开指数生成RSA公钥
	 * @param	modulus	模数
	 * @param	publicExponent	公开指数
	 * @return 公钥数据结构{@link#PublicKey},依赖于 Device.getPseudoDevice,由于需要创建新的密钥对象，并在内存中存储，所以仅限小量次数使用
	 */
	public static PublicKey getRSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		// BigInteger.toByteArray() is two's complement and may carry a leading zero byte; for
		// modulus 0x80 it yields {0x00, (byte)0x80}.
		byte[] encodePubKey =  encodeRSAPublicKey(modulus.toByteArray(), publicExponent.toByteArray());
		Device device = Device.getPseudoDevice();
		// If no pseudo device is available the method returns null instead of throwing.
		if (device == null)
			return null;
		try {
			return device.importPublicKey(encodePubKey);
		} finally {
			// Frees only the device; the imported key is returned to the caller, who must free it.
			device.free();
		}
	}
	/**
	 * 获取公钥模数，仅RSA公钥有效
	 * @return 公钥模数，RSA密钥以外，返回null
	 */
	public BigInteger getModulus() {
		if (modulus == null)
			return null;
		// Signum 1 reads the stored bytes as unsigned, so a high first byte never turns into a
		// negative value.
		return new BigInteger(1, modulus);
	}
	/**
	 * 获取公钥公开指数，仅RSA公钥有效
	 * @return	公开指数,RSA密钥以外，返回null
	 */
	public BigInteger getPublicExponent() {
		if (publicExponent == null)
			return null;
		return new BigInteger(1, publicExponent);
	}
	/**
	 * 获取公钥的x坐标，仅ECC公钥有效
	 * @return	x坐标,ECC密钥以外，返回null
	 */
	public BigInteger getX() {
		if (x == null)
			return null;
		return new BigInteger(1, x);
	}
	/**
	 * 获取公钥的y坐标，仅ECC公钥有效
	 * @return	y坐标,ECC密钥以外，返回null
	 */
	public BigInteger getY() {
		if (y == null)
			return null;
		return new BigInteger(1, y);
	}
	/**
	 * 当前公钥与指定的公钥进行比较
	 * @param publicKey 与当前公钥比较的公钥对象
	 * @return 两个公钥相同返回true,否则返回false
	 */
	public boolean equals(PublicKey publicKey) {
		// This overloads rather than overrides Object.equals; the native compares the two keys.
		return equals(hPublicKey, publicKey.hPublicKey);
	}

    protected void finalize() throws Throwable {
        try {
            // Serializes with other synchronized users of this instance so the handle is freed at
            // most once.
            synchronized(this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }

}
