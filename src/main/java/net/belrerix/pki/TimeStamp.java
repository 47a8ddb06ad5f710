/*
 * Wraps one native time-stamp handle from the BelrerixJCrypto library and serves both sides of
 * time stamping. A requester sets the TSA, hash algorithm, policy, message imprint and certificate
 * request on a handle from the no-argument constructor, then calls getResponse, which reads the
 * reply status and, when granted, copies time, serial number, policy, token and TSA certificate
 * into Java fields. A verifier instead passes a token to a constructor or static factory; a
 * non-zero handle means the native check passed, and init copies the same fields. A non-null token
 * marks those fields as filled, and free() releases the handle and the owned certificate.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类用于作为时间戳创建者创建时间戳请求，或者时间戳服务向客户端发出的应答，也可以作为时间戳请求者对收到的时间戳进行分析，得到时间戳的各种信息
 *
 */
public final class TimeStamp implements Freeable{
	
	static{
		// Runs once at class initialisation, before any native method below can be called; if the
		// library cannot be found the class fails to initialise and no TimeStamp can be created.
		System.loadLibrary("BelrerixJCrypto");
	}
	
	/**
	 * Native handle passed as the first argument to most native calls; 0 means none was created or
	 * it has been freed, and free() resets it to 0 so a second call does nothing.
	 */
	private long hTimeStamp = 0;
	private String tsaName;
	private URL tsaURL;
	/**
	 * -1 until a value is read from or written to the handle by setTsaName, setTsaURL,
	 * setHashAlgorithm or init; free() sets it back to -1.
	 */
	private int hashAlgo = -1;
	private String policy;
	private byte[] hash;
	/**
	 * Doubles as the "result available" flag: getResponse returns its cached status while this is
	 * non-null, and getTime, getTsaCertificate and getSerialNumber throw while it is null.
	 */
	private byte[] token;
	private Date time;
	/**
	 * Owned by this object: filled from a native handle in init or getResponse and released in
	 * free().
	 */
	private Certificate cert;
	private String serialNumber;
	
	/**
	 * Starts equal to RESP_STATUS_BADRESP; init sets it to RESP_STATUS_GRANTED and getResponse
	 * overwrites it with the native reply status.
	 */
	private int respStatus = -1;
	public static final int RESP_STATUS_BADRESP = -1;		//非法的时间戳回复
	public static final int RESP_STATUS_BADTSACERT = -2;	//非法的时间戳证书
	public static final int RESP_STATUS_GRANTED = 0;		//请求成功，申请的时间戳已授予
	/**
	 * Like RESP_STATUS_GRANTED, this status makes getResponse read the time, serial number,
	 * policy, token and certificate; every other status leaves them untouched.
	 */
	public static final int RESP_STATUS_GRANTEDWITHMODS = 1;
	public static final int RESP_STATUS_REJECTION = 2;		//拒绝申请
	public static final int RESP_STATUS_WAITING = 3;
	public static final int RESP_STATUS_REVOCATIONWARNING = 4;
	public static final int RESP_STATUS_REVOCATIONNOTIFICATION = 5;	
	
