/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Util: the
 * root and CA certificates trusted (TrustStore), memory buffers, last error, DER string
 * decoding, DER <-> JSON, PBKDF2, SM2 cipher DER, RSA private key and SubjectPublicKeyInfo
 * encoding, SET OF, environment, log settings, allowed certificate type, device providers, the
 * password prompt of the devices (SoftDevice).
 * No hardware driver can be loaded here: a device provider is only recorded.
 */
package jcrypto;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;

import net.belrerix.pki.IVerifyPwd;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.BigIntegers;

public final class UtilNatives {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** The DER tag of each Util EXTENSION_TYPE_* code (index), 0 for none. */
	private static final int[] STRING_TAGS = { 0, 4, 6, 12, 18, 19, 20, 21, 22, 25, 26, 27, 28, 30 };
	/** The field length in bytes of each Device.ECC_CURVE_* (index), 0 for none. */
	private static final int[] CURVE_BYTES = { 0, 24, 28, 32, 48, 66, 24, 32 };

	/** The library's environment, as setenv left it. */
	static final Map<String, String> ENV = new HashMap<String, String>();
	/** Recorded device providers by type. */
	static final Map<Integer, String> DEVICE_PROVIDERS = new HashMap<Integer, String>();
	private static volatile String allowCertType = "";

	private UtilNatives() {
	}

	/** A native memory buffer: its bytes and the read position. */
	static final class Buffer {
		byte[] data = new byte[0];
		int length = 0;
		int position = 0;
	}

	private static Buffer buffer(long hBuffer) throws IOException {
		Buffer buffer = Handles.find(hBuffer, Buffer.class);
		if (buffer == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			throw new IOException("bad buffer handle " + hBuffer);
		}
		return buffer;
	}

	/** A new buffer holding data, for other natives that return a buffer. */
	static long newBuffer(byte[] data) {
		Buffer buffer = new Buffer();
		buffer.data = data;
		buffer.length = data.length;
		return Handles.put(buffer);
	}

	/** Reads the rest of a buffer, for other natives that take a buffer. */
	static byte[] readAll(long hBuffer) throws PkiException {
		Buffer buffer = Handles.get(hBuffer, Buffer.class);
		byte[] data = Arrays.copyOfRange(buffer.data, buffer.position, buffer.length);
		buffer.position = buffer.length;
		return data;
	}

	public static long newBuffer() {
		return Handles.put(new Buffer());
	}

	public static void writeDataToBuffer(long hBuffer, byte[] data, int off, int len) throws PkiException {
		Buffer buffer = Handles.get(hBuffer, Buffer.class);
		if (buffer.length + len > buffer.data.length) {
			buffer.data = Arrays.copyOf(buffer.data, Math.max(buffer.length + len, 2 * buffer.data.length));
		}
		System.arraycopy(data, off, buffer.data, buffer.length, len);
		buffer.length += len;
	}

	public static void freeBuffer(long hBuffer) {
		Handles.free(hBuffer, Buffer.class);
	}

	/** Reads as InputStream.read does: -1 at the end. */
	public static int readDataFromBuffer(long hBuffer, byte[] data, int off, int len) throws IOException {
		Buffer buffer = buffer(hBuffer);
		int n = Math.min(len, buffer.length - buffer.position);
		// Unlike InputStream.read, which returns 0 for a zero len and throws for a negative one,
		// this returns -1 for both, as it does at the end of the data.
		if (n <= 0) {
			return -1;
		}
		System.arraycopy(buffer.data, buffer.position, data, off, n);
		buffer.position += n;
		return n;
	}

	public static int getAvailableLengthFromBuffer(long hBuffer) throws IOException {
		Buffer buffer = buffer(hBuffer);
		return buffer.length - buffer.position;
	}

	/** A new buffer of the next len bytes (at most) read from hBuffer; 0 on failure. */
	public static long createBuffer(long hBuffer, int len) {
		Buffer buffer = Handles.find(hBuffer, Buffer.class);
		if (buffer == null || len < 0) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		int n = Math.min(len, buffer.length - buffer.position);
		byte[] data = Arrays.copyOfRange(buffer.data, buffer.position, buffer.position + n);
		buffer.position += n;
		return newBuffer(data);
	}

