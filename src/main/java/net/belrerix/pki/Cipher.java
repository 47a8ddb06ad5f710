/*
 * Wraps a native cipher library, reached through JNI, for a range of block and stream algorithms
 * and their modes. An instance collects an algorithm id, key material and mode parameters through
 * its setters, and init(enc) turns them into a native context handle kept in hCipher. The key
 * comes from one of three sources: a plain key with a null native handle, a plain key with a
 * Device handle, or an encrypted key passed with a KeyPair handle. Call the constructor, then
 * setKey, then the setter for the mode, then setPadding if needed, then init. After that, data
 * goes through either update plus doFinal, or the one-shot cipher and cipherToStream. free()
 * releases the native context and the stored Device or KeyPair; finalize calls it as a fallback.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/////////////////////////////////////////////////////////////////////////////
//
//	Cipher: 加解密算法类
//
/////////////////////////////////////////////////////////////////////////////
public final class Cipher implements Freeable
{
	/**
	 * Runs once, when the class is first initialized. If the native library cannot be loaded,
	 * class initialization fails and none of the native methods below can be used.
	 */
	static
	{
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * Set only by the package-private Device constructor. When it is non-null, init passes its
	 * hDevice to the native constructor; when both this and keypair are null, init passes 0 as the
	 * device handle instead.
	 */
	Device device = null;
	/**
	 * Holds one of the algorithm constants below. free() sets it to -1, which matches no branch in
	 * init, so init after free throws the unsupported-algorithm exception.
	 */
	private int algo;
	/**
	 * The plain key, checked by setKey for the algorithm's length. init ignores it when keypair is
	 * set and passes encKey instead.
	 */
	private byte key[];
	private byte iv[];
	/**
	 * Set by setCtrParam. For CTR algorithms, init refuses to build a context while this is false.
	 */
	private boolean useCTR = false;
	/**
	 * The CTR counter width in bits, -1 until setCtrParam runs. No range check is made on it
	 * before init passes it to the native side.
	 */
	private int countBits = -1;
	/**
	 * The RC2 effective key length; -1 means unset, and init rejects any negative value for both
	 * RC2 modes.
	 */
	private int effBits = -1;
	/**
	 * Stored here and pushed to the native context by init, after the context is created, for
	 * every algorithm except RC4.
	 */
	private int padding = PADDING_NONE;
	/**
	 * The native context; 0 means none exists. init frees any old one before building a new one,
	 * and free() releases it and sets this back to 0.
	 */
	private long hCipher = 0;

	/**
	 * useCCM, nonce, tLen, aData and pLen are written together by setCcmParam and read only by
	 * init's CCM branch.
	 */
	private boolean useCCM = false;
	private byte nonce[];
	private int tLen;
	private byte aData[];
	private long pLen;

	/**
	 * GCM keeps its nonce in the shared iv field, not in nonce, so a later setIV or setCtrParam
	 * call on the same object would overwrite it.
	 */
	private boolean useGCM = false;
	private byte aad[];

	/**
	 * XTS tweak, null until setTweak accepts a 16-byte array; init's XTS branch rejects a null
	 * tweak.
	 */
	private byte tweak[];

	/**
	 * Imported-key mode. When this is non-null, init passes keypair.hKeyPair, pubKeyEncAlgo and
	 * encKey to the native constructor instead of a plain key, and setKey throws.
	 */
	private KeyPair keypair = null;
	private int pubKeyEncAlgo;
	private byte encKey[];

	/**
	 * 对称算法: DES加解密算法，ECB模式
	 */
	public static final int DES_ECB = 0x00400000;
	/**
	 * 对称算法: DES加解密算法，CBC模式
	 */
	public static final int DES_CBC = 0x00800000;
	/**
	 * 对称算法: 3DES加解密算法，ECB模式
	 */
	public static final int TDES_ECB = 0x00C00000;
	/**
	 * 对称算法: 3DES加解密算法，CBC模式
	 */
	public static final int TDES_CBC = 0x01000000;
	/**
	 * 对称算法: 3DES加解密算法，CTR模式
	 */
	public static final int TDES_CTR = 0x01400000;
	/**
	 * 对称算法: RC4加解密算法
	 */
	public static final int RC4 = 0x01800000;
	/**
	 * 对称算法: RC2加解密算法，ECB模式
	 */
	public static final int RC2_ECB = 0x01c00000;
	/**
	 * 对称算法: RC2加解密算法，CBC模式
	 */
	public static final int RC2_CBC = 0x02000000;
	/**
	 * 对称算法: AES加解密算法，ECB模式
	 */
	public static final int AES_ECB = 0x02400000;
	/**
	 * 对称算法: AES加解密算法，CBC模式
	 */
	public static final int AES_CBC = 0x02800000;
	/**
	 * 对称算法: AES加解密算法，CTR模式
	 */
	public static final int AES_CTR = 0x02C00000;
	/**
	 * 对称算法: SSF33-ECB加解密算法，ECB模式
	 */
	public static final int SSF33_ECB = 0x03000000;
	/**
	 * 对称算法: SSF33加解密算法，CBC模式
	 */
	public static final int SSF33_CBC = 0x03400000;
	/**
	 * 对称算法: SSF33加解密算法，CTR模式
	 */
	public static final int SSF33_CTR = 0x03800000;
	/**
	 * 对称算法: SM1加解密算法，ECB模式
	 */
	public static final int SM1_ECB = 0x03C00000;
	/**
	 * 对称算法: SM1加解密算法，CBC模式
	 */
	public static final int SM1_CBC = 0x04000000;
	/**
	 * 对称算法: SM1加解密算法，CTR模式
	 */
	public static final int SM1_CTR = 0x04400000;
	/**
	 * 对称算法: SMS4加解密算法，ECB模式
	 */
	public static final int SMS4_ECB = 0x04800000;
	/**
	 * 对称算法: SMS4加解密算法，CBC模式
	 */
	public static final int SMS4_CBC = 0x04C00000;
	/**
	 * 对称算法: SMS4加解密算法，CTR模式
	 */
	public static final int SMS4_CTR = 0x05000000;
	/**
	 * 对称算法: SMS4加解密算法，ECB模式
	 */
	public static final int SM4_ECB = SMS4_ECB;
	/**
	 * 对称算法: SMS4加解密算法，CBC模式
	 */
	public static final int SM4_CBC = SMS4_CBC;
	/**
	 * 对称算法: SMS4加解密算法，CTR模式
	 */
	public static final int SM4_CTR = SMS4_CTR;

	/**
	 * 对称算法: AES加解密算法，CCM模式
	 */
	public static final int AES_CCM = 0x06000000;
	/**
	 * 对称算法: SM4加解密算法，CCM模式
	 */
	public static final int SM4_CCM = 0x06400000;

	/**
	 * 对称算法: AES加解密算法，GCM模式
	 */
	public static final int AES_GCM = 0x06800000;

	/**
	 * 对称算法: AES加解密算法，XTS模式
	 */
	public static final int AES_XTS = 0x06C00000;

	/**
	 * 填充方式: 无填充
	 */
	public static final int PADDING_NONE = 1;
	/**
	 * 填充方式: PKCS5填充
	 */
	public static final int PADDING_PKCS5 = 2;

	/**
	 * One logger per instance. Boxing the values for debug output costs work even when debug
	 * logging is off.
	 */
	private final Logger logger = LoggerFactory.getLogger(Cipher.class);
	
	/**
	 * Every native method is static and takes the context, device or key-pair handle as a long, so
	 * the Java object's fields are the only link to the native state.
	 */
	private native static void freeCipher(long hCipher);
	private native static void setPadding(long hCipher, int padding);
	private native static byte[] update(long hCipher, byte[] data, int offset, int length);
	private native static byte[] cipher(long hCipher);
	/**
	 * The newCipher overloads are told apart by their parameter lists: key only (ECB and RC4), key
	 * plus IV (CBC), and key plus counter bits plus IV (CTR). Each has a device-handle form and a
	 * key-pair-handle form.
	 */
	private native static long newCipher(long hDevice, boolean bEnc, int algo, byte[] key);
	private native static long newCipher(long hDevice, boolean bEnc, int algo, byte[] key, byte[] iv);
	private native static long newCipher(long hDevice, boolean bEnc, int algo, byte[] key, int countBits, byte[] iv);
	private native static long newRC2ECB(long hDevice, boolean bEnc, int algo, byte[] key, int effBits);
	private native static long newRC2CBC(long hDevice, boolean bEnc, int algo, byte[] key, int effBits, byte[] iv);
	private native static long newCipher(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo);
	private native static long newCipher(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, byte[] iv);
	private native static long newCipher(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, int countBits, byte[] iv);
	private native static long newRC2ECB(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, int effBits);
	private native static long newRC2CBC(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, int effBits, byte[] iv);
	private native static long newCCM(long hDevice, boolean bEnc, int algo, byte[] key, int tLen, byte[] nonce, byte[] aData, long pLen);
	private native static long newCCM(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, int tLen, byte[] nonce, byte[] aData, long pLen);
	private native static long newGCM(long hDevice, boolean bEnc, int algo, byte[] key, int tLen, byte[] nonce, byte[] aData);
	private native static long newGCM(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, int tLen, byte[] nonce, byte[] aData);
	
	private native static long newXTS(long hDevice, boolean bEnc, int algo, byte[] key, byte[] tweak);
	private native static long newXTS(long hKeyPair, int pubKeyEncAlgo, byte encKey[], boolean bEnc, int algo, byte[] tweak);
	/**
	 * The one-shot form, which processes a slice and finalizes in a single native call on an
	 * existing context.
	 */
	private native static byte[] cipher(long hCipher, byte[] data, int offset, int length);
	/**
	 * Takes a native memory-stream handle and returns a new native buffer handle, which the caller
	 * must release.
	 */
	private native static long cipherToStream(long hCipher, long hStream);

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::Cipher
	//构造函数
	//	OUT：
	//	non
	//	IN:
	//	algo：对称加密算法
	//	ret：
	////////////////////////////////////////////////////////////////////////////////

	Cipher(KeyPair keyPair, int pubKeyEncAlgo, byte[] encKey, int algo) throws PkiException
	{
		// Stores whatever dup() returns; free() later calls free() on this stored object. encKey
		// is stored by reference, not copied, so later changes to the caller's array are seen at
		// init.
		this.keypair = keyPair.dup();
		this.pubKeyEncAlgo = pubKeyEncAlgo;
		this.encKey = encKey;
		this.algo = algo;
	}

	/**
	 * The software path: device and keypair stay null, so init passes 0 as the device handle
	 * together with the plain key.
	 */
	public Cipher(int algo)
	{
		logger.debug("Enter Cipher(int algo),algo={}", new Integer(algo));
		this.device = null;
		this.algo = algo;
		logger.debug("Leave Cipher(int algo)");
	}

	Cipher(Device device, int algo) throws PkiException
	{
		// As with the key pair, the object dup() returns is stored and is later released by
		// free().
		this.device = device.dup();
		this.algo = algo;
	}
	
	/**
	 * Releases resources in this order: device, key pair, then the native context. Each step is
	 * guarded by a null or 0 check and clears its field, so a second call does nothing more. The
	 * scalar resets after it leave the object needing a new key and new parameters; the CCM, GCM
	 * and XTS fields are left as they are.
	 */
	@Override
	public void free()
	{
		logger.debug("Enter free()");
		if(device != null)
		{
			device.free();
			device = null;
		}
		
		if(keypair != null)
		{
			keypair.free();
			keypair = null;
		}
		
		if(hCipher != 0)
		{
			logger.debug("hCipher={}", new Long(hCipher));
			freeCipher(hCipher);
			hCipher = 0;
		}
		algo = -1;
		key = null;
		iv = null;
		useCTR = false;
		countBits = -1;
		effBits = -1;
		padding = PADDING_NONE;
		logger.debug("Leave free()");
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//Cipher::getAlgorithm
	//	返回算法标识。
	//	IN:
	//	OUT:
	//	构造函数传入的算法标识。
	////////////////////////////////////////////////////////////////////////////////
	public int getAlgorithm()
	{
		logger.debug("Enter getAlgorithm()");
		logger.debug("Leave getAlgorithm(),return {}", new Integer(this.algo));
		return this.algo;
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::setKey
	//	设置密钥。
	//	IN:
	//	Key: 密钥数组
	//	OUT:
	////////////////////////////////////////////////////////////////////////////////
	public void setKey(byte[] key) throws PkiException
	{
		// key.length is read here for the log before any check, so a null key throws
		// NullPointerException rather than PkiException.
		logger.debug("Enter setKey(byte[] key), keyLength={}", new Integer(key.length));
		
		// Imported-key mode takes its key from encKey, so a plain key is refused before its length
		// is looked at.
		if(this.keypair != null)
		{
			logger.debug("Leave setKey(byte[] key)");
			throw new PkiException("在使用导入密钥的方式，不能设置明文的密钥");
		}

		// Length rules by family. For example, AES_CBC accepts 16, 24 or 32 bytes and rejects 20,
		// and AES_XTS needs 32 or 64. RC4 and both RC2 modes match no branch, so a key of any
		// length is accepted for them.
		if(this.algo == Cipher.DES_ECB || this.algo == Cipher.DES_CBC)
		{
			if(key.length != 8)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("DES算法的密钥长度必须为8个字节");
			}
		}
		else if(this.algo == Cipher.TDES_ECB || this.algo == Cipher.TDES_CBC || this.algo == Cipher.TDES_CTR)
		{
			if(key.length != 24)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("3DES算法的密钥长度必须为24个字节");
			}
		}
		else if(this.algo == Cipher.AES_ECB || this.algo == Cipher.AES_CBC || this.algo == Cipher.AES_CTR || this.algo == AES_CCM || this.algo == AES_GCM)
		{
			if(key.length != 16 && key.length != 24 && key.length != 32)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("AES算法的密钥长度必须为16、24、32个字节");
			}
		}
		else if(this.algo == AES_XTS)
		{
			if(key.length != 32 && key.length != 64)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("AES XTS算法的密钥长度必须为32或者64个字节");
			}
		}
		else if(this.algo == Cipher.SSF33_ECB || this.algo == Cipher.SSF33_CBC || this.algo == Cipher.SSF33_CTR)
		{
			if(key.length != 16)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("SSF33算法的密钥长度必须为16个字节");
			}
		}
		else if(this.algo == Cipher.SM1_ECB || this.algo == Cipher.SM1_CBC || this.algo == Cipher.SM1_CTR)
		{
			if(key.length != 16)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("SM1算法的密钥长度只支持16个字节");
			}
		}
		else if(this.algo == Cipher.SMS4_ECB || this.algo == Cipher.SMS4_CBC || this.algo == Cipher.SMS4_CTR || this.algo == SM4_CCM)
		{
			if(key.length != 16)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("SM4算法的密钥长度必须为16个字节");
			}
		}
		
		// Kept by reference and not copied; the native side first sees the key at init.
		this.key = key;
		logger.debug("Leave setKey(byte[] key)");
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::getKey
	//	读密钥
	//	IN:
	//	OUT:
	//	密钥
	////////////////////////////////////////////////////////////////////////////////
	public byte[] getKey()
	{
		logger.debug("Enter getKey()");
		logger.debug("Leave getKey()");
		return this.key;
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::setIV
	//	初始化数据。
	//	IN:
	//	IV: 初始化数据
	//	OUT:
	////////////////////////////////////////////////////////////////////////////////
	public void setIV(byte[] iv) throws PkiException
	{
		// iv.length is read for the log, so a null iv throws NullPointerException.
		logger.debug("Enter setIV(byte[] iv), ivLength={}", new Integer(iv.length));

		// Only the CBC modes take an IV here, and its length must match the block size: 8 bytes
		// for DES, 3DES and RC2, 16 bytes for AES, SSF33, SM1 and SMS4. CTR sets its IV through
		// setCtrParam and GCM through setGcmParam; every other algorithm throws in the final else.
		if(this.algo == DES_CBC)
		{
			if(iv.length != 8)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("DES算法的IV长度必须为8个字节");
			}
		}
		else if(this.algo == TDES_CBC)
		{
			if(iv.length != 8)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("3DES算法的IV长度必须为8个字节");
			}
		}
		else if(this.algo == RC2_CBC)
		{
			if(iv.length != 8)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("RC2算法的IV长度必须为8个字节");
			}
		}
		else if(this.algo == AES_CBC)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		}
		else if(this.algo == SSF33_CBC)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SSF33算法的IV长度必须为16个字节");
			}
		}
		else if(this.algo == SM1_CBC)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SM1算法的IV长度必须为16个字节");
			}
		}
		else if(this.algo == SMS4_CBC)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SMS4算法的IV长度必须为16个字节");
			}
		}
		else
		{
			logger.debug("Leave setIV(byte[] iv)");
			throw new PkiException("不是CBC模式不支持IV");
		}

		// Shares the iv field with setCtrParam and setGcmParam, so the last of these three calls
		// decides what init passes.
		this.iv = iv;
		logger.debug("Leave setIV(byte[] iv)");
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::getIV
	//	读IV
	//	IN:
	//	OUT:
	//	IV
	////////////////////////////////////////////////////////////////////////////////
	public byte[] getIV()
	{
		logger.debug("Enter getIV()");
		logger.debug("Leave getIV()");
		return this.iv;
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::setCcmParam
	//	设置CCM模式的参数
	//	IN:
	//		tLen：T(认证标识)长度
	//		nonce：nonce
	//		aData：要认证的数据
	//		pLen：数据的长度
	//		OUT:
	////////////////////////////////////////////////////////////////////////////////
	public void setCcmParam(int tLen, byte nonce[], byte aData[], long pLen) throws PkiException
	{
		// Only the nonce is null-checked here. tLen, aData and pLen reach the native CCM
		// constructor at init exactly as given, so aData may be null.
		if(this.algo == AES_CCM || this.algo == SM4_CCM)
		{
			if(nonce == null)
				throw new PkiException("no Nonce");

			// The flag is set only after the nonce check passes, so a failed call leaves init
			// refusing CCM as before.
			useCCM = true;
			this.tLen = tLen;
			this.nonce = nonce;
			this.aData = aData;
			this.pLen = pLen;
		}
		else
		{
			throw new PkiException("不是CCM模式");
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::setGcmParam
	//	设置GCM模式的参数
	//	IN:
	//		tlen：T(认证标识)长度
	//		iv：iv
	//		aad: 要认证的数据
	//		OUT:
	////////////////////////////////////////////////////////////////////////////////
	public void setGcmParam(int tLen, byte nonce[], byte aad[]) throws PkiException
	{
		// Only AES_GCM is accepted. tLen shares its field with CCM, and the nonce goes into iv,
		// which is what init's GCM branch reads.
		if(this.algo == AES_GCM)
		{
			if(nonce == null)
				throw new PkiException("no iv");

			useGCM = true;
			this.tLen = tLen;
			this.iv = nonce;
			this.aad = aad;
		}
		else
		{
			throw new PkiException("不是GCM模式");
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::setTweak
	//	设置XTS模式的参数
	//	IN:
	//		tweak：16个字节的tweak
	//		OUT:
	////////////////////////////////////////////////////////////////////////////////
	public void setTweak(byte tweak[]) throws PkiException
	{
		// Both the null check and the 16-byte length check run before the tweak is stored, so a
		// rejected tweak leaves the field as it was.
		if(this.algo == AES_XTS)
		{
			if(tweak == null)
				throw new PkiException("no tweak");
			
			if(tweak.length != 16)
				throw new PkiException("aes xts tweak的长度不是16个字节");

			this.tweak = tweak;
		}
		else
		{
			throw new PkiException("不是XTS模式");
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::setCtrParam
	//	设置CTR模式的参数
	//	IN:
	//		countBits：CTR模式下计数器的bit位数
	//		iv：iv
	//		OUT:
	////////////////////////////////////////////////////////////////////////////////
	public void setCtrParam(int countBits, byte[] iv) throws PkiException
	{
		// iv.length is read for the log, so a null iv throws NullPointerException before the
		// algorithm is checked.
		logger.debug("Enter setCtrParam(int countBits,byte[] iv),countBits={}, ivLength={}", new Integer(countBits), new Integer(iv.length));

		// The IV lengths follow the block size: 8 bytes for 3DES and 16 for the others. countBits
		// is accepted without any range check.
		if(this.algo == TDES_CTR)
		{
			if(iv.length != 8)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("3DES算法的IV长度必须为8个字节");
			}
		}
		else if(this.algo == AES_CTR)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		}
		else if(this.algo == SSF33_CTR)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("SSF33算法的IV长度必须为16个字节");
			}
		}
		else if(this.algo == SM1_CTR)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("SM1算法的IV长度必须为16个字节");
			}
		}
		else if(this.algo == SMS4_CTR)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("SMS4算法的IV长度必须为16个字节");
			}
		}
		else
		{
			logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
			throw new PkiException("不是CTR模式");
		}

		// All three fields are written only after validation, so init sees either the old values
		// or a complete new set.
		useCTR = true;
		this.countBits = countBits;
		this.iv = iv;
		logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::setEffectiveKeyBits
	//	设置RC2算法的有效密钥长度。
	//	IN:
	//	bits: 有效密钥的长度
	//	OUT:
	////////////////////////////////////////////////////////////////////////////////
	public void setEffectiveKeyBits(int bits) throws PkiException
	{
		logger.debug("Enter setEffectiveKeyBits(int bits),bits={}", new Integer(bits));

		// Any int is stored, including a negative one; a negative value makes the next init fail
		// with the unset-RC2 exception.
		if(this.algo != Cipher.RC2_ECB && this.algo != Cipher.RC2_CBC)
		{
			logger.debug("Leave setEffectiveKeyBits(int bits),algo={},not rc2", new Integer(this.algo));
			throw new PkiException("不是RC2算法");
		}
		this.effBits = bits;
		logger.debug("Leave setEffectiveKeyBits(int bits)");
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::setPadding
	//	设置填充模式。
	//	IN:
	//	padding:填充模式，其值为PADDING_NONE或者PADDING_PKCS5，初始化为PADDING_NONE
	//	OUT:
	////////////////////////////////////////////////////////////////////////////////
	public void setPadding(int padding) throws PkiException
	{
		// The value is not validated here; it is stored unchanged and passed to the native context
		// as given.
		logger.debug("Enter setPadding(int padding),padding={}", new Integer(padding));

		// If a context already exists, the new padding is applied at once, except for RC4, which
		// never receives a padding call. The stored value is also reapplied on each later init, so
		// calling this before or after init gives the same result.
		if(this.hCipher != 0 && this.algo != Cipher.RC4)
			Cipher.setPadding(this.hCipher, padding);

		this.padding = padding;
		logger.debug("Leave setPadding(int padding)");
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::init
	//	初始化
	//	IN:
	//	enc: 加解密标识，true为加密，false为解密
	//	OUT:
	////////////////////////////////////////////////////////////////////////////////
	public void init(boolean enc) throws PkiException
	{
		// Can be called again to switch direction or restart. For example, init(true),
		// cipher(data), then init(false) decrypts with the same key and parameters, because the
		// old context is freed first.
		logger.debug("Enter init(boolean enc),enc={}", new Boolean(enc));

		// Freeing first prevents a leak of the previous native context when init is called again.
		if(this.hCipher != 0)
		{
			Cipher.freeCipher(this.hCipher);
			this.hCipher = 0;
		}

		// ECB modes and RC4 need no IV. In every branch the key source is chosen in the same
		// order: key pair first, then device, then the software handle 0.
		if(this.algo == DES_ECB || this.algo == TDES_ECB || this.algo == AES_ECB || this.algo == SSF33_ECB || this.algo == SM1_ECB || this.algo == SMS4_ECB || this.algo == Cipher.RC4)
		{
			if(keypair != null)
				this.hCipher = newCipher(keypair.hKeyPair, pubKeyEncAlgo, encKey, enc, this.algo);
			else if(device != null)
				this.hCipher = newCipher(device.hDevice, enc, this.algo, this.key);
			else
				this.hCipher = newCipher(0, enc, this.algo, this.key);
		}
		else if(this.algo == DES_CBC || this.algo == TDES_CBC || this.algo == AES_CBC || this.algo == SSF33_CBC || this.algo == SM1_CBC || this.algo == SMS4_CBC)
		{
			// CBC needs an IV set by setIV. A nonce left in iv by setGcmParam would also pass this
			// check, but only on an AES_GCM object, which never reaches this branch.
			if(this.iv == null)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CBC模式没有设置IV");
			}

			if(keypair != null)
				this.hCipher = newCipher(keypair.hKeyPair, pubKeyEncAlgo, this.encKey, enc, this.algo, this.iv);
			else if(device != null)
				this.hCipher = newCipher(device.hDevice, enc, this.algo, this.key, this.iv);
			else
				this.hCipher = newCipher(0, enc, this.algo, this.key, this.iv);
		}
		else if(this.algo == TDES_CTR || this.algo == AES_CTR || this.algo == SSF33_CTR || this.algo == SM1_CTR || this.algo == SMS4_CTR)
		{
			// The CTR parameters are gated by the useCTR flag rather than by an iv null check, so
			// only setCtrParam can unlock this branch.
			if(!useCTR)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CTR模式没有设置参数");
			}

			if(keypair != null)
				this.hCipher = newCipher(keypair.hKeyPair, pubKeyEncAlgo, encKey, enc, algo, countBits, iv);
			else if(device != null)
				this.hCipher = newCipher(device.hDevice, enc, this.algo, this.key, this.countBits, this.iv);
			else
				this.hCipher = newCipher(0, enc, this.algo, this.key, this.countBits, this.iv);
		}
		else if(this.algo == RC2_ECB)
		{
			// effBits starts at -1, and any negative value means setEffectiveKeyBits was never
			// called. Any bits value of 0 or more is accepted and passed to the native constructor
			// unchanged.
			if(this.effBits < 0)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("RC2算法没有设置有效密钥长度");
			}

			if(keypair != null)
				this.hCipher = newRC2ECB(keypair.hKeyPair, pubKeyEncAlgo, encKey, enc, this.algo, this.effBits);
			else if(device != null)
				this.hCipher = newRC2ECB(device.hDevice, enc, this.algo, this.key, this.effBits);
			else
				this.hCipher = newRC2ECB(0, enc, this.algo, this.key, this.effBits);
		}
		else if(this.algo == RC2_CBC)
		{
			// The effBits check comes before the IV check, so an RC2_CBC object missing both
			// reports the key-length error.
			if(this.effBits < 0)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("RC2算法没有设置有效密钥长度");
			}
			if(iv == null)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CBC模式没有设置IV");
			}

			if(keypair != null)
				this.hCipher = newRC2CBC(keypair.hKeyPair, pubKeyEncAlgo, encKey, enc, this.algo, this.effBits, this.iv);
			else if(device != null)
				this.hCipher = newRC2CBC(device.hDevice, enc, this.algo, this.key, this.effBits, this.iv);
			else
				this.hCipher = newRC2CBC(0, enc, this.algo, this.key, this.effBits, this.iv);
		}
		else if(this.algo == AES_CCM || this.algo == Cipher.SM4_CCM)
		{
			// Uses the nonce field, not iv, unlike GCM, which reads iv.
			if(!useCCM)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CCM模式没有设置参数");
			}

			if(keypair != null)
				this.hCipher = newCCM(keypair.hKeyPair, pubKeyEncAlgo, encKey, enc, this.algo, this.tLen, this.nonce, this.aData, this.pLen);
			else if(device != null)
				this.hCipher = newCCM(device.hDevice, enc, this.algo, this.key, this.tLen, this.nonce, this.aData, this.pLen);
			else
				this.hCipher = newCCM(0, enc, this.algo, this.key, this.tLen, this.nonce, this.aData, this.pLen);
		}
		else if(this.algo == AES_GCM)
		{
			// this.iv here holds the nonce that setGcmParam stored.
			if(!useGCM)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("GCM模式没有设置参数");
			}

			if(keypair != null)
				this.hCipher = newGCM(keypair.hKeyPair, pubKeyEncAlgo, encKey, enc, this.algo, this.tLen, this.iv, this.aad);
			else if(device != null)
				this.hCipher = newGCM(device.hDevice, enc, this.algo, this.key, this.tLen, this.iv, this.aad);
			else
				this.hCipher = newGCM(0, enc, this.algo, this.key, this.tLen, this.iv, this.aad);
		}
		else if(this.algo == AES_XTS)
		{
			// setTweak is the only method that sets tweak, and it already rejects null and wrong
			// lengths.
			if(this.tweak == null)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("XTS模式没有设置参数");
			}

			if(keypair != null)
				this.hCipher = newXTS(keypair.hKeyPair, pubKeyEncAlgo, encKey, enc, this.algo, this.tweak);
			else if(device != null)
				this.hCipher = newXTS(device.hDevice, enc, this.algo, this.key, this.tweak);
			else
				this.hCipher = newXTS(0, enc, this.algo, this.key, this.tweak);
		}
		else
		{
			// Also reached after free(), because free() sets algo to -1.
			logger.debug("Leave init(boolean enc)");
			throw new PkiException("不支持的加密算法");
		}

		// The native constructors signal failure by returning 0 instead of throwing, so the check
		// here is the only failure path after a branch has run.
		if(this.hCipher == 0)
		{
			logger.debug("Leave init(boolean enc),Fail");
			throw new JniException("构造加解密句柄失败");
		}

		// Padding is applied only once the handle is known to be valid, and never for RC4.
		if(this.algo != Cipher.RC4)
			Cipher.setPadding(this.hCipher, this.padding);

		logger.debug("Leave init(boolean enc),hCipher={}", new Long(this.hCipher));
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::update
	//	更新数据
	//	IN:
	//	data:要加密或解密的数据
	//	offset: 数据起始偏移地址，从0开始
	//	length: 数据长度
	//	OUT:
	//	返回更新后的数据。
	////////////////////////////////////////////////////////////////////////////////
	public byte[] update(byte[] data, int offset, int length) throws PkiException
	{
		logger.debug("Enter update(byte[]data,int offset,int length),hCipher={},offset={},length={}", new Object[]{new Long(this.hCipher),new Integer(offset),new Integer(length)});

		// Without a context there is nothing to feed, so update refuses to run before init or
		// after free.
		if(this.hCipher == 0)
		{
			logger.debug("Leave update(byte[]data,int offset,int length),hCipher=null");
			throw new PkiException("没有进行初始化");
		}

		// Returns whatever the native side emits for this slice, which may be shorter than length
		// when data is held back until doFinal.
		byte[] ret = Cipher.update(this.hCipher, data, offset, length);
		logger.debug("Leave update(byte[]data,int offset,int length)");
		return ret;
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::update
	//	更新数据
	//	IN:
	//	data:要加密或解密的数据
	//	OUT:
	//	返回更新后的数据。
	////////////////////////////////////////////////////////////////////////////////
	public byte[] update(byte[] data) throws PkiException
	{
		// A null data throws NullPointerException here, because data.length is read before the
		// delegate runs.
		return this.update(data, 0, data.length);
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::doFinal
	//	获取最终数据
	//	IN:
	//	OUT:
	//	返回最终的加密数据
	////////////////////////////////////////////////////////////////////////////////
	public byte[] doFinal() throws PkiException
	{
		logger.debug("Enter doFinal(),hCipher={}", new Long(hCipher));
		// The native context stays allocated after this call; only a new init or free releases it.
		byte[] ret = Cipher.cipher(this.hCipher);
		// For a pooled device or key pair, calls updateTime() after the native finalize call
		// returns.
		if(this.device != null && this.device.isInPool())
			this.device.updateTime();
		if(this.device != null && this.device.isInPool())
			this.device.updateTime();
		if(this.keypair != null && this.keypair.isInPool())
			this.keypair.updateTime();

		logger.debug("Leave doFinal()");
		return ret;
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::cipher
	//	一步加密操作
	//	IN:
	//	data:要加密或解密的数据
	//	offset: 数据起始偏移地址，从0开始
	//	length: 数据长度
	//	OUT:
	//	加密结果
	////////////////////////////////////////////////////////////////////////////////
	public byte[] cipher(byte[] data, int offset, int length) throws PkiException
	{
		// Passes hCipher straight to the native one-shot call, so init must already have run for
		// it to have a context.
		return Cipher.cipher(this.hCipher, data, offset, length);
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::cipher
	//	一步加密操作
	//	IN:
	//	data:要加密或解密的数据
	//	OUT:
	//	返回最终的加密数据
	////////////////////////////////////////////////////////////////////////////////
	public byte[] cipher(byte[] data) throws PkiException
	{
		// Covers the whole array; a null data throws NullPointerException here.
		return this.cipher(data, 0, data.length);
	}

	////////////////////////////////////////////////////////////////////////////////
	//Cipher::cipherToStream
	//	对流进行一步加密操作
	//	IN:
	//	in：	数据流
	//	OUT:
	//	加密后的输入流
	//	可能抛出IOException异常。
	////////////////////////////////////////////////////////////////////////////////
	public InputStream cipherToStream(InputStream in) throws PkiException, IOException
	{
		logger.debug("Enter cipherToStream(InputStream stream),hCipher={}", new Long(hCipher));

		// Wraps the caller's stream so that its buffer() handle can be passed to the native call.
		MemoryInputStream ims = new MemoryInputStream(in);

		long hMem = 0;
		try
		{
			// The native call returns a new buffer handle, and the result stream is built from it
			// before the finally block runs.
			hMem = Cipher.cipherToStream(this.hCipher, ims.buffer());

			InputStream ret = new MemoryInputStream(hMem);
			logger.debug("Leave cipherToStream(InputStream stream)");
			return ret;
		}
		finally
		{
			// Releases hMem only when the native call produced one, then always closes the wrapper
			// of the input stream, on success and on exception alike.
			if(hMem != 0)
				Util.freeBuffer(hMem);

			ims.close();
		}
	}
	
	/**
	 * A fallback for objects that were never freed. free() runs while holding this object's
	 * monitor, and super.finalize() runs even if free() throws.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			synchronized(this)
			{
				this.free();
			}
		}
		finally
		{
			super.finalize();
		}
	}
}
