/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Smime, MIME
 * entities (MimeEntity) behind handles, built, encoded and decoded; quoted-printable and RFC 2047
 * header encoding; S/MIME (RFC 8551): an entity signed (multipart/signed or application/pkcs7-mime
 * signed-data) through a SignedData's SoftSignedData and verified, or enveloped through an
 * EnvelopedData's SoftEnvelopedData and opened. What is signed or enveloped is the entity's
 * encoding with every line ending CRLF.
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Smime;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;

public final class SmimeNatives {
	private static final Charset LATIN1 = MimeEntity.LATIN1;
	/** The micalg name (RFC 8551, 3.5.3.2) of each digest algorithm OID. */
	private static final String[][] MICALGS = { { "1.2.840.113549.2.5", "md5" }, { "1.3.14.3.2.26", "sha-1" },
			{ "2.16.840.1.101.3.4.2.4", "sha-224" }, { "2.16.840.1.101.3.4.2.1", "sha-256" },
			{ "2.16.840.1.101.3.4.2.2", "sha-384" }, { "2.16.840.1.101.3.4.2.3", "sha-512" },
			{ "1.2.156.10197.1.401", "sm3" } };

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

	// S/MIME

	/** The bytes with each line ending CRLF. */
	static byte[] canonical(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + 64);
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '\n' && (i == 0 || b[i - 1] != '\r')) {
				out.write('\r');
			}
			out.write(b[i]);
		}
		return out.toByteArray();
	}

	/** The CMS message an entity's body carries (base64 or as is). */
	private static byte[] cms(MimeEntity e) throws PkiException {
		MimeEntity.Header cte = e.header("Content-Transfer-Encoding");
		byte[] body = e.body == null ? new byte[0] : e.body;
		try {
			return cte != null && cte.value.equalsIgnoreCase("base64") ? Base64.getMimeDecoder().decode(body) : body;
		} catch (IllegalArgumentException ex) {
			throw MimeEntity.bad("bad base64 body");
		}
	}

	/**
	 * "multipart" for multipart/signed; for application/(x-)pkcs7-mime its smime-type, or without
	 * one "signed-data" or "enveloped-data" by the type of the ContentInfo it carries; else null.
	 */
	private static String smimeType(MimeEntity e) {
		String type = e.contentType();
		if (type.equals("multipart/signed")) {
			return "multipart";
		}
		if (!type.equals("application/pkcs7-mime") && !type.equals("application/x-pkcs7-mime")) {
			return null;
		}
		String smime = e.header("Content-Type").param("smime-type");
		if (smime != null) {
			return smime.toLowerCase();
		}
		try {
			ContentInfo ci = ContentInfo.getInstance(cms(e));
			return ci.getContentType().equals(CMSObjectIdentifiers.signedData) ? "signed-data" : ci.getContentType()
					.equals(CMSObjectIdentifiers.envelopedData) ? "enveloped-data" : null;
		} catch (Exception ex) {
			return null;
		}
	}

	/** An S/MIME entity of a CMS message, base64 encoded (an attachment named fileName). */
	private static MimeEntity smime(String contentType, String smimeType, String fileName, byte[] p7)
			throws PkiException {
		MimeEntity e = MimeEntity.attachment(true, contentType, null, fileName, p7);
		if (smimeType != null) {
			e.headers.get(0).params.add(0, "smime-type=" + smimeType);
		}
		return e;
	}

	/**
	 * Signs the entity with the SignedData: detached, a multipart/signed of the entity and the
	 * signature; else application/pkcs7-mime signed-data holding the entity.
	 */
	public static long sign(long hSmime, long signedDataHandle, boolean isDetach) throws PkiException {
		byte[] content = canonical(get(hSmime).encode());
		SoftSignedData sd = SoftSignedData.of(signedDataHandle);
		int detached = sd.option(SoftSignedData.DETACHED, -1, 0);
		sd.setOption(SoftSignedData.DETACHED, -1, isDetach ? 1 : 0);
		byte[] p7;
		try {
			p7 = sd.sign(content, 0, content.length, null);
		} finally {
			sd.setOption(SoftSignedData.DETACHED, -1, detached);
		}
		MimeEntity out;
		if (isDetach) {
			Set<String> micalgs = new LinkedHashSet<String>();
			for (SignerInfo si : sd.signers()) {
				String oid = si.getDigestAlgorithm().getAlgorithm().getId();
				String name = "unknown";
				for (String[] m : MICALGS) {
					name = m[0].equals(oid) ? m[1] : name;
				}
				micalgs.add(name);
			}
			StringBuilder micalg = new StringBuilder();
			for (String m : micalgs) {
				micalg.append(micalg.length() == 0 ? "" : ",").append(m);
			}
			out = new MimeEntity(MimeEntity.MULTIPART);
			out.headers.add(MimeEntity.header("Content-Type", "multipart/signed", Arrays.asList(
					"protocol=\"application/pkcs7-signature\"", "micalg=\"" + micalg + "\"")));
			out.parts.add(MimeEntity.decode(content, 0, content.length));
			out.parts.add(smime("application/pkcs7-signature", null, "smime.p7s", p7));
		} else {
			out = smime("application/pkcs7-mime", "signed-data", "smime.p7m", p7);
		}
		out.headers.add(0, new MimeEntity.Header("MIME-Version", "1.0"));
		return Handles.put(out);
	}

	/** Envelopes the entity with the EnvelopedData: application/pkcs7-mime enveloped-data. */
	public static long encrypt(long hSmime, long envelopedDataHandle) throws PkiException {
		byte[] content = canonical(get(hSmime).encode());
		byte[] p7 = Handles.get(envelopedDataHandle, SoftEnvelopedData.class).encrypt(content, 0, content.length);
		MimeEntity out = smime("application/pkcs7-mime", "enveloped-data", "smime.p7m", p7);
		out.headers.add(0, new MimeEntity.Header("MIME-Version", "1.0"));
		return Handles.put(out);
	}

	public static boolean isSign(Smime self, long hSmime) throws PkiException {
		String type = smimeType(get(hSmime));
		return "multipart".equals(type) || "signed-data".equals(type);
	}

	public static boolean isEncrypt(long hSmime) throws PkiException {
		return "enveloped-data".equals(smimeType(get(hSmime)));
	}

	/**
	 * Verifies a signed entity with sd, every signer by its own certificate except that cert (when
	 * not null) must be a signer's and verifies its signature; gives the signed content.
	 */
	private static byte[] verify(SoftSignedData sd, long hSmime, X509Certificate cert) throws PkiException {
		MimeEntity e = get(hSmime);
		String type = smimeType(e);
		byte[] content = null;
		byte[] p7;
		if ("multipart".equals(type) && e.parts.size() == 2) {
			content = canonical(e.parts.get(0).encode());
			p7 = cms(e.parts.get(1));
		} else if ("signed-data".equals(type)) {
			p7 = cms(e);
		} else {
			throw MimeEntity.bad("not a signed S/MIME entity");
		}
		if (cert == null) {
			if (content == null) {
				return sd.verify(p7, 0, p7.length);
			}
			sd.detachedVerify(content, 0, content.length, p7);
			return content;
		}
		sd.decode(p7, 0, p7.length);
		if (content == null && (content = sd.content) == null) {
			throw MimeEntity.bad("the signed data has no content");
		}
		boolean found = false;
		for (SignerInfo si : sd.signers()) {
			boolean signer = SoftSignedData.matches(si.getSID(), cert);
			found |= signer;
			sd.check(si, null, content, sd.message.getEncapContentInfo().getContentType(), signer ? cert : null);
		}
		if (!found) {
			throw Handles.fail(Handles.ERR_FAIL, "the certificate is not a signer's");
		}
		return content;
	}

	/** Verifies with cert, or (0) with the signers' own certificates. */
	public static byte[] verify(Smime self, long hSmime, long hCert) throws PkiException {
		SoftSignedData sd = new SoftSignedData(false);
		byte[] content = verify(sd, hSmime, hCert == 0 ? null : CertificateNatives.cert(hCert));
		// The receiver keeps the SignedData read, for getSignedData.
		Handles.setField(self, "hSignedData", Handles.put(sd));
		return content;
	}

	/** Verifies with the SignedData, which keeps the message read. */
	public static byte[] verifyBySignedDataHandle(Smime self, long hSmime, long hSignedData) throws PkiException {
		return verify(SoftSignedData.of(hSignedData), hSmime, null);
	}

	private static byte[] decrypt(SoftEnvelopedData env, long hSmime) throws PkiException {
		MimeEntity e = get(hSmime);
		if (!"enveloped-data".equals(smimeType(e))) {
			throw MimeEntity.bad("not an enveloped S/MIME entity");
		}
		byte[] p7 = cms(e);
		return env.decrypt(p7, 0, p7.length);
	}

	/** Opens the envelope with the key pair of a recipient on the device, or that of cert (either may be 0). */
	public static byte[] decrypt(Smime self, long hSmime, long hDevice, long hCert) throws PkiException {
		SoftEnvelopedData env = new SoftEnvelopedData(false);
		if (hDevice != 0) {
			env.setDevice(SoftDevice.getHandle(hDevice));
		}
		if (hCert != 0) {
			env.addDecryptCertificate(CertificateNatives.cert(hCert));
		}
		byte[] content = decrypt(env, hSmime);
		// The receiver keeps the EnvelopedData read, for getEnvelopedData.
		Handles.setField(self, "hEnvelopedData", Handles.put(env));
		return content;
	}

	/** Opens the envelope as the EnvelopedData's decrypt settings say; it keeps what it read. */
	public static byte[] decrypt(Smime self, long hSmime, long hEnvelopedData) throws PkiException {
		return decrypt(Handles.get(hEnvelopedData, SoftEnvelopedData.class), hSmime);
	}
}
