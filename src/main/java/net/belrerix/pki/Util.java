/*
 * Static helpers that link Java callers to a native crypto library. They convert between bytes and
 * hex text, and between Date and the ASCII UTC time text the native side uses. They also export an
 * RSA private key from a Java KeyStore and import it into the pseudo device, decode DER strings,
 * and wrap SM2 ciphertext in DER. Other helpers configure trust stores, device providers, JSON/DER
 * conversion and native logging. The static initializer loads the native library and then runs
 * initLog, so each native method below can be used only after the class has initialized. Text
 * crosses into native code as UTF-8 byte arrays, so the Java overloads mostly just encode their
 * String arguments and delegate.
 */
package net.belrerix.pki;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cannot be instantiated; everything is static, and state lives on the native side, reached
 * through the native methods.
 */
public final class Util {

    /**
     * Runs once when the class initializes. The library must be loaded before initLog, because
     * initLog may call the native setLogConfigParam. If loading fails, an UnsatisfiedLinkError
     * escapes and the class cannot be used.
     */
    static
    {
        System.loadLibrary("BelrerixJCrypto");
        System.loadLibrary("BelrerixJCrypto");
        initLog();
    }
    
    /**
     * Private and empty so the class stays a static holder.
     */
    private Util()
    {

    }

    /**
     * Public compile-time constants are inlined into the classes that read them, so changing these
     * values needs those classes recompiled too.
     */
    public static final int SUCCESS = 1;
    public static final int VERIFY_SIGNEDDATA_PARTLY_FAIL = -32;

    /**
     * Native buffer primitives that all work on an opaque long handle. newBuffer hands one out,
     * and freeBuffer is the only release call shown here, so whoever obtains a handle must free
     * it.
     */
    static native long newBuffer();
    static native void writeDataToBuffer(long hBuffer, byte[] data, int off, int len) throws PkiException;
    public static native void freeBuffer(long hBuffer);
    static native int readDataFromBuffer(long hBuffer, byte[] data, int off, int len) throws IOException;
    static native int getAvailableLengthFromBuffer(long hBuffer) throws IOException;
    static native long createBuffer(long hBuffer, int len);
    static native int skipLengthFromBuffer(long hBuffer, int len) throws IOException;
    static native long dupBuffer(long hBuffer);

    /**
     * Lowercase digit table, indexed by a nibble value from 0 to 15.
     */
    private static final char[] hexTable ={'0', '1', '2', '3', 
                                           '4', '5', '6', '7', 
                                           '8', '9', 'a', 'b', 
                                           'c', 'd', 'e', 'f'};

    /**
     * Uppercase digit table, used by HexEncode when cap is true.
     */
    private static final char[] HEXTable ={'0', '1', '2', '3', 
                                           '4', '5', '6', '7', 
                                           '8', '9', 'A', 'B', 
                                           'C', 'D', 'E', 'F'};

    /**
     * 16进制编码，编码结果长度为length*2
     * 
     * @param cap true 表示编码结果中使用大写字母 false 表示编码结果中使用小写字母
     * @param data 要编码的数据
     * @param offset 数据的开始的位置
     * @param length 数据的长度
     * @return 编码的字符串
     */
    public static String HexEncode(boolean cap,byte[] data,int offset,int length)
    {
        int str_pos = 0;
        // Two characters per input byte; a length of zero gives an empty string.
        char[] str = new char[2 * length];
        // offset + length must stay inside data, or an ArrayIndexOutOfBoundsException is thrown
        // partway through.
        for(int i = offset; i < offset + length; i++)
        {
            // Bytes are signed, so the shift sign-extends and the mask is required. Byte 0xA7
            // (-89) >> 4 is -6, and -6 & 0xf gives 10 ('a'); the low nibble -89 & 0xf gives 7.
            int high = (data[i] >> 4) & 0xf;
            int low= data[i] & 0xf;
            if(cap)
            {
                str[str_pos++] = HEXTable[high];
                str[str_pos++] = HEXTable[low];
            }
            else
            {
                str[str_pos++] = hexTable[high];
                str[str_pos++] = hexTable[low];
            }

        }

        return new String(str);
    }

    /**
     * 16进制编码，编码结果长度为data.length*2
     * 
     * @param cap true 表示编码结果中使用大写字母 false 表示编码结果中使用小写字母
     * @param data 要编码的数据
     * @return 编码的字符串
     */
    public static String HexEncode(boolean cap,byte[] data)
    {
        // Encodes the whole array; a null array throws NullPointerException.
        return HexEncode(cap, data, 0, data.length);
    }

    /**
     * 16进制解码
     * 
     * @param HEX 要解码的字符串
     * @return 返回解码后的数据
     * @throws PkiException
     */
    public static byte[] HexDecode(String HEX) throws PkiException
    {
        // Odd lengths are rejected before anything is allocated; an empty string yields an empty
        // array.
        if(HEX.length() % 2 != 0)
            throw new PkiException("HexString长度错误");

        int len = HEX.length() / 2;
        byte data[] = new byte[len];

        char[] str = HEX.toCharArray();

        int str_pos = 0;

        for(int i = 0; i < len; i++)
        {
            // The first character of each pair is the high nibble. For "1F", 1 << 4 | 15 gives 31.
            int high = HexDecodeByte(str[str_pos++]);
            int low= HexDecodeByte(str[str_pos++]);
            // The cast wraps values above 127, so "ff" gives 255, stored as byte -1.
            data[i] = (byte)((high << 4) | (low));
        }

        return data;
    }

