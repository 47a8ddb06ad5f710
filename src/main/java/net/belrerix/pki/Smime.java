/*
 * Wraps an S/MIME entity held in native code behind the long handle hSmime. Callers can build an
 * entity empty by type, parse one from bytes, a String or a stream, or create an attachment, then
 * edit its headers, body, boundary and children, encode it, and sign, encrypt, verify or decrypt
 * it. Public methods turn Strings into ASCII (file names into UTF-8) byte arrays, call a matching
 * private native method with hSmime, and convert the results back; a zero handle from native code
 * becomes a PkiException or a null return. No Java line here sets hSignedData or hEnvelopedData to
 * a nonzero value, so they are filled only by native code, and getSignedData and getEnvelopedData
 * each hand one over once. Each instance owns its handles until free(); free() zeroes each one, so
 * repeated calls and the finalize fallback release nothing twice, and free() must be the last call
 * made on the instance.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * S/Mime 内容 。
 * <p>
 * 用来构造、解析 S/Mime 内容。
 * <p>
 * 该类实例必须调用 free() 来释放资源，否则将造成严重的资源泄漏。
 * 
 */
public final class Smime implements Freeable {
	static {
		// Runs once when the class is initialised. If the library cannot be loaded,
		// System.loadLibrary throws UnsatisfiedLinkError, and none of the native methods below can
		// be used.
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * Returns a new entity handle for a MIME_TYPE_* value, or 0 on failure; the int constructor
	 * turns 0 into a PkiException.
	 */
	private static native long newMime(int type);

	private static native void freeMime(long hSmime);

	/**
	 * Parses len bytes starting at data[off] and returns a handle, or 0 when parsing fails.
	 */
	private static native long decodeMime(byte[] data, int off, int len);

	/**
	 * Same job as decodeMime, but it reads from a buffer handle obtained from
	 * MemoryInputStream.buffer() rather than from a Java array.
	 */
	private static native long decodeMimeFromBuffer(long hBuffer);

	/**
	 * Both addHeader natives take an insertion index. This one takes a whole raw header line,
	 * while the next takes name, value and an optional parameter array, which may be null. The
	 * public wrappers pass Integer.MAX_VALUE when the caller gives no position.
	 */
	private static native void addHeader(long hSmime, int index, byte[] header);

	private static native void addHeader(long hSmime, int index, byte[] name,
			byte[] value, byte[][] param);

	private static native void setBody(long hSmime, byte[] body);

	/**
	 * The name starts with an upper-case S, unlike its wrapper setBoundary. JNI binds native
	 * methods by name, so renaming this declaration alone would break its link to the library.
	 */
	private static native void SetBoundary(long hSmime, byte[] boundary);

	private static native void addSubEntity(long hSmimeParent, long hSmimeChild);

	/**
	 * encode returns the encoding as a Java array. encodeToBuffer returns a native buffer handle
	 * instead, which encodeToStream must release.
	 */
	private static native byte[] encode(long hSmime);

	/**
	 * Returns a handle to a new signed entity, or 0 on failure; sign(SignedData, boolean) wraps it
	 * in a separate Smime.
	 */
	private static native long sign(long hSmime, long signedDataHandle,
			boolean isDetach);

	private static native long encrypt(long hSmime, long envelopedDataHandle);

	private static native int getType(long hSmime);

	private static native byte[][] getHeaderString(long hSmime);

	private static native int getHeaderCount(long hSmime);

	private static native void deleteHeader(long hSmime, int index);

	private static native byte[] getBody(long hSmime);

	private static native byte[] getBoundary(long hSmime);

	private static native long[] getSubEntity(long hSmime);

	/**
	 * Unlike most natives here, isSign, both verify natives and both decrypt natives are instance
	 * methods. The native side therefore receives this object and can reach its fields, such as
	 * hSignedData and hEnvelopedData.
	 */
	private native boolean isSign(long hSmime);

	private native byte[] verify(long hSmime, long hCert);

	private static native boolean isEncrypt(long hSmime);

	private native byte[] decrypt(long hSmime, long hDevice, long hCert);

	private static native byte[] getHeaderName(long hSmime, int index);

	private static native byte[] getHeaderValue(long hSmime, int index);

	private static native byte[][] getHeaderParam(long hSmime, int index);

	private static native byte[] decodeQuotedPrintable(byte[] encodeData);

	private static native byte[] encodeMimeHeaderExts(byte[] charset,
			int encode, byte[] data, int off, int len);

	private static native byte[] decodeMimeHeaderExts(byte[] str);

	private static native byte[] decodeMimeHeaderExtsCharset(byte[] str);

	private static native int decodeMimeHeaderExtsEncode(byte[] str);

	private static native byte[] encodeQuotedPrintableToByteArray(byte[] buf,
			int offset, int len);

	/**
	 * encode is 1 for binary and 0 for text content. contentType and charset may be null. The
	 * content-less factory passes a null buf with offset and len 0.
	 */
	private static native long newAttachment(int encode, byte[] contentType,
			byte[] charset, byte[] fileName, byte[] buf, int offset, int len);

	private static native long newAttachmentFromBuffer(int encode,
			byte[] contentType, byte[] charset, byte[] fileName, long hBuffer);

	/**
	 * Buffer-handle counterparts of setBody and getBody, used by the stream-based overloads.
	 */
	private static native void setBodyFromBuffer(long hSmime, long hBuffer);

	private static native long encodeToBuffer(long hSmime);

	private static native long getBodyToBuffer(long hSmime);

	private native byte[] decrypt(long hSmime, long hEnvelopedData);

	private native byte[] verifyBySignedDataHandle(long hSmime,
			long hSignedData);

	/*
	 * cur handle
	 */
	private long hSmime = 0;
	/*
	 * is detach sign
	 */
	private boolean isDetached = false;
	/*
	 * handle of enveloped data in this
	 */
	private long hEnvelopedData = 0;
	/*
	 * handle of signed data in this
	 */
	private long hSignedData = 0;

	/* hold Object Enveloped Data in this */
	private EnvelopedData envObj = null;

	/** Basic 类型 */
	static final public int MIME_TYPE_BASIC = 0;

	/** Multipart 类型 */
	static final public int MIME_TYPE_MULTIPART = 1;

	/** Message 类型 */
	static final public int MIME_TYPE_MESSAGE = 2;

	/** MIME 报头扩展编码方式: Q 编码 */
	static final public int MIME_HEADER_EXTS_ENCODE_Q = 1;

	/** MIME 报头扩展编码方式: B 编码 */
	static final public int MIME_HEADER_EXTS_ENCODE_B = 2;

	/**
	 * Per-instance logger. The static factories and codecs below create their own, since they run
	 * without an instance.
	 */
	private final Logger logger = LoggerFactory.getLogger(Smime.class);

	/**
	 * 构造一个 S/Mime 内容.
	 * 
	 * @param type
	 *            新建 S/Mime 实体的类型
	 * @throws PkiException
	 *             参数错误
	 * 
	 */
	public Smime(int type) throws PkiException {
		logger.debug("Enter Smime(int type),type={}", new Integer(type));

		// A zero handle is the native failure signal. Throwing here means no object with hSmime 0
		// escapes the constructor, and nothing needs freeing on this path.
		hSmime = newMime(type);
		if (hSmime == 0) {
			logger.debug("Leave Smime(int type),newMime=0");

			throw new PkiException("New Mime Fail");
		}

		logger.debug("Leave Smime(int type),hSmime={}", new Long(hSmime));
	}

	/**
	 * 从编码数据构造一个 S/Mime 内容.
	 * 
	 * @param encodeData
	 *            编码数据
	 * @throws PkiException
	 *             参数错误
	 * 
	 */
	public Smime(byte[] encodeData) throws PkiException {
		// Delegates with the whole array. A null encodeData throws NullPointerException here,
		// before any native call.
		this(encodeData, 0, encodeData.length);
	}

	/**
	 * 从编码数据构造一个 S/Mime 内容.
	 * 
	 * @param encodeData
	 *            编码数据
	 * @param off
	 *            已被解码数据的起始位置
	 * @param len
	 *            已被解码数据的长度
	 * @throws PkiException
	 *             参数错误
	 * 
	 */
	public Smime(byte[] encodeData, int off, int len) throws PkiException {
		logger
				.debug(
						"Enter Smime(byte[] data,int offset,int length),offset={},length={}",
						new Integer(off), new Integer(len));

		// Java makes no range check. off and len go straight to the native decoder, which reports
		// a failed parse by returning 0.
		hSmime = decodeMime(encodeData, off, len);
		if (hSmime == 0) {
			logger
					.debug("Leave Smime(byte[] data,int offset,int length),decodeMime fail");

			throw new PkiException("Decode Mime Fail");
		}

		logger.debug("Leave Smime(byte[] data,int offset,int length),hSmime={}",
				new Long(hSmime));
	}

	/**
	 * 从编码数据构造一个 S/Mime 内容.
	 * 
	 * @param encodeData
	 *            编码数据
	 * @throws PkiException
	 *             参数错误
	 * 
	 */
	public Smime(String encodeData) throws PkiException {
		logger.debug("Enter Smime(String str),str={}", encodeData);

		byte[] b = null;
		try {
			// getBytes with the name ASCII replaces characters outside US-ASCII with '?'.
			// UnsupportedEncodingException arises only if the charset name itself is unknown, so
			// non-ASCII input is altered rather than rejected.
			b = encodeData.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			logger
					.debug(
							"Leave Smime(String str),Bad str,not ascii encode",
							e);

			throw new PkiException("Bad str,not ascii encode");
		}

		// Decodes the full converted array. A 0 handle becomes a PkiException, as in the
		// byte-array constructor.
		hSmime = decodeMime(b, 0, b.length);
		if (hSmime == 0) {
			logger
					.debug("Leave Smime(String str),decodeMime fail");

			throw new PkiException("Decode Mime Fail");
		}

		logger.debug("Leave Smime(String str),hSmime={}",
				new Long(hSmime));
	}

	/**
	 * 从编码数据构造一个 S/Mime 内容.
	 * 
	 * @param encodeStream
	 *            用于提供编码数据
	 * @throws PkiException
	 *             参数错误
	 * @throws IOException
	 *             IO错误或读取数据错误
	 * 
	 */
	public Smime(InputStream encodeStream) throws PkiException, IOException {
		// MemoryInputStream is built from the caller's stream and exposes a buffer handle through
		// buffer(). The native parser reads that handle instead of a Java array.
		MemoryInputStream stream = new MemoryInputStream(encodeStream);
		try {
			hSmime = decodeMimeFromBuffer(stream.buffer());
			if (hSmime == 0) {
				logger
						.debug("Leave Smime(InputStream stream),decodeMimeFromBuffer fail");

				throw new PkiException("Decode Mime Fail");
			}
		} finally {
			// Closing in finally runs on both paths, so a failed parse still closes the wrapper;
			// the parsed entity lives on under hSmime.
			stream.close();
		}

		logger.debug("Leave Smime(InputStream stream),hSmime={}",
				new Long(hSmime));
	}

	/**
	 * Wraps a handle that native code has already produced (sign, encrypt, attachments,
	 * sub-entities) without checking it. The new object frees that handle in its own free().
	 */
	private Smime(long hSmime, boolean isDetached) {
		this.hSmime = hSmime;
		// isDetached is true only when sign(..., true) passes it here. An entity parsed by a
		// public constructor reports false from isDetachedSign whatever its content.
		this.isDetached = isDetached;
	}

	/**
	 * 根据参数构造 S/Mime 附件实体并返回该实体对象。
	 * 
	 * @param isBinary
	 *            true：二进制内容 false：文本内容
	 * @param contentType
	 *            附件的类型，可为NULL
	 * @param charset
	 *            字符集类型
	 * @param fileName
	 *            附件名称
	 * @param recordData
	 *            附件内容
	 * @param offset
	 *            从recordData[offset]开始取附件内容长度为fileLen的数据
	 * @param fileLen
	 *            保存附件的内容的长度
	 * @return S/Mime 附件实体对象，失败返回null。
	 */
	public static Smime newAttachment(boolean isBinary, String contentType,
			String charset, String fileName, byte[] recordData, int offset,
			int fileLen) {
		// A static method has no instance logger, so it obtains one by class.
		Logger logger = LoggerFactory.getLogger(Smime.class);

		try {
			logger
					.debug(
							"Enter newAttachment(boolean isBinary,String contentType,String charset,String fileName,byte[] fileContent,int offset,int fileLen),isBinary={},contentType={},charset={},fileName={},offset={},fileLen={}",
							new Object[] { new Boolean(isBinary),
									contentType, charset, fileName,
									new Integer(offset), new Integer(fileLen) });

			// contentType and charset are optional and reach native code as null when absent.
			// fileName is required and is encoded as UTF-8, unlike the ASCII fields. A null
			// fileName throws NullPointerException, which the catch below turns into a null
			// return.
			byte[] contentTypeOcts = null;
			if (contentType != null)
				contentTypeOcts = contentType.getBytes("ASCII");
			byte[] charsetOcts = null;
			if (charset != null)
				charsetOcts = charset.getBytes("ASCII");
			byte[] fileNameOcts = fileName.getBytes("UTF-8");

			// The native encode flag comes from isBinary: true gives 1, false gives 0.
			long smimeHandle = newAttachment(isBinary ? 1 : 0, contentTypeOcts,
					charsetOcts, fileNameOcts, recordData, offset, fileLen);
			// A 0 handle means the native side did not create the entity. This factory family
			// reports that as null rather than as an exception.
			if (smimeHandle == 0) {
				logger
						.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,byte[] fileContent,int offset,int fileLen),return null");

				return null;
			}

			// The returned object owns the handle, so the caller must call free() on it.
			Smime smime = new Smime(smimeHandle, false);
			logger
					.debug(
							"Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,byte[] fileContent,int offset,int fileLen),return {}",
							new Long(smimeHandle));

			return smime;
		}

		catch (Exception e) {
			// Any exception, such as NullPointerException from a null fileName, is logged at debug
			// level and swallowed. Callers see only null as the failure signal.
			logger.debug("newAttachment catch exception", e);
			logger
					.debug(
							"Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,byte[] fileContent,int offset,int fileLen),return null");

			return null;
		}
	}

