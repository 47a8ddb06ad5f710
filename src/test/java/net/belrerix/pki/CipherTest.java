/*
 * Checks the Cipher wrapper against the JDK's AES-CBC and against published test vectors. It also
 * round-trips AES-CBC, SM4-CBC and AES-GCM through three paths: one whole cipher call, update
 * pieces then doFinal, and a stream. Each case builds a fresh, initialised Cipher through the
 * cipher helper. Refusals cover a changed GCM tag, unpadded data that is not a block multiple, and
 * an SM1 cipher; a key handed over SM2-encrypted to a key pair is checked too.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CipherTest {
	static final byte[] KEY = "0123456789abcdef".getBytes();
	static final byte[] IV = "fedcba9876543210".getBytes();
	static final byte[] DATA = "Forty-five bytes of data, not a block multiple".getBytes();

	/**
	 * GCM takes a 16-byte tag, the IV and fixed additional data, so a decrypting cipher needs the
	 * same three to check the tag; the other modes take the IV and PKCS5 padding. Every setting
	 * goes in before init.
	 */
	static Cipher cipher(int algo, boolean enc) throws PkiException {
		Cipher c = new Cipher(algo);
		c.setKey(KEY);
		if (algo == Cipher.AES_GCM) {
			c.setGcmParam(16, IV, "header".getBytes());
		} else {
			c.setIV(IV);
			c.setPadding(Cipher.PADDING_PKCS5);
		}
		c.init(enc);
		return c;
	}

	/** Update in pieces, then doFinal. */
	static byte[] pieces(Cipher c, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// DATA holds 46 bytes, so the calls take 10, 10, 10, 10 and 6 bytes; whatever the cipher
		// holds back comes out of doFinal.
		for (int i = 0; i < data.length; i += 10) {
			out.write(c.update(data, i, Math.min(10, data.length - i)));
		}
		out.write(c.doFinal());
		return out.toByteArray();
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void encryptAndDecrypt() throws Exception {
		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		assertArrayEquals(jdk.doFinal(DATA), cipher(Cipher.AES_CBC, true).cipher(DATA));
		for (int algo : new int[] { Cipher.AES_CBC, Cipher.SM4_CBC, Cipher.AES_GCM }) {
			byte[] enc = cipher(algo, true).cipher(DATA);
			// CBC pads the 46 bytes up to three 16-byte blocks, 48 bytes; GCM adds no padding but
			// appends its 16-byte tag, giving 62.
			assertEquals(algo == Cipher.AES_GCM ? DATA.length + 16 : 48, enc.length);
			assertArrayEquals(enc, pieces(cipher(algo, true), DATA));
			assertArrayEquals(enc, read(cipher(algo, true).cipherToStream(new ByteArrayInputStream(DATA))));
			assertArrayEquals(DATA, cipher(algo, false).cipher(enc));
			assertArrayEquals(DATA, pieces(cipher(algo, false), enc));
			assertArrayEquals(DATA, read(cipher(algo, false).cipherToStream(new ByteArrayInputStream(enc))));
		}
		byte[] enc = cipher(Cipher.AES_GCM, true).cipher(DATA);
		// Flipping one bit of the last byte, which falls in the appended tag, must make GCM
		// decryption throw.
		enc[enc.length - 1] ^= 1;
		try {
			cipher(Cipher.AES_GCM, false).cipher(enc);
			fail("a wrong GCM tag");
		} catch (PkiException e) {
		}
	}

	@Test
	public void knownAnswers() throws Exception {
		// SM4 (GB/T 32907) and AES-XTS (IEEE 1619, with cipher text stealing)
		Cipher sm4 = new Cipher(Cipher.SM4_ECB);
		sm4.setKey(Util.HexDecode("0123456789abcdeffedcba9876543210"));
		sm4.init(true);
		assertEquals("681edf34d206965e86b3e94f536e4246",
				Util.HexEncode(false, sm4.cipher(Util.HexDecode("0123456789abcdeffedcba9876543210"))));
		// The key is 32 bytes, and the 17-byte input runs one byte past a block, so the last block
		// needs cipher text stealing and the output is 17 bytes too.
		Cipher xts = new Cipher(Cipher.AES_XTS);
		xts.setKey(Util.HexDecode("fffefdfcfbfaf9f8f7f6f5f4f3f2f1f0bfbebdbcbbbab9b8b7b6b5b4b3b2b1b0"));
		xts.setTweak(Util.HexDecode("9a785634120000000000000000000000"));
		xts.init(true);
		assertEquals("6c1625db4671522d3d7599601de7ca09ed",
				Util.HexEncode(false, xts.cipher(Util.HexDecode("000102030405060708090a0b0c0d0e0f10"))));

		// CTR with an 8-bit counter: after ff comes 00, the upper bytes unchanged
		Cipher ctr = new Cipher(Cipher.AES_CTR);
		ctr.setKey(KEY);
		ctr.setCtrParam(8, Util.HexDecode("000000000000000000000000000000ff"));
		ctr.init(true);
		Cipher ecb = new Cipher(Cipher.AES_ECB);
		ecb.setKey(KEY);
		ecb.init(true);
		// The counter block starts at all zeros with a last byte of ff. With an 8-bit counter the
		// second block wraps to 00 and the upper 15 bytes stay zero, so bytes 16 to 31 of the key
		// stream over zeros equal AES-ECB of a zero block.
		byte[] stream = ctr.cipher(new byte[32]);
		assertEquals(Util.HexEncode(false, ecb.cipher(new byte[16])), Util.HexEncode(false, stream, 16, 16));
	}

	@Test
	public void keysAndRefusals() throws Exception {
		SignatureTest.keys();
		KeyPair sm2 = SignatureTest.sm2;
		PublicKey pub = sm2.getPublicKey();
		// The key pair decrypts the SM2-encrypted KEY and builds an SM4-CBC cipher from it, so it
		// must open what a cipher built directly from KEY sealed.
		Cipher c = sm2.newCipherFromDecryptKey(KeyPair.SM2_ENC, pub.encrypt(KeyPair.SM2_ENC, KEY), Cipher.SM4_CBC);
		c.setIV(IV);
		c.setPadding(Cipher.PADDING_PKCS5);
		c.init(false);
		assertArrayEquals(DATA, c.cipher(cipher(Cipher.SM4_CBC, true).cipher(DATA)));
		c.free();
		pub.free();

		Cipher noPadding = cipher(Cipher.AES_CBC, true);
		// The padding changes after init, and 46 bytes are not a multiple of the 16-byte block, so
		// the call must throw.
		noPadding.setPadding(Cipher.PADDING_NONE);
		try {
			noPadding.cipher(DATA);
			fail("no padding and not a block multiple");
		} catch (PkiException e) {
		}
		Cipher sm1 = new Cipher(Cipher.SM1_CBC);
		sm1.setKey(KEY);
		sm1.setIV(IV);
		try {
			sm1.init(true);
			fail("SM1 is hardware only");
		} catch (JniException e) {
			assertEquals(-9, Util.getLastError());
		}
	}
}
