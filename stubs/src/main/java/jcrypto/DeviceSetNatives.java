/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.DeviceSet.
 * Only software devices (SoftDevice) are present: no hardware driver is loaded here.
 */
package jcrypto;

import java.nio.charset.StandardCharsets;

import net.belrerix.pki.Device;

public final class DeviceSetNatives {
	private DeviceSetNatives() {
	}

	/** A device set's object: the devices found and the flag to open them with. */
	private static final class Found {
		final SoftDevice[] devices;
		final int flag;

		Found(SoftDevice[] devices, int flag) {
			this.devices = devices;
			this.flag = flag;
		}
	}

	public static long newDeviceSet(int type, int flag) {
		return newDeviceSetByTypeArray(new int[] { type }, flag);
	}

	/** The software devices if a type asked for is theirs or Device.ANY_DEVICE, else an empty set. */
	public static long newDeviceSetByTypeArray(int[] types, int flag) {
		for (int type : types) {
			if (type == Device.ANY_DEVICE || type == Device.BUILDIN_SOFTWARE_DEVICE) {
				return Handles.put(new Found(SoftDevice.devices().toArray(new SoftDevice[0]), flag));
			}
		}
		return Handles.put(new Found(new SoftDevice[0], flag));
	}

	/** No USB key is present. */
	public static long newUsbDeviceSet(int vid, int pid, int flag) {
		return Handles.put(new Found(new SoftDevice[0], flag));
	}

	public static void freeDeviceSet(long hSet) {
		Handles.free(hSet, Found.class);
	}

	public static int getDeviceCount(long hDevSet) {
		Found set = Handles.find(hDevSet, Found.class);
		if (set == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		return set.devices.length;
	}

	/** A new device handle, apart from the set's. */
	public static long getDevice(long hDevSet, int index) {
		Found set = Handles.find(hDevSet, Found.class);
		if (set == null || index < 0 || index >= set.devices.length) {
			Handles.setLastError(set == null ? Handles.ERR_BAD_HANDLE : Handles.ERR_NOT_FOUND);
			return 0;
		}
		return set.devices[index].newHandle(set.flag);
	}

	/** The hardware device types with a driver loaded: none. */
	public static int[] getAllDeviceType() {
		return new int[0];
	}

	public static byte[] getDeviceDisplayName(int type) {
		if (type != Device.BUILDIN_SOFTWARE_DEVICE) {
			Handles.setLastError(Handles.ERR_NOT_FOUND);
			return null;
		}
		return SoftDevice.SOFTWARE.label.getBytes(StandardCharsets.UTF_8);
	}

	public static boolean isServerType(int type) {
		return false;
	}
}
