package net.belrerix.pki;

import java.util.LinkedList;

/**
 * Keeps opened devices for reuse: when the last holder of a pooled Device frees it, its proxy
 * comes back here instead of the native handle being released.
 */
public final class DevicePool {
	private final LinkedList<DeviceProxy> idle = new LinkedList<DeviceProxy>();

	void put(DeviceProxy proxy) {
		synchronized (idle) {
			idle.add(proxy);
		}
	}
}
