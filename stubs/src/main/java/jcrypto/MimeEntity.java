/*
 * Stands in for the native library BelrerixJCrypto: its MIME entity (RFC 2045, 2046) behind an
 * Smime handle, parsed from and encoded to bytes (headers with parameters, a body, the parts of a
 * multipart between its boundaries, the message a message/rfc822 entity encloses), and the codecs
 * MIME needs: quoted-printable (RFC 2045) and encoded words in headers (RFC 2047).
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belrerix.pki.PkiException;

final class MimeEntity {
	static final int BASIC = 0, MULTIPART = 1, MESSAGE = 2;
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Pattern WORD = Pattern.compile("=\\?([^?\\s]+)\\?([BbQq])\\?([^?\\s]*)\\?=");
	private static final Pattern BOUNDARY = Pattern.compile("[0-9A-Za-z'()+_,\\-./:=? ]{0,69}[0-9A-Za-z'()+_,\\-./:=?]");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** One header: its name, its value and, for a Content-* header, its parameters as written. */
	static final class Header {
		final String name;
		final String value;
		final List<String> params = new ArrayList<String>();

		Header(String name, String value) {
			this.name = name;
			this.value = value;
		}

		/** The header on one line; the parameters folded onto lines of their own when it is long. */
		String line(boolean fold) {
			StringBuilder sb = new StringBuilder(name).append(": ").append(value);
			int length = sb.length();
			for (String p : params) {
				length += p.length() + 2;
			}
			for (String p : params) {
				sb.append(fold && length > 76 ? ";\r\n\t" : "; ").append(p);
			}
			return sb.toString();
		}

		/** The value of parameter name without its quotes, else null. */
		String param(String name) {
			for (String p : params) {
				int eq = p.indexOf('=');
				if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
					String v = p.substring(eq + 1).trim();
					return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1)
							: v;
				}
			}
			return null;
		}
	}

	final int type;
	final List<Header> headers = new ArrayList<Header>();
	/** A basic entity's body; a multipart's preamble; null for none. */
	byte[] body;
	String boundary;
	/** The parts of a multipart, the enclosed message of a message entity. */
	final List<MimeEntity> parts = new ArrayList<MimeEntity>();
	/** The bytes this entity was decoded from, until it is changed. */
	byte[] raw;

	MimeEntity(int type) {
		this.type = type;
	}

	static PkiException bad(String message) {
		return Handles.fail(Handles.ERR_BAD_DATA, message);
	}

	/** A header from its name, value and parameters, refusing what would break the encoding. */
	static Header header(String name, String value, List<String> params) throws PkiException {
		if (name.length() == 0) {
			throw bad("empty header name");
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c <= ' ' || c >= 127 || c == ':') {
				throw bad("bad header name " + name);
			}
		}
		Header h = new Header(name, value);
		h.params.addAll(params);
		for (String s : h.params) {
			value += s;
		}
		if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
			throw bad("line break in header " + name);
		}
		return h;
	}

	/** A header from its (unfolded) line; the value of a Content-* header is split at ';'. */
	static Header parseHeader(String line) throws PkiException {
		int colon = line.indexOf(':');
		String name = colon > 0 ? line.substring(0, colon).trim() : "";
		List<String> items = new ArrayList<String>();
		String rest = line.substring(colon + 1);
		if (name.regionMatches(true, 0, "Content-", 0, 8)) {
			boolean quoted = false;
			int start = 0;
			for (int i = 0; i <= rest.length(); i++) {
				char c = i < rest.length() ? rest.charAt(i) : ';';
				if (c == '"') {
					quoted = !quoted;
				} else if (c == ';' && !quoted) {
					String item = rest.substring(start, i).trim();
					if (item.length() > 0 || items.isEmpty()) {
						items.add(item);
					}
					start = i + 1;
				}
			}
		} else {
			items.add(rest.trim());
		}
		return header(name, items.get(0), items.subList(1, items.size()));
	}

	Header header(String name) {
		for (Header h : headers) {
			if (h.name.equalsIgnoreCase(name)) {
				return h;
			}
		}
		return null;
	}

	/** The media type, lower case; text/plain when there is no Content-Type. */
	String contentType() {
		Header h = header("Content-Type");
		return h == null ? "text/plain" : h.value.toLowerCase();
	}

	void setBoundary(String b) throws PkiException {
		if (type != MULTIPART || !BOUNDARY.matcher(b).matches()) {
			throw bad("bad boundary or not a multipart");
		}
		boundary = b;
		raw = null;
	}

	/** Whether e is this entity or one of its parts, at any depth. */
	boolean contains(MimeEntity e) {
		if (e == this) {
			return true;
		}
		for (MimeEntity p : parts) {
			if (p.contains(e)) {
				return true;
			}
		}
		return false;
	}

	/** An entity decoded from data[off, off + len); no bytes give an empty entity. */
	static MimeEntity decode(byte[] data, int off, int len) throws PkiException {
		int end = off + len;
		int pos = off;
		List<Header> headers = new ArrayList<Header>();
		StringBuilder current = null;
		while (pos < end) {
			int eol = indexOf(data, (byte) '\n', pos, end);
			int lineEnd = eol < 0 ? end : eol > pos && data[eol - 1] == '\r' ? eol - 1 : eol;
			String line = new String(data, pos, lineEnd - pos, LATIN1);
			pos = eol < 0 ? end : eol + 1;
			if (line.length() == 0) {
				break;
			}
			if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
				if (current == null) {
					throw bad("folded line before any header");
				}
				current.append(line);
			} else {
				if (current != null) {
					headers.add(parseHeader(current.toString()));
				}
				current = new StringBuilder(line);
			}
		}
		if (current != null) {
			headers.add(parseHeader(current.toString()));
		}
		Header ct = null;
		for (Header h : headers) {
			if (ct == null && h.name.equalsIgnoreCase("Content-Type")) {
				ct = h;
			}
		}
		String media = ct == null ? "" : ct.value.toLowerCase();
		MimeEntity e;
		if (media.startsWith("multipart/")) {
			e = new MimeEntity(MULTIPART);
			e.boundary = ct.param("boundary");
			if (e.boundary == null || e.boundary.length() == 0) {
				throw bad("multipart without boundary");
			}
			e.splitParts(data, pos, end);
		} else if (media.equals("message/rfc822")) {
			e = new MimeEntity(MESSAGE);
			e.parts.add(decode(data, pos, end - pos));
		} else {
			e = new MimeEntity(BASIC);
			e.body = Arrays.copyOfRange(data, pos, end);
		}
		e.headers.addAll(headers);
		e.raw = Arrays.copyOfRange(data, off, end);
		return e;
	}

	/** The preamble and the parts between the delimiter lines of a multipart's body. */
	private void splitParts(byte[] data, int start, int end) throws PkiException {
		byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
		int segment = -1;
		for (int p = start; p < end;) {
			int eol = indexOf(data, (byte) '\n', p, end);
			int next = eol < 0 ? end : eol + 1;
			int q = p + delimiter.length;
			if (q <= end && Arrays.equals(Arrays.copyOfRange(data, p, q), delimiter)) {
				boolean close = q + 1 < end && data[q] == '-' && data[q + 1] == '-';
				int r = close ? q + 2 : q;
				while (r < end && (data[r] == ' ' || data[r] == '\t' || data[r] == '\r')) {
					r++;
				}
				if (r == end || data[r] == '\n') {
					int from = segment < 0 ? start : segment;
					int to = p;
					if (to > from && data[to - 1] == '\n') {
						to -= to - 1 > from && data[to - 2] == '\r' ? 2 : 1;
					}
					if (segment < 0) {
						body = to > from ? Arrays.copyOfRange(data, from, to) : null;
					} else {
						parts.add(decode(data, from, to - from));
					}
					segment = next;
					if (close) {
						return;
					}
				}
			}
			p = next;
		}
		if (segment < 0) {
			throw bad("no boundary delimiter in multipart");
		}
		parts.add(decode(data, segment, end - segment));
	}

	private static int indexOf(byte[] data, byte b, int from, int to) {
		for (int i = from; i < to; i++) {
			if (data[i] == b) {
				return i;
			}
		}
		return -1;
	}

	/** Whether the entity and all of its parts are unchanged since decoding. */
	private boolean unchanged() {
		if (raw == null) {
			return false;
		}
		for (MimeEntity p : parts) {
			if (!p.unchanged()) {
				return false;
			}
		}
		return true;
	}

	/** The encoded entity: the bytes it was decoded from while unchanged, else lines ending CRLF. */
	byte[] encode() {
		if (unchanged()) {
			return raw;
		}
		if (type != BASIC) {
			Header ct = header("Content-Type");
			if (ct == null) {
				ct = new Header("Content-Type", type == MULTIPART ? "multipart/mixed" : "message/rfc822");
				headers.add(ct);
			}
			if (type == MULTIPART) {
				if (boundary == null) {
					boundary = "----=_Part_" + new java.math.BigInteger(64, RANDOM).toString(16);
				}
				for (int i = ct.params.size() - 1; i >= 0; i--) {
					if (ct.params.get(i).toLowerCase().startsWith("boundary=")) {
						ct.params.remove(i);
					}
				}
				ct.params.add("boundary=\"" + boundary + "\"");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Header h : headers) {
			write(out, h.line(true) + "\r\n");
		}
		write(out, "\r\n");
		if (type == MULTIPART) {
			if (body != null) {
				out.write(body, 0, body.length);
				write(out, "\r\n");
			}
			for (MimeEntity p : parts) {
				write(out, "--" + boundary + "\r\n");
				byte[] b = p.encode();
				out.write(b, 0, b.length);
				write(out, "\r\n");
			}
			write(out, "--" + boundary + "--\r\n");
		} else if (type == MESSAGE && !parts.isEmpty()) {
			byte[] b = parts.get(0).encode();
			out.write(b, 0, b.length);
		} else if (body != null) {
			out.write(body, 0, body.length);
		}
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(LATIN1);
		out.write(b, 0, b.length);
	}

	/** An attachment: base64 for binary content, quoted-printable for text. */
	static MimeEntity attachment(boolean binary, String contentType, String charset, String fileName,
			byte[] content) throws PkiException {
		boolean ascii = true;
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			ascii &= c >= ' ' && c < 127 && c != '"' && c != '\\';
		}
		String name = ascii ? fileName : new String(encodeWord("UTF-8", 2, fileName.getBytes(Charset.forName("UTF-8"))),
				LATIN1);
		MimeEntity e = new MimeEntity(BASIC);
		List<String> params = new ArrayList<String>();
		if (charset != null) {
			params.add("charset=" + charset);
		}
		params.add("name=\"" + name + "\"");
		e.headers.add(header("Content-Type", contentType != null ? contentType
				: binary ? "application/octet-stream" : "text/plain", params));
		e.headers.add(new Header("Content-Transfer-Encoding", binary ? "base64" : "quoted-printable"));
		e.headers.add(header("Content-Disposition", "attachment", Arrays.asList("filename=\"" + name + "\"")));
		e.body = binary ? base64(content) : encodeQuotedPrintable(content, 0, content.length);
		return e;
	}

	/** Base64 in lines of 76 characters, each ending CRLF. */
	static byte[] base64(byte[] data) {
		String s = Base64.getMimeEncoder().encodeToString(data);
		return (s.length() == 0 ? s : s + "\r\n").getBytes(LATIN1);
	}

	/** Quoted-printable in lines of at most 76 characters; CRLF in the data stays a line break. */
	static byte[] encodeQuotedPrintable(byte[] data, int off, int len) {
		StringBuilder out = new StringBuilder();
		int end = off + len;
		int column = 0;
		for (int i = off; i < end; i++) {
			int b = data[i] & 0xff;
			if (b == '\r' && i + 1 < end && data[i + 1] == '\n') {
				out.append("\r\n");
				column = 0;
				i++;
				continue;
			}
			boolean lineEnd = i + 1 == end || (i + 2 < end && data[i + 1] == '\r' && data[i + 2] == '\n');
			String t = (b > 32 && b < 127 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd)
					? String.valueOf((char) b) : String.format("=%02X", b);
			if (column + t.length() > 75) {
				out.append("=\r\n");
				column = 0;
			}
			out.append(t);
			column += t.length();
		}
		return out.toString().getBytes(LATIN1);
	}

	/** Decodes quoted-printable: soft line breaks removed, hard ones CRLF; a bad escape is refused. */
	static byte[] decodeQuotedPrintable(byte[] s) throws PkiException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length;) {
			int eol = indexOf(s, (byte) '\n', i, s.length);
			int e = eol < 0 ? s.length : eol;
			while (e > i && (s[e - 1] == '\r' || s[e - 1] == ' ' || s[e - 1] == '\t')) {
				e--;
			}
			boolean soft = e > i && s[e - 1] == '=';
			if (soft) {
				e--;
			}
			for (int j = i; j < e; j++) {
				if (s[j] != '=') {
					out.write(s[j]);
					continue;
				}
				int hi = j + 2 < e ? Character.digit(s[j + 1], 16) : -1;
				int lo = j + 2 < e ? Character.digit(s[j + 2], 16) : -1;
				if (hi < 0 || lo < 0) {
					throw bad("bad quoted-printable escape");
				}
				out.write(hi << 4 | lo);
				j += 2;
			}
			if (eol >= 0 && !soft) {
				out.write('\r');
				out.write('\n');
			}
			i = eol < 0 ? s.length : eol + 1;
		}
		return out.toByteArray();
	}

	/** An RFC 2047 encoded word of data in charset, Q (1) or B (2) encoded. */
	static byte[] encodeWord(String charset, int encode, byte[] data) throws PkiException {
		if (!charset.matches("[^?=\\s]+")) {
			throw bad("bad charset " + charset);
		}
		StringBuilder sb = new StringBuilder("=?").append(charset);
		if (encode == 2) {
			sb.append("?B?").append(Base64.getEncoder().encodeToString(data));
		} else if (encode == 1) {
			sb.append("?Q?");
			for (byte b : data) {
				int c = b & 0xff;
				if (c == ' ') {
					sb.append('_');
				} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
						|| "!*+-/".indexOf(c) >= 0) {
					sb.append((char) c);
				} else {
					sb.append(String.format("=%02X", c));
				}
			}
		} else {
			throw Handles.fail(Handles.ERR_FAIL, "bad header encoding " + encode);
		}
		return sb.append("?=").toString().getBytes(LATIN1);
	}

	/** The first encoded word of s; none is refused. */
	static Matcher firstWord(String s) throws PkiException {
		Matcher m = WORD.matcher(s);
		if (!m.find()) {
			throw bad("no encoded word");
		}
		return m;
	}

	/**
	 * The bytes of the encoded words of s and of the text between them (white space between two
	 * words dropped); null if s holds no encoded word or a bad one.
	 */
	static byte[] decodeWords(String s) {
		Matcher m = WORD.matcher(s);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int last = 0;
		boolean found = false;
		while (m.find()) {
			String between = s.substring(last, m.start());
			if (!found || between.trim().length() > 0) {
				write(out, between);
			}
			found = true;
			byte[] b;
			try {
				String text = m.group(3);
				b = m.group(2).equalsIgnoreCase("B") ? Base64.getDecoder().decode(text)
						: decodeQuotedPrintable(text.replace('_', ' ').getBytes(LATIN1));
			} catch (IllegalArgumentException e) {
				return null;
			} catch (PkiException e) {
				return null;
			}
			out.write(b, 0, b.length);
			last = m.end();
		}
		write(out, s.substring(last));
		return found ? out.toByteArray() : null;
	}
}
