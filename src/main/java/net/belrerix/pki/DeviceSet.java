/*
 * Builds a Java list of Device objects from a native device set and then releases the set. Each
 * constructor asks the library for a set handle by one type, by a type array, or by USB vendor and
 * product id, and throws JniException when it gets 0. It then lets init wrap each non-zero device
 * handle in a Device and frees the set handle. The list owns those Device objects until free()
 * releases them, and get hands out dups instead. The static getDeviceInfo maps device types to
 * display names and can add a software device, depending on a system property.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备集合
 */
public final class DeviceSet implements Freeable {

    static {
        System.loadLibrary("BelrerixJCrypto");
    }

    private native static long newDeviceSet(int type, int flag) ;

    private native static long newDeviceSetByTypeArray(int[] types, int flag) ;

    /**
     * Each constructor calls this right after init, so the set handle is never stored in a field.
     */
    private native static void freeDeviceSet(long hSet);

    /**
     * init reads this count once and walks the indexes from 0 to count-1.
     */
    private native static int getDeviceCount(long hDevSet);

    /**
     * init treats a 0 return as no device at that index and skips it.
     */
    private native static long getDevice(long hDevSet, int index);

    private native static long newUsbDeviceSet(int vid, int pid, int flag);

    private native static int[] getAllDeviceType();

    /**
     * Returns UTF-8 bytes that getDeviceInfo decodes into a map value.
     */
    private native static byte[] getDeviceDisplayName(int type);

    /**
     * getDeviceInfo uses this to filter types when onlyServer is true.
     */
    private native static boolean isServerType(int type);

    /**
     * Holds only Device objects this set created. free() releases them, and callers get dups
     * through get rather than these instances.
     */
    private ArrayList<Device> list = new ArrayList<Device>();
    private final Logger logger = LoggerFactory.getLogger(DeviceSet.class);

    /**
     * 创建设备集合
     *
     * @param type 设备类型
     * @param flag 标志
     */
    public DeviceSet(int type, int flag) throws PkiException {
        logger.debug("Enter DeviceSet(int type,int flag),type={},flag={}", new Integer(type), new Integer(flag));
        long hDevSet = newDeviceSet(type, flag);
        // A 0 handle means the library produced no set; nothing has been built on the Java side
        // yet, so there is nothing to release before throwing.
        if (hDevSet == 0) {
            logger.error("newDeviceSet Fail,Return null");
            logger.debug("Leave DeviceSet(int type,int flag)");
            throw new JniException("DeviceSet is null");
        }
        // init has to run before freeDeviceSet because it reads each device out of hDevSet;
        // afterwards only the Device objects are kept.
        init(hDevSet);
        freeDeviceSet(hDevSet);
        logger.debug("Leave DeviceSet(int type,int flag)");
    }

    /**
     * 创建设备集合
     *
     * @param types 设备类型的数组，不能为空
     * @param flag  标志
     */
    public DeviceSet(int[] types, int flag) throws PkiException {
        logger.debug("Enter DeviceSet(int[] types,int flag),types count={},flag={}", new Integer(types == null ? 0 : types.length), new Integer(flag));
        // Rejected before any native call: null and an empty array both fail with PkiException,
        // not JniException.
        if (types == null || types.length == 0) {
            logger.error("no types");
            logger.debug("Leave DeviceSet(int[] types,int flag)");
            throw new PkiException("no types");
        }
        long hDevSet = newDeviceSetByTypeArray(types, flag);
        if (hDevSet == 0) {
            logger.error("newDeviceSetByTypeArray Fail,Return null");
            logger.debug("Leave DeviceSet(int[] types,int flag)");
            throw new JniException("DeviceSet is null");
        }
        init(hDevSet);
        freeDeviceSet(hDevSet);
        logger.debug("Leave DeviceSet(int[] types,int flag)");
    }

    /**
     * 创建USB KEY的设备集合
     *
     * @param vid  USB vendor id
     * @param pid  USB product id
     * @param flag 标志
     */
    public DeviceSet(int vid, int pid, int flag) throws PkiException {
        logger.debug("Enter DeviceSet(int vid,int pid,int flag),vid={},pid={},flag={}", new Object[]{new Integer(vid), new Integer(pid), new Integer(flag)});
        long hDevSet = newUsbDeviceSet(vid, pid, flag);
        if (hDevSet == 0) {
            logger.error("newDeviceSet Fail,Return null");
            logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
            throw new JniException("DeviceSet is null");
        }
        init(hDevSet);
        freeDeviceSet(hDevSet);
        logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
    }

    private void init(long hDevSet) throws PkiException {
        Device dev = null;
        // The count is read once. A 0 handle, or a Device that fails to construct, is skipped, so
        // the list can end up shorter. Example: count 3 with getDevice returning 0 for index 1
        // leaves 2 devices, and count() then returns 2.
        int count = getDeviceCount(hDevSet);
        for (int i = 0; i < count; i++) {
            long h = getDevice(hDevSet, i);
            if (h != 0) {
                try {
                    dev = new Device(h);
                } catch (PkiException e) {
                    // the handle was not taken over, so release it here
                    Device.freeDevice(h);
                    continue;
                }
                // dev is added only after its constructor succeeded, so the list never holds a
                // half-built Device.
                list.add(dev);
            }
        }
    }

