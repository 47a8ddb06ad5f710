package net.belrerix.pki;

/**
 * A pooled Device as its pool keeps it.
 */
final class DeviceProxy {
	final Device device;

	DeviceProxy(Device device) {
		this.device = device;
	}
}
