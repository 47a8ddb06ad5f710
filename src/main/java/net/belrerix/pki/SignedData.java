/*
 * Wraps a native signed-data handle (hSignedData) that creates, signs, verifies and extends
 * signature structures. Public methods log, convert their arguments (strings to UTF-8 bytes,
 * Certificate objects to their hCert handles, a null certificate to handle 0) and pass them with
 * the handle to static native functions. Most options go through the generic integer and string
 * attribute calls, chosen by a private id constant plus an index that names one signer, with -1
 * for settings of the whole object. Signing and verifying come in one-shot form and in Init,
 * Update, Final form, and the stepwise calls must be made in that order on the same object. The
 * handle, the pooled keypair and device duplicates and the sign-hash callback are shared object
 * state, released together by free(), which finalize() also calls.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Freeable, so callers are expected to call free() when done; finalize() calls free()
 * again as a late fallback, and free() tolerates the repeat because it zeroes the handle and nulls
 * each owned reference as it releases them.
 */
public final class SignedData implements Freeable {

	/**
	 * Native handle passed to every instance-level native call. The public constructor guarantees
	 * it is nonzero on return, and free() sets it back to 0. It has package access rather than
	 * private, so other classes in this package can read or pass it directly.
	 */
	long hSignedData = 0;
	/**
	 * Duplicate of the signing certificate's keypair, kept only when that keypair reports
	 * isInPool(). It is freed when replaced and in free(), and its updateTime() is called after
	 * each completed signing call (sign, coSign, signFinal, the timestamped variants and
	 * countersign).
	 */
	private KeyPair keypair = null;
	/**
	 * Duplicate of a pooled Device set through setDevice(Device); handled like keypair: replaced
	 * duplicates are freed first, free() releases it, and successful signing calls refresh it with
	 * updateTime().
	 */
	private Device device = null;
	/**
	 * Callback object registered with the native side by the setDevice(GeneralDevice) and
	 * setDevice(List) overloads. If it implements Freeable this object frees it when it is
	 * replaced and in free(); otherwise the reference is simply kept.
	 */
	private ISignHash signHashObj=null;
	
	/**
	 * Private attribute ids for
	 * setIntegerAttribute/getIntegerAttribute/getStringAttribute/setStringAttribute. The number
	 * itself is what reaches the native side, so the value, not the name or its place in this
	 * list, selects the property; the values are not in numeric order and several numbers in the
	 * range are not declared here.
	 */
	private static final int SIGNER_COUNT = 1;
	private static final int DETACHED = 2;
	private static final int SIGN_ALGO = 3;
	private static final int USE_SIGNINGTIME = 4;
	private static final int HAS_CONTENT_INFO = 5;
	private static final int USE_KEYID = 6;
	private static final int INCLUDE_CERT_OPTION = 7;
	private static final int KEEP_TBS = 8;
	private static final int USE_SIGNINGCERT = 9;
	private static final int SIGNINGCERTV2_HASH_ALGO = 10;
	private static final int SIGNINGTIME = 11;
	private static final int TSATIME = 12;
	private static final int CONTENT_OID = 13;
	private static final int VERIFY_VALIDITY = 14;
	private static final int HAS_TSATIME = 15;
	private static final int TIMESTAMP_SERIAL_NUMBER = 16;
	private static final int TIMESTAMP_POLICY = 17;
	private static final int TIMESTAMP_HASH_ALGO = 18;
	private static final int COUNTERSIGNATURE_COUNT = 19;
	private static final int USE_SM2_Q7 = 23;
	private static final int USE_SM2SIGN_OID = 24;
	private static final int USE_PKCS7 = 25;
	private static final int SIGNEDATTRS_COUNT = 20;
	private static final int UNSIGNEDATTRS_COUNT = 21;
	private static final int SMIMECAPABILITIES = 29;
	private static final int CONTENT_HINTS = 31;
	private static final int CONTENT_IDENTIFIER = 32;
	private static final int CONTENT_REFERENCE = 33;
	private static final int COMMITMENT_TYPE_INDICATION = 34;
	private static final int SIGNER_LOCATION = 35;
	private static final int MIME_TYPE = 36;
	private static final int SIGNATURE_POLICYID = 37;
	private static final int VERIFY_LEVEL = 41;
	private static final int USE_SYSTEM_CERTSTORE_VERIFY = 54;
	private static final int HAS_CONTENT_TIMESTAMP = 38;
	private static final int HAS_COMPLETE_CERTIFICATE_REFS = 39;
	private static final int VERIFY_COMPLETE_CERTIFICATE_REFS=47;
	private static final int HAS_COMPLETE_REVOCATION_REFS=51;
	private static final int VERIFY_COMPLETE_REVOCATION_REFS=48;
	private static final int HAS_CERT_VALUES=52;
	private static final int VERIFY_CERT_VALUES=49;
	private static final int HAS_REVOCATION_VALUES=53;
	private static final int VERIFY_REVOCATION_VALUES=50;
	private static final int ESC_TIMESTAMP_COUNT=61;
	private static final int CERTCRL_TIMESTAMP_COUNT=62;
	private static final int ARCHIVE_TIMESTAMP_V2_COUNT=63;
	private static final int ATS_HASH_INDEX=65;
	private static final int ARCHIVE_TIMESTAMP_V3_COUNT=66;
	private static final int VERIFY_ATS_HASH_INDEX=67;
	private static final int HAS_ADBE_REVOCATIONINFO_ARCHIVAL=68;
	private static final int ADBE_REVOCATIONINFO_ARCHIVAL_IS_EMPTY=69;
	private static final int OCSP_VACERT_INFO=70;
	private static final int RSAPSS_PARAM=71;
	private static final int COUNTERSIGNATURE_RSAPSS_PARAM=72;
	private static final int USE_RSAENCRYPTION_OID=73;
	private static final int ATS_HASH_INDEX_INDEX=74;
	private static final int IS_ATS_HASH_INDEX_V3=75;
	private static final int HASH_ALGO=76;
	
	/**
	 * Values for setIncludeCertOption, which forwards the chosen number unchanged as the
	 * INCLUDE_CERT_OPTION attribute of the whole object (index -1).
	 */
	public static final int INCLUDE_CERT_OPTION_NONE = 1;
	public static final int INCLUDE_CERT_OPTION_SELF = 2;
	public static final int INCLUDE_CERT_OPTION_CERTPATH = 3;
	public static final int INCLUDE_CERT_OPTION_CERTPATHWITHROOT = 4;
	
	/**
	 * Public numeric constants for callers; none of them is read anywhere in this class, and the
	 * SUBJKEYID value is private and likewise unused. ADD_MSTYPE is 128, a single bit above the
	 * low values 0 to 2, so it can be OR-ed with one of them without clashing.
	 */
	public static final int SMIME_ENCRYPKEY_PREF_TYPE_ISSUER_SN=0;
    public static final int SMIME_ENCRYPKEY_PREF_TYPE_RECIPIENT_KEYID=1;
    private static final int SMIME_ENCRYPKEY_PREF_TYPE_SUBJKEYID=2;
    public static final int SMIME_ENCRYPKEY_PREF_TYPE_ADD_MSTYPE=128;
    
    
    /**
     * Levels a caller can hand to setVerifyLevel, which passes the int through unchanged as the
     * VERIFY_LEVEL attribute with index -1; this class does not check that the value lies in 0..4.
     */
    public static final int VERIFY_LEVEL_NO_VERIFY = 0;
    public static final int VERIFY_LEVEL_VERIFY_SIGNATURE_ONLY = 1;
    public static final int VERIFY_LEVEL_VERIFY_CERT = 2;
    public static final int VERIFY_LEVEL_VERIFY_CERT_REVOKE = 3;
    public static final int VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE = 4;
    
    /**
     * Single-bit flags (0x01, 0x02, 0x04, 0x08 and 0x0100), so any combination can be OR-ed into
     * one int without overlap; for example USE_OCSP together with HAS_OCSPRESPHASH gives 0x0A.
     * This class declares them but forwards flag arguments without inspecting them.
     */
    public static final int CRLOCSPREF_FLAG_USE_CRL=0x01;
	public static final int CRLOCSPREF_FLAG_USE_OCSP=0x02;
	public static final int CRLOCSPREF_FLAG_HAS_CRLIDENTIFIER=0x04;
	public static final int CRLOCSPREF_FLAG_HAS_OCSPRESPHASH=0x08;
	public static final int CRLOCSPREF_FLAG_FINISH=0x0100;
	
    /**
     * Public flag value for callers of the addOCSP overloads that take a flag; the flagless
     * overloads pass 0 instead.
     */
    public static final int ADDOCSP_IN_REVOCATIONINFOCHOICE=1;
    
    static {
		// Runs once when the class is initialized. If the native library cannot be loaded,
		// System.loadLibrary throws UnsatisfiedLinkError, class initialization fails and none of
		// the native methods below can be reached.
		System.loadLibrary("BelrerixJCrypto");
	}
    
    /**
     * Creates the native object; the boolean picks the mode at creation time, since the
     * constructor below passes its sign argument straight through and no other call changes it.
     */
    private static native long newSignedData(boolean sign);

    /**
     * Package-visible so both free() and the failure path of newSignedDataVerifyObject can release
     * a handle; it must be called at most once per handle, which free() ensures by zeroing the
     * field afterwards.
     */
    static native void freeSignedData(long hSignedData);

    /**
     * The password arrives as UTF-8 bytes or as null when the caller gave no password; the Java
     * side never keeps a copy of these bytes.
     */
    private static native void setSignCertificate(long hSignedData,
            long hCert, byte[] pwd);

    private static native long getSignCertificate(long hSignedData, int index);

    /**
     * Generic integer setter and getter behind most option methods; attrId is one of the id
     * constants and index is a signer position or -1 for the whole object.
     */
    private static native void setIntegerAttribute(long hSignedData, int attrId,
            int index, int value);

    private static native int getIntegerAttribute(long hSignedData, int attrId,
            int index);

    /**
     * String attributes travel as raw bytes; the Java wrappers decode and encode them as UTF-8.
     */
    private static native byte[] getStringAttribute(long hSignedData, int attrId,
            int index);

    private static native void setStringAttribute(long hSignedData, int attrId,
            int index, byte[] value);

    private static native void addCert(long hSignedData, long hCert);

    /**
     * One-shot signing over tbs[offset..offset+length); the Java wrappers do not check offset or
     * length against the array before this call.
     */
    private static native byte[] sign(long hSignedData, byte[] tbs, int offset,
            int length);

    /**
     * Stepwise signing: signInit, then signUpdate any number of times, then signFinal or
     * signWithTimeStampFinal. Each step returns a byte array that the wrappers hand back
     * unchanged.
     */
    private static native byte[] signInit(long hSignedData);

    private static native byte[] signUpdate(long hSignedData, byte[] tbs,
            int offset, int length);

    private static native byte[] signFinal(long hSignedData);

    private static native byte[] verify(long hSignedData, byte[] signature,
            int offset, int length);

    /**
     * Stepwise attached verification mirrors stepwise signing: verifyInit, verifyUpdate with
     * successive pieces of the signature, then verifyFinal.
     */
    private static native void verifyInit(long hSignedData);

    private static native byte[] verifyUpdate(long hSignedData,
            byte[] signature, int offset, int length);

    private static native void verifyFinal(long hSignedData);

    private static native boolean detachedVerify(long hSignedData, byte[] tbs,
            int offset, int length, byte[] signature);

    /**
     * Stepwise detached verification takes the signature up front in detachedVerifyInit, content
     * pieces in detachedVerifyUpdate, and concludes with detachedVerifyFinal.
     */
    private static native void detachedVerifyInit(long hSignedData,
            byte[] signature, int offset, int length);

    private static native void detachedVerifyUpdate(long hSignedData, byte[] tbs,
            int offset, int length);

    private static native void detachedVerifyFinal(long hSignedData);

    private static native byte[] signWithTimeStampFinal(long hSignedData,
            byte[] tsaName);

    private static native byte[] signWithTimeStamp(long hSignedData, byte[] tbs,
            int offset, int length, byte[] tsaName);

    /**
     * A TSA certificate handle of 0 is what the Java wrapper passes when the caller supplies no
     * certificate.
     */
    private static native boolean verifyWithTimeStamp(long hSignedData,
            int index, long hTsaCert);

    private static native long getTimeStampTsaCert(long hSignedData, int index);

    /**
     * Countersigning targets the signer at index; hCert is 0 and pwd null when the caller passes
     * null for them.
     */
    private static native byte[] countersign(long hSignedData, int index,
            int algo, long hCert, byte[] pwd);

    private static native boolean verifyCountersign(long hSignedData,
            int index, int countersignIndex, long hCert);

    private static native long getCountersignCert(long hSignedData, int index,
            int countersignIndex);

    private static native byte[] coSign(long hSignedData);

    private static native void setDevice(long hSignedData, long hDevice);

    private static native void addSignedAttribute(long hSignedData, int index,
            byte[] type, byte[] value);

    private static native void addUnsignedAttribute(long hSignedData, int index,
            byte[] type, byte[] value);

    private static native byte[] encode(long hSignedData);

    private static native String getSignedAttributeType(long hSignedData,
            int index, int attrIndex);

    private static native byte[] getSignedAttributeValue(long hSignedData,
            int index, int attrIndex);

    private static native String getUnsignedAttributeType(long hSignedData,
            int index, int attrIndex);

    private static native byte[] getUnsignedAttributeValue(long hSignedData,
            int index, int attrIndex);

    private static native void addCRL(long hSignedData, byte[] crl, int offset,
            int length);

    private static native byte[][] getCRLs(long hSignedData);

