package net.belrerix.pki;

/**
 * A pooled Device as its pool keeps it, with the Device.findDevice arguments it was opened with.
 */
final class DeviceProxy {
	final Device device;
	final int type;
	final String sn;
	final int flag;

	/**
	 * All fields are final: an idle entry's match arguments cannot change while it is pooled.
	 */
	DeviceProxy(Device device, int type, String sn, int flag) {
		this.device = device;
		this.type = type;
		this.sn = sn;
		this.flag = flag;
	}
}