    /**
     * 释放设备集合中所有的设备
     */
    @Override
    public void free() {
        logger.debug("Enter free()");
        // Each stored Device is freed once and then the list is cleared, so a second free() finds
        // nothing and count() returns 0.
        for (int i = 0; i < list.size(); i++) {
            Device dev = list.get(i);
            dev.free();
        }
        list.clear();
        logger.debug("Leave free()");
    }

    /**
     * 获取设备集合中的设备数量
     *
     * @return 返回设备数量
     */
    public int count() {
        logger.debug("Enter count()");
        // Counts the Java list, not the native set, so skipped handles are not included.
        int count = list.size();
        logger.debug("Leave count(),count={}", new Integer(count));
        return count;
    }

    /**
     * 获得设备集合中指定设备的副本
     *
     * @param index 设备的索引
     * @return 成功返回指定索引的设备类对象，失败返回null
     */
    public Device get(int index) {
        logger.debug("Enter get(int index),index={}", new Integer(index));
        // Valid indexes run from 0 to size-1; with 2 devices, index 2 or -1 returns null instead
        // of throwing.
        if (index >= 0 && index < list.size()) {
            Device dev = null;
            try {
                // Returns a dup rather than the stored Device, so the entry in the list stays
                // owned by this set.
                dev = list.get(index).dup();
            } catch (PkiException e) {
                logger.warn("Leave get(int index),return null", e);
                return null;
            }
            // The guard avoids calling getType and getSerialNumber when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Leave get(int index),device type={},sn={}", new Integer(dev.getType()), dev.getSerialNumber());
            }
            return dev;
        } else {
            logger.debug("Leave get(int index),index out of range,return null");
            return null;
        }
    }

    /**
     * 获取设备类型与显示名称的映射表
     *
     * @param onlyServer 是否只返回服务器类型的设备
     * @return 设备类型与显示名称的map，不会为null
     */
    public static Map getDeviceInfo(boolean onlyServer) throws PkiException {
        Logger logger = LoggerFactory.getLogger(DeviceSet.class);
        logger.debug("Enter getDeviceInfo(boolean onlyServer),onlyServer={}", new Boolean(onlyServer));
        int[] types = getAllDeviceType();
        Map map = new HashMap();
        // A null or empty type array is logged as a failure but still returns a map, possibly
        // holding only the software device, so callers get a non-null result.
        if (types == null) {
            addPseudoDevice(map);
            logger.warn("getAllDeviceType Fail,return null");
            logger.debug("Leave getDeviceInfo(boolean onlyServer)");
            return map;
        }
        if (types.length == 0) {
            addPseudoDevice(map);
            logger.warn("getAllDeviceType Fail,return empty int[]");
            logger.debug("Leave getDeviceInfo(boolean onlyServer)");
            return map;
        }
        for (int i = 0; i < types.length; i++) {
            // With onlyServer false every type is included; with true only the types isServerType
            // accepts. Example: types {1,2} where only 2 is a server type gives key 2 alone, plus
            // the software entry if enabled.
            if (!onlyServer || isServerType(types[i])) {
                byte[] byteDisplayName = getDeviceDisplayName(types[i]);
                try {
                    String displayName = new String(byteDisplayName, "UTF-8");
                    logger.debug("type={},name={}", new Integer(types[i]), displayName);
                    // The raw Map has boxed Integer types as keys and String display names as
                    // values.
                    map.put(new Integer(types[i]), displayName);
                } catch (UnsupportedEncodingException e) {
                    logger.error("getDeviceInfo(boolean onlyServer) throw exception", e);
                    logger.debug("Leave getDeviceInfo(boolean onlyServer)");
                    throw new PkiException("Bad DisplayName int Type(" + types[i] + ")");
                }
            }
        }
        // Added last, so with the property on it replaces any name the library returned under the
        // same type key.
        addPseudoDevice(map);
        logger.debug("Leave getDeviceInfo(boolean onlyServer)");
        return map;
    }

    public static Map getDeviceInfo() throws PkiException {
        // The no-argument form lists server types only.
        return getDeviceInfo(true);
    }

    // adds the software device (type 0) when the system property enables it
    private static void addPseudoDevice(Map map) {
        // Any exception, such as a SecurityException from reading the property, is swallowed and
        // leaves the map unchanged.
        try {
            final String key = "net.belrerix.pki.usesoftewaredevice";
            String value = System.getProperty(key);
            if (value == null) {
                return;
            }
            // The check ignores case, so "TRUE" or "True" add the entry while "yes" or "1" do not.
            if (true == value.equalsIgnoreCase("true")) {
                map.put(new Integer(Device.BUILDIN_SOFTWARE_DEVICE), "Software");
            }
        } catch (Exception e) {
        }
    }
}
