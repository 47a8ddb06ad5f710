/*
 * Wraps a native enveloped-data handle that encrypts data for recipient certificates, or decrypts
 * it using certificates, stores, a password, a key, devices or a decrypt-key callback. The handle
 * is held in hEnvelopedData, and each instance method passes it to a static native method, logging
 * on entry and exit. Encryption runs either as one encrypt call or as encryptInit, any number of
 * encryptUpdate calls, then encryptFinal. Decryption follows the same pattern with decrypt or
 * decryptInit, decryptUpdate and decryptFinal. A reference count decides when free releases the
 * handle, the cloned decrypt certificates, the duplicated device and any owned key object, and
 * finalize calls free as a fallback.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Freeable, so owners release the native state through free() instead of waiting for
 * finalization.
 */
public final class EnvelopedData implements Freeable{
    /**
     * Native handle. Here 0 means no handle or already released, and free() resets it to 0 so the
     * handle is released at most once. It is package-private so other classes in the package can
     * read it.
     */
    long hEnvelopedData = 0;
    /**
     * Holds clones of decrypt certificates whose key pair is in a pool. updateKeyPairTime searches
     * it after decryption, and free() frees and clears every entry.
     */
    private ArrayList<Certificate> certList = new ArrayList<Certificate>();
    /**
     * Holds a duplicate of a pooled Device given to setDevice(Device), and is owned by this
     * object. Its time is refreshed after encrypt, encryptFinal, decrypt and decryptFinal.
     */
    private Device device = null;
    /**
     * Starts at 1 for the creator; addRef adds one and free() subtracts one. For example, create
     * (1), addRef (2), free (1, nothing released), free (0, everything released).
     */
    private AtomicInteger refCount = new AtomicInteger(1);
    /**
     * The callback object registered with the native side. getDecryptCertificate also asks it
     * before the native handle.
     */
    private IEnvelopedDataDecryptKey decryptKeyObj = null;
    /**
     * True only after setDevice(GeneralDevice) or setDevice(List) has installed a key object that
     * this class obtained itself. setDecryptKeyObject resets it to false, so objects supplied
     * directly by a caller are never freed here.
     */
    private boolean canFreeDecryptKeyObj = false;
    /**
     * Static native entry points. Most take the handle as their first argument, and the
     * factory-style ones return 0 when creation fails, which callers check.
     */
    private static native long newEnvelopedData(boolean enc);
    static native void freeEnvelopedData(long hEnvelopedData);
    private static native void setEncryptAlgorithm(long hEnvelopedData,int algo);
    private static native int getEncryptAlgorithm(long hEnvelopedData);
    /**
     * The last argument carries the useKeyId flag from addCertificate(Certificate, boolean).
     */
    private static native void addCertificate(long hEnvelopedData,long hCert,boolean ki);
    private static native void setNoContentInfo(long hEnvelopedData);
    private static native byte[] encrypt(long hEnvelopedData,byte[] data,int offset,int len);
    private static native byte[] encryptInit(long hEnvelopedData);
    private static native byte[] encryptUpdate(long hEnvelopedData,byte[] data,int offset,int len);
    private static native byte[] encryptFinal(long hEnvelopedData);
    private static native void addDecryptCertificate(long hEnvelopedData,long hCert);
    private static native void addStore(long hEnvelopedData,long hStore);
    private static native byte[] decrypt(long hEnvelopedData,byte[] env,int offset,int len);
    private static native void decryptInit(long hEnvelopedData);
    private static native byte[] decryptUpdate(long hEnvelopedData,byte[] env,int offset,int len);
    private static native void decryptFinal(long hEnvelopedData);
    private static native boolean setPwd(long hEnvelopedData,byte[] pwd);
    private static native long getDecryptCertificate(long hEnvelopedData);
    private static native boolean isContentInfo(long hEnvelopedData);
    private static native void setDevice(long hEnvelopedData,long hDevice);
    private static native void setKey(long hEnvelopedData,byte[] key);
    private static native long encryptToStream(long hEnvelopedData,long hStream);
    private static native void setIntegerAttribute(long hEnvelopedData,int attrId, int value);
    private static native byte[] getRecipientInfosEncode(long hEnvelopedData);

