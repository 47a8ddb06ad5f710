/*
 * Checks Base64 in three ways: one-shot encode and decode, including line breaks in the output and
 * CRLF in the input; chunked update and doFinal on encoder and decoder objects, compared with the
 * one-shot result; and decodeToStream. Bad input must throw PkiException and leave -3 in
 * Util.getLastError.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class Base64Test {
	private static final byte[] HELLO = "hello".getBytes();

	@Test
	public void oneShot() throws Exception {
		assertEquals("aGVsbG8=", Base64.encode(Base64.ENCODE_NO_NL, HELLO));
		assertArrayEquals(HELLO, Base64.decode(0, "aGVs\r\nbG8="));
		// without ENCODE_NO_NL lines end after 64 characters: 100 bytes give 136 characters
		String[] lines = Base64.encode(0, new byte[100]).split("\n");
		// Each 3 bytes become 4 characters, so 100 bytes give 34 groups, which split into lines of
		// 64, 64 and 8.
		assertEquals(3, lines.length);
		assertEquals(64, lines[0].length());
		assertEquals(8, lines[2].length());
	}

	@Test
	public void streaming() throws Exception {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) {
			// Multiples of 7 cast to byte wrap around, so the bytes vary instead of all being
			// zero.
			data[i] = (byte) (i * 7);
		}
		Base64 enc = new Base64(true, 0);
		ByteArrayOutputStream b64 = new ByteArrayOutputStream();
		// Chunks of 11 are not a multiple of 3, so the encoder must carry leftover bytes between
		// updates; the last chunk is 2 bytes (200 - 198).
		for (int i = 0; i < data.length; i += 11) {
			b64.write(enc.update(data, i, Math.min(11, data.length - i)));
		}
		b64.write(enc.doFinal());
		enc.free();
		assertEquals(Base64.encode(0, data), b64.toString("ASCII"));

		Base64 dec = new Base64(false, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chars = b64.toByteArray();
		// Five-character chunks cut apart the groups of 4 and the line breaks.
		for (int i = 0; i < chars.length; i += 5) {
			out.write(dec.update(chars, i, Math.min(5, chars.length - i)));
		}
		out.write(dec.doFinal());
		dec.free();
		assertArrayEquals(data, out.toByteArray());

		InputStream in = Base64.decodeToStream(0, new ByteArrayInputStream(chars));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1; c = in.read()) {
			read.write(c);
		}
		in.close();
		assertArrayEquals(data, read.toByteArray());
	}

	@Test
	public void badInputRefused() throws Exception {
		String[] bad = { "aGV$bG8=", "aGVsbG8=aGVs", "a" };
		for (String s : bad) {
			try {
				Base64.decode(0, s);
				fail(s);
			} catch (PkiException e) {
				assertEquals(-3, Util.getLastError());
			}
		}
		// strict decoding wants no line breaks and the padding
		for (String s : new String[] { "aGVs\nbG8=", "aGVsbG8" }) {
			try {
				Base64.decode(Base64.DECODE_STRICT, s);
				fail(s);
			} catch (PkiException e) {
			}
		}
		// Without DECODE_STRICT, missing padding is accepted.
		assertArrayEquals(HELLO, Base64.decode(0, "aGVsbG8"));
	}
}
