/*
 * Wraps a native Base64 codec from the BelrerixJCrypto JNI library. An instance owns one native
 * encoder or decoder handle, made in the constructor. Callers feed it chunks through update,
 * collect the remaining output with doFinal, and release the handle with free; finalize also calls
 * free as a fallback. The static encode and decode methods convert a whole buffer in one native
 * call, moving between raw bytes and ASCII text. decodeToStream hands an input stream's buffer to
 * native code and returns the decoded bytes as a new in-memory stream.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Base64 implements Freeable {
	static {
		// The library must be loaded before any native method below is invoked, so it is loaded
		// when the class is first used.
		System.loadLibrary("BelrerixJCrypto");
	}
	
	/**
	  编码标志：编码输出时不分行
	*/
	public static final int ENCODE_NO_NL = 0x00001;

	/**
	  解码标志：严格解码
	*/
	public static final int DECODE_STRICT = 0x00002;
	
	private final Logger logger = LoggerFactory.getLogger(Base64.class);    
  
	/*
	  参数：
		enc				TRUE则创建编码器，否则创建解码器
		flag			ENCODE_NO_NL、DECODE_STRICT的“或”组合
	*/
	private static native long newBase64(boolean enc,int flag);
	
	private static native void freeBase64(long hBase64);
	private static native byte[] update(long hBase64,byte[] data,int offset,int length);
	private static native byte[] doFinal(long hBase64);

	private static native long decodeToStream(int flag,long hInputStream);
	private static native byte[] base64(boolean enc,int flag,byte[] data,int offset,int length);
	
	/**
	 * Native codec handle; zero means none or already released, and free resets it to zero.
	 */
	private long hBase64;
	
	/*
		base64编码时释放编码器，base64解码时释放解码器
	*/
	public void free()
	{
		logger.debug("Enter free()");
		// The guard makes repeated free calls, such as an explicit free followed by finalize,
		// release the handle only once.
		if(hBase64 != 0)
		{
			logger.debug("hBase64={}",new Long(hBase64));
			freeBase64(hBase64);
			hBase64 = 0;
		}
		logger.debug("Leave free()");
	}

	public Base64(boolean enc,int flag) throws PkiException {
		logger.debug("Enter Base64(boolean enc,int flag),enc={},flag={}",enc?"true":"false",new Integer(flag));	
		hBase64 = newBase64(enc,flag);
		// A zero handle is the native signal that creation failed, so no object is left holding an
		// unusable handle.
		if(hBase64 == 0)
		{	
			logger.debug("Leave Base64(boolean enc,int flag),newBase64 return null");			
			throw new PkiException("New Base64 Fail");
		}
		logger.debug("Leave Base64(boolean enc,int flag),hBase64={}",new Long(hBase64));
	}
	/**
	 	base64编码时，输入原始数据进行编码
		base64解码时，输入base64数据进行解码，返回解码后的原始数据
	*/
	public byte[] update(byte[] data,int offset,int length) throws PkiException {
		logger.debug("Enter update(byte[] data,int offset,int length),hBase64={},offest={},length={}",
			new Object[]{new Long(hBase64),new Integer(offset),new Integer(length)});	
		// Output may come from earlier input as well as from this chunk, so the pieces returned
		// across calls, plus doFinal, make up the full result.
		byte[] out = update(hBase64,data,offset,length);
		logger.debug("Level update(byte[] data,int offset,int length)");
		return out;
	}

	public byte[] update(byte[] data) throws PkiException {
		// Covers the whole array; a null array throws NullPointerException when its length is
		// read.
		return update(data,0,data.length);
	}


	/*
		结束编码或解码，返回剩余的输出
	*/
	public byte[] doFinal() throws PkiException {
		logger.debug("Enter doFinal(),hBase64={}",new Long(hBase64));		
		byte[] out = doFinal(hBase64);
		logger.debug("Level doFinal()");
		return out;
	}

	
	/*
		base64 encoding
	*/
	public static String encode(int flag,byte[] data,int offset,int length) throws PkiException {
		Logger logger = LoggerFactory.getLogger(Base64.class);
		logger.debug("Enter encode(int flag,byte[] data,int offset,int length),flag={},offset={},length={}",
			new Object[]{new Integer(flag),new Integer(offset),new Integer(length)});
		byte[] buf = base64(true,flag,data,offset,length);
		try{
			// Base64 output is pure ASCII, so the native bytes map one-to-one to characters.
			String str = new String(buf,"ASCII");
			logger.debug("Level encode(int flag,byte[] data,int offset,int length)");
			return str;
		}catch(Exception e){
			logger.debug("Level encode(int flag,byte[] data,int offset,int length),fail");
			throw new PkiException("Base64 Encode Fail");	
		}
	}

	public static String encode(int flag,byte[] data) throws PkiException{		
		return encode(flag,data,0,data.length);
	}


	/*
		base64 decoding
	*/
	public static byte[] decode(int flag,String b64str) throws PkiException {
		Logger logger = LoggerFactory.getLogger(Base64.class);
		logger.debug("Enter decode(int flag,String b64str),flag={}",new Integer(flag));
		byte[] b64octs;
		try{
			// The string is turned back into ASCII octets before native decoding; the native call
			// then decodes the whole array in one step.
			b64octs = b64str.getBytes("ASCII");
		}catch(Exception e){
			logger.debug("Level decode(int flag,String b64str),fail，bad base64 string");
			throw new PkiException("Base64 Decode Fail");
		}		
		byte[] data = base64(false,flag,b64octs,0,b64octs.length);
		logger.debug("Level decode(int flag,String b64str)");
		return data;
	}

      /*
              base64 decode a InputStream base64 string to a InputStream binary data.
	*/
	public static InputStream decodeToStream(int flag,InputStream in)
		throws PkiException, IOException
	{
		MemoryInputStream mem = new MemoryInputStream(in);
		// buffer stays 0 if the native call throws, so the finally block then frees nothing.
		long buffer = 0;
		try{
		  buffer = decodeToStream(flag,mem.buffer());
		  return new MemoryInputStream(buffer);
		}finally{
			// Runs on both success and failure: the native result is freed once the returned
			// stream has been built from it, and the intermediate stream is always closed.
			if(buffer != 0) Util.freeBuffer(buffer);
			mem.close();
		}
	}

      protected void finalize() throws Throwable {
        try{
          // The lock on this keeps finalize's free from running at the same time as another
          // synchronized use of the object.
          synchronized(this) {
            free();
          }
        }finally{
          super.finalize();
        }
      }
};
