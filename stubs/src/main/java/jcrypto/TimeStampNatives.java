/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.TimeStamp.
 * A TimeStamp handle holds a Stamp: an RFC 3161 request (TSA, hash, policy, cert-req flag) and,
 * once the TSA answered over HTTP or a token was loaded and verified, the token (BouncyCastle
 * tsp) and the TSA certificate it verified with.
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public final class TimeStampNatives {
	private TimeStampNatives() {
	}

	// The request, the response from the TSA, the token's fields and its verification.

	/** TimeStamp.RESP_STATUS_BADRESP and RESP_STATUS_BADTSACERT. */
	private static final int BAD_RESP = -1;
	private static final int BAD_TSA_CERT = -2;
	private static final int SHA256 = 0x4000;

	/** The TSA certificates added for the whole process (TimeStamp.addTsaCert). */
	private static final List<X509Certificate> TSA_CERTS = new ArrayList<X509Certificate>();

	/** The object behind a TimeStamp handle. */
	static final class Stamp {
		String tsa;
		int hashAlgo = SHA256;
		String policy;
		byte[] hash;
		boolean certReq = true;
		/** The certificate set with setTSACert, the only one a response is verified with then. */
		X509Certificate tsaCert;
		/** The verified token and the TSA certificate that verified it. */
		TimeStampToken token;
		X509Certificate cert;
	}

	/** A new TimeStamp handle of a token that verified with cert (for the SignedData natives too). */
	static long handleOf(TimeStampToken token, X509Certificate cert) {
		Stamp s = new Stamp();
		s.token = token;
		s.cert = cert;
		return Handles.put(s);
	}

	/** The token the TSA at tsa (a URL) gives for hash, verified with its own certificate. */
	static TimeStampToken stamp(String tsa, int hashAlgo, byte[] hash) throws PkiException {
		Stamp s = new Stamp();
		s.tsa = tsa;
		s.hashAlgo = hashAlgo;
		s.hash = hash;
		int status = respond(s);
		if (s.token == null) {
			throw Handles.fail(Handles.ERR_FAIL, "the TSA did not grant a time stamp, status " + status);
		}
		return s.token;
	}

	/**
	 * Checks token's signature, ESSCertID, the TSA certificate's time-stamping usage and validity
	 * at the token's time; cert (0 for none) or else one carried in the token or added with
	 * addTSACert must be the signer. Gives the certificate it verified with.
	 */
	static X509Certificate verify(TimeStampToken token, X509Certificate cert) throws PkiException {
		List<X509Certificate> candidates = new ArrayList<X509Certificate>();
		if (cert != null) {
			candidates.add(cert);
		} else {
			JcaX509CertificateConverter conv = new JcaX509CertificateConverter().setProvider(Algorithms.BC);
			try {
				@SuppressWarnings("unchecked")
				Collection<X509CertificateHolder> carried = token.getCertificates().getMatches(token.getSID());
				for (X509CertificateHolder h : carried) {
					candidates.add(conv.getCertificate(h));
				}
				synchronized (TSA_CERTS) {
					for (X509Certificate c : TSA_CERTS) {
						if (token.getSID().match(new JcaX509CertificateHolder(c))) {
							candidates.add(c);
						}
					}
				}
			} catch (Exception e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate in the time stamp token");
			}
		}
		if (candidates.isEmpty()) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no TSA certificate for the time stamp token");
		}
		String why = null;
		for (X509Certificate c : candidates) {
			try {
				token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Algorithms.BC).build(c));
				return c;
			} catch (Exception e) {
				why = e.getMessage();
			}
		}
		throw Handles.fail(Handles.ERR_FAIL, "the time stamp token does not verify: " + why);
	}

	/** The token of an encoding: a TimeStampToken, or a TSA's response that carries one. */
	private static TimeStampToken parse(byte[] data, int off, int len) throws PkiException {
		if (data == null || off < 0 || len < 0 || off + len > data.length) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad time stamp token range");
		}
		byte[] der = Arrays.copyOfRange(data, off, off + len);
		try {
			return new TimeStampToken(new CMSSignedData(der));
		} catch (Exception e) {
			// a response, below
		}
		try {
			TimeStampToken token = new TimeStampResponse(der).getTimeStampToken();
			if (token != null) {
				return token;
			}
		} catch (Exception e) {
			// refused below
		}
		throw Handles.fail(Handles.ERR_BAD_DATA, "bad time stamp token");
	}

	/** Sends s's request to its TSA and keeps the verified token; gives the PKIStatus or -1/-2. */
	private static int respond(Stamp s) throws PkiException {
		if (s.hash == null) {
			throw Handles.fail(Handles.ERR_FAIL, "no hash value to time-stamp");
		}
		if (s.tsa == null || !(s.tsa.startsWith("http://") || s.tsa.startsWith("https://"))) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no such TSA: " + s.tsa);
		}
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(s.certReq);
		if (s.policy != null && s.policy.length() > 0) {
			gen.setReqPolicy(new ASN1ObjectIdentifier(s.policy));
		}
		TimeStampRequest req = gen.generate(digestOid(s.hashAlgo), s.hash, new BigInteger(64, new SecureRandom()));
		byte[] answer;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(s.tsa).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/timestamp-query");
			OutputStream out = conn.getOutputStream();
			out.write(req.getEncoded());
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw Handles.fail(Handles.ERR_FAIL, "the TSA answered HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			answer = buf.toByteArray();
		} catch (java.io.IOException e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot reach the TSA: " + e.getMessage());
		}
		TimeStampResponse resp;
		try {
			resp = new TimeStampResponse(answer);
			// the status, and a granted token's imprint, nonce, policy and certificate against the request
			resp.validate(req);
		} catch (Exception e) {
			Handles.fail(Handles.ERR_BAD_DATA, "bad time stamp response: " + e.getMessage());
			return BAD_RESP;
		}
		TimeStampToken token = resp.getTimeStampToken();
		if (token != null) {
			try {
				s.cert = verify(token, s.tsaCert);
			} catch (PkiException e) {
				return BAD_TSA_CERT;
			}
			s.token = token;
		}
		return resp.getStatus();
	}

	private static Stamp stamp(long hTimeStamp) throws PkiException {
		return Handles.get(hTimeStamp, Stamp.class);
	}

	/** The token of a handle that has one, else a PkiException. */
	private static TimeStampToken token(long hTimeStamp) throws PkiException {
		TimeStampToken token = stamp(hTimeStamp).token;
		if (token == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no time stamp token");
		}
		return token;
	}

	private static ASN1ObjectIdentifier digestOid(int hashAlgo) throws PkiException {
		MessageDigest md = Algorithms.digest(hashAlgo);
		if (md == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported hash algorithm " + hashAlgo);
		}
		AlgorithmIdentifier id = new DefaultDigestAlgorithmIdentifierFinder().find(md.getAlgorithm());
		if (id == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "no OID for hash algorithm " + hashAlgo);
		}
		return id.getAlgorithm();
	}

	/** The Hash constant of a digest OID, -1 for none. */
	private static int hashOf(ASN1ObjectIdentifier oid) {
		for (int id = 0x1000; id <= 0xd000; id += 0x1000) {
			try {
				if (digestOid(id).equals(oid)) {
					return id;
				}
			} catch (Exception e) {
				// not this one
			}
		}
		return -1;
	}

	public static long newTimeStamp() {
		return Handles.put(new Stamp());
	}

	public static void freeTimeStamp(long hTimeStamp) {
		Handles.free(hTimeStamp, Stamp.class);
	}

	/** A TSA's URL, or its name: the stand-in knows TSAs by URL only. */
	public static void setTSA(long hTimeStamp, byte[] tsa) throws PkiException {
		stamp(hTimeStamp).tsa = new String(tsa, StandardCharsets.UTF_8);
	}

	public static int getHashAlgo(long hTimeStamp) throws PkiException {
		Stamp s = stamp(hTimeStamp);
		return s.token == null ? s.hashAlgo : hashOf(s.token.getTimeStampInfo().getMessageImprintAlgOID());
	}

	public static void setHashAlgo(long hTimeStamp, int algo) throws PkiException {
		Stamp s = stamp(hTimeStamp);
		digestOid(algo);
		s.hashAlgo = algo;
	}

	/** The policy OID in dotted form; empty asks for the TSA's default. */
	public static void setPolicy(long hTimeStamp, byte[] policy) throws PkiException {
		Stamp s = stamp(hTimeStamp);
		String oid = new String(policy, StandardCharsets.US_ASCII);
		if (oid.length() > 0 && ASN1ObjectIdentifier.tryFromID(oid) == null) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad policy OID " + oid);
		}
		s.policy = oid;
	}

	public static void setHashValue(long hTimeStamp, byte[] hash) throws PkiException {
		stamp(hTimeStamp).hash = hash.clone();
	}

	/** Asks the TSA: the PKIStatus of its response, or -1 (bad response) or -2 (bad TSA certificate). */
	public static int getResp(long hTimeStamp) throws PkiException {
		return respond(stamp(hTimeStamp));
	}

	public static byte[] getHashValue(long hTimeStamp) throws PkiException {
		Stamp s = stamp(hTimeStamp);
		return s.token == null ? s.hash : s.token.getTimeStampInfo().getMessageImprintDigest();
	}

	/** The token's time as "YYYYMMDDHHMMSS[.fff]Z" in UTC (what Util.UTCTimeDecode reads). */
	public static byte[] getTime(long hTimeStamp) throws PkiException {
		Date time = token(hTimeStamp).getTimeStampInfo().getGenTime();
		SimpleDateFormat f = new SimpleDateFormat(time.getTime() % 1000 == 0 ? "yyyyMMddHHmmss'Z'"
				: "yyyyMMddHHmmss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(time).getBytes(StandardCharsets.US_ASCII);
	}

	/** The serial number in hexadecimal, as Certificate gives its serial numbers. */
	public static byte[] getSN(long hTimeStamp) throws PkiException {
		BigInteger sn = token(hTimeStamp).getTimeStampInfo().getSerialNumber();
		return sn.toString(16).toUpperCase().getBytes(StandardCharsets.US_ASCII);
	}

	/** A new Certificate handle of the TSA certificate the token verified with, 0 for none. */
	public static long getCert(long hTimeStamp) {
		Stamp s = Handles.find(hTimeStamp, Stamp.class);
		if (s == null || s.cert == null) {
			Handles.setLastError(s == null ? Handles.ERR_BAD_HANDLE : Handles.ERR_NOT_FOUND);
			return 0;
		}
		return CertificateNatives.handleOf(s.cert);
	}

	public static byte[] getToken(long hTimeStamp) throws PkiException {
		try {
			return token(hTimeStamp).getEncoded();
		} catch (java.io.IOException e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot encode the time stamp token");
		}
	}

	public static byte[] getPolicy(long hTimeStamp) throws PkiException {
		Stamp s = stamp(hTimeStamp);
		String policy = s.token == null ? s.policy : s.token.getTimeStampInfo().getPolicy().getId();
		return policy == null ? new byte[0] : policy.getBytes(StandardCharsets.US_ASCII);
	}

	/** A handle of the token if it verifies with hCert, or (hCert 0) with its own or an added TSA certificate; else 0. */
	public static long VerifyTimeStamp(byte[] token, int offset, int len, long hCert) {
		try {
			TimeStampToken t = parse(token, offset, len);
			X509Certificate cert = hCert == 0 ? null : CertificateNatives.cert(hCert);
			return handleOf(t, verify(t, cert));
		} catch (PkiException e) {
			return 0;
		}
	}

	public static void setCertReq(long hTimeStamp, int certReq) throws PkiException {
		stamp(hTimeStamp).certReq = certReq != 0;
	}

	public static boolean getCertReq(long hTimeStamp) throws PkiException {
		return stamp(hTimeStamp).certReq;
	}

	/** The certificate the TSA's tokens must verify with; 0 clears it. */
	public static void setTSACert(long hTimeStamp, long hCert) throws PkiException {
		Stamp s = stamp(hTimeStamp);
		s.tsaCert = hCert == 0 ? null : CertificateNatives.cert(hCert);
	}

	private static Accuracy accuracy(long hTimeStamp) throws PkiException {
		return token(hTimeStamp).getTimeStampInfo().toASN1Structure().getAccuracy();
	}

	private static int part(ASN1Integer value) {
		return value == null ? 0 : value.intValueExact();
	}

	public static int getAccuracySeconds(long hTimeStamp) throws PkiException {
		Accuracy a = accuracy(hTimeStamp);
		return a == null ? 0 : part(a.getSeconds());
	}

	public static int getAccuracyMillis(long hTimeStamp) throws PkiException {
		Accuracy a = accuracy(hTimeStamp);
		return a == null ? 0 : part(a.getMillis());
	}

	public static int getAccuracyMicros(long hTimeStamp) throws PkiException {
		Accuracy a = accuracy(hTimeStamp);
		return a == null ? 0 : part(a.getMicros());
	}

	public static void addTSACert(long hCert) throws PkiException {
		X509Certificate cert = CertificateNatives.cert(hCert);
		synchronized (TSA_CERTS) {
			if (!TSA_CERTS.contains(cert)) {
				TSA_CERTS.add(cert);
			}
		}
	}

	/** A handle of a token (or a TSA's response) that verifies with its own or an added TSA certificate. */
	public static long getTimeStampHandle(byte[] p10, int offset, int len) throws PkiException {
		TimeStampToken token = parse(p10, offset, len);
		return handleOf(token, verify(token, null));
	}

	/** As getTimeStampHandle, and the token's imprint must be the hash of message. */
	public static long verifyTimeStampHandle(byte[] message, int offset, int len, byte[] token, int tokenOffset,
			int tokenLen) throws PkiException {
		TimeStampToken t = parse(token, tokenOffset, tokenLen);
		if (message == null || offset < 0 || len < 0 || offset + len > message.length) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad message range");
		}
		MessageDigest md = Algorithms.digest(hashOf(t.getTimeStampInfo().getMessageImprintAlgOID()));
		if (md == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported hash algorithm in the time stamp token");
		}
		md.update(message, offset, len);
		if (!MessageDigest.isEqual(md.digest(), t.getTimeStampInfo().getMessageImprintDigest())) {
			throw Handles.fail(Handles.ERR_FAIL, "the time stamp token is not for this message");
		}
		return handleOf(t, verify(t, null));
	}

	// Time stamps and SignedData: getSignedData and verifyTimeStamp(hSignedData, ...).

	/** A new SignedData handle (a verify handle) of the token's signed data, 0 if there is no token. */
	public static long getSignedData(long hTimeStamp) throws PkiException {
		TimeStampToken token = stamp(hTimeStamp).token;
		if (token == null) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no time stamp token");
			return 0;
		}
		SoftSignedData sd = new SoftSignedData(false);
		byte[] der = getToken(hTimeStamp);
		sd.decode(der, 0, der.length);
		return Handles.put(sd);
	}

	/**
	 * A handle of a token that is over the signature value of a signer of the SignedData and
	 * verifies with its own or an added TSA certificate; else 0.
	 */
	public static long verifyTimeStamp(long hSignedData, byte[] token, int offset, int len) {
		try {
			TimeStampToken t = parse(token, offset, len);
			for (org.bouncycastle.asn1.cms.SignerInfo si : SoftSignedData.of(hSignedData).signers()) {
				try {
					SignedDataNatives.checkImprint(t, si.getEncryptedDigest().getOctets(), null);
				} catch (PkiException e) {
					continue;
				}
				return handleOf(t, verify(t, null));
			}
			Handles.fail(Handles.ERR_FAIL, "the time stamp is over no signature of the signed data");
		} catch (PkiException e) {
			// the last error is set
		}
		return 0;
	}
}
