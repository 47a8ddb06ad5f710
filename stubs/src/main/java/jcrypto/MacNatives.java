/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Mac, an HMAC
 * behind a handle.
 */
package jcrypto;

import javax.crypto.Mac;

import net.belrerix.pki.PkiException;

public final class MacNatives {
	private MacNatives() {
	}

	public static long newMac(int algo, byte[] key) {
		Mac mac = Algorithms.hmac(Algorithms.hashOfMac(algo), key);
		if (mac == null) {
			Handles.setLastError(Algorithms.hashOfMac(algo) < 0 ? Handles.ERR_UNSUPPORTED : Handles.ERR_FAIL);
			return 0;
		}
		return Handles.put(mac);
	}

	public static void freeMac(long hMac) {
		Handles.free(hMac, Mac.class);
	}

	public static void update(long hMac, byte[] data, int offset, int length) throws PkiException {
		Handles.get(hMac, Mac.class).update(data, offset, length);
	}

	public static byte[] mac(long hMac) throws PkiException {
		return Handles.get(hMac, Mac.class).doFinal();
	}

	public static int getMacLen(long hMac) throws PkiException {
		return Handles.get(hMac, Mac.class).getMacLength();
	}
}