	/**
	 * 默认以文本形式(即 isBinary = false)，根据参数构造 S/Mime 附件实体并返回该实体对象。
	 * 
	 * @param contentType
	 *            附件的类型，可为NULL
	 * @param charset
	 *            字符集类型
	 * @param fileName
	 *            附件名称
	 * @param recordData
	 *            附件内容
	 * @param offset
	 *            从recordData[offset]开始取附件内容长度为fileLen的数据
	 * @param fileLen
	 *            保存附件的内容的长度
	 * @return S/Mime 附件实体对象，失败返回null。
	 */
	public static Smime newAttachment(String contentType, String charset,
			String fileName, byte[] recordData, int offset, int fileLen) {
		// Text form: identical to passing isBinary false.
		return newAttachment(false, contentType, charset, fileName, recordData,
				offset, fileLen);
	}

	/**
	 * 本函数为便于使用，特作以下假设： recordData 为该附件的全部数据(即offset=0;fileLen=recordData.length);
	 * 根据参数构造 S/Mime 附件实体并返回该实体对象。
	 * 
	 * @param isBinary
	 *            true：二进制内容 false：文本内容
	 * @param contentType
	 *            附件的类型，可为NULL
	 * @param charset
	 *            字符集类型
	 * @param fileName
	 *            附件名称
	 * @param recordData
	 *            附件内容
	 * @return S/Mime 附件实体对象，失败返回null。
	 */
	public static Smime newAttachment(boolean isBinary, String contentType,
			String charset, String fileName, byte[] recordData) {
		// Whole-array form with offset 0 and length recordData.length. A null recordData throws
		// NullPointerException while the arguments are evaluated, outside the delegate's catch, so
		// it propagates instead of becoming null.
		return newAttachment(isBinary, contentType, charset, fileName,
				recordData, 0, recordData.length);
	}

