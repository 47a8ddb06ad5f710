/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Smime, MIME
 * entities (MimeEntity) behind handles, built, encoded and decoded; quoted-printable and RFC 2047
 * header encoding.
 */
package jcrypto;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belrerix.pki.PkiException;

public final class SmimeNatives {
	private static final Charset LATIN1 = MimeEntity.LATIN1;

	private SmimeNatives() {
	}

	private static MimeEntity get(long hSmime) throws PkiException {
		return Handles.get(hSmime, MimeEntity.class);
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, LATIN1);
	}

	private static byte[] bytes(String s) {
		return s == null ? null : s.getBytes(LATIN1);
	}

	/** A header index of e, else a PkiException. */
	private static MimeEntity.Header header(MimeEntity e, int index) throws PkiException {
		if (index < 0 || index >= e.headers.size()) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no header " + index);
		}
		return e.headers.get(index);
	}

	public static long newMime(int type) {
		if (type < MimeEntity.BASIC || type > MimeEntity.MESSAGE) {
			Handles.setLastError(Handles.ERR_FAIL);
			return 0;
		}
		return Handles.put(new MimeEntity(type));
	}

	public static void freeMime(long hSmime) {
		Handles.free(hSmime, MimeEntity.class);
	}

	/** 0 if the bytes are no MIME entity. */
	public static long decodeMime(byte[] data, int off, int len) {
		if (off < 0 || len <= 0 || off + len > data.length) {
			Handles.setLastError(Handles.ERR_BAD_DATA);
			return 0;
		}
		try {
			return Handles.put(MimeEntity.decode(data, off, len));
		} catch (PkiException e) {
			return 0;
		}
	}

	public static long decodeMimeFromBuffer(long hBuffer) {
		try {
			byte[] data = UtilNatives.readAll(hBuffer);
			return decodeMime(data, 0, data.length);
		} catch (PkiException e) {
			return 0;
		}
	}

	/** Inserts a header at index; an index past the end appends it. */
	private static void insert(MimeEntity e, int index, MimeEntity.Header h) throws PkiException {
		if (index < 0) {
			throw Handles.fail(Handles.ERR_FAIL, "bad header index " + index);
		}
		e.headers.add(Math.min(index, e.headers.size()), h);
		e.raw = null;
	}

	public static void addHeader(long hSmime, int index, byte[] header) throws PkiException {
		insert(get(hSmime), index, MimeEntity.parseHeader(text(header)));
	}

	public static void addHeader(long hSmime, int index, byte[] name, byte[] value, byte[][] param)
			throws PkiException {
		List<String> params = new ArrayList<String>();
		for (int i = 0; param != null && i < param.length; i++) {
			params.add(text(param[i]).trim());
		}
		insert(get(hSmime), index, MimeEntity.header(text(name).trim(), text(value).trim(), params));
	}

	public static void setBody(long hSmime, byte[] body) throws PkiException {
		MimeEntity e = get(hSmime);
		e.body = body.clone();
		e.raw = null;
	}

	public static void setBodyFromBuffer(long hSmime, long hBuffer) throws PkiException {
		setBody(hSmime, UtilNatives.readAll(hBuffer));
	}

	public static void SetBoundary(long hSmime, byte[] boundary) throws PkiException {
		get(hSmime).setBoundary(text(boundary));
	}

	/** A multipart takes any number of parts, a message entity one; no entity may hold itself. */
	public static void addSubEntity(long hSmimeParent, long hSmimeChild) throws PkiException {
		MimeEntity parent = get(hSmimeParent);
		MimeEntity child = get(hSmimeChild);
		if (parent.type == MimeEntity.BASIC || (parent.type == MimeEntity.MESSAGE && !parent.parts.isEmpty())
				|| child.contains(parent)) {
			throw Handles.fail(Handles.ERR_FAIL, "this entity cannot take that sub-entity");
		}
		parent.parts.add(child);
		parent.raw = null;
	}

	public static byte[] encode(long hSmime) throws PkiException {
		return get(hSmime).encode().clone();
	}

	public static long encodeToBuffer(long hSmime) {
		MimeEntity e = Handles.find(hSmime, MimeEntity.class);
		if (e == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		return UtilNatives.newBuffer(e.encode().clone());
	}

	public static int getType(long hSmime) throws PkiException {
		return get(hSmime).type;
	}

	/** Each header on one line, parameters included. */
	public static byte[][] getHeaderString(long hSmime) throws PkiException {
		MimeEntity e = get(hSmime);
		byte[][] lines = new byte[e.headers.size()][];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = bytes(e.headers.get(i).line(false));
		}
		return lines;
	}

	public static int getHeaderCount(long hSmime) throws PkiException {
		return get(hSmime).headers.size();
	}

	public static void deleteHeader(long hSmime, int index) throws PkiException {
		MimeEntity e = get(hSmime);
		e.headers.remove(header(e, index));
		e.raw = null;
	}

	public static byte[] getHeaderName(long hSmime, int index) throws PkiException {
		return bytes(header(get(hSmime), index).name);
	}

	public static byte[] getHeaderValue(long hSmime, int index) throws PkiException {
		return bytes(header(get(hSmime), index).value);
	}

	/** The parameters as written ("name=value"), none giving an empty array. */
	public static byte[][] getHeaderParam(long hSmime, int index) throws PkiException {
		List<String> params = header(get(hSmime), index).params;
		byte[][] out = new byte[params.size()][];
		for (int i = 0; i < out.length; i++) {
			out[i] = bytes(params.get(i));
		}
		return out;
	}

	/** The body as encoded (a multipart's preamble), null for none. */
	public static byte[] getBody(long hSmime) throws PkiException {
		byte[] body = get(hSmime).body;
		return body == null ? null : body.clone();
	}

	public static long getBodyToBuffer(long hSmime) {
		MimeEntity e = Handles.find(hSmime, MimeEntity.class);
		if (e == null || e.body == null) {
			Handles.setLastError(e == null ? Handles.ERR_BAD_HANDLE : Handles.ERR_NOT_FOUND);
			return 0;
		}
		return UtilNatives.newBuffer(e.body.clone());
	}

	public static byte[] getBoundary(long hSmime) throws PkiException {
		return bytes(get(hSmime).boundary);
	}

	/** A new handle for each part (they stay parts of this entity); null for a basic entity. */
	public static long[] getSubEntity(long hSmime) throws PkiException {
		MimeEntity e = get(hSmime);
		if (e.type == MimeEntity.BASIC) {
			return null;
		}
		long[] handles = new long[e.parts.size()];
		for (int i = 0; i < handles.length; i++) {
			handles[i] = Handles.put(e.parts.get(i));
		}
		return handles;
	}

	/** An attachment entity; 0 on bad arguments. encode 1: binary (base64), 0: text. */
	public static long newAttachment(int encode, byte[] contentType, byte[] charset, byte[] fileName, byte[] buf,
			int offset, int len) {
		byte[] content = buf == null ? new byte[0] : null;
		if (buf != null && offset >= 0 && len >= 0 && offset + len <= buf.length) {
			content = Arrays.copyOfRange(buf, offset, offset + len);
		}
		if (content == null) {
			Handles.setLastError(Handles.ERR_FAIL);
			return 0;
		}
		try {
			return Handles.put(MimeEntity.attachment(encode != 0, text(contentType), text(charset),
					new String(fileName, Charset.forName("UTF-8")), content));
		} catch (PkiException e) {
			return 0;
		}
	}

	public static long newAttachmentFromBuffer(int encode, byte[] contentType, byte[] charset, byte[] fileName,
			long hBuffer) {
		try {
			byte[] data = UtilNatives.readAll(hBuffer);
			return newAttachment(encode, contentType, charset, fileName, data, 0, data.length);
		} catch (PkiException e) {
			return 0;
		}
	}

	public static byte[] encodeQuotedPrintableToByteArray(byte[] buf, int offset, int len) {
		return MimeEntity.encodeQuotedPrintable(buf, offset, len);
	}

	public static byte[] decodeQuotedPrintable(byte[] encodeData) throws PkiException {
		return MimeEntity.decodeQuotedPrintable(encodeData);
	}

	public static byte[] encodeMimeHeaderExts(byte[] charset, int encode, byte[] data, int off, int len)
			throws PkiException {
		return MimeEntity.encodeWord(text(charset), encode, Arrays.copyOfRange(data, off, off + len));
	}

	/** null if str holds no encoded word or a bad one. */
	public static byte[] decodeMimeHeaderExts(byte[] str) {
		return MimeEntity.decodeWords(text(str));
	}

	public static byte[] decodeMimeHeaderExtsCharset(byte[] str) throws PkiException {
		String charset = MimeEntity.firstWord(text(str)).group(1);
		int star = charset.indexOf('*');
		return bytes(star < 0 ? charset : charset.substring(0, star));
	}

	public static int decodeMimeHeaderExtsEncode(byte[] str) throws PkiException {
		return MimeEntity.firstWord(text(str)).group(2).equalsIgnoreCase("B") ? 2 : 1;
	}
}
