/*
 * Wraps a native certificate verification context held in hCertVerify. Callers first feed it root
 * and CA certificates, CRLs, OCSP responses and OCSP certificate pairs, along with option bits, a
 * parameter string, a verify time and extensions to ignore. They then call verify, which combines
 * the native return code and status into one result through getCertStatus and keeps the revocation
 * details in fields. The certificate path, a public key, policy sets and revocation information
 * can be read back afterwards. free or the finalizer releases the handle and resets it to zero.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertVerify implements Freeable {
	/**
	 * Native context handle; zero after free.
	 */
	private long hCertVerify = 0;

	static {
		System.loadLibrary("BelrerixJCrypto");
	}

	private native static long newCertVerify();

	/**
	 * Package-private, so a raw context handle can be released from elsewhere in the package.
	 */
	native static void freeCertVerify(long hCertVerify);

	private static native void addRootCert(long hCertVerify, long hCert);

	private static native void addCACert(long hCertVerify, long hCert);

	private static native void addCRL(long hCertVerify, byte[] crl,
			int offset, int len);

	private static native void addOCSP(long hCertVerify, byte[] ocsp,
			int offset, int len, long hOcspCert);

	private static native void setOption(long hCertVerify, int option);

	private static native void setParam(long hCertVerify, byte[] param);

	private static native void setVerifyTime(long hCertVerify, byte[] time);

	private static native void addIgnoreExtension(long hCertVerify,
			byte[] oid);

	/**
	 * The only instance native method in the class, so the native code receives this object;
	 * verify reads verifyreturn, revtimevalue and reason after calling it.
	 */
	private native int verify(long hCertVerify, long hCert);

	private static native long[] getCertPath(long hCertVerify);

	private static native long getPublicKey(long hCertVerify, int use);

	private static native byte[][] getAuthPolicySet(long hCertVerify);

	private static native byte[][] getUserPolicySet(long hCertVerify);

	private static native void addOCSPCert(long hCertVerify, long hIssuerCert,
			long hOcspCert);

	private static native RevokeInfoSource[] getRevokeInfoSource(long hCertVerify, int index);

	/**
	 * Each option is a distinct bit, so OR-ing them sets several at once; for example
	 * OPTION_VERIFYEEREVOKE | OPTION_VERIFYCAREVOKE is 8 | 16 = 24.
	 */
	public static final int OPTION_USEV1CERT = 1;
	public static final int OPTION_USEALLCACERT = 2;
	public static final int OPTION_IGNOREALLEXT = 4;
	public static final int OPTION_VERIFYEEREVOKE = 8;
	public static final int OPTION_VERIFYCAREVOKE = 16;
	public static final int OPTION_ONLINE_GETCACERT = 32;
	public static final int OPTION_ONLINE_GETREVOKEINFO = 64;

	/**
	 * Statuses verify returns when the native return code is 1; the native status is passed
	 * through unchanged.
	 */
	public static final int CERT_STATUS_UNREVOKED = 1;
	public static final int STATUS_UNDETERMINED = -1;
	public static final int STATUS_REVOKED = 0;
	public static final int STATUS_CA_REVOKED = -2;

	/**
	 * Statuses verify returns for every other native return code, mapped by getCertStatus.
	 */
	public static final int STATUS_OTHER_ERROR = -1000;
	public static final int STATUS_BULID_CERTPATH_FAIL = -1001;
	public static final int STATUS_VERIFY_CERTPATH_FAIL = -1002;
	public static final int STATUS_NOT_IN_VALIDITY = -1003;
	public static final int STATUS_NO_ROOTCERT = -1004;
	public static final int STATUS_NO_REVOKE_INFO = -1005;
	public static final int STATUS_NO_CA_REVOKE_INFO = -1006;

	/**
	 * Revocation time and reason: the package-private constructor sets both, and verify replaces
	 * revtime by decoding revtimevalue only when it reports a revoked status.
	 */
	private Date revtime;
	private int reason;
	private byte[] revtimevalue;
	/**
	 * Native return code of the last verify; it is preset to STATUS_UNDETERMINED before each
	 * native call.
	 */
	private int verifyreturn;

	private final Logger logger = LoggerFactory.getLogger(CertVerify.class);

	/**
	 * Creates a fresh native context; a zero handle throws PkiException, so an object built here
	 * holds a nonzero handle.
	 */
	public CertVerify() throws PkiException {
		logger.debug("Enter CertVerify()");
		hCertVerify = newCertVerify();
		if (hCertVerify == 0) {
			logger.error("Leave CertVerify() fail,newCertVerify return 0");
			throw new PkiException("newCertVerify fail");
		}
		logger.debug("Leave CertVerify(),hCertVerify={}", new Long(hCertVerify));
	}

	/**
	 * Wraps an existing context whose revocation reason and time are already known; the handle is
	 * not checked, and revtimevalue stays null.
	 */
	CertVerify(long hCertVerify, int reason, Date time) throws PkiException {
		super();
		this.hCertVerify = hCertVerify;
		this.revtime = time;
		this.reason = reason;
	}

	/**
	 * Frees the context at most once; resetting the handle to zero makes repeated calls skip the
	 * native free.
	 */
	public void free() {
		logger.debug("Enter free()");
		if (hCertVerify != 0) {
			logger.debug("hCertVerify={}", new Long(hCertVerify));
			freeCertVerify(hCertVerify);
			hCertVerify = 0;
		}
		logger.debug("Leave free()");
	}

	/**
	 * Releases a context the caller never freed; super.finalize runs even if free throws.
	 */
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Rejects a null certificate before touching the native layer; the certificate details are
	 * written only when debug logging is on.
	 */
	public void addRootCert(Certificate cert) throws PkiException {
		logger.debug(
				"Enter addRootCert(Certificate cert),hCertVerify={}",
				new Long(hCertVerify));
		if (cert == null) {
			logger.error("Leave addRootCert(Certificate cert) fail,cert is null");
			throw new PkiException("addRootCert fail,cert is null");
		}
		if (logger.isDebugEnabled()) {
			cert.log(logger);
		}
		addRootCert(hCertVerify, cert.hCert);
		logger.debug(
				"Leave addRootCert(Certificate cert),hCert={}",
				new Long(cert.hCert));
	}

	public void addCACert(Certificate cert) throws PkiException {
		logger.debug(
				"Enter addCACert(Certificate cert),hCertVerify={}",
				new Long(hCertVerify));
		if (cert == null) {
			logger.error("Leave addCACert(Certificate cert) fail,cert is null");
			throw new PkiException("addCACert fail,cert is null");
		}
		if (logger.isDebugEnabled()) {
			cert.log(logger);
		}
		addCACert(hCertVerify, cert.hCert);
		logger.debug(
				"Leave addCACert(Certificate cert),hCert={}",
				new Long(cert.hCert));
	}

	/**
	 * offset and len select the CRL bytes within crl and go to the native layer without a bounds
	 * check here.
	 */
	public void addCRL(byte[] crl, int offset, int len) throws PkiException {
		logger.debug(
				"Enter addCRL(byte[] crl,int offset,int len),hCertVerify={},offset={},len={}",
				new Object[] { new Long(hCertVerify), new Integer(offset),
						new Integer(len) });
		addCRL(hCertVerify, crl, offset, len);
		logger.debug("Leave addCRL(byte[] crl,int offset,int len)");
	}

	/**
	 * Uses the whole array; a null crl throws NullPointerException at crl.length.
	 */
	public void addCRL(byte[] crl) throws PkiException {
		addCRL(crl, 0, crl.length);
	}

	/**
	 * A null ocspCert is sent as handle 0, so the response reaches the native layer with no
	 * certificate handle.
	 */
	public void addOCSP(byte[] ocsp, int offset, int len,
			Certificate ocspCert) throws PkiException {
		logger.debug(
				"addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert),hCertVerify={},offset={},len={}",
				new Object[] { new Long(hCertVerify), new Integer(offset),
						new Integer(len) });
		if (ocspCert == null) {
			addOCSP(hCertVerify, ocsp, offset, len, 0);
		} else {
			if (logger.isDebugEnabled()) {
				ocspCert.log(logger);
			}
			logger.debug("ocspCert hCert={}", new Long(ocspCert.hCert));
			addOCSP(hCertVerify, ocsp, offset, len, ocspCert.hCert);
		}
		logger.debug("addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert)");
	}
	
	/**
	 * This overload and the two below fill in the whole array, a null ocspCert, or both, and
	 * delegate to the four-argument form.
	 */
	public void addOCSP(byte[] ocsp, int offset, int len) throws PkiException {
		addOCSP(ocsp, offset, len, null);
	}
	
	public void addOCSP(byte[] ocsp, Certificate ocspCert) throws PkiException {
		addOCSP(ocsp, 0, ocsp.length, ocspCert);
	}
	
	public void addOCSP(byte[] ocsp) throws PkiException {
		addOCSP(ocsp, 0, ocsp.length, null);
	}

	public void setOption(int option) throws PkiException {
		logger.debug("Enter setOption(int option),hCertVerify={},option={}",
				new Long(hCertVerify), new Integer(option));
		setOption(hCertVerify, option);
		logger.debug("Leave setOption(int option)");
	}

	/**
	 * The parameter string goes to the native layer as UTF-8 bytes; a null param throws
	 * NullPointerException in getBytes.
	 */
	public void setParam(String param) throws PkiException {
		logger.debug("Enter setParam(String param),hCertVerify={},param={}",
				new Long(hCertVerify), param);
		byte[] octs;
		try {
			octs = param.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave setParam(String param) fail");
			throw new PkiException("param encode utf-8 fail");
		}
		setParam(hCertVerify, octs);
		logger.debug("Leave setParam(String param)");
	}

	public void setVerifyTime(Date time) throws PkiException {
		logger.debug(
				"Enter setVerifyTime(Date time),hCertVerify={},time={}",
				new Long(hCertVerify), time);
		// The date is encoded by Util.EncodeUTCTime and handed to the native layer as bytes.
		byte[] timeOcts = Util.EncodeUTCTime(time);
		setVerifyTime(hCertVerify, timeOcts);
		logger.debug("Leave setVerifyTime(Date time)");
	}

	public void addIgnoreExtension(String oid) throws PkiException {
		logger.debug(
				"Enter addIgnoreExtension(String oid),hCertVerify={},oid={}",
				new Long(hCertVerify), oid);
		byte[] octs;
		try {
			// The OID string is sent as ASCII bytes.
			octs = oid.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave addIgnoreExtension(String oid) fail,bad oid");
			throw new PkiException("oid encode ascii fail");
		}
		addIgnoreExtension(hCertVerify, octs);
		logger.debug("Leave addIgnoreExtension(String oid)");
	}

	/**
	 * Returns one combined status. For example, if the native call leaves verifyreturn at 1 and
	 * returns STATUS_REVOKED, the result is 0 and revtime is decoded; if verifyreturn is -14, the
	 * result is STATUS_NOT_IN_VALIDITY whatever the status was.
	 */
	public int verify(Certificate cert) throws PkiException {
		logger.debug("Enter verify(Certificate cert),hCertVerify={}",
				new Long(hCertVerify));
		// Preset so that a call which never updates verifyreturn maps to STATUS_OTHER_ERROR: -1 is
		// neither 1 nor a listed code.
		verifyreturn = CertVerify.STATUS_UNDETERMINED;
		if (cert == null) {
			logger.error("Leave verify(Certificate cert) fail,cert is null");
			throw new PkiException("verify fail,cert is null");
		}
		if (logger.isDebugEnabled()) {
			cert.log(logger);
		}
		int nRet = verify(hCertVerify, cert.hCert);
		logger.debug(
				"verify finish,return value={},status={}",
				new Integer(verifyreturn), new Integer(nRet));
		nRet = getCertStatus(verifyreturn, nRet);
		// Only revoked results refresh revtime; otherwise it keeps its earlier value.
		if (nRet == CertVerify.STATUS_REVOKED
				|| nRet == CertVerify.STATUS_CA_REVOKED) {
			revtime = Util.UTCTimeDecode(revtimevalue);
			logger.debug("Revoked Time: {},Reason: {}", revtime, new Integer(
					reason));
		}
		logger.debug(
				"Leave verify(Certificate cert),hCert={},return {}",
				new Long(cert.hCert), new Integer(nRet));
		return nRet;
	}

	/**
	 * A return value of 1 lets the native status stand; any other value replaces it, and codes not
	 * listed become STATUS_OTHER_ERROR. For example, -29 gives -1005 and -7 gives -1000.
	 */
	private int getCertStatus(int nReturnVal, int nStatus) {
		if (nReturnVal == 1)
			return nStatus;
		switch (nReturnVal) {
		case -12:
			return STATUS_BULID_CERTPATH_FAIL;
		case -13:
			return STATUS_VERIFY_CERTPATH_FAIL;
		case -14:
			return STATUS_NOT_IN_VALIDITY;
		case -28:
			return STATUS_NO_ROOTCERT;
		case -29:
			return STATUS_NO_REVOKE_INFO;
		case -30:
			return STATUS_NO_CA_REVOKE_INFO;
		default:
			return STATUS_OTHER_ERROR;
		}
	}

	/**
	 * Builds a RevokeInfo from the stored time and reason, which verify updates only when it
	 * reports revocation.
	 */
	public RevokeInfo getRevokeInfo() {
		logger.debug("Enter getRevokeInfo(),hCertVerify={}",
				new Long(hCertVerify));
		RevokeInfo ret = new RevokeInfo(revtime, reason);
		logger.debug("Leave getRevokeInfo()");
		return ret;
	}

	/**
	 * Wraps each native certificate handle of the path; returns null when the native layer gives
	 * no array or when any wrapper fails.
	 */
	public Certificate[] getCertPath() throws PkiException {
		logger.debug("Enter getCertPath(),hCertVerify={}",
				new Long(hCertVerify));
		long[] hCerts = getCertPath(hCertVerify);
		if (hCerts == null) {
			logger.debug("Leave getCertPath(),return null");
			return null;
		}
		Certificate[] ret = new Certificate[hCerts.length];
		try {
			for (int i = 0; i < hCerts.length; i++) {
				try {
					ret[i] = new Certificate(hCerts[i]);
				} catch (Exception e1) {
					// When wrapping fails at index i, the wrappers before i are freed through free
					// and the raw handles after i through Certificate.freeCert, because only the
					// earlier ones have wrappers; the rethrow is caught below, which logs it and
					// returns null.
					for (int j = 0; j < i; j++) {
						ret[j].free();
					}
					for (int j = i + 1; j < hCerts.length; j++) {
						Certificate.freeCert(hCerts[j]);
					}
					throw e1;
				}
				ret[i].log(logger);
			}
			logger.debug("Leave getCertPath()");
			return ret;
		} catch (Exception e) {
			logger.warn("getCertPath() catch exception", e);
		}
		logger.debug("Leave getCertPath(),return null");
		return null;
	}

	/**
	 * Returns null when the native layer gives no key; if wrapping fails, the raw key handle is
	 * freed before returning null.
	 */
	public PublicKey getPublicKey(int use) throws PkiException {
		logger.debug("Enter getPublicKey(int purpose),hCertVerify={},purpose={}",
				new Long(hCertVerify), new Integer(use));
		long hPublicKey = getPublicKey(hCertVerify, use);
		if (hPublicKey == 0) {
			logger.debug("Leave getPublicKey(int purpose),return null");
			return null;
		}
		try {
			PublicKey ret = new PublicKey(hPublicKey);
			logger.debug("Leave getPublicKey(int purpose),hPublicKey={}",
					new Long(hPublicKey));
			return ret;
		} catch (Exception e) {
			logger.warn("getPublicKey(int purpose) catch exception", e);
		}
		logger.debug("Leave getPublicKey(int purpose),return null");
		PublicKey.freePublicKey(hPublicKey);
		return null;
	}

	public String[] getAuthPolicySet() throws PkiException {
		logger.debug("Enter getAuthPolicySet(),hCertVerify={}",
				new Long(hCertVerify));
		byte[][] authset = getAuthPolicySet(hCertVerify);
		if (authset == null) {
			logger.debug("Leave getAuthPolicySet(),return null");
			return null;
		}
		String[] ret = getPolicySet(authset);
		logger.debug("Leave getAuthPolicySet()");
		return ret;
	}

	/**
	 * Decodes each policy entry as UTF-8; one decoding failure throws PkiException for the whole
	 * set.
	 */
	private String[] getPolicySet(byte[][] policySet) throws PkiException {
		String[] ret = new String[policySet.length];
		for (int i = 0; i < policySet.length; i++) {
			try {
				ret[i] = new String(policySet[i], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("PolictSet {i} oid bad encode", new Integer(i), e);
				throw new PkiException("bad policy set oid");
			}
		}
		return ret;
	}

	public String[] getUserPolicySet() throws PkiException {
		logger.debug("Enter getUserPolicySet(),hCertVerify={}",
				new Long(hCertVerify));
		byte[][] userset = getUserPolicySet(hCertVerify);
		if (userset == null) {
			logger.debug("Leave getUserPolicySet(),return null");
			return null;
		}
		String[] ret = getPolicySet(userset);
		logger.debug("Leave getUserPolicySet()");
		return ret;
	}
	
	/**
	 * Both certificates must be non-null: the issuer is checked and logged before the OCSP
	 * certificate is checked, and the two handles go to the native layer together.
	 */
	public void addOCSPCert(Certificate issuerCert, Certificate ocspCert) throws PkiException {
		logger.debug("Enter addOCSPCert(Certificate issuerCert,Certificate ocspCert),hCertVerify={}",
					new Long(hCertVerify));
		if (issuerCert == null) {
			logger.error("Leave addOCSPCert(Certificate issuerCert,Certificate ocspCert) fail,issuerCert is null");
			throw new PkiException("issuerCert is null");
		}
		if (logger.isDebugEnabled()) {
			issuerCert.log(logger);
		}
		if (ocspCert == null) {
			logger.error("Leave addOCSPCert(Certificate issuerCert,Certificate ocspCert) fail,ocspCert is null");
			throw new PkiException("ocspCert is null");
		}
		if (logger.isDebugEnabled()) {
			ocspCert.log(logger);
		}
		addOCSPCert(hCertVerify,issuerCert.hCert,ocspCert.hCert);
		logger.debug("Leave addOCSPCert(Certificate issuerCert,Certificate ocspCert)");
	}
	
	/**
	 * Passes type straight through as the native index argument, with no logging and no handle
	 * check.
	 */
	public RevokeInfoSource[] getRevokeInfoSource(int type) throws PkiException {
		return getRevokeInfoSource(hCertVerify,type);
	}
}
