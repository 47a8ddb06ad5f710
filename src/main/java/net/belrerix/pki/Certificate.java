/*
 * Wraps a native certificate handle: each public constructor turns DER bytes, PEM text or an
 * X509Certificate into a handle through newCert, and init then reads the version, key usage, DER
 * and PEM once and caches them in fields. Most other methods pass hCert to a native call and
 * convert the returned bytes into Java strings, dates or wrapper objects such as PublicKey,
 * KeyPair and Signature, freeing the returned handle when the wrapper cannot be built. The verify
 * methods store revocation details in fields that getRevokeInfo reads later, and revtime is
 * refreshed only when a verify method reports revocation. free(), which finalize() also calls,
 * releases the handle and any attached key pair; after that the cached DER, PEM, version and key
 * usage stay readable, while calls that pass the handle receive 0.
 */
package net.belrerix.pki;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书对象<br>
 * 可从证书编码（DER或PEM编码）或X509Certificate构造
 */
public final class Certificate implements Cloneable, Freeable {
    /**
     * Owned native handle, where 0 means never initialised or already freed. It is package-private
     * so verifyWithOcsp can pass another certificate's handle. init assigns it only as its last
     * step, so a constructor that throws never leaves a nonzero value here.
     */
    long hCert;// 证书句柄

    /**
     * Filled once by init from the native encoder. derEncode returns this same array, and
     * toX509Certificate and computeThumbprint read it, so all three keep working after free().
     */
    private byte[] der;// 证书编码

    /**
     * Decoded from the native PEM bytes as ASCII in init; log() writes exactly this text to the
     * debug log.
     */
    private String pem;// BASE64编码证书

    /**
     * Cached from ATTRIBUTE_VERSION at construction and compared against the CERT_VERSION_
     * constants, so a V3 certificate gives 2, not 3.
     */
    private int version;// 证书版本

    /**
     * Bit set of KEYUSAGE_ flags cached in init. For example, 5 means KEYUSAGE_DIGITALSIGNATURE
     * (1) plus KEYUSAGE_KEYENCIPHERMENT (4).
     */
    private int ku;// 密钥用法

    /**
     * Stays null until a verify method reports a revoked status. It is then decoded from
     * revtimevalue and kept until the next revoked result, so getRevokeInfo can return data from
     * an earlier call.
     */
    private Date revtime;// 撤销时间，验证证书有效性时有效

    /**
     * No Java statement in this class assigns this field. The verify methods only read it, to log
     * it and to build the RevokeInfo.
     */
    private int reason;// 撤销原因，验证证书有效性时有效

    /**
     * Raw revocation time that Util.UTCTimeDecode turns into revtime after a revoked result. Like
     * reason, no Java statement in this class assigns it.
     */
    private byte[] revtimevalue;// 撤销时间编码，验证证书有效性时有效

    /**
     * Key pair attached to this certificate. setKeyPair stores a dup() here, clone and dup give
     * the copy its own clone() of it, and free() releases it.
     */
    KeyPair keypair;

    /**
     * Attribute IDs handed to the native get and set attribute calls; no constant here uses 1, 28
     * or 64. getAttributeType and isMultipleValueAttribute report whether an ID yields an integer,
     * one string, several strings or a hash.
     */
    public static final int
            ATTRIBUTE_VERSION = 2,// 证书版本
            ATTRIBUTE_SIGNALGO = 3,// 签名算法

            ATTRIBUTE_PUBKEYALGO = 4,// 公钥算法
            ATTRIBUTE_PUBKEYBITS = 5,// 公钥位数
            ATTRIBUTE_KEYUSAGE = 6,// 密钥用法
            ATTRIBUTE_HAS_PRIVKEY = 7,// 有无私钥，0无私钥，非零有私钥
            ATTRIBUTE_ISSUER = 8,// 颁发者
            ATTRIBUTE_ISSUER_DISPLAY_NAME = 9,// 颁发者名(显示用)
            ATTRIBUTE_ISSUER_C = 10,// 颁发者C
            ATTRIBUTE_ISSUER_O = 11,// 颁发者O
            ATTRIBUTE_ISSUER_OU = 12,// 颁发者OU
            ATTRIBUTE_ISSUER_CN = 13,// 颁发者CN
            ATTRIBUTE_ISSUER_EMAIL = 14,// 颁发者EMAIL
            ATTRIBUTE_SUBJECT = 15,// 主体
            ATTRIBUTE_SUBJECT_DISPLAY_NAME = 16,// 主体名(显示用)
            ATTRIBUTE_SUBJECT_C = 17,// 主体C
            ATTRIBUTE_SUBJECT_O = 18,// 主体O
            ATTRIBUTE_SUBJECT_OU = 19,// 主体OU
            ATTRIBUTE_SUBJECT_CN = 20,// 主体CN
            ATTRIBUTE_SUBJECT_EMAIL = 21,// 主体EMAIL
            ATTRIBUTE_EX_FRIENDLY_NAME = 22,// 友好名
            ATTRIBUTE_EX_NAME = 23,// 证书名扩展
            ATTRIBUTE_EX_ORGANIZATION = 24,// 证书组织扩展
            ATTRIBUTE_EX_DEPARTMENT = 25,// 证书部门扩展
            ATTRIBUTE_EX_EMAIL = 26,// 证书邮箱扩展
            ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD = 27,// 获取密钥对时是否需要密码
            ATTRIBUTE_PREVCERT_THUMBPRINT = 29,// 上一证书摘要
            ATTRIBUTE_VALIDITY_START = 30,// 有效期开始
            ATTRIBUTE_VALIDITY_END = 31,// 有效期结束
            ATTRIBUTE_SN_DEC = 32,// 证书序列号十进制字符串
            ATTRIBUTE_SN_HEX = 33,// 证书序列号HEX字符串
            ATTRIBUTE_IN_VALIDITY = 34,// 是否在有效期内
            ATTRIBUTE_PRIVATE_ISCSP = 35,// 私钥是否在CSP中
            ATTRIBUTE_UPN = 36,// UPN扩展
            ATTRIBUTE_ISSUER_ST = 37,// 颁发者ST
            ATTRIBUTE_ISSUER_L = 38,// 颁发者L
            ATTRIBUTE_SUBJECT_ST = 39,// 主体ST
            ATTRIBUTE_SUBJECT_L = 40,// 主体L
            ATTRIBUTE_EX_DEVICE_TYPE = 41,// 设备类型扩展
            ATTRIBUTE_EX_DEVICE_SN = 42,// 设备序列号扩展
            ATTRIBUTE_PUBKEY_ECCCURVE = 43,// 公钥椭圆曲线
            ATTRIBUTE_THUMBPRINT = 44,// 证书摘要
            ATTRIBUTE_HASH_ISSUER = 45,// 颁发者HASH值

            ATTRIBUTE_HASH_SUBJECT = 46,// 主体HASH值

            ATTRIBUTE_HASH_PUBKEY = 47,// 公钥HASH值

            ATTRIBUTE_ISSUER_LDAP_NAME = 48,// 颁发者LDAP格式名
            ATTRIBUTE_ISSUER_XMLSIG_NAME = 49,// 颁发者XMLSIG格式名
            ATTRIBUTE_SUBJECT_LDAP_NAME = 50,// 主体LDAP格式名
            ATTRIBUTE_SUBJECT_XMLSIG_NAME = 51,// 主体XMLSIG格式名

            ATTRIBUTE_SUBJECT_HEX_ENCODE = 52,// 主体HEX编码
            ATTRIBUTE_ISSUER_HEX_ENCODE = 53,// 颁发者HEX编码

            ATTRIBUTE_CHECK_PRIVKEY = 54,// 检查私钥
            ATTRIBUTE_CSP_NAME = 55,// 证书私钥所属CSP名称
            ATTRIBUTE_CRL_URL = 56,// CRL地址
            ATTRIBUTE_DELTA_CRL_URL = 57,// DELTA CRL地址
            ATTRIBUTE_OCSP_URL = 58,// OCSP地址

            ATTRIBUTE_IP = 59,// IP地址
            ATTRIBUTE_DNS_NAME = 60,// DNS地址
            ATTRIBUTE_CERT_POLICY_OID = 61,// 证书策略OID
            ATTRIBUTE_EXTENDED_KEY_USAGE = 62,// 扩展密钥用法
            ATTRIBUTE_HASH_SUBJECT_PUBKEY_INFO = 63,// 主体公钥信息HASH值
            ATTRIBUTE_SMIMECAPABILITIES = 65,// SMIME参数

            ATTRIBUTE_SUBJECT_KEYID = 66,// 主体密钥标识

            ATTRIBUTE_ISSUER_DN_QUALIFIER = 67,// DN限定符

            ATTRIBUTE_SUBJECT_DN_QUALIFIER = 68,// DN限定符

            ATTRIBUTE_ISSUER_SN = 69,// DN序列号

            ATTRIBUTE_SUBJECT_SN = 70,// DN序列号

            ATTRIBUTE_ISSUER_TITLE = 71,// 头衔

            ATTRIBUTE_SUBJECT_TITLE = 72,// 头衔

            ATTRIBUTE_ISSUER_SURNAME = 73,// 姓

            ATTRIBUTE_SUBJECT_SURNAME = 74,// 姓

            ATTRIBUTE_ISSUER_GIVEN_NAME = 75,// 名

            ATTRIBUTE_SUBJECT_GIVEN_NAME = 76,// 名

            ATTRIBUTE_ISSUER_INITIALS = 77,// 缩写

            ATTRIBUTE_SUBJECT_INITIALS = 78,// 缩写

            ATTRIBUTE_ISSUER_PSEUDONYM = 79,// 别名

            ATTRIBUTE_SUBJECT_PSEUDONYM = 80,// 别名

            ATTRIBUTE_ISSUER_GENERATION_QUALIFIER = 81,// 修饰符

            ATTRIBUTE_SUBJECT_GENERATION_QUALIFIER = 82,// 修饰符

            ATTRIBUTE_ISSUER_DC = 83,// domain component

            ATTRIBUTE_SUBJECT_DC = 84,// domain component

            ATTRIBUTE_ISSUER_UID = 85,// userid

            ATTRIBUTE_SUBJECT_UID = 86,// userid

            ATTRIBUTE_ISSUER_STREET = 87,// StreetAddress

