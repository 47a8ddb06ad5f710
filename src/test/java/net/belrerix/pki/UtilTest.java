/*
 * Checks Util's static helpers with working inputs and inputs that must throw PkiException. The
 * helpers covered are hex conversion, DER string and OCTET STRING decoding, PBKDF2 against a known
 * vector, JSON to DER and back, and SM2 ciphertext DER wrapping.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UtilTest {
	private static byte[] hex(String s) throws PkiException {
		return Util.HexDecode(s);
	}

	@Test
	public void hexAndDerStrings() throws Exception {
		// The boolean picks upper or lower case output, and decoding accepts either case.
		assertEquals("00A5", Util.HexEncode(true, hex("00a5")));
		assertEquals("ff", Util.HexEncode(false, hex("FF")));
		assertEquals("中文", Util.decodeDERString(Util.UTF8STRING_TYPE, hex("0c06e4b8ade69687")));
		assertEquals("中文", Util.decodeDERString(Util.BMPSTRING_TYPE, hex("1e044e2d6587")));
		// The first byte of the input must be the tag of the named type and the second the length;
		// here it is six content bytes.
		assertEquals("1.2.840.113549", Util.decodeDERString(Util.OID_TYPE, hex("06062a864886f70d")));
		assertEquals("AB", Util.decodeDERString(Util.PRINTABLESTRING_TYPE, hex("13024142")));
		assertArrayEquals(hex("0102"), Util.decodeOctetString(hex("04020102")));
		// An odd digit count or a non-hex character is refused.
		for (String s : new String[] { "zz", "1" }) {
			try {
				Util.HexDecode(s);
				fail(s);
			} catch (PkiException e) {
			}
		}
	}

	@Test
	public void derStringErrors() throws Exception {
		// another string type, a byte after the value, a length past the end
		String[] bad = { "13024142", "1602414200", "160341" };
		for (String s : bad) {
			try {
				// Each input is read as IA5String. "13024142" was accepted as PrintableString
				// above, so its rejection here comes from the tag check alone.
				Util.decodeDERString(Util.IA5STRING_TYPE, hex(s));
				fail(s);
			} catch (PkiException e) {
			}
		}
		try {
			// A UTF8String tag is refused where an OCTET STRING is expected.
			Util.decodeOctetString(hex("0c0141"));
			fail();
		} catch (PkiException e) {
		}
	}

	@Test
	public void pbkdf2KnownVector() throws Exception {
		// RFC 6070, test case 5
		byte[] key = Util.pkcs5PBKDF2(Hash.SHA1, "passwordPASSWORDpassword".getBytes(),
				"saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(), 4096, 25);
		assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038", Util.HexEncode(false, key));
	}

	@Test
	public void jsonDerRoundTrip() throws Exception {
		// 256 needs the content bytes 01 00, so the INTEGER has length 2.
		assertArrayEquals(hex("02020100"), Util.json2Der("{\"INTEGER\":256}"));
		String json = "{\"SEQUENCE\":[{\"INTEGER\":-5},{\"OBJECT IDENTIFIER\":\"1.2.840.113549.1.1.1\"},"
				+ "{\"NULL\":null},{\"[0]\":[{\"BOOLEAN\":true}]},{\"[APPLICATION 40]\":\"0a0b\"},"
				+ "{\"SET\":[{\"UTF8String\":\"中文\"},{\"BMPString\":\"中\"},{\"OCTET STRING\":\"\"}]}]}";
		byte[] der = Util.json2Der(json);
		assertEquals(0x30, der[0]);
		// The JSON written back must match the input exactly, key order and tag forms such as [0]
		// and [APPLICATION 40] included.
		assertEquals(json, Util.der2Json(der));
		try {
			// A fractional number has no INTEGER encoding and is refused.
			Util.json2Der("{\"INTEGER\":1.5}");
			fail();
		} catch (PkiException e) {
		}
	}

	@Test
	public void sm2CipherDerRoundTrip() throws Exception {
		// 1 + 64 + 32 + 5 = 102 bytes, filled with i * 3 before the first two bytes are set.
		byte[] cipher = new byte[1 + 64 + 32 + 5];
		for (int i = 0; i < cipher.length; i++) {
			cipher[i] = (byte) (i * 3);
		}
		cipher[0] = 4;
		cipher[1] = 0; // x with a leading zero byte
		byte[] der = Util.encodeSM2Cipher(cipher);
		assertEquals(0x30, der[0]);
		// The raw bytes must come back exactly, both through the one-argument pair and through the
		// curve-aware decoder with the two-argument encoder.
		assertArrayEquals(cipher, Util.decodeSM2Cipher(der));
		assertArrayEquals(cipher, Util.decodeSM2Cipher(Device.ECC_CURVE_SM2, Util.encodeSM2Cipher(7, cipher)));
		try {
			// 96 bytes are refused, while the 102-byte input above is accepted.
			Util.encodeSM2Cipher(new byte[96]);
			fail();
		} catch (PkiException e) {
		}
	}
}