	/**
	 * Native calls that return a long hand back a new native handle, with 0 on failure, which each
	 * caller checks before wrapping it.
	 */
	private static native long newTimeStamp();
	static native void freeTimeStamp(long hTimeStamp);
	private static native void setTSA(long hTimeStamp, byte[] tsa);
	private static native int getHashAlgo(long hTimeStamp);
	private static native void setHashAlgo(long hTimeStamp, int algo);
	private static native void setPolicy(long hTimeStamp, byte[] policy);
	private static native void setHashValue(long hTimeStamp, byte[] hash);
	private static native int getResp(long hTimeStamp);
	private static native byte[] getHashValue(long hTimeStamp);
	private static native byte[] getTime(long hTimeStamp);
	private static native byte[] getSN(long hTimeStamp);
	private static native long getCert(long hTimeStamp);
	private static native byte[] getToken(long hTimeStamp);
	private static native byte[] getPolicy(long hTimeStamp);
	/**
	 * Passing 0 for hCert is how the constructors ask for no explicit certificate, leaving the
	 * signer to come from the token as the constructor docs describe.
	 */
	private static native long VerifyTimeStamp(byte[] token,int offset,int len, long hCert);
	private native static void setCertReq(long hTimeStamp, int certReq);
	private static native boolean getCertReq(long hTimeStamp);
	private static native void setTSACert(long hTimeStamp, long hCert);
	private static native long verifyTimeStamp(long hSignedData, byte[] token, int offset, int len);
	private static native long getSignedData(long hTimeStamp);
	private static native int getAccuracySeconds(long hTimeStamp);
	private static native int getAccuracyMillis(long hTimeStamp);
	private static native int getAccuracyMicros(long hTimeStamp);
	private native static void addTSACert(long hCert);
	private native static long getTimeStampHandle(byte[] p10, int offset, int len);
	private native static long verifyTimeStampHandle(byte[] message, int offset, int len, byte[] token, int tokenOffset, int tokenLen);
	/**
	 * Per-instance logger; the static factory methods below have no instance and fetch their own.
	 */
	private final Logger logger = LoggerFactory.getLogger(TimeStamp.class);
	
	
	/**
	 * 创建一个空的TimeStamp对象。
	 * @throws PkiException 
	 */
	public TimeStamp() throws PkiException{
		logger.debug("Enter TimeStamp()");
		// A zero handle means the native object could not be allocated, so nothing needs freeing
		// before throwing.
		hTimeStamp = newTimeStamp();
		if (hTimeStamp == 0){
			logger.debug("Leave TimeStamp(),newTimeStamp=0");
			throw new JniException("New TimeStamp Fail");
		}
		logger.debug("Leave TimeStamp(),hTimeStamp={}", new Long(hTimeStamp));
	}
	
	/**
	 * 验证并解析Token。
	 * @param token	时间戳Token
	 * @param cert 用cert来验证token的签名，若cert为null，则从token中获取签名证书
	 * @throws PkiException 
	 */
	public TimeStamp(byte[] token,Certificate cert) throws PkiException{
		// token.length is evaluated first, so a null token throws NullPointerException before any
		// native call.
		this(token,0,token.length,cert);
	}
	
