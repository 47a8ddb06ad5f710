package net.belrerix.pki;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps opened key pairs for reuse: when the last holder of a pooled KeyPair frees it, its proxy
 * comes back here instead of the native handle being released.
 */
public final class KeyPairPool {
	private final LinkedList<KeyPairProxy> idle = new LinkedList<KeyPairProxy>();

	/**
	 * Called when a pooled key pair's last holder frees it; from then on getKeyPair can hand it
	 * out again.
	 */
	void put(KeyPairProxy proxy) {
		synchronized (idle) {
			// The time it came back is its last use, for freeIdle.
			proxy.keypair.updateTime();
			idle.add(proxy);
		}
	}

	/**
	 * Borrows a key pair: an idle one kept for the same arguments, password included, else a new
	 * one opened by KeyPair.getKeyPair and joined to this pool. free() gives it back.
	 * 
	 * @param str
	 *            key pair string, as for KeyPair.getKeyPair
	 * @param flag
	 *            flag
	 * @param pwd
	 *            password, may be null
	 * @return the key pair, null if none is found
	 * @exception PkiException
	 *                KeyPair.getKeyPair fails
	 */
	public KeyPair getKeyPair(String str, int flag, String pwd) throws PkiException {
		synchronized (idle) {
			for (Iterator<KeyPairProxy> it = idle.iterator(); it.hasNext();) {
				KeyPairProxy proxy = it.next();
				// The password is part of the match, null equal only to null, so a key pair opened
				// with one password is never handed to a caller giving another.
				if (proxy.str.equals(str) && proxy.flag == flag
						&& (proxy.pwd == null ? pwd == null : proxy.pwd.equals(pwd))) {
					it.remove();
					return proxy.keypair;
				}
			}
		}
		// Opened outside the lock, so two callers with the same arguments may each open a key
		// pair; both later join the idle list.
		KeyPair keypair = KeyPair.getKeyPair(str, flag, pwd);
		if (keypair != null) {
			keypair.setPool(this, new KeyPairProxy(keypair, str, flag, pwd));
		}
		return keypair;
	}

	/**
	 * Releases the idle key pairs last used at least the given time ago.
	 * 
	 * @param idleTime
	 *            in milliseconds, 0 releases every idle key pair
	 */
	public void freeIdle(long idleTime) {
		long now = System.currentTimeMillis();
		synchronized (idle) {
			for (Iterator<KeyPairProxy> it = idle.iterator(); it.hasNext();) {
				KeyPairProxy proxy = it.next();
				// Example: returned at 2000 ms and checked at 9000 ms, it is released for idleTime
				// up to 7000.
				if (now - proxy.keypair.getTime() >= idleTime) {
					it.remove();
					proxy.keypair.forceFree();
				}
			}
		}
	}
}