    /**
     * Handle factories used by newEnvelopedDataDecryptObject and newEnvelopedDataEncryptObject,
     * each of which treats 0 as failure.
     */
    private static native long newEnvelopedDataDecryptHandle();
    private static native void decryptPostCheck(long hEnvelopedData);
    private static native long newEnvelopedDataEncryptHandle();
    /**
     * Takes only a certificate handle and no enveloped-data handle, so it is not tied to any
     * instance.
     */
    private static native void setDecryptCert(long hCert);
    /**
     * Registers the Java callback object with the native handle, and is used by
     * setDecryptKeyObject.
     */
    private static native void setDecryptKeyCallback(long hEnvelopedData, IEnvelopedDataDecryptKey decryptKeyObj);

    /**
     * Algorithm ids passed to setEncryptAlgorithm and returned by getEncryptAlgorithm, numbered 1
     * to 10.
     */
    public static final int DESCBC  = 1;
    public static final int RC2CBC  = 2;
    public static final int TDESCBC = 3;
    public static final int AES128CBC=4;
    public static final int AES192CBC=5;
    public static final int AES256CBC=6;
    public static final int SSF33CBC = 7;
    public static final int SM1CBC  = 8;
    public static final int SMS4CBC = 9;
    /**
     * An alias with the same value 9 as SMS4CBC, so getEncryptAlgorithm cannot tell which name was
     * used.
     */
    public static final int SM4CBC = SMS4CBC;
    public static final int RC4 = 10;
    /**
     * Attribute ids for setIntegerAttribute. dontDecrypt sets ATTRIBUTE_DONT_DECRYPT to 1.
     */
    public static final int ATTRIBUTE_ENC_ALGORITHM = 1;
    public static final int ATTRIBUTE_HAS_CONTENT_INFO = 2;
    public static final int ATTRIBUTE_USE_SM2_Q7 = 3;
    public static final int ATTRIBUTE_USE_RFC3278 = 5;
    public static final int ATTRIBUTE_USE_UKM = 6;
    public static final int ATTRIBUTE_DONT_DECRYPT = 7;
    /**
     * Per-instance logger. The static factory methods and setDecryptCert create their own, because
     * this field is not reachable from a static context.
     */
    private final Logger logger = LoggerFactory.getLogger(EnvelopedData.class);
    static
    {
        // Loads the native library when the class is initialised, before any native method of this
        // class can run.
        System.loadLibrary("BelrerixJCrypto");
    }
    /**
     * Create EnvelopedData object
     * @param enc boolean create EnvelopedData object for Encrypt
     * if @enc==true else for Decrypt
     * @throws PkiException
     */
    public EnvelopedData(boolean enc) throws PkiException
    {
        // enc picks encrypt or decrypt mode at native creation. A 0 handle becomes a JniException,
        // so this constructor never completes with a zero handle.
        logger.debug("Enter EnvelopedData (boolean enc)," +
                     "enc={}",new Boolean(enc));

        hEnvelopedData = newEnvelopedData(enc);
        if(hEnvelopedData==0)
        {

            logger.debug("Leave EnvelopedData (boolean enc)," +
                         "newEnvelopedData return 0");
            throw new JniException("New EnvelopedData Fail");
        }

        logger.debug("Leave EnvelopedData (boolean enc)," +
                     "hEnvelopedData={}",new Long(hEnvelopedData));
    }

    /**
     * Adopts an existing handle without checking or logging it, and the reference count starts at
     * 1. The static factories call this only after checking the handle is nonzero.
     */
    EnvelopedData(long hEnvelopedData)
    {
        this.hEnvelopedData=hEnvelopedData;
    }