            ATTRIBUTE_SUBJECT_STREET = 88,// StreetAddress

            ATTRIBUTE_CAISSUERS_URL = 89,// 颁发者证书地址

            ATTRIBUTE_SUBJECT_JURISDICTION_L = 90,// 管辖地城市

            ATTRIBUTE_SUBJECT_JURISDICTION_ST = 91,// 管辖地省份

            ATTRIBUTE_SUBJECT_JURISDICTION_C = 92,// 管辖地国家

            ATTRIBUTE_SUBJECT_BUSINESS_CATEGORY = 93,// 业务类别

            ATTRIBUTE_GB_IDENTITY_CODE = 94,// 国标码

            ATTRIBUTE_CRICAL_EXTENSIONS = 95,// 关键扩展项

            ATTRIBUTE_ISSUER_AND_SERIALNUMBER = 96,// 颁发者和序列号

            ATTRIBUTE_ISSUER_REVERSE = 97,// 颁发者字符串反转排列
            ATTRIBUTE_SUBJECT_REVERSE = 98,// 主题字符串反转排列
            ATTRIBUTE_CERT_CLASS = 99,// 证书类别
            ATTRIBUTE_CERT_CLASS_EXT_VALUE = 100,// 证书类别扩展值
            ATTRIBUTE_SHENZHEN_SUBJECT_UNIQUE_ID = 101,// 深圳主体唯一标识号
            ATTRIBUTE_BELRERIX_SUBJECT_UNIQUE_ID = 102,// 主体唯一标识号
            ATTRIBUTE_KEYPAIR_INFO_STRING = 103,// 密钥对信息
            ATTRIBUTE_USER_CERT_SERVICE_ID = 104,// 用户证书服务号
            ATTRIBUTE_IDENTIFY_ITEMS = 105,// 身份识别项
            ATTRIBUTE_ENTERPRISEID_ITEMS = 106,// 组织识别项

            ATTRIBUTE_RSAPSS_PARAM = 107,// RSAPSS参数

            ATTRIBUTE_CAREPOSITORY_URL = 108,// 证书库地址

            ATTRIBUTE_TIMESTAMPING_URL = 109,// 时间戳服务地址
            ATTRIBUTE_EX_EXTRA_INFO = 110,// 扩展附加信息

            PURPOSE_ENCRYPT = 1,// 加密用，提取密钥对、获取公钥等时使用
            PURPOSE_SIGN = 2,// 签名用，同上
            PURPOSE_KEYAGREEMENT = 4,// 密钥协商用，同上
            PURPOSE_VERIFY_OLD_DATA = 0x10000002,// 验证旧签名数据用，同上

            CERT_VERSION_V1 = 0,// 证书版本：V1
            CERT_VERSION_V2 = 1,// 证书版本：V2
            CERT_VERSION_V3 = 2;// 证书版本：V3

    /**
     * High-bit flags for the flag argument of getKeyPair(int,int,String). They combine with
     * bitwise OR; for example, DEVICE | CURRENT_USER gives 0x50000000.
     */
    public static final int
            SEARCH_KEYPAIR_FLAG_DEVICE = 0x10000000,// 仅在设备上查找密钥对
            SEARCH_KEYPAIR_FLAG_LOCAL_MACHINE = 0x20000000,// 仅在LOCAL_MACHINE上查找密钥对
            SEARCH_KEYPAIR_FLAG_CURRENT_USER = 0x40000000;// 仅在CURRENT_USER上查找密钥对

    /**
     * This is the only positive result. The other results below are 0 or negative, which lets a
     * caller tell an unrevoked certificate from every other outcome with one comparison.
     */
    public static final int CERT_STATUS_UNREVOKED = 1;// 证书状态：正常
    // 验证证书结果
    public static final int
            STATUS_UNDETERMINED = -1,// 未确定证书状态
            STATUS_REVOKED = 0,// 证书撤销
            STATUS_CA_REVOKED = -2;// 颁发者证书撤销
    // 验证证书标志
    public static final int
            STATUS_VERIFY_FLAG_VERIFY_REVOKE = 0x0000001,// 验证证书撤销状态
            STATUS_VERIFY_FLAG_ONLINE = 0x0000002,// 在线验证
            STATUS_VERIFY_FLAG_VERIFY_CACERT_REVOKE = 0x0000004,// 验证颁发者证书撤销状态
            STATUS_VERIFY_FLAG_VERIFY_OCSP = 0x0000010,// 利用OCSP方式验证证书
            STATUS_VERIFY_FLAG_VERIFY_CRL = 0x0000020;// 利用CRL方式验证证书

    // 密钥用法：各用法按位组合
    public static final int
            KEYUSAGE_DIGITALSIGNATURE = 1,// 数字签名
            KEYUSAGE_NONREPUDIATION = 2,// 抗否认
            KEYUSAGE_CONTENTCOMMITMENT = 2,// 内容承诺，同抗否认
            KEYUSAGE_KEYENCIPHERMENT = 4,// 密钥加密
            KEYUSAGE_DATAENCIPHERMENT = 8,// 数据加密
            KEYUSAGE_KEYAGREEMENT = 16,// 密钥协商
            KEYUSAGE_KEYCERTSIGN = 32,// 证书签名
            KEYUSAGE_CRLSIGN = 64,// CRL签名
            KEYUSAGE_ENCIPHERONLY = 128,// 仅加密
            KEYUSAGE_DECIPHERONLY = 256,// 仅解密

            USERCERT_TYPE_ENCRYPT = 1,// 加密证书

            USERCERT_TYPE_SIGN = 2;// 签名证书

    // 证书类别
    public static final int CERT_CLASS_SELFSIGN = 1; // 自签名根证书
    public static final int CERT_CLASS_SELFISSUER = 2; // 交叉根证书

    public static final int CERT_CLASS_CA = 3; // 子CA证书
    public static final int CERT_CLASS_TSA = 4; // 时间戳证书
    public static final int CERT_CLASS_OCSP = 5; // OCSP证书

    /**
     * getCertClass returns one of these numbers. No constant here uses 7, which lies between
     * ORGANIZATION and EMPLOYEE.
     */
    public static final int CERT_CLASS_ORGANIZATION = 6;     // 机构证书
    public static final int CERT_CLASS_EMPLOYEE = 8;         // 雇员证书
    public static final int CERT_CLASS_INDIVIDUAL = 9;       // 个人证书

    public static final int CERT_CLASS_SERVER = 10; // 服务器证书
    public static final int CERT_CLASS_SMIME = 11; // 邮件证书
    public static final int CERT_CLASS_CODESIGN = 12; // 代码签名证书

    public static final int CERT_CLASS_UNKNOWN = 0; // 未知类别

    // 属性值类型
    public static final int
            CERT_ATTRIBUTE_TYPE_INT = 1,// 属性类型,Integer
            CERT_ATTRIBUTE_TYPE_SINGLE_VALUE_STRING = 2,// 属性类型,String
            CERT_ATTRIBUTE_TYPE_MULTI_VALUE_STRING = 3,// 属性类型,String[]
            CERT_ATTRIBUTE_TYPE_HASH = 4,// 属性类型,HASH摘要
            CERT_ATTRIBUTE_TYPE_UNKNOWN = -1;// 未知类型

    /**
     * 日志
     */
    private final Logger logger = LoggerFactory.getLogger(Certificate.class);

    static {
        // Runs when the class is initialised, before any native method below can be called. If the
        // library cannot be found, the JVM throws UnsatisfiedLinkError and the class cannot be
        // used.
        System.loadLibrary("BelrerixJCrypto");
    }

    /**
     * Parses len bytes starting at off and returns 0 on failure, which each constructor turns into
     * PkiException. It receives raw bytes, ASCII PEM text or X509Certificate.getEncoded() output,
     * depending on the constructor.
     */
    private static native long newCert(byte[] certEncode, int off, int len);

    /**
     * Package-private release of a raw handle. In this class init calls it on failure, free()
     * calls it, and buildCertPath calls it for handles it has not yet wrapped.
     */
    static native void freeCert(long hCert);

    private static native byte[] getDEREncode(long hCert);

    private static native byte[] getPEMEncode(long hCert);

    /**
     * @param hCert
     *            证书句柄
     * @return 副本句柄
     */
    private static native long dupCert(long hCert);

    /**
     * Returns bytes that the callers decode as UTF-8. For multi-value IDs,
     * getMultipleValueAttribute parses them as zero-separated values that end with two zero bytes
     * in a row.
     */
    private static native byte[] getStringAttribute(long hCert, int nAttribute);

    /**
     * @param hCert
     *            证书句柄
     * @param nAttribute
     *            属性ID
     * @return 属性值
     */
    private static native long getIntegerAttribute(long hCert, int nAttribute);

    private static native void setStringAttribute(long hCert, int nAttribute, byte[] AttributeValue);

    /**
     * @param hCert
     *            证书句柄
     * @param extensionOID
     *            扩展OID
     * @return 扩展值
     */
    private static native byte[] findExtension(long hCert, byte[] extensionOID);

    /**
     * hasExtension and isExtensionCrical both receive the OID text as ASCII bytes from their
     * String overloads below.
     */
    private static native boolean hasExtension(long hCert, byte[] extensionOID);

    private static native boolean isExtensionCrical(long hCert, byte[] extensionOID);

    /**
     * @param hCert
     *            证书句柄
     * @param dwPurpose
     *            用途
     * @return 公钥句柄，失败返回0
     */
    private static native long getPublicKey(long hCert, int dwPurpose);

    /**
     * When the public overload is called with isCurrentUser false, purpose arrives here with bit
     * 0x8000 set.
     */
    private static native long getDefaultCertificate(int dwPurpose);

    /**
     * 设置默认证书
     *
     * @param hCert
     *            证书句柄
     * @param dwPurpose
     *            用途
     * @exception PkiException
     */
    private static native void setDefault(long hCert, int dwPurpose) throws PkiException;

    /**
     * pin is null when the caller gave no password and a zero-length array for an empty one; the
     * Java wrapper passes these two cases differently.
     */
    private static native long getKeyPair(long hCert, int flag, int purpose, byte[] pin);

