/*
 * Reads and writes the settings held by the native BelrerixJCrypto library through static methods
 * only; the private constructor blocks instances. Each public String method converts between Java
 * strings and UTF-8 byte arrays. It then hands the bytes to a private native overload of the same
 * name, so the Java side keeps no state of its own. Integer options and reset go straight to
 * public native methods with no conversion.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设置和获取控件参数
 */
public final class Configure {

    static {
        // The class initializer loads the native library, so any use of this class fails if
        // BelrerixJCrypto cannot be found on the library path.
        System.loadLibrary("BelrerixJCrypto");
    }

    /**
     * Returns the full setting text as UTF-8 bytes, which getConfigure decodes.
     */
    private static native byte[] getConfigureByteArray();

    /**
     * Private byte[] overload reached from setConfigure(String); Java picks it over the String
     * version because the argument is declared as byte[].
     */
    private static native void setConfigure(byte[] config);

    /**
     * Receives either UTF-8 bytes or null, since setSelectCertPolicy(String) passes a null policy
     * through without encoding it.
     */
    private static native void setSelectCertPolicy(byte[] policy);

    private static native byte[] getSelectCertPolicyByteArray();

    /**
     * Like setSelectCertPolicy, this receives either UTF-8 bytes or null.
     */
    private static native void setFilterCertCondition(byte[] condition);

    private static native byte[] getFilterCertConditionByteArray();

    /**
     * type arrives as UTF-8 bytes while algo is passed through as the caller's int, unchanged.
     */
    private static native void setSignAlgorithm(byte[] type, int algo);

    private static native void setPublicKeyEncryptAlgorithm(byte[] type, int algo);

    private Configure() {
    }

    /**
     * 获取所有的参数
     *
     * @return 返回参数字符串
     */
    public static String getConfigure() throws PkiException {
        // The logger is looked up on each call because the method is static and the class has no
        // logger field.
        Logger logger = LoggerFactory.getLogger(Configure.class);
        logger.debug("Enter getConfigure()");
        byte[] value = getConfigureByteArray();
        try {
            // Decodes with the same UTF-8 encoding that setConfigure uses. A standard JVM must
            // support UTF-8, so the catch below is not reached there, but the checked exception
            // still has to be handled.
            String str = new String(value, "UTF-8");
            logger.debug("Leave getConfigure() success,return {}", str);
            return str;
        } catch (UnsupportedEncodingException e) {
            logger.debug("Leave getConfigure() throw exception", e);
            throw new PkiException("config not utf-8");
        }
    }

