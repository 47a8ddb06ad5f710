package net.belrerix.pki;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps opened devices for reuse: when the last holder of a pooled Device frees it, its proxy
 * comes back here instead of the native handle being released.
 */
public final class DevicePool {
	private final LinkedList<DeviceProxy> idle = new LinkedList<DeviceProxy>();

	/**
	 * Called when a pooled device's last holder frees it; from then on findDevice can hand it out
	 * again.
	 */
	void put(DeviceProxy proxy) {
		synchronized (idle) {
			// The time it came back is its last use, for freeIdle.
			proxy.device.updateTime();
			idle.add(proxy);
		}
	}

	/**
	 * Borrows a device: an idle one kept for the same arguments, else a new one opened by
	 * Device.findDevice and joined to this pool. free() gives it back.
	 * 
	 * @param type
	 *            device type, as for Device.findDevice
	 * @param sn
	 *            device serial number
	 * @param flag
	 *            flag
	 * @return the device, null if none is found
	 */
	public Device findDevice(int type, String sn, int flag) {
		synchronized (idle) {
			for (Iterator<DeviceProxy> it = idle.iterator(); it.hasNext();) {
				DeviceProxy proxy = it.next();
				// All three arguments must be equal; the first idle match is taken out of the list
				// before it is returned.
				if (proxy.type == type && proxy.sn.equals(sn) && proxy.flag == flag) {
					it.remove();
					return proxy.device;
				}
			}
		}
		// Opened outside the lock, so two callers with the same arguments may each open a device,
		// and both later join the idle list.
		Device device = Device.findDevice(type, sn, flag);
		if (device != null) {
			device.setPool(this, new DeviceProxy(device, type, sn, flag));
		}
		return device;
	}

	/**
	 * Releases the idle devices last used at least the given time ago.
	 * 
	 * @param idleTime
	 *            in milliseconds, 0 releases every idle device
	 */
	public void freeIdle(long idleTime) {
		long now = System.currentTimeMillis();
		synchronized (idle) {
			for (Iterator<DeviceProxy> it = idle.iterator(); it.hasNext();) {
				DeviceProxy proxy = it.next();
				// Example: returned at 1000 ms and checked at 6000 ms, it is released for idleTime
				// up to 5000 and kept for 5001.
				if (now - proxy.device.getTime() >= idleTime) {
					it.remove();
					// It leaves the list first, so a released device can no longer be borrowed.
					proxy.device.forceFree();
				}
			}
		}
	}
}
