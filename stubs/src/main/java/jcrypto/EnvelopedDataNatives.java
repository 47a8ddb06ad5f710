/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.EnvelopedData.
 * An EnvelopedData handle holds a SoftEnvelopedData.
 */
package jcrypto;

import java.security.cert.X509Certificate;

import net.belrerix.pki.IEnvelopedDataDecryptKey;
import net.belrerix.pki.PkiException;

public final class EnvelopedDataNatives {
	/** The decrypt certificate of the envelopes newEnvelopedDataDecryptHandle makes (setDecryptCert). */
	private static volatile X509Certificate decryptCert;

	private EnvelopedDataNatives() {
	}

	private static SoftEnvelopedData env(long hEnvelopedData) throws PkiException {
		return Handles.get(hEnvelopedData, SoftEnvelopedData.class);
	}

	public static long newEnvelopedData(boolean enc) {
		return Handles.put(new SoftEnvelopedData(enc));
	}

	public static void freeEnvelopedData(long hEnvelopedData) {
		Handles.free(hEnvelopedData, SoftEnvelopedData.class);
	}

	public static long newEnvelopedDataEncryptHandle() {
		return newEnvelopedData(true);
	}

	/** An envelope to decrypt with the certificate setDecryptCert set, if any. */
	public static long newEnvelopedDataDecryptHandle() {
		SoftEnvelopedData env = new SoftEnvelopedData(false);
		X509Certificate cert = decryptCert;
		if (cert != null) {
			env.addDecryptCertificate(cert);
		}
		return Handles.put(env);
	}

	public static void setDecryptCert(long hCert) throws PkiException {
		decryptCert = CertificateNatives.cert(hCert);
	}

	/** Recipients are identified by issuer and serial number unless addCertificate asks otherwise. */
	public static boolean isUseSubjectKeyIdentifier() {
		return false;
	}

	public static void setEncryptAlgorithm(long hEnvelopedData, int algo) throws PkiException {
		env(hEnvelopedData).setAlgorithm(algo);
	}

	public static int getEncryptAlgorithm(long hEnvelopedData) {
		SoftEnvelopedData env = Handles.find(hEnvelopedData, SoftEnvelopedData.class);
		if (env == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		return env.algorithm();
	}

	public static void addCertificate(long hEnvelopedData, long hCert, boolean ki) throws PkiException {
		env(hEnvelopedData).addRecipient(CertificateNatives.cert(hCert), ki);
	}

	public static void setNoContentInfo(long hEnvelopedData) throws PkiException {
		env(hEnvelopedData).setContentInfo(false);
	}

	public static boolean isContentInfo(long hEnvelopedData) {
		SoftEnvelopedData env = Handles.find(hEnvelopedData, SoftEnvelopedData.class);
		if (env == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return false;
		}
		return env.isContentInfo();
	}

	public static void setIntegerAttribute(long hEnvelopedData, int atrrId, int value) throws PkiException {
		env(hEnvelopedData).setIntegerAttribute(atrrId, value);
	}

	public static byte[] encrypt(long hEnvelopedData, byte[] data, int offset, int len) throws PkiException {
		return env(hEnvelopedData).encrypt(data, offset, len);
	}

	public static byte[] encryptInit(long hEnvelopedData) throws PkiException {
		return env(hEnvelopedData).encryptInit();
	}

	public static byte[] encryptUpdate(long hEnvelopedData, byte[] data, int offset, int len) throws PkiException {
		return env(hEnvelopedData).encryptUpdate(data, offset, len);
	}

	public static byte[] encryptFinal(long hEnvelopedData) throws PkiException {
		return env(hEnvelopedData).encryptFinal();
	}

	/** The envelope of a whole memory buffer, in a new one. */
	public static long encryptToStream(long hEnvelopedData, long hStream) throws PkiException {
		byte[] data = UtilNatives.readAll(hStream);
		return UtilNatives.newBuffer(env(hEnvelopedData).encrypt(data, 0, data.length));
	}

	public static void addDecryptCertificate(long hEnvelopedData, long hCert) throws PkiException {
		env(hEnvelopedData).addDecryptCertificate(CertificateNatives.cert(hCert));
	}

	public static void addStore(long hEnvelopedData, long hStore) throws PkiException {
		env(hEnvelopedData).addStore(Handles.get(hStore, CertStoreNatives.Store.class));
	}

	public static void setDevice(long hEnvelopedData, long hDevice) throws PkiException {
		env(hEnvelopedData).setDevice(SoftDevice.getHandle(hDevice));
	}

	/** The user password to verify on the device of the recipient's key pair, if not logged in there. */
	public static boolean setPwd(long hEnvelopedData, byte[] pwd) {
		SoftEnvelopedData env = Handles.find(hEnvelopedData, SoftEnvelopedData.class);
		if (env == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return false;
		}
		env.setPwd(pwd);
		return true;
	}

	public static void setKey(long hEnvelopedData, byte[] key) throws PkiException {
		env(hEnvelopedData).setKey(key);
	}

	public static void setDecryptKeyCallback(long hEnvelopedData, IEnvelopedDataDecryptKey decryptKeyObj)
			throws PkiException {
		env(hEnvelopedData).setCallback(decryptKeyObj);
	}

	public static byte[] decrypt(long hEnvelopedData, byte[] env, int offset, int len) throws PkiException {
		return env(hEnvelopedData).decrypt(env, offset, len);
	}

	public static void decryptInit(long hEnvelopedData) throws PkiException {
		env(hEnvelopedData).decryptInit();
	}

	public static byte[] decryptUpdate(long hEnvelopedData, byte[] env, int offset, int len) throws PkiException {
		return env(hEnvelopedData).decryptUpdate(env, offset, len);
	}

	public static void decryptFinal(long hEnvelopedData) throws PkiException {
		env(hEnvelopedData).decryptFinal();
	}

	public static void decryptPostCheck(long hEnvelopedData) throws PkiException {
		env(hEnvelopedData).postCheck();
	}

	/** A Certificate handle of the certificate whose key pair decrypted the content key, 0 for none. */
	public static long getDecryptCertificate(long hEnvelopedData) {
		SoftEnvelopedData env = Handles.find(hEnvelopedData, SoftEnvelopedData.class);
		X509Certificate cert = env == null ? null : env.decryptCertificate();
		if (cert == null) {
			Handles.setLastError(env == null ? Handles.ERR_BAD_HANDLE : Handles.ERR_NOT_FOUND);
			return 0;
		}
		return CertificateNatives.handleOf(cert);
	}

	public static byte[] getRecipientInfosEncode(long hEnvelopedData) throws PkiException {
		return env(hEnvelopedData).recipientInfos();
	}
}
