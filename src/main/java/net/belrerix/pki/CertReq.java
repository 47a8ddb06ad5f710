/*
 * Wraps a native certificate request object through a handle that is either decoded from bytes or
 * created empty. Subject fields and other properties are read and written through a small set of
 * native getters and setters, keyed by the private integer attribute IDs. Strings go out as UTF-8,
 * and multi-valued OU and CN go out as blocks of zero-terminated strings. A request is normally
 * filled in and then signed, either with a key pair (plain or RSA-PSS) or through a callback
 * object. It can then be DER-encoded, or checked with verify. free releases the handle, and
 * finalize calls it as a fallback.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertReq implements Freeable {
	static {
		System.loadLibrary("BelrerixJCrypto");
	}
	
	/**
	 * Logger per instance; the static methods and helpers in this class use only this one, and
	 * every public call logs entry and exit at debug level.
	 */
	private final Logger logger = LoggerFactory.getLogger(CertReq.class);
	
	private static native long decodeCertReq(byte[] data,int offset,int length);
	private static native long newCertReq();
	private static native void freeCertReq(long hCertReq);
	private static native int getIntegerAttribute(long hCertReq,int id);
	private static native long getPublicKey(long hCertReq);
	private static native void setStringAttribute(long hCertReq,int id,byte[] data);
	private static native byte[] sign(long hCertReq,long hKeyPair,int algo);
	private static native byte[] getStringAttribute(long hCertReq,int id);
	private static native boolean verify(long hCertReq);	
	private static native void setSubjectEncode(long hCertReq,byte[] data);
	private static native byte[] getSubjectEncode(long hCertReq);
	private static native byte[] getEncode(long hCertReq);
	private static native void addAttribute(long hCertReq,byte[] type,byte[] value);
	private static native String getAttributeType(long hCertReq,int index);
	private static native byte[] getAttributeValue(long hCertReq,int index);	
	private static native byte[] rsaPssSign(long hCertReq,long hKeyPair,int hashAlgo,int mgfAlgo,int saltLen);
	private static native byte[] signCallback(long hCertReq,ICertReqSignHash signObj,byte[] spki,int algo,Object extOption);


	/**
	 * Native request handle; zero means released, and every native call below receives this value
	 * as-is.
	 */
	private long hCertReq = 0;

	/**
	 * These IDs tell the native getters and setters which field to read or write, so their values
	 * must match what the native side expects.
	 */
	private final static int ATTRIBUTE_VERSION = 1;
	private final static int ATTRIBUTE_SIGNALGO = 2;
	private final static int ATTRIBUTE_SUBJECT = 3;
	/**
	 * Used by setSubject(true, value) in place of ATTRIBUTE_SUBJECT.
	 */
	private final static int ATTRIBUTE_SUBJECT_REVERSE = 4;

	// 以下是Subject的属性

	private final static int ATTRIBUTE_SUBJECT_C = 5;
	private final static int ATTRIBUTE_SUBJECT_ST = 6;
	private final static int ATTRIBUTE_SUBJECT_L = 7;
	private final static int ATTRIBUTE_SUBJECT_O = 8;
	private final static int ATTRIBUTE_SUBJECT_OU = 9;
	private final static int ATTRIBUTE_SUBJECT_CN = 10;
	private final static int ATTRIBUTE_SUBJECT_EMAIL = 11;
	//多个OU
	private final static int ATTRIBUTE_SUBJECT_MULTI_OU = 12;
	//多个CN
	private final static int ATTRIBUTE_SUBJECT_MULTI_CN = 13;
	
	/**
	 * Written by setSubjectEncodeType.
	 */
	private final static int ATTRIBUTE_SUBJECT_ENCODE_PARAM = 14;

	// 以下是Attribute属性
	private final static int ATTRIBUTE_ATTRIBUTE_COUNT = 15;
	/**
	 * Read and written as a string by getSmimeCapabities and setSmimeCapabities.
	 */
	private final static int ATTRIBUTE_SMIMECAPABILITIES=16;
	

	/*
		decode a CertReq
	*/
	public CertReq(byte[] data,int offset,int length) throws PkiException {
		logger.debug("Enter CertReq(byte[] data,int offset,int length),offset={},length={}",
			new Integer(offset),new Integer(length));
		// Decodes length bytes starting at offset; a zero handle means the input could not be
		// decoded, and the constructor throws instead of leaving an empty object.
		hCertReq = decodeCertReq(data,offset,length);
		if(hCertReq == 0)
		{
			logger.debug("Leave CertReq(byte[] data,int offset,int length),decodeCertReq return null");
			throw new PkiException("Decode CertReq Fail");
		}	
		logger.debug("Leave CertReq(byte[] data,int offset,int length),hCertReq={}",new Long(hCertReq));		
	}
		
	/*
		Create a CertReq
	*/
	public CertReq() throws PkiException {
		logger.debug("Enter CertReq()");			
		hCertReq = newCertReq();
		if(hCertReq == 0)
		{	
			logger.debug("Leave CertReq(),newCertReq return null");			
			throw new PkiException("New CertReq Fail");
		}
		logger.debug("Leave CertReq(),hCertReq={}",new Long(hCertReq));		
	}


	/*
		decode a CertReq
	*/
	public CertReq(byte[] data) throws PkiException {
		// Decodes the whole array; a null array throws NullPointerException.
		this(data,0,data.length);
	}

	/*
		Free a CertReq
	*/
	public void free()
	{
		logger.debug("Enter free()");
		// The check makes free idempotent, so the later call from finalize does nothing after an
		// explicit free.
		if(hCertReq != 0)
		{
			logger.debug("hCertReq={}",new Long(hCertReq));
			freeCertReq(hCertReq);
			hCertReq = 0;
		}
		logger.debug("Leave free()");
	}
	
	public int getVersion() throws PkiException {
		logger.debug("Enter getVersion(),hCertReq={}",new Long(hCertReq));		
		int value = getIntegerAttribute(hCertReq,ATTRIBUTE_VERSION);
		logger.debug("Leave getVersion(),return {}",new Integer(value));		
		return value;
	}

	public int getSignAlgorithm() throws PkiException {
		logger.debug("Enter getSignAlgorithm(),hCertReq={}",new Long(hCertReq));		
		int value = getIntegerAttribute(hCertReq,ATTRIBUTE_SIGNALGO);
		logger.debug("Leave getSignAlgorithm(),return {}",new Integer(value));		
		return value;
	}

	public PublicKey getPublicKey()
	{
		logger.debug("Enter getPublicKey(),hCertReq={}",new Long(hCertReq));
		long hPublicKey = getPublicKey(hCertReq);
		// A zero handle means native code produced no key, and the method reports that as null
		// rather than throwing.
		if(hPublicKey == 0)
		{	
			logger.debug("Leave getPublicKey(),return null");
			return null;
		}
		try{
			PublicKey pubkey = new PublicKey(hPublicKey);
			logger.debug("Leave getPublicKey(),hPublicKey={}",new Long(hPublicKey));
			return pubkey;
		}catch(Exception e){
			logger.warn("getPublicKey() catch exception",e);	
			logger.debug("Leave getPublicKey(),return null");
			// If wrapping the handle in a PublicKey throws, the native key is freed here, so the
			// caller gets null and nothing leaks.
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}

      
	private void setStringAttribute(int id,String value) throws PkiException {
		try{
			// Sends the UTF-8 bytes with no terminating zero byte; a null value throws
			// NullPointerException.
			setStringAttribute(hCertReq,id,value.getBytes("UTF-8"));
		}catch(UnsupportedEncodingException e){
			throw new PkiException("UTF-8编码出错");		
		}
	}

	public void setSubject(String value) throws PkiException {
		logger.debug("Enter setSubject(String value),hCertReq={},value={}",new Long(hCertReq),value);
		setStringAttribute(ATTRIBUTE_SUBJECT,value);
		logger.debug("Leave setSubject(String value)");
	}

	public void setSubject(boolean reverse,String value) throws PkiException {
		logger.debug("Enter setSubject(boolean reverse,String value),hCertReq={},reverse={},value={}",new Object[]{new Long(hCertReq),Boolean.valueOf(reverse),value});
		// The flag only selects the attribute ID: ATTRIBUTE_SUBJECT_REVERSE when true,
		// ATTRIBUTE_SUBJECT otherwise.
		if(reverse) setStringAttribute(ATTRIBUTE_SUBJECT_REVERSE,value);
		else setStringAttribute(ATTRIBUTE_SUBJECT,value);
		logger.debug("Leave setSubject(String value)");
	}


	public void setC(String value) throws PkiException {
		logger.debug("Enter setC(String value),hCertReq={},value={}",new Long(hCertReq),value);
		setStringAttribute(ATTRIBUTE_SUBJECT_C,value);
		logger.debug("Leave setC(String value)");
	}

	public void setST(String value) throws PkiException {
		logger.debug("Enter setST(String value),hCertReq={},value={}",new Long(hCertReq),value);
		setStringAttribute(ATTRIBUTE_SUBJECT_ST,value);
		logger.debug("Leave setST(String value)");
	}

	public void setL(String value) throws PkiException {
		logger.debug("Enter setL(String value),hCertReq={},value={}",new Long(hCertReq),value);
		setStringAttribute(ATTRIBUTE_SUBJECT_L,value);
		logger.debug("Leave setL(String value)");
	}

	public void setO(String value) throws PkiException {
		logger.debug("Enter setO(String value),hCertReq={},value={}",new Long(hCertReq),value);
		setStringAttribute(ATTRIBUTE_SUBJECT_O,value);
		logger.debug("Leave setO(String value)");
	}

	public void setOU(String value) throws PkiException {
		logger.debug("Enter setOU(String value),hCertReq={},value={}",new Long(hCertReq),value);
		setStringAttribute(ATTRIBUTE_SUBJECT_OU,value);
		logger.debug("Leave setOU(String value)");
	}

	
	public void setOU(String[] value) throws PkiException {
		// Values are logged one per line only when debug is on; a null array is logged here but
		// then fails in setMultiStringAttribute when its length is read.
		if(logger.isDebugEnabled()){
			if(value != null) {
				logger.debug("Enter setOU(String[] value),hCertReq={},count={}",new Long(hCertReq),new Integer(value.length));
				for(int i = 0;i < value.length;i++)
				{
					logger.debug(value[i]);
				}
			}else{
				logger.debug("Enter setOU(String[] value),hCertReq={},value=null",new Long(hCertReq));
			}
		}
		setMultiStringAttribute(ATTRIBUTE_SUBJECT_MULTI_OU,value);
		logger.debug("Leave setOU(String[] value)");		
	}	
	

	public void setCN(String value) throws PkiException {
		logger.debug("Enter setCN(String value),hCertReq={},value={}",new Long(hCertReq),value);
		setStringAttribute(ATTRIBUTE_SUBJECT_CN,value);
		logger.debug("Leave setCN(String value)");
	}

		
	public void setCN(String[] value) throws PkiException {
		if(logger.isDebugEnabled()){
			if(value != null) {
				logger.debug("Enter setCN(String[] value),hCertReq={},count={}",new Long(hCertReq),new Integer(value.length));
				for(int i = 0;i < value.length;i++)
				{
					logger.debug(value[i]);
				}
			}else{
				logger.debug("Enter setCN(String[] value),hCertReq={},value=null",new Long(hCertReq));
			}
		}
		setMultiStringAttribute(ATTRIBUTE_SUBJECT_MULTI_CN,value);				
		logger.debug("Leave setCN(String[] value)");				
	}

	public void setEmail(String value) throws PkiException {
		logger.debug("Enter setEmail(String value),hCertReq={},value={}",new Long(hCertReq),value);
		setStringAttribute(ATTRIBUTE_SUBJECT_EMAIL,value);
		logger.debug("Leave setEmail(String value)");
	}

	
	/*
		将多个值以UTF-8编码、逆序写入，每个值以0结尾，整体再以0结尾
	*/
	private void setMultiStringAttribute(int id,String[] value) throws PkiException {
		// An empty array is rejected; with no values the block would hold only the closing zero.
		if(value.length == 0) throw new PkiException("空属性数组");
		try{
			int length = 0;
			for(int i = 0;i < value.length;i++)
			{
				// Six bytes per char is above the UTF-8 size of any Java char, so the buffer never
				// overflows. For example, ["ab","c"] reserves 13 + 7 + 1 = 21 bytes. Only 6 of
				// them are written: c, 0, a, b, 0, 0. The rest stay zero, and the native side
				// receives all 21 bytes.
				length += value[i].length()*6+1;
			}
			length++;
			byte[] data = new byte[length];
			int pos = 0;
			// Walks the array from its last element to its first, so the native side receives the
			// values in reverse order.
			for(int i = value.length-1;i >= 0;i--)
			{
				byte[] str = value[i].getBytes("UTF-8");
				for(int j = 0;j < str.length;j++)
				{
					data[pos++] = str[j];
				}						
				data[pos++] = 0;
			}
			// The extra zero after the last terminated value marks the end of the list.
			data[pos++] = 0;
			setStringAttribute(hCertReq,id,data);
		}catch(UnsupportedEncodingException e){
			throw new PkiException("UTF-8编码出错");		
		}
	}
	

	/*
		Sign Certificate Request（CertReq） with private key
	
		参数：
			keypair		密钥对
			algo		签名算法
	*/
	public byte[] sign(KeyPair keypair,int algo)
		throws PkiException {
		logger.debug("Enter sign(KeyPair keypair,int algo),hCertReq={},algo={}",new Long(hCertReq),new Integer(algo));			
		// keypair must not be null: only the logging is skipped for null, and the native call
		// below reads keypair.hKeyPair.
		if(keypair != null) keypair.log(logger);
		byte[] data = sign(hCertReq,keypair.hKeyPair,algo);
		logger.debug("Leave sign(KeyPair keypair,int algo)");		
		return data;
	}

	
	
	public byte[] sign(KeyPair keypair,RSAPSSParam pssParam)
		throws PkiException {
		logger.debug("Enter sign(KeyPair keypair,RSAPSSParam pssParam),hCertReq={}",new Long(hCertReq));			
		if(keypair != null) keypair.log(logger);		
		// The RSA-PSS hash, MGF and salt length are unpacked here and passed to a separate native
		// signer, rather than as a single algorithm code.
		int hashAlgo = pssParam.getHashAlgo();
		int mgfAlgo = pssParam.getMGFAlgo();
		int saltLen = pssParam.getSaltLen();
		if(logger.isDebugEnabled())
		 logger.debug("hashAlgo={},mgfAlgo={},saltLen={}",
		 	new Object[]{new Integer(hashAlgo),new Integer(mgfAlgo),new Integer(saltLen)});
		byte[] data = rsaPssSign(hCertReq,keypair.hKeyPair,hashAlgo,mgfAlgo,saltLen);
		logger.debug("Leave sign(KeyPair keypair,RSAPSSParam pssParam)");		
		return data;
	}
	

	/*
		Sign Certificate Request（CertReq） with a signing callback
	
		参数：
			signObj				签名回调对象
			subjectPublicKeyInfo		SubjectPublicKeyInfo数据
			algo				签名算法
			extOption			签名所需的额外参数
	*/
	public byte[] sign(ICertReqSignHash signObj,byte[] subjectPublicKeyInfo,
		int algo,Object extOption) throws PkiException { 	
		logger.debug("Enter sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param),algo={}",new Integer(algo));
		// Native code calls back into signObj to sign; subjectPublicKeyInfo gives the public key to
		// place in the request, since no key pair is supplied here.
		byte[] data = signCallback(hCertReq,signObj,subjectPublicKeyInfo,algo,extOption);
		logger.debug("Leave sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param)");			
                return data;
	}

	public byte[] sign(ICertReqSignHash signObj,byte[] subjectPublicKeyInfo,
		int algo) throws PkiException {
		// Same as the four-argument overload, with no extra option passed to the callback.
		return sign(signObj,subjectPublicKeyInfo,algo,null);
	}

	/*
		取字符串属性，截至第一个0字节，失败时返回null
	*/
	private String getStringAttribute(int id)
	{
		try{
			byte[] data = getStringAttribute(hCertReq,id);
			// Counts bytes up to the first zero, or to the end if there is none. For example,
			// bytes 'A','B',0,'C' give length 2 and the string "AB". Any exception, including a
			// null array from native code, yields null.
			int length = 0;
			for(int i = 0;i < data.length;i++)
			{
				if(data[i] == 0) break;
				length++;
			}
			return new String(data,0,length,"UTF-8");
		}catch(Exception e){
			return null;
		}	
	}	
	
	public String getSubject() {	
		logger.debug("Enter getSubject(),hCertReq={}",new Long(hCertReq));
		String value = getStringAttribute(ATTRIBUTE_SUBJECT);
		logger.debug("Leave getSubject()");
		return value;
	}

	public String getC() {	
		logger.debug("Enter getC(),hCertReq={}",new Long(hCertReq));
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_C);
		logger.debug("Leave getC()");
		return value;
	}

	public String getST() {	
		logger.debug("Enter getST(),hCertReq={}",new Long(hCertReq));
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_ST);
		logger.debug("Leave getST()");
		return value;
	}

	public String getL() {	
		logger.debug("Enter getL(),hCertReq={}",new Long(hCertReq));
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_L);
		logger.debug("Leave getL()");
		return value;
	}

	public String getO() {	
		logger.debug("Enter getO(),hCertReq={}",new Long(hCertReq));
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_O);
		logger.debug("Leave getO()");
		return value;
	}

	public String getOU() {	
		logger.debug("Enter getOU(),hCertReq={}",new Long(hCertReq));
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_OU);
		logger.debug("Leave getOU()");
		return value;
	}
	
	public String getCN() {	
		logger.debug("Enter getCN(),hCertReq={}",new Long(hCertReq));
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_CN);
		logger.debug("Leave getCN()");
		return value;
	}




	public String getEmail() {	
		logger.debug("Enter getEmail(),hCertReq={}",new Long(hCertReq));
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_EMAIL);
		logger.debug("Leave getEmail()");
		return value;
	}
	
	private String[] getMultipleValueAttribute(int id) throws PkiException {
		// Passes the raw native bytes, without cutting at the first zero, to
		// Certificate.getMultipleValueAttribute for splitting.
		byte[] data = getStringAttribute(hCertReq,id);
		return Certificate.getMultipleValueAttribute(data);
	}
	
	public String[] getMultipleOU() throws PkiException 
	{
		logger.debug("Enter getMultipleOU(),hCertReq={}",new Long(hCertReq));			
		// Reads the same attribute ID as getOU, but keeps every value instead of the text before
		// the first zero.
		String [] value = getMultipleValueAttribute(ATTRIBUTE_SUBJECT_OU);
		// Both branches return the same array; the debug branch also logs the count and each
		// value.
		if(logger.isDebugEnabled())
		{
			logger.debug("Leave getMultipleOU(),Count={}",new Integer(value.length));
			for(int i = 0;i < value.length;i++)
			{
				logger.debug(value[i]);
			}
			return value;
		}else{
			return value;
		}
	}
		
	public String[] getMultipleCN() throws PkiException {
		logger.debug("Enter getMultipleCN(),hCertReq={}",new Long(hCertReq));					
		// Reads the same attribute ID as getCN, but returns every value.
		String [] value = getMultipleValueAttribute(ATTRIBUTE_SUBJECT_CN);
		if(logger.isDebugEnabled())
		{
			logger.debug("Leave getMultipleCN(),Count={}",new Integer(value.length));
			for(int i = 0;i < value.length;i++)
			{
				logger.debug(value[i]);
			}
			return value;
		}else{
			return value;
		}
	}

	/*
		Verify Certificate Request（CertReq）
		返回：
			返回TRUE表示签名有效或FALSE表示签名无效
	*/
	
	public boolean verify() {
		logger.debug("Enter verify(),hCertReq={}",new Long(hCertReq));
		// Checks the request's own signature natively, so no key is passed in; the result is
		// returned as-is, with no exception thrown for an invalid signature.
		boolean b = verify(hCertReq);
		logger.debug("Leave verify(),return {}",new Boolean(b));
		return b;
	}

	
	/*
		set subject encode data
	*/
	public void setSubjectEncode(byte[] value)
		throws PkiException {
		logger.debug("Enter setSubjectEncode(byte[] value),hCertReq={}",new Long(hCertReq));					
		setSubjectEncode(hCertReq,value);
		logger.debug("Leave setSubjectEncode(byte[] value)");		
	}

      
	/*
		get subject encode data
	*/
	public byte[] getSubjectEncode()
		throws PkiException {
		logger.debug("Enter getSubjectEncode(),hCertReq={}",new Long(hCertReq));					
		byte[] data = getSubjectEncode(hCertReq);
		logger.debug("Leave getSubjectEncode()");		
		return data;
	}

	/*
		encode a CertReq
	*/
	public byte[] derEncode()
		throws PkiException
	{
		logger.debug("Enter derEncode(),hCertReq={}",new Long(hCertReq));					
		// Returns the request's encoded bytes from native code; call it after signing if the
		// encoding should include the signature.
		byte[] data = getEncode(hCertReq);
		logger.debug("Leave derEncode()");		
		return data;

	}
	
	
	/*
		get attribute count
	*/
	public int getAttributeCount() throws PkiException {
		// Read through the same integer getter as version and signature algorithm; the count is
		// what bounds the index passed to getAttributeType and getAttributeValue.
		return getIntegerAttribute(hCertReq,ATTRIBUTE_ATTRIBUTE_COUNT);
	}
	

      
	/*
		设置SubjectEncode类型
	*/
	public void setSubjectEncodeType(String value) throws PkiException { 
		// Stored as a UTF-8 string under its own attribute ID, through the same path as the
		// subject fields.
		setStringAttribute(ATTRIBUTE_SUBJECT_ENCODE_PARAM,value);
	}
      
      
	/*
		add attribute
	*/
	public void addAttribute(String type,byte[] value) throws PkiException
	{
		byte[] typeOcts;
		try{
			// The type is sent as UTF-8 bytes, while value goes to native code unchanged; a null
			// type throws NullPointerException.
			typeOcts = type.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			throw new PkiException("UTF-8编码出错");		
		}	
		addAttribute(hCertReq,typeOcts,value);
	}

	public String getAttributeType(int index) throws PkiException {
		return getAttributeType(hCertReq,index);
	}

	public byte[] getAttributeValue(int index) throws PkiException {
		return getAttributeValue(hCertReq,index);
	}

	public String getSmimeCapabities()
	{
		logger.debug("Enter getSmimeCapabities(),hCertReq={}",new Long(hCertReq));
		String value = getStringAttribute(ATTRIBUTE_SMIMECAPABILITIES);
		logger.debug("Leave getSmimeCapabities()");
		return value;
	}
      
	public void setSmimeCapabities(String value) throws PkiException
	{
		logger.debug("Enter setSmimeCapabities(String value),hCertReq={},value={}",new Long(hCertReq),value);      
		setStringAttribute(ATTRIBUTE_SMIMECAPABILITIES,value);
		logger.debug("Leave setSmimeCapabities(String value)");
	}

      protected void finalize() throws Throwable {
        try{
          // Locks on this so that finalize's free does not overlap another synchronized use, then
          // always chains to the superclass finalizer.
          synchronized(this) {
            free();
          }
        }finally{
          super.finalize();
        }
      }
}