    private static native void setEncCertificate(long hSignedData, int index,
            int flag, long hCert);

    private static native long getEncCertificate(long hSignedData, int index);

    /**
     * Verifies one signer against a hash value the caller has already computed, instead of the
     * content bytes.
     */
    private static native boolean detachedVerifyHash(long hSignedData,int index,byte[] hashValue);
    
    private static native void addOCSP(long hSignedData,int flag,byte[] ocsp,int offset,int len,long hOcspCert);
    
    private static native void attachSignatureTimeStamp(long hSignedData,int index,int hashAlgo,byte[] tsaUrl);
    
    private static native void addRootCert(long hSignedData,long hRootCert);
    
    /**
     * Timestamp verify calls return a raw handle that the wrappers turn into a TimeStamp object
     * and free again if that fails.
     */
    private static native long verifyContentTimeStamp(long hSignedData,int index,long hTsaCert);
    
    private static native void setContentTimeStamp(long hSignedData,int index,int hashAlgo,byte[] tsaUrl);
    
    /**
     * certCount is always filled with the length of certHandles by the Java wrapper, so the two
     * never disagree when called from this class.
     */
    private static native void setSigningCertificateAttribute(long hSignedData,int index,int hashAlgo,int includeIssuerSerial,long[] certHandles,int certCount,byte[] policies);
    
    private static native long getTimeStampHandle(long hSignedData,int index);
    
    private static native void setCompleteCertificateRefs(long hSignedData,int index,int hashAlgo,int hasIssuerSN,long[] certHandles,int certCount);
    
    private static native void addCompleteRevocationRef(long hSignedData,int index,int flag,int hashAlgo,byte[] crl,byte[] ocsp);
    
    private static native void setCertificateValues(long hSignedData,int index,long[] certHandles,int certCount);
    
    /**
     * A null crls or ocsps array is passed with a count of 0, as setRevocationValues computes the
     * counts with a null check.
     */
    private static native void setRevocationValues(long hSignedData,int index,byte[][] crls,int crlCount,byte[][] ocsps,int ocspCount);
    
    private static native void addEscTimeStamp(long hSignedData,int index,int hashAlgo,byte[] tsaUrl);
    
    private static native long verifyEscTimeStamp(long hSignedData,int index,int tsIndex,long hTsaCert);
    
    private static native void addCertCRLTimeStamp(long hSignedData,int index,int hashAlgo,byte[] tsaUrl);
    
    private static native long verifyCertCRLTimeStamp(long hSignedData,int index,int tsIndex,long hTsaCert);
    
    /**
     * tbs may be null; the overloads without a tbs argument pass null explicitly.
     */
    private static native void addArchiveTimeStampV2(long hSignedData,byte[] tbs,int index,int hashAlgo,byte[] tsaUrl);
    
    private static native long verifyArchiveTimeStampV2(long hSignedData,byte[] signedData,byte[] tbs,int index,int tsIndex,long hTsaCert);
    
    private static native void attachATSHashIndex(long hSignedData,int index,int hashAlgo);
    
    private static native void addArchiveTimeStampV3(long hSignedData,byte[] tbs,int index,int hashAlgo,byte[] tsaUrl);
    
    private static native long verifyArchiveTimeStampV3(long hSignedData,byte[] tbs,int index,int tsIndex,long hTsaCert);
    
    private static native void applySignConfig(long hSignedData);
    
    private static native long newSignedDataVerifyHandle();
    
    private static native void verifyPostCheck(long hSignedData);
    
    /**
     * Overload with only the handle returns bytes, unlike the four-argument
     * attachSignatureTimeStamp above, which returns nothing; the two public wrappers map one to
     * one onto them.
     */
    private static native byte[] attachSignatureTimeStamp(long hSignedData);
    
    private static native void setAdbeRevocationInfoArchival(long hSignedData,int index,byte[][] crls,int crlCount,byte[][] ocsps,int ocspCount);
    
    private static native void deleteUnsignedAttribute(long hSignedData,int index,byte[] attrType);
    
    /**
     * Hands a Java callback object to native code; setSignHashObject calls this without keeping
     * the object, while the setDevice overloads also store it in signHashObj.
     */
    private static native void setSignCallback(long hSignedData,ISignHash signHashObj);
    
    private static native void setGetSignCertCallback(long hSignedData,ISignedDataGetSignCert getSignCertObj);
    
    private static native void attachATSHashIndexV3(long hSignedData,int index,int hashAlgo);
    
    private static native byte[] getUnsignedAttributeEncode(long hSignedData,int index,int attrIndex);
    
    private static native byte[][] getCertificateSet(long hSignedData);
    
    private static native byte[][] getRevocationInfoChoices(long hSignedData);
    
    /**
     * Returns a raw handle that getCertVerifyObject wraps in CertVerify, freeing it if any later
     * step throws.
     */
    private static native long getCertVerifyObject(long hSignedData,int index);
    
    private static native long verifyArchiveTimeStampV3ByHashValue(long hSignedData,byte[] hashValue,int index,int tsIndex,long hTsaCert);
    
    private static native void addArchiveTimeStampV3ByHashValue(long hSignedData,byte[] hashValue,int index,int hashAlgo,byte[] tsaUrl);
    
    private static native int getArchiveTimeStampV3HashAlgo(long hSignedData,int index,int tsIndex);
    
    /**
     * Per-instance logger; the static factory newSignedDataVerifyObject cannot use it and obtains
     * its own.
     */
    private final Logger logger=LoggerFactory.getLogger(SignedData.class);

    /**
     * Public entry point for a new object; sign is forwarded to newSignedData, and a returned
     * handle of 0 becomes a PkiException, so a constructed object starts with a nonzero handle.
     */
    public SignedData(boolean sign) throws PkiException {
        logger.debug("Enter SignedData(boolean sign),sign={}",new Boolean(sign));
        hSignedData = newSignedData(sign);

        if (hSignedData == 0) {
            throw new PkiException("New SignedData Fail");
        }
        logger.debug("Leave SignedData(boolean sign),hSignedData={}",new Long(hSignedData));
    }
    
    /**
     * Adopts an existing native handle without checking it; the new object becomes responsible for
     * releasing it through free(). Used by newSignedDataVerifyObject.
     */
    SignedData(long hSignedData){
    	this.hSignedData=hSignedData;
    }

    @Override
    public void free() {
        logger.debug("Enter free()");

        if (hSignedData != 0) {
            logger.debug("hSignedData={}",new Long(hSignedData));
            freeSignedData(hSignedData);
            hSignedData = 0;
        }
        if (keypair != null){
            keypair.free();
            keypair = null;
        }
        if (device != null) {
            device.free();
            device = null;
        }
        if(signHashObj instanceof Freeable){
        	((Freeable)signHashObj).free();
        	signHashObj=null;
        }
        
        logger.debug("Leave free()");
    }

    /**
     * Registers the device handle with the native object before any bookkeeping, so if the native
     * call throws, the previously kept duplicate stays in place. Only a device that reports
     * isInPool() is duplicated and kept; the old duplicate is freed first so at most one is held.
     * A non-pooled device is registered but not retained here.
     */
    public void setDevice(Device device) throws PkiException {
        logger.debug("Enter setDevice(Device device),hSignedData={}",new Long(hSignedData));
        if(device!=null)
        	device.log(logger,true);
        setDevice(hSignedData, device.hDevice);
        if (device.isInPool()) {
            if (this.device != null){
                this.device.free();
            }
            this.device = device.dup();
        }
        logger.debug("Leave setDevice(Device device),hDevice={}",new Long(device.hDevice));
    }
    
    /**
     * Device instances are routed to the Device overload. Otherwise the device supplies a
     * sign-hash object, which is registered before the old one is released: if registration fails,
     * only the new object is freed and the exception is rethrown, leaving the old object and field
     * as they were. On success the previous object is freed, if Freeable, and replaced.
     */
    public void setDevice(GeneralDevice device) throws PkiException{
    	if(device instanceof Device){
    		setDevice((Device)device);
    		return;
    	}
    	ISignHash signHashObj=device.getSignHashObject();
    	try{
    		setSignHashObject(signHashObj);
    	}catch(PkiException e){
    		if(signHashObj instanceof Freeable){
    			((Freeable)signHashObj).free();
    		}
    		throw e;
    	}
        if(this.signHashObj instanceof Freeable){
        	((Freeable)this.signHashObj).free();
        }
        this.signHashObj=signHashObj;
    }

    /**
     * An empty list is rejected before any object is created. The devices are combined into one
     * SignFromDeviceList callback, which then follows the same register-first, release-old-after
     * protocol as the GeneralDevice overload.
     */
    public void setDevice(List<GeneralDevice> devices) throws PkiException{
    	if(devices.size()==0)
    		throw new PkiException("no device");
    	ISignHash signHashObj=new SignFromDeviceList(devices);
    	try{
    		setSignHashObject(signHashObj);
    	}catch(PkiException e){
    		if(signHashObj instanceof Freeable){
    			((Freeable)signHashObj).free();
    		}
    		throw e;
    	}
        if(this.signHashObj instanceof Freeable){
        	((Freeable)this.signHashObj).free();
        }
        this.signHashObj=signHashObj;
    }
    
    /**
     * Passes a null password to the two-argument overload, which does the native registration and
     * the pooled-keypair bookkeeping; the same keypair check then runs again here, so the
     * duplicate kept afterwards is the one taken last.
     */
    public void setSignCertificate(Certificate cert) throws PkiException {
        logger.debug("Enter setSignCertificate(Certificate cert),hSignedData={}",new Long(hSignedData));

        setSignCertificate(cert, null);
        if (cert.keypair != null && cert.keypair.isInPool()) {
            if (keypair != null){
                keypair.free();
            }
            keypair = cert.keypair.dup();
        }
        logger.debug("Leave setSignCertificate(Certificate cert)");
    }

    /**
     * A non-null password is encoded as UTF-8 before the native call, for example "abc" becomes
     * the three bytes 0x61 0x62 0x63; a null password stays null. After registration, a pooled
     * keypair of the certificate is duplicated and kept, freeing any earlier duplicate first.
     */
    public void setSignCertificate(Certificate cert, String pwd)
            throws PkiException {
        logger.debug("Enter setSignCertificate(Certificate cert,String pwd),hSignedData={}",new Long(hSignedData));
        if (cert != null)
            cert.log(logger);

        byte[] oct = null;
        if (pwd != null){
            try {
				oct = pwd.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("UTF-8编码出错");
			}
        }
        setSignCertificate(hSignedData, cert.hCert, oct);
        if (cert.keypair != null && cert.keypair.isInPool()) {
            if (keypair != null){
                keypair.free();
            }
            keypair = cert.keypair.dup();
        }
        logger.debug("Leave setSignCertificate(Certificate cert,String pwd)");
    }