    /**
     * verify cert
     *
     * @param flag
     *            verify flag
     * @param time
     *            validate time,NULL if now.
     * @return status values<br>
     * @see #STATUS_UNDETERMINED
     * @see #STATUS_REVOKED
     * @see #STATUS_CA_REVOKED
     * @see #CERT_STATUS_UNREVOKED
     */
    private native int verifyCert(int flag, byte[] time);

    /**
     * Returns an array of new handles, or null. buildCertPath() takes over each handle and frees
     * those it cannot wrap.
     */
    private static native long[] buildCertPath(long hCert);

    /**
     * Instance native, like verifyCert, verifyWithOcsp, setKeypair and verifyUserPwd, while most
     * natives here are static and take the handle explicitly. validateTime is null when the caller
     * passed no date.
     */
    private native int verifyWithCrl(byte[] crl, byte[] validateTime);

    /**
     * hOcspCert is 0 when verifyWithOcsp is given no OCSP certificate or a freed one.
     */
    private native int verifyWithOcsp(byte[] ocspServer, long hOcspCert);

    /**
     * Binds a key pair handle to a certificate handle. setKeyPair calls it before deciding whether
     * to keep a Java-side copy of the key pair.
     */
    private native void setKeypair(long hCert, long hPvk);

    /**
     * Receives the expression text as UTF-8 bytes from match(String).
     */
    private static native boolean match(long hCert, byte[] expression);

    /**
     * expression is a null array when select() is called with a null expr.
     */
    private static native long selectCert(byte[] type, byte[] expression);

    /**
     * Decides whether getAttribute stops at the first zero byte and whether
     * getMultipleValueAttribute accepts an ID at all.
     */
    private static native boolean isMultipleValueStringAttribute(int nAttribute);

    private static native byte[] getHashAttribute(long hCert, int nAttribute, int hashType);

    private native boolean verifyUserPwd(long hCert, byte[] pin);

    /**
     * getSignHandle and getVerifyHandle return handles that a Signature wrapper takes over.
     * getSignAlgo supplies the algorithm passed with them.
     */
    private static native long getSignHandle(long hCert);

    private static native long getVerifyHandle(long hCert);

    private static native int getSignAlgo(long hCert);

    private static native byte[] encrypt(long hCert, byte[] cleartext);

    private static native byte[] decrypt(long hCert, byte[] ciphertext);

    /**
     * filter is null when getUserCert is given no condition.
     */
    private static native long getUserCert(int purpose, byte[] filter);

    /**
     * Overload without flag and purpose, used by getKeyPair(String).
     */
    private static native long getKeyPair(long hCert, byte[] pin);

    private static native byte[] getStringExtension(long hCert, byte[] extOid);

    private static native boolean matchPublicKey(long hCert, long hPubkey);

    private static native boolean matchHost(long hCert, byte[] host);

    /**
     * 构造证书
     *
     * @param hCert
     *            证书句柄
     * @throws PkiException
     */
    Certificate(long hCert) throws PkiException {
        // A zero handle means the caller's native lookup failed, and there is nothing to free.
        // Otherwise the new object owns the handle, and init frees it if any read fails.
        if (hCert == 0) {
            throw new PkiException("Bad Cert Encode");
        }
        this.init(hCert);
    }

    /**
     * 构造证书
     *
     * @param data
     *            证书编码
     * @param offset
     * @param length
     * @throws PkiException
     */
    public Certificate(byte[] data, int offset, int length) throws PkiException {
        this.logger.debug("Enter Certificate(byte[] data,int offset,int length),offset={},length={}", new Integer(offset), new Integer(length));
        // The handle is checked before init, so a parse failure throws with nothing to release.
        // Once the handle is nonzero, init is responsible for it.
        long hCert = Certificate.newCert(data, offset, length);
        if (hCert == 0) {
            this.logger.debug("Leave Certificate(byte[] data,int length),newCert return null");
            throw new PkiException("Bad Cert Encode");
        }
        this.init(hCert);
        this.logger.debug("Leave Certificate(byte[] data,int length),hCert={}", new Long(hCert));
    }

    /**
     * @param data
     * @throws PkiException
     */
    public Certificate(byte[] data) throws PkiException {
        // A null data array throws NullPointerException here, before any native call.
        this(data, 0, data.length);
    }

    /**
     * 构造证书
     *
     * @param data
     *            证书编码（PEM编码）
     * @throws PkiException
     */
    public Certificate(String data) throws PkiException {
        this.logger.debug("Enter Certificate(String data),data={}", data);
        byte[] certEncode;
        try {
            // A null data string also ends up here: the NullPointerException is caught like an
            // encoding error and becomes PkiException. The resulting bytes go to the same newCert
            // call the byte[] constructor uses.
            certEncode = data.getBytes("ASCII");
        } catch (Exception ex) {
            this.logger.error("Certificate(String data) throw exception", ex);
            this.logger.debug("Leave Certificate(String data)");
            throw new PkiException("Bad Cert Encode");
        }
        long hCert = Certificate.newCert(certEncode, 0, certEncode.length);
        if (hCert == 0) {
            this.logger.debug("Leave Certificate(String data),newCert return null");
            throw new PkiException("Bad Cert Encode");
        }
        this.init(hCert);
        this.logger.debug("Leave Certificate(String data),hCert={}", new Long(hCert));
    }

    /**
     * @param cert
     * @throws PkiException
     */
    public Certificate(X509Certificate cert) throws PkiException {
        this.logger.debug("Enter Certificate(X509Certificate cert)");
        byte[] certEncode;
        try {
            // Any exception here, including a NullPointerException for a null cert, is logged and
            // reported as PkiException.
            certEncode = cert.getEncoded();
        } catch (Exception ex) {
            this.logger.error("Certificate(X509Certificate cert) throw exception", ex);
            this.logger.debug("Leave Certificate(X509Certificate cert)");
            throw new PkiException("Bad Cert");
        }
        long hCert = Certificate.newCert(certEncode, 0, certEncode.length);
        if (hCert == 0) {
            this.logger.debug("Leave Certificate(X509Certificate cert),newCert return null");
            throw new PkiException("Bad Cert Encode");
        }
        this.init(hCert);
        this.logger.debug("Leave Certificate(X509Certificate cert),hCert={}", new Long(hCert));
    }

    /**
     * @param hCert
     *            证书句柄，失败时被释放
     * @throws PkiException
     */
    private void init(long hCert) throws PkiException {
        // Reads every cached field from the handle before publishing it. If any step throws
        // PkiException, the handle is freed and the exception rethrown, so callers must not free
        // the handle again.
        try {
            this.logger.debug("init(long hCert),hCert={}", new Long(hCert));

            this.version = (int) Certificate.getIntegerAttribute(hCert, Certificate.ATTRIBUTE_VERSION);

            this.der = Certificate.getDEREncode(hCert);
            try {
                // Any failure while decoding the PEM bytes, including a null array from native,
                // becomes PkiException so the outer catch can free the handle.
                this.pem = new String(Certificate.getPEMEncode(hCert), "ASCII");
            } catch (Exception ex2) {
                this.logger.error("init(long hCert) throw exception", ex2);
                throw new PkiException("PEM Encode Fail");
            }

            this.ku = (int) Certificate.getIntegerAttribute(hCert, Certificate.ATTRIBUTE_KEYUSAGE);

        } catch (PkiException ex) {
            this.logger.error("init(long hCert) throw exception", ex);
            Certificate.freeCert(hCert);
            throw ex;
        }
        // Assigned only after every read succeeded, so this object never holds a handle that the
        // catch above has already freed.
        this.hCert = hCert;
    }

    /**
     * 释放证书资源
     */
    @Override
    public void free() {
        this.logger.debug("Enter free()");
        // Setting hCert to 0 makes a second free() do nothing for the handle. The match methods
        // check this zero to detect a freed certificate.
        if (this.hCert != 0) {
            this.logger.debug("hCert={}", new Long(this.hCert));
            Certificate.freeCert(this.hCert);
            this.hCert = 0;
        }
        // Also releases the key pair attached by setKeyPair, clone or dup. Setting the field to
        // null makes a later free(), for example from finalize(), skip it.
        if (this.keypair != null) {
            this.keypair.free();
            this.keypair = null;
        }
        this.logger.debug("Leave free()");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        this.logger.debug("Enter clone(),hCert={}", new Long(this.hCert));
        // Asks dupCert for a second handle instead of sharing hCert, because each object frees its
        // own handle in free(). The attached key pair is cloned as well.
        long hCert = Certificate.dupCert(this.hCert);
        if (hCert == 0) {
            this.logger.error("Leave clone(),dupCert fail");
            throw new CloneNotSupportedException("dupCert fail");
        }
        try {
            Certificate cert = new Certificate(hCert);
            if (this.keypair != null) {
                cert.keypair = (KeyPair) this.keypair.clone();
            }
            this.logger.debug("Leave clone(),new hCert={}", new Long(hCert));
            return cert;
        } catch (Exception ex) {
            this.logger.error("catch clone() exception", ex);
            throw new CloneNotSupportedException("new Certificate fail");
        }
    }

    /**
     * 复制本证书对象
     *
     * @return 新对象
     * @exception PkiException
     */
    public Certificate dup() throws PkiException {
        this.logger.debug("Enter dup(),hCert={}", new Long(this.hCert));
        // Same steps as clone(), but failures are reported as PkiException and the result needs no
        // cast.
        long hCert = Certificate.dupCert(this.hCert);
        if (hCert == 0) {
            this.logger.error("Leave dup(),dupCert fail");
            throw new PkiException("dupCert fail");
        }
        try {
            Certificate cert = new Certificate(hCert);
            if (this.keypair != null) {
                cert.keypair = (KeyPair) this.keypair.clone();
            }
            this.logger.debug("Leave dup(),new hCert={}", new Long(hCert));
            return cert;
        } catch (Exception ex) {
            this.logger.error("catch dup() exception", ex);
            throw new PkiException("new Certificate fail");
        }
    }

    /**
     * 获取证书的DER编码
     *
     * @return 证书的DER编码
     */
    public byte[] derEncode() {
        // Returns the cached array itself without a native call. A caller that changes it also
        // changes what toX509Certificate and computeThumbprint later read.
        this.logger.debug("Enter derEncode(),hCert={}", new Long(this.hCert));
        this.logger.debug("Leave derEncode()");
        return this.der;
    }

