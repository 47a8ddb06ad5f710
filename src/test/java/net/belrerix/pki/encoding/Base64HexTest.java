/*
 * Checks Base64 and PEM round trips, PEM label matching, and hex encoding and decoding, each
 * together with inputs that must throw PkiException.
 */
package net.belrerix.pki.encoding;

import static org.junit.Assert.*;

import org.junit.Test;

import net.belrerix.pki.PkiException;

public class Base64HexTest {

	@Test
	public void base64AndPemRoundTrip() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		String pem = Base64.pemEncode("CERTIFICATE", data);
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n"));
		assertTrue(pem.endsWith("\n-----END CERTIFICATE-----\n"));
		// 100 bytes give 136 Base64 characters, so the first body line is a full line of 64.
		assertEquals(64, pem.split("\n")[1].length());
		// pemDecode must skip text before the BEGIN line and accept CRLF line ends.
		assertArrayEquals(data, Base64.pemDecode("CERTIFICATE", "text before\r\n" + pem.replace("\n", "\r\n")));
		String body = pem.substring(pem.indexOf('\n') + 1, pem.indexOf("-----END"));
		assertArrayEquals(data, Base64.decode(true, body));

		String[] bad = { "CERTIFICATE REQUEST", pem, "CERTIFICATE", pem.replace('A', '!') };
		// bad holds label and text pairs, so i steps by two: a label that differs from the PEM's,
		// and a body with '!' in place of 'A'.
		for (int i = 0; i < bad.length; i += 2) {
			try {
				Base64.pemDecode(bad[i], bad[i + 1]);
				fail(bad[i]);
			} catch (PkiException expected) {
			}
		}
		try {
			// The same multi-line body that decode(true, ...) read above is refused with false.
			Base64.decode(false, body);
			fail();
		} catch (PkiException expected) {
		}
	}

	@Test
	public void hexRoundTrip() throws Exception {
		byte[] data = { 0, 1, (byte) 0xAB, (byte) 0xFF, 0x7F };
		assertEquals("0001ABFF7F", Hex.encode(true, data));
		assertEquals("0001abff7f", Hex.encode(false, data));
		assertArrayEquals(data, Hex.decode("0001abFF7f"));
		String[] bad = { "0", "0G" };
		for (int i = 0; i < bad.length; i++) {
			try {
				Hex.decode(bad[i]);
				fail(bad[i]);
			} catch (PkiException expected) {
			}
		}
	}
}