    /**
     * Returns null in two cases: when the native side reports handle 0 for this signer index, and
     * when wrapping the handle in a Certificate throws, which is logged as a warning. Callers
     * therefore cannot tell an absent certificate from a failed wrap by the return value.
     */
    public Certificate getSignCertificate(int index) throws PkiException {
    	
        logger.debug("Enter getSignCertificate(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        long hCert = getSignCertificate(hSignedData, index);
        if (hCert == 0){
        	logger.debug("Leave getSignCertificate(int index),return null");
            return null;
        }
        try {
        	Certificate cert=new Certificate(hCert);
        	logger.debug("Leave getSignCertificate(int index)");
        	if(cert!=null)
        		cert.log(logger);
            return cert;
        } catch (Exception e) {
            logger.warn("getSignCertificate(int index) catch exception",e);
            logger.debug("Leave getSignCertificate(int index),return null");
            return null;
        }
    }

    /**
     * Per-signer setting: index chooses which signer's SIGN_ALGO attribute receives algo,
     * unchanged.
     */
    public void setSignAlgorithm(int index, int algo) throws PkiException {
    	logger.debug("Enter setSignAlgorithm(int index,int algo),hSignedData={},index={},algo={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(algo)});
        setIntegerAttribute(hSignedData, SIGN_ALGO, index, algo);
        logger.debug("Leave setSignAlgorithm(int index,int algo)");
    }

    public int getSignAlgorithm(int index) throws PkiException {
    	logger.debug("Enter getSignAlgorithm(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        int algo = getIntegerAttribute(hSignedData, SIGN_ALGO, index);
        logger.debug("Leave getSignAlgorithm(int index), return {}",new Integer(algo));
        return algo;
    }

    /**
     * Reads the per-signer HASH_ALGO attribute; there is no matching setter in this class.
     */
    public int getHashAlgorithm(int index) throws PkiException {
    	logger.debug("Enter getHashAlgorithm(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        int algo = getIntegerAttribute(hSignedData, HASH_ALGO, index);
        logger.debug("Leave getHashAlgorithm(int index), return {}",new Integer(algo));
        return algo;
    }
    
    /**
     * Uses index -1 because the count belongs to the whole object, not to a signer; the result
     * bounds the signer indexes used by the per-signer methods.
     */
    public int getSignerCount() throws PkiException {
    	logger.debug("Enter getSignerCount(),hSignedData={}",new Long(hSignedData));
        int count = getIntegerAttribute(hSignedData, SIGNER_COUNT, -1);
        logger.debug("Leave getSignerCount(),return {}",new Integer(count));
        return count;
    }

    /**
     * Booleans are stored as 1 or 0; isDetached reads the same attribute back and treats any
     * nonzero value as true.
     */
    public void setDetached(boolean value) throws PkiException {
    	logger.debug("Enter setDetached(boolean value),hSignedData={},valie={}",new Long(hSignedData),new Boolean(value));
        setIntegerAttribute(hSignedData, DETACHED, -1, value ? 1 : 0);
        logger.debug("Leave setDetached(boolean value)");
    }

    public boolean isDetached() throws PkiException {
    	logger.debug("Enter isDetached(),hSignedData={}",new Long(hSignedData));
        int value = getIntegerAttribute(hSignedData, DETACHED, -1);
        if (value != 0){
        	logger.debug("Leave isDetached(),return true");
            return true;
        }
        logger.debug("Leave isDetached(),return false");
        return false;
    }

    /**
     * Per-signer flag stored as 1 or 0; the matching getter treats any nonzero value as true.
     */
    public void setUseSigningTime(int index, boolean value) throws PkiException {
    	logger.debug("Enter setUseSigningTime(int index,boolean value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),new Boolean(value)});
        setIntegerAttribute(hSignedData, USE_SIGNINGTIME, index, value ? 1 : 0);
        logger.debug("Leave setUseSigningTime(int index,boolean value)");
    }

    public boolean isUseSigningTime(int index) {
    	logger.debug("Enter isUseSigningTime(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        int value = getIntegerAttribute(hSignedData, USE_SIGNINGTIME, index);

        if (value != 0){
        	logger.debug("Leave isUseSigningTime(int index),return true");
            return true;
        }
        logger.debug("Leave isUseSigningTime(int index),return false");
        return false;
    }

    public void setUseSubjectKeyId(int index, boolean value) throws PkiException {
    	logger.debug("Enter setUseSubjectKeyId(int index,boolean value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),new Boolean(value)});
        setIntegerAttribute(hSignedData, USE_KEYID, index, value ? 1 : 0);
        logger.debug("Leave setUseSubjectKeyId(int index,boolean value)");
    }

    public boolean isUseSubjectKeyId(int index) {
    	logger.debug("Enter isUseSubjectKeyId(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        int value = getIntegerAttribute(hSignedData, USE_KEYID, index);

        if (value != 0){
        	logger.debug("Leave isUseSubjectKeyId(int index) return true");
            return true;
        }
        logger.debug("Leave isUseSubjectKeyId(int index) return false");
        return false;
    }

    /**
     * Whole-object option (index -1); one of the INCLUDE_CERT_OPTION_* values 1..4 is expected,
     * but any int is forwarded.
     */
    public void setIncludeCertOption(int value) throws PkiException {
    	logger.debug("Enter setIncludeCertOption(int value),hSignedData={},value={}",new Long(hSignedData),new Integer(value));
        setIntegerAttribute(hSignedData, INCLUDE_CERT_OPTION, -1, value);
        logger.debug("Leave setIncludeCertOption(int value)");
    }

    /**
     * Whole-object flag stored as 1 for true and 0 for false; there is no getter for it in this
     * class.
     */
    public void keepTbs(boolean value) throws PkiException {
    	logger.debug("Enter keepTbs(boolean value),hSignedData={},value={}",new Long(hSignedData),new Boolean(value));
        setIntegerAttribute(hSignedData, KEEP_TBS, -1, value ? 1 : 0);
        logger.debug("Leave keepTbs(boolean value)");
    }
    
    /**
     * Whole-object flag; isUsePKCS7 reads it back and treats any nonzero value as true.
     */
    public void setUsePKCS7(boolean value) throws PkiException{
    	logger.debug("Enter setUsePKCS7(boolean value),hSignedData={},value={}",new Long(hSignedData),new Boolean(value));
    	setIntegerAttribute(hSignedData, USE_PKCS7, -1, value?1:0);
    	logger.debug("Leave setUsePKCS7(boolean value)");
    }
    
    public boolean isUsePKCS7() throws PkiException{
    	logger.debug("Enter isUsePKCS7(),hSignedData={}",new Long(hSignedData));
    	int value=getIntegerAttribute(hSignedData, USE_PKCS7, -1);
    	if(value!=0){
    		logger.debug("Leave isUsePKCS7() return true");
    		return true;
    	}
    	logger.debug("Leave isUsePKCS7() return false");
    	return false;
    }

    /**
     * Per-signer flag; setSigningCertificateV2HashAlgorithm below sets the hash algorithm for the
     * same signer index under a separate attribute id.
     */
    public void setUseSigningCertificate(int index, boolean value) throws PkiException {
    	logger.debug("Enter setUseSigningCertificate(int index,boolean value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),new Boolean(value)});

        setIntegerAttribute(hSignedData, USE_SIGNINGCERT, index, value ? 1 : 0);
        logger.debug("Leave setUseSigningCertificate(int index,boolean value)");
    }

    public boolean isUseSigningCertificate(int index) throws PkiException {
    	logger.debug("Enter isUseSigningCertificate(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        int value = getIntegerAttribute(hSignedData, USE_SIGNINGCERT, index);
        if (value != 0){
        	logger.debug("Leave isUseSigningCertificate(int index),return true)");
            return true;
        }
        logger.debug("Leave isUseSigningCertificate(int index),return false)");
        return false;
    }
    
    public void setSigningCertificateV2HashAlgorithm(int index,int algo) throws PkiException{
    	logger.debug("Enter setSigningCertificateV2HashAlgorithm(int index,int algo),hSignedData={},index={},algo={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(algo)});
    	setIntegerAttribute(hSignedData, SIGNINGCERTV2_HASH_ALGO, index, algo);
    	logger.debug("Leave setSigningCertificateV2HashAlgorithm(int index,int algo)");
    }
    
    public int getSigningCertificateV2HashAlgorithm(int index) throws PkiException{
    	logger.debug("Enter getSigningCertificateV2HashAlgorithm(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int algo=getIntegerAttribute(hSignedData, SIGNINGCERTV2_HASH_ALGO, index);
    	logger.debug("Leave getSigningCertificateV2HashAlgorithm(int index),return {}",new Integer(algo));
    	return algo;
    }
    
    /**
     * The native string attribute is returned as bytes and decoded into a Date by
     * Util.UTCTimeDecode, the same decoder used for timestamp times and revocation times in this
     * class.
     */
    public Date getSigningTime(int index) throws PkiException{
    	logger.debug("Enter getSigningTime(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	Date signTime=Util.UTCTimeDecode(getStringAttribute(hSignedData, SIGNINGTIME, index));
    	logger.debug("Leave getSigningTime(int index),return {}",signTime);
    	return signTime;
    }

    /**
     * Whole-object string attribute. Because the catch takes any Exception, a null oid raises
     * NullPointerException inside the try and leaves as the same PkiException used for an encoding
     * failure.
     */
    public void setContentOid(String oid) throws PkiException {
    	logger.debug("Enter setContentOid(String oid),hSignedData={},oid={}",new Long(hSignedData),oid);
        byte[] octs ;
		try {
			octs = oid.getBytes("UTF-8");
		} catch (Exception e) {
			throw new PkiException("UTF-8编码出错");
		}
        setStringAttribute(hSignedData, CONTENT_OID, -1, octs);
        logger.debug("Leave setContentOid(String oid)");
    }

    /**
     * Returns the stored oid decoded from UTF-8 bytes; decoding errors become PkiException after
     * being logged.
     */
    public String getContentOid() throws PkiException {
    	logger.debug("Enter getContentOid(),hSignedData={}",new Long(hSignedData));
		try {
			byte[] octs = getStringAttribute(hSignedData, CONTENT_OID, -1);
			String oid=new String(octs,"UTF-8");
			logger.debug("Leave getContentOid(),return {}",oid);
	        return oid;
		} catch (UnsupportedEncodingException e) {
			logger.error("getContentOid() throw exception",e);
			logger.debug("Leave getContentOid(),Fail");
			throw new PkiException("UTF-8编码出错");
		}
    }

    /**
     * Whole-object flag (index -1) stored as 1 or 0; no getter exists for it here.
     */
    public void setVerifyValidity(boolean value) throws PkiException {
    	logger.debug("Enter setVerifyValidity(boolean value),hSignedData={},value={}",new Long(hSignedData),new Boolean(value));
        setIntegerAttribute(hSignedData, VERIFY_VALIDITY, -1, value ? 1 : 0);
        logger.debug("Leave setVerifyValidity(boolean value)");
    }

    /**
     * Adds the certificate's native handle to the object's certificate set; the Java Certificate
     * object itself is not retained by this class.
     */
    public void addCertificate(Certificate cert) throws PkiException {
    	logger.debug("Enter addCertificate(Certificate cert),hSignedData={}",new Long(hSignedData));
        if (cert != null)
            cert.log(logger);

        addCert(hSignedData, cert.hCert);
        logger.debug("Leave addCertificate(Certificate cert)");
    }

    /**
     * Signing calls share one pattern: the native call runs first, and only if it returns normally
     * are the kept keypair and device refreshed with updateTime(). A thrown exception skips the
     * refresh.
     */
    public byte[] coSign() throws PkiException {
        logger.debug("Enter coSign(),hSignedData={}",new Long(hSignedData));

        byte[] sign = coSign(hSignedData);
        if (keypair != null){
            keypair.updateTime();
        }
        if (device != null){
            device.updateTime();
        }
        logger.debug("Leave coSign()");
        return sign;
    }

    /**
     * Convenience overload covering the whole array, so a null tbs fails with NullPointerException
     * on tbs.length before any native call.
     */
    public byte[] sign(byte[] tbs) throws PkiException {
        return sign(tbs, 0, tbs.length);
    }

    public byte[] sign(byte[] tbs, int offset, int length) throws PkiException {
        logger.debug("Enter sign(byte[] tbs,int offset,int length),hSignedData={},offset={},length={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(length)});

        byte[] signature = sign(hSignedData, tbs, offset, length);
        if (keypair != null){
            keypair.updateTime();
        }
        if (device != null){
            device.updateTime();
        }
        logger.debug("Leave sign(byte[] tbs,int offset,int length)");
        return signature;
    }

    public byte[] signWithTimeStamp(byte[] tbs, String tsaName)
            throws PkiException {
        return signWithTimeStamp(tbs, 0, tbs.length, tsaName);
    }

    /**
     * tsaName is converted to UTF-8 bytes before signing; a null tsaName throws
     * NullPointerException here, since only UnsupportedEncodingException is caught.
     */
    public byte[] signWithTimeStamp(byte[] tbs, int offset, int length,
            String tsaName) throws PkiException {
    	logger.debug("Enter signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName),hSignedData={},offset={},length={},tsaName={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(length),tsaName});

        byte[] octs;
		try {
			octs = tsaName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8编码出错");
		}
        byte[] signature = signWithTimeStamp(hSignedData, tbs, offset, length,
                octs);
        if (keypair != null){
            keypair.updateTime();
        }
        if (device != null){
            device.updateTime();
        }
        logger.debug("Leave signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName)");
        return signature;
    }

    /**
     * First step of stepwise signing; unlike signFinal it does not refresh the keypair or device.
     */
    public byte[] signInit() throws PkiException {
    	logger.debug("Enter signInit(),hSignedData={}",new Long(hSignedData));
        byte[] signature = signInit(hSignedData);
        logger.debug("Leave signInit()");
        return signature;
    }

    public byte[] signUpdate(byte[] tbs) throws PkiException {
        return signUpdate(tbs, 0, tbs.length);
    }

    /**
     * Can be called repeatedly between signInit and signFinal; each call forwards one slice of the
     * data and returns the bytes the native step produced.
     */
    public byte[] signUpdate(byte[] tbs, int offset, int length)throws PkiException {
    	logger.debug("Enter signUpdate(byte[] tbs,int offset,int length),hSignedData={},offset={},length={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(length)});
        byte[] signature = signUpdate(hSignedData, tbs, offset, length);
        logger.debug("Leave signUpdate(byte[] tbs,int offset,int length)");
        return signature;
    }

    /**
     * Ends stepwise signing and, on success, refreshes the kept keypair and device like the
     * one-shot sign does.
     */
    public byte[] signFinal() throws PkiException {
    	logger.debug("Enter signFinal(),hSignedData={}",new Long(hSignedData));
        byte[] signature = signFinal(hSignedData);
        if (keypair != null){
            keypair.updateTime();
        }
        if (device != null){
            device.updateTime();
        }
        logger.debug("Leave signFinal()");
        return signature;
    }

    /**
     * Alternative last step to signFinal that also sends the UTF-8 encoded tsaName; a null tsaName
     * throws NullPointerException before the native call.
     */
    public byte[] signWithTimeStampFinal(String tsaName) throws PkiException {
    	logger.debug("Enter signWithTimeStampFinal(String tsaName),hSignedData={},tsaName={}",new Long(hSignedData),tsaName);

        byte[] octs;
		try {
			octs = tsaName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8编码出错");
		}
        byte[] signature = signWithTimeStampFinal(hSignedData, octs);
        if (keypair != null){
            keypair.updateTime();
        }
        if (device != null){
            device.updateTime();
        }
        logger.debug("Leave signWithTimeStampFinal(String tsaName)");
        return signature;
    }

    /**
     * Attached verification: the signature bytes go in and the native call returns a byte array,
     * so an invalid signature is reported by whatever the native side throws rather than by a
     * boolean.
     */
    public byte[] verify(byte[] signature) throws PkiException {
        return verify(signature, 0, signature.length);
    }

    public byte[] verify(byte[] signature, int offset, int length)
            throws PkiException {
    	logger.debug("Enter verify(byte[] signature,int offset,int length),hSignedData={},offset={},length={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(length)});
        byte[] tbs = verify(hSignedData, signature, offset, length);
        logger.debug("Leave verify(byte[] signature,int offset,int length)");
        return tbs;
    }

    /**
     * Starts stepwise attached verification; verifyUpdate and verifyFinal must follow on this same
     * object.
     */
    public void verifyInit() throws PkiException {
    	logger.debug("Enter verifyInit(),hSignedData={}",new Long(hSignedData));

        verifyInit(hSignedData);
        logger.debug("Leave verifyInit()");
    }

    public byte[] verifyUpdate(byte[] signature) throws PkiException {
        return verifyUpdate(signature, 0, signature.length);
    }

    /**
     * Feeds one slice of the signature; the returned bytes come from the native step and are
     * passed back unchanged.
     */
    public byte[] verifyUpdate(byte[] signature, int offset, int length)
            throws PkiException {
    	logger.debug("Enter verifyUpdate(byte[] signature,int offset,int length),hSignedData={},offset={},length={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(length)});
        byte[] tbs = verifyUpdate(hSignedData, signature, offset, length);
        logger.debug("Leave verifyUpdate(byte[] signature,int offset,int length)");
        return tbs;
    }

    public void verifyFinal() throws PkiException {
    	logger.debug("Enter verifyFinal(),hSignedData={}",new Long(hSignedData));

        verifyFinal(hSignedData);
        logger.debug("Leave verifyFinal()");
    }

    /**
     * Detached verification takes the signed content and the signature separately and returns the
     * native boolean result.
     */
    public boolean detachedVerify(byte[] tbs, byte[] signature)
            throws PkiException {
        return detachedVerify(tbs, 0, tbs.length, signature);
    }

    public boolean detachedVerify(byte[] tbs, int offset, int length,
            byte[] signature) throws PkiException {
    	logger.debug("Enter detachedVerify(byte[] tbs,int offset,int length,byte[] signature),hSignedData={},offset={},length={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(length)});

        boolean b=detachedVerify(hSignedData, tbs, offset, length, signature);
        logger.debug("Leave detachedVerify(byte[] tbs,int offset,int length,byte[] signature)");
        return b;
    }

    public void detachedVerifyInit(byte[] signature) throws PkiException {
        detachedVerifyInit(signature, 0, signature.length);
    }

    /**
     * The whole signature is given here, before any content; detachedVerifyUpdate then supplies
     * the content in slices.
     */
    public void detachedVerifyInit(byte[] signature, int offset, int length)
            throws PkiException {
    	logger.debug("Enter detachedVerifyInit(byte[] signature,int offset,int length),hSignedData={},offset={},length={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(length)});

        detachedVerifyInit(hSignedData, signature, offset, length);
        logger.debug("Leave detachedVerifyInit(byte[] signature,int offset,int length)");
    }

    public void detachedVerifyUpdate(byte[] tbs) throws PkiException {
        detachedVerifyUpdate(tbs, 0, tbs.length);
    }

    public void detachedVerifyUpdate(byte[] tbs, int offset, int length)
            throws PkiException {
    	logger.debug("Enter detachedVerifyUpdate(byte[] tbs,int offset,int length),hSignedData={},offset={},length={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(length)});

        detachedVerifyUpdate(hSignedData, tbs, offset, length);
        logger.debug("Leave detachedVerifyUpdate(byte[] tbs,int offset,int length)");
    }

    /**
     * Completes stepwise detached verification; it returns nothing, so a failed check surfaces
     * only as an exception from the native call.
     */
    public void detachedVerifyFinal() throws PkiException {
    	logger.debug("Enter detachedVerifyFinal(),hSignedData={}",new Long(hSignedData));

        detachedVerifyFinal(hSignedData);
        logger.debug("Leave detachedVerifyFinal()");
    }
    
    /**
     * Checks the signer at index against a caller-supplied hash. The log arguments are evaluated
     * even when debug logging is off, so a null hashValue throws NullPointerException at
     * hashValue.length before the native call.
     */
    public boolean detachedVerifyHash(int index,byte[] hashValue){
    	logger.debug("Enter detachedVerifyHash(int index,byte[] hashValue),hSignedData={},index={},hashLen={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashValue.length)});
    	boolean b=detachedVerifyHash(hSignedData, index, hashValue);
    	logger.debug("Leave detachedVerifyHash(int index,byte[] hashValue),return {}",new Boolean(b));
    	return b;
    }

    /**
     * Turns every exception from the attribute read into false, so a bad index and a signer
     * without a timestamp look the same to the caller.
     */
    public boolean hasTimeStamp(int index) {
    	logger.debug("Enter boolean hasTimeStamp(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        try {
            int value = getIntegerAttribute(hSignedData, HAS_TSATIME, index);
            if (value != 0){
            	logger.debug("Leave boolean hasTimeStamp(int index),return true");
                return true;
            }
            logger.debug("Leave boolean hasTimeStamp(int index),return false");
            return false;
        } catch (Exception e) {
            logger.warn("boolean hasTimeStamp(int index) catch exception",e);
            logger.debug("Leave boolean hasTimeStamp(int index),return false");
            return false;
        }
    }

    /**
     * A null tsaCert is sent as handle 0; otherwise the certificate is logged and its handle
     * passed. The one-argument overload below always takes the null path.
     */
    public boolean verifyTimeStamp(int index, Certificate tsaCert)
            throws PkiException {
    	logger.debug("Enter verifyTimeStamp(int index,Certificate tsaCert),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        boolean b;
        if (tsaCert == null)
            b = verifyWithTimeStamp(hSignedData, index, 0);
        else {
        	tsaCert.log(logger);
            b = verifyWithTimeStamp(hSignedData, index, tsaCert.hCert);
        }
        logger.debug("Leave verifyTimeStamp(int index,Certificate tsaCert),return {}",new Boolean(b));
        return b;
    }

    public boolean verifyTimeStamp(int index) throws PkiException {
        return verifyTimeStamp(index, null);
    }

    /**
     * The serial number is delivered as bytes and decoded as UTF-8 text.
     */
    public String getTimeStampSerialNumber(int index) throws PkiException {
    	
    	logger.debug("Enter getTimeStampSerialNumber(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        byte[] sn = getStringAttribute(hSignedData, TIMESTAMP_SERIAL_NUMBER,
                index);
        String snStr;
		try {
			snStr = new String(sn,"UTF-8");
			logger.debug("Leave getTimeStampSerialNumber(int index),return {}",snStr);
	        return snStr;
		} catch (UnsupportedEncodingException e) {
			logger.error("getTimeStampSerialNumber(int index) throw exception",e);
			throw new PkiException("SerialNumber格式错误");
		}
    }

    /**
     * Decodes the TSATIME string attribute of the given signer with Util.UTCTimeDecode, as
     * getSigningTime does for the signing time.
     */
    public Date getTimeStampTime(int index) throws PkiException {
        logger.debug("Enter getTimeStampTime(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        Date timestamp=Util.UTCTimeDecode(getStringAttribute(hSignedData, TSATIME, index));
        logger.debug("Leave getTimeStampTime(int index),return {}",timestamp);
        return timestamp;
    }

    public String getTimeStampPolicy(int index) throws PkiException {
    	logger.debug("Enter getTimeStampPolicy(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        byte[] policy = getStringAttribute(hSignedData, TIMESTAMP_POLICY,
                index);
        String str=null;
		try {
			str = new String(policy,"UTF-8");
			logger.debug("Leave getTimeStampPolicy(int index),return {}",str);
	        return str;
		} catch (UnsupportedEncodingException e) {
			logger.error("getTimeStampPolicy(int index) catch exception",e);
			throw new PkiException("Policy格式错误");
		}        
    }

    /**
     * Per-signer integer read of the timestamp's hash algorithm, returned unchanged.
     */
    public int getTimeStampHashAlgorithm(int index) throws PkiException {
    	logger.debug("Enter getTimeStampHashAlgorithm(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        int algo = getIntegerAttribute(hSignedData, TIMESTAMP_HASH_ALGO, index);
        logger.debug("Leave getTimeStampHashAlgorithm(int index),return {}",new Integer(algo));
        return algo;
    }

    /**
     * Returns null when the native side reports handle 0 or when Certificate construction throws
     * PkiException; the latter is logged as a warning.
     */
    public Certificate getTimeStampTsaCert(int index) {
    	logger.debug("Enter getTimeStampTsaCert(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        long hCert = getTimeStampTsaCert(hSignedData, index);

        if (hCert == 0){
        	logger.debug("Leave getTimeStampTsaCert(int index) return null");
            return null;
        }

        try {
            Certificate cert=new Certificate(hCert);
            logger.debug("Leave getTimeStampTsaCert(int index)");
        	if(cert!=null)
        		cert.log(logger);
            return cert;
        } catch (PkiException e2) {
            logger.warn("getTimeStampTsaCert(int index) catch exception",e2);
            logger.debug("Leave getTimeStampTsaCert(int index) return null");
            return null;
        }
    }

    /**
     * index picks the signer to countersign. A null cert becomes handle 0 and a null pwd stays
     * null; otherwise pwd becomes UTF-8 bytes. On success the kept keypair and device are
     * refreshed like the other signing calls.
     */
    public byte[] countersign(int index, int algo, Certificate cert, String pwd)
            throws PkiException {
    	logger.debug("Enter countersign(int index,int algo,Certificate cert,String pwd),hSignedData={},index={},algo={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(algo)});

        long hCert;
        if (cert == null){
            hCert = 0;
        }else{
            cert.log(logger);
            hCert = cert.hCert;
        }
            

        byte[] octs;
        if(pwd==null)
        	octs=null;
        else
			try {
				octs = pwd.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("countersign(int index,int algo,Certificate cert,String pwd) throw exception",e);
				throw new PkiException("UTF-8编码出错");
			}

        byte[] signature = countersign(hSignedData, index, algo, hCert, octs);
        if (keypair != null){
            keypair.updateTime();
        }
        if (device != null){
            device.updateTime();
        }
        logger.debug("Leave countersign(int index,int algo,Certificate cert,String pwd)");
        return signature;
    }

    /**
     * Number of countersignatures under signer index; it bounds countersignIndex for
     * verifyCountersign and getCountersignCert.
     */
    public int getCountersignCount(int index) throws PkiException {
        logger.debug("Enter getCountersignCount(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        int count = getIntegerAttribute(hSignedData, COUNTERSIGNATURE_COUNT,
                index);
        logger.debug("Leave getCountersignCount(int index),return {}",new Integer(count));
        return count;
    }

    /**
     * A null cert is passed as handle 0; the two-argument overload below always uses that path.
     */
    public boolean verifyCountersign(int index, int countersignIndex,
            Certificate cert) throws PkiException {
    	logger.debug("Enter verifyCountersign(int index,int countersignIndex,Certificate cert),hSignedData={},index={},countersignIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(countersignIndex)});

        boolean b;
        if (cert == null)
            b = verifyCountersign(hSignedData, index, countersignIndex, 0);
        else{
        	cert.log(logger);
            b = verifyCountersign(hSignedData, index, countersignIndex,
                    cert.hCert);
        }
        logger.debug("Leave verifyCountersign(int index,int countersignIndex,Certificate cert)");
        return b;
    }

    public boolean verifyCountersign(int index, int countersignIndex)
            throws PkiException {
        return verifyCountersign(index, countersignIndex, null);
    }

    /**
     * Returns null both for handle 0 and when Certificate construction throws PkiException.
     */
    public Certificate getCountersignCert(int index, int countersignIndex) {
        logger.debug("Enter getCountersignCert(int index,int countersignIndex),hSignedData={},index={},countersignIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(countersignIndex)});

        long hCert = getCountersignCert(hSignedData, index, countersignIndex);
        
        if (hCert == 0){
        	logger.debug("Leave getCountersignCert(int index,int countersignIndex),return null");
            return null;
        }

        try {
        	Certificate cert=new Certificate(hCert);
        	logger.debug("Leave getCountersignCert(int index,int countersignIndex)");
        	
        	if(cert!=null)
        		cert.log(logger);
            return cert;
        } catch (PkiException e2) {
        	logger.warn("getCountersignCert(int index,int countersignIndex) catch exception",e2);
        	logger.debug("Leave getCountersignCert(int index,int countersignIndex),return null");
            return null;
        }
    }

    /**
     * Writes 0 into the whole-object HAS_CONTENT_INFO attribute; nothing in this class writes 1
     * back except the public setIntegerAttribute with the raw id.
     */
    public void setNoContentInfo() throws PkiException {
    	logger.debug("Enter setNoContentInfo(),hSignedData={}",new Long(hSignedData));
        setIntegerAttribute(hSignedData, HAS_CONTENT_INFO, -1, 0);
        logger.debug("Leave setNoContentInfo()");
    }

    /**
     * Any nonzero value counts as having content info.
     */
    public boolean isContentInfo() throws PkiException {
    	logger.debug("Enter isContentInfo(),hSignedData={}",new Long(hSignedData));
        int value = getIntegerAttribute(hSignedData, HAS_CONTENT_INFO, -1);
        boolean b= value != 0;
        logger.debug("Leave isContentInfo(),return {}",new Boolean(b));
        return b;
    }

    /**
     * Public access to the generic getter. Because the id constants are private, callers outside
     * this class must pass raw numbers; this class uses it directly in getCertVerifyObject.
     */
    public int getIntegerAttribute(int attrId, int index) throws PkiException {
    	logger.debug("Enter getIntegerAttribute(int atrrId,int index),hSignedData={},attrId={},index={}",new Object[]{new Long(hSignedData),new Integer(attrId),new Integer(index)});
        int value = getIntegerAttribute(hSignedData, attrId, index);
        logger.debug("Leave getIntegerAttribute(int atrrId,int index),return {}",new Integer(value));
        return value;
    }

    /**
     * Decodes the native bytes as UTF-8. The named string getters further down (content hints,
     * signer location and the like) all go through this method.
     */
    public String getStringAttribute(int attrId, int index)
            throws PkiException {
    	logger.debug("Enter getStringAttribute(int atrrId,int index),hSignedData={},attrId={},index={}",new Object[]{new Long(hSignedData),new Integer(attrId),new Integer(index)});
        byte[] value = getStringAttribute(hSignedData, attrId, index);
        String str;
		try {
			str = new String(value,"UTF-8");
			logger.debug("Leave getIntegerAttribute(int atrrId,int index),return {}",str);
	        return str;
		} catch (UnsupportedEncodingException e) {
			logger.error("getIntegerAttribute(int atrrId,int index) throw exception",e);
			logger.debug("Leave getIntegerAttribute(int atrrId,int index),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
    }

    /**
     * Public generic setter; no range check on attrId, index or value is done before the native
     * call.
     */
    public void setIntegerAttribute(int attrId, int index, int value)
            throws PkiException {
    	logger.debug("Enter setIntegerAttribute(int atrrId,int index,int value),hSignedData={},attrId={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(attrId),new Integer(index),new Integer(value)});

        setIntegerAttribute(hSignedData, attrId, index, value);
        logger.debug("Leave setIntegerAttribute(int atrrId,int index,int value)");
    }

    /**
     * Encodes value as UTF-8; a null value throws NullPointerException from getBytes, since only
     * UnsupportedEncodingException is caught.
     */
    public void setStringAttribute(int attrId, int index, String value)
            throws PkiException {
    	logger.debug("Enter setStringAttribute(int atrrId,int index,String value),hSignedData={},attrId={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(attrId),new Integer(index),value});

        byte[] octs;
		try {
			octs = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setStringAttribute(int atrrId,int index,String value) throw exception",e);
			logger.debug("Leave setStringAttribute(int atrrId,int index,String value),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
        setStringAttribute(hSignedData, attrId, index, octs);
        logger.debug("Leave setStringAttribute(int atrrId,int index,String value)");
    }

    /**
     * The attribute type travels as UTF-8 bytes and the value as raw bytes. value.length is read
     * for the log message, so a null value fails before the native call.
     */
    public void addSignedAttribute(int index, String type, byte[] value)
            throws PkiException {
    	logger.debug("Enter addSignedAttribute(int index,String type,byte[] value),hSignedData={},index={},type={},value Length={}",new Object[]{new Long(hSignedData),new Integer(index),type,value.length});

        byte[] typeOcts;
		try {
			typeOcts = type.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("addSignedAttribute(int index,String type,byte[] value) throw exception",e);
			logger.debug("Leave addSignedAttribute(int index,String type,byte[] value),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
        addSignedAttribute(hSignedData, index, typeOcts, value);
        logger.debug("Leave addSignedAttribute(int index,String type,byte[] value)");
    }

    /**
     * Same conversion as addSignedAttribute, but the pair goes into the unsigned attribute set of
     * signer index.
     */
    public void addUnsignedAttribute(int index, String type, byte[] value)
            throws PkiException {
    	logger.debug("Enter addUnsignedAttribute(int index,String type,byte[] value),hSignedData={},index={},type={},value Length={}",new Object[]{new Long(hSignedData),new Integer(index),type,value.length});
        byte[] typeOcts;
		try {
			typeOcts = type.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("addUnsignedAttribute(int index,String type,byte[] value) throw exception",e);
			logger.debug("Leave addUnsignedAttribute(int index,String type,byte[] value),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
        addUnsignedAttribute(hSignedData, index, typeOcts, value);
        logger.debug("Leave addUnsignedAttribute(int index,String type,byte[] value)");
    }

    /**
     * Returns the native encoding of the object in its current state.
     */
    public byte[] encode() throws PkiException {
    	logger.debug("Enter encode(),hSignedData={}",new Long(hSignedData));

        byte[] data = encode(hSignedData);
        logger.debug("Leave encode()");
        return data;
    }

    /**
     * Count for signer index; getSignedAttributeType and getSignedAttributeValue take the same
     * signer index plus an attribute position.
     */
    public int getSignedAttributeCount(int index) throws PkiException {
        logger.debug("Enter getSignedAttributeCount(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        int count = getIntegerAttribute(hSignedData, SIGNEDATTRS_COUNT, index);
        logger.debug("Leave getSignedAttributeCount(int index),return {}",new Integer(count));
        return count;
    }

    public String getSignedAttributeType(int index, int attrIndex) throws PkiException {
        logger.debug("Enter getSignedAttributeType(int index,int attrIndex),hSignedData={},index={},attrIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(attrIndex)});

        String type = getSignedAttributeType(hSignedData, index, attrIndex);
        logger.debug("Leave getSignedAttributeType(int index,int attrIndex),return {}",type);
        return type;
    }

    public byte[] getSignedAttributeValue(int index, int attrIndex)
            throws PkiException {
    	logger.debug("Enter getSignedAttributeValue(int index,int attrIndex),hSignedData={},index={},attrIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(attrIndex)});
        byte[] value = getSignedAttributeValue(hSignedData, index, attrIndex);
        logger.debug("Leave getSignedAttributeValue(int index,int attrIndex)");
        return value;
    }

    /**
     * Count of unsigned attributes of signer index; pairs with the type, value and encode getters
     * below.
     */
    public int getUnsignedAttributeCount(int index) throws PkiException {
    	logger.debug("Enter getUnsignedAttributeCount(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        int count = getIntegerAttribute(hSignedData, UNSIGNEDATTRS_COUNT, index);
        logger.debug("Leave getUnsignedAttributeCount(int index),return {}",new Integer(count));
        return count;
    }

    public String getUnsignedAttributeType(int index, int attrIndex)
            throws PkiException {
    	logger.debug("Enter getUnsignedAttributeType(int index,int attrIndex),hSignedData={},index={},attrIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(attrIndex)});
        
    	String type = getUnsignedAttributeType(hSignedData, index, attrIndex);
        logger.debug("Leave getUnsignedAttributeType(int index,int attrIndex),return {}",type);
        return type;
    }

    public byte[] getUnsignedAttributeValue(int index, int attrIndex)
            throws PkiException {
    	logger.debug("Enter getUnsignedAttributeValue(int index,int attrIndex),hSignedData={},index={},attrIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(attrIndex)});
        byte[] value = getUnsignedAttributeValue(hSignedData, index, attrIndex);
        logger.debug("Leave getUnsignedAttributeValue(int index,int attrIndex)");
        return value;
    }
    
    /**
     * The hex dump is built only when debug logging is on, so Util.HexEncode is not run on every
     * call.
     */
    public byte[] getUnsignedAttributeEncode(int index,int attrIndex) throws PkiException{
    	logger.debug("Enter getUnsignedAttributeEncode(int index,int attrIndex),hSignedData={},index={},attrIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(attrIndex)});
        byte[] data = getUnsignedAttributeEncode(hSignedData, index, attrIndex);
        if(logger.isDebugEnabled()){
        	logger.debug("Leave getUnsignedAttributeEncode(int index,int attrIndex),return {}",Util.HexEncode(true, data));
        }
        return data;
    }

    /**
     * Adds the byte region crl[offset..offset+length) to the object; the one-argument overload
     * below passes the whole array.
     */
    public void addCRL(byte[] crl, int offset, int length) throws PkiException {
    	logger.debug("Enter addCRL(byte[] crl,int offset,int length),hSignedData={},offset={},length={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(length)});

        addCRL(hSignedData, crl, offset, length);
        logger.debug("Leave addCRL(byte[] crl,int offset,int length)");
    }

    public void addCRL(byte[] crl) throws PkiException {
        addCRL(crl, 0, crl.length);
    }

    /**
     * Returns one byte array per entry as produced natively; getRevocationInfoChoices and
     * getCertificateSet work the same way for their own sets.
     */
    public byte[][] getCRLs() throws PkiException {
    	logger.debug("Enter getCRLs(),hSignedData={}",new Long(hSignedData));
        byte[][] crls = getCRLs(hSignedData);
        logger.debug("Leave getCRLs()");
        return crls;
    }
    
    public byte[][] getRevocationInfoChoices() throws PkiException{
    	logger.debug("Enter getRevocationInfoChoices(),hSignedData={}",new Long(hSignedData));
        byte[][] crls = getRevocationInfoChoices(hSignedData);
        logger.debug("Leave getRevocationInfoChoices()");
        return crls;
    }
    
    public byte[][] getCertificateSet() throws PkiException{
    	logger.debug("Enter getCertificateSet(),hSignedData={}",new Long(hSignedData));
        byte[][] certs = getCertificateSet(hSignedData);
        logger.debug("Leave getCertificateSet()");
        return certs;
    }

    /**
     * flag is forwarded unchanged and cert.hCert is read without a null check, so cert must not be
     * null.
     */
    public void setEncCertificate(int index, int flag, Certificate cert)
            throws PkiException {
    	logger.debug("Enter setEncCertificate(int index,int flag,Certificate cert),hSignedData={},index={},flag={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(flag)});
        setEncCertificate(hSignedData, index, flag, cert.hCert);
        logger.debug("Leave setEncCertificate(int index,int flag,Certificate cert)");
    }

    /**
     * Null means either no encryption certificate for that signer or a failure wrapping the
     * handle, which is logged as a warning.
     */
    public Certificate getEncCertificate(int index) throws PkiException {
    	logger.debug("Enter getEncCertificate(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        long hCert = getEncCertificate(hSignedData, index);

        if (hCert == 0){
        	logger.debug("Leave getEncCertificate(int index),return null");
            return null;
        }

        try {
        	Certificate cert=new Certificate(hCert);
        	logger.debug("Leave getEncCertificate(int index)");
        	if(cert!=null)
        		cert.log(logger);
            return cert;
        } catch (Exception e) {
        	logger.warn("getEncCertificate(int index) catch exception",e);
        	logger.debug("Leave getEncCertificate(int index),return null");
            return null;
        }

    }

    /**
     * String attributes from here on use the public wrappers with their attribute id, so UTF-8
     * conversion and logging happen in getStringAttribute and setStringAttribute.
     */
    public String getSmimeCapabities(int index) throws PkiException {
    	logger.debug("Enter getSmimeCapabities(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
        String  value = getStringAttribute( SMIMECAPABILITIES, index);
        logger.debug("Leave getSmimeCapabities(int index)");
        return value;
    }

    public void setSmimeCapabities(int index, String value)throws PkiException {
    	logger.debug("Enter setSmimeCapabities(int index,String value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),value});
        setStringAttribute( SMIMECAPABILITIES, index, value);
        logger.debug("Leave setSmimeCapabities(int index,String value)");
    }

    
    /**
     * Sets two flags to 1: USE_SM2_Q7 for the whole object (index -1) and USE_SM2SIGN_OID for
     * signer index. Both writes are unconditional and nothing here clears them again.
     */
    public void setSM2Q7(int index) throws PkiException {
    	logger.debug("Enter setSM2Q7(),hSignedData={}",new Long(hSignedData));

    	setIntegerAttribute(hSignedData,USE_SM2_Q7, -1, 1);
		setIntegerAttribute(hSignedData,USE_SM2SIGN_OID, index, 1);
		logger.debug("Leave setSM2Q7()");
    }
    
    /**
     * The getters and setters for content hints, content identifier, content reference, commitment
     * type, signer location, MIME type and signature policy id all follow this pattern, differing
     * only in the attribute id they pass with the signer index.
     */
    public String getContentHints(int index) throws PkiException{
    	logger.debug("Enter getContentHints(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	String value = getStringAttribute( CONTENT_HINTS, index);
    	logger.debug("Leave getContentHints(int index)");
    	return value;
    }
    
    public void setContentHints(int index,String value) throws PkiException{
    	logger.debug("Enter setContentHints(int index,String value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),value});
    	setStringAttribute( CONTENT_HINTS, index, value);
        logger.debug("Leave setContentHints(int index,String value)");
    }
    
    public String getContentId(int index) throws PkiException{
    	logger.debug("Enter getContentId(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	String value = getStringAttribute( CONTENT_IDENTIFIER, index);
    	logger.debug("Leave getContentId(int index)");
    	return value;
    }
    
    public void setContentId(int index,String value) throws PkiException{
    	logger.debug("Enter setContentId(int index,String value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),value});
    	setStringAttribute( CONTENT_IDENTIFIER, index, value);
        logger.debug("Leave setContentId(int index,String value)");
    }
    
    public String getContentReference(int index)throws PkiException{
    	logger.debug("Enter getContentReference(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	String value = getStringAttribute( CONTENT_REFERENCE, index);
    	logger.debug("Leave getContentReference(int index)");
    	return value;
    }
    
    public void setContentReference(int index,String value)throws PkiException{
    	logger.debug("Enter setContentReference(int index,String value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),value});
    	setStringAttribute( CONTENT_REFERENCE, index, value);
        logger.debug("Leave setContentReference(int index,String value)");
    }
    
    public String getCommitmentTypeIndication(int index)throws PkiException{
    	logger.debug("Enter getCommitmentTypeIndication(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	String value = getStringAttribute( COMMITMENT_TYPE_INDICATION, index);
    	logger.debug("Leave getCommitmentTypeIndication(int index)");
    	return value;
    }
    
    public void setCommitmentTypeIndication(int index,String value)throws PkiException{
    	logger.debug("Enter setCommitmentTypeIndication(int index,String value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),value});
    	setStringAttribute( COMMITMENT_TYPE_INDICATION, index, value);
        logger.debug("Leave setCommitmentTypeIndication(int index,String value)");
    }
    
    public String getSignerLocation(int index)throws PkiException{
    	logger.debug("Enter getSignerLocation(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	String value = getStringAttribute( SIGNER_LOCATION, index);
    	logger.debug("Leave getSignerLocation(int index)");
    	return value;
    }
    
    public void setSignerLocation(int index,String value)throws PkiException{
    	logger.debug("Enter setSignerLocation(int index,String value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),value});
    	setStringAttribute( SIGNER_LOCATION, index, value);
        logger.debug("Leave setSignerLocation(int index,String value)");
    }
    
    public String getMimeType(int index)throws PkiException{
    	logger.debug("Enter getMimeType(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	String value = getStringAttribute( MIME_TYPE, index);
    	logger.debug("Leave getMimeType(int index)");
    	return value;
    }
    
    public void setMimeType(int index,String value)throws PkiException{
    	logger.debug("Enter setMimeType(int index,String value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),value});
    	setStringAttribute( MIME_TYPE, index, value);
        logger.debug("Leave setMimeType(int index,String value)");
    }
    
    public String getSignaturePolicyId(int index)throws PkiException{
    	logger.debug("Enter getSignaturePolicyId(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	String value = getStringAttribute( SIGNATURE_POLICYID, index);
    	logger.debug("Leave getSignaturePolicyId(int index)");
    	return value;
    }
    
    public void setSignaturePolicyId(int index,String value)throws PkiException{
    	logger.debug("Enter setSignaturePolicyId(int index,String value),hSignedData={},index={},value={}",new Object[]{new Long(hSignedData),new Integer(index),value});
    	setStringAttribute( SIGNATURE_POLICYID, index, value);
    	logger.debug("Leave setSignaturePolicyId(int index,String value)");
    }
    
    /**
     * Flagless form: sends flag 0. A null ocspCert becomes handle 0; otherwise the certificate is
     * logged (only when debug is enabled) and its handle passed.
     */
    public void addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert) throws PkiException{
    	logger.debug("Enter addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert),hSignedData={},offset={},len={}",new Object[]{new Long(hSignedData),new Integer(offset),new Integer(len)});
    	if(ocspCert==null){
    		addOCSP(hSignedData, 0, ocsp, offset, len, 0);
    	}else{
    		if(logger.isDebugEnabled()){
    			ocspCert.log(logger);
    		}
    		logger.debug("ocspCert hCert={}",new Long(ocspCert.hCert));
    		addOCSP(hSignedData, 0, ocsp, offset, len, ocspCert.hCert);
    	}
    	logger.debug("Leave addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert)");
    }
    
    /**
     * The three overloads below fill in defaults: a null certificate, or offset 0 and the full
     * array length.
     */
    public void addOCSP(byte[] ocsp,int offset,int len) throws PkiException{
    	addOCSP(ocsp, offset, len, null);
    }
    
    public void addOCSP(byte[] ocsp,Certificate ocspCert) throws PkiException{
    	addOCSP(ocsp, 0, ocsp.length, ocspCert);
    }
    
    public void addOCSP(byte[] ocsp) throws PkiException{
    	addOCSP(ocsp, 0, ocsp.length, null);
    }
    
    /**
     * Same as the flagless form but forwards the caller's flag, for example
     * ADDOCSP_IN_REVOCATIONINFOCHOICE, unchanged to the native call.
     */
    public void addOCSP(int flag,byte[] ocsp,int offset,int len,Certificate ocspCert) throws PkiException{
    	logger.debug("Enter addOCSP(int flag,byte[] ocsp,int offset,int len,Certificate ocspCert),hSignedData={},offset={},len={}",new Object[]{new Long(hSignedData),new Integer(flag),new Integer(offset),new Integer(len)});
    	if(ocspCert==null){
    		addOCSP(hSignedData, flag, ocsp, offset, len, 0);
    	}else{
    		if(logger.isDebugEnabled()){
    			ocspCert.log(logger);
    		}
    		logger.debug("ocspCert hCert={}",new Long(ocspCert.hCert));
    		addOCSP(hSignedData, flag, ocsp, offset, len, ocspCert.hCert);
    	}
    	logger.debug("Leave addOCSP(int flag,byte[] ocsp,int offset,int len,Certificate ocspCert)");
    }
    
    public void addOCSP(int flag,byte[] ocsp,int offset,int len) throws PkiException{
    	addOCSP(flag,ocsp, offset, len, null);
    }
    
    public void addOCSP(int flag,byte[] ocsp,Certificate ocspCert) throws PkiException{
    	addOCSP(flag,ocsp, 0, ocsp.length, ocspCert);
    }
    
    public void addOCSP(int flag,byte[] ocsp) throws PkiException{
    	addOCSP(flag, ocsp, 0, ocsp.length, null);
    }
    
    /**
     * The URL is UTF-8 encoded first. Because the catch takes any Exception, a null tsaUrl also
     * ends in the "bad tsaUrl encode" PkiException instead of a NullPointerException.
     */
    public void attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl) throws PkiException{
    	logger.debug("Enter attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
    	byte[] url;
    	try {
			url=tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
			logger.debug("Leave attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
    	attachSignatureTimeStamp(hSignedData, index, hashAlgo, url);
    	logger.debug("Leave attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl)");
    }
    
    /**
     * A null rootCert is forwarded as handle 0 instead of being rejected.
     */
    public void addRootCert(Certificate rootCert) throws PkiException{
    	logger.debug("Enter addRootCert(Certificate rootCert),hSignedData={}",new Long(hSignedData));
    	if(rootCert==null)
    		addRootCert(hSignedData, 0);
    	else{
    		rootCert.log(logger);
    		addRootCert(hSignedData, rootCert.hCert);
    	}
    	logger.debug("Leave addRootCert(Certificate rootCert)");
    }
    
    /**
     * Whole-object verify level, one of the VERIFY_LEVEL_* constants by intent; the value is not
     * range-checked here.
     */
    public void setVerifyLevel(int level) throws PkiException{
    	logger.debug("Enter setVerifyLevel(int level),hSignedData={},level={}",new Long(hSignedData),new Integer(level));
    	setIntegerAttribute(hSignedData, VERIFY_LEVEL, -1, level);
    	logger.debug("Leave setVerifyLevel(int level)");
    }
    
    /**
     * Whole-object flag stored as 1 or 0 under USE_SYSTEM_CERTSTORE_VERIFY.
     */
    public void setUseSystemCertStoreForVerify(boolean value) throws PkiException{
    	logger.debug("Enter setUseSystemCertStoreForVerify(boolean value),hSignedData={},level={}",new Long(hSignedData),new Boolean(value));
    	setIntegerAttribute(hSignedData, USE_SYSTEM_CERTSTORE_VERIFY, -1, value?1:0);
    	logger.debug("Leave setUseSystemCertStoreForVerify(boolean value)");
    }
    
    /**
     * Any nonzero attribute value is reported as true.
     */
    public boolean hasContentTimeStamp(int index) throws PkiException{
    	logger.debug("Enter hasContentTimeStamp(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, HAS_CONTENT_TIMESTAMP, index);
    	if(value!=0){
    		logger.debug("Leave hasContentTimeStamp(int index),return true");
    		return true;
    	}
    	logger.debug("Leave hasContentTimeStamp(int index),return false");
    	return false;
    }
    
    /**
     * The native call returns a timestamp handle that is wrapped in a TimeStamp. If the TimeStamp
     * constructor throws, the handle is freed with TimeStamp.freeTimeStamp and the exception
     * rethrown, so the handle is not left without an owner; on success the caller owns the
     * returned TimeStamp. A zero handle is not checked here and goes to the constructor as is.
     */
    public TimeStamp verifyContentTimeStamp(int index,Certificate tsaCert) throws PkiException{
    	logger.debug("Enter verifyContentTimeStamp(int index,Certificate tsaCert),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
		long hTimeStamp;
		if(tsaCert==null)
			hTimeStamp=verifyContentTimeStamp(hSignedData, index, 0);
		else{
			tsaCert.log(logger);
			hTimeStamp=verifyContentTimeStamp(hSignedData, index, tsaCert.hCert);
		}	
		TimeStamp ts=null;
		try{
			ts=new TimeStamp(hTimeStamp);
		}catch(PkiException e){
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyContentTimeStamp(int index,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyContentTimeStamp(int index,Certificate tsaCert),hTimeStamp={}",new Long(hTimeStamp));
		return ts;
    }
    
    public TimeStamp verifyContentTimeStamp(int index) throws PkiException{
    	return verifyContentTimeStamp(index, null);
    }
    
    /**
     * Converts the URL like attachSignatureTimeStamp, including the broad catch that also covers a
     * null tsaUrl.
     */
    public void setContentTimeStamp(int index,int hashAlgo,String tsaUrl) throws PkiException{
    	logger.debug("Enter setContentTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
    	byte[] url;
    	try {
			url=tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
			logger.debug("Level setContentTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
    	setContentTimeStamp(hSignedData, index, hashAlgo, url);
    	logger.debug("Leave setContentTimeStamp(int index,int hashAlgo,String tsaUrl)");
    }
    
    /**
     * Builds a handle array parallel to certs, for example two certificates give a two-element
     * handle array and certCount 2. certs and its elements must be non-null; policies may be null,
     * which the four-argument overload passes.
     */
    public void setSigningCertificateAttribute(int index,int hashAlgo,boolean includeIssuerSerial,Certificate []certs,byte[]policies) throws PkiException{
    	logger.debug("Enter setSigningCertificateAttribute(int index,int hashAlgo,boolean includeIssuerSerial,Certificate []certs,byte[]policies),hSignedData={},index={},hashAlgo={},includeIssuerSerial={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),new Boolean(includeIssuerSerial)});
    	long[]certHandles=new long[certs.length];
    	for(int i=0;i<certHandles.length;++i){
    		certs[i].log(logger);
    		certHandles[i]=certs[i].hCert;
    	}
    	setSigningCertificateAttribute(hSignedData, index, hashAlgo,includeIssuerSerial?1:0, certHandles, certHandles.length, policies);
    	logger.debug("Leave setSigningCertificateAttribute(int index,int hashAlgo,boolean includeIssuerSerial,Certificate []certs,byte[]policies)");
    }
    
    public void setSigningCertificateAttribute(int index,int hashAlgo,boolean includeIssuerSerial,Certificate []certs) throws PkiException{
    	setSigningCertificateAttribute(index, hashAlgo, includeIssuerSerial, certs, null);
    }
    
    /**
     * Unlike the verify methods, a zero handle returns null here; this early return skips the
     * leave log. A nonzero handle that fails to wrap is freed and the exception rethrown.
     */
    public TimeStamp getSignatureTimeStamp(int index) throws PkiException{
    	logger.debug("Enter getSignatureTimeStamp(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	long hTimeStamp=getTimeStampHandle(hSignedData, index);
    	if(hTimeStamp==0)
    		return null;
    	TimeStamp ts=null;
    	try{
			ts=new TimeStamp(hTimeStamp);
    	}catch(PkiException e){
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave getSignatureTimeStamp(int index),bad hTimeStamp");
			throw e;
		}
    	logger.debug("Leave getSignatureTimeStamp(int index),hTimeStamp={}",new Long(hTimeStamp));
    	return ts;
    }
    
    /**
     * A null certs array is turned into an empty handle array, so the native side receives count 0
     * rather than a null array.
     */
    public void setCompleteCertificateRefs(int index,int hashAlgo,boolean hasIssuerSN,Certificate[] certs) throws PkiException{
    	logger.debug("Enter setCompleteCertificateRefs(int index,int hashAlgo,boolean hasIssuerSN,Certificate[] certs),hSignedData={},index={},hashAlgo={},includeIssuerSerial={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),new Boolean(hasIssuerSN)});
    	long[]certHandles=null;
    	if(certs!=null){
    		certHandles=new long[certs.length];
        	for(int i=0;i<certHandles.length;++i){
        		certs[i].log(logger);
        		certHandles[i]=certs[i].hCert;
        	}
    	}else{
    		certHandles=new long[0];
    	}
    	setCompleteCertificateRefs(hSignedData, index, hashAlgo, hasIssuerSN?1:0, certHandles, certHandles.length);
    	logger.debug("Leave setCompleteCertificateRefs(int index,int hashAlgo,boolean hasIssuerSN,Certificate[] certs)");
    }
    
    /**
     * Two reads: if HAS_COMPLETE_CERTIFICATE_REFS is 0 the method throws, so a missing attribute
     * is not reported as false. Otherwise only a VERIFY value of exactly 1 returns true; 0, 2 or
     * -1 all give false.
     */
    public boolean verifyCompleteCertificateRefs(int index) throws PkiException{
    	logger.debug("Enter verifyCompleteCertificateRefs(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, HAS_COMPLETE_CERTIFICATE_REFS, index);
    	if(value==0){
    		throw new PkiException("no CompleteCertificateRefs");
    	}
    	value=getIntegerAttribute(hSignedData, VERIFY_COMPLETE_CERTIFICATE_REFS, index);
    	if(value==1){
    		logger.debug("Leave verifyCompleteCertificateRefs(int index),return true");
    		return true;
    	}
    	logger.debug("Leave verifyCompleteCertificateRefs(int index),return false");
    	return false;
    }
    
    /**
     * All arguments pass through unchanged; the crl and ocsp arrays are not inspected on the Java
     * side.
     */
    public void addCompleteRevocationRef(int index,int flag,int hashAlgo,byte[] crl,byte[] ocsp) throws PkiException{
    	logger.debug("Enter addCompleteRevocationRef(int index,int flag,int hashAlgo,byte[] crl,byte[] ocsp),hSignedData={},index={},flag={},hashAlgo={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(flag),new Integer(hashAlgo)});
    	addCompleteRevocationRef(hSignedData, index, flag, hashAlgo, crl, ocsp);
    	logger.debug("Leave addCompleteRevocationRef(int index,int flag,int hashAlgo,byte[] crl,byte[] ocsp)");
    }
    
    /**
     * Same two-step pattern as verifyCompleteCertificateRefs: an absent attribute throws, then
     * only the value 1 means verified.
     */
    public boolean verifyCompleteRevocationRefs(int index) throws PkiException{
    	logger.debug("Enter verifyCompleteRevocationRef(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, HAS_COMPLETE_REVOCATION_REFS, index);
    	if(value==0){
    		throw new PkiException("no CompleteRevocationRef");
    	}
    	value=getIntegerAttribute(hSignedData, VERIFY_COMPLETE_REVOCATION_REFS, index);
    	if(value==1){
    		logger.debug("Leave verifyCompleteRevocationRef(int index),return true");
    		return true;
    	}
    	logger.debug("Leave verifyCompleteRevocationRef(int index),return false");
    	return false;
    }
    
    /**
     * Same null handling as setCompleteCertificateRefs: null certs become an empty handle array
     * with count 0.
     */
    public void setCertificateValues(int index,Certificate[] certs) throws PkiException{
    	logger.debug("Enter setCertificateValues(int index,Certificate[] certs),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	long[]certHandles=null;
    	if(certs!=null){
    		certHandles=new long[certs.length];
        	for(int i=0;i<certHandles.length;++i){
        		certs[i].log(logger);
        		certHandles[i]=certs[i].hCert;
        	}
    	}else{
    		certHandles=new long[0];
    	}
    	setCertificateValues(hSignedData, index, certHandles, certHandles.length);
    	logger.debug("Leave setCertificateValues(int index,Certificate[] certs)");
    }
    
    /**
     * Throws when HAS_CERT_VALUES is 0; otherwise true only for a VERIFY_CERT_VALUES value of 1.
     */
    public boolean verifyCertificateValues(int index) throws PkiException{
    	logger.debug("Enter verifyCertificateValues(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, HAS_CERT_VALUES, index);
    	if(value==0){
    		throw new PkiException("no CertificateValues");
    	}
    	value=getIntegerAttribute(hSignedData, VERIFY_CERT_VALUES, index);
    	if(value==1){
    		logger.debug("Leave verifyCertificateValues(int index),return true");
    		return true;
    	}
    	logger.debug("Leave verifyCertificateValues(int index),return false");
    	return false;
    }
    
    /**
     * Counts are derived with null checks, for example two CRLs and a null OCSP array give counts
     * 2 and 0 with the null array passed through.
     */
    public void setRevocationValues(int index,byte[][]crls,byte[][]ocsps) throws PkiException{
    	logger.debug("Enter setRevocationValues(int index,byte[][]crls,byte[][]ocsps),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	setRevocationValues(hSignedData, index, crls, (crls!=null?crls.length:0), ocsps, (ocsps!=null?ocsps.length:0));
    	logger.debug("Leave setRevocationValues(int index,byte[][]crls,byte[][]ocsps)");
    }
    
    /**
     * Throws when HAS_REVOCATION_VALUES is 0; otherwise true only when VERIFY_REVOCATION_VALUES
     * equals 1.
     */
    public boolean verifyRevocationValues(int index) throws PkiException{
    	logger.debug("Enter verifyRevocationValues(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, HAS_REVOCATION_VALUES, index);
    	if(value==0){
    		throw new PkiException("no RevocationValues");
    	}
    	value=getIntegerAttribute(hSignedData, VERIFY_REVOCATION_VALUES, index);
    	if(value==1){
    		logger.debug("Leave verifyRevocationValues(int index),return true");
    		return true;
    	}
    	logger.debug("Leave verifyRevocationValues(int index),return false");
    	return false;
    }
    
    /**
     * UTF-8 conversion with the broad catch, then the ESC timestamp is requested for signer index.
     */
    public void addEscTimeStamp(int index,int hashAlgo,String tsaUrl) throws PkiException{
    	logger.debug("Enter addEscTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
    	byte[] url;
    	try {
			url=tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
			logger.debug("Level addEscTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
    	addEscTimeStamp(hSignedData, index, hashAlgo, url);
    	logger.debug("Leave addEscTimeStamp(int index,int hashAlgo,String tsaUrl)");
    }
    
    /**
     * Number of ESC timestamps on signer index; it bounds tsIndex for verifyEscTimeStamp.
     */
    public int getEscTimeStampCount(int index) throws PkiException{
    	logger.debug("Enter getEscTimeStampCount(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, ESC_TIMESTAMP_COUNT, index);
    	logger.debug("Leave getEscTimeStampCount(int index),return {}",new Integer(value));
    	return value;
    }
    
    /**
     * Same wrap-or-free handling of the returned timestamp handle as verifyContentTimeStamp, with
     * tsIndex selecting one of getEscTimeStampCount timestamps.
     */
    public TimeStamp verifyEscTimeStamp(int index,int tsIndex,Certificate tsaCert) throws PkiException{
    	logger.debug("Enter verifyEscTimeStamp(int index,Certificate tsaCert),hSignedData={},index={},tsIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(tsIndex)});
		long hTimeStamp;
		if(tsaCert==null)
			hTimeStamp=verifyEscTimeStamp(hSignedData, index,tsIndex, 0);
		else{
			tsaCert.log(logger);
			hTimeStamp=verifyEscTimeStamp(hSignedData, index,tsIndex, tsaCert.hCert);
		}	
		TimeStamp ts=null;
		try{
			ts=new TimeStamp(hTimeStamp);
		}catch(PkiException e){
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyEscTimeStamp(int index,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyEscTimeStamp(int index,Certificate tsaCert),hTimeStamp={}",new Long(hTimeStamp));
		return ts;
    }
    
    public TimeStamp verifyEscTimeStamp(int index,int tsIndex) throws PkiException{
    	return verifyEscTimeStamp(index, tsIndex, null);
    }
    
    /**
     * Converts the URL with the broad catch, then requests a cert/CRL timestamp for signer index.
     */
    public void addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl) throws PkiException{
    	logger.debug("Enter addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
    	byte[] url;
    	try {
			url=tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
			logger.debug("Leave addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
    	addCertCRLTimeStamp(hSignedData, index, hashAlgo, url);
    	logger.debug("Leave addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl)");
    }
    
    public int getCertCRLTimeStampCount(int index) throws PkiException{
    	logger.debug("Enter getCertCRLTimeStampCount(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, CERTCRL_TIMESTAMP_COUNT, index);
    	logger.debug("Leave getCertCRLTimeStampCount(int index),return {}",new Integer(value));
    	return value;
    }
    
    /**
     * Same handle wrapping as the other timestamp verifiers; tsIndex ranges over
     * getCertCRLTimeStampCount(index).
     */
    public TimeStamp verifyCertCRLTimeStamp(int index,int tsIndex,Certificate tsaCert) throws PkiException{
    	logger.debug("Enter verifyCertCRLTimeStamp(int index,Certificate tsaCert),hSignedData={},index={},tsIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(tsIndex)});
		long hTimeStamp;
		if(tsaCert==null)
			hTimeStamp=verifyCertCRLTimeStamp(hSignedData, index,tsIndex, 0);
		else{
			tsaCert.log(logger);
			hTimeStamp=verifyCertCRLTimeStamp(hSignedData, index,tsIndex, tsaCert.hCert);
		}	
		TimeStamp ts=null;
		try{
			ts=new TimeStamp(hTimeStamp);
		}catch(PkiException e){
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyCertCRLTimeStamp(int index,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyCertCRLTimeStamp(int index,Certificate tsaCert),hTimeStamp={}",new Long(hTimeStamp));
		return ts;
    }
    
    public TimeStamp verifyCertCRLTimeStamp(int index,int tsIndex) throws PkiException{
    	return verifyCertCRLTimeStamp(index, tsIndex, null);
    }
    
    /**
     * tbs may be null; the three-argument overload below always passes null for it.
     */
    public void addArchiveTimeStampV2(byte[]tbs,int index,int hashAlgo,String tsaUrl) throws PkiException{
    	logger.debug("Enter addArchiveTimeStampV2(byte[] tbs,int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
    	byte[] url;
    	try {
			url=tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
			logger.debug("Leave addArchiveTimeStampV2(byte[] tbs,int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
    	addArchiveTimeStampV2(hSignedData, tbs, index, hashAlgo, url);
    	logger.debug("Leave addArchiveTimeStampV2(byte[] tbs,int index,int hashAlgo,String tsaUrl)");
    }
    
    public void addArchiveTimeStampV2(int index,int hashAlgo,String tsaUrl) throws PkiException{
    	addArchiveTimeStampV2(null, index, hashAlgo, tsaUrl);
    }
    
    /**
     * Count of archive timestamps of this kind on signer index, used to bound tsIndex.
     */
    public int getArchiveTimeStampV2Count(int index) throws PkiException{
    	logger.debug("Enter getArchiveTimeStampV2Count(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, ARCHIVE_TIMESTAMP_V2_COUNT, index);
    	logger.debug("Leave getArchiveTimeStampV2Count(int index),return {}",new Integer(value));
    	return value;
    }
    
      
    /**
     * Both signedData and tbs are forwarded as given, and the shorter overloads pass null for tbs
     * and/or tsaCert. The returned handle is wrapped, or freed and the exception rethrown.
     */
    public TimeStamp verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert) throws PkiException{
    	logger.debug("Enter verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(tsIndex)});
		long hTimeStamp;
		if(tsaCert==null)
			hTimeStamp=verifyArchiveTimeStampV2(hSignedData,signedData, tbs,index,tsIndex, 0);
		else{
			tsaCert.log(logger);
			hTimeStamp=verifyArchiveTimeStampV2(hSignedData,signedData, tbs,index,tsIndex, tsaCert.hCert);
		}	
		TimeStamp ts=null;
		try{
			ts=new TimeStamp(hTimeStamp);
		}catch(PkiException e){
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",new Long(hTimeStamp));
		return ts;
    }
    
    public TimeStamp verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex) throws PkiException{
    	return verifyArchiveTimeStampV2(signedData, tbs, index, tsIndex, null);
    }
    
    public TimeStamp verifyArchiveTimeStampV2(byte[] signedData,int index,int tsIndex,Certificate tsaCert) throws PkiException{
    	return verifyArchiveTimeStampV2(signedData, null, index, tsIndex, tsaCert);
    }
    
    public TimeStamp verifyArchiveTimeStampV2(byte[] signedData,int index,int tsIndex) throws PkiException{
    	return verifyArchiveTimeStampV2(signedData, null, index, tsIndex, null);
    }
    
    /**
     * Always uses the non-V3 native call; the overload below chooses between the two by isV3.
     */
    public void attachATSHashIndex(int index,int hashAlgo) throws PkiException{
    	logger.debug("Enter attachATSHashIndex(int index,int hashAlgo),hSignedData={},index={},hashAlgo={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo)});
    	attachATSHashIndex(hSignedData, index, hashAlgo);
    	logger.debug("Leave attachATSHashIndex(int index,int hashAlgo),hSignedData={},index={},hashAlgo={}");
    }
    
    /**
     * isV3 selects attachATSHashIndexV3 or attachATSHashIndex; all other arguments are the same
     * for both.
     */
    public void attachATSHashIndex(boolean isV3,int index,int hashAlgo) throws PkiException{
    	logger.debug("Enter attachATSHashIndex(boolean isV3,int index,int hashAlgo),hSignedData={},isV3={},index={},hashAlgo={}",new Object[]{new Long(hSignedData),new Boolean(isV3),new Integer(index),new Integer(hashAlgo)});
    	if(isV3)
    		attachATSHashIndexV3(hSignedData, index, hashAlgo);
    	else
    		attachATSHashIndex(hSignedData, index, hashAlgo);
    	logger.debug("Leave attachATSHashIndex(boolean isV3,int index,int hashAlgo),hSignedData={},index={},hashAlgo={}");
    }
    
    /**
     * Unlike the other verify* checks, there is no presence read first: only a value of exactly 1
     * is true, and every other value, including an absent index, gives false.
     */
    public boolean verifyATSHashIndex(int index) throws PkiException{
    	logger.debug("Enter verifyATSHashIndex(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, VERIFY_ATS_HASH_INDEX, index);
    	if(value==1){
    		logger.debug("Leave verifyATSHashIndex(int index),return true");
    		return true;
    	}
    	logger.debug("Leave verifyATSHashIndex(int index),return false");
    	return false;
    }
    
    /**
     * tbs may be null, as the three-argument overload passes; the URL conversion uses the broad
     * catch.
     */
    public void addArchiveTimeStampV3(byte[]tbs,int index,int hashAlgo,String tsaUrl) throws PkiException{
    	logger.debug("Enter addArchiveTimeStampV3(byte[] tbs,int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
    	byte[] url;
    	try {
			url=tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
			logger.debug("Level addArchiveTimeStampV3(byte[] tbs,int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
    	addArchiveTimeStampV3(hSignedData, tbs, index, hashAlgo, url);
    	logger.debug("Leave addArchiveTimeStampV3(byte[] tbs,int index,int hashAlgo,String tsaUrl)");
    }
    
    public void addArchiveTimeStampV3(int index,int hashAlgo,String tsaUrl) throws PkiException{
    	addArchiveTimeStampV3(null, index, hashAlgo, tsaUrl);
    }
    
    /**
     * Timestamps a caller-computed hash value instead of content bytes; hashAlgo is forwarded
     * unchanged.
     */
    public void addArchiveTimeStampV3ByHashValue(byte[] hashValue,int index,int hashAlgo,String tsaUrl) throws PkiException{
    	logger.debug("Enter addArchiveTimeStampV3ByHashValue(byte[] hashValue,int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
    	byte[] url;
    	try {
			url=tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
			logger.debug("Level addArchiveTimeStampV3(byte[] hashValue,int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
    	addArchiveTimeStampV3ByHashValue(hSignedData, hashValue, index, hashAlgo, url);
    	logger.debug("Leave addArchiveTimeStampV3ByHashValue(byte[] hashValue,int index,int hashAlgo,String tsaUrl)");
    }
    
    public int getArchiveTimeStampV3Count(int index) throws PkiException{
    	logger.debug("Enter getArchiveTimeStampV3Count(int index),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	int value=getIntegerAttribute(hSignedData, ARCHIVE_TIMESTAMP_V3_COUNT, index);
    	logger.debug("Leave getArchiveTimeStampV3Count(int index),return {}",new Integer(value));
    	return value;
    }
    
    /**
     * Uses a dedicated native call rather than the generic integer attribute, since two indexes
     * (signer and timestamp) are needed.
     */
    public int getArchiveTimeStampV3HashAlgo(int index,int tsIndex) throws PkiException{
    	logger.debug("Enter getArchiveTimeStampV3HashAlgo(int index,int tsIndex),hSignedData={},index={},tsIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(tsIndex)});
    	int algo=getArchiveTimeStampV3HashAlgo(hSignedData, index, tsIndex);
    	logger.debug("Leave getArchiveTimeStampV3HashAlgo(int index,int tsIndex)");
    	return algo;
    }
    
    /**
     * Same wrap-or-free handling as the other timestamp verifiers; the overloads below pass null
     * for tbs and/or tsaCert.
     */
    public TimeStamp verifyArchiveTimeStampV3(byte[] tbs,int index,int tsIndex,Certificate tsaCert) throws PkiException{
    	logger.debug("Enter verifyArchiveTimeStampV3(byte[]tbs,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(tsIndex)});
		long hTimeStamp;
		if(tsaCert==null)
			hTimeStamp=verifyArchiveTimeStampV3(hSignedData, tbs,index,tsIndex, 0);
		else{
			tsaCert.log(logger);
			hTimeStamp=verifyArchiveTimeStampV3(hSignedData, tbs,index,tsIndex, tsaCert.hCert);
		}	
		TimeStamp ts=null;
		try{
			ts=new TimeStamp(hTimeStamp);
		}catch(PkiException e){
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyArchiveTimeStampV3(byte[]tbs,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV3(byte[]tbs,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",new Long(hTimeStamp));
		return ts;
    }
    
    public TimeStamp verifyArchiveTimeStampV3(byte[] tbs,int index,int tsIndex) throws PkiException{
    	return verifyArchiveTimeStampV3(tbs, index, tsIndex,null);
    }
    
    public TimeStamp verifyArchiveTimeStampV3(int index,int tsIndex,Certificate tsaCert) throws PkiException{
    	return verifyArchiveTimeStampV3(null, index, tsIndex, tsaCert);
    }
    
    public TimeStamp verifyArchiveTimeStampV3(int index,int tsIndex) throws PkiException{
    	return verifyArchiveTimeStampV3(null, index, tsIndex, null);
    }
    
    /**
     * Hash-value form of verifyArchiveTimeStampV3; the returned handle is wrapped in a TimeStamp
     * or freed when wrapping throws.
     */
    public TimeStamp verifyArchiveTimeStampV3ByHashValue(byte[] hashValue,int index,int tsIndex,Certificate tsaCert) throws PkiException{
    	logger.debug("Enter verifyArchiveTimeStampV3ByHashValue(byte[]hashValue,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",new Object[]{new Long(hSignedData),new Integer(index),new Integer(tsIndex)});
		long hTimeStamp;
		if(tsaCert==null)
			hTimeStamp=verifyArchiveTimeStampV3ByHashValue(hSignedData, hashValue, index, tsIndex, 0);
		else{
			tsaCert.log(logger);
			hTimeStamp=verifyArchiveTimeStampV3ByHashValue(hSignedData, hashValue, index, tsIndex, tsaCert.hCert);
		}	
		TimeStamp ts=null;
		try{
			ts=new TimeStamp(hTimeStamp);
		}catch(PkiException e){
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyArchiveTimeStampV3ByHashValue(byte[]hashValue,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV3ByHashValue(byte[]hashValue,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",new Long(hTimeStamp));
		return ts;
    }
    
    public TimeStamp verifyArchiveTimeStampV3ByHashValue(byte[] hashValue,int index,int tsIndex) throws PkiException{
    	return verifyArchiveTimeStampV3ByHashValue(hashValue, index, tsIndex, null);
    }
    
    /**
     * Static check that needs no instance or handle; the one-argument overload passes the whole
     * array.
     */
    public static native boolean isSign(byte[] data,int offset,int length);
    
    public static boolean isSign(byte[] data){
    	return isSign(data, 0, data.length);
    }
    
    public static native boolean isDetachedSign(byte[] data,int offset,int length);
    
    public static boolean isDetachedSign(byte[] data){
    	return isDetachedSign(data, 0, data.length);
    }
    
    /**
     * Forwards only the handle; what configuration gets applied is decided natively.
     */
    public void applySignConfig() throws PkiException{
    	logger.debug("Enter applySignConfig()");
    	applySignConfig(hSignedData);
    	logger.debug("Leave applySignConfig() success");
    }
    
    /**
     * Returns null instead of throwing: a zero handle gives null, and if constructing the wrapper
     * throws, the handle is freed first so it does not outlive the failure.
     */
    public static SignedData newSignedDataVerifyObject(){
    	Logger logger=LoggerFactory.getLogger(SignedData.class);
    	logger.debug("Enter newSignedDataVerifyObject()");
    	long handle=newSignedDataVerifyHandle();
    	if(handle==0){
    		logger.debug("Leave newSignedDataVerifyObject() fail,newSignedDataVerifyHandle return NULL");
    		return null;
    	}
    	try{
    		SignedData sign=new SignedData(handle);
    		logger.debug("Leave newSignedDataVerifyObject() success,handle={}",new Long(handle));
    		return sign;
    	}catch(Exception e){
    		freeSignedData(handle);
    		logger.debug("Leave newSignedDataVerifyObject() fail,new SignedData throw exception",e);
    		return null;
    	}
    }
    
    /**
     * Separate native step on the handle; it returns nothing, so a failed check shows only as an
     * exception.
     */
    public void verifyPostCheck() throws PkiException{
    	logger.debug("Enter verifyPostCheck()");
    	verifyPostCheck(hSignedData);
    	logger.debug("Leave verifyPostCheck() success");
    }
    
    /**
     * The only-handle overload of the native attachSignatureTimeStamp, returning its bytes
     * unchanged.
     */
    public byte[] attachSignatureTimeStamp() throws PkiException{
    	logger.debug("Enter attachSignatureTimeStamp(),hSignedData={}",new Long(hSignedData));
    	byte[] value=attachSignatureTimeStamp(hSignedData);
    	logger.debug("Leave attachSignatureTimeStamp() success");
    	return value;
    }
    
    /**
     * Counts are computed with null checks exactly as in setRevocationValues, so a null array is
     * sent with count 0.
     */
    public void setAdbeRevocationInfoArchival(int index,byte[][]crls,byte[][]ocsps) throws PkiException{
    	logger.debug("Enter setAdbeRevocationInfoArchival(int index,byte[][]crls,byte[][]ocsps),hSignedData={},index={}",new Long(hSignedData),new Integer(index));
    	setAdbeRevocationInfoArchival(hSignedData, index, crls, (crls!=null?crls.length:0), ocsps, (ocsps!=null?ocsps.length:0));
    	logger.debug("Leave setAdbeRevocationInfoArchival(int index,byte[][]crls,byte[][]ocsps)");
    }
    
    /**
     * The attribute type is sent as UTF-8 bytes; the broad catch also turns a null attrType into
     * PkiException.
     */
    public void deleteUnsignedAttribute(int index,String attrType) throws PkiException{
    	logger.debug("Enter deleteUnsignedAttribute(int index,String attrType),hSignedData={},index={},=attrType{}",new Object[]{new Long(hSignedData),new Integer(index),attrType});
    	byte[] attrTypeOcts;
    	try {
			attrTypeOcts=attrType.getBytes("UTF-8");
		} catch (Exception e) {
			logger.debug("Leave deleteUnsignedAttribute(int index,String attrType),throw exception",e);
			throw new PkiException("bad attrType encode");
		}
    	deleteUnsignedAttribute(hSignedData, index, attrTypeOcts);
    	logger.debug("Leave deleteUnsignedAttribute(int index,String attrType)");
    }
    
    /**
     * Stored as a whole-object string attribute (index -1) after UTF-8 encoding; a null argument
     * becomes PkiException through the broad catch.
     */
    public void setOCSPCertInfo(String ocspCertInfo) throws PkiException{
    	logger.debug("Enter setOCSPCertInfo(String ocspCertInfo),hSignedData={},ocspCertInfo={}",new Long(hSignedData),ocspCertInfo);
    	byte[] info;
    	try {
			info=ocspCertInfo.getBytes("UTF-8");
		} catch (Exception e) {
			logger.debug("Leave setOCSPCertInfo(String ocspCertInfo),throw exception",e);
			throw new PkiException("bad ocspCertInfo encode");
		}
    	setStringAttribute(hSignedData, OCSP_VACERT_INFO, -1, info);
    	logger.debug("Leave setOCSPCertInfo(String ocspCertInfo)");
    }
    
    /**
     * Registers the callback only: the object is not stored in signHashObj and is not freed by
     * free(), unlike in the setDevice overloads.
     */
    public void setSignHashObject(ISignHash signHashObj) throws PkiException{
    	logger.debug("Enter setSignHashObject(ISignHash signHashObj),hSignedData={}",new Long(hSignedData));
    	setSignCallback(hSignedData, signHashObj);
    	logger.debug("Leave setSignHashObject(ISignHash signHashObj)");
    }
    
    /**
     * Registers a callback for supplying the signing certificate; this class keeps no reference to
     * it.
     */
    public void setGetSignCertObject(ISignedDataGetSignCert getSignCertObj) throws PkiException{
    	logger.debug("Enter setGetSignCertObject(ISignedDataGetSignCert getSignCertObj),hSignedData={}",new Long(hSignedData));
    	setGetSignCertCallback(hSignedData, getSignCertObj);
    	logger.debug("Leave setGetSignCertObject(ISignedDataGetSignCert getSignCertObj)");
    }
    
    /**
     * Calls free() while holding this object's monitor and calls super.finalize() in finally, so
     * it runs even if free() throws. free() itself is not synchronized, so the lock only excludes
     * other code that synchronizes on this object.
     */
    @Override
	protected void finalize() throws Throwable {
		try{
			synchronized(this){
				free();
			}
		}finally{
			super.finalize();
		}
	}
    
    /**
     * Static decode helper that needs no handle; it returns one byte array per element produced
     * natively.
     */
    public static native byte[][] decodeAttributeForATSHashIndexV3(byte[] attribute) throws PkiException;
    
    /**
     * Any nonzero value of IS_ATS_HASH_INDEX_V3 counts as true.
     */
    public boolean isATSHashIndexV3(int index) throws PkiException{
    	int value=getIntegerAttribute(hSignedData, IS_ATS_HASH_INDEX_V3, index);
    	if(value!=0)
    		return true;
    	return false;
    }
    
    public int getATSHashIndexIndex(int index) throws PkiException{
    	return getIntegerAttribute(hSignedData, ATS_HASH_INDEX_INDEX, index);
    }
    
    /**
     * Reads through the public string wrapper, so the value is decoded from UTF-8.
     */
    public String getATSHashIndex(int index) throws PkiException{
    	return getStringAttribute(ATS_HASH_INDEX, index);
    }
    
    /**
     * Returns null when the native side has no verify object for the signer. Otherwise the handle
     * is wrapped in a CertVerify; any exception before that wrap completes frees the handle and is
     * rethrown wrapped in PkiException.
     */
    public CertVerify getCertVerifyObject(int index) throws PkiException{
    	long hCertVerify=getCertVerifyObject(hSignedData, index);
    	if(hCertVerify==0)
    		return null;
    	// Defaults handed to CertVerify unless the revoked branch below replaces them: reason -1
    	// and no revocation time.
    	int reason=-1;
    	Date revtime=null;
    	try{
    		// Only a result of exactly 1 leads on to the status read; any other value returns at
    		// once with the defaults.
    		int verifyResult = getIntegerAttribute(43,index);
    		if(verifyResult != 1)
    			return new CertVerify(hCertVerify,reason,revtime);
    		int verifyStatus = getIntegerAttribute(44, index);
    		// Only the two revoked statuses from CertVerify continue; for instance any other
    		// status returns with reason -1 and a null time.
    		if(verifyStatus != CertVerify.STATUS_REVOKED && verifyStatus != CertVerify.STATUS_CA_REVOKED)
    			return new CertVerify(hCertVerify,reason,revtime);
    		reason=getIntegerAttribute(45, index);
    		// The time comes back as a String, so it is re-encoded to UTF-8 bytes because
    		// Util.UTCTimeDecode takes bytes, as in getSigningTime.
    		String t=getStringAttribute(46, index);
    		revtime=Util.UTCTimeDecode(t.getBytes("UTF-8"));
    		return new CertVerify(hCertVerify,reason,revtime);
    	}
    	catch(Exception e){
    		CertVerify.freeCertVerify(hCertVerify);
    		throw new PkiException(e);
    	}
    }
}