    /**
     * Free the EnvelopedData Object
     */
    @Override
    public void free()
    {
        logger.debug("Enter free()");

        // The count is decremented before anything else. Only the call that brings it exactly to 0
        // releases resources, and further calls drive it negative and return early, so release
        // never repeats.
        int value = refCount.decrementAndGet();
        logger.debug("refCount={}",new Integer(value));
        if(value!=0)
        {
            logger.debug("Leave free()");
            return;
        }

        // Zeroing the field after release keeps later instance calls from passing a released
        // handle, although they will pass 0 instead.
        if(hEnvelopedData!=0)
        {
            logger.debug("hEnvelopedData={}",new Long(hEnvelopedData));
            freeEnvelopedData(hEnvelopedData) ;
            hEnvelopedData=0;
        }
        // The entries are clones made in addDecryptCertificate and owned by this object, so they
        // are freed here rather than by the caller.
        for(int i=0;i<certList.size();i++)
            certList.get(i).free();
        certList.clear();

        if(device!=null)
        {
            device.free();
            device=null;
        }

        // The key object is freed only when this class took ownership, and only if it also
        // implements Freeable. Otherwise the reference is simply dropped.
        if(canFreeDecryptKeyObj)
        {
            if(decryptKeyObj instanceof Freeable)
            {
                ((Freeable)decryptKeyObj).free();
            }
            decryptKeyObj = null;
        }

        logger.debug("Leave free()");
    }

    void addRef()
    {
        // Lets another holder in the package share this instance, and each call must be matched by
        // one extra free().
        refCount.addAndGet(1);
    }