    /**
     * 获取证书的PEM编码
     *
     * @return 证书的PEM编码
     */
    public String pemEncode() {
        // Cached at construction, so this still returns the PEM text after free().
        this.logger.debug("Enter pemEncode(),hCert={}", new Long(this.hCert));
        this.logger.debug("Leave pemEncode(),return {}", this.pem);
        return this.pem;
    }

    /**
     * 获取证书版本
     *
     * @return 证书版本
     */
    public int getVersion() {
        // Returns the value cached by init; it does not query the handle again.
        this.logger.debug("Enter getVersion(),hCert={}", new Long(this.hCert));
        this.logger.debug("Leave getVersion(),version={}", new Integer(this.version));
        return this.version;
    }

    /**
     * 获取签名算法
     *
     * @return 签名算法
     * @throws PkiException
     */
    public int getSignAlgorithm() throws PkiException {
        this.logger.debug("Enter getSignAlgorithm(),hCert={}", new Long(this.hCert));
        // Read from the handle on every call, unlike version and key usage, which init cached.
        int algo = (int) this.getIntegerAttribute(Certificate.ATTRIBUTE_SIGNALGO);
        this.logger.debug("Leave getSignAlgorithm(),algo={}", new Integer(algo));
        return algo;
    }

    /**
     * 获取公钥算法
     *
     * @return 公钥算法
     * @throws PkiException
     */
    public int getPublicKeyAlgorithm() throws PkiException {
        this.logger.debug("Enter getPublicKeyAlgorithm(),hCert={}", new Long(this.hCert));
        int algo = (int) this.getIntegerAttribute(Certificate.ATTRIBUTE_PUBKEYALGO);
        this.logger.debug("Leave getPublicKeyAlgorithm(),algo={}", new Integer(algo));
        return algo;
    }

    /**
     * 获取公钥位数
     *
     * @return 公钥位长
     * @throws PkiException
     */
    public int getPublicKeyBits() throws PkiException {
        this.logger.debug("Enter getPublicKeyBits(),hCert={}", new Long(this.hCert));
        int bits = (int) this.getIntegerAttribute(Certificate.ATTRIBUTE_PUBKEYBITS);
        this.logger.debug("Leave getPublicKeyBits(),bits={}", new Integer(bits));
        return bits;
    }

    /**
     * 获取公钥椭圆曲线
     *
     * @return Curve Value
     * @throws PkiException
     */
    public int getPublicKeyEccCurve() throws PkiException {
        this.logger.debug("Enter getPublicKeyEccCurve(),hCert={}", new Long(this.hCert));
        // Value of ATTRIBUTE_PUBKEY_ECCCURVE narrowed from long to int, like the other integer
        // getters above.
        int curve = (int) this.getIntegerAttribute(Certificate.ATTRIBUTE_PUBKEY_ECCCURVE);
        this.logger.debug("Leave getPublicKeyEccCurve(),curve={}", new Integer(curve));
        return curve;
    }

    /**
     * 获取密钥用法
     *
     * @return KEYUSAGE_ values
     * @see #KEYUSAGE_DIGITALSIGNATURE
     * @see #KEYUSAGE_NONREPUDIATION
     * @see #KEYUSAGE_KEYENCIPHERMENT
     * @see #KEYUSAGE_DATAENCIPHERMENT
     * @see #KEYUSAGE_CONTENTCOMMITMENT
     */
    public int getKeyUsage() {
        // Test a single usage with a mask, for example (getKeyUsage() & KEYUSAGE_KEYENCIPHERMENT)
        // != 0. With a cached value of 5 that test is true, while the KEYUSAGE_DATAENCIPHERMENT
        // (8) test is false.
        this.logger.debug("Enter getKeyUsage(),hCert={}", new Long(this.hCert));
        this.logger.debug("Leave getKeyUsage(),KeyUsage={}", new Integer(this.ku));
        return this.ku;
    }

    /**
     * @return true if cert has private key,else false
     */
    public boolean hasPrivateKey() {
        this.logger.debug("Enter hasPrivateKey(),hCert={}", new Long(this.hCert));
        // Any nonzero attribute value counts as true. A PkiException is logged and reported as
        // false, so false can also mean the query failed.
        try {
            long value = this.getIntegerAttribute(Certificate.ATTRIBUTE_HAS_PRIVKEY);
            if (value == 0) {
                this.logger.debug("Leave hasPrivateKey(),return false");
                return false;
            }
            this.logger.debug("Leave hasPrivateKey(),return true");
            return true;
        } catch (PkiException ex) {
            this.logger.warn("catch hasPrivateKey() exception", ex);
            this.logger.debug("Leave hasPrivateKey(),return false");
            return false;
        }
    }

    /**
     * 获取颁发者
     *
     * @return 颁发者DN
     * @throws PkiException
     */
    public String getIssuer() throws PkiException {
        this.logger.debug("Enter getIssuer(),hCert={}", new Long(this.hCert));
        // Goes through getAttribute, so if ATTRIBUTE_ISSUER is reported as multi-valued, only the
        // text before the first zero byte is returned.
        String str = this.getAttribute(Certificate.ATTRIBUTE_ISSUER);
        this.logger.debug("Leave getIssuer(),return {}", str);
        return str;
    }

    /**
     * 获取主体
     *
     * @return 主体DN
     * @throws PkiException
     */
    public String getSubject() throws PkiException {
        this.logger.debug("Enter getSubject(),hCert={}", new Long(this.hCert));
        String str = this.getAttribute(Certificate.ATTRIBUTE_SUBJECT);
        this.logger.debug("Leave getSubject(),return {}", str);
        return str;
    }

    /**
     * 获取整数属性
     *
     * @param id
     * @return 属性值
     * @throws PkiException
     */
    public long getIntegerAttribute(int id) throws PkiException {
        this.logger.debug("Enter getIntegerAttribute(int id),hCert={},id={}", new Long(this.hCert), new Integer(id));
        // Uses the current handle, which after free() is 0.
        long value = Certificate.getIntegerAttribute(this.hCert, id);
        this.logger.debug("Leave getIntegerAttribute(int id),return {}", new Long(value));
        return value;
    }

    /**
     * 获取字符串属性，多值属性只返回第一个值
     *
     * @param id
     *            attribute id
     * @return 属性值
     * @throws PkiException
     */
    public String getAttribute(int id) throws PkiException {
        this.logger.debug("Enter getIntegerAttribute(int id),hCert={},id={}", new Long(this.hCert), new Integer(id));
        // For multi-value IDs the bytes are cut at the first zero, so only the first value is
        // decoded: 'a','b',0,'c',0,0 gives "ab". Single-value buffers are decoded whole.
        byte[] buf = Certificate.getStringAttribute(this.hCert, id);
        try {
            String str;
            if (Certificate.isMultipleValueStringAttribute(id)) {
                // If a multi-value buffer has no zero byte, getStringLength returns -1, the String
                // constructor rejects that length, and the catch below turns it into PkiException.
                str = new String(buf, 0, this.getStringLength(buf), "UTF-8");
            } else {
                str = new String(buf, "UTF-8");
            }
            this.logger.debug("Leave getAttribute(int id),return {}", str);
            return str;
        } catch (Exception ex) {
            this.logger.error("getAttribute(int id) throw exception", ex);
            this.logger.debug("Leave getAttribute(int id)");
            throw new PkiException("\u83b7\u53d6\u7684\u6570\u636e\u7f16\u7801\u4e0d\u5bf9");
        }
    }

    // 第一个0字节之前的长度，无0字节时返回-1
    private int getStringLength(byte[] c) {
		
		// Scans from index 0. For example, {65,66,0,67} gives 2 and {65,66} gives -1.
		for(int i=0;i<c.length;i++) {
			if(c[i]==0) {
				return i;
			}
		}
		return -1;
	}

    /**
     * Writes the UTF-8 bytes of attr to the native attribute. A null attr throws
     * NullPointerException, which the encoding catch does not handle.
     */
    public void setAttribute(int id, String attr) throws PkiException {
        this.logger.debug("Enter setAttribute(int id,String attr),hCert={},id={},attr={}", new Object[]{new Long(this.hCert),
                new Integer(id), attr});
        try {
            Certificate.setStringAttribute(this.hCert, id, attr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            this.logger.error("setAttribute(int id,String attr) throw exception", ex);
            this.logger.debug("Leave setAttribute(int id,String attr)");
            throw new PkiException("UTF-8\u7f16\u7801\u51fa\u9519");
        }
        this.logger.debug("Leave setAttribute(int id,String attr)");
    }

    /**
     * 获取多值属性的所有值
     *
     * @param id
     *            attribute id
     * @return 属性值数组
     * @throws PkiException
     */
    public String[] getMultipleValueAttribute(int id) throws PkiException {
        this.logger.debug("Enter getMultipleValueAttribute(int id),hCert={},id={}", new Long(this.hCert), new Integer(id));
        // Rejects single-value IDs before reading, so their bytes are never split on zero bytes.
        if (!Certificate.isMultipleValueStringAttribute(id)) {
            this.logger.error("{} is not multiple value attribute", new Integer(id));
            this.logger.debug("Leave getMultipleValueAttribute(int id)", new Integer(id));
            throw new PkiException(id + " is not multiple value attribute");
        }
        byte[] buf = Certificate.getStringAttribute(this.hCert, id);
        String[] values = Certificate.getMultipleValueAttribute(buf);

        // The values are listed only when debug logging is on; both branches return the same
        // array.
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Leave getMultipleValueAttribute(int id)", new Integer(id));
            this.logger.debug("Return Value: Count={}", new Integer(values.length));
            for (int i = 0; i < values.length; i++) {
                this.logger.debug(values[i]);
            }
            return values;
        } else {
            return values;
        }

    }