	public static int skipLengthFromBuffer(long hBuffer, int len) throws IOException {
		Buffer buffer = buffer(hBuffer);
		int n = Math.min(len, buffer.length - buffer.position);
		buffer.position += n;
		return n;
	}

	/** A copy of the buffer, read position included; 0 on failure. */
	public static long dupBuffer(long hBuffer) {
		Buffer buffer = Handles.find(hBuffer, Buffer.class);
		if (buffer == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		Buffer copy = new Buffer();
		copy.data = Arrays.copyOf(buffer.data, buffer.length);
		copy.length = buffer.length;
		copy.position = buffer.position;
		return Handles.put(copy);
	}

	public static void setLastError(int error) {
		Handles.setLastError(error);
	}

	public static int getLastError() {
		return Handles.lastError();
	}

	/**
	 * The content of a DER string of the given EXTENSION_TYPE_* code; for an object identifier,
	 * its dotted text.
	 */
	public static byte[] decodeDERStringEncode(int type, byte[] data) throws PkiException {
		DerJson.Tlv tlv = DerJson.readOne(data, 0, data.length);
		if (type < 1 || type >= STRING_TAGS.length || tlv.tagClass != 0 || tlv.constructed
				|| tlv.tag != STRING_TAGS[type]) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "not a DER string of type " + type);
		}
		return type == 2 ? DerJson.oid(tlv.content()).getBytes(UTF8) : tlv.content();
	}

	public static byte[] json2Der(byte[] json) throws PkiException {
		return DerJson.toDer(json);
	}

	public static byte[] der2JsonByteArray(byte[] der, int off, int len) throws PkiException {
		return DerJson.toJson(der, off, len);
	}

	/** PBKDF2 (PKCS #5 v2.0) with HMAC over a Hash constant. */
	public static byte[] pkcs5PBKDF2(int hashAlg, byte[] password, byte[] salt, int iterCount, int keyLength)
			throws PkiException {
		Mac mac = Algorithms.hmac(hashAlg, password);
		if (mac == null || iterCount < 1 || keyLength < 0) {
			throw Handles.fail(Handles.ERR_FAIL, "bad PBKDF2 parameter");
		}
		byte[] key = new byte[keyLength];
		for (int block = 1, pos = 0; pos < keyLength; block++) {
			mac.update(salt);
			mac.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
			byte[] u = mac.doFinal();
			byte[] t = u.clone();
			for (int i = 1; i < iterCount; i++) {
				u = mac.doFinal(u);
				for (int j = 0; j < t.length; j++) {
					t[j] ^= u[j];
				}
			}
			int n = Math.min(t.length, keyLength - pos);
			System.arraycopy(t, 0, key, pos, n);
			pos += n;
		}
		return key;
	}

	private static int[] sm2Lengths(int curve, int mode) throws PkiException {
		java.security.MessageDigest md = Algorithms.digest(mode);
		if (curve < 1 || curve >= CURVE_BYTES.length || md == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported curve or hash");
		}
		return new int[] { CURVE_BYTES[curve], md.getDigestLength() };
	}

	/** C1 (04 || x || y) || C3 (hash) || C2 to SEQUENCE { x, y, hash, cipherText }. */
	public static byte[] SM2CipherToDER(int curve, int mode, byte[] data) throws PkiException {
		int[] lengths = sm2Lengths(curve, mode);
		int f = lengths[0];
		int c2 = 1 + 2 * f + lengths[1];
		if (data.length < c2 || data[0] != 4) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad SM2 cipher");
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + f))));
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(data, 1 + f, 1 + 2 * f))));
		v.add(new DEROctetString(Arrays.copyOfRange(data, 1 + 2 * f, c2)));
		v.add(new DEROctetString(Arrays.copyOfRange(data, c2, data.length)));
		return encoded(new DERSequence(v));
	}

	/** SEQUENCE { x, y, hash, cipherText } to C1 (04 || x || y) || C3 (hash) || C2. */
	public static byte[] SM2CipherFromDER(int curve, byte[] data) throws PkiException {
		int f = sm2Lengths(curve, 0x7000)[0];
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data));
			if (seq.size() != 4) {
				throw new IllegalArgumentException();
			}
			byte[] x = BigIntegers.asUnsignedByteArray(f, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
			byte[] y = BigIntegers.asUnsignedByteArray(f, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
			byte[] hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
			byte[] cipher = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
			byte[] out = new byte[1 + 2 * f + hash.length + cipher.length];
			out[0] = 4;
			System.arraycopy(x, 0, out, 1, f);
			System.arraycopy(y, 0, out, 1 + f, f);
			System.arraycopy(hash, 0, out, 1 + 2 * f, hash.length);
			System.arraycopy(cipher, 0, out, 1 + 2 * f + hash.length, cipher.length);
			return out;
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad SM2 cipher DER");
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad SM2 cipher DER");
		}
	}

	/** The PKCS #1 RSAPrivateKey DER of the key's numbers (big-endian); null on failure. */
	public static byte[] encodeRSAPrivKey(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dP, byte[] dQ,
			byte[] qInv) {
		try {
			return new RSAPrivateKey(new BigInteger(1, n), new BigInteger(1, e), new BigInteger(1, d),
					new BigInteger(1, p), new BigInteger(1, q), new BigInteger(1, dP), new BigInteger(1, dQ),
					new BigInteger(1, qInv)).getEncoded();
		} catch (Exception ex) {
			Handles.setLastError(Handles.ERR_BAD_DATA);
			return null;
		}
	}

	/** SubjectPublicKeyInfo of a PKCS #1 RSAPublicKey; algId is KeyPair.RSA (1), the one supported. */
	public static byte[] newSubjectPublicKeyInfoEncode(int algId, byte[] pkcs1Encode) throws PkiException {
		if (algId != 1) {
			Handles.setLastError(Handles.ERR_UNSUPPORTED);
			throw new UnsupportedException("unsupported key algorithm " + algId);
		}
		try {
			RSAPublicKey key = RSAPublicKey.getInstance(ASN1Primitive.fromByteArray(pkcs1Encode));
			return encoded(new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), key));
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad RSA public key");
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad RSA public key");
		}
	}

	/** The DER SET OF the DER values that data holds one after another. */
	public static byte[] encodeSetOf(byte[] pkcs1Encode) throws PkiException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		try {
			ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(pkcs1Encode));
			for (ASN1Primitive obj = in.readObject(); obj != null; obj = in.readObject()) {
				v.add(obj);
			}
			in.close();
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad DER values");
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad DER values");
		}
		return encoded(new DERSet(v));
	}

	private static byte[] encoded(org.bouncycastle.asn1.ASN1Object obj) throws PkiException {
		try {
			return obj.getEncoded("DER");
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_FAIL, "DER encoding failed");
		}
	}

	public static void setenv(byte[] utf8Name, byte[] utf8Value) throws PkiException {
		String name = new String(utf8Name, UTF8);
		if (name.length() == 0 || name.indexOf('=') >= 0) {
			throw Handles.fail(Handles.ERR_FAIL, "bad environment variable name");
		}
		synchronized (ENV) {
			ENV.put(name, new String(utf8Value, UTF8));
		}
	}

	/** Util.LOG_LEVEL_* and mode 1 file, 2 console. */
	public static void setLogConfigParam(int type, int mode, byte[] fileName) throws PkiException {
		Handles.openLog(type, mode, mode == 1 ? new String(fileName, UTF8) : null);
	}

	/**
	 * A properties file with the keys of Util's system properties net.belrerix.pki.*: type
	 * (Console or File), level (DEBUG, INFO, WARN, ERROR or FATAL), filename.
	 */
	public static void setLogConfigFile(byte[] configFileName) throws PkiException {
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream(new String(configFileName, UTF8));
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "cannot read log config " + e.getMessage());
		}
		int mode = "File".equalsIgnoreCase(props.getProperty("type")) ? 1
				: "Console".equalsIgnoreCase(props.getProperty("type")) ? 2 : 0;
		int level = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR", "FATAL")
				.indexOf(props.getProperty("level", "").toUpperCase()) + 1;
		String file = props.getProperty("filename");
		if (mode == 0 || level == 0 || (mode == 1 && file == null)) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad log config");
		}
		Handles.openLog(level, mode, file);
	}

	public static void setAllowCertType(byte[] type) {
		allowCertType = new String(type, UTF8);
	}

	public static String getAllowCertType() {
		return allowCertType;
	}

	public static void addDeviceProvider(int type, byte[] dstDir, byte[] dllContent, int off, int len,
			byte[] signature, byte[] param) throws PkiException {
		recordProvider(type, "dir=" + new String(dstDir, UTF8) + " module=" + len + " bytes", param);
	}

	public static void addDeviceProvider(int type, byte[] dllPath, byte[] signature, byte[] param)
			throws PkiException {
		recordProvider(type, "path=" + new String(dllPath, UTF8), param);
	}

	private static void recordProvider(int type, String module, byte[] param) {
		synchronized (DEVICE_PROVIDERS) {
			DEVICE_PROVIDERS.put(type, module + (param == null ? "" : " param=" + new String(param, UTF8)));
		}
	}

	public static void deleteDeviceProvider(int type) throws PkiException {
		synchronized (DEVICE_PROVIDERS) {
			if (DEVICE_PROVIDERS.remove(type) == null) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "no device provider of type " + type);
			}
		}
	}

	private static volatile IVerifyPwd verifyPwdObject;
	private static volatile Class<?> verifyPwdClass;

	/** The password prompt object set here for every device, null for none. */
	public static void setVerifyPwdUIObject(IVerifyPwd dialog) {
		verifyPwdObject = dialog;
	}

	/** The prompt class, made with its no-argument constructor each time it is asked. */
	public static void setVerifyPwdUIClass(Class<?> cls) throws PkiException {
		if (cls != null && !IVerifyPwd.class.isAssignableFrom(cls)) {
			throw Handles.fail(Handles.ERR_FAIL, cls.getName() + " is not an IVerifyPwd");
		}
		verifyPwdClass = cls;
	}

	/** The prompt object of Util.setVerifyPwdUIObject, else a new one of setVerifyPwdUIClass, else null. */
	static IVerifyPwd verifyPwdUI() {
		IVerifyPwd ui = verifyPwdObject;
		Class<?> cls = verifyPwdClass;
		if (ui == null && cls != null) {
			try {
				ui = (IVerifyPwd) cls.newInstance();
			} catch (Exception e) {
				Handles.log(4, "cannot make the password prompt " + cls.getName() + ": " + e);
			}
		}
		return ui;
	}

	/** Util.STORE_FLAG_REPLACE, STORE_FLAG_ADDTEMP and STORE_FLAG_RESTORE. */
	private static final int STORE_FLAG_REPLACE = 0, STORE_FLAG_ADDTEMP = 1, STORE_FLAG_RESTORE = 2;

	public static void setRootCert(int flag, long store) throws PkiException {
		setTrusted(TrustStore.ROOTS, flag, store);
	}

	public static void setCACert(int flag, long store) throws PkiException {
		setTrusted(TrustStore.CAS, flag, store);
	}

	/**
	 * Replaces the trusted certificates with those of the store, adds those missing, or
	 * restores the default (none registered; the store is ignored).
	 */
	private static void setTrusted(List<X509Certificate> trusted, int flag, long store) throws PkiException {
		if (flag != STORE_FLAG_REPLACE && flag != STORE_FLAG_ADDTEMP && flag != STORE_FLAG_RESTORE) {
			throw Handles.fail(Handles.ERR_FAIL, "bad store flag " + flag);
		}
		List<X509Certificate> certs = flag == STORE_FLAG_RESTORE ? new ArrayList<X509Certificate>()
				: CertStoreNatives.certificates(store);
		synchronized (trusted) {
			if (flag != STORE_FLAG_ADDTEMP) {
				trusted.clear();
			}
			for (X509Certificate cert : certs) {
				if (!trusted.contains(cert)) {
					trusted.add(cert);
				}
			}
		}
	}
}
