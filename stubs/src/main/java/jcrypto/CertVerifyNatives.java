/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.CertVerify,
 * and the certificate path building, validation and revocation checking that Certificate's verify
 * natives share, on BouncyCastle (signatures, CRLs, OCSP) over HTTP with HttpURLConnection.
 */
package jcrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.CertVerify;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfoSource;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class CertVerifyNatives {
	/** The CertVerify.OPTION_* bits. */
	static final int USE_V1 = 1, ALL_CA = 2, IGNORE_EXT = 4, EE_REVOKE = 8, CA_REVOKE = 16, ONLINE_CA = 32,
			ONLINE_REVOKE = 64;
	/** The native return values that CertVerify.getCertStatus maps. */
	static final int OK = 1, BUILD_FAIL = -12, PATH_FAIL = -13, NOT_IN_VALIDITY = -14, NO_ROOT = -28,
			NO_REVOKE_INFO = -29, NO_CA_REVOKE_INFO = -30;
	/** A revocation check's answer. */
	static final int GOOD = 1, REVOKED = 2, UNKNOWN = 3, NONE = 4;
	private static final String ANY_POLICY = "2.5.29.32.0";
	/** The extensions processed here; another critical one fails the path unless ignored. */
	private static final List<String> KNOWN = Arrays.asList("2.5.29.15", "2.5.29.19", "2.5.29.17", "2.5.29.37",
			"2.5.29.32", "2.5.29.14", "2.5.29.35", "2.5.29.31", "2.5.29.54", "2.5.29.36");

	private CertVerifyNatives() {
	}

	/**
	 * A verification context: what it verifies with, and what the last verify found (the path from
	 * the root to the certificate, the revocation sources by path index, the policy sets).
	 */
	static final class Context {
		final List<X509Certificate> roots = new ArrayList<X509Certificate>();
		final List<X509Certificate> cas = new ArrayList<X509Certificate>();
		final List<X509CRL> crls = new ArrayList<X509CRL>();
		/** OCSP basic responses and the responder certificate given with each (or null). */
		final List<Object[]> ocsps = new ArrayList<Object[]>();
		/** Pairs of an issuer certificate and an OCSP responder certificate trusted for it. */
		final List<X509Certificate[]> ocspCerts = new ArrayList<X509Certificate[]>();
		final Set<String> ignored = new HashSet<String>();
		int option;
		boolean useOcsp = true;
		boolean useCrl = true;
		/** The user-initial policy set (setParam), empty for any policy. */
		List<String> userPolicies = new ArrayList<String>();
		Date time;
		// the last verify's findings
		List<X509Certificate> path;
		List<List<RevokeInfoSource>> sources;
		List<String> authPolicySet;
		List<String> userPolicySet;
		int status;
		Date revTime;
		int reason;
		String message = "";

		private int fail(int ret, String why) {
			message = why;
			return ret;
		}

		/** Its own roots or CAs, with OPTION_USEALLCACERT the registered ones besides. */
		private List<X509Certificate> with(List<X509Certificate> own, List<X509Certificate> registered) {
			List<X509Certificate> all = new ArrayList<X509Certificate>(own);
			if ((option & ALL_CA) != 0) {
				all.addAll(TrustStore.copy(registered));
			}
			return all;
		}

		/** An issuer of c among the roots and CAs (one whose key verifies c), else null. */
		X509Certificate issuer(X509Certificate c) {
			List<X509Certificate> all = with(roots, TrustStore.ROOTS);
			all.addAll(with(cas, TrustStore.CAS));
			for (X509Certificate i : all) {
				if (i.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && signedBy(c, i)) {
					return i;
				}
			}
			return null;
		}

		/** Builds path (root first) from c up to a root: OK or the failure's return value. */
		int build(X509Certificate c) {
			List<X509Certificate> chain = new ArrayList<X509Certificate>();
			chain.add(c);
			List<X509Certificate> anchors = with(roots, TrustStore.ROOTS);
			while (!anchors.contains(c)) {
				X509Certificate i = issuer(c);
				if (i == null && (option & ONLINE_CA) != 0) {
					i = fetchIssuer(c);
				}
				if (i == null || chain.contains(i) || chain.size() > 16) {
					boolean selfSigned = c.getSubjectX500Principal().equals(c.getIssuerX500Principal());
					return anchors.isEmpty() || selfSigned ? fail(NO_ROOT, "no root certificate for "
							+ c.getIssuerX500Principal()) : fail(BUILD_FAIL, "no issuer certificate of "
							+ c.getSubjectX500Principal());
				}
				chain.add(i);
				c = i;
			}
			Collections.reverse(chain);
			path = chain;
			return OK;
		}

		/** The CA certificate of c's AIA caIssuers URL, if it issued c. */
		private X509Certificate fetchIssuer(X509Certificate c) {
			for (String url : CertificateNatives.multiAttribute(c, Certificate.ATTRIBUTE_CAISSUERS_URL)) {
				try {
					X509Certificate i = CertificateNatives.parse(http(url, null, null));
					if (i.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && signedBy(c, i)) {
						cas.add(i);
						return i;
					}
				} catch (Exception e) {
					// not there
				}
			}
			return null;
		}

		/**
		 * Verifies c: the path, its signatures, CA constraints, critical extensions and validity at
		 * the verify time, the policies, then revocation as the options ask. Returns OK (status then
		 * says unrevoked, revoked or CA revoked) or a failure's return value.
		 */
		int verify(X509Certificate c) {
			path = null;
			sources = null;
			authPolicySet = userPolicySet = null;
			status = CertVerify.STATUS_UNDETERMINED;
			int ret = build(c);
			if (ret != OK) {
				return ret;
			}
			Date at = time == null ? new Date() : time;
			int n = path.size();
			for (int i = 0; i < n; i++) {
				X509Certificate cert = path.get(i);
				if (i > 0 && i < n - 1 && cert.getBasicConstraints() < 0
						&& !(cert.getVersion() == 1 && (option & USE_V1) != 0)) {
					return fail(PATH_FAIL, "certificate " + i + " is no CA certificate");
				}
				if (i > 0 && i < n - 1 && cert.getKeyUsage() != null && !cert.getKeyUsage()[5]) {
					return fail(PATH_FAIL, "certificate " + i + " may not sign certificates");
				}
				if (i > 0 && !signedBy(cert, path.get(i - 1))) {
					return fail(PATH_FAIL, "bad signature on certificate " + i);
				}
				Set<String> critical = new HashSet<String>();
				if (cert.getCriticalExtensionOIDs() != null && (option & IGNORE_EXT) == 0) {
					critical.addAll(cert.getCriticalExtensionOIDs());
				}
				critical.removeAll(KNOWN);
				critical.removeAll(ignored);
				if (!critical.isEmpty()) {
					return fail(PATH_FAIL, "unknown critical extension " + critical + " in certificate " + i);
				}
			}
			for (int i = 0; i < n; i++) {
				X509Certificate cert = path.get(i);
				if (at.before(cert.getNotBefore()) || at.after(cert.getNotAfter())) {
					return fail(NOT_IN_VALIDITY, "certificate " + i + " is not valid at " + at);
				}
			}
			policies();
			sources = new ArrayList<List<RevokeInfoSource>>();
			for (int i = 0; i < n; i++) {
				sources.add(new ArrayList<RevokeInfoSource>());
			}
			for (int i = 1; i < n; i++) {
				boolean ee = i == n - 1;
				if ((option & (ee ? EE_REVOKE : CA_REVOKE)) == 0) {
					continue;
				}
				int s = revocation(path.get(i), path.get(i - 1), sources.get(i));
				if (s == REVOKED) {
					status = ee ? CertVerify.STATUS_REVOKED : CertVerify.STATUS_CA_REVOKED;
					return OK;
				} else if (s != GOOD) {
					return fail(ee ? NO_REVOKE_INFO : NO_CA_REVOKE_INFO, "no revocation information on certificate "
							+ i);
				}
			}
			status = CertVerify.CERT_STATUS_UNREVOKED;
			return OK;
		}

		/**
		 * The authority policy set: the policies that every certificate below the root names
		 * (anyPolicy in one names all); the user policy set: those of it in the user-initial set.
		 */
		private void policies() {
			List<String> set = null;
			for (int i = 1; i < path.size(); i++) {
				List<String> p = CertificateNatives.multiAttribute(path.get(i), Certificate.ATTRIBUTE_CERT_POLICY_OID);
				if (!p.contains(ANY_POLICY)) {
					if (set == null) {
						set = new ArrayList<String>(p);
					} else {
						set.retainAll(p);
					}
				}
			}
			authPolicySet = set == null ? Collections.singletonList(ANY_POLICY) : set;
			if (userPolicies.isEmpty() || userPolicies.contains(ANY_POLICY)) {
				userPolicySet = authPolicySet;
			} else if (set == null) {
				userPolicySet = userPolicies;
			} else {
				userPolicySet = new ArrayList<String>(set);
				userPolicySet.retainAll(userPolicies);
			}
		}

		/**
		 * The status of c at the verify time by the OCSP responses, then the CRLs (fetched from its
		 * AIA and CRL distribution points when online); the ones used go into used. A revocation
		 * after the verify time leaves c good.
		 */
		int revocation(X509Certificate c, X509Certificate issuer, List<RevokeInfoSource> used) {
			Date at = time == null ? new Date() : time;
			int answer = NONE;
			if (useOcsp) {
				if ((option & ONLINE_REVOKE) != 0) {
					for (String url : CertificateNatives.multiAttribute(c, Certificate.ATTRIBUTE_OCSP_URL)) {
						BasicOCSPResp resp = fetchOcsp(url, c, issuer);
						if (resp != null) {
							ocsps.add(new Object[] { resp, null });
						}
					}
				}
				for (Object[] o : ocsps) {
					int s = ocspStatus((BasicOCSPResp) o[0], (X509Certificate) o[1], c, issuer, at);
					if (s == GOOD || s == REVOKED) {
						used.add(new RevokeInfoSource(2, encoded((BasicOCSPResp) o[0])));
						return s;
					}
					answer = s == UNKNOWN ? UNKNOWN : answer;
				}
			}
			if (useCrl) {
				if ((option & ONLINE_REVOKE) != 0) {
					for (String url : CertificateNatives.multiAttribute(c, Certificate.ATTRIBUTE_CRL_URL)) {
						try {
							crls.add(crl(http(url, null, null), 0, -1));
						} catch (Exception e) {
							// not there
						}
					}
				}
				for (X509CRL crl : crls) {
					if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())
							|| (crl.getNextUpdate() != null && crl.getNextUpdate().before(at)) || !crlSignedBy(crl, issuer)) {
						continue;
					}
					try {
						used.add(new RevokeInfoSource(1, crl.getEncoded()));
					} catch (Exception e) {
						continue;
					}
					X509CRLEntry entry = crl.getRevokedCertificate(c.getSerialNumber());
					if (entry != null && !entry.getRevocationDate().after(at)) {
						revTime = entry.getRevocationDate();
						reason = entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal();
						return REVOKED;
					}
					answer = GOOD;
				}
			}
			return answer;
		}

		/** The answer of one OCSP response on c, NONE if it is not about c or not trusted. */
		private int ocspStatus(BasicOCSPResp resp, X509Certificate given, X509Certificate c, X509Certificate issuer,
				Date at) {
			try {
				DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(Algorithms.BC)
						.build();
				X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
				for (SingleResp one : resp.getResponses()) {
					CertificateID id = one.getCertID();
					if (!id.getSerialNumber().equals(c.getSerialNumber()) || !id.matchesIssuer(issuerHolder, digests)) {
						continue;
					}
					if (!trustedResponse(resp, given, issuer)) {
						return NONE;
					}
					Object s = one.getCertStatus();
					if (s instanceof RevokedStatus) {
						RevokedStatus r = (RevokedStatus) s;
						if (r.getRevocationTime().after(at)) {
							return GOOD;
						}
						revTime = r.getRevocationTime();
						reason = r.hasRevocationReason() ? r.getRevocationReason() : 0;
						return REVOKED;
					}
					return s instanceof UnknownStatus ? UNKNOWN : GOOD;
				}
			} catch (Exception e) {
				// not usable
			}
			return NONE;
		}

		/**
		 * Whether an OCSP response is signed by the certificate given with it, by one addOCSPCert
		 * trusts for the issuer, by the issuer itself, or by a certificate in the response that
		 * the issuer gave the OCSP signing purpose.
		 */
		private boolean trustedResponse(BasicOCSPResp resp, X509Certificate given, X509Certificate issuer)
				throws Exception {
			List<X509Certificate> signers = new ArrayList<X509Certificate>();
			if (given != null) {
				signers.add(given);
			}
			for (X509Certificate[] pair : ocspCerts) {
				if (pair[0].equals(issuer)) {
					signers.add(pair[1]);
				}
			}
			signers.add(issuer);
			for (X509CertificateHolder h : resp.getCerts()) {
				X509Certificate d = CertificateNatives.parse(h.getEncoded());
				List<String> eku = d.getExtendedKeyUsage();
				if (signedBy(d, issuer) && eku != null && eku.contains("1.3.6.1.5.5.7.3.9")) {
					signers.add(d);
				}
			}
			for (X509Certificate s : signers) {
				if (resp.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Algorithms.BC).build(
						s.getPublicKey()))) {
					return true;
				}
			}
			return false;
		}
	}

	// Shared helpers

	/** A context over the roots and CAs Util.setRootCert and setCACert registered. */
	static Context trusted() {
		Context ctx = new Context();
		ctx.roots.addAll(TrustStore.copy(TrustStore.ROOTS));
		ctx.cas.addAll(TrustStore.copy(TrustStore.CAS));
		return ctx;
	}

	/** Whether issuer's key verifies c's signature. */
	static boolean signedBy(X509Certificate c, X509Certificate issuer) {
		try {
			c.verify(issuer.getPublicKey(), Algorithms.BC);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean crlSignedBy(X509CRL crl, X509Certificate issuer) {
		try {
			crl.verify(issuer.getPublicKey(), Algorithms.BC);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A CRL of data[off, off+len) (len -1: all), else a PkiException (bad data). */
	static X509CRL crl(byte[] data, int off, int len) throws PkiException {
		try {
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", Algorithms.BC).generateCRL(
					new ByteArrayInputStream(data, off, len < 0 ? data.length : len));
			if (crl != null) {
				return crl;
			}
		} catch (Exception e) {
			// refused below
		}
		throw Handles.fail(Handles.ERR_BAD_DATA, "bad CRL encoding");
	}

	/** A basic OCSP response of an OCSPResponse or BasicOCSPResponse encoding, null for another. */
	static BasicOCSPResp ocsp(byte[] data) {
		try {
			Object o = new OCSPResp(data).getResponseObject();
			return o instanceof BasicOCSPResp ? (BasicOCSPResp) o : null;
		} catch (Exception e) {
			try {
				return new BasicOCSPResp(BasicOCSPResponse.getInstance(ASN1Primitive.fromByteArray(data)));
			} catch (Exception e2) {
				return null;
			}
		}
	}

	private static byte[] encoded(BasicOCSPResp resp) {
		try {
			return resp.getEncoded();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** Asks an OCSP responder about c; null if it gives no basic response. */
	static BasicOCSPResp fetchOcsp(String url, X509Certificate c, X509Certificate issuer) {
		try {
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(Algorithms.BC)
					.build().get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), c.getSerialNumber());
			byte[] req = new OCSPReqBuilder().addRequest(id).build().getEncoded();
			return ocsp(http(url, req, "application/ocsp-request"));
		} catch (Exception e) {
			return null;
		}
	}

	/** GETs url, or POSTs body of a content type to it. */
	static byte[] http(String url, byte[] body, String type) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", type);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		InputStream in = con.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
			con.disconnect();
		}
	}

	/** New Certificate handles of certificates. */
	static long[] handles(List<X509Certificate> certs) {
		long[] h = new long[certs.size()];
		for (int i = 0; i < h.length; i++) {
			h[i] = CertificateNatives.handleOf(certs.get(i));
		}
		return h;
	}

	/** A time in Util.EncodeUTCTime's form "YYYYMMDDHHMMSS[.fff]Z". */
	static Date time(byte[] t) throws PkiException {
		String s = new String(t, StandardCharsets.US_ASCII);
		SimpleDateFormat f = new SimpleDateFormat(s.indexOf('.') > 0 ? "yyyyMMddHHmmss.SSS" : "yyyyMMddHHmmss",
				Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			String digits = s.endsWith("Z") ? s.substring(0, s.length() - 1) : s;
			if (digits.indexOf('.') > 0) {
				digits = (digits + "00").substring(0, digits.indexOf('.') + 4);
			}
			return f.parse(digits);
		} catch (ParseException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad time " + s);
		}
	}

	// The natives of CertVerify

	private static Context ctx(long h) throws PkiException {
		return Handles.get(h, Context.class);
	}

	public static long newCertVerify() {
		return Handles.put(new Context());
	}

	public static void freeCertVerify(long h) {
		Handles.free(h, Context.class);
	}

	public static void addRootCert(long h, long hCert) throws PkiException {
		ctx(h).roots.add(CertificateNatives.cert(hCert));
	}

	public static void addCACert(long h, long hCert) throws PkiException {
		ctx(h).cas.add(CertificateNatives.cert(hCert));
	}

	public static void addCRL(long h, byte[] crl, int offset, int len) throws PkiException {
		Context ctx = ctx(h);
		if (offset < 0 || len < 0 || offset + len > crl.length) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad CRL range");
		}
		ctx.crls.add(crl(crl, offset, len));
	}

	/** An OCSPResponse or a BasicOCSPResponse, with the responder certificate or 0. */
	public static void addOCSP(long h, byte[] ocsp, int offset, int len, long hOcspCert) throws PkiException {
		Context ctx = ctx(h);
		BasicOCSPResp resp = offset < 0 || len < 0 || offset + len > ocsp.length ? null : ocsp(Arrays.copyOfRange(
				ocsp, offset, offset + len));
		if (resp == null) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad OCSP response");
		}
		ctx.ocsps.add(new Object[] { resp, hOcspCert == 0 ? null : CertificateNatives.cert(hOcspCert) });
	}

	public static void addOCSPCert(long h, long hIssuerCert, long hOcspCert) throws PkiException {
		ctx(h).ocspCerts.add(new X509Certificate[] { CertificateNatives.cert(hIssuerCert),
				CertificateNatives.cert(hOcspCert) });
	}

	public static void setOption(long h, int option) throws PkiException {
		ctx(h).option = option;
	}

	/** The user-initial policy set: policy OIDs separated by commas, semicolons or spaces. */
	public static void setParam(long h, byte[] param) throws PkiException {
		List<String> set = new ArrayList<String>();
		for (String oid : new String(param, StandardCharsets.UTF_8).split("[,; ]+")) {
			if (!oid.matches("[0-9]+(\\.[0-9]+)+")) {
				if (oid.length() > 0) {
					throw Handles.fail(Handles.ERR_BAD_DATA, "bad policy OID " + oid);
				}
				continue;
			}
			set.add(oid);
		}
		ctx(h).userPolicies = set;
	}

	public static void setVerifyTime(long h, byte[] time) throws PkiException {
		ctx(h).time = time(time);
	}

	public static void addIgnoreExtension(long h, byte[] oid) throws PkiException {
		ctx(h).ignored.add(new String(oid, StandardCharsets.US_ASCII));
	}

	/** The status; writes verifyreturn (1 or the failure) and, when revoked, the time and reason. */
	public static int verify(CertVerify self, long h, long hCert) throws PkiException {
		Context ctx = ctx(h);
		int ret = ctx.verify(CertificateNatives.cert(hCert));
		if (ret != OK) {
			Handles.fail(ret, ctx.message);
		}
		Handles.setField(self, "verifyreturn", ret);
		return CertificateNatives.revoked(self, ctx);
	}

	/** The path of the last verify, root first. */
	public static long[] getCertPath(long h) throws PkiException {
		Context ctx = ctx(h);
		return ctx.path == null ? null : handles(ctx.path);
	}

	/** The public key of the last verified certificate if its key usage allows the use. */
	public static long getPublicKey(long h, int use) throws PkiException {
		Context ctx = ctx(h);
		X509Certificate c = ctx.path == null ? null : ctx.path.get(ctx.path.size() - 1);
		if (c == null || !CertificateNatives.fits(c, use)) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no verified certificate's key for use " + use);
			return 0;
		}
		return Handles.put(c.getPublicKey());
	}

	public static byte[][] getAuthPolicySet(long h) throws PkiException {
		return utf8(ctx(h).authPolicySet);
	}

	public static byte[][] getUserPolicySet(long h) throws PkiException {
		return utf8(ctx(h).userPolicySet);
	}

	private static byte[][] utf8(List<String> set) {
		if (set == null) {
			return null;
		}
		byte[][] out = new byte[set.size()][];
		for (int i = 0; i < out.length; i++) {
			out[i] = set.get(i).getBytes(StandardCharsets.UTF_8);
		}
		return out;
	}

	/** The CRLs or OCSP response that decided the status of the path's certificate at index. */
	public static RevokeInfoSource[] getRevokeInfoSource(long h, int index) throws PkiException {
		Context ctx = ctx(h);
		if (ctx.sources == null || index < 0 || index >= ctx.sources.size() || ctx.sources.get(index).isEmpty()) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no revocation information source for certificate " + index);
		}
		return ctx.sources.get(index).toArray(new RevokeInfoSource[0]);
	}
}