    /**
     * 解析多值属性：各值以0分隔，按UTF-8解码
     * @param data
     * @return 属性值数组
     */
    static String[] getMultipleValueAttribute(byte[] data) throws PkiException {
        // Works in three passes: count the strings, measure each one, then copy and decode. For
        // 'a','b',0,'c',0,0 the count is 2, the lengths are [2,1] and the result is {"ab","c"}. An
        // empty array, or one with no zero byte, gives count 0 and an empty result.
        int iStringCount = Certificate.GetStringArrayCount(data);
        if (iStringCount == 0) {
            return new String[0];
        }
        int[] iLenArray = Certificate.GetStringArrayLengthArray(data, iStringCount);
        int iBufferIndex = 0;
        byte[] bBuffer;
        String[] strArray = new String[iStringCount];
        for (int iStringIndex = 0; iStringIndex < iStringCount; iStringIndex++) {
            int iLen = iLenArray[iStringIndex];
            // An empty value becomes "" without decoding. For 0,'b',0,0 the result is {"","b"},
            // because a zero at index 0 ends an empty first value.
            if (iLen != 0) {
                bBuffer = new byte[iLen];
                for (int iBufferCopyIndex = 0; iBufferCopyIndex < iLen; iBufferCopyIndex++) {
                    bBuffer[iBufferCopyIndex] = data[iBufferIndex++];
                }
                try {
                    strArray[iStringIndex] = new String(bBuffer, "UTF-8");
                } catch (Exception ex) {
                    throw new PkiException("\u83b7\u53d6\u7684\u6570\u636e\u7f16\u7801\u4e0d\u5bf9");
                }
            } else
                strArray[iStringIndex] = "";
            // Skips the zero separator after every value, including after an empty one, so
            // iBufferIndex stays in step with the lengths computed earlier.
            iBufferIndex++;
        }
        return strArray;
    }

    /**
     * 字符串间以0分割 两个0并连是多值的结束
     *
     * @param bObject
     * @return 字符串个数
     */
    private static int GetStringArrayCount(byte[] bObject) {
        int iStringCount = 0;
        // bPre starts nonzero, so a zero at index 0 counts as the end of an empty first string and
        // is not taken as a double zero.
        byte bPre = 1;
        for (int iIndex = 0; iIndex < bObject.length; iIndex++) {
            byte b = bObject[iIndex];
            // A zero after a nonzero byte ends one string, and a zero right after another zero is
            // the terminator, which stops the count. Trailing bytes without their own zero are not
            // counted, so 'a','b',0,'c','d' gives 1.
            if (b == 0) {
                if (bPre == 0) {
                    return iStringCount;
                } else {
                    bPre = b;
                    iStringCount++;
                }
            } else
                bPre = b;
        }
        return iStringCount;
    }

    /**
     * @param bObject
     * @param iStringCount
     * @return 各字符串长度
     */
    private static int[] GetStringArrayLengthArray(byte[] bObject, int iStringCount) {
        // Walks from zero byte to zero byte from the start. Each length is the current zero's
        // position minus the previous value's start. For 'a','b',0,'c',0,0 the first loop stops
        // with iLenCompute 3, giving 3-0-1=2 and lastpos 3, and the second stops at 5, giving
        // 5-3-1=1.
        int iLenCompute = 0;
        int lastpos = 0;
        byte b;
        int[] iLenArray = new int[iStringCount];
        for (int iStringIndex = 0; iStringIndex < iStringCount; iStringIndex++) {
            // The loop stops only at a zero byte. It is bounded by iStringCount from
            // GetStringArrayCount, which counted exactly that many zero-terminated strings.
            do {
                b = bObject[iLenCompute++];
            } while (b != 0);
            iLenArray[iStringIndex] = iLenCompute - lastpos - 1;
            lastpos = iLenCompute;
        }
        return iLenArray;
    }

    public Date getValidityStart() throws PkiException {
        this.logger.debug("Enter getValidityStart(),hCert={}", new Long(this.hCert));
        // The attribute bytes are decoded by Util.UTCTimeDecode, the same decoder the verify
        // methods use for revocation times.
        byte[] b = Certificate.getStringAttribute(this.hCert, Certificate.ATTRIBUTE_VALIDITY_START);
        Date t = Util.UTCTimeDecode(b);
        this.logger.debug("Leave getValidityStart(),return {}", t);
        return t;
    }

    /**
     * Same steps as getValidityStart, but reads ATTRIBUTE_VALIDITY_END.
     */
    public Date getValidityEnd() throws PkiException {
        this.logger.debug("Enter getValidityEnd(),hCert={}", new Long(this.hCert));
        byte[] b = Certificate.getStringAttribute(this.hCert, Certificate.ATTRIBUTE_VALIDITY_END);
        Date t = Util.UTCTimeDecode(b);
        this.logger.debug("Leave getValidityEnd(),return {}", t);
        return t;
    }

    public byte[] getExtensionValue(String oid) throws PkiException {
        this.logger.debug("Enter getExtensionValue(String oid),hCert={},oid={}", new Long(this.hCert), oid);
        try {
            // The OID text is sent as ASCII bytes, and the native result is returned as is,
            // without conversion.
            byte[] val = Certificate.findExtension(this.hCert, oid.getBytes("ASCII"));
            this.logger.debug("Leave getExtensionValue(String oid)");
            return val;
        } catch (UnsupportedEncodingException ex) {
            this.logger.error("getExtensionValue throw exception", ex);
            this.logger.debug("Leave getExtensionValue(String oid)");
            throw new PkiException("OID\u7f16\u7801\u51fa\u9519");
        }
    }

    /**
     * Any exception, including a NullPointerException for a null oid, is logged and reported as
     * false, so false does not prove the extension is absent.
     */
    public boolean hasExtension(String oid) {
        this.logger.debug("Enter hasExtension(String oid),hCert={},oid={}", new Long(this.hCert), oid);
        try {
            boolean b = Certificate.hasExtension(this.hCert, oid.getBytes("ASCII"));
            this.logger.debug("Leave hasExtension(String oid),return {}", new Boolean(b));
            return b;
        } catch (Exception ex) {
            this.logger.warn("hasExtension(String oid) catch exception", ex);
            this.logger.debug("Leave hasExtension(String oid),return false");
            return false;
        }
    }

    /**
     * Unlike hasExtension, only the encoding error is caught here, so a null oid throws
     * NullPointerException.
     */
    public boolean isExtensionCrical(String oid) throws PkiException {
        this.logger.debug("Enter isExtensionCrical(String oid),hCert={},oid={}", new Long(this.hCert), oid);
        try {
            boolean b = Certificate.isExtensionCrical(this.hCert, oid.getBytes("ASCII"));
            this.logger.debug("Leave isExtensionCrical(String oid),return {}", b ? "true" : "false");
            return b;
        } catch (UnsupportedEncodingException ex) {
            this.logger.error("isExtensionCrical(String oid) throw exception", ex);
            this.logger.debug("Leave isExtensionCrical(String oid)");
            throw new PkiException("OID\u7f16\u7801\u51fa\u9519");
        }
    }

    /**
     * 检测获取密钥对时是否需要密码
     *
     * @return true if need
     */
    public boolean needPwd() {
        this.logger.debug("Enter needPwd()");
        try {
            // A nonzero value means true. A failed read is logged and reported as false, the same
            // result as "no password needed".
            long value = this.getIntegerAttribute(Certificate.ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD);
            if (value != 0) {
                this.logger.debug("Leave needPwd(),return true");
                return true;
            }
            this.logger.debug("Leave needPwd(),return false");
            return false;
        } catch (Exception ex) {
            this.logger.warn("needPwd() catch exception", ex);
            this.logger.debug("Leave needPwd(),return false");
            return false;
        }
    }

    /**
     * 获取公钥
     *
     * @param purpose
     *            {@link Certificate#PURPOSE_ENCRYPT 使用用途类型} 加密 签名 密钥协商
     * @return public key，失败返回null
     */
    public PublicKey getPublicKey(int purpose) {
        this.logger.debug("Enter getPublicKey(int purpose),hCert={},purpose={}", new Long(this.hCert), new Integer(purpose));
        // A zero handle gives null. If the PublicKey wrapper cannot be built, the handle is freed
        // here, since no object has taken it over.
        long hPublicKey = Certificate.getPublicKey(this.hCert, purpose);
        if (hPublicKey == 0) {
            this.logger.debug("Leave getPublicKey(int purpose),return null");
            return null;
        }
        try {
            PublicKey pubkey = new PublicKey(hPublicKey);
            this.logger.debug("Leave getPublicKey(int purpose),hPublicKey={}", new Long(hPublicKey));
            return pubkey;
        } catch (Exception ex) {
            this.logger.warn("getPublicKey(int purpose) catch exception", ex);
            this.logger.debug("Leave getPublicKey(int purpose),return null");
            PublicKey.freePublicKey(hPublicKey);
            return null;
        }
    }

