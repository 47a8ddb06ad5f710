/*
 * Signs data or checks signatures through native handles, in one of two modes fixed by the
 * constructor: signing (isSign true) or verifying. The key-based constructors keep their own
 * duplicate or clone of the key and usually open a native streaming context. update feeds bytes
 * into that context, and sign or verify finishes it. signHash and verifyHash instead act on a
 * digest computed elsewhere, using the stored key directly. The callback constructors hash in Java
 * Hash objects, starting with an SM2 Z value for the SM2 algorithms, and sign passes the finished
 * digest to the callback; free releases whatever the current mode holds.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Signature implements Freeable
{
	/**
	 * Loads the native library once per class load, before any native method below can be called.
	 */
	static 
	{ 
		System.loadLibrary("BelrerixJCrypto"); 
	}
	
	/**
	 * Holds one of the constants below, and is reset to -1 by free.
	 */
	private int algo = -1;
	/**
	 * Chooses which fields free releases and which of sign, signHash, verify and verifyHash will
	 * run rather than throw.
	 */
	private boolean isSign = true;
	/**
	 * Native signing context, where 0 means none; it stays 0 for RSASSA_PKCS1_V1_5, ECDSA and DSA,
	 * for the callback constructors and for verifiers.
	 */
	private long hSign = 0;
	/**
	 * Native verifying context, where 0 means none, in which case verify throws and only
	 * verifyHash can work.
	 */
	private long hVerify = 0;
	/**
	 * This instance's own duplicate of the caller's key pair, released by free; signHash needs it.
	 */
	private KeyPair keyPair = null;
	/**
	 * This instance's own clone of the caller's public key, released by free; verifyHash needs it.
	 */
	private PublicKey pubKey = null;
	/**
	 * Set only by the RSA-PSS constructors and read whenever algo is RSA_PSS.
	 */
	private RSAPSSParam pssParam = null;
	/**
	 * External signer, used together with certObj, the duplicated certificate that is passed back
	 * to it in every sign call.
	 */
	private ISignHash signHashObj = null;
	private Certificate certObj = null;
	/**
	 * Passed unchanged to the callback's sign and used by getHashAlgo for RSA_PSS.
	 */
	private Object signHashParam = null;
	/**
	 * Java digests used only by the callback constructors; hashObj2 is non-null only for SSL_RSA.
	 */
	private Hash hashObj = null;
	private Hash hashObj2 = null;
	/**
	 * Certificate-request signer; at most one of it and signHashObj is set.
	 */
	private ICertReqSignHash certreqSignHashObj = null;

	public final static int MD5WITHRSA 		= 1;
	public final static int SHA1WITHRSA 	= 2;
	public final static int SHA224WITHRSA 	= 3;
	public final static int SHA256WITHRSA 	= 4;
	public final static int SHA384WITHRSA 	= 5;
	public final static int SHA512WITHRSA 	= 6;
	public final static int MD5WITHRSA_NOHASHID 	= 7;
	public final static int SHA1WITHRSA_NOHASHID 	= 8;
	public final static int SHA224WITHRSA_NOHASHID 	= 9;
	public final static int SHA256WITHRSA_NOHASHID 	= 10;
	public final static int SHA384WITHRSA_NOHASHID 	= 11;
	public final static int SHA512WITHRSA_NOHASHID 	= 12;
	public final static int DSAWITHSHA1 	= 13;
	public final static int DSAWITHSHA224 	= 14;
	public final static int DSAWITHSHA256 	= 15;
	public final static int ECDSAWITHSHA1 	= 16;
	public final static int ECDSAWITHSHA224 = 17;
	public final static int ECDSAWITHSHA256 = 18;
	public final static int ECDSAWITHSHA384 = 19;
	public final static int ECDSAWITHSHA512 = 20;
	public final static int SSL_RSA 		= 21;
	public final static int RSA_PSS			= 22;
	public final static int ECDSAWITHSM3 	= 23;
	public final static int SM3WITHRSA_NOHASHID = 24;
	public final static int SM3WITHSM2		= 25;
	public final static int SHA1WITHSM2		= 26;
	public final static int SHA224WITHSM2	= 27;
	public final static int SHA256WITHSM2	= 28;
	public final static int SHA384WITHSM2	= 29;
	public final static int SHA512WITHSM2	= 30;
	public final static int SM3WITHRSA		= 31;
	public final static int RSASSA_PKCS1_V1_5 	= 32;	
	public final static int SHA512_224WITHRSA	= 34;
	public final static int SHA512_256WITHRSA	= 35;
	public final static int SHA3_224WITHRSA		= 36;
	public final static int SHA3_256WITHRSA		= 37;
	public final static int SHA3_384WITHRSA		= 38;
	public final static int SHA3_512WITHRSA		= 39;
	public final static int ECDSAWITHSHA3_224	= 40;
	public final static int ECDSAWITHSHA3_256	= 41;
	public final static int ECDSAWITHSHA3_384	= 42;
	public final static int ECDSAWITHSHA3_512	= 43;
	public final static int ECDSA 			= 44;
	public final static int DSA 			= 45;
	
	
	/**
	 * Package-visible so code elsewhere in the package can release handles it created.
	 */
	static native void freeSign(long hSign);
	static native void freeVerify(long hVerify);
	
	private static native long NewSign(int algo, long hKeyPair);
	private static native long NewVerify(int algo, long hPublicKey);
	private static native void SignUpdate(long hSign, byte[] data, int offset, int len);
	private static native void VerifyUpdate(long hVerify, byte[] data, int offset, int len);
	private static native byte[] SignFinal(long hSign);
	private static native byte[] SignHash(int algo, long hKeyPair, byte[] hash);
	private static native boolean VerifyFinal(long hVerify, byte[] signature);
	private static native boolean VerifyHash(int algo, long hPublicKey, byte[] hash, byte[] signature);
	private static native long NewRsaPssSign(RSAPSSParam pssParam, long hKeyPair);
	private static native long NewRsaPssVerify(RSAPSSParam pssParam, long hPublicKey);
	private static native byte[] RsaPssSignHash(RSAPSSParam pssParam, long hKeyPair, byte[] hash);
	private static native boolean RsaPssVerifyHash(RSAPSSParam pssParam, long hPublicKey, byte[] hash, byte[] signature);

	private final Logger logger = LoggerFactory.getLogger(Signature.class);

	/**
	 * Builds a verifier; if creating the native context fails, the clone is freed before the
	 * exception propagates.
	 */
	public Signature(int algo,PublicKey pubKey)throws PkiException
	{
		logger.debug("Enter Signature(int algo,PublicKey pubKey),algo={}", algo);
		
		isSign = false;
		this.algo = algo;

		try {
			this.pubKey = (PublicKey) pubKey.clone();
		} catch (CloneNotSupportedException e1) {
			logger.debug("Leave Signature(int algo,PublicKey pubKey),pubKey.clone Fail",e1);
			throw new PkiException("PublicKey clone fail");
		}
		
		try {
			// These raw algorithms get no streaming context, so for them verify always throws and
			// only verifyHash works.
			if(algo == RSASSA_PKCS1_V1_5 || algo == ECDSA || algo == DSA) {
				hVerify = 0;
			}else {
				hVerify = NewVerify(algo, this.pubKey.hPublicKey);
				if (hVerify == 0)
				{
					logger.error("NewVerify Fail");
					throw new JniException("NewVerify fail");
				}
			}
			logger.debug("Leave Signature(int algo,PublicKey pubKey),hVerify={}", hVerify);
		} catch (PkiException e) {
			logger.error("Signature(int algo,PublicKey pubKey) throw exception", e);
			logger.debug("Leave Signature(int algo,PublicKey pubKey)");
			if(this.pubKey!=null)
			{
				this.pubKey.free();
				this.pubKey = null;
			}
			throw e;
		}
	}
	
	public Signature(RSAPSSParam pssParam,PublicKey pubKey)throws PkiException
	{
		logger.debug("Enter Signature(RSAPSSParam param,PublicKey pubKey)");
		isSign = false;
		this.algo = RSA_PSS;
		// Checked before cloning, so this early exit has nothing to release.
		if(pssParam == null) {
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),rsa pss param is null");
			throw new PkiException("rsa pss param is null");
		}
		
		// Kept by reference and used again by verifyHash as well as by the native context.
		this.pssParam = pssParam;		
		
		try {
			this.pubKey = (PublicKey) pubKey.clone();
		} catch (CloneNotSupportedException e1) {
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),pubKey.clone Fail",e1);
			throw new PkiException("PublicKey clone fail");
		}
		
		try {
			hVerify = NewRsaPssVerify(pssParam, this.pubKey.hPublicKey);
			if (hVerify == 0)
			{
				logger.error("NewVerify Fail");
				throw new JniException("NewVerify fail");
			}
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),hVerify={}", hVerify);
		} catch (PkiException e) {
			logger.error("Signature(RSAPSSParam param,PublicKey pubKey) throw exception", e);
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey)");
			if(this.pubKey!=null)
			{
				this.pubKey.free();
				this.pubKey = null;
			}
			throw e;
		}
	}

	/**
	 * Builds an RSA-PSS signer from a duplicate of the key pair; a native failure frees that
	 * duplicate before rethrowing.
	 */
	public Signature(RSAPSSParam pssParam,KeyPair keyPair)throws PkiException
	{
		logger.debug("Enter Signature(RSAPSSParam param,KeyPair keyPair)");
		if(keyPair!=null)
		{
			keyPair.log(logger);
		}
		isSign = true;
		this.algo = RSA_PSS;
		
		if(pssParam == null) {
			logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair),rsa pss param is null");
			throw new PkiException("rsa pss param is null");
		}
		
		this.pssParam = pssParam;

		this.keyPair = keyPair.dup();
		
		try {
			// The PSS parameters take the place of an algorithm id when the native context is
			// created.
			hSign = NewRsaPssSign(pssParam, this.keyPair.hKeyPair);
			if (hSign == 0)
			{
				logger.error("NewSign Fail");
				throw new JniException("NewSign fail");
			}
			logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair),hSign={}", hSign);
		} catch (PkiException e) {
			logger.error("Signature(RSAPSSParam param,KeyPair keyPair) throw exception", e);
			logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair)");
			if(this.keyPair!=null)
			{
				this.keyPair.free();
				this.keyPair = null;
			}
			throw e;
		}
	}
	
	
	
	/**
	 * Builds a signer whose private-key operation is done by signHashObj. This constructor only
	 * prepares the digests, and sign later passes the finished digest to the callback. Both
	 * arguments must be non-null.
	 */
	public Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)throws PkiException
	{
		logger.debug("Enter Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),algo={}", algo);
		if(signHashObj==null)
		{
			logger.error("signHashObj is null");
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
			throw new PkiException("signHashObj is null");
		}
		if(cert==null)
		{
			logger.error("cert is null");
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
			throw new PkiException("cert is null");
		}
		
		try {
			this.isSign = true;
			this.algo = algo;
			this.signHashObj = signHashObj;
			this.certObj = cert.dup();
			signHashParam = param;
			
			// No digest objects are made here, so update and sign throw and only signHash, which
			// takes a precomputed digest, works.
			if(algo == RSASSA_PKCS1_V1_5 || algo == ECDSA || algo == DSA) {
				hashObj = null;
				hashObj2 = null;	
			}else if(algo==SSL_RSA)	{	
				// MD5 and SHA-1 digests, concatenated when signing
				hashObj = new Hash(Hash.MD5);
				hashObj2 = new Hash(Hash.SHA1);
			}else {
				// For RSA_PSS the digest comes from param; an unknown algorithm yields -1 and is
				// rejected.
				int hashAlgo = getHashAlgo(algo,param);
				if(hashAlgo==-1){
					logger.error("不支持的签名算法，不知道对应的Hash算法");	
					logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");				
					throw new PkiException("signHashObj is null");
				}
				hashObj = new Hash(hashAlgo);
	
				// SM2 digests cover the Z value first and the message second, so Z must be fed in
				// here, before any update call.
				if(algo==SM3WITHSM2||algo==SHA1WITHSM2||algo==SHA224WITHSM2||algo==SHA256WITHSM2||
						algo==SHA384WITHSM2||algo==SHA512WITHSM2) {
					PublicKey publicKey = null;
					try {
						// Reads the public key from the caller's certificate; the temporary key is
						// freed in the finally block whether or not Z is computed.
						publicKey = cert.getPublicKey(Certificate.PURPOSE_SIGN);
						if (publicKey == null) {
							logger.error("获取证书公钥失败");
							logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
							throw new PkiException("signHashObj is null");
						}
						byte[] z = publicKey.ComputeSM2Z(hashAlgo);
						hashObj.update(z);
					} finally {
						if(publicKey!=null) {
							publicKey.free();
						}
					}
				}
				
				hashObj2 = null;
			}
			
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),success");
		}catch(PkiException e) {
			if(certObj!=null) {
				certObj.free();
				certObj=null;
			}
			
			if(hashObj!=null) {
				hashObj.free();
				hashObj=null;
			}
			if(hashObj2!=null) {
				hashObj2.free();
				hashObj2=null;
			}
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),fail",e);
			throw e;
		}
	}
	
	
	/**
	 * Same as the certificate-based signer, except that the callback computes the SM2 Z value
	 * itself and no certificate is held.
	 */
	public Signature(ICertReqSignHash signHashObj,int algo,Object param)throws PkiException
	{
		logger.debug("Enter Signature(ICertReqSignHash signHashObj,int algo,Object param),algo={}", algo);
		if(signHashObj==null)
		{
			logger.error("signHashObj is null");
			logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param)");
			throw new PkiException("signHashObj is null");
		}

		
		try {
			this.isSign = true;
			this.algo = algo;
			this.certreqSignHashObj = signHashObj;
			signHashParam = param;
						
			if(algo == RSASSA_PKCS1_V1_5 || algo == ECDSA || algo == DSA) {
				hashObj = null;
				hashObj2 = null;	
			}else if(algo==SSL_RSA)	{	
				// MD5 and SHA-1 digests, concatenated when signing
				hashObj = new Hash(Hash.MD5);
				hashObj2 = new Hash(Hash.SHA1);
			}else {
				
				int hashAlgo = getHashAlgo(algo,param);
				if(hashAlgo==-1){
					logger.error("不支持的签名算法，不知道对应的Hash算法");	
					logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param)");				
					throw new PkiException("signHashObj is null");
				}
					
				hashObj = new Hash(hashAlgo);
	
				if(algo==SM3WITHSM2||algo==SHA1WITHSM2||algo==SHA224WITHSM2||algo==SHA256WITHSM2||
						algo==SHA384WITHSM2||algo==SHA512WITHSM2) {

					byte[] z = signHashObj.ComputeSM2Z(hashAlgo);
					hashObj.update(z);
				}
				
				hashObj2 = null;
			}
			
			logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param),success");
		}catch(PkiException e) {
			// There is no certificate to release in this variant, only the digest objects.
			if(hashObj!=null) {
				hashObj.free();
				hashObj=null;
			}
			if(hashObj2!=null) {
				hashObj2.free();
				hashObj2=null;
			}
			logger.debug("Leave Signature(ICertReqSignHash signHashObj,Certificate cert,int algo,Object param),fail",e);
			throw e;
		}
	}
	
	// Maps a signature algorithm to the id of its digest algorithm, -1 if unknown
	private int getHashAlgo(int algo, Object param) {
		// The _NOHASHID variants share the digest of their plain forms; for example
		// SHA256WITHRSA_NOHASHID (10) and ECDSAWITHSHA256 (18) both give Hash.SHA256.
		if (algo == MD5WITHRSA)
			return Hash.MD5;
		if (algo == MD5WITHRSA_NOHASHID)
			return Hash.MD5;
		if (algo == SHA1WITHRSA)
			return Hash.SHA1;
		if (algo == SHA1WITHRSA_NOHASHID)
			return Hash.SHA1;
		if (algo == SHA224WITHRSA)
			return Hash.SHA224;
		if(algo==SHA224WITHRSA_NOHASHID)
			return Hash.SHA224;
		if (algo == SHA256WITHRSA)
			return Hash.SHA256;
		if(algo==SHA256WITHRSA_NOHASHID)
			return Hash.SHA256;
		if (algo == SHA384WITHRSA)
			return Hash.SHA384;
		if(algo==SHA384WITHRSA_NOHASHID)
			return Hash.SHA384;
		if (algo == SHA512WITHRSA)
			return Hash.SHA512;
		if(algo==SHA512WITHRSA_NOHASHID)
			return Hash.SHA512;

		if(algo == SHA512_224WITHRSA)
			return Hash.SHA512_224;
		if(algo == SHA512_256WITHRSA)
			return Hash.SHA512_256;
		
		if(algo == SM3WITHRSA || algo == SM3WITHRSA_NOHASHID)
			return Hash.SM3;
		if(algo==ECDSAWITHSM3)
			return Hash.SM3;
		if(algo==SM3WITHSM2)
			return Hash.SM3;
		// This id has no named constant in this class and is mapped to SM3 like the other SM3
		// algorithms.
		if(algo==33)
			return Hash.SM3;

		if(algo==SHA3_224WITHRSA||algo==ECDSAWITHSHA3_224)
			return Hash.SHA3_224;
		if(algo==SHA3_256WITHRSA||algo==ECDSAWITHSHA3_256)
			return Hash.SHA3_256;
		if(algo==SHA3_384WITHRSA||algo==ECDSAWITHSHA3_384)
			return Hash.SHA3_384;
		if(algo==SHA3_512WITHRSA||algo==ECDSAWITHSHA3_512)
			return Hash.SHA3_512;

		if(algo==DSAWITHSHA1)
			return Hash.SHA1;
		if(algo==DSAWITHSHA224)
			return Hash.SHA224;		
		if(algo==DSAWITHSHA256)
			return Hash.SHA256;		
		// Each SM2 variant shares its digest with the ECDSA variant of the same name, for example
		// SHA384WITHSM2 (29) gives Hash.SHA384.
		if(algo==ECDSAWITHSHA1||algo==SHA1WITHSM2)
			return Hash.SHA1;
		if(algo==ECDSAWITHSHA224||algo==SHA224WITHSM2)
			return Hash.SHA224;
		if(algo==ECDSAWITHSHA256||algo==SHA256WITHSM2)
			return Hash.SHA256;
		if(algo==ECDSAWITHSHA384||algo==SHA384WITHSM2)
			return Hash.SHA384;
		if(algo==ECDSAWITHSHA512||algo==SHA512WITHSM2)
			return Hash.SHA512;
		
		// A null or non-RSAPSSParam param fails the instanceof test and gives -1.
		if(algo==RSA_PSS) {
			if(!(param instanceof RSAPSSParam)) {
				return -1;
			}
			return ((RSAPSSParam)param).getHashAlgo();
		}
		
		return -1;
	}
	/**
	 * Builds a signer from a duplicate of the key pair; a native failure frees the duplicate
	 * before rethrowing.
	 */
	public Signature(int algo,KeyPair keyPair)throws PkiException
	{
		logger.debug("Enter Signature(int algo,KeyPair keyPair),algo={}", algo);
		if(keyPair!=null)
		{
			keyPair.log(logger);
		}
		isSign = true;
		this.algo = algo;

		this.keyPair = keyPair.dup();
		
		try {
			// Raw algorithms get no native context, so for them only signHash works and sign and
			// update throw.
			if(algo == RSASSA_PKCS1_V1_5 || algo == ECDSA || algo == DSA) {
				hSign = 0;
			}else {
				hSign = NewSign(algo, this.keyPair.hKeyPair);
				if (hSign == 0)
				{
					logger.error("NewSign Fail");
					throw new JniException("NewSign fail");
				}
			}
			logger.debug("Leave Signature(int algo,KeyPair keyPair),hSign={}", hSign);
		} catch (PkiException e) {
			logger.error("Signature(int algo,KeyPair keyPair) throw exception", e);
			logger.debug("Leave Signature(int algo,KeyPair keyPair)");
			if(this.keyPair!=null)
			{
				this.keyPair.free();
				this.keyPair = null;
			}
			throw e;
		}
	}

	/**
	 * Adopts a native handle created elsewhere in the package, without a key, so signHash and
	 * verifyHash throw on such an instance.
	 */
	Signature(boolean isSign, int algo, long handle)
	{
		this.isSign = isSign;
		this.algo = algo;
		if(isSign)
			this.hSign = handle;
		else
			this.hVerify = handle;
	}

	@Override
	public void free()
	{
		logger.debug("Enter free()");
		
		// The mode decides what is released; each field is zeroed or nulled, so a second call
		// finds nothing left and does nothing.
		if(isSign)
		{
			if(hSign!=0)
			{
				logger.debug("hSign={}", hSign);
				freeSign(hSign);
				hSign = 0;
			}
			if(keyPair!=null)
			{
				keyPair.free();
				keyPair = null;
			}
			if(certObj!=null) {
				certObj.free();
				certObj=null;
			}
			if(hashObj!=null) {
				hashObj.free();
				hashObj=null;
			}
			if(hashObj2!=null) {
				hashObj2.free();
				hashObj2=null;
			}
		}
		else
		{
			if(hVerify!=0)
			{
				logger.debug("hVerify={}", hVerify);
				freeVerify(hVerify);
				hVerify = 0;
			}
			if(pubKey!=null)
			{
				pubKey.free();
				pubKey = null;
			}
		}

		// Marks the instance as freed for getAlgorithm.
		algo = -1;
		logger.debug("Leave free()");
	}
	
	public int getAlgorithm()
	{
		logger.debug("Enter getAlgorithm()");
		logger.debug("Leave getAlgorithm(),return {}", algo);
		return algo;
	}
	
	/**
	 * In signing mode with Java digests, the same bytes go to both digests, which is how SSL_RSA
	 * hashes MD5 and SHA-1 in parallel; otherwise the bytes go to the native context. Throws if
	 * that context is missing.
	 */
	public void update(byte[]data,int offset,int length)throws PkiException
	{
		logger.debug("Enter update(byte[]data,int offset,int length),offset={},length={}", offset, length);
		if(isSign)
		{
			if(hashObj!=null) {
				hashObj.update(data,offset,length);
				if(hashObj2!=null) {
					hashObj2.update(data,offset,length);
				}
			}else {
				if(hSign==0)
				{
					throw new PkiException("没有初始化签名");
				}
				SignUpdate(hSign, data, offset, length);
			}
		}
		else
		{
			if(hVerify==0)
			{
				throw new PkiException("没有初始化验证签名");
			}
			VerifyUpdate(hVerify, data, offset, length);
		}
		logger.debug("Leave update(byte[]data,int offset,int length)");
	}
	
	public void update(byte[]data)throws PkiException
	{
		// Processes the whole array.
		update(data, 0, data.length);
	}

	/**
	 * Finishes whichever path update fed and returns the signature bytes.
	 */
	public byte[] sign()throws PkiException
	{
		logger.debug("Enter sign(),hSign={}", hSign);
		
		if(!isSign)
		{
			throw new PkiException("不是进行签名");
		}
		
		// Callback path: the digest is finished in Java and the private-key operation is left to
		// the callback.
		if(signHashObj!=null || certreqSignHashObj!=null) {
			if(hashObj==null) {
				throw new PkiException("没有初始化签名");
			}
			byte[] hashValue;
			if(hashObj2==null) {
				hashValue = hashObj.doFinal();
			}else {
				byte[] hashValue1 = hashObj.doFinal();
				byte[] hashValue2 = hashObj2.doFinal();
				// For SSL_RSA the MD5 digest comes first and SHA-1 second: 16 + 20 = 36 bytes.
				hashValue=new byte[hashValue1.length+hashValue2.length];
				System.arraycopy(hashValue1, 0, hashValue, 0, hashValue1.length);
				System.arraycopy(hashValue2, 0, hashValue, hashValue1.length, hashValue2.length);
			}		
			// signHashObj takes precedence; the certificate-request signer gets no certificate.
			byte[] signature=signHashObj!=null ? signHashObj.sign(certObj, algo, signHashParam, hashValue)
					: certreqSignHashObj.sign(algo, signHashParam, hashValue);
			logger.debug("Leave sign()");
			return signature;
		}else {
			if(hSign==0)
			{
				throw new PkiException("没有初始化签名");
			}
			// Native streaming path; it requires a context created by a key-pair constructor or
			// handed to the package constructor.
			byte[] signature=SignFinal(hSign);
			logger.debug("Leave sign()");
			return signature;
		}
	}

	/**
	 * Signs a digest the caller already computed, ignoring any data given to update. Callback
	 * instances pass it through as given; key-based instances need keyPair, and RSA_PSS uses the
	 * stored PSS parameters instead of algo.
	 */
	public byte[] signHash(byte[] hash)throws PkiException
	{
		logger.debug("Enter signHash(byte[] hash),hashLen={}", hash.length);
		
		if(!isSign)
		{
			throw new PkiException("不是进行签名");
		}
		
		if(signHashObj!=null || certreqSignHashObj!=null) {
			byte[] signature=signHashObj!=null ? signHashObj.sign(certObj, algo, signHashParam, hash)
					: certreqSignHashObj.sign(algo, signHashParam, hash);
			logger.debug("Leave signHash(byte[] hash)");
			return signature;
		}else {
			if(keyPair==null)
			{
				throw new PkiException("没有初始化签名");
			}
			
			byte[] signature;
			if(algo == RSA_PSS)
				signature = RsaPssSignHash(pssParam, keyPair.hKeyPair, hash);
			else
				signature = SignHash(algo, keyPair.hKeyPair, hash);
			logger.debug("Leave signHash(byte[] hash)");
			return signature;
		}
	}
	
	/**
	 * Checks the signature against everything passed to update, through the native verifying
	 * context.
	 */
	public boolean verify(byte[] signature)throws PkiException
	{
		logger.debug("Enter verify(byte[] signature),hVerify={},signatureLen={}", hVerify, signature.length);
		if(isSign)
		{
			throw new PkiException("不是进行验证签名");
		}
		
		if(hVerify==0)
		{
			throw new PkiException("没有初始化验证签名");
		}
		boolean b = VerifyFinal(hVerify, signature);
		logger.debug("Leave verify(byte[] signature),return {}", b);
		return b;
	}
	
	/**
	 * Checks a precomputed digest with the stored public key, independent of update; RSA_PSS again
	 * uses the stored PSS parameters.
	 */
	public boolean verifyHash(byte[] hash,byte[] signature)throws PkiException
	{
		logger.debug("Enter verifyHash(byte[] hash,byte[] signature),hashLen={},signatureLen={}", hash.length, signature.length);
		
		if(isSign)
		{
			throw new PkiException("不是进行验证签名");
		}
		
		if(pubKey==null)
		{
			throw new PkiException("没有初始化验证签名");
		}

		boolean b;
		if(algo == RSA_PSS)
			b = RsaPssVerifyHash(pssParam, pubKey.hPublicKey, hash, signature);
		else
			b = VerifyHash(algo, pubKey.hPublicKey, hash, signature);
		logger.debug("Leave verifyHash(byte[] hash,byte[] signature),retrun {}", b);
		return b;
	}
	
	/**
	 * Fallback release when the object is collected; free runs while holding this object's lock,
	 * and super.finalize runs even if free throws.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize()throws Throwable 
	{
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
}
