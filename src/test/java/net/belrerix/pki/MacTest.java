/*
 * Checks HMAC: a streamed HMAC-SHA256 against a fixed value, the algorithm reported after free, a
 * one-shot HMAC-SM3 over empty data, and refusal of an id that is not a MAC algorithm.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MacTest {
	@Test
	public void hmacSha256Rfc4231() throws Exception {
		// RFC 4231 test case 2
		Mac mac = new Mac(Mac.HMAC_SHA256, "Jefe".getBytes());
		assertEquals(32, mac.getMacLength());
		// The message goes in as two updates, and the result must equal the MAC of the two pieces
		// joined.
		mac.update("what do ya want ".getBytes());
		mac.update("for nothing?".getBytes());
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				Util.HexEncode(false, mac.doFinal()));
		mac.free();
		// After free, getAlgorithm reports -1.
		assertEquals(-1, mac.getAlgorithm());
		assertEquals(32, Mac.computeMac(Mac.HMAC_SM3, new byte[] { 1 }, new byte[0]).length);
	}

	@Test
	public void unknownAlgorithm() throws Exception {
		try {
			// Hash.SHA256 is a hash id, not a Mac algorithm id, so the constructor throws a
			// JniException.
			new Mac(Hash.SHA256, "Jefe".getBytes());
			fail();
		} catch (JniException e) {
		}
	}
}