    /**
     * 获取默认证书
     *
     * @param isCurrentUser
     * @param purpose
     *            {@link Certificate#PURPOSE_ENCRYPT 使用用途类型} 加密 签名 密钥协商
     * @return 证书对象，失败返回null
     * @see Certificate#PURPOSE_ENCRYPT
     * @see Certificate#PURPOSE_SIGN
     * @see Certificate#PURPOSE_KEYAGREEMENT
     */
    public static Certificate getDefaultCertificate(boolean isCurrentUser, int purpose) {
        // Static method, so it creates its own logger instead of using the instance field.
        Logger logger = LoggerFactory.getLogger(Certificate.class);
        logger.debug("Enter getDefaultCertificate (boolean isCurrentUser,int purpose),isCurrentUser={},purpose={}", isCurrentUser ? "true" : "false",
                new Integer(purpose));
        if (!isCurrentUser) {
            // When isCurrentUser is false, bit 0x8000 is set, so PURPOSE_SIGN (2) becomes 0x8002.
            // When it is true, purpose goes to native unchanged.
            purpose |= 0x8000;
        }
        long hCert = Certificate.getDefaultCertificate(purpose);
        if (hCert == 0) {
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),return null");
            return null;
        }
        try {
            // The constructor frees the handle itself if init fails, so the catch only logs and
            // returns null.
            Certificate cert = new Certificate(hCert);
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),hCert={}", new Long(hCert));
            cert.log(logger);
            return cert;
        } catch (Exception ex) {
            logger.warn("getDefaultCertificate (boolean isCurrentUser,int purpose) catch exception", ex);
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),return null");
            return null;
        }
    }

    /**
     * 设置默认证书
     *
     * @param isCurrentUser
     * @param purpose
     *            {@link Certificate#PURPOSE_ENCRYPT 使用用途类型} 加密 签名 密钥协商
     * @throws PkiException
     * @see Certificate#PURPOSE_ENCRYPT
     * @see Certificate#PURPOSE_SIGN
     * @see Certificate#PURPOSE_KEYAGREEMENT
     */
    public void setDefaultCertificate(boolean isCurrentUser, int purpose) throws PkiException {
        this.logger.debug("Enter setDefaultCertificate (boolean isCurrentUser,int purpose),hCert={},isCurrentUser={},purpose={}", new Object[]{
                new Long(this.hCert), new Boolean(isCurrentUser), new Integer(purpose)});
        // Sets the same 0x8000 bit as getDefaultCertificate when isCurrentUser is false. Native
        // failures surface as the declared PkiException.
        if (!isCurrentUser) {
            purpose |= 0x8000;
        }
        Certificate.setDefault(this.hCert, purpose);
        this.logger.debug("Leave setDefaultCertificate (boolean isCurrentUser,int purpose)");
    }

    /**
     * 获取本证书对应的密钥对
     *
     * @param flag
     *            {@link #SEARCH_KEYPAIR_FLAG_DEVICE 查找密钥对位置}
     * @param purpose
     *            {@link Certificate#PURPOSE_ENCRYPT 使用用途类型} 加密 签名 密钥协商
     * @param pwd
     * @return 密钥对，失败返回null
     */
    public KeyPair getKeyPair(int flag, int purpose, String pwd) {
        // Only whether a password was given is logged, never its text.
        if (this.logger.isDebugEnabled())
            if (pwd == null || pwd.length() == 0)
                this.logger.debug("Enter getKeyPair(int flag,int purpose,String pwd),hCert={},flag={},purpose={},no pwd", new Object[]{
                        new Long(this.hCert), new Integer(flag), new Integer(purpose)});
            else
                this.logger.debug("Enter getKeyPair(int flag,int purpose,String pwd),hCert={},flag={},purpose={},has pwd", new Object[]{
                        new Long(this.hCert), new Integer(flag), new Integer(purpose)});
        byte[] b;
        // null and "" reach native differently: null as a null array and "" as a zero-length
        // array.
        if (pwd == null) {
            b = null;
        } else {
            try {
                b = pwd.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                this.logger.warn("getKeyPair(int flag,int purpose,String pwd) catch exception", ex);
                this.logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
                return null;
            }
        }
        long hKeyPair = Certificate.getKeyPair(this.hCert, flag, purpose, b);
        if (hKeyPair == 0) {
            this.logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
            return null;
        }
        // If the wrapper cannot be built, the handle is freed here because no KeyPair took it. The
        // returned KeyPair is not stored in this.keypair, so free() on this certificate does not
        // release it.
        try {
            KeyPair keypair = new KeyPair(hKeyPair);
            this.logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),hKeyPair={}", new Long(hKeyPair));
            if (keypair != null) {
                keypair.log(this.logger);
            }
            return keypair;
        } catch (Exception ex) {
            this.logger.warn("getKeyPair(int flag,int purpose,String pwd) catch exception", ex);
            this.logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
            KeyPair.freeKeyPair(hKeyPair);
            return null;
        }
    }

    /**
     * 验证证书
     *
     * @param flag
     *            {@link #STATUS_VERIFY_FLAG_VERIFY_REVOKE 验证标志}
     * @param checkTime
     *            验证时间，为null时表示使用当前时间
     * @return 证书状态
     * @throws PkiException
     * @see Certificate#STATUS_UNDETERMINED
     * @see Certificate#CERT_STATUS_UNREVOKED
     */
    public int verify(int flag, Date checkTime) throws PkiException {
        this.logger.debug("Enter verify (int flag,Date checkTime),hCert={},flag={},checkTime={}", new Object[]{new Long(this.hCert), new Integer(flag), checkTime});

        byte[] b;
        // A null checkTime is passed as a null array; otherwise Util.EncodeUTCTime encodes the
        // date.
        if (checkTime == null)
            b = null;
        else
            b = Util.EncodeUTCTime(checkTime);
        int status = this.verifyCert(flag, b);

        // Both the certificate's own revocation (0) and its issuer's (-2) refresh revtime. An
        // unrevoked (1) or undetermined (-1) result leaves any earlier revtime in place.
        if ((status == STATUS_REVOKED || status == STATUS_CA_REVOKED)) {
            this.revtime = Util.UTCTimeDecode(this.revtimevalue);
            this.logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
        }
        this.logger.debug("Leave verify (int flag,Date checkTime),return {}", new Integer(status));
        return status;
    }

    /**
     * 相当于调用verify(flag,null)
     *
     * @param flag
     * @return 证书状态
     * @throws PkiException
     * @see Certificate#STATUS_UNDETERMINED
     * @see Certificate#CERT_STATUS_UNREVOKED
     */
    public int verify(int flag) throws PkiException {
        return this.verify(flag, null);
    }

    /**
     * 获取最近一次验证得到的撤销信息
     *
     * @return revoke info object
     */
    public RevokeInfo getRevokeInfo() {
        this.logger.debug("Enter getRevokeInfo(),hCert={}", new Long(this.hCert));
        // Built from the fields as they are now. Before any revoked result, revtime is null and
        // reason holds its default 0.
        RevokeInfo info = new RevokeInfo(this.revtime, this.reason);

        this.logger.debug("Leave getRevokeInfo()");

        return info;
    }

    /**
     * 建立证书链
     *
     * @return 证书链，失败返回null
     * @throws PkiException
     */
    public Certificate[] buildCertPath() throws PkiException {
        this.logger.debug("Enter buildCertPath(),hCert={}", new Long(this.hCert));
        // Returns null when native returns no array. Otherwise each returned handle is wrapped in
        // turn, and any failure frees everything and gives null.
        long[] hCerts = Certificate.buildCertPath(this.hCert);
        if (hCerts == null) {
            this.logger.debug("Leave buildCertPath(),return null");
            return null;
        }
        Certificate[] certs = new Certificate[hCerts.length];
        try {

            // Wraps the handles in order. Until a handle is wrapped, this method is responsible
            // for freeing it.
            for (int i = 0; i < hCerts.length; i++) {
                try {
                    certs[i] = new Certificate(hCerts[i]);
                } catch (Exception ex1) {
                    // 释放已构造的证书和剩余未构造的句柄
                    for (int j = 0; j < i; j++)
                        certs[j].free();
                    // Handle i itself is not freed here: a zero handle needs nothing, and a
                    // failing init has already freed a nonzero one.
                    for (int j = i + 1; j < hCerts.length; j++)
                        Certificate.freeCert(hCerts[j]);
                    // Rethrown to the outer catch, which logs it and turns any failure into a null
                    // result.
                    throw ex1;
                }
                // Writes each certificate's PEM to the debug log as it is built.
                certs[i].log(this.logger);
            }
            this.logger.debug("Leave buildCertPath()");
            return certs;
        } catch (Exception ex) {
            this.logger.warn("buildCertPath() catch exception", ex);
            this.logger.debug("Leave buildCertPath(),return null");
            return null;
        }
    }

    /**
     * 利用CRL验证本证书
     *
     * @param crl
     *            CRL编码
     * @param checkTime
     *            校验时间,为null时表示使用当前时间
     * @see Certificate#STATUS_UNDETERMINED
     * @see Certificate#CERT_STATUS_UNREVOKED
     * @return 证书状态
     * @throws PkiException
     */
    public int verifyWithCrl(byte[] crl, Date checkTime) throws PkiException {
        this.logger.debug("Enter verifyWithCrl(byte[] crl,Date checkTime),hCert={},checkTime={}", new Long(this.hCert), checkTime);
        byte[] b;
        // A null checkTime is passed as a null array, meaning the caller gave no date; otherwise
        // Util.EncodeUTCTime encodes it.
        if (checkTime == null) {
            b = null;
        } else {
            b = Util.EncodeUTCTime(checkTime);
        }
        int status = this.verifyWithCrl(crl, b);
        // Only STATUS_REVOKED refreshes revtime here, whereas verify also does so for
        // STATUS_CA_REVOKED.
        if ((status == STATUS_REVOKED)) {
            this.revtime = Util.UTCTimeDecode(this.revtimevalue);
            this.logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
        }
        this.logger.debug("Leave verifyWithCrl(byte[] crl,Date checkTime),return {}", new Integer(status));
        return status;
    }

    /**
     * 利用CRL验证本证书，使用当前时间
     *
     * @param crl
     * @return 证书状态
     * @see Certificate#STATUS_UNDETERMINED
     * @see Certificate#CERT_STATUS_UNREVOKED
     * @throws PkiException
     */
    public int verifyWithCrl(byte[] crl) throws PkiException {
        // The cast selects the Date overload. A bare null would match both it and the private
        // native (byte[], byte[]) method, which the compiler rejects as ambiguous.
        return this.verifyWithCrl(crl, (Date) null);
    }

    /**
     * 利用OCSP验证证书
     *
     * @param ocspUrl
     * @param ocspCert
     *            OCSP证书，可以为null
     * @return 验证结果
     * @see Certificate#STATUS_UNDETERMINED
     * @see Certificate#STATUS_REVOKED
     * @see Certificate#CERT_STATUS_UNREVOKED
     * @throws PkiException
     */
    public int verifyWithOcsp(String ocspUrl, Certificate ocspCert) throws PkiException {
        this.logger.debug("Enter verifyWithOcsp(String ocspUrl,Certificate ocspCert),hCert={},ocspUrl={}", new Long(this.hCert), ocspUrl);
        byte[] urlBytes;
        try {
            // A null ocspUrl throws NullPointerException, which this catch does not handle.
            urlBytes = ocspUrl.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.logger.error("verifyWithOcsp(String ocspUrl,Certificate ocspCert) throw exception", e);
            this.logger.debug("Leave verifyWithOcsp(String ocspUrl,Certificate ocspCert)");
            throw new PkiException("UTF-8\u7f16\u7801\u51fa\u9519");
        }
        int status;
        if (ocspCert == null) {
            this.logger.debug("No OCSP Cert");
            status = this.verifyWithOcsp(urlBytes, 0);
        } else {
            // Passes the other certificate's handle directly. If that certificate has been freed,
            // 0 is passed, just as for a null argument.
            status = this.verifyWithOcsp(urlBytes, ocspCert.hCert);
        }
        // Only STATUS_REVOKED refreshes revtime here, matching verifyWithCrl.
        if (status == Certificate.STATUS_REVOKED) {
            this.revtime = Util.UTCTimeDecode(this.revtimevalue);
            this.logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
        }
        this.logger.debug("Leave verifyWithOcsp(String ocspUrl,Certificate ocspCert),return {}", new Integer(status));
        return status;
    }

    /**
     * 转换为X509Certificate
     *
     * @return X509Certificate，失败返回null
     */
    public X509Certificate toX509Certificate() {
        this.logger.debug("Enter toX509Certificate(),hCert={}", new Long(this.hCert));
        CertificateFactory cf;
        try {
            // Parses the cached DER with the platform X.509 CertificateFactory, so it does not
            // need the native handle. Any parse or provider failure gives null.
            cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(this.der));
            this.logger.debug("Leave toX509Certificate()");
            return cert;
        } catch (Exception ex) {
            this.logger.warn("toX509Certificate() catch exception", ex);
            this.logger.debug("Leave toX509Certificate(),return null");
            return null;
        }
    }

    /**
     * @return 多值属性的第一个值，失败或无值返回null
     */
    private String GetDNItem(int ID) {
        // Goes through getMultipleValueAttribute. An ID that is not multi-valued, a PkiException
        // from native, or an empty value list gives null; otherwise the first value is returned.
        String[] str;
        try {
            str = this.getMultipleValueAttribute(ID);
        } catch (PkiException e) {
            return null;
        }
        if (str.length > 0)
            return str[0];
        else
            return null;
    }

    /**
     * The issuer getters below all return the first value through GetDNItem and report any failure
     * as null instead of throwing.
     */
    public String getIssuerC() {
        this.logger.debug("Enter getIssuerC(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_ISSUER_C);
        this.logger.debug("Leave getIssuerC(),return {}", str);
        return str;
    }

    public String getIssuerST() {
        this.logger.debug("Enter getIssuerST(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_ISSUER_ST);
        this.logger.debug("Leave getIssuerST(),return {}", str);
        return str;
    }

    public String getIssuerL() {
        this.logger.debug("Enter getIssuerL(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_ISSUER_L);
        this.logger.debug("Leave getIssuerL(),return {}", str);
        return str;
    }

    public String getIssuerO() {
        this.logger.debug("Enter getIssuerO(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_ISSUER_O);
        this.logger.debug("Leave getIssuerO(),return {}", str);
        return str;
    }

    public String getIssuerOU() {
        this.logger.debug("Enter getIssuerOU(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_ISSUER_OU);
        this.logger.debug("Leave getIssuerOU(),return {}", str);
        return str;
    }

    public String getIssuerCN() {
        this.logger.debug("Enter getIssuerCN(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_ISSUER_CN);
        this.logger.debug("Leave getIssuerCN(),return {}", str);
        return str;
    }

    public String getIssuerEmail() {
        this.logger.debug("Enter getIssuerEmail(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_ISSUER_EMAIL);
        this.logger.debug("Leave getIssuerEmail(),return {}", str);
        return str;
    }

    /**
     * The subject getters follow the issuer getters but use the SUBJECT_ IDs, and likewise return
     * null on failure.
     */
    public String getSubjectC() {
        this.logger.debug("Enter getSubjectC(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_SUBJECT_C);
        this.logger.debug("Leave getSubjectC(),return {}", str);
        return str;
    }

    public String getSubjectST() {
        this.logger.debug("Enter getSubjectST(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_SUBJECT_ST);
        this.logger.debug("Leave getSubjectST(),return {}", str);
        return str;
    }

    public String getSubjectL() {
        this.logger.debug("Enter getSubjectL(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_SUBJECT_L);
        this.logger.debug("Leave getSubjectL(),return {}", str);
        return str;
    }

    public String getSubjectO() {
        this.logger.debug("Enter getSubjectO(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_SUBJECT_O);
        this.logger.debug("Leave getSubjectO(),return {}", str);
        return str;
    }

    public String getSubjectOU() {
        this.logger.debug("Enter getSubjectOU(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_SUBJECT_OU);
        this.logger.debug("Leave getSubjectOU(),return {}", str);
        return str;
    }

    public String getSubjectCN() {
        this.logger.debug("Enter getSubjectCN(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_SUBJECT_CN);
        this.logger.debug("Leave getSubjectCN(),return {}", str);
        return str;
    }

    public String getSubjectEmail() {
        this.logger.debug("Enter getSubjectEmail(),hCert={}", new Long(this.hCert));
        String str = this.GetDNItem(Certificate.ATTRIBUTE_SUBJECT_EMAIL);
        this.logger.debug("Leave getSubjectEmail(),return {}", str);
        return str;
    }

    /**
     * Returns the hex string from ATTRIBUTE_SN_HEX; ATTRIBUTE_SN_DEC gives the decimal form
     * through getAttribute.
     */
    public String getSerialNumber() throws PkiException {
        this.logger.debug("Enter getSerialNumber(),hCert={}", new Long(this.hCert));
        String str = this.getAttribute(Certificate.ATTRIBUTE_SN_HEX);
        this.logger.debug("Leave getSerialNumber(),return {}", str);
        return str;
    }

    public boolean isInValidity() {
        this.logger.debug("Enter isInValidity(),hCert={}", new Long(this.hCert));
        try {
            // Decided by the native attribute, not by comparing getValidityStart and
            // getValidityEnd in Java. Nonzero means true, and any failure means false.
            long value = this.getIntegerAttribute(Certificate.ATTRIBUTE_IN_VALIDITY);

            if (value != 0) {
                this.logger.debug("Leave isInValidity(),return true");
                return true;
            }
            this.logger.debug("Leave isInValidity(),return false");
            return false;
        } catch (Exception ex) {
            this.logger.warn("isInValidity() catch exception", ex);
            this.logger.debug("Leave isInValidity(),return false");
            return false;
        }
    }

    /**
     * 计算证书DER编码的摘要
     *
     * @param algo
     *            HASH算法
     * @return 摘要值
     * @throws PkiException
     */
    public byte[] computeThumbprint(int algo) throws PkiException {
        this.logger.debug("Enter computeThumbprint(int algo),hCert={},alog={}", new Long(this.hCert), new Integer(algo));

        Hash HashObject = null;
        try {
            // Hashes the cached DER, so the result is the same after free(). The finally block
            // frees the Hash even if update or doFinal throws, and skips that when the Hash
            // constructor itself failed.
            HashObject = new Hash(algo);
            HashObject.update(this.der);
            byte[] thumbprint = HashObject.doFinal();

            this.logger.debug("Leave computeThumbprint(int algo)");
            return thumbprint;
        } finally {
            if (HashObject != null)
                HashObject.free();
        }
    }

    public void setKeyPair(KeyPair keypair) throws PkiException {
        this.logger.debug("Enter setKeyPair(KeyPair keypair),hCert={}", new Long(this.hCert));
        // Null is rejected before any native call.
        if (keypair == null) {
            this.logger.debug("Leave setKeyPair(KeyPair keypair),keypair=null");
            throw new PkiException("KeyPair is null");
        }
        // The native binding happens for every key pair. Only a key pair for which isInPool() is
        // true is also kept on the Java side, after the old stored one is freed; otherwise
        // this.keypair keeps its previous value.
        this.setKeypair(this.hCert, keypair.hKeyPair);
        if (keypair.isInPool()) {
            if (this.keypair != null) {
                this.keypair.free();
            }
            // Stores the result of dup(), not the argument, so the caller's KeyPair stays the
            // caller's to free.
            this.keypair = keypair.dup();
        }
        this.logger.debug("Leave setKeyPair(KeyPair keypair),hKeyPair={}", new Long(keypair.hKeyPair));
    }

    /**
     * Write to log,only for developer to debug
     *
     * @param logger
     */
    void log(Logger logger) {
        // Writes only the PEM text; buildCertPath and getDefaultCertificate call it after building
        // a certificate.
        logger.debug(this.pem);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // super.finalize() runs in the finally block even if free() throws, and free() skips
            // whatever an explicit free() already released.
            synchronized (this) {
                this.free();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * @param expr
     * @return 是否匹配
     * @throws PkiException
     */
    public boolean match(String expr) throws PkiException {
        this.logger.debug("Enter match(String expr),hCert={},expr={}", new Long(this.hCert), expr);
        // A freed certificate is refused with PkiException before the expression is encoded.
        if (this.hCert == 0) {
            this.logger.error("match(String expr) fail, hCert=0");
            this.logger.debug("Leave match(String expr)");
            throw new PkiException("cert is free");
        }
        byte[] b;
        try {
            b = expr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.logger.error("match(String expr) throw exception", e);
            this.logger.debug("Leave match(String expr)");
            throw new PkiException("UTF-8\u7f16\u7801\u51fa\u9519");
        }
        return Certificate.match(this.hCert, b);
    }

    /**
     * 判断传入的证书标识与本证书是否一致
     *
     * @param ridType
     *            1：颁发者和序列号；2：主体密钥标识
     * @param ridEncode
     *            传入的值
     * @return 是否一致
     */
    public boolean match(int ridType, byte[] ridEncode) {
        this.logger.debug("Enter match(int ridType,byte[] ridEncode),hCert={},ridType={}", new Long(this.hCert), new Integer(ridType));
        // Unlike match(String), a freed certificate gives false instead of an exception.
        if (this.hCert == 0) {
            this.logger.error("match(int ridType,byte[] ridEncode) fail, hCert=0");
            this.logger.debug("Leave match(int ridType,byte[] ridEncode)");
            return false;
        }
        boolean match_result = false;
        try {
            // Type 1 compares against the hex-decoded ATTRIBUTE_ISSUER_AND_SERIALNUMBER and type 2
            // against the hex-decoded ATTRIBUTE_SUBJECT_KEYID. Arrays.equals checks the bytes in
            // order, and any other ridType leaves the result false.
            if (ridType == 1) {

                match_result = Arrays.equals(Util.HexDecode(this.getAttribute(Certificate.ATTRIBUTE_ISSUER_AND_SERIALNUMBER)), ridEncode);
            } else if (ridType == 2) {
                match_result = Arrays.equals(Util.HexDecode(this.getAttribute(Certificate.ATTRIBUTE_SUBJECT_KEYID)), ridEncode);

            }

        } catch (Exception e) {
            // Any failure while reading or hex-decoding the attribute is reported as false.
            this.logger.error("match(int ridType,byte[] ridEncode) fail, throw exception", e);
            this.logger.debug("Leave match(int ridType,byte[] ridEncode)");
            return false;
        }
        this.logger.debug("Leave match(int ridType,byte[] ridEncode),return {}", new Boolean(match_result));
        return match_result;
    }

    /**
     * A null type throws NullPointerException, which the encoding catch does not handle. A null
     * expr is passed as a null array.
     */
    public static Certificate select(String type, String expr) {
        byte[] typeOcts;
        byte[] exprOcts = null;
        try {
            typeOcts = type.getBytes("UTF-8");
            if (expr != null)
                exprOcts = expr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        // Zero means nothing was selected. If init fails, the constructor has already freed the
        // handle, so the empty catch only turns that into null.
        long h = Certificate.selectCert(typeOcts, exprOcts);
        if (h == 0)
            return null;
        try {
            return new Certificate(h);
        } catch (PkiException e) {
        }
        return null;
    }

    public static boolean isMultipleValueAttribute(int id) {
        // Public access to the private native query that getAttribute and
        // getMultipleValueAttribute use.
        return Certificate.isMultipleValueStringAttribute(id);
    }

    /**
     * 获取HASH值的属性
     *
     * @param id
     * @param hashAlgo
     * @return HASH值
     * @throws PkiException
     */
    public byte[] getHashAttribute(int id, int hashAlgo) throws PkiException {
        // Returns the native result directly and caches nothing. hashAlgo is passed through
        // unchanged.
        return Certificate.getHashAttribute(this.hCert, id, hashAlgo);
    }

    /**
     * 验证密码
     *
     * @param pwd
     * @return 是否正确
     */
    public boolean verifyUserPwd(String pwd) {
        this.logger.debug("Enter verifyUserPwd(String pwd)");
        byte[] b;
        try {
            // A null pwd throws NullPointerException, which this catch does not handle. The
            // password text is never logged.
            b = pwd.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.logger.debug("Leave verifyUserPwd(String pwd),throw exception", e);
            return false;
        }
        boolean verified = this.verifyUserPwd(this.hCert, b);
        this.logger.debug("Leave verifyUserPwd(String pwd),return {}", new Boolean(verified));
        return verified;
    }

    public Signature getSignObject() {
        this.logger.debug("Enter getSignObject()");
        // A zero signing handle gives null. Otherwise the algorithm comes from getSignAlgo, and if
        // the Signature wrapper cannot be built, the handle is released with freeSign, since
        // nothing else owns it.
        long hSignature = Certificate.getSignHandle(this.hCert);
        if (hSignature == 0) {
            this.logger.debug("Leave getSignObject() fail,getSignHandle return null");
            return null;
        }
        int algo = Certificate.getSignAlgo(this.hCert);
        try {
            Signature s = new Signature(true, algo, hSignature);
            this.logger.debug("Leave getSignObject() success,algo={},hSignature={}", new Integer(algo), new Long(hSignature));
            return s;
        } catch (Exception ex) {
            Signature.freeSign(hSignature);
            this.logger.debug("Leave getSignObject() fail,throw exception", ex);
            return null;
        }
    }

    public Signature getVerifyObject() {
        this.logger.debug("Enter getVerifyObject()");
        // Mirrors getSignObject, but passes false as the first Signature argument and releases the
        // handle with freeVerify on failure.
        long hVerify = Certificate.getVerifyHandle(this.hCert);
        if (hVerify == 0) {
            this.logger.debug("Leave getVerifyObject() fail,getVerifyHandle return null");
            return null;
        }
        int algo = Certificate.getSignAlgo(this.hCert);
        try {
            Signature s = new Signature(false, algo, hVerify);
            this.logger.debug("Leave getVerifyObject() success,algo={},hVerify={}", new Integer(algo), new Long(hVerify));
            return s;
        } catch (Exception ex) {
            Signature.freeVerify(hVerify);
            this.logger.debug("Leave getVerifyObject() fail,throw exception", ex);
            return null;
        }
    }

    public byte[] encrypt(byte[] clear) throws PkiException {
        this.logger.debug("Enter encrypt(byte[] clear)");
        // Passes the data straight to native using the current handle; decrypt works the same way.
        byte[] b = Certificate.encrypt(this.hCert, clear);
        this.logger.debug("Leave encrypt(byte[] clear) success");
        return b;
    }

    public byte[] decrypt(byte[] cipher) throws PkiException {
        this.logger.debug("Enter decrypt(byte[] cipher)");
        byte[] b = Certificate.decrypt(this.hCert, cipher);
        this.logger.debug("Leave decrypt(byte[] cipher) success");
        return b;
    }

    /**
     * 获取用户证书
     *
     * @param type
     * @param condition
     * @return 证书对象，失败返回null
     */
    public static Certificate getUserCert(int type, String condition) {
        Logger logger = LoggerFactory.getLogger(Certificate.class);
        logger.debug("Enter getUserCert(int type,String condition),type={},condition={}", new Integer(type), condition);
        byte[] b = null;
        // With a null condition the native filter is null; otherwise the condition goes as UTF-8
        // bytes.
        if (condition != null) {
            try {
                b = condition.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.debug("Leave getUserCert(int type,String condition) throw exception", e);
                return null;
            }
        }
        long hCert = Certificate.getUserCert(type, b);
        if (hCert == 0) {
            logger.debug("Leave getUserCert(int type,String condition) return null");
            return null;
        }
        try {
            // The constructor frees the handle itself if init fails, so the catch only returns
            // null.
            return new Certificate(hCert);
        } catch (PkiException e) {
            logger.debug("Leave getUserCert(int type,String condition) throw exception", e);
            return null;
        }
    }

    public static Certificate getUserCert(int type) {
        // The cast selects the String overload. A bare null would also match the private native
        // (int, byte[]) method and make the call ambiguous.
        return Certificate.getUserCert(type, (String) null);
    }

    /**
     * Handles null versus empty passwords and cleans up failures like the three-argument overload,
     * but leaves flag and purpose to the native getKeyPair(long, byte[]).
     */
    public KeyPair getKeyPair(String pwd) {
        if (this.logger.isDebugEnabled()) {
            if (pwd == null || pwd.length() == 0)
                this.logger.debug("Enter getKeyPair(String pwd),hCert={},no pwd", new Long(this.hCert));
            else
                this.logger.debug("Enter getKeyPair(String pwd),hCert={}", new Long(this.hCert));
        }
        byte[] b;
        if (pwd == null) {
            b = null;
        } else {
            try {
                b = pwd.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                this.logger.warn("getKeyPair(String pwd) catch exception", ex);
                this.logger.debug("Leave getKeyPair(String pwd),return null");
                return null;
            }
        }
        long hKeyPair = Certificate.getKeyPair(this.hCert, b);
        if (hKeyPair == 0) {
            this.logger.debug("Leave getKeyPair(String pwd),return null");
            return null;
        }
        try {
            KeyPair keypair = new KeyPair(hKeyPair);
            this.logger.debug("Leave getKeyPair(String pwd),hKeyPair={}", new Long(hKeyPair));
            if (keypair != null) {
                keypair.log(this.logger);
            }
            return keypair;
        } catch (Exception ex) {
            this.logger.warn("getKeyPair(String pwd) catch exception", ex);
            this.logger.debug("Leave getKeyPair(String pwd),return null");
            KeyPair.freeKeyPair(hKeyPair);
            return null;
        }
    }

    public String getStringExtension(String extOid) throws PkiException {
        this.logger.debug("Enter getStringExtension(String extOid),hCert={},extOid={}", new Long(this.hCert), extOid);
        byte[] b;
        try {
            // The OID is encoded as UTF-8 here but as ASCII in getExtensionValue; for ASCII OID
            // text both give the same bytes. The returned value is decoded as UTF-8.
            b = extOid.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            this.logger.warn("getStringExtension(String extOid) catch exception", ex);
            this.logger.debug("Leave getStringExtension(String extOid) fail");
            throw new PkiException("extOid not utf-8");
        }
        byte[] extValue = Certificate.getStringExtension(this.hCert, b);
        try {
            String s = new String(extValue, "UTF-8");
            this.logger.debug("Leave getStringExtension(String extOid) success,return {}", s);
            return s;
        } catch (UnsupportedEncodingException ex) {
            this.logger.debug("Leave getStringExtension(String extOid) fail,throw exception", ex);
            throw new PkiException("extValue not utf-8");
        }
    }

    /**
     * 取证书类别
     * @return 证书类别枚举,见:CERT_CLASS_XXXX
     */
    public int getCertClass() throws PkiException {
        // Narrows the long attribute to int for comparison with the CERT_CLASS_ constants.
        return (int) getIntegerAttribute(ATTRIBUTE_CERT_CLASS);
    }

    /**
     * 取属性的类别
     *
     * @return 属性类别枚举常量:CERT_ATTRIBUTE_TYPE_XXXX
     */
    public static native int getAttributeType(int attribute_id);

    /**
     * 取密钥对信息描述
     *
     * @return 密钥对信息
     */
    public String getKeyPairInfoString() throws PkiException {
        // Read through getAttribute, so it is decoded as UTF-8 and cut at the first zero byte if
        // the ID is multi-valued.
        return getAttribute(ATTRIBUTE_KEYPAIR_INFO_STRING);
    }

    public long getInternalHandle() {
        // Ownership stays with this object, and the value becomes 0 after free(). If a caller
        // frees the handle elsewhere, free() still passes it to freeCert, because hCert is not
        // zeroed by that.
        return this.hCert;
    }

    /**
     * 检测公钥是否匹配
     *
     * @return 是否匹配，publicKey为null时返回false
     */
    public boolean matchPublicKey(PublicKey publicKey) {
        // A null publicKey gives false without a native call; otherwise the two handles are
        // compared natively.
        if (publicKey == null)
            return false;
        return Certificate.matchPublicKey(this.hCert, publicKey.hPublicKey);
    }

    public boolean matchHost(String host) {
        byte[] b = null;
        // Any exception here, including a NullPointerException for a null host, is reported as
        // false.
        try {
            b = host.getBytes("UTF-8");
        } catch (Exception ex) {
            return false;
        }
        return Certificate.matchHost(this.hCert, b);
    }

}