    /**
     * Maps one hex digit in either case to 0..15. Anything else, such as a space or the 'x' of a
     * "0x" prefix, throws PkiException.
     */
    private static int HexDecodeByte(char HEX) throws PkiException
    {
        switch(HEX)
        {
        case '0':
            return 0;
        case '1':
            return 1;
        case '2':
            return 2;
        case '3':
            return 3;
        case '4':
            return 4;
        case '5':
            return 5;
        case '6':
            return 6;
        case '7':
            return 7;
        case '8':
            return 8;
        case '9':
            return 9;
        case 'a':
        case 'A':
            return 10;
        case 'b':
        case 'B':
            return 11;
        case 'c':
        case 'C':
            return 12;
        case 'd':
        case 'D':
            return 13;
        case 'e':
        case 'E':
            return 14;
        case 'f':
        case 'F':
            return 15;
        }
        throw new PkiException("非法的Hex字符");
    }

    /**
     * Parses ASCII bytes of the form YYYYMMDDhhmmss, an optional '.' plus digits, then 'Z', as a
     * UTC instant. The minimum length of 15 is 14 digits plus the trailing 'Z'.
     */
    public static Date UTCTimeDecode(byte[] data) throws PkiException
    {
        int len = data.length;
        if(len < 15)
            throw new PkiException("数据长度不对");
        for(int i = 0; i < 14; i++)
        {
            // Only the first 14 bytes are checked here; they must be ASCII '0'..'9'.
            if(data[i] > 0x39 || data[i] < 0x30)
                throw new PkiException("数据格式不对");
        }
        // The last byte must be 'Z' (0x5a); no other zone suffix or offset is accepted.
        if(data[len - 1] != 0x5a)
            throw new PkiException("数据格式不对");
        // Fields are read at fixed positions, so there are no separators inside the digit run.
        int year = GetInteger(data, 0, 4);
        int month= GetInteger(data, 4, 2);
        int day = GetInteger(data, 6, 2);
        int hour = GetInteger(data, 8, 2);
        int minute = GetInteger(data, 10, 2);
        int second = GetInteger(data, 12, 2);

        // Calendar is lenient by default, so out-of-range fields such as month 13 roll over into
        // the next unit instead of failing.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Calendar months start at 0, hence month - 1. This call does not touch MILLISECOND, which
        // still holds the current time's value.
        cal.set(year, month - 1, day, hour, minute, second);

        int ms=0;

        // A length above 15 means byte 14 must be '.', followed by at least one digit before the
        // 'Z'.
        if(len != 15)
        {
            //有毫秒
            if(data[14] != 0x2e)  //"."
                throw new PkiException("数据格式不对");
            //必须有毫秒数据
            if(len == 16)
                throw new PkiException("数据格式不对");
            //必须是数字
            for(int i = 15; i < len - 1; i++)
            {
                if(data[i] < 0x30 || data[i] > 0x39)
                    throw new PkiException("数据格式不对");
            }
            int millis = 0;
            int mul = 100;
            // Digits are weighted 100, 10 and 1, and the loop stops after three. So ".5Z" gives
            // 500 ms, ".12Z" gives 120 ms and ".123456Z" gives 123 ms.
            for(int i = 15; i < len - 1; i++) {
                millis += (data[i] - 0x30) * mul;
                mul /= 10;
                if(mul == 0)
                    break;
            }
            ms = millis;
        }

        // Set even when there is no fraction, so the leftover milliseconds from
        // Calendar.getInstance do not leak into the result.
        cal.set(Calendar.MILLISECOND, ms);

        return cal.getTime();

    }

    /**
     * Inverse of UTCTimeDecode: the Date is split into UTC fields and written in the same ASCII
     * layout.
     */
    static byte[] EncodeUTCTime(Date time) throws PkiException
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(time);

        int year = cal.get(Calendar.YEAR);
        // The year must fit the four-digit field that getTimeFormat writes.
        if(year < 0)
            throw new PkiException("year too small");
        if(year > 9999)
            throw new PkiException("year too big");
        // Converts Calendar's 0-based month back to 1..12.
        int month=cal.get(Calendar.MONTH)+1;

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int ms = cal.get(Calendar.MILLISECOND);

        String str = getTimeFormat(year, month, day, hour, minute, second, ms);


        byte data[] = new byte[str.length()];






        // Every character is an ASCII digit, '.' or 'Z', so the plain char-to-byte cast keeps one
        // byte per character.
        char[] chs = str.toCharArray();
        for(int i = 0; i < data.length; i++)
            data[i] = (byte)chs[i];

