/*
 * Builds, encodes and parses MIME entities with Smime. It covers a multipart message with a
 * quoted-printable text part and a base64 attachment, the quoted-printable and encoded-word header
 * codecs, refusal of input that is not MIME, and the rules on which entity may hold which. Encoded
 * output is parsed back from a String, from bytes and from a stream, and each must give the same
 * tree.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SmimeMimeTest {
	/**
	 * TEXT mixes Latin and CJK letters, an '=' and a line with a trailing space, so
	 * quoted-printable encoding has something to escape.
	 */
	static final String TEXT = "Gr\u00fc\u00dfe aus \u5317\u4eac = 100% sicher,\r\nline two with trailing space \r\n";

	/** Bytes 0..255 twice: binary content that is not text. */
	static byte[] binary() {
		// The cast (byte) i wraps past 127, so the 512 bytes run through the values 0..255 twice.
		byte[] b = new byte[512];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) i;
		}
		return b;
	}

	static Smime textPart(String text) throws Exception {
		Smime part = new Smime(Smime.MIME_TYPE_BASIC);
		// Content-Type is given with a charset parameter, and the transfer-encoding header as one
		// "Name: value" line. The body is encoded before setBody.
		part.addHeader("Content-Type", "text/plain", new String[] { "charset=UTF-8" });
		part.addHeader("Content-Transfer-Encoding: quoted-printable");
		part.setBody(Smime.encodeQuotedPrintable(text.getBytes("UTF-8")));
		return part;
	}

	@Test
	public void multipartWithAttachmentRoundTrip() throws Exception {
		Smime msg = new Smime(Smime.MIME_TYPE_MULTIPART);
		msg.addHeader("From", "alice@example.com");
		msg.addHeader("Subject", Smime.encodeMimeHeaderExts("UTF-8", Smime.MIME_HEADER_EXTS_ENCODE_B,
				"\u4f60\u597d".getBytes("UTF-8")));
		// addHeader(0, ...) inserts at position 0, ahead of From. That is why MIME-Version is
		// header 0 and Subject header 2 after parsing.
		msg.addHeader(0, "MIME-Version: 1.0");
		msg.setBoundary("b0undary-42");
		msg.addSubEntity(textPart(TEXT));
		msg.addSubEntity(Smime.newAttachment(true, "application/octet-stream", null, "data.bin", binary()));
		String encoded = msg.encodeString();
		// The close delimiter "--b0undary-42--" must stand on a line of its own with CRLF endings.
		assertTrue(encoded, encoded.contains("\r\n--b0undary-42--\r\n"));

		for (Smime back : new Smime[] { new Smime(encoded), new Smime(msg.encode()),
				new Smime(msg.encodeToStream()) }) {
			assertEquals(Smime.MIME_TYPE_MULTIPART, back.getType());
			assertEquals("b0undary-42", back.getBoundary());
			// The four headers are MIME-Version, From, Subject and the multipart Content-Type that
			// carries the boundary, at index 3.
			assertEquals(4, back.getHeaderCount());
			assertEquals("MIME-Version: 1.0", back.getHeaderString()[0]);
			assertEquals("Subject", back.getHeaderName(2));
			assertEquals("\u4f60\u597d", new String(Smime.decodeMimeHeaderExts(back.getHeaderValue(2)), "UTF-8"));
			assertEquals("multipart/mixed", back.getHeaderValue(3));
			assertArrayEquals(new String[] { "boundary=\"b0undary-42\"" }, back.getHeaderParam(3));
			Smime[] parts = back.getSubEntity();
			assertEquals(2, parts.length);
			assertEquals(TEXT, new String(Smime.decodeQuotedPrintable(parts[0].getBody()), "UTF-8"));
			assertArrayEquals(new String[] { "charset=UTF-8" }, parts[0].getHeaderParam(0));
			Smime att = parts[1];
			assertEquals(Smime.MIME_TYPE_BASIC, att.getType());
			// A basic part has no sub-entities, and getSubEntity returns null for it.
			assertNull(att.getSubEntity());
			// The attachment's headers 0, 1 and 2 are Content-Type with a name,
			// Content-Transfer-Encoding and Content-Disposition with a filename.
			assertEquals("Content-Type: application/octet-stream; name=\"data.bin\"", att.getHeaderString()[0]);
			assertEquals("base64", att.getHeaderValue(1));
			assertEquals("attachment", att.getHeaderValue(2));
			assertArrayEquals(new String[] { "filename=\"data.bin\"" }, att.getHeaderParam(2));
			assertArrayEquals(binary(), Base64.decode(0, att.getBody()));
			// The stream from getBodyToStream yields the same ASCII bytes as getBody.
			assertArrayEquals(att.getBody().getBytes("ASCII"), CipherTest.read(att.getBodyToStream()));
			back.free();
		}
	}

	@Test
	public void quotedPrintableAndHeaderExtensions() throws Exception {
		// Replacing the 100 NUL chars gives 100 'y's, a run longer than 76 characters. The line
		// then ends with é and a tab, both of which must be escaped.
		String line = TEXT + "x" + new String(new char[100]).replace('\0', 'y') + "\u00e9\t";
		byte[] data = line.getBytes("UTF-8");
		String qp = Smime.encodeQuotedPrintable(data);
		// Every encoded line keeps to 76 characters and ends in neither a space nor a tab, so the
		// long run must be broken across lines.
		for (String l : qp.split("\r\n")) {
			assertTrue(l, l.length() <= 76 && !l.endsWith(" ") && !l.endsWith("\t"));
		}
		// '=' becomes =3D, ü and ß become their UTF-8 bytes in hex, and the closing é and tab are
		// escaped as well.
		assertTrue(qp, qp.contains("=3D 100%") && qp.contains("Gr=C3=BC=C3=9Fe") && qp.endsWith("=C3=A9=09"));
		assertArrayEquals(data, Smime.decodeQuotedPrintable(qp));
		// a decoder drops the white space that transport added at line ends and reads lower case hex
		assertEquals("a=b\r\nc", new String(Smime.decodeQuotedPrintable("a=3db  \r\nc"), "ASCII"));

		String text = "Gr\u00fc\u00dfe, \u4f60\u597d_?=";
		for (String charset : new String[] { "UTF-8", "GB18030" }) {
			for (int encode : new int[] { Smime.MIME_HEADER_EXTS_ENCODE_Q, Smime.MIME_HEADER_EXTS_ENCODE_B }) {
				// Each pairing of charset and Q or B encoding must round-trip. The charset and
				// encoding must also be readable back from the word alone.
				String word = Smime.encodeMimeHeaderExts(charset, encode, text.getBytes(charset));
				assertTrue(word, word.startsWith("=?" + charset + (encode == 1 ? "?Q?" : "?B?")));
				assertEquals(charset, Smime.decodeMimeHeaderExtsCharset(word));
				assertEquals(encode, Smime.decodeMimeHeaderExtsEncode(word));
				assertEquals(text, new String(Smime.decodeMimeHeaderExts(word), charset));
			}
		}
		// white space between encoded words is dropped, other text kept
		assertEquals("Re: ab", new String(Smime.decodeMimeHeaderExts("Re: =?utf-8?q?a?=  =?UTF-8?B?Yg==?="), "UTF-8"));
	}

	@Test
	public void decodeRefusesWhatIsNoMime() throws Exception {
		// Each bad input must fail with "Decode Mime Fail". They are a first line with no colon, a
		// folded first line, a multipart with no boundary parameter, a boundary that never
		// appears, and empty text.
		for (String bad : new String[] { "no header line\r\n\r\nbody", " folded first: x\r\n\r\n",
				"Content-Type: multipart/mixed\r\n\r\n--x\r\n\r\n--x--\r\n",
				"Content-Type: multipart/mixed; boundary=x\r\n\r\nno delimiter\r\n", "" }) {
			try {
				new Smime(bad);
				fail(bad);
			} catch (PkiException e) {
				assertEquals("Decode Mime Fail", e.getMessage());
			}
		}
		try {
			// 7 is refused as an entity type by the constructor.
			new Smime(7);
			fail();
		} catch (PkiException e) {
			assertEquals("New Mime Fail", e.getMessage());
		}
		// Decoding text with no encoded word, or a B word whose payload is not base64, returns
		// null, while decodeMimeHeaderExtsCharset throws on plain text.
		assertNull(Smime.decodeMimeHeaderExts("plain text"));
		assertNull(Smime.decodeMimeHeaderExts("=?UTF-8?B?#?="));
		try {
			Smime.decodeQuotedPrintable("bad =ZZ escape");
			fail();
		} catch (PkiException e) {
		}
		try {
			Smime.decodeMimeHeaderExtsCharset("plain text");
			fail();
		} catch (PkiException e) {
		}
		try {
			// Q and B round-tripped above, so the 3 given here is neither and must be refused.
			Smime.encodeMimeHeaderExts("UTF-8", 3, new byte[1]);
			fail();
		} catch (PkiException e) {
		}
	}

	@Test
	public void entityRules() throws Exception {
		Smime basic = textPart("x");
		Smime multi = new Smime(Smime.MIME_TYPE_MULTIPART);
		Smime message = new Smime(Smime.MIME_TYPE_MESSAGE);
		message.addSubEntity(basic);
		// A basic entity refuses any sub-entity, a message that already holds one refuses a
		// second, and a multipart refuses itself.
		for (Smime[] pair : new Smime[][] { { basic, multi }, { message, multi }, { multi, multi } }) {
			try {
				pair[0].addSubEntity(pair[1]);
				fail();
			} catch (PkiException e) {
			}
		}
		// Header lines are refused with a space in the name, an empty name, or a line break inside
		// the value.
		for (String header : new String[] { "Bad Name: x", ": x", "X-Split: a\r\nb" }) {
			try {
				basic.addHeader(header);
				fail(header);
			} catch (PkiException e) {
			}
		}
		try {
			// basic has two headers at indexes 0 and 1, so index 2 is out of range.
			basic.deleteHeader(2);
			fail();
		} catch (PkiException e) {
		}
		try {
			// A basic entity refuses a boundary.
			basic.setBoundary("boundary");
			fail();
		} catch (PkiException e) {
		}
		// Deleting index 1 drops the transfer-encoding header and leaves only Content-Type.
		basic.deleteHeader(1);
		assertEquals(1, basic.getHeaderCount());
		// a message encloses its entity; Subject keeps its ';', Content-* headers split there
		message.addHeader("Subject", "a; b");
		Smime back = new Smime(message.encode());
		assertEquals(Smime.MIME_TYPE_MESSAGE, back.getType());
		// Encoding a message entity adds "Content-Type: message/rfc822" after its own headers.
		assertArrayEquals(new String[] { "Subject: a; b", "Content-Type: message/rfc822" }, back.getHeaderString());
		assertEquals("Content-Type: text/plain; charset=UTF-8", back.getSubEntity()[0].getHeaderString()[0]);

		// bare LF line ends are read; a decoded entity encodes as it came until it is changed
		String lf = "Content-Type: multipart/mixed;\n boundary=\"q\"\n\npreamble\n--q\n\nfirst\n--q\nX-A: 1\n\nsecond\n--q--\n";
		Smime m = new Smime(lf);
		assertEquals("preamble", m.getBody());
		// An unchanged decoded entity encodes back to exactly lf, bare LF endings and the folded
		// header included.
		assertEquals(lf, m.encodeString());
		Smime[] parts = m.getSubEntity();
		assertEquals(0, parts[0].getHeaderCount());
		assertEquals("first", parts[0].getBody());
		parts[1].setBody("changed");
		String changed = m.encodeString();
		// After setBody on the second part, the delimiters and that part are written with CRLF.
		// The untouched first part keeps its bare-LF blank line.
		assertTrue(changed, changed.endsWith("\r\n--q\r\n\nfirst\r\n--q\r\nX-A: 1\r\n\r\nchanged\r\n--q--\r\n"));
		// newAttachment from a stream picks quoted-printable for text/plain, so "=" becomes "=3D".
		Smime text = Smime.newAttachment("text/plain", "UTF-8", "t.txt", new ByteArrayInputStream("=".getBytes()));
		assertEquals("quoted-printable", text.getHeaderValue(1));
		assertEquals("=3D", text.getBody());
	}
}