	/**
	 * 默认以文本形式(即 isBinary = false)，本函数为便于使用，特作以下假设： recordData 为该附件的全部数据(即offset=0;fileLen=recordData.length);
	 * 根据参数构造 S/Mime 附件实体并返回该实体对象。
	 * 
	 * @param contentType
	 *            附件的类型，可为NULL
	 * @param charset
	 *            字符集类型
	 * @param fileName
	 *            附件名称
	 * @param recordData
	 *            附件内容
	 * @return S/Mime 附件实体对象，失败返回null。
	 */
	public static Smime newAttachment(String contentType, String charset,
			String fileName, byte[] recordData) {
		// Same whole-array expansion with isBinary false. A null recordData again throws before
		// the delegate's catch can apply.
		return newAttachment(false, contentType, charset, fileName, recordData,
				0, recordData.length);
	}

	/**
	 * 构造未指定附件内容的S/Mime附件实体并返回该实体对象;该对象只能调用getBodyToStream 方法来返回附件内容的内容流。
	 * 
	 * @param isBinary
	 *            true：二进制内容 false：文本内容
	 * @param contentType
	 *            附件的类型，可为NULL
	 * @param charset
	 *            字符集类型
	 * @param fileName
	 *            附件名称
	 * @return S/Mime 附件实体对象，失败返回null。
	 */
	public static Smime newAttachment(boolean isBinary, String contentType,
			String charset, String fileName) {
		Logger logger = LoggerFactory.getLogger(Smime.class);

		try {
			logger
					.debug(
							"Enter newAttachment(boolean isBinary,String contentType,String charset,String fileName),isBinary={},contentType={},charset={},fileName={}",
							new Object[] { new Boolean(isBinary),
									contentType, charset, fileName });

			byte[] contentTypeOcts = null;
			if (contentType != null)
				contentTypeOcts = contentType.getBytes("ASCII");
			byte[] charsetOcts = null;
			if (charset != null)
				charsetOcts = charset.getBytes("ASCII");
			byte[] fileNameOcts = fileName.getBytes("UTF-8");

			// Passes null content with offset 0 and length 0, so the entity carries headers only.
			// Its content is meant to be read through getBodyToStream, as the Javadoc notes.
			long smimeHandle = newAttachment(isBinary ? 1 : 0, contentTypeOcts,
					charsetOcts, fileNameOcts, null, 0, 0);
			if (smimeHandle == 0)
				return null;

			Smime smime = new Smime(smimeHandle, false);
			logger
					.debug(
							"Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName),return {}",
							new Long(smimeHandle));

			return smime;
		}

		catch (Exception e) {
			logger.debug("newAttachment catch exception", e);
			logger
					.debug(
							"Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName),return null");

			return null;
		}
	}

	/**
	 * 默认以文本形式(即 isBinary = false)，构造未指定附件内容的S/Mime附件实体并返回该实体对象;该对象只能调用getBodyToStream
	 * 方法来返回附件内容的内容流。
	 * 
	 * @param contentType
	 *            附件的类型，可为NULL
	 * @param charset
	 *            字符集类型
	 * @param fileName
	 *            附件名称
	 * @return S/Mime 附件实体对象，失败返回null。
	 */
	public static Smime newAttachment(String contentType, String charset,
			String fileName) {
		// Text form of the content-less factory.
		return newAttachment(false, contentType, charset, fileName);
	}

	/**
	 * 根据参数构造 S/Mime 附件实体并返回该实体对象。 该函数由于要从输入流参数中获得附件内容，对于内容较大的应用应尽量避免使用该函数；
	 * 若必须使用该函数，客户应保证递交过来的输入流中的内容不会占满内存空间。
	 * 
	 * @param isBinary
	 *            true：二进制内容 false：文本内容
	 * @param contentType
	 *            附件的类型，可为NULL
	 * @param charset
	 *            字符集类型
	 * @param fileName
	 *            附件名称
	 * @param recordDataStream
	 *            用于读取附件内容的输入流。
	 * @return S/Mime 附件实体对象，失败返回null。
	 */
	public static Smime newAttachment(boolean isBinary, String contentType,
			String charset, String fileName, InputStream recordDataStream) {
		Logger logger = LoggerFactory.getLogger(Smime.class);
		// Declared outside the try so the finally block can close it whether a conversion, the
		// read or the native call failed.
		MemoryInputStream stream = null;

		try {
			logger
					.debug(
							"Enter newAttachment(boolean isBinary,String contentType,String charset,String fileName,Inpustream stream),isBinary={},contentType={},charset={},fileName={}",
							new Object[] { new Boolean(isBinary),
									contentType, charset, fileName });

			byte[] contentTypeOcts = null;
			if (contentType != null)
				contentTypeOcts = contentType.getBytes("ASCII");
			byte[] charsetOcts = null;
			if (charset != null)
				charsetOcts = charset.getBytes("ASCII");
			byte[] fileNameOcts = fileName.getBytes("UTF-8");

			// Created after the name conversions, so a conversion failure leaves stream null and
			// the finally block skips closing it.
			stream = new MemoryInputStream(recordDataStream);

			// The attachment content comes from the buffer handle rather than a Java array; the
			// whole stream has been taken in before this call.
			long smimeHandle = newAttachmentFromBuffer(isBinary ? 1 : 0,
					contentTypeOcts, charsetOcts, fileNameOcts, stream.buffer());
			if (smimeHandle == 0) {
				logger
						.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,Inpustream stream),return null");

				return null;
			}

			Smime smime = new Smime(smimeHandle, false);
			logger
					.debug(
							"Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,Inpustream stream),return {}",
							new Long(smimeHandle));

			return smime;
		}

		catch (Exception e) {
			logger.debug("newAttachment catch exception", e);
			logger
					.debug(
							"Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,Inpustream stream),return null");

			return null;
		}