        return data;
    }

    /**
     * Builds the time text in a 64-char scratch array: 14 zero-padded digits, then an optional
     * fraction, then 'Z'.
     */
    private static String getTimeFormat(int year,int month,int day,int hour,int minute,
            int second,int ms)
    {
        char[] chs;
        int pos = 0;

        chs = new char[64];

        writeInt(chs, pos, year, 4);
        pos += 4;
        writeInt(chs, pos, month, 2);
        pos += 2;
        writeInt(chs, pos, day, 2);
        pos += 2;
        writeInt(chs, pos, hour, 2);
        pos += 2;
        writeInt(chs, pos, minute, 2);
        pos += 2;
        writeInt(chs, pos, second, 2);
        pos += 2;

        // Whole seconds get no fraction, so the output is exactly 15 characters.
        if(ms == 0)
        {
            chs[pos++] = 'Z';
            return new String(chs, 0, pos);
        }

        chs[pos++] = '.';

        // Writes milliseconds from the hundreds digit down and stops once the remainder is zero,
        // dropping trailing zeros. 500 gives ".5", 120 gives ".12" and 7 gives ".007"; each reads
        // back to the same value in UTCTimeDecode.
        for(int i = 100; ; i /= 10)
        {
            int digit = ms / i;
            chs[pos++] = (char)(0x30 + digit);
            ms %= i;
            if(ms == 0)
                break;
        }

        chs[pos++] = 'Z';

        return new String(chs, 0, pos);
    }

    /**
     * Zero-fills len characters and then right-aligns the decimal digits, so value 7 with len 2
     * becomes "07". Callers pass values that fit: the year is bounded to 0..9999 and the other
     * fields are at most two digits.
     */
    private static void writeInt(char[] chs, int pos, int value, int len)
    {
        char[] intChs = new Integer(value).toString().toCharArray();

        for(int i = 0; i < len; i++)
            chs[pos + i] = '0';

        int newPos, newLen;

        if(intChs.length < len)
        {
            newPos = pos + len - intChs.length;
            newLen = intChs.length;
        }
        else
        {
            newPos = pos;
            newLen = len;
        }

        for(int i = 0; i < newLen; i++)
            chs[newPos + i] = intChs[i];
    }

    /**
     * Reads length ASCII digits as a decimal number, most significant first; bytes "07" give 0
     * then 7. It does no validation, so callers check the digits beforehand.
     */
    private static int GetInteger(byte[] data, int offset, int length)
    {
        int value = 0;
        for(int i = 0; i < length; i++) {
            value *= 10;
            value += data[i + offset] - 0x30;
        }
        return value;
    }

    /**
     * 获取用于签名的会话密钥
     * @param keystore
     * @param alias
     * @param password
     * @return 如果没有对应的密钥对，返回null
     */
    public static KeyPair getKeyPairFromKeyStore(KeyStore keystore,String alias,String password)
    {
        Logger logger = LoggerFactory.getLogger(Util.class);
        logger.debug("Enter getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),alias={}",alias);
        
        // Without a keystore there is nothing to look up, so the method returns null instead of
        // throwing.
        if(keystore == null)
        {
            logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),keystore=null");
            
            return null;
        }
        
        try
        {
            //获取密匙
            Key key = keystore.getKey(alias, password.toCharArray());
            if(key == null)
            {
                logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),keystore.getKey=null");
                
                return null;
            }
            
            
            // Only RSA keys that expose their CRT components can be exported; any other key type
            // yields null.
            if(!(key instanceof java.security.interfaces.RSAPrivateCrtKey))
            {
                logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),unsupport key");
                
                return null;
            }
            
            java.security.interfaces.RSAPrivateCrtKey rsaprivkey = (java.security.interfaces.RSAPrivateCrtKey)key;
            
            
            // All eight CRT components are needed by the native encoder.
            java.math.BigInteger n = rsaprivkey.getModulus();
            java.math.BigInteger e = rsaprivkey.getPublicExponent();
            java.math.BigInteger d = rsaprivkey.getPrivateExponent();
            java.math.BigInteger p = rsaprivkey.getPrimeP();
            java.math.BigInteger q = rsaprivkey.getPrimeQ();
            java.math.BigInteger dP= rsaprivkey.getPrimeExponentP();
            java.math.BigInteger dQ= rsaprivkey.getPrimeExponentQ();
            java.math.BigInteger qInv=rsaprivkey.getCrtCoefficient();
            
            // BigInteger.toByteArray gives big-endian two's-complement bytes, which may carry a
            // leading zero sign byte. The native call packs them into one private-key encoding.
            byte[] encode = Util.encodeRSAPrivKey(n.toByteArray(), e.toByteArray(),
                    d.toByteArray(),p.toByteArray(),
                    q.toByteArray(),dP.toByteArray(),
                    dQ.toByteArray(),qInv.toByteArray());
            
            // A null encoding is the native side's failure signal.
            if(encode==null)
            {
                logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),encodeRSAPrivKey Fail");
                
                return null;
            }
            

            Device device = null;
            String label = null;
            Hash hash = null;
            try
            {
                device = Device.getPseudoDevice();
                // The SHA-256 digest of the encoding, as 64 uppercase hex characters, names the
                // key on the device. The same keystore key always maps to the same label.
                hash = device.newHash(Hash.SHA256);
                hash.update(encode);
                label = Util.HexEncode(true, hash.doFinal());  //用密钥编码的hash值来做密匙的label
                // The lookup comes first, so repeated calls reuse the previously imported key pair
                // rather than importing a second copy.
                KeyPair keypair = device.findKeyPair(1, label);
                if(keypair==null)
                    keypair = device.importKeyPair(1, label, encode);
                
                logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)");
                
                return keypair;
            }
            finally
            {
                // Runs on every path, including the successful return, so the hash and device
                // handles are always freed.
                if(hash!=null)
                    hash.free();
                if(device!=null)
                    device.free();
            }

        }
        catch(Exception e)
        {
            logger.warn("getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password) catch exception",e);
            
            logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),return null");
            
            return null;
        }
    }
    
    /**
     * 获取用于签名的会话密钥
     * @param keystore
     * @param cert
     * @param password
     * @return 如果没有对应的密钥对，返回null
     */
    public static KeyPair getKeyPairFromKeyStore(KeyStore keystore,X509Certificate cert,String password)
    {
        Logger logger = LoggerFactory.getLogger(Util.class);

        logger.debug("Enter getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");
        
        // A null certificate returns null right away; a null keystore instead fails at
        // getCertificateAlias and also ends as null through the catch.
        if(cert==null)
        {
            logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password),cert=null");
            
            return null;
        }
        
        try
        {
            // Guarded so the certificate is only encoded to hex when debug output will actually be
            // written.
            if(logger.isDebugEnabled())
                logger.debug(Util.HexEncode(true, cert.getEncoded()));
            
            // getCertificateAlias throws KeyStoreException if the keystore has not been loaded;
            // that is caught below and yields null.
            String alias = keystore.getCertificateAlias(cert);
            if(alias==null)
            {
                logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password),keystore.getCertificateAlias=null");
                
                return null;
            }
            
            // Delegates to the alias overload, which does the key extraction and the device
            // import.
            KeyPair keypair = getKeyPairFromKeyStore(keystore, 
                    alias, 
                    password);
            
            logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");
            
            return keypair;
        }
        catch(Exception e)
        {
            logger.warn("getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password) catch exception",e);
            
            logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");
            
            return null;
        }
    }
    
    /**
     * 获取用于签名的会话密钥
     * @param keystore
     * @param cert
     * @param password
     * @return 如果没有对应的密钥对，返回null
     */
    public static KeyPair getKeyPairFromKeyStore(KeyStore keystore,Certificate cert,String password)
    {
        if(cert==null)
            return null;
        
        // Converts to the JDK certificate type and reuses the X509Certificate overload.
        return getKeyPairFromKeyStore(keystore, cert.toX509Certificate(), password);
    }
    
    
    /**
     * Returns the packed private-key encoding, or null on failure, as the null check in the alias
     * overload expects.
     */
    private static native byte[] encodeRSAPrivKey(byte[] n,byte[] e,byte[] d,byte[] p,byte[] q,byte[] dP,byte[] dQ,byte[] qInv);


    /**
     * Public type codes accepted by decodeDERString; getExtType translates each one to the native
     * numbering below.
     */
    public static final int OID_TYPE      =  1;
    public static final int UTF8STRING_TYPE        =  2;
    public static final int PRINTABLESTRING_TYPE   =  3;
    public static final int IA5STRING_TYPE         =  4;
    public static final int VISIBLESTRING_TYPE     =  5;
    public static final int BMPSTRING_TYPE         =  6;

    /**
     * Native-side tag codes, numbered differently from the public ones. OCTETSTRING is used
     * directly by decodeOctetString.
     */
    private static final int EXTENSION_TYPE_OCTETSTRING = 1;
    private static final int EXTENSION_TYPE_OID = 2;
    private static final int EXTENSION_TYPE_UTF8STRING = 3;
    private static final int EXTENSION_TYPE_NUMERICSTRING = 4;
    private static final int EXTENSION_TYPE_PRINTABLESTRING = 5;
    private static final int EXTENSION_TYPE_TELETEXSTRING = 6;
    private static final int EXTENSION_TYPE_VIDEOTEXSTRING = 7;
    private static final int EXTENSION_TYPE_IA5STRING = 8;
    private static final int EXTENSION_TYPE_GRAPHICSTRING = 9;
    private static final int EXTENSION_TYPE_VISIBLESTRING = 10;
    private static final int EXTENSION_TYPE_GENERALSTRING = 11;
    private static final int EXTENSION_TYPE_UNIVERSALSTRING = 12;
    private static final int EXTENSION_TYPE_BMPSTRING = 13;

    /**
     * Translates a public type code to its native code; IA5STRING_TYPE (4), for example, becomes
     * EXTENSION_TYPE_IA5STRING (8). Unknown codes give -1.
     */
    private static int getExtType(int type)
    {
        if(type==OID_TYPE)
        {
            return EXTENSION_TYPE_OID;
        }
        else if(type==UTF8STRING_TYPE)
        {
            return EXTENSION_TYPE_UTF8STRING;
        }
        else if(type==PRINTABLESTRING_TYPE)
        {
            return EXTENSION_TYPE_PRINTABLESTRING;
        }
        else if(type==IA5STRING_TYPE)
        {
            return EXTENSION_TYPE_IA5STRING;
        }
        else if(type==VISIBLESTRING_TYPE)
        {
            return EXTENSION_TYPE_VISIBLESTRING;
        }
        else if(type==BMPSTRING_TYPE)
        {
            return EXTENSION_TYPE_BMPSTRING;
        }
        else
        {
            return -1;
        }
    }

    public static String decodeDERString(int type,byte[] data) throws PkiException
    {
        Logger logger = LoggerFactory.getLogger(Util.class); 
        if(logger.isDebugEnabled())
            logger.debug("Enter decodeDERString(int type,byte[] data),type={},data={}",new Integer(type),Util.HexEncode(true, data));
        
        // An unknown public type is rejected here, before any native call.
        int extType = getExtType(type);
        if(extType<0)
        {
            logger.debug("Leave decodeDERString(int type,byte[] data),bad type");
            
            throw new PkiException("Bad Type");
        }
        
        // The native call strips the DER encoding and returns the content octets, which are then
        // read as characters according to type.
        byte[] strData = decodeDERStringEncode(extType, data);

        if(type==OID_TYPE
                ||type==PRINTABLESTRING_TYPE
                ||type==IA5STRING_TYPE
                ||type==VISIBLESTRING_TYPE)
        {
            char[] chs = new char[strData.length];
            for(int i = 0; i < strData.length; i++)
            {
                // A byte above 0x7f is negative, and the cast sign-extends it; byte 0x80 becomes
                // char 0xFF80. So any non-ASCII byte fails the > 127 check.
                chs[i]=(char)strData[i];
                if(chs[i]>127)
                {
                    logger.debug("Leave decodeDERString(int type,byte[] data),bad data,not ascii");
                    
                    throw new PkiException("Bad String Value");
                }
            }
            String str = new String(chs);
            logger.debug("Leave decodeDERString(int type,byte[] data),return {}",str);
            
            return str;
        }
        else if(type==UTF8STRING_TYPE)
        {
            String utf8;
            try
            {
                // Malformed UTF-8 is not rejected by this constructor; bad sequences become
                // U+FFFD.
                utf8 = new String(strData, "UTF-8");
            }
            catch(Exception e)
            {
                logger.error("decodeDERString(int type,byte[] data) throw exception",e);
                
                logger.debug("Leave decodeDERString(int type,byte[] data),input length error");
                
                throw new PkiException("Bad String Value");
            }
            logger.debug("Leave decodeDERString(int type,byte[] data),return {}",utf8);
            
            return utf8;
        }
        else
        {
            // Every other type left after the branches above is BMPSTRING, which uses two bytes
            // per character, so an odd length is rejected.
            if(strData.length%2!=0)
            {
                logger.debug("Leave decodeDERString(int type,byte[] data),input length error");
                
                throw new PkiException("Bad String Value");
            }

            char[] chs = new char[strData.length/2];

            for(int i = 0,j=0; i < strData.length;)
            {
                // Each pair is read big-endian into one UTF-16 unit: bytes 0x4E 0x2D become char
                // 0x4E2D.
                int value = strData[i] & 0xff;
                i++;
                value<<=8;
                value+=strData[i] & 0xff;
                i++;
                chs[j]=(char)(value&0xffff);
                j++;
            }

            String bmp = new String(chs);
            logger.debug("Leave decodeDERString(int type,byte[] data),return {}",bmp);
            
            return bmp;
        }
    }

    private static native byte[] decodeDERStringEncode(int type,byte[] data);

    /**
     * Unwraps a DER OCTET STRING and returns its raw content, with no character interpretation and
     * no type check.
     */
    public static byte[] decodeOctetString(byte[] data) throws PkiException
    {
        Logger logger = LoggerFactory.getLogger(Util.class); 
        
        if(logger.isDebugEnabled())
            logger.debug("Enter decodeOctetString(byte[] data),data={}",Util.HexEncode(true, data));
        
        byte[] octs = decodeDERStringEncode(EXTENSION_TYPE_OCTETSTRING, data);
        
        if(logger.isDebugEnabled())
            logger.debug("Leave decodeOctetString(byte[] data),return {}",Util.HexEncode(true, octs));
        
        return octs;
    }


    /**
     * Severity levels passed to the native logger; initLog maps the level names DEBUG..FATAL onto
     * them.
     */
    public static final int LOG_LEVEL_DEBUG    =  1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR    =  4;
    public static final int LOG_LEVEL_FATAL    =  5;

    /**
     * Output destinations for the native logger, chosen inside openLog and openLogInConsole.
     */
    private static final int LOG_MODE_FILE         =  1;
    private static final int LOG_MODE_CONSOLE      =  2;

    private static native void setLogConfigParam(int type,int mode,byte[] fileName);
    private static native void setLogConfigFile(byte[] configFileName);

    /**
     * The int argument is a LOG_LEVEL_* value, as initLog passes it. A null fileName throws
     * NullPointerException inside the try, which is caught and rethrown as PkiException.
     */
    public static void openLog(int type,String fileName) throws PkiException
    {
        Logger logger = LoggerFactory.getLogger(Util.class); 
        
        logger.debug("Enter openLog(int type,String fileName),type={},fileName={}",new Integer(type),fileName);
        
        byte[] oct = null;

        try
        {
            oct = fileName.getBytes("UTF-8");
        }
        catch(Exception e)
        {
            logger.error("openLog(int type,String fileName) throw exception",e);
            
            logger.debug("Leave openLog(int type,String fileName)");
            
            throw new PkiException("Bad fileName");
        }

        // Sends the path as UTF-8 with file mode.
        setLogConfigParam(type, LOG_MODE_FILE, oct);
        
        logger.debug("Leave openLog(int type,String fileName)");
    }



    /**
     * Console mode uses no file, so a one-byte array holding zero is passed in place of a file
     * name.
     */
    public static void openLogInConsole(int type) throws PkiException
    {
        Logger logger = LoggerFactory.getLogger(Util.class); 
        
        logger.debug("Enter openLogInConsole(int type),type={}",new Integer(type));
        
        byte[] oct = new byte[1];
        oct[0] = 0;

        setLogConfigParam(type, LOG_MODE_CONSOLE, oct);
        
        logger.debug("Leave openLogInConsole(int type)");
    }

    /**
     * Hands the whole logging setup to a native configuration file; a null name ends as
     * PkiException through the catch.
     */
    public static void openLog(String configFileName) throws PkiException
    {
        Logger logger = LoggerFactory.getLogger(Util.class); 
        
        logger.debug("Enter openLog(String configFileName),configFileName={}",configFileName);
        
        byte[] oct = null;

        try
        {
            oct = configFileName.getBytes("UTF-8");
        }
        catch(Exception e)
        {
            logger.error("openLog(String configFileName) throw exception",e);
            
            logger.debug("Level openLog(String configFileName)");
            
            throw new PkiException("Bad configFileName");
        }

        setLogConfigFile(oct);
        
        logger.debug("Level openLog(String configFileName)");
    }
    
    /**
     * Native logging is configured from the system properties net.belrerix.pki.type (Console or
     * File), net.belrerix.pki.level (DEBUG to FATAL) and, for File only, net.belrerix.pki.filename. Any
     * missing or unknown value leaves logging unconfigured.
     */
    private static void initLog()
    {
        // This runs from the static initializer, and every Throwable is swallowed, so a logging
        // problem can never stop the class from initializing.
        try
        {
            String value = System.getProperty("net.belrerix.pki.type");
            if(value==null)
                return;
            
            int type;
            if(value.equalsIgnoreCase("Console"))
            {
                type = LOG_MODE_CONSOLE;
            }
            else if(value.equalsIgnoreCase("File"))
            {
                type = LOG_MODE_FILE;
            }
            else
            {
                return;
            }
            
            value = System.getProperty("net.belrerix.pki.level");
            if(value==null)
                return;
            
            int level;
            if(value.equalsIgnoreCase("DEBUG"))
            {
                level = LOG_LEVEL_DEBUG;
            }
            else if(value.equalsIgnoreCase("INFO"))
            {
                level = LOG_LEVEL_INFO;
            }
            else if(value.equalsIgnoreCase("WARN"))
            {
                level = LOG_LEVEL_WARN;
            }
            else if(value.equalsIgnoreCase("ERROR"))
            {
                level = LOG_LEVEL_ERROR;
            }
            else if(value.equalsIgnoreCase("FATAL"))
            {
                level = LOG_LEVEL_FATAL;
            }
            else
            {
                return;
            }
            
            // Console output needs no file name, so the file-name property is never read in that
            // mode.
            if(type==LOG_MODE_CONSOLE)
            {
                openLogInConsole(level);
                return;
            }
            
            value = System.getProperty("net.belrerix.pki.filename");
            // File mode without a file name leaves native logging unconfigured.
            if(value==null)
                return;
            
            openLog(level,value);
        }
        catch(Throwable e)
        {
            
        }
    }

    /**
     * 编码SM2密文,默认使用SM2推荐曲线
     * 
     * @param data SM2密文,由C1||C3||C2组成
     * @return SM2密文DER编码,CipherText ::= SEQUENCE{
     *        xCoordinate INTEGER,
     *        yCoordinate INTEGER,
     *        HASH OCTET STRING SIZE (32),
     *        cipherText OCTET STRING }
     *
     * @throws PkiException
     */
    public static byte[] encodeSM2Cipher(byte[] data) throws PkiException
    {
        // Both encode overloads pass the same mode value to the native encoder; they differ only
        // in the curve.
        return SM2CipherToDER(
                Device.ECC_CURVE_SM2,
                28672,
                data);
    }

    /**
     * 编码SM2密文
     * 
     * @param curve 曲线
     * @param data  SM2密文,由C1||C3||C2组成
     * @return SM2密文DER编码,CipherText ::= SEQUENCE{
     *        xCoordinate INTEGER,
     *        yCoordinate INTEGER,
     *        HASH OCTET STRING SIZE (32),
     *        cipherText OCTET STRING }
     *
     * @throws PkiException
     */
    public static byte[] encodeSM2Cipher(int curve,byte[] data) throws PkiException
    {
        return SM2CipherToDER(
                curve,
                28672,
                data);
    }
    
    /**
     * 解码SM2密文
     * @param data SM2密文DER编码,CipherText ::= SEQUENCE{
     *        xCoordinate INTEGER,
     *        yCoordinate INTEGER,
     *        HASH OCTET STRING SIZE (32),
     *        cipherText OCTET STRING }
     * @return SM2密文,由C1||C3||C2组成
     * @throws PkiException
     */
    public static byte[] decodeSM2Cipher(byte[] data) throws PkiException
    {
        // Uses the default SM2 curve, matching the one-argument encodeSM2Cipher.
        return SM2CipherFromDER(Device.ECC_CURVE_SM2,data);
    }
    
    /**
     * 解码SM2密文
     * @param curve 曲线
     * @param data  SM2密文DER编码,CipherText ::= SEQUENCE{
     *        xCoordinate INTEGER,
     *        yCoordinate INTEGER,
     *        HASH OCTET STRING SIZE (32),
     *        cipherText OCTET STRING }
     * @return SM2密文,由C1||C3||C2组成
     * @throws PkiException
     */
    public static byte[] decodeSM2Cipher(int curve,byte[] data) throws PkiException
    {
        return SM2CipherFromDER(curve,data);
    }

    private static native byte[] SM2CipherToDER(int curve, int mode, byte[] data);
    private static native byte[] SM2CipherFromDER(int curve, byte[] data);

    /**
     * STORE_FLAG_REPLACE      =  0;  //替换原证书库  
     * STORE_FLAG_ADDTEMP      =  1;  //加入集合 
     * STORE_FLAG_RESTORE      =  2;  //还原默认 
     */
    public static final int STORE_FLAG_REPLACE      =  0;  //替换原证书库  
    public static final int STORE_FLAG_ADDTEMP      =  1;  //加入集合 
    public static final int STORE_FLAG_RESTORE      =  2;  //还原默认
    
    /**
     * The native setters take the store's raw handle; a handle of 0 stands for no store.
     */
    private static native void setRootCert(int flag,long store);
    private static native void setCACert(int flag,long store);
    
    /**
     * 设置基本证书库
     * 
     * @param flag 标志
     *              STORE_FLAG_REPLACE //替换原基本证书库 
     *              STORE_FLAG_ADDTEMP //把参数中的基本证书库，添加到原基本证书库中，
     *                                 //但并不替换原访问该证书库的指针，所以执行完该动作后，
     *                                 //原基本证书库和参数中的基本证书库有交集。
     *              STORE_FLAG_RESTORE //还原默认状态，所以参数中的rootStore将会被无视。
     * @param rootStore 证书库
     * @throws PkiException
     */
    public static void setRootCert(int flag,CertStore rootStore) throws PkiException
    {
        // A null store is sent as handle 0, which suits STORE_FLAG_RESTORE, where the store
        // argument is ignored.
        if(rootStore==null)
            setRootCert(flag, 0L);
        else
            setRootCert(flag, rootStore.hStore);
    }

    /**
     * 设置证书链库
     * 
     * @param flag 标志
     *              STORE_FLAG_REPLACE //替换原证书链库 
     *              STORE_FLAG_ADDTEMP //把参数中的证书链库，添加到原证书链库中，
     *                                 //但并不替换原访问该证书库的指针，所以执行完该动作后，
     *                                 //原证书链库和参数中的证书链库有交集。
     *              STORE_FLAG_RESTORE //还原默认状态，所以参数中的caStore将会被无视。
     * @param caStore 证书库
     * @throws PkiException
     */
    public static void setCACert(int flag,CertStore caStore) throws PkiException
    {
        // Same null-to-0 mapping as setRootCert.
        if(caStore==null)
            setCACert(flag, 0L);
        else
            setCACert(flag, caStore.hStore);
    }
    
    /**
     * 设置错误码,给java设置规定错误码(业务逻辑错误)时,调用此接口进行设置
     * @param error  待设置的错误码
     * @throws PkiException
     */
    public static native void setLastError(int error) throws PkiException;
    
    /**
     * 获取错误码
     * @return 错误码
     */
    public static native int getLastError();
    
    private static native byte[] json2Der(byte[] json);

    /**
     * Sends the JSON text to the native converter as UTF-8 bytes and returns the DER it produces.
     * A null json throws NullPointerException, which is not caught.
     */
    public static byte[] json2Der(String json) throws PkiException
    {
        byte[] data;
        try
        {
            data = json.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new PkiException("bad encode");
        }
        return json2Der(data);
    }
    
    private static native byte[] der2JsonByteArray(byte[] der, int off, int len);
    
    /**
     * off and len pass to the native converter unchecked; the native result is read as UTF-8 text.
     */
    public static String der2Json(byte[] der,int off,int len) throws PkiException
    {
        byte[] data = der2JsonByteArray(der, off, len);
        try
        {
            return new String(data,"UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new PkiException("bad encode");
        }
    }
    
    public static String der2Json(byte[] der) throws PkiException
    {
        // Converts the whole array; a null array throws NullPointerException.
        return der2Json(der, 0, der.length);
    }
    
    private static native void addDeviceProvider(int type, byte[] dstDir, byte[] dllContent, int off, int len,
            byte[] signature, byte[] param);

    private static native void addDeviceProvider(int type, byte[] dllPath,
            byte[] signature, byte[] param);
    
    /**
     * 添加一个设备模块
     * @param type 模块类型
     * @param dllPath dll路径
     * @param signature 签名
     * @param param 自定义参数,UTF8编码
     * @throws PkiException
     */
    public static void addDeviceProvider(int type, String dllPath, byte[] signature,
            String param) throws PkiException
    {
        // A relative dllPath is resolved against the JVM's working directory before it is handed
        // to native code.
        File f = new File(dllPath);
        
        dllPath = f.getAbsolutePath();
        
        byte[] utf8Path = null;
        byte[] utf8Param= null;

        try
        {
            utf8Path = dllPath.getBytes("UTF-8");
            // A null param stays null and is passed on as null rather than as an empty array.
            if(param!=null)
                utf8Param = param.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new PkiException("utf-8 encode fail", e);
        }

        addDeviceProvider(type, utf8Path, signature, utf8Param);
    }
    
    /**
     * 添加一个设备模块
     * @param type 模块类型
     * @param dllPath dll路径
     * @param signature 签名
     * @throws PkiException
     */
    public static void addDeviceProvider(int type, String dllPath, byte[] signature) throws PkiException
    {
        // The cast is required: with a bare null, the call would match both this String overload
        // and the four-argument byte[] overload, and would not compile.
        addDeviceProvider(type, dllPath, signature, (String)null);
    }
    
    /**
     * 添加设备
     * @param type
     * @param dirName
     * @param dllContent
     * @param off
     * @param len
     * @param signature
     * @param param
     * @throws PkiException
     */
    public static void addDeviceProvider(int type, String dirName, byte[] dllContent, int off, int len,
            byte[] signature, String param) throws PkiException
    {
        // Unlike the path overload, dirName is passed as given, with no absolute-path resolution.
        byte[] utf8Dir = null;
        byte[] utf8Param = null;
        try
        {
            utf8Dir = dirName.getBytes("UTF-8");
            if(param != null)
                utf8Param = param.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new PkiException("utf-8 encode fail", e);
        }
        
        addDeviceProvider(type, utf8Dir, dllContent, off, len, signature, utf8Param);
    }

    public static void addDeviceProvider(int type, String dirName, byte[] dllContent, int off, int len,
            byte[] signature) throws PkiException
    {
        addDeviceProvider(type, dirName, dllContent, off, len, signature, null);
    }
    
    public static void addDeviceProvider(int type, String dirName, byte[] dllContent,
            byte[] signature) throws PkiException
    {
        // Uses the whole content array; a null dllContent throws NullPointerException here.
        addDeviceProvider(type, dirName, dllContent, 0, dllContent.length, signature, null);
    }
    
    public static void addDeviceProvider(int type, String dirName, byte[] dllContent,
            byte[] signature,String param) throws PkiException
    {
        addDeviceProvider(type, dirName, dllContent, 0, dllContent.length, signature, param);
    }
    
    /**
     * 删除一个设备模块
     * @param type 设备模块类型
     * @throws PkiException
     */
    public static native void deleteDeviceProvider(int type) throws PkiException;
    
    /**
     * 设置环境变量
     * @param name 变量名
     * @param value 值
     * @throws PkiException
     */
    public static void setenv(String name,String value) throws PkiException
    {
        // Both strings are sent as UTF-8; a null name or value throws NullPointerException, which
        // is not caught.
        byte[] utf8Name = null;
        byte[] utf8Value = null;

        try
        {
            utf8Name = name.getBytes("UTF-8");
            utf8Value= value.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new PkiException("utf-8 encode fail", e);
        }

        setenv(utf8Name, utf8Value);
    }
    
    private static native void setenv(byte[] utf8Name,byte[] utf8Value) throws PkiException;
    
    /**
     * 设置用户输入口令界面的显示对象
     * @param dialog 用户输入口令界面的显示对象
     * @see net.belrerix.pki.IVerifyPwd
     * @throws PkiException
     */
    public static native void setVerifyPwdUIObject(IVerifyPwd dialog) throws PkiException;
    
    /**
     * 设置用户输入口令界面的显示类
     * @param verifyPwdClass 用于显示口令输入界面的类
     * @throws PkiException
     * @deprecated 请使用setVerifyPwdUIObject()方法进行设置
     */
    @Deprecated
    public static native void setVerifyPwdUIClass(Class verifyPwdClass) throws PkiException;
    
    /**
     * 设置用户输入口令界面的显示类
     * @param verifyPwdClassName 用于显示口令输入界面的类名
     * @throws PkiException
     * @deprecated 请使用setVerifyPwdUIObject()方法进行设置
     */
    @Deprecated
    public static void setVerifyPwdUIClass(String verifyPwdClassName) throws PkiException
    {
        Class cls = null;
        try
        {
            // Class.forName with one argument uses Util's own class loader, so the named class
            // must be visible to that loader.
            cls = Class.forName(verifyPwdClassName);
        }
        catch(ClassNotFoundException e)
        {
            throw new PkiException("no such class:"+verifyPwdClassName, e);
        }
        setVerifyPwdUIClass(cls);
    }
    
    /**
     * 从pkcs1的公钥编码得到subjectPublicKeyInfo的编码
     * @param algId
     * @param pkcs1Encode
     * @return subjectPublicKeyInfo的编码
     * @throws PkiException
     */
    public static native byte[] newSubjectPublicKeyInfoEncode(int algId,byte[] pkcs1Encode) throws PkiException;
    
    /**
     * 根据PKCS5 v2.0进行算法推导，使用HMAC算法
     * 
     * @param hashAlg hash算法
     * @param password 密码
     * @param salt 盐
     * @param iterCount 迭代次数
     * @param keyLength 所需密钥的长度
     * @return keyLength长的密钥
     * @throws PkiException
     */
    public static native byte[] pkcs5PBKDF2(int hashAlg,byte[] password,byte[] salt,int iterCount,int keyLength) throws PkiException;
    
    /**
     * 设置全局允许读取的证书类型
     * @param allowCertType 证书类型
     * @throws PkiException
     */
    public static void setAllowCertType(String allowCertType) throws PkiException
    {
        byte[] oct = null;
        try
        {
            // A null argument throws NullPointerException, which this catch turns into
            // PkiException.
            oct = allowCertType.getBytes("UTF-8");
        }
        catch(Exception e)
        {
            throw new PkiException("bad allowCertType",e);
        }
        setAllowCertType(oct);
    }

    private static native void setAllowCertType(byte[] allowCertType);
    /**
     * 获取全局允许读取的证书类型
     * @return 全局允许读取的证书类型
     */
    public static native String getAllowCertType();
    
    /**
     * 加工传入的数据格式为SET-OF格式
     * @param pkcs1Encode
     * @return byte SET-OF格式的数据
     * @throws PkiException
     */
    public static native byte[] encodeSetOf(byte[] pkcs1Encode) throws PkiException;
}
