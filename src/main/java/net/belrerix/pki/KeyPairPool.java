package net.belrerix.pki;

import java.util.LinkedList;

/**
 * Keeps opened key pairs for reuse: when the last holder of a pooled KeyPair frees it, its proxy
 * comes back here instead of the native handle being released.
 */
public final class KeyPairPool {
	private final LinkedList<KeyPairProxy> idle = new LinkedList<KeyPairProxy>();

	void put(KeyPairProxy proxy) {
		synchronized (idle) {
			idle.add(proxy);
		}
	}
}