	/**
	 * 验证并解析Token中包含的数据，参见{@link #TimeStamp(byte[], Certificate)}
	 * @param token 包含Token的文本
	 * @param offset	有效数据的偏移量
	 * @param length	有效数据的长度
	 * @param cert 用cert来验证token的签名，若cert为null，则从token中获取签名证书
	 * @throws PkiException 
	 */
	public TimeStamp(byte[] token,int offset,int length,Certificate cert) throws PkiException{
		logger.debug("Enter TimeStamp (byte[] token,int offset,int length,Certificate cert),offset={},length={}", new Integer(offset), new Integer(length));
		if (cert != null) {
			cert.log(logger);
			// Only the certificate's native handle crosses into native code; the Certificate
			// object itself stays with the caller.
			hTimeStamp = VerifyTimeStamp(token,offset,length,cert.hCert);
		}
		else
			hTimeStamp = VerifyTimeStamp(token,offset,length,0);
		// A zero handle covers any verification failure; there is no status code to tell causes
		// apart, and nothing to free.
		if (hTimeStamp == 0){
			logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert),VerifyTimeStamp=0");
			throw new JniException("verify timestamp fail");
		}
		try{
			init(hTimeStamp);
		}catch(PkiException e){
			// The handle is freed and the field zeroed before rethrowing, so a later free() or
			// finalize cannot free it a second time.
			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;
			throw e;
		}
		logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert),hTimeStamp={}", new Long(hTimeStamp));
	}
	
	/** 
	 * 验证并解析Token的签名数据
	 * @param signedData
	 * @param token
	 * @param offset
	 * @param length
	 * @throws PkiException
	 */
	public TimeStamp(SignedData signedData,byte[] token,int offset,int length) throws PkiException{
		logger.debug("Enter TimeStamp(SignedData signedData,byte[] token,int offset,int length),offset={},length={}", new Integer(offset), new Integer(length));

		// signedData.hSignedData is read directly, so a null signedData throws
		// NullPointerException before the native call.
		hTimeStamp = verifyTimeStamp(signedData.hSignedData,token,offset,length);
		if (hTimeStamp == 0){
			logger.debug("Leave TimeStamp(SignedData signedData,byte[] token,int offset,int length),verifyTimeStamp return 0");
			throw new JniException("verify timestamp fail");
		}
		try{
			init(hTimeStamp);
		}catch(PkiException e){
			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;
			throw e;
		}
		logger.debug("Leave TimeStamp(SignedData signedData,byte[] token,int offset,int length),hTimeStamp={}", new Long(hTimeStamp));
	}
	
	/**
	 * 验证并解析Token的签名数据，参见{@link #TimeStamp(SignedData, byte[], int, int)}
	 * @param signedData
	 * @param token
	 * @throws PkiException
	 */
	public TimeStamp(SignedData signedData,byte[] token) throws PkiException{
		this(signedData,token,0,token.length);
	}
	
	TimeStamp(long hTimeStamp) throws PkiException{
		// The handle is stored only after init succeeds: callers such as getTimeStamp free it
		// themselves on exception, so neither init nor this object's free() may free it.
		init(hTimeStamp);
		this.hTimeStamp = hTimeStamp;
	}
	
	/**
	 * Fills the cached fields from a handle that already passed verification or loading, so the
	 * status is set to GRANTED without asking native code. The certificate is wrapped last, so any
	 * earlier exception leaves cert null and the caller only has the time-stamp handle to free.
	 */
	private void init(long h) throws PkiException{
		respStatus = RESP_STATUS_GRANTED;
		hashAlgo = getHashAlgo(h);
		hash = getHashValue(h);
		// The native time comes back as encoded bytes that Util.UTCTimeDecode turns into a Date.
		time = Util.UTCTimeDecode(getTime(h));
		byte[] sn = getSN(h);
		try{
			serialNumber = new String(sn,"UTF-8");
		}catch(UnsupportedEncodingException e){
			throw new PkiException("get serialNumber fail");
		}
		byte[] octs = getPolicy(h);
		try{
			policy = new String(octs,"UTF-8");
		}catch(UnsupportedEncodingException e){
			throw new PkiException("get policy fail");
		}
		token = getToken(h);
		// A zero certificate handle means no TSA certificate could be obtained from the token,
		// which is treated as a failed load.
		long hCert = getCert(h);
		if (hCert == 0)
			throw new PkiException("get tsa cert fail");
		// If wrapping fails the Certificate constructor has already freed the handle; once
		// wrapped, the Certificate owns it and free() releases it.
		cert = new Certificate(hCert);
		
	}
	
	/**
	 * 释放TimeStamp对象所持有的jni资源
	 */
	public void free(){
		// Does nothing when the handle is already 0. Afterwards token is null, so the getters
		// guarded on token throw until a new object is made.
		logger.debug("Enter free()");
		if (hTimeStamp != 0){
			logger.debug("hTimeStamp={}", new Long(hTimeStamp));
			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;
			tsaName = null;
			tsaURL = null;
			hashAlgo = -1;
			policy = null;
			hash = null;
			token = null;
			time = null;
			if (cert != null)
				cert.free();
			cert = null;
		}
		logger.debug("Leave free()");
	}
	
	/**
	 * 获取TSA名称。在创建时间戳请求时，使用{@link #setTsaName(String)}设置的TSA名称将通过此函数获取。
	 * @return
	 */
	public String getTsaName(){
		// Returns the value cached by setTsaName, not one read from the handle; it stays null for
		// verified tokens.
		logger.debug("Enter getTsaName(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getTsaName(),return {}", tsaName);
		return tsaName;
	}
	/**
	 * 设置目标时间戳服务器的名称，设置后重新获取哈希算法。
	 * @param tsaName 目标时间戳服务器的名称
	 * @throws PkiException 
	 */
	public void setTsaName(String tsaName) throws PkiException{
		logger.debug("Enter setTsaName(String name),hTimeStamp={},name={}", new Long(hTimeStamp), tsaName);
		byte[] octs;
		try{
			// A null name throws NullPointerException here, before the handle is touched.
			octs = tsaName.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			logger.error("setTsaName(String name) throw exception",e);
			logger.debug("Leave setTsaName(String name)");
			throw new PkiException("UTF-8\u7f16\u7801\u51fa\u9519");
		}
		// The name is sent to native code before it is cached, and the hash algorithm is then
		// re-read from the handle, so any value set earlier with setHashAlgorithm is replaced in
		// the cache by what the handle now reports.
		setTSA(hTimeStamp,octs);
		this.tsaName = tsaName;
		hashAlgo = getHashAlgo(hTimeStamp);
		logger.debug("Leave setTsaName(String name),hashAlgo={}", new Integer(hashAlgo));
	}
	
	/**
	 * 获取用于发起在线请求的TSA服务URL，在创建时间戳请求时，使用{@link #setTsaURL(URL)}设置的URL将通过此函数获取。
	 * 未设置则为null
	 * @return URL对象
	 */
	public URL getTsaURL(){
		logger.debug("Enter getTsaURL(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getTsaURL(),return {}", tsaURL);
		return tsaURL;
	}
	
	/**
	 * 设置用于发起在线请求的TSA服务URL
	 * @param url 时间戳服务地址
	 * @throws PkiException
	 */
	public void setTsaURL(String url) throws PkiException{
		
		
			try {
				// new URL(null) throws MalformedURLException, so a null string also ends up as
				// PkiException rather than NullPointerException.
				setTsaURL(new URL(url));
				
			} catch (MalformedURLException e) {
				logger.error("setTsaURL(String url) throw exception",e);
				throw new PkiException("\u9519\u8bef\u7684URL");				
			}
		
	}
	
	/**
	 * 设置用于发起在线请求的TSA服务URL
	 * @param tsaURL
	 * @throws PkiException
	 */
	public void setTsaURL(URL tsaURL) throws PkiException{
		logger.debug("Enter setTsaURL(URL url),hTimeStamp={},url={}", new Long(hTimeStamp), tsaURL);
		byte[] octs;
		try{
			// A null URL throws NullPointerException from toString() before the native call.
			octs = tsaURL.toString().getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			logger.error("setTsaURL(URL url) throw exception", e);
			logger.debug("Leave setTsaURL(URL url),url={}");
			throw new PkiException("UTF-8\u7f16\u7801\u51fa\u9519");
		}
		// The URL goes to the same native setTSA as the name does, so the hash algorithm is
		// re-read as in setTsaName.
		setTSA(hTimeStamp,octs);
		this.tsaURL = tsaURL;
		hashAlgo = getHashAlgo(hTimeStamp);
		logger.debug("Leave setTsaURL(URL url),url={}");
	}
	
	/**
	 * 获取消息摘要使用的哈希算法，在创建时间戳请求时该值可以由用户设置；
	 * 在验证时间戳时，该属性通过时间戳中获取。
	 * @return 哈希算法
	 */
	public int getHashAlgorithm(){
		logger.debug("Enter getHashAlgorithm(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getHashAlgorithm(),return {}", new Integer(hashAlgo));
		return hashAlgo;
	}
	
	/**
	 * 设置消息摘要使用的哈希算法。
	 * @param hashAlgo 哈希算法
	 * @throws PkiException
	 */
	public void setHashAlgorithm(int hashAlgo) throws PkiException{
		logger.debug("Enter setHashAlgorithm(int algo),hTimeStamp={},algo={}", new Long(hTimeStamp), new Integer(hashAlgo));
		// The value is passed to native code unchecked and cached only after the call returns.
		setHashAlgo(hTimeStamp,hashAlgo);
		this.hashAlgo = hashAlgo;
		logger.debug("Leave setHashAlgorithm(int algo)");
	}
	
	/**
	 * 获取时间戳策略，在创建时间戳请求时可以使用{@link #setPolicy(String)}设置新值。
	 * 在验证时间戳时，该属性通过时间戳中获取。
	 * @return 时间戳策略。
	 * @see TimeStamp#setPolicy(String)
	 */
	public String getPolicy(){
		logger.debug("Enter getPolicy(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getPolicy(),return {}", policy);
		return policy;
	}
	
	/**
	 * 设置时间戳策略。
	 * @param policy
	 * @see TimeStamp#getPolicy()
	 * @throws PkiException
	 */
	public void setPolicy(String policy) throws PkiException{
		logger.debug("Enter setPolicy(String policy),hTimeStamp={},policy={}", new Long(hTimeStamp), policy);
		byte[] octs;
		try{
			// Unlike the name and URL, the policy is encoded as ASCII; characters outside ASCII
			// become '?' bytes (e.g. "1.2.é" is sent as "1.2.?"), while the field keeps the
			// original string.
			octs = policy.getBytes("ASCII");
		}catch(UnsupportedEncodingException e){
			logger.error("setPolicy(String policy) throw exception", e);
			logger.debug("Leave setPolicy(String policy)");
			throw new PkiException("ASCII\u7f16\u7801\u51fa\u9519");
		}
		setPolicy(hTimeStamp,octs);
		this.policy = policy;
		logger.debug("Leave setPolicy(String policy)");
	}
	
	/**
	 * 获取原始数据摘要，在创建时间戳请求时，为{@link #setMessageImprint(byte[])}设置的值。
	 * 在验证时间戳时，该属性通过时间戳中获取。
	 * @return 原始数据摘要。
	 */
	public byte[] getMessageImprint(){
		logger.debug("Enter getMessageImprint(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getMessageImprint()");
		// Returns the cached array itself, so changes by the caller alter this object's copy.
		return hash;
	}
	
	/**
	 * 设置原始数据的摘要，该摘要根据{@link #setHashAlgorithm(int)}设置的哈希算法来计算。
	 * @param data 数据缓冲区
	 * @param offset 有效数据的偏移量
	 * @param length 有效数据的长度
	 * @throws PkiException 
	 */
	public void setMessageImprint(byte[] data,int offset,int length) throws PkiException{
		logger.debug("Enter setMessageImprint(byte[] data,int offset,int length),hTimeStamp={},offset={},length={}", new Object[]{new Long(hTimeStamp), new Integer(offset), new Integer(length)});
		// Copies data[offset, offset+length) into a fresh array; the bytes are taken as the digest
		// itself and no hashing happens here. For example data of 40 bytes with offset 8 and
		// length 32 sends bytes 8 to 39. Out-of-range bounds throw ArrayIndexOutOfBoundsException
		// and a negative length NegativeArraySizeException.
		byte[] hash = new byte[length];
		for (int i=0, j=offset;i<length;i++,j++)
			hash[i] = data[j];
		setHashValue(hTimeStamp,hash);
		this.hash = hash;
		logger.debug("Leave setMessageImprint(byte[] data,int offset,int length)");
	}
	
	/**
	 * 设置原始数据的摘要，参见{@link #setMessageImprint(byte[], int, int)}
	 * @param data
	 * @throws PkiException
	 */
	public void setMessageImprint(byte[] data) throws PkiException{
		setMessageImprint(data,0,data.length);
	}
	
	/**
	 * 获取BER编码的时间戳Token，Token包括时间戳、时间戳机构的签名等多个信息
	 * @return token，若请求并未成功或未调用{@link #getResponse()}则返回为null
	 */
	public byte[] getToken(){
		logger.debug("Enter getToken(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getToken()");
		// Returns the cached array itself, without copying.
		return token;
	}
	
	/**
	 * 解析时间戳回复。若已有token则直接返回之前的状态。
	 * 成功时将填充[{@link #getSerialNumber()} {@link #getPolicy()}
	 * {@link #getTime()} {@link #getToken()} {@link #getTsaCertificate()}]这些属性。
	 * @return 时间戳回复状态
	 * @throws PkiException 
	 */
	public int getResponse() throws PkiException{
		logger.debug("Enter getResponse(),hTimeStamp={}", new Long(hTimeStamp));
		// Once a token exists, whether from a verified constructor or an earlier granted reply,
		// the cached status is returned and native code is not asked again.
		if (token != null){
			logger.debug("Leave getResponse(),return {}", new Integer(respStatus));
			return respStatus;
		}
		// For any status other than 0 or 1 only respStatus changes; token stays null, so the next
		// call queries native code again.
		respStatus = getResp(hTimeStamp);
		if (respStatus == RESP_STATUS_GRANTED || respStatus == RESP_STATUS_GRANTEDWITHMODS){
			time = Util.UTCTimeDecode(getTime(hTimeStamp));
			logger.debug("TimeStamp={}", time);
			byte[] sn = getSN(hTimeStamp);
			try{
				serialNumber = new String(sn,"UTF-8");
			}catch(UnsupportedEncodingException e){
				logger.error("getResponse() throw exception", e);
				logger.debug("Leave getResponse()");
				throw new PkiException("\u65f6\u95f4\u6233\u5e8f\u5217\u53f7\u7f16\u7801\u51fa\u9519");
			}
			byte[] octs = getPolicy(hTimeStamp);
			try{
				policy = new String(octs,"UTF-8");
			}catch(UnsupportedEncodingException e){
				logger.error("getResponse() throw exception", e);
				logger.debug("Leave getResponse()");
				throw new PkiException("\u65f6\u95f4\u6233\u7b56\u7565\u7f16\u7801\u51fa\u9519");
			}
			// The token is stored before the certificate is fetched; both failure paths below
			// reset it to null so the token guard never reports a result that lacks its
			// certificate.
			token = getToken(hTimeStamp);
			long hCert = getCert(hTimeStamp);
			if (hCert == 0){
				logger.debug("Leave getResponse(),getCert=0");
				token = null;
				throw new PkiException("\u83b7\u53d6\u65f6\u95f4\u6233\u8bc1\u4e66\u51fa\u9519");
			}
			try{
				cert = new Certificate(hCert);
			}catch(PkiException e){
				logger.error("getResponse() throw exception", e);
				logger.debug("Leave getResponse()");
				token = null;
				throw e;
			}
		}
		logger.debug("Leave getResponse(),return {}", new Integer(respStatus));
		return respStatus;
	}
	
	/**
	 * 获取时间戳的创建时间，没有时间戳Token时抛出异常。
	 * @return 时间戳的创建时间
	 * @throws PkiException
	 */
	public Date getTime() throws PkiException{
		logger.debug("Enter getTime(),hTimeStamp={}", new Long(hTimeStamp));
		// The same token guard is used by getTime, getTsaCertificate and getSerialNumber.
		if (token == null) {
			logger.error("no timestamp token");
			logger.debug("Leave getTime()");
			throw new PkiException("\u6ca1\u6709\u65f6\u95f4\u6233");
		}
		logger.debug("Leave getTime(),return {}", time);
		return time;		
	}
	
	/**
	 * 获取时间戳证书的副本，没有时间戳Token时抛出异常。
	 * @return 时间戳证书，复制失败时返回null
	 * @throws PkiException
	 */
	public Certificate getTsaCertificate() throws PkiException{
		logger.debug("Enter getTsaCertificate(),hTimeStamp={}", new Long(hTimeStamp));
		if (token == null) {
			logger.error("no timestamp token");
			logger.debug("Leave getTsaCertificate()");
			throw new PkiException("\u6ca1\u6709\u65f6\u95f4\u6233");
		}
		Certificate tsaCert;
		try {
			// A clone is handed out so the caller can free it independently of the owned cert,
			// which free() releases.
			tsaCert = (Certificate)cert.clone();
		} catch (CloneNotSupportedException e) {
			logger.warn("Leave getTsaCertificate(),catch exception,return null",e);
			return null;
		}
		logger.debug("Leave getTsaCertificate()");
		if (tsaCert != null)
			tsaCert.log(logger);
		return tsaCert;		
	}
	
	/**
	 * 获取时间戳的序列号
	 * @return
	 * @throws PkiException
	 */
	public String getSerialNumber() throws PkiException{
		logger.debug("Enter getSerialNumber(),hTimeStamp={}", new Long(hTimeStamp));
		if (token == null) {
			logger.error("no timestamp token");
			logger.debug("Leave getSerialNumber()");
			throw new PkiException("\u6ca1\u6709\u65f6\u95f4\u6233");
		}
		logger.debug("Leave getSerialNumber(),return {}", serialNumber);
		return serialNumber;
	}
	
	/**
	 * 设置时间戳请求时是否需要返回TSA的证书
	 * @param certReq
	 * @throws PkiException
	 */
	public void setCertReq(boolean certReq) throws PkiException{
		logger.debug("Enter setCertReq(boolean value),hTimeStamp={},value={}", new Long(hTimeStamp), new Boolean(certReq));
		// The native side takes an int, so the boolean is mapped to 1 or 0.
		setCertReq(hTimeStamp,certReq?1:0);
		logger.debug("Leave setCertReq(boolean value)");
	}
	
	/**
	 * 获取在创建时间戳请求时，是否设置了需要返回TSA的证书
	 * @return
	 * @throws PkiException
	 */
	public boolean getCertReq() throws PkiException{
		logger.debug("Enter getCertReq(),hTimeStamp={}", new Long(hTimeStamp));
		boolean b = getCertReq(hTimeStamp);
		logger.debug("Leave getCertReq()");
		return b;
	}
	
	/**
	 * 设置时间戳服务的证书，cert为null时清除设置
	 * @param cert
	 * @throws PkiException
	 */
	public void setTsaCert(Certificate cert) throws PkiException{
		logger.debug("Enter setCertReq(Certificate cert),hTimeStamp={}", new Long(hTimeStamp));
		if (cert != null)
			cert.log(logger);
		// A null certificate is sent as handle 0, which the method doc describes as clearing the
		// setting.
		setTSACert(hTimeStamp,cert == null ? 0 : cert.hCert);
		logger.debug("Leave setCertReq(Certificate cert)");
	}
	
	/**
	 * 获取时间戳的签名数据
	 * @return 签名数据对象，若无签名数据或创建失败则返回null
	 * @throws PkiException 
	 */
	public SignedData getSignedData() throws PkiException {
		logger.debug("Enter getSignedData(),hTimeStamp={}", new Long(hTimeStamp));
		// A zero handle means there is no signed data to return, reported as null rather than an
		// exception.
		long hSignedData = getSignedData(hTimeStamp);
		if (hSignedData == 0){
			logger.debug("Leave getSignedData(),return null");
			return null;
		}
		try{
			// On success the SignedData wraps the handle and the caller becomes responsible for
			// freeing it.
			SignedData signedData = new SignedData(hSignedData);
			
			logger.debug("Leave getSignedData(),return {}", new Long(hSignedData));
			hSignedData = 0;
			return signedData;
		}catch(Exception e){
			logger.error("catch getSignedData() exception", e);
			logger.debug("Leave getSignedData(),return null");
			return null;
		}
	}
	
	/**
	 * 时间戳时间误差值，该属性通过时间戳中获取。
	 * @return 时间戳误差值中的秒
	 */
	public int getAccuracySeconds() throws PkiException{
		logger.debug("Enter getAccuracySeconds(),hTimeStamp={}", new Long(hTimeStamp));
		// Read live from the handle on every call rather than cached, so these accuracy getters
		// need a handle that has not been freed.
		int second = getAccuracySeconds(hTimeStamp);
		logger.debug("Leave getAccuracySeconds(),return {}", new Integer(second));
		return second;
	}
	
	/**
	 * 时间戳时间误差值，该属性通过时间戳中获取。
	 * @return 时间戳误差值中的毫秒
	 */
	public int getAccuracyMillis() throws PkiException{
		logger.debug("Enter getAccuracyMillis(),hTimeStamp={}", new Long(hTimeStamp));
		int millis = getAccuracyMillis(hTimeStamp);
		logger.debug("Leave getAccuracyMillis(),return {}", new Integer(millis));
		return millis;
	}
	
	/**
	 * 时间戳时间误差值，该属性通过时间戳中获取。
	 * @return 时间戳误差值中的微秒
	 * @throws PkiException
	 */
	public int getAccuracyMicros() throws PkiException{
		logger.debug("Enter getAccuracyMicros(),hTimeStamp={}", new Long(hTimeStamp));
		int micros = getAccuracyMicros(hTimeStamp);
		logger.debug("Leave getAccuracyMicros(),return {}", new Integer(micros));
		return micros;
	}
	
	/**
	 * 添加时间戳证书，这是全局性的添加
	 * @param cert 要添加的证书
	 * @throws PkiException
	 */
	public static void addTsaCert(Certificate cert) throws PkiException{
		Logger logger = LoggerFactory.getLogger(TimeStamp.class);
		logger.debug("Enter addTsaCert(Certificate cert)");
		if (cert != null)
			cert.log(logger);
		// No time-stamp handle is involved: the certificate goes to native state shared by every
		// TimeStamp, and null is sent as 0.
		addTSACert(cert == null ? 0 : cert.hCert);
		logger.debug("Leave addTsaCert(Certificate cert)");
	}
	
	/**
	 * 加载时间戳Token
	 * @param token
	 * @param offset
	 * @param len
	 * @return
	 * @throws PkiException
	 */
	public static TimeStamp getTimeStamp(byte[] token,int offset,int len) throws PkiException{
		Logger logger = LoggerFactory.getLogger(TimeStamp.class);
		logger.debug("Enter getTimeStamp(byte[] data,int offset,int length),offset={},length={}", new Integer(offset), new Integer(len));
		TimeStamp timestampObj;
		// Loads the token bytes into a new native handle; 0 means loading failed and there is
		// nothing to free.
		long hTimeStamp = getTimeStampHandle(token,offset,len);
		if (hTimeStamp == 0){
			logger.debug("Leave getTimeStamp(byte[] data,int offset,int length),getTimeStampHandle=0");
			throw new JniException("get timestamp fail");
		}
		try{
			// On success the new object owns the handle and its free() releases it; on failure it
			// is freed here.
			timestampObj = new TimeStamp(hTimeStamp);
		}catch(PkiException e){
			freeTimeStamp(hTimeStamp);
			logger.debug("Leave getTimeStamp(byte[] data,int offset,int length),throw exception", e);
			throw e;
		}
		logger.debug("Leave getTimeStamp(byte[] data,int offset,int length),hTimeStamp={}", new Long(hTimeStamp));
		return timestampObj;
	}
	
	public static TimeStamp getTimeStamp(byte[] token) throws PkiException{
		// Covers the whole array; a null token throws NullPointerException.
		return getTimeStamp(token, 0, token.length);
	}
	
	public static TimeStamp verifyTimeStamp(byte[] message, int offset, int len, byte[] token, int tokenOffset, int tokenLen) throws PkiException{
		Logger logger = LoggerFactory.getLogger(TimeStamp.class);
		logger.debug("Enter verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),offset={},length={},tokenOffset={},tokenLen={}", new Object[]{new Integer(offset), new Integer(len)
				,new Integer(tokenOffset), new Integer(tokenLen)});
		TimeStamp timestampObj;
		// Checks the token against the given message bytes in native code; 0 means the check
		// failed.
		long hTimeStamp = verifyTimeStampHandle(message,offset,len,token,tokenOffset,tokenLen);
		if (hTimeStamp == 0){
			logger.debug("Leave verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),verifyTimeStampHandle=0");
			throw new JniException("verify timestamp fail");
		}
		try{
			timestampObj = new TimeStamp(hTimeStamp);
		}catch(PkiException e){
			freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),throw exception", e);
			throw e;
		}
		logger.debug("Leave verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),hTimeStamp={}", new Long(hTimeStamp));
		return timestampObj;
	}
	
	public static TimeStamp verifyTimeStamp(byte[] message, byte[] token) throws PkiException{
		// Covers both whole arrays; a null message or token throws NullPointerException.
		return verifyTimeStamp(message, 0, message.length, token, 0, token.length);
	}
	
	/**
	 * Releases native resources when the owner never called free(); after an explicit free() the
	 * zeroed handle makes this do nothing.
	 */
	protected void finalize() throws Throwable {
		try{
			synchronized(this){
				free();		
			}
		}finally{
			super.finalize();
		}
	}
}