		finally {
			if (stream != null) {
				try {
					// Errors from close are ignored, so they cannot replace the attachment or the
					// null result already chosen.
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 默认以文本形式(即 isBinary = false)，根据参数构造 S/Mime 附件实体并返回该实体对象。
	 * 该函数由于要从输入流参数中获得附件内容，对于内容较大的应用应尽量避免使用该函数；
	 * <p>
	 * 若必须使用该函数，客户应保证递交过来的输入流中的内容不会占满内存空间。
	 * 
	 * @param contentType
	 *            附件的类型，可为NULL
	 * @param charset
	 *            字符集类型
	 * @param fileName
	 *            附件名称
	 * @param recordDataStream
	 *            用于读取附件内容的输入流。
	 * @return S/Mime 附件实体对象，失败返回null。
	 */
	public static Smime newAttachment(String contentType, String charset,
			String fileName, InputStream recordDataStream) {
		// Text form of the stream factory.
		return newAttachment(false, contentType, charset, fileName,
				recordDataStream);
	}

	/**
	 * 释放资源。函数必须调用，否则将产生严重的资源泄漏。
	 */
	@Override
	public void free() {
		logger.debug("Enter free()");

		// Each release is independent. A resource already handed out, whose field is therefore
		// zero, is skipped.
		if (hSmime != 0) {
			logger.debug("hSmime={}", new Long(hSmime));

			freeMime(hSmime);
			hSmime = 0;
		}

		if (envObj != null) {
			// Pairs with the addRef made when envObj was stored in decrypt(EnvelopedData), so this
			// drops this entity's reference.
			envObj.free();
			envObj = null;
		}

		if (hEnvelopedData != 0) {
			// Nonzero only if native code set it and getEnvelopedData never claimed it. A claimed
			// handle is zeroed there, so it is not released here as well.
			EnvelopedData.freeEnvelopedData(hEnvelopedData);
			hEnvelopedData = 0;
		}

		if (hSignedData != 0) {
			// Same rule as the enveloped-data handle: getSignedData zeroes the field when it hands
			// the handle to a SignedData.
			SignedData.freeSignedData(hSignedData);
			hSignedData = 0;
		}

		logger.debug("Leave free()");
	}

	/**
	 * 添加头信息到当前实体的指定位置。
	 * 
	 * @param index
	 *            指定报头在这些报头中的位置索引（从0开始）
	 * @param header
	 *            报头信息
	 * @throws PkiException
	 *             参数错误
	 */
	public void addHeader(int index, String header) throws PkiException {
		logger
				.debug(
						"Enter addHeader(int pos, String header),hSmime={},pos={},header={}",
						new Object[] { new Long(hSmime), new Integer(index),
								header });

		byte[] data = null;
		try {
			// Non-ASCII characters become '?' rather than raising the exception below.
			data = header.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad header,not ascii encode");
		}

		// The raw line goes to the native code as one byte array, not split into name and value.
		addHeader(hSmime, index, data);
		logger.debug("Leave addHeader(int pos, String header)");
	}

	/**
	 * 添加头信息到当前实体之后。
	 * 
	 * @param header
	 *            报头信息
	 * @throws PkiException
	 *             参数错误
	 */
	public void addHeader(String header) throws PkiException {
		// With no position given, Integer.MAX_VALUE is used as the index. It is the largest int,
		// so the header is requested after all existing ones, as the Javadoc states.
		addHeader(Integer.MAX_VALUE, header);
	}

	/**
	 * 添加头信息到当前实体的指定位置。
	 * 
	 * @param index
	 *            指定报头在这些报头中的位置索引（从0开始）
	 * @param name
	 *            报头名称
	 * @param value
	 *            报头的值
	 * @throws PkiException
	 *             参数错误
	 */
	public void addHeader(int index, String name, String value)
			throws PkiException {
		// A null param array selects the native call with no parameters.
		addHeader(index, name, value, null);
	}

	/**
	 * 添加头信息到当前实体之后。
	 * 
	 * @param name
	 *            报头名称
	 * @param value
	 *            报头的值
	 * @throws PkiException
	 *             参数错误
	 */
	public void addHeader(String name, String value) throws PkiException {
		addHeader(Integer.MAX_VALUE, name, value);
	}

	/**
	 * 添加头信息到当前实体的指定位置。
	 * 
	 * @param index
	 *            指定报头在这些报头中的位置索引（从0开始）
	 * @param name
	 *            报头名称
	 * @param value
	 *            报头的值
	 * @param param
	 *            参数数组
	 * @throws PkiException
	 *             参数错误
	 */
	public void addHeader(int index, String name, String value, String[] param)
			throws PkiException {
		// The two branches differ only in whether the parameter count and each parameter are
		// logged.
		if (param != null) {
			logger
					.debug(
							"Enter addHeader(int pos,String name,String value,String[] param),hSmime={},pos={},name={},value={},paramCount={}",
							new Object[] { new Long(hSmime),
									new Integer(index), name, value, new Integer(param.length) });

			for (int i = 0; i < param.length; i++) {
				logger.debug("param {}:{}", new Integer(i), param[i]);
			}
		} else {
			logger
					.debug(
							"Enter addHeader(int pos,String name,String value,String[] param),hSmime={},pos={},name={},value={},param=null",
							new Object[] { new Long(hSmime),
									new Integer(index), name, value });
		}

		byte[] nameData = null;
		try {
			// name and value must be non-null. A null throws NullPointerException, not
			// PkiException.
			nameData = name.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad name,not ascii encode");
		}

		byte[] valueData = null;
		try {
			valueData = value.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad value,not ascii encode");
		}

		// Without parameters the native call gets null rather than an empty array.
		if (param == null) {
			addHeader(hSmime, index, nameData, valueData, null);
			logger.debug("Leave addHeader(int pos,String name,String value,String[] param)");
			return;
		}

		int paramCount = param.length;
		// Each parameter is converted on its own. A null element throws NullPointerException at
		// getBytes before any native call, so no header is added when conversion fails.
		byte[][] paramData = new byte[paramCount][];
		for (int i = 0; i < paramCount; i++) {
			try {
				paramData[i] = param[i].getBytes("ASCII");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("Bad param,not ascii encode");
			}
		}

		addHeader(hSmime, index, nameData, valueData, paramData);
		logger.debug("Leave addHeader(int pos,String name,String value,String[] param)");
	}

	/**
	 * 添加头信息到当前实体之后。
	 * 
	 * @param name
	 *            报头名称
	 * @param value
	 *            报头的值
	 * @param param
	 *            参数数组
	 * @throws PkiException
	 *             参数错误
	 */
	public void addHeader(String name, String value, String[] param)
			throws PkiException {
		// Appends with parameters, using Integer.MAX_VALUE as the index.
		addHeader(Integer.MAX_VALUE, name, value, param);
	}

	/**
	 * 设置当前 Body
	 * 
	 * @param body
	 *            当前 body
	 * @throws PkiException
	 *             参数错误
	 */
	public void setBody(String body) throws PkiException {
		logger.debug("Enter setBody(String body),hSmime={},body={}",
				new Long(hSmime), body);

		byte[] data = null;
		try {
			// A null body throws NullPointerException here; non-ASCII characters become '?'.
			data = body.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad body,not ascii encode");
		}

		setBody(hSmime, data);
		logger.debug("Leave setBody(String body)");
	}

	/**
	 * 设置当前 Body
	 * 
	 * @param bodyStream
	 *            用于提供body内容
	 * @throws PkiException
	 *             参数错误
	 * @throws IOException
	 *             IO错误或读取数据错误
	 */
	public void setBody(InputStream bodyStream) throws PkiException,
			IOException {
		logger.debug("Enter setBody(InputStream stream),hSmime={}",
				new Long(hSmime));

		// The body is taken from the stream into a buffer handle. The finally block closes the
		// wrapper even if setBodyFromBuffer throws.
		MemoryInputStream stream = new MemoryInputStream(bodyStream);
		try {
			setBodyFromBuffer(hSmime, stream.buffer());
			logger.debug("Leave setBody(InputStream stream)");
		} finally {
			stream.close();
		}
	}

	/**
	 * 设置多部分实体的界定符
	 * 
	 * @param boundary
	 *            界定符
	 * @throws PkiException
	 *             参数错误
	 */
	public void setBoundary(String boundary) throws PkiException {
		logger.debug("Enter setBoundary(String boundary),hSmime={},boundary={}",
				new Long(hSmime), boundary);

		byte[] data = null;
		try {
			// A null boundary throws NullPointerException; the native side receives the ASCII
			// bytes.
			data = boundary.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad boundary,not ascii encode");
		}

		SetBoundary(hSmime, data);
		logger.debug("Leave setBoundary(String boundary)");
	}

	/**
	 * 添加子实体
	 * 
	 * @param entity
	 *            子实体
	 * @throws PkiException
	 *             参数错误
	 */
	public void addSubEntity(Smime entity) throws PkiException {
		logger.debug("Enter addSubEntity(Smime subMime),hSmime={},subMime={}",
				new Long(hSmime), new Long(entity.hSmime));

		// entity must be non-null. Only its hSmime is passed, read directly, so a child that has
		// already been freed passes handle 0.
		addSubEntity(hSmime, entity.hSmime);
		logger.debug("Leave addSubEntity(Smime subMime)");
	}

	/**
	 * 对实体进行编码。
	 * 
	 * @return 编码之后的结果
	 * @throws PkiException
	 *             参数错误或产生错误
	 */
	public byte[] encode() throws PkiException {
		logger.debug("Enter encode(),hSmime={}", new Long(hSmime));

		// The native result is returned as is, including null.
		byte[] ret = encode(hSmime);
		logger.debug("Leave encode()");

		return ret;
	}

	/**
	 * 以字符串形式返回对实体进行编码之后的结果。
	 * 
	 * @return 编码之后的结果
	 * @throws PkiException
	 *             参数错误或产生错误
	 */
	public String encodeString() throws PkiException {
		logger.debug("Enter encodeString(),hSmime={}", new Long(hSmime));

		// Encodes through encode(), then decodes as ASCII. Any byte above 127 would become U+FFFD
		// in the String instead of causing an error.
		byte[] data = encode();
		try {
			String str = new String(data, "ASCII");
			logger.debug("Leave encodeString(),return {}", str);

			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad encode,not ascii encode");
		}
	}

	/**
	 * 以输入流形式返回对实体进行编码之后的结果。
	 * 
	 * @return 编码之后的结果
	 * @throws PkiException
	 *             参数错误或产生错误
	 */
	public InputStream encodeToStream() throws PkiException {
		logger.debug("Enter encodeToStream(),hSmime={}", new Long(hSmime));

		// encodeToBuffer returns a native buffer handle, or 0 on failure.
		long handle = encodeToBuffer(hSmime);
		if (handle == 0)
			throw new PkiException("encodeToBuffer fail");

		try {
			// Any failure while building the stream is reported as PkiException without the
			// original cause.
			return new MemoryInputStream(handle);
		} catch (Exception e) {
			throw new PkiException("encodeToStream fail");
		} finally {
			// Runs on success too. The buffer handle is released as soon as the stream object has
			// been built, so the returned stream cannot depend on that handle afterwards.
			Util.freeBuffer(handle);
		}
	}

	/**
	 * 对实体进行签名。
	 * 
	 * @param signedData
	 *            SignedData 对象
	 * @param isDetach
	 *            true：脱离签名 false：非脱离签名
	 * @return S/Mime 实体对象
	 * @throws PkiException
	 *             参数错误或产生错误
	 */
	public Smime sign(SignedData signedData, boolean isDetach)
			throws PkiException {
		logger
				.debug(
						"Enter sign(SignedData signedData, boolean detached),hSmime={},signedData={},detached={}",
						new Object[] { new Long(hSmime),
								new Long(signedData.hSignedData),
								new Boolean(isDetach) });

		// isDetach goes to the native signer and is also recorded in the result, which is where
		// isDetachedSign reads it.
		long h = sign(hSmime, signedData.hSignedData, isDetach);
		if (h == 0)
			throw new PkiException("sign fail");

		// The signed entity owns a separate handle. It must be freed on its own, apart from this
		// entity and from signedData.
		Smime smime = new Smime(h, isDetach);
		logger.debug("Leave sign(SignedData signedData, boolean detached),return {}", new Long(h));

		return smime;
	}

	/**
	 * 以数字信封加密实体
	 * 
	 * @param envelopedData
	 *            数字信封对象
	 * @return S/Mime 实体对象
	 * @throws PkiException
	 *             参数错误或产生错误
	 */
	public Smime encrypt(EnvelopedData envelopedData) throws PkiException {
		logger.debug("Enter encrypt(EnvelopedData envelopedData),hSmime={},envelopedData={}", new Long(hSmime), new Long(envelopedData.hEnvelopedData));

		// A null envelopedData throws NullPointerException in the log call above, before this
		// line.
		long h = encrypt(hSmime, envelopedData.hEnvelopedData);
		if (h == 0)
			throw new PkiException("encrypt fail");

		// The encrypted result owns its own handle and is never marked detached.
		Smime smime = new Smime(h, false);
		logger.debug("Leave encrypt(EnvelopedData envelopedData),return {}", new Long(h));

		return smime;
	}

	/**
	 * 取得Mime类型.
	 * @return int 返回Mime类型 <br>
	 *         MIME_TYPE_BASIC 为Basic类型<br>
	 *         MIME_TYPE_MULTIPART 为Multipart类型<br>
	 *         MIME_TYPE_MESSAGE 为Message类型
	 */
	public int getType() {
		logger.debug("Enter getType(),hSmime={}", new Long(hSmime));

		// Expected to be one of the MIME_TYPE_* constants; Java returns the value unchecked.
		int type = getType(hSmime);
		logger.debug("Leave getType(),return {}", new Integer(type));

		return type;
	}

	/**
	 * 取得报头信息
	 * 
	 * @return 返回该实体的所有报头，该数组中的每一行字符串既不包含多余的空格也不以回车结尾。
	 * @throws PkiException
	 *             参数错误
	 */
	public String[] getHeaderString() throws PkiException {
		logger.debug("Enter getHeaderString(),hSmime={}", new Long(hSmime));

		// A null from native code is returned as null, not as an empty array.
		byte[][] data = getHeaderString(hSmime);
		if (data == null) {
			logger.debug("Leave getHeaderString(),return null");

			return null;
		}

		int count = data.length;
		String[] str = new String[count];
		for (int i = 0; i < count; i++) {
			try {
				str[i] = new String(data[i], "ASCII");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("Bad header,not ascii encode");
			}
		}

		// Both branches return the same array. The check only skips the per-header logging loop
		// when debug is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Leave getHeaderString()");

			for (int i = 0; i < count; i++) {
				logger.debug("header {}:{}", new Integer(i), str[i]);
			}

			return str;
		} else {
			return str;
		}
	}

	/**
	 * 取得报头信息数目
	 * 
	 * @return 返回头信息数目
	 * @throws PkiException
	 *             参数错误
	 */
	public int getHeaderCount() throws PkiException {
		logger.debug("Enter getHeaderCount(),hSmime={}", new Long(hSmime));

		int count = getHeaderCount(hSmime);
		logger.debug("Leave getHeaderCount(),return {}", new Integer(count));

		return count;
	}

	/**
	 * 取得指定的报头名称
	 * 
	 * @param index
	 *            指定报头在这些报头中的位置索引（从0开始）
	 * @return 返回头信息名称
	 * @throws PkiException
	 *             参数错误
	 */
	public String getHeaderName(int index) throws PkiException {
		logger.debug("Enter getHeaderName(int index),hSmime={},index={}",
				new Long(hSmime), new Integer(index));

		// index is not range-checked in Java. A null from native code is returned as null.
		byte[] data = getHeaderName(hSmime, index);
		if (data == null) {
			logger.debug("Leave getHeaderName(int index),return null");

			return null;
		}

		try {
			String str = new String(data, "ASCII");
			logger.debug("Leave getHeaderName(int index),return {}", str);

			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad name,not ascii encode");
		}
	}

	/**
	 * 取得指定报头的值
	 * 
	 * @param index
	 *            指定报头在这些报头中的位置索引（从0开始）
	 * @return 返回头信息的值
	 * @throws PkiException
	 *             参数错误
	 */
	public String getHeaderValue(int index) throws PkiException {
		logger.debug("Enter getHeaderValue(int index),hSmime={},index={}",
				new Long(hSmime), new Integer(index));

		// Same pattern as getHeaderName: native lookup by index, null passed through, ASCII
		// decoding.
		byte[] data = getHeaderValue(hSmime, index);
		if (data == null) {
			logger.debug("Leave getHeaderValue(int index),return null");

			return null;
		}

		try {
			String str = new String(data, "ASCII");
			logger.debug("Leave getHeaderValue(int index),return {}", str);

			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad value,not ascii encode");
		}
	}

	/**
	 * 取得指定的报头
	 * 
	 * @param index
	 *            指定报头在这些报头中的位置索引（从0开始）
	 * @return 返回头信息的参数
	 * @throws PkiException
	 *             参数错误
	 */
	public String[] getHeaderParam(int index) throws PkiException {
		logger.debug("Enter getHeaderParam(int index),hSmime={},index={}",
				new Long(hSmime), new Integer(index));

		// Null means the native side gave no parameter array for this header. Otherwise each entry
		// becomes an ASCII String.
		byte[][] data = getHeaderParam(hSmime, index);
		if (data == null) {
			logger.debug("Leave getHeaderParam(int index),return null");

			return null;
		}

		int count = data.length;
		String[] str = new String[count];
		for (int i = 0; i < count; i++) {
			try {
				str[i] = new String(data[i], "ASCII");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("Bad header param,not ascii encode");
			}
		}

		// As in getHeaderString, debug mode only adds per-parameter logging.
		if (logger.isDebugEnabled()) {
			logger.debug("Leave getHeaderParam(int index)");

			for (int i = 0; i < count; i++) {
				logger.debug("param {}:{}", new Integer(i), str[i]);
			}

			return str;
		} else {
			return str;
		}
	}

	/**
	 * 删除指定的头信息
	 * 
	 * @param index
	 *            指定报头在这些报头中的位置索引（从0开始）
	 * @throws PkiException
	 *             参数错误或没有找到指定的头信息
	 */
	public void deleteHeader(int index) throws PkiException {
		logger.debug("Enter deleteHeader(int index),hSmime={},index={}",
				new Long(hSmime), new Integer(index));

		deleteHeader(hSmime, index);
		logger.debug("Leave deleteHeader(int index)");
	}

	/**
	 * 取得当前实体的Body
	 * 
	 * @return 返回当前实体的Body
	 * @throws PkiException
	 *             参数错误
	 */
	public String getBody() throws PkiException {
		logger.debug("Enter getBody(),hSmime={}", new Long(hSmime));

		// Returns the body as an ASCII String. getBodyToStream reads the same body through a
		// native buffer handle instead.
		byte[] data = getBody(hSmime);
		if (data == null) {
			logger.debug("Leave getBody(),return null");

			return null;
		}

		try {
			String str = new String(data, "ASCII");
			logger.debug("Leave getBody(),return {}", str);

			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad body,not ascii encode");
		}
	}

	/**
	 * 取得当前实体的Body
	 * 
	 * @return 返回当前实体的Body
	 * @throws PkiException
	 *             参数错误或读取数据错误
	 */
	public InputStream getBodyToStream() throws PkiException {
		logger.debug("Enter getBodyToStream(),hSmime={}", new Long(hSmime));

		// getBodyToBuffer returns a buffer handle, or 0 on failure. As in encodeToStream, the
		// finally block frees it after the stream object is built.
		long handle = getBodyToBuffer(hSmime);
		if (handle == 0)
			throw new PkiException("getBodyToBuffer fail");

		try {
			return new MemoryInputStream(handle);
		} catch (Exception e) {
			throw new PkiException("getBodyToStream fail");
		} finally {
			Util.freeBuffer(handle);
		}
	}

	/**
	 * 取得边界信息
	 * 
	 * @return 返回边界信息
	 * @throws PkiException
	 *             参数错误
	 */
	public String getBoundary() throws PkiException {
		logger.debug("Enter getBoundary(),hSmime={}", new Long(hSmime));

		byte[] data = getBoundary(hSmime);
		if (data == null) {
			logger.debug("Leave getBoundary(),return null");

			return null;
		}

		try {
			String str = new String(data, "ASCII");
			logger.debug("Leave getBoundary(),return {}", str);

			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad boundary,not ascii encode");
		}
	}

	/**
	 * 取得子实体
	 * 
	 * @return 返回子实体数组
	 * @throws PkiException
	 *             参数错误或创建 Smime 实例错误
	 */
	public Smime[] getSubEntity() throws PkiException {
		logger.debug("Enter getSubEntity(),hSmime={}", new Long(hSmime));

		// Each element is a child entity handle; a null array is returned as null.
		long[] data = getSubEntity(hSmime);
		if (data == null) {
			logger.debug("Leave getSubEntity(),return null");

			return null;
		}

		int count = data.length;
		Smime[] mime = new Smime[count];
		for (int i = 0; i < count; i++) {
			try {
				// Each child becomes its own Smime that frees its handle in free(). Every returned
				// element therefore needs its own free() call besides this parent's.
				mime[i] = new Smime(data[i], false);
			} catch (Exception e) {
				// On failure, every handle from the native call is released before the exception
				// is thrown.
				for (int j = 0; j < count; j++) {
					freeMime(data[j]);
				}

				throw new PkiException("new Smime fail");
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Leave getSubEntity()");

			for (int i = 0; i < count; i++) {
				logger.debug("subMime {}:{}", new Integer(i), new Long(data[i]));
			}

			return mime;
		} else {
			return mime;
		}
	}

	/**
	 * 判断是否为签名实体
	 * 
	 * @return true：是签名内容 false：不是签名内容
	 */
	public boolean isSign() {
		logger.debug("Enter isSign(),hSmime={}", new Long(hSmime));

		// The answer comes from the native entity, unlike isDetachedSign, which reads the Java
		// flag.
		boolean ret = isSign(hSmime);
		logger.debug("Leave isSign(),return {}", new Boolean(ret));

		return ret;
	}

	/**
	 * 判断是否为签名方式
	 * 
	 * @return true：是脱离签名 false：非脱离签名
	 */
	public boolean isDetachedSign() {
		// Answers from the flag fixed at construction, not by inspecting the encoded content.
		logger.debug("Enter isDetachedSign(),hSmime={}", new Long(hSmime));
		logger.debug("Leave isDetachedSign(),return {}", new Boolean(isDetached));

		return isDetached;
	}

	/**
	 * 验证签名数据
	 * 
	 * @param cert
	 *            证书，可为null
	 * @return 签名原文
	 * @throws PkiException
	 *             验签错误或参数错误
	 */
	public byte[] verify(Certificate cert) throws PkiException {
		logger.debug("Enter verify(Certificate cert),hSmime={}", new Long(
				hSmime));

		if (cert != null)
			cert.log(logger);

		// A null certificate is passed as handle 0. The returned bytes are the signed original
		// content.
		byte[] ret = verify(hSmime, (cert != null) ? cert.hCert : 0);
		logger.debug("Leave verify(Certificate cert)");

		return ret;
	}
	
	/**
	 * 验证签名数据
	 * 
	 * @return 签名原文
	 * @throws PkiException
	 *             验签错误或参数错误
	 */
	public byte[] verify() throws PkiException {
		// The cast is required. A bare verify(null) would be ambiguous between verify(Certificate)
		// and verify(SignedData).
		return verify((Certificate)null);
	}

	
	/**
	 * 验证签名数据
	 * 
	 * @param signedData
	 *            SignedData 对象
	 * @return 返回签名原文
	 * @throws PkiException
	 *             验签错误或参数错误
	 */
	public byte[] verify(SignedData signedData) throws PkiException {
		logger.debug("Enter verify(SignedData signedData),hSmime={}",
				new Long(hSmime));

		// Verifies with the caller's SignedData handle instead of a certificate. A null signedData
		// throws NullPointerException in the log call above.
		byte[] ret = verifyBySignedDataHandle(hSmime, signedData.hSignedData);
		logger.debug("Leave verify(SignedData signedData)");

		return ret;
	}

	/**
	 * 取得签名数据
	 * 
	 * @return 返回签名数据
	 * @throws PkiException
	 *             取得签名数据错误或参数错误
	 */
	public SignedData getSignedData() throws PkiException {
		logger.debug("Enter getSignedData(),hSmime={}", new Long(hSmime));

		// The native verify(Certificate) sets this handle; it stays zero until then.
		if (hSignedData == 0) { // not signed
			logger.debug("Leave getSignedData(),return null");

			return null;
		}

		// Ownership passes to the returned SignedData. The field is zeroed only after the wrapper
		// is built, so free() will not release it again and a second call returns null.
		SignedData result = null;
		try {
			result = new SignedData(hSignedData);
			logger.debug("Leave getSignedData(),return {}", new Long(
					hSignedData));
			hSignedData = 0;
		} catch (Exception e) {
			// If wrapping fails, the field keeps its handle, so free() still releases it, and null
			// is returned instead of an exception.
			logger.error("catch getSignedData() exception", e);
			logger.debug("Leave getSignedData(),return null");

			result = null;
		}

		return result;
	}

	/**
	 * 返回实体是否为数字信封加密
	 * 
	 * @return true：是数字信封加密 false：非数字信封加密
	 */
	public boolean isEncrypt() {
		logger.debug("Enter isEncrypt(),hSmime={}", new Long(hSmime));

		boolean ret = isEncrypt(hSmime);
		logger.debug("Leave isEncrypt(),return {}", new Boolean(ret));

		return ret;
	}

	/**
	 * 解密数据
	 * 
	 * @param device
	 *            设备，可为null
	 * @param cert
	 *            证书，可为null
	 * @return 返回原文
	 * @throws PkiException
	 *             验证失败或参数错误
	 */
	public byte[] decrypt(Device device, Certificate cert) throws PkiException {
		logger.debug("Enter decrypt(Device device, Certificate cert),hSmime={}", new Long(hSmime));

		if (device != null)
			device.log(logger, true);

		if (cert != null)
			cert.log(logger);

		// A null device or certificate becomes handle 0, so either may be left out.
		byte[] ret = decrypt(hSmime, (device != null) ? device.hDevice : 0, (cert != null) ? cert.hCert : 0);
		logger.debug("Leave decrypt(Device device, Certificate cert)");

		return ret;
	}

    /**
     * 解密数据
     * 
     * @return 返回原文
     * @throws PkiException
     *             验证失败或参数错误
     */
    public byte[] decrypt(Device device) throws PkiException {
        // A bare null is unambiguous here, since decrypt(Device, Certificate) is the only public
        // two-argument overload.
        return decrypt(device, null);
    }

    /**
     * 解密数据
     * 
     * @return 返回原文
     * @throws PkiException
     *             验证失败或参数错误
     */
    public byte[] decrypt(Certificate cert) throws PkiException {
        // The null first argument resolves to decrypt(Device, Certificate) for the same reason.
        return decrypt(null, cert);
    }

	/**
	 * 解密数据
	 * 
	 * @param envelopedData
	 *            指定数字信封对象
	 * @return 返回原文
	 * @throws PkiException
	 *             验证失败或参数错误
	 */
	public byte[] decrypt(EnvelopedData envelopedData) throws PkiException {
		logger.debug("Enter decrypt(EnvelopedData envelopedData),hSmime={}", new Long(hSmime));

		// The native decrypt runs first, so if it throws, envObj stays unchanged. After success,
		// the previous envObj reference is dropped and envelopedData replaces it with an extra
		// reference. free() and getEnvelopedData then use the most recent one.
		byte[] ret = decrypt(hSmime, envelopedData.hEnvelopedData);

		if (envObj != null) // free last EnvelopedData
			envObj.free();
		envelopedData.addRef(); // this also use EnvelopedData,add
									// envelopedData ref
		envObj = envelopedData;

		logger.debug("Leave decrypt(EnvelopedData envelopedData)");

		return ret;
	}

	/**
	 * 返回解得的数字信封对象
	 * 
	 * @return EnvelopedData 对象
	 * @throws PkiException
	 *             参数错误
	 */
	public EnvelopedData getEnvelopedData() throws PkiException {
		logger.debug("Enter getEnvelopedData(),hSmime={}", new Long(hSmime));

		// A held envObj takes precedence over hEnvelopedData. Each call adds a reference, so the
		// caller must call free() once per returned object, while this entity keeps its own
		// reference until its free().
		if (envObj != null) {
			envObj.addRef();
			logger.debug("Leave getEnvelopedData(),return {}", new Long(envObj.hEnvelopedData));
			return envObj;
		}

		// With no envObj and no handle there is nothing to return, so null.
		if (hEnvelopedData == 0) {
			logger.debug("Leave getEnvelopedData(),return null");

			return null;
		}

		EnvelopedData result = null;
		try {
			// As in getSignedData, ownership passes only once construction succeeds. The field is
			// then zeroed, so this handle is handed out at most once.
			result = new EnvelopedData(hEnvelopedData);
			logger.debug("Leave getEnvelopedData(),return {}",
					new Long(hEnvelopedData));
			hEnvelopedData = 0;
		} catch (Exception e) {
			// On failure the field keeps its handle for free() to release, and null is returned.
			logger.error("catch getEnvelopedData() exception", e);
			logger.debug("Leave getEnvelopedData(),return null");

			result = null;
		}

		return result;
	}

	/**
	 * QuotedPrintable 编码方式
	 * 
	 * @param data
	 *            待编码的数据
	 * @param off
	 *            已被编码数据的起始位置
	 * @param len
	 *            已被编码数据的长度
	 * 
	 * @return 返回编码(QuotedPrintable格式)之后的结果
	 * @throws PkiException
	 *             参数错误
	 */
	public static String encodeQuotedPrintable(byte[] data, int off, int len)
			throws PkiException {
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter encodeQuotedPrintable(byte[] buf, int offset, int len),offset={},len={}", new Integer(off), new Integer(len));

		// The native encoder works on len bytes starting at data[off]. Its ASCII output becomes
		// the returned String.
		byte[] encodeData = encodeQuotedPrintableToByteArray(data, off, len);
		try {
			String str = new String(encodeData, "ASCII");
			logger.debug("Leave encodeQuotedPrintable(byte[] buf, int offset, int len),return {}", str);

			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad encodeData,not ascii encode");
		}
	}

	/**
	 * QuotedPrintable 编码方式
	 * 
	 * @param data
	 *            待编码的数据
	 * 
	 * @return 返回编码(QuotedPrintable格式)之后的结果
	 * @throws PkiException
	 *             参数错误
	 */
	public static String encodeQuotedPrintable(byte[] data) throws PkiException {
		// Whole-array form. A null data throws NullPointerException before the native call.
		return encodeQuotedPrintable(data, 0, data.length);
	}

	/**
	 * 解码 QuotedPrintable 编码方式的字符串
	 * 
	 * @param encodeData
	 *            编码数据
	 * @return 返回已被解码的字符串
	 * @throws PkiException
	 *             参数错误
	 */
	public static byte[] decodeQuotedPrintable(String encodeData)
			throws PkiException {
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeQuotedPrintable(String str),str={}", encodeData);

		byte[] b = null;
		try {
			// The input must be ASCII text. The decoded result is raw bytes, returned without
			// charset interpretation.
			b = encodeData.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad str,not ascii encode");
		}

		byte[] ret = decodeQuotedPrintable(b);
		logger.debug("Leave decodeQuotedPrintable(String str)");

		return ret;
	}

	/**
	 * 类似于QuotedPrintable编码方式，该方法可将明文数据转换为报头扩展 MIME (Multipurpose
	 * Internet Mail Extensions) 多用途邮件扩展协议的ASCII码字符串（RFC2047）。
	 * 
	 * @param charset
	 *            编码前字符串的类型： 当为ASCII码编码时，应为"US-ASCII"； 当为Unicode(即UTF-16)码编码时，应为"UTF-16"；
	 *            当为UTF-8码编码时，应为"UTF-8"； 当为GBK码编码时，应为"GBK"； 当为GB2312码编码时，应为"GB2312"；
	 *            更多类型，请查阅RFC文档。
	 * @param encode
	 *            编码方式：MIME_HEADER_EXTS_ENCODE_Q 采用Quote-printable(Q)编码 ；
	 *            MIME_HEADER_EXTS_ENCODE_B 采用Base64(B)编码。
	 * @param buf
	 *            待编码的数据
	 * @param offset
	 *            已被编码数据的起始位置
	 * @param len
	 *            已被编码数据的长度
	 * @return 编码之后的结果
	 * @throws PkiException
	 *             参数错误
	 */
	public static String encodeMimeHeaderExts(String charset, int encode,
			byte[] buf, int offset, int len) throws PkiException {
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger
				.debug(
						"Enter encodeMimeHeaderExts(String charset, int encode, byte[] buf, int offset, int len),charset={},encode={},offset={},len={}",
						new Object[] { charset, new Integer(encode),
								new Integer(offset), new Integer(len) });

		byte[] charsetConvert = null;
		try {
			// The charset name goes to native code as ASCII bytes. A null charset throws
			// NullPointerException.
			charsetConvert = charset.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad charset,not ascii encode");
		}

		// encode is passed unchanged. This class defines MIME_HEADER_EXTS_ENCODE_Q as 1 and
		// MIME_HEADER_EXTS_ENCODE_B as 2, and Java rejects no other value.
		byte[] encodeData = encodeMimeHeaderExts(charsetConvert, encode, buf,
				offset, len);
		try {
			String str = new String(encodeData, "ASCII");
			logger
					.debug(
							"Leave encodeMimeHeaderExts(String charset, int encode, byte[] buf, int offset, int len),return {}",
							str);

			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad encodeData,not ascii encode");
		}
	}

	/**
	 * 类似于QuotedPrintable编码方式，该方法可将明文数据转换为报头扩展 MIME (Multipurpose
	 * Internet Mail Extensions) 多用途邮件扩展协议的ASCII码字符串（RFC2047）。
	 * 
	 * @param charset
	 *            编码前字符串的类型： 当为ASCII码编码时，应为"US-ASCII"； 当为Unicode(即UTF-16)码编码时，应为"UTF-16"；
	 *            当为UTF-8码编码时，应为"UTF-8"； 当为GBK码编码时，应为"GBK"； 当为GB2312码编码时，应为"GB2312"；
	 *            更多类型，请查阅RFC文档。
	 * @param encode
	 *            编码方式：MIME_HEADER_EXTS_ENCODE_Q 采用Quote-printable(Q)编码 ；
	 *            MIME_HEADER_EXTS_ENCODE_B 采用Base64(B)编码。
	 * @param buf
	 *            待编码的数据
	 * @return 编码之后的结果
	 * @throws PkiException
	 *             参数错误
	 */
	public static String encodeMimeHeaderExts(String charset, int encode,
			byte[] buf) throws PkiException {
		// Whole-buffer form: offset 0, length buf.length.
		return encodeMimeHeaderExts(charset, encode, buf, 0, buf.length);
	}

	/**
	 * 解码报头扩展 MIME (Multipurpose Internet Mail Extensions) 多用途邮件扩展协议的 ASCII
	 * 码字符串。
	 * 
	 * @param str
	 *            编码数据
	 * @return 返回解码后的字符串 null) 解码失败
	 * @throws PkiException
	 *             参数错误
	 */
	public static byte[] decodeMimeHeaderExts(String str) throws PkiException {
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeMimeHeaderExts(String str),str={}", str);

		byte[] s = null;
		try {
			s = str.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad str,not ascii encode");
		}

		// Returns raw bytes in the charset named by the encoded word. decodeMimeHeaderExtsCharset
		// gives that name, which can then be used to build a String.
		byte[] ret = decodeMimeHeaderExts(s);
		logger.debug("Leave decodeMimeHeaderExts(String str)");

		return ret;
	}

	/**
	 * 解码报头扩展 MIME (Multipurpose Internet Mail Extensions) 多用途邮件扩展协议中 charset
	 * 的字符串。例如当被解码字符串为"=?GB2312?B?xsu7qQ==?="时，应返回"GB2312"。
	 * 该charset字符串一般可以直接作Java语言中String类的参数。
	 * 
	 * @param str
	 *            编码数据
	 * @return 返回charset字符串 null) 解码失败
	 * @throws PkiException
	 *             参数错误
	 */
	public static String decodeMimeHeaderExtsCharset(String str)
			throws PkiException {
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeMimeHeaderExtsCharset(String str),str={}",
				str);

		byte[] s = null;
		try {
			s = str.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad str,not ascii encode");
		}

		// A null from the native side means the charset could not be decoded.
		byte[] ret = decodeMimeHeaderExtsCharset(s);
		if (ret == null)
			return null;
		try {
			// The charset name is ASCII text, decoded here for use as a Java charset name.
			String result = new String(ret, "ASCII");
			logger.debug("Leave decodeMimeHeaderExtsCharset(String str),return {}", result);

			return result;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad charset,not ascii encode");
		}
	}

	/**
	 * 解码报头扩展 MIME (Multipurpose Internet Mail Extensions)
	 * 多用途邮件扩展协议中编码方式的字符串。例如当被解码字符串为"=?GB2312?B?xsu7qQ==?="时，应返回MIME_HEADER_EXTS_ENCODE_B。
	 * 
	 * @param str
	 *            编码数据
	 * @return 返回编码方式: <br>
	 *         MIME_HEADER_EXTS_ENCODE_Q 采用Quote-printable(Q)编码 ；<br>
	 *         MIME_HEADER_EXTS_ENCODE_B 采用Base64(B)编码。
	 * @throws PkiException
	 *             参数错误
	 */
	public static int decodeMimeHeaderExtsEncode(String str)
			throws PkiException {
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeMimeHeaderExtsEncode(String str),str={}", str);

		byte[] s = null;
		try {
			s = str.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad str,not ascii encode");
		}

		// Returned unchecked. It is expected to equal MIME_HEADER_EXTS_ENCODE_Q or
		// MIME_HEADER_EXTS_ENCODE_B.
		int ret = decodeMimeHeaderExtsEncode(s);
		logger.debug("Leave decodeMimeHeaderExtsEncode(String str),return {}",
				new Integer(ret));

		return ret;
	}

	@Override
	protected void finalize() throws Throwable {
		// Cleanup for an instance collected without free(). It runs free() while holding this
		// object's monitor, and the finally makes super.finalize run even if free throws.
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
}
