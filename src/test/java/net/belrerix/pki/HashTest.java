/*
 * Checks the Hash wrapper: fixed digests of "abc" for two algorithms, the output length of every
 * listed algorithm, a cloned context that continues on its own, and failures on an unknown
 * algorithm id or a freed handle. Each Hash made here is freed once the test is done with it.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HashTest {
	private static final byte[] ABC = "abc".getBytes();

	@Test
	public void publishedVectors() throws Exception {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				Util.HexEncode(false, Hash.computeHash(Hash.SHA256, ABC)));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Util.HexEncode(false, Hash.computeHash(Hash.SM3, ABC)));
		// algos and lengths are parallel arrays: lengths[i] is the digest size in bytes expected
		// for algos[i]. For example, SHA384 at index 4 expects 48.
		int[] algos = { Hash.MD5, Hash.SHA1, Hash.SHA224, Hash.SHA256, Hash.SHA384, Hash.SHA512, Hash.SM3,
				Hash.SHA512_224, Hash.SHA512_256, Hash.SHA3_224, Hash.SHA3_256, Hash.SHA3_384, Hash.SHA3_512 };
		int[] lengths = { 16, 20, 28, 32, 48, 64, 32, 28, 32, 28, 32, 48, 64 };
		for (int i = 0; i < algos.length; i++) {
			Hash hash = new Hash(algos[i]);
			assertEquals(lengths[i], hash.getHashLength());
			// doFinal with no update hashes empty input, so only the length is checked here, not
			// the value.
			assertEquals(lengths[i], hash.doFinal().length);
			hash.free();
		}
	}

	@Test
	public void dupContinuesIndependently() throws Exception {
		Hash hash = new Hash(Hash.SHA256);
		hash.update("ab".getBytes());
		// The clone takes the state after "ab". The original then finishes as the digest of "abc"
		// and the clone as the digest of "abx".
		Hash dup = (Hash) hash.clone();
		hash.update("c".getBytes());
		dup.update("x".getBytes());
		assertEquals(Util.HexEncode(true, Hash.computeHash(Hash.SHA256, ABC)), Util.HexEncode(true, hash.doFinal()));
		assertEquals(Util.HexEncode(true, Hash.computeHash(Hash.SHA256, "abx".getBytes())),
				Util.HexEncode(true, dup.doFinal()));
		hash.free();
		dup.free();
	}

	@Test
	public void unknownAlgorithmAndFreedHash() throws Exception {
		try {
			new Hash(0x1234);
			fail();
		} catch (JniException e) {
			// The failed constructor leaves -9 as the library's last error code.
			assertEquals(-9, Util.getLastError());
		}
		Hash hash = new Hash(Hash.MD5);
		// Once the handle is freed, update must throw a PkiException.
		hash.free();
		try {
			hash.update(ABC);
			fail();
		} catch (PkiException e) {
		}
	}
}
