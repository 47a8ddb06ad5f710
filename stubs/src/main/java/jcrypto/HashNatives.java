/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Hash, a
 * message digest behind a handle.
 */
package jcrypto;

import java.security.MessageDigest;

import net.belrerix.pki.PkiException;

public final class HashNatives {
	private HashNatives() {
	}

	public static long newHash(int hashType) {
		MessageDigest md = Algorithms.digest(hashType);
		if (md == null) {
			Handles.setLastError(Handles.ERR_UNSUPPORTED);
			return 0;
		}
		return Handles.put(md);
	}

	public static void freeHash(long hHash) {
		Handles.free(hHash, MessageDigest.class);
	}

	public static void update(long hHash, byte[] data, int offset, int len) throws PkiException {
		Handles.get(hHash, MessageDigest.class).update(data, offset, len);
	}

	/** The hash value; the digest starts again empty. */
	public static byte[] digest(long hHash) throws PkiException {
		return Handles.get(hHash, MessageDigest.class).digest();
	}

	public static int getHashLen(long hHash) throws PkiException {
		return Handles.get(hHash, MessageDigest.class).getDigestLength();
	}

	public static long dupHash(long hHash) {
		MessageDigest md = Handles.find(hHash, MessageDigest.class);
		try {
			return Handles.put(md.clone());
		} catch (Exception e) {
			Handles.setLastError(md == null ? Handles.ERR_BAD_HANDLE : Handles.ERR_FAIL);
			return 0;
		}
	}
}
