package net.belrerix.pki;

import net.belrerix.pki.global.IHash;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a native message digest handle. The algorithm id and the digest length are cached at
 * creation.
 */
public final class Hash implements Cloneable,Freeable,IHash
{
    private long hHash;
    private int  algo;
    private int  hashLen;

    private static native long newHash(int hashType);
    static native void freeHash(long hHash);
    private static native void update(long hHash,byte[] data,int offset,int len);
    private static native byte[] digest(long hHash);
    private static native int getHashLen(long hHash);
    private static native long dupHash(long hHash);


    public static final int  MD5      = 0x00001000;
    public static final int  SHA1     = 0x00002000;
    public static final int  SHA224   = 0x00003000;
    public static final int  SHA256   = 0x00004000;
    public static final int  SHA384   = 0x00005000;
    public static final int  SHA512   = 0x00006000;
    public static final int  SM3      = 0x00007000;
    public static final int  SHA512_224 =0x00008000;
    public static final int  SHA512_256 =0x00009000;
    public static final int  SHA3_224 =0x0000a000;
    public static final int  SHA3_256 =0x0000b000;
    public static final int  SHA3_384 =0x0000c000;
    public static final int  SHA3_512 =0x0000d000;
    private final Logger logger = LoggerFactory.getLogger(Hash.class);
    static
    {
        System.loadLibrary("BelrerixJCrypto");
    }

    private void init() throws PkiException
    {
        // The digest length is read once from the native handle and returned unchanged afterwards.
        hashLen = getHashLen(hHash);
    }

    /**
     * Takes ownership of the given handle. clone frees the handle itself if this constructor
     * throws.
     */
    Hash(long hHash,int alg) throws PkiException
    {
        this.hHash=hHash;
        this.algo=alg;
        try
        {
            init();
        }
        catch(PkiException e)
        {
            // The caller frees the handle, so the half-built object must not free it again.
            this.hHash=0;
            throw e;
        }
    }

    /**
     * Create a hash object
     * @param alg int one of MD5, SHA1, SHA224, SHA256, SHA384, SHA512, SM3, SHA512_224, SHA512_256
     * @throws PkiException
     */
    public Hash(int alg) throws PkiException
    {
        logger.debug("Enter Hash(int algo),algo={}",new Integer(alg));
        hHash = newHash(alg);
        if (hHash == 0)
        {
            logger.debug("Leave Hash(int algo),newHash=0");
            throw new JniException("Create Hash Fail");
        }
        // init runs before algo is set; if init throws, the native handle just created is not
        // freed here.
        init();
        this.algo=alg;
        logger.debug("Leave Hash(int algo),hHash={}",new Long(hHash));
    }

    /**
     * Free the hash object.
     */
    @Override
    public void free()
    {
        logger.debug("Enter free()");

        if (hHash != 0)
        {
            logger.debug("hHash={}",new Long(hHash));
            freeHash(hHash);
            // Zeroing the handle makes repeated free calls, including from finalize, harmless.
            hHash = 0;
        }

        logger.debug("Leave free()");
    }

    /**
     * get hash object algorithm
     * @return int one of MD5, SHA1, SHA224, SHA256, SHA384, SHA512, SM3, SHA512_224, SHA512_256
     */
    public int getAlgorithm()
    {
        logger.debug("Enter getAlgorithm(),hHash={}",new Long(hHash));

        logger.debug("Leave getAlgorithm(),return {}",new Integer(algo));

        return algo;
    }

    /**
     * get hash length
     * @return int
     */
    public int getHashLength()
    {
        logger.debug("Enter getHashLength(),hHash={}",new Long(hHash));

        logger.debug("Leave getHashLength(),return {}",new Integer(hashLen));

        return hashLen;
    }

    /**
     * hash update
     * @param data byte[] input data
     * @param offset int
     * @param len int
     * @throws PkiException
     */
    @Override
    public void update(byte[] data,int offset,int len) throws PkiException
    {
        logger.debug("Enter update(byte[]data," +
                     "int offset,int length)," +
                     "hHash={},offset={},length={}",
                     new Object[]{new Long(hHash),
                     new Integer(offset),new Integer(len)});

        update(hHash,data,offset, len) ;

        logger.debug("Leave update(byte[]data," +
                     "int offset,int length)");
    }

    /**
     * hash update
     * @param data byte[] input data
     * @throws PkiException
     */
    public void update(byte[] data) throws PkiException
    {
        update(data, 0, data.length);
    }

    /**
     * DoFinal digest, return hash value
     * @return byte[] hash value
     * @throws PkiException
     */
    @Override
    public byte[] doFinal()  throws PkiException
    {
        logger.debug("Enter doFinal()," +
                     "hHash={}",
                     new Long(hHash));

        // Whether the handle can still be updated after the digest depends on the native side.
        // computeHash uses each Hash for a single digest only.
        byte[] hash = digest(hHash) ;

        logger.debug("Leave doFinal()");

        return  hash ;
    }

    /**
     *
     * @return Object
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        logger.debug("Enter clone()," +
                     "hHash={}",
                     new Long(hHash));

        // Duplicates the native state including data hashed so far, so the clone and the original
        // can continue independently.
        long hHash=dupHash(this.hHash);
        if(hHash==0)
        {
            logger.error("Leave clone(),dupHash fail");
            throw new CloneNotSupportedException("dupHash fail");
        }
        try
        {
            Hash dup=new Hash( hHash,this.algo);
            logger.debug("Leave clone()," +
                         "new hHash={}",
                         new Long(hHash));
            return dup;
        }
        catch(Exception e)
        {
            logger.error("Leave clone(),new Hash fail",e);
            // The duplicated handle is released because the wrapper that would own it was never
            // created.
            freeHash(hHash);
            throw new CloneNotSupportedException("new Hash fail");
        }
    }

    /**
     *  get input data hash value
     * @param algo one of MD5, SHA1, SHA224, SHA256, SHA384, SHA512, SM3, SHA512_224, SHA512_256
     * @param data byte[] input data
     * @return byte[] hash value
     * @throws PkiException
     */
    static public byte[] computeHash(int algo,byte[] data) throws PkiException
    {
        Hash hash=null;

        try
        {
            hash=new Hash(algo);
            hash.update(data);
            return hash.doFinal();
        }
        finally
        {
            // Frees the native handle on every path, including when update or doFinal throws.
            if(hash!=null)
                hash.free();
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            synchronized(this)
            {
                free();
            }
        }
        finally
        {
            super.finalize();
        }
    }
}