    /**
     * Set EnvelopedData Encrypt AlgId
     * @param algo int algorithm id.
     * @throws PkiException
     */
    public void setEncryptAlgorithm(int algo) throws PkiException
    {
        logger.debug("Enter setEncryptAlgorithm(int algo)," +
                     "hEnvelopedData={},algo={}",
                     new Long(hEnvelopedData),
                     new Integer(algo));

        // The value is forwarded unchecked, so the accepted range is decided by the native side.
        setEncryptAlgorithm(hEnvelopedData,algo);

        logger.debug("Leave setEncryptAlgorithm(int algo)");
    }
    /**
     * Get EnvelopedData Encrypt AlgId
     * @return int algorithm id
     */
    public int getEncryptAlgorithm()
    {
        logger.debug("Enter getEncryptAlgorithm()," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        int algo=getEncryptAlgorithm(hEnvelopedData);

        logger.debug("Leave getEncryptAlgorithm(),return {}",
                     new Integer(algo));

        return algo;
    }

    /**
     * Add a recipient's certificate.
     * Before EnvelopData Encrypt
     * Must add Recipients' certificates first,
     * and then encrypt the data.
     * @param cert Certificate The recipient's certificate.
     * @param useKeyId boolean
     * @throws PkiException
     */
    public void addCertificate(Certificate cert,boolean useKeyId)
        throws PkiException {

        logger.debug("Enter addCertificate(Certificate cert," +
                     "boolean useKeyId)," +
                     "hEnvelopedData={},useKeyId={}",
                     new Long(hEnvelopedData),
                     new Boolean(useKeyId));

        // The null check guards only the logging, and the native call below reads cert.hCert
        // directly.
        if(cert!=null)
            cert.log(logger);

        // Only the native handle is passed. Unlike addDecryptCertificate, the recipient
        // certificate is not cloned or kept by this object.
        addCertificate(hEnvelopedData,cert.hCert,useKeyId);

        logger.debug("Leave addCertificate(Certificate cert," +
                     "boolean useKeyId),hCert={}",
                     new Long(cert.hCert));
    }

    public void setNoContentInfo()throws PkiException {
        logger.debug("Enter setNoContentInfo()," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        setNoContentInfo(hEnvelopedData);

        logger.debug("Leave setNoContentInfo()");
    }

    /**
     * Encrypt data, to create EnvelopedData message
     * @param data byte[] the data to encrypt
     * @return byte[] The encoded EnvelopedData.
     * @throws PkiException
     */
    public byte[] encrypt(byte[] data) throws PkiException {
        // Uses the whole array as the input range, so null data fails on data.length before any
        // native call.
        return encrypt(data,0,data.length);
    }

    public byte[] encrypt(byte[] data,int offset, int len)
        throws PkiException {
        logger.debug("Enter encrypt(byte[] data," +
                     "int offset,int length)," +
                     "hEnvelopedData={},offset={},length={}",
                     new Object[]{new Long(hEnvelopedData),
                     new Integer(offset),
                     new Integer(len)});

        // offset and len go to the native side unchecked.
        byte[] env=encrypt(hEnvelopedData,data,offset,len);

        // The device time is refreshed only when the native call returned without throwing, and
        // only if a pooled device was set.
        if(device!=null)
            device.updateTime();

        logger.debug("Leave encrypt(byte[] data," +
                     "int offset,int length)");

        return env;
    }

    public InputStream encryptToStream(InputStream stream)
        throws PkiException, IOException {
        logger.debug("Enter encryptToStream(InputStream stream)," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        // Wraps the caller's stream in a MemoryInputStream, whose buffer() handle is what the
        // native encryptor reads.
        MemoryInputStream mem=new MemoryInputStream(stream);
        long buffer=0;
        try
        {
            // The native call returns a new buffer handle, and the result stream is built from it
            // before the finally block runs.
            buffer=encryptToStream(hEnvelopedData,mem.buffer());
            final InputStream ret=new MemoryInputStream(buffer);
            logger.debug("Leave encryptToStream(InputStream stream)");
            return ret;
        }
        finally
        {
            // The finally block runs on both success and failure. buffer stays 0 if the native
            // call throws, so only a buffer actually produced is freed, and mem is always closed.
            if(buffer!=0)
                Util.freeBuffer(buffer);
            mem.close();
        }
    }

    /**
     * EnvelopData Multiple Encrypt
     * EnvelopData 分组加密编码
     * @return byte[]
     * @throws PkiException
     */
    public byte[] encryptInit() throws PkiException {
        logger.debug("Enter encryptInit()," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        // Starts the multi-part sequence that encryptUpdate and encryptFinal continue on the same
        // handle. It returns whatever bytes this native step produces.
        byte[] data = encryptInit(hEnvelopedData);

        logger.debug("Leave encryptInit()");

        return data;
    }

    /**
     * EnvelopData Multiple Encrypt
     * EnvelopData 分组加密编码
     * @param data byte[]
     * @return byte[]
     * @throws PkiException
     */
    public byte[] encryptUpdate(byte[] data) throws PkiException {
        // A null array fails on data.length before reaching the native side.
        return encryptUpdate(data,0,data.length);
    }

    /**
     * EnvelopData Multiple Encrypt
     * EnvelopData 分组加密编码
     * @param data byte[]
     * @param offset int
     * @param len int
     * @return byte[]
     * @throws PkiException
     */
    public byte[] encryptUpdate(byte[] data,int offset, int len)
        throws PkiException {
        logger.debug("Enter encryptUpdate(byte[] data," +
                     "int offset,int length)," +
                     "hEnvelopedData={},offset={},length={}",
                     new Object[]{new Long(hEnvelopedData),
                     new Integer(offset),
                     new Integer(len)});

        // Each call returns the bytes produced for this input chunk. Callers keep them in order
        // with the encryptInit and encryptFinal output.
        byte[] env=encryptUpdate(hEnvelopedData,data,offset,len);

        logger.debug("Leave encryptUpdate(byte[] data," +
                     "int offset,int length)");

        return env;
    }

    /**
     * EnvelopData Multiple Encrypt
     * Get EnvelopData 分组加密后剩余数据
     * @return byte[]
     * @throws PkiException
     */
    public byte[] encryptFinal() throws PkiException {
        logger.debug("Enter encryptFinal()," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        // Ends the multi-part sequence. Only this step, not init or update, refreshes the device
        // time.
        byte[] env=encryptFinal(hEnvelopedData);

        if(device!=null)
            device.updateTime();

        logger.debug("Leave encryptFinal()");

        return env;
    }

    /**
     * Add a Decrypt Certificate
     * @param cert Certificate
     * @throws PkiException
     */
    public void addDecryptCertificate(Certificate cert)
        throws PkiException {

        logger.debug("Enter addDecryptCertificate(Certificate cert)," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        if(cert!=null)
            cert.log(logger);

        // Registers the certificate natively first, and the code below then decides whether a copy
        // is kept.
        addDecryptCertificate(hEnvelopedData,cert.hCert);

        // Only certificates whose key pair is in a pool are cloned and kept, so updateKeyPairTime
        // can match them later. If clone throws CloneNotSupportedException, no copy is kept and
        // that key pair's time is not refreshed.
        if(cert.keypair != null && cert.keypair.isInPool())
        {
            try
            {
                certList.add((Certificate)cert.clone());
            }
            catch (CloneNotSupportedException e) { }
        }

        logger.debug("Leave addDecryptCertificate(Certificate cert)," +
                     "hCert={}",
                     new Long(cert.hCert));
    }

    /**
     * Add a Decrypt Certificate Store
     * @param store CertStore
     * @throws PkiException
     */
    public void addStore(CertStore store)
        throws PkiException {

        logger.debug("Enter addStore(CertStore store)," +
                     "hEnvelopedData={},hStore={}",
                     new Long(hEnvelopedData),
                     new Long(store.hStore));

        // Passes the store's native handle, and the store itself is not kept by this object.
        addStore(hEnvelopedData,store.hStore);

        logger.debug("Leave addStore(CertStore store)");
    }

    /**
     *  Decrypt the EnvelopedData
     * @param env byte[] The encoded EnvelopedData.
     * @return byte[] The Decrypted data.
     * @throws PkiException
     */
    public byte[] decrypt(byte[] env)
        throws PkiException {
        // Decrypts the whole array, so a null env fails on env.length.
        return decrypt(env,0,env.length);
    }

    public byte[] decrypt(byte[] env,int offset,int len)
        throws PkiException {
        logger.debug("Enter decrypt(byte[] env," +
                     "int offset,int length)," +
                     "hEnvelopedData={},offset={},length={}",
                     new Object[]{new Long(hEnvelopedData),
                     new Integer(offset),
                     new Integer(len)});

        byte[] clear=decrypt(hEnvelopedData,env,offset,len);

        // After a successful native decrypt, the matching pooled key pair's time is refreshed
        // first, then the device time.
        updateKeyPairTime();
        if(device!=null)
            device.updateTime();

        logger.debug("Leave decrypt(byte[] env," +
                     "int offset,int length)");

        return clear;
    }

    /**
     * EnvelopData Multiple Decrypt
     * EnvelopData 分组解密编码
     * @throws PkiException
     */
    public void decryptInit() throws PkiException
    {
        logger.debug("Enter decryptInit()," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        // Starts multi-part decryption that decryptUpdate feeds and decryptFinal completes.
        decryptInit(hEnvelopedData);

        logger.debug("Leave decryptInit()");
    }

    /**
     * EnvelopData Multiple Decrypt
     * EnvelopData 分组解密编码
     * @param data byte[]
     * @return byte[]
     * @throws PkiException
     */
    public byte[] decryptUpdate(byte[] data) throws PkiException
    {
        return decryptUpdate(data,0,data.length);
    }

    /**
     * EnvelopData Multiple Decrypt
     * EnvelopData 分组解密编码
     * @param data byte[]
     * @param offset int
     * @param len int
     * @return byte[]
     * @throws PkiException
     */
    public byte[] decryptUpdate(byte[] data,int offset, int len)
        throws PkiException
    {
        logger.debug("Enter decryptUpdate(byte[] env," +
                     "int offset,int length)," +
                     "hEnvelopedData={},offset={},length={}",
                     new Object[]{new Long(hEnvelopedData),
                     new Integer(offset),
                     new Integer(len)});

        // Returns the plaintext produced for this chunk of the encoded message.
        byte[] clear = decryptUpdate(hEnvelopedData,data,offset,len);

        logger.debug("Leave decryptUpdate(byte[] env," +
                     "int offset,int length)");

        return clear;
    }

    /**
     * EnvelopData Multiple Decrypt
     * Finish EnvelopData 分组解密
     * @throws PkiException
     */
    public void decryptFinal() throws PkiException
    {
        logger.debug("Enter decryptFinal()," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        // Ends multi-part decryption. The key pair and device times are refreshed only here, not
        // in init or update.
        decryptFinal(hEnvelopedData);

        updateKeyPairTime();
        if(device!=null)
            device.updateTime();

        logger.debug("Leave decryptFinal()");
    }

    /**
     * Set Decrypt Password
     * @param pwd String
     * @return boolean result of the native call, false if the password cannot be encoded
     */
    public boolean setPwd(String pwd)
    {
        logger.debug("Enter setPwd(String pwd)," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        byte[] octs;

        try
        {
            // UTF-8 encoding happens in Java. A null pwd throws NullPointerException, which the
            // catch below also turns into a false result.
            octs=pwd.getBytes("UTF-8");
        }
        catch(Exception e)
        {
            logger.warn("setPwd(String pwd) catch exception",e);
            logger.debug("Leave setPwd(String pwd),"
                         + "return false");
            return false;
        }

        // The boolean result comes straight from the native call.
        boolean b=setPwd(hEnvelopedData,octs);

        logger.debug("Leave setPwd(String pwd),return {}",
                     new Boolean(b));

        return b;
    }

    public void setKey(byte[] key) throws PkiException {
        logger.debug("Enter void setKey(byte[] key)," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        // The key bytes are forwarded unchecked.
        setKey(hEnvelopedData,key);
        logger.debug("Leave void setKey(byte[] key)");
    }

    public void setDevice(Device device) throws PkiException {
        logger.debug("Enter setDevice(Device device)," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        if(device!=null)
            device.log(logger,true);

        // The native side gets the device handle whether or not the device is pooled.
        setDevice(hEnvelopedData,device.hDevice);

        // Only a pooled device is duplicated and kept. Any previously kept duplicate is freed
        // first, so at most one is held, and an unpooled device is never time-refreshed by this
        // class.
        if(device.isInPool())
        {
            if(this.device!=null)
                this.device.free();
            this.device=device.dup();
        }

        logger.debug("Leave setDevice(Device device)," +
                     "hDevice={}",
                     new Long(device.hDevice));
    }

    public void setDevice(GeneralDevice device) throws PkiException {
        // Obtains a key object from the device. If registering it throws, that object is freed
        // here and the exception is rethrown, so nothing leaks.
        IEnvelopedDataDecryptKey decryptKeyObj = 
            device.getEnvelopedDataDecryptKeyObject();
        try
        {
            setDecryptKeyObject(decryptKeyObj);
        }
        catch(PkiException e)
        {
            if(decryptKeyObj instanceof Freeable)
            {
                ((Freeable)decryptKeyObj).free();
            }
            throw e;
        }
        // Ownership is marked only after setDecryptKeyObject returns, because that method resets
        // the flag to false.
        canFreeDecryptKeyObj = true;
    }

    public void setDevice(List<GeneralDevice> devices) throws PkiException {
        // An empty list is rejected before any key object is built.
        if(devices.size()==0)
            throw new PkiException("no device");
        IEnvelopedDataDecryptKey decryptKeyObj = 
            new DecryptKeyFromDeviceList(devices);
        try
        {
            setDecryptKeyObject(decryptKeyObj);
        }
        catch(PkiException e)
        {
            if(decryptKeyObj instanceof Freeable)
            {
                ((Freeable)decryptKeyObj).free();
            }
            throw e;
        }
        canFreeDecryptKeyObj = true;
    }

    public Certificate getDecryptCertificate()
    {
        logger.debug("Enter getDecryptCertificate()," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        // A key object installed by setDecryptKeyObject is asked first. A null result or any
        // exception falls through to the native lookup.
        if(decryptKeyObj != null)
        {
            try
            {
                Certificate cert = decryptKeyObj.getDecryptCertificate();
                if(cert != null)
                {
                    logger.debug("Leave getDecryptCertificate(),hCert={}",
                     new Long(cert.hCert));
                    cert.log(logger);
                    return cert;
                }
            }
            catch(Exception e)
            {
                logger.warn("decryptKeyObj.getDecryptCertificate catch exception", e);
            }
        }

        // A 0 handle means no decrypt certificate is known, so null is returned.
        long hCert=getDecryptCertificate(hEnvelopedData);

        if(hCert==0)
        {
            logger.debug("Leave getDecryptCertificate(),"
                         + "return null");
            return null;
        }

        try
        {
            // Wraps the native handle in a Certificate, and any failure while wrapping is logged
            // and turned into null.
            Certificate cert=new Certificate(hCert);
            logger.debug("Leave getDecryptCertificate(),hCert={}",
                         new Long(hCert));
            if(cert!=null)
                cert.log(logger);
            return cert;
        }
        catch(Exception e)
        {
            logger.warn("getDecryptCertificate() catch exception",e);
            logger.debug("Leave getDecryptCertificate(),"
                         + "return null");
            return null;
        }
    }

    public boolean isContentInfo()
    {
        logger.debug("Enter isContentInfo()," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));

        boolean b=isContentInfo(hEnvelopedData);

        logger.debug("Leave isContentInfo(),return {}",
                     new Boolean(b));

        return b;
    }

    private void updateKeyPairTime()
    {
        // Returns early when no pooled certificates were kept, which skips the native certificate
        // lookup.
        if(certList.size()==0)
            return;

        Certificate cert=getDecryptCertificate();
        if(cert==null)
            return;

        // The encoding is cloned before cert.free(), so the comparison below does not depend on
        // cert after it is freed.
        byte[] certEncode=cert.derEncode().clone();
        cert.free();
        cert   = null;

        for(int i=0;i<certList.size();i++)
        {
            Certificate cert2 = certList.get(i);
            byte[] certEncode2 = cert2.derEncode();
            // Matches by full DER encoding, so each kept entry equal to the decrypt certificate is
            // updated, duplicates included.
            if (Arrays.equals(certEncode, certEncode2))
            {
                cert2.keypair.updateTime();
            }
        }
    }

    public void setIntegerAttribute(int attrId, int value) throws PkiException {
        logger.debug("Enter setIntegerAttribute(int atrrId,int value)," +
                     "atrrId={},value={}",
                     new Integer(attrId),
                     new Integer(value));

        // attrId is one of the ATTRIBUTE_ constants, and both values are forwarded unchecked.
        setIntegerAttribute(hEnvelopedData,attrId,value);

        logger.debug("Leave setNoContentInfo(int atrrId,int value)");
    }

    public void dontDecrypt() throws PkiException {
        logger.debug("Enter dontDecrypt()");

        // Same as calling setIntegerAttribute(ATTRIBUTE_DONT_DECRYPT, 1).
        setIntegerAttribute(hEnvelopedData,ATTRIBUTE_DONT_DECRYPT,1);

        logger.debug("Leave dontDecrypt()");
    }

    public byte[] getRecipientInfosEncode() throws PkiException {
        logger.debug("Enter getRecipientInfosEncode()");

        // The native side may return null, which is passed through to the caller.
        byte[] data = getRecipientInfosEncode(hEnvelopedData);

        if (data == null) {
            logger.debug("Leave dontDecrypt(),return null");
        } else {
            logger.debug("Leave dontDecrypt(),success");
        }

        return data;
    }

    public static EnvelopedData newEnvelopedDataDecryptObject()
    {
        final Logger logger = LoggerFactory.getLogger(EnvelopedData.class);
        logger.debug("Enter newEnvelopedDataDecryptObject()");
        // Reports failure by returning null instead of throwing, unlike the public constructor.
        long handle = newEnvelopedDataDecryptHandle();
        if(handle==0)
        {
            logger.debug("Leave newEnvelopedDataDecryptObject() fail," +
                "newEnvelopedDataDecryptHandle return NULL");
            return null;
        }
        try
        {
            final EnvelopedData env = new EnvelopedData(handle);
            logger.debug("Leave newEnvelopedDataDecryptObject() success," +
            "handle={}", new Long(handle));
            return env;
        }
        catch(Exception e)
        {
            // If wrapping throws, the handle is released here, since no object owns it yet.
            freeEnvelopedData(handle);
            logger.debug("Leave newEnvelopedDataDecryptObject() fail," +
                "new EnvelopedData throw exception",e);
            return null;
        }

    }
    public void decryptPostCheck() throws PkiException
    {
        logger.debug("Enter decryptPostCheck()");
        decryptPostCheck(hEnvelopedData);
        logger.debug("Leave decryptPostCheck()");
    }

    public static EnvelopedData newEnvelopedDataEncryptObject()
    {
        final Logger logger = LoggerFactory.getLogger(EnvelopedData.class);
        logger.debug("Enter newEnvelopedDataEncryptObject()");
        // Same pattern as the decrypt factory, but with the encrypt handle factory.
        long handle = newEnvelopedDataEncryptHandle();
        if(handle==0)
        {
            logger.debug("Leave newEnvelopedDataEncryptObject() fail," +
                "newEnvelopedDataEncryptHandle return NULL");
            return null;
        }
        try
        {
            final EnvelopedData env = new EnvelopedData(handle);
            logger.debug("Leave newEnvelopedDataEncryptObject() success," +
            "handle={}", new Long(handle));
            return env;
        }
        catch(Exception e)
        {
            freeEnvelopedData(handle);
            logger.debug("Leave newEnvelopedDataEncryptObject() fail," +
                "new EnvelopedData throw exception",e);
            return null;
        }
    }

    public static native boolean isUseSubjectKeyIdentifier();

    /**
     * Static and independent of any instance. Only the logging is guarded against null, and
     * cert.hCert is read unconditionally.
     */
    public static void setDecryptCert(final Certificate cert) throws PkiException
    {
        final Logger logger = LoggerFactory.getLogger(EnvelopedData.class);
        logger.debug("Enter setDecryptCert(Certificate cert)");
        if(logger.isDebugEnabled() && cert!=null)
            cert.log(logger);

        setDecryptCert(cert.hCert);
        logger.debug("Leave setDecryptCert(Certificate cert)");
    }

    public void setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj) 
        throws PkiException
    {
        logger.debug("Enter setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj)," +
                     "hEnvelopedData={}",
                     new Long(hEnvelopedData));
        // The new callback is registered natively before the old object is released. If
        // registration throws, the old object and its ownership flag are left unchanged.
        setDecryptKeyCallback(hEnvelopedData, decryptKeyObj);
        // The previous object is freed only if this class owned it. The new object is treated as
        // caller-owned until a setDevice overload sets the flag again.
        if(canFreeDecryptKeyObj && this.decryptKeyObj instanceof Freeable)
        { 
            ((Freeable)this.decryptKeyObj).free();
        }
        this.decryptKeyObj = decryptKeyObj;
        this.canFreeDecryptKeyObj = false;
        logger.debug("Leave setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj)");
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            synchronized(this)
            {
                // free() only decrements the count. After an explicit free has brought it to 0,
                // this call takes it to -1 and releases nothing a second time.
                free();
            }
        }
        finally
        {
            super.finalize();
        }
    }
}