    /**
     * 设置参数
     *
     * @param config 要设置的参数字符串
     */
    public static void setConfigure(String config) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Configure.class);
        logger.debug("Enter setConfigure(String config),config={}", config);
        byte[] value = null;
        try {
            // A null config throws NullPointerException here, before anything reaches the library;
            // only the policy and condition setters accept null.
            value = config.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.debug("Leave setConfigure(String config) throw exception", e);
            throw new PkiException("config not utf-8");
        }
        // value has static type byte[], so this call resolves to the private native overload and
        // not back to this method.
        setConfigure(value);
        logger.debug("Leave setConfigure(String config) success");
    }

    /**
     * 重设所有参数使其恢复到默认值
     */
    public native static void reset() throws PkiException;

    /**
     * 设置选择证书的策略
     *
     * @param policy 选择证书的策略，可以为null
     */
    public static void setSelectCertPolicy(String policy) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Configure.class);
        logger.debug("Enter setSelectCertPolicy(String policy),policy={}", policy);
        byte[] value = null;
        // null is allowed and skips encoding. For example, setSelectCertPolicy(null) ends up
        // calling setSelectCertPolicy((byte[]) null).
        if (policy != null) {
            try {
                value = policy.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.debug("Leave setSelectCertPolicy(String policy) throw exception", e);
                throw new PkiException("policy not utf-8");
            }
        }
        // Even when value is null, its declared type byte[] selects the native overload, so there
        // is no recursion.
        setSelectCertPolicy(value);
        logger.debug("Leave setSelectCertPolicy(String policy) success");
    }

    /**
     * 获取当前选择证书的策略
     *
     * @return 返回当前选择证书的策略
     */
    public static String getSelectCertPolicy() throws PkiException {
        Logger logger = LoggerFactory.getLogger(Configure.class);
        logger.debug("Enter getSelectCertPolicy()");
        byte[] value = getSelectCertPolicyByteArray();
        try {
            String str = new String(value, "UTF-8");
            logger.debug("Leave getSelectCertPolicy() success,return {}", str);
            return str;
        } catch (UnsupportedEncodingException e) {
            logger.debug("Leave getSelectCertPolicy() throw exception", e);
            throw new PkiException("policy not utf-8");
        }
    }

    /**
     * 设置证书的筛选条件
     *
     * @param condition 筛选证书的条件，可以为null
     */
    public static void setFilterCertCondition(String condition) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Configure.class);
        logger.debug("Enter setFilterCertCondition(String condition),condition={}", condition);
        byte[] value = null;
        // null skips encoding and passes a null array to the native overload, as in
        // setSelectCertPolicy.
        if (condition != null) {
            try {
                value = condition.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.debug("Leave setFilterCertCondition(String condition) throw exception", e);
                throw new PkiException("condition not utf-8");
            }
        }
        setFilterCertCondition(value);
        logger.debug("Leave setFilterCertCondition(String condition) success");
    }

    /**
     * 获取当前证书的筛选条件
     *
     * @return 返回当前证书的筛选条件
     */
    public static String getFilterCertCondition() throws PkiException {
        Logger logger = LoggerFactory.getLogger(Configure.class);
        logger.debug("Enter getFilterCertCondition()");
        byte[] value = getFilterCertConditionByteArray();
        try {
            String str = new String(value, "UTF-8");
            logger.debug("Leave getFilterCertCondition() success,return {}", str);
            return str;
        } catch (UnsupportedEncodingException e) {
            logger.debug("Leave getFilterCertCondition() throw exception", e);
            throw new PkiException("condition not utf-8");
        }
    }

    /**
     * 设置指定证书类型使用的签名算法
     *
     * @param type 证书类型
     * @param algo 签名算法
     */
    public static void setSignAlgorithm(String type, int algo) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Configure.class);
        // algo is boxed so that it can fill a {} placeholder in the log message.
        logger.debug("Enter setSignAlgorithm(String type,int algo),type={},algo={}", type, new Integer(algo));
        byte[] value = null;
        try {
            // type must not be null; getBytes would throw NullPointerException before the native
            // call.
            value = type.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.debug("Leave setSignAlgorithm(String type,int algo) throw exception", e);
            throw new PkiException("type not utf-8");
        }
        setSignAlgorithm(value, algo);
        logger.debug("Leave setSignAlgorithm(String type,int algo) success");
    }

    /**
     * 设置指定证书类型使用的公钥加密算法
     *
     * @param type 证书类型
     * @param algo 公钥加密算法
     */
    public static void setPublicKeyEncryptAlgorithm(String type, int algo) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Configure.class);
        logger.debug("Enter setPublicKeyEncryptAlgorithm(String type,int algo),type={},algo={}", type, new Integer(algo));
        byte[] value = null;
        try {
            value = type.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.debug("Leave setPublicKeyEncryptAlgorithm(String type,int algo) throw exception", e);
            throw new PkiException("type not utf-8");
        }
        // Uses the same encoding path as setSignAlgorithm; only the native target differs.
        setPublicKeyEncryptAlgorithm(value, algo);
        logger.debug("Leave setPublicKeyEncryptAlgorithm(String type,int algo) success");
    }

    /**
     * 设置密码缓存的方式
     *
     * @param option 密码缓存的方式
     */
    public native static void setPwdCacheOption(int option) throws PkiException;

    /**
     * Returns the option as a raw int straight from the library, with no mapping on the Java side.
     */
    public native static int getPwdCacheOption() throws PkiException;

    /**
     * 设置签名数据包含证书的选项
     *
     * @param include 包含证书的选项
     */
    public native static void setSignedDataIncludeCertOption(int include) throws PkiException;

    /**
     * Returns the raw int from the library without any mapping on the Java side.
     */
    public native static int getSignedDataIncludeCertOption() throws PkiException;
}
