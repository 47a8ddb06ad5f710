/*
 * Wraps a native certificate store handle kept in hStore. A store is opened by type and name
 * through the public constructor, or built from PFX or P7C bytes by the static loaders. It is then
 * read, added to, deleted from or exported through the native calls. A zero handle means no store;
 * close, free and the finalizer release a nonzero handle and reset it to zero. The loaders report
 * failure by returning null rather than throwing.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertStore implements Freeable {
	/**
	 * Native store handle; zero means not opened or already closed, and every instance method
	 * passes it unchanged to the native calls.
	 */
	long hStore = 0;

	static {
		// Loads the native library when the class is initialized, so the native methods below can
		// bind before any of them is called.
		System.loadLibrary("BelrerixJCrypto");
	}

	private static native long openStore(int store, byte[] name);

	private static native int getStoreCertCount(long hStore);

	private static native void closeStore(long hStore);

	private static native long getStoreCert(long hStore, int num);

	private static native void addStoreCert(long hStore, long hCert);

	private static native void deleteStoreCert(long hStore, long hCert);

	private static native long loadPfx(byte[] data, byte[] pwd);

	private static native long loadP7cStroe(byte[] data);

	private static native byte[] exportP7c(long hStore);

	/**
	 * Values for the store argument of the public constructor; createMemoryStore passes 2 instead.
	 */
	public static final int CURRENT_USER = 0;
	public static final int LOCAL_MACHINE = 1;

	/**
	 * Store names; the constructor encodes them as UTF-8 before they reach openStore.
	 */
	public static final String MY = "my";
	public static final String OTHERS = "others";
	public static final String CA = "ca";
	public static final String ROOT = "root";
	public static final String DEVICE = "device";

	private final Logger logger = LoggerFactory.getLogger(CertStore.class);

	/**
	 * An encoding failure becomes PkiException and a zero handle from openStore becomes
	 * JniException, so an object built here always holds a nonzero handle.
	 */
	public CertStore(int store, String name) throws PkiException {
		logger.debug("Enter CertStore(int type,String name),type={},name={}",
				new Integer(store), name);
		byte[] octs;
		try {
			octs = name.getBytes("UTF-8");
		} catch (Exception e) {
			logger.error("CertStore(int type,String name) throw exception", e);
			logger.debug("Leave CertStore(int type,String name)");
			throw new PkiException("Bad name Encode");
		}
		long hStore = openStore(store, octs);
		if (hStore == 0) {
			logger.debug("Leave CertStore(int type,String name),openStore return null");
			throw new JniException("Open Store Fail");
		}
		init(hStore);
		logger.debug("Leave CertStore(int type,String name),hStore={}",
				new Long(hStore));
	}

	/**
	 * Wraps a handle already produced by a native loader, without checking it or opening anything.
	 */
	private CertStore(long hStore) {
		init(hStore);
	}

	private void init(long hStore) {
		this.hStore = hStore;
	}

	/**
	 * Goes through the public constructor with store 2 and an empty name, so a zero handle throws
	 * JniException just as it does for a named store.
	 */
	public static CertStore createMemoryStore() throws PkiException {
		return new CertStore(2, "");
	}

	/**
	 * Releases the handle at most once: resetting hStore to zero makes later calls to close, free
	 * or the finalizer skip the native call.
	 */
	public void close() {
		logger.debug("Enter close()");
		if (hStore != 0) {
			logger.debug("hStore={}", new Long(hStore));
			closeStore(hStore);
			hStore = 0;
		}
		logger.debug("Leave close()");
	}

	public int getCertificateCount() {
		int ret = getStoreCertCount(hStore);
		logger.debug("Enter getCertificateCount(),hStore={}", new Long(hStore));
		logger.debug("Leave getCertificateCount(),return {}", new Integer(ret));
		return ret;
	}

	/**
	 * Returns null rather than throwing when the native layer gives a zero certificate handle or
	 * the Certificate wrapper cannot be built; the exception is only logged at debug level.
	 */
	public Certificate getCertificate(int index) {
		logger.debug(
				"Enter getCertificate(int index),hStore={},index={}",
				new Long(hStore), new Integer(index));
		long hCert = getStoreCert(hStore, index);
		if (hCert == 0) {
			logger.debug("Leave getCertificate(int index),return null");
			return null;
		}
		try {
			Certificate ret = new Certificate(hCert);
			logger.debug("Leave getCertificate(int index),hCert={}", new Long(
					hCert));
			return ret;
		} catch (Exception e) {
			logger.debug("getCertificate(int index) catch exception", e);
		}
		logger.debug("Leave getCertificate(int index),return null");
		return null;
	}

	public void addCertificate(Certificate cert) throws PkiException {
		logger.debug(
				"Enter addCertificate(Certificate cert),hStore={},hCert={}",
				new Long(hStore), new Long(cert.hCert));
		// Passes the certificate's raw handle; cert must be non-null, since reading cert.hCert for
		// the log already throws NullPointerException.
		addStoreCert(hStore, cert.hCert);
		logger.debug("Leave addCertificate(Certificate cert)");
	}

	public void deleteCertificate(Certificate cert) throws PkiException {
		logger.debug("Enter deleteCertificate(Certificate cert),hStore={},hCert={}",
				new Long(hStore), new Long(cert.hCert));
		deleteStoreCert(hStore, cert.hCert);
		logger.debug("Leave deleteCertificate(Certificate cert)");
	}

	public byte[] exportP7c() throws PkiException {
		logger.debug("Enter exportP7c(),hStore={}", new Long(hStore));
		byte[] ret = exportP7c(hStore);
		logger.debug("Leave exportP7c()");
		return ret;
	}

	/**
	 * A UTF-8 encoding error, a zero handle from the native loadPfx or a failing wrapper all
	 * return null; in the last case the native store is closed before returning.
	 */
	public static CertStore loadPfx(byte[] data, String pwd) {
		Logger logger = LoggerFactory.getLogger(CertStore.class);
		// Logs only whether a password was given, never its value.
		if (logger.isDebugEnabled()) {
			if (pwd == null) {
				logger.debug("Enter loadPfx(byte[]data,String pwd),no pwd");
			} else if (pwd.length() == 0) {
				logger.debug("Enter loadPfx(byte[]data,String pwd),pwd is empty");
			} else {
				logger.debug("Enter loadPfx(byte[]data,String pwd),has pwd");
			}
		}
		byte[] octspwd;
		// A null password reaches the native loader as a null array, unlike an empty password,
		// which becomes a zero-length array.
		if (pwd == null) {
			octspwd = null;
		} else {
			try {
				octspwd = pwd.getBytes("UTF-8");
			} catch (Exception e) {
				logger.error(
						"loadPfx(byte[]data,String pwd) throw exception", e);
				logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
				return null;
			}
		}
		long hStore = loadPfx(data, octspwd);
		if (hStore == 0) {
			logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
			return null;
		}
		try {
			CertStore ret = new CertStore(hStore);
			logger.debug("Leave loadPfx(byte[]data,String pwd),hStore={}",
					new Long(hStore));
			return ret;
		} catch (Exception e) {
			logger.error("loadPfx(byte[]data,String pwd) throw exception", e);
			logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
			closeStore(hStore);
			return null;
		}
	}

	/**
	 * Follows the same null-on-failure rules as loadPfx, without a password; data must be non-null
	 * because its length is logged first.
	 */
	public static CertStore loadP7c(byte[] data) {
		Logger logger = LoggerFactory.getLogger(CertStore.class);
		logger.debug("Enter loadP7c(byte[]data),data length={}", new Integer(
				data.length));
		long hStore = loadP7cStroe(data);
		if (hStore == 0) {
			logger.debug("Leave loadP7c(byte[]data),return null");
			return null;
		}
		try {
			CertStore ret = new CertStore(hStore);
			logger.debug("Leave loadP7c(byte[]data),hStore={}", new Long(hStore));
			return ret;
		} catch (Exception e) {
			logger.error("loadP7c(byte[]data) throw exception", e);
			logger.debug("Leave loadP7c(byte[]data),return null");
			closeStore(hStore);
			return null;
		}
	}

	/**
	 * Freeable hook, identical to close.
	 */
	public void free() {
		close();
	}

	/**
	 * Last-resort release for stores that were never closed; super.finalize still runs if free
	 * throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
}
