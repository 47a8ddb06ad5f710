package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * Asks an OCSP responder over HTTP about one certificate: builds the OCSPRequest for the
 * certificate and its issuer, POSTs it, and checks the answer (signature, responder, and unless
 * turned off, its times against now, widened by the time tolerance).
 */
public final class HttpGetOCSP {
	private static final ASN1TypeManager types = ASN1TypeManager.getInstance();
	private AlgorithmIdentifier hashAlgorithm;
	private X509Certificate issuerCert;
	private X509Certificate cert;
	private IHttp http = new SimpleHttp();
	private Hashable hasher = new JCEHasher();
	private Verifible verifier = new JCEVerifier();
	private boolean verifyTime = true;
	/**
	 * The value is in seconds: 600 s is 10 minutes.
	 */
	private long timeTolerance = 10 * 60;
	private OCSPResponse response;

	/**
	 * The hash algorithm of the request's CertID; SHA-1 when not set.
	 */
	public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public void setIssuerCert(X509Certificate issuerCert) {
		this.issuerCert = issuerCert;
	}

	public void setCert(X509Certificate cert) {
		this.cert = cert;
	}

	public void setHttpImplement(IHttp http) {
		this.http = http;
	}

	public void setHashImplement(Hashable hasher) {
		this.hasher = hasher;
	}

	public void setVerifyImplement(Verifible verifier) {
		this.verifier = verifier;
	}

	/**
	 * @param verifyTime false to leave the times of the response and responder certificate
	 *        unchecked.
	 */
	public void setVerifyTime(boolean verifyTime) {
		this.verifyTime = verifyTime;
	}

	/**
	 * @param timeTolerance seconds, 600 by default.
	 */
	public void setTimeTolerance(long timeTolerance) {
		this.timeTolerance = timeTolerance;
	}

	/**
	 * Asks the responder at url.
	 *
	 * @return the certificate's status: {@link CertStatus#GOOD}, {@link CertStatus#REVOKED} or
	 *         {@link CertStatus#UNKNOWN}.
	 * @throws PkiException no answer, an unsuccessful or unverifiable one, or one that says
	 *         nothing of the certificate.
	 */
	public int getCertStatus(String url) throws PkiException {
		// Both certificates are needed to build the CertID of the request.
		if (cert == null || issuerCert == null) {
			throw new PkiException("no cert or issuer cert");
		}
		byte[] answer;
		try {
			answer = http.postData(url, "application/ocsp-request", newRequest().encode());
		} catch (IOException e) {
			throw new PkiException("post ocsp request to " + url + " fail", e);
		}
		OCSPResponse resp = new OCSPResponse(answer);
		// Any status other than successful (0) is refused before the body is looked at.
		if (resp.getStatus() != 0) {
			throw new PkiException("ocsp response status " + resp.getStatus());
		}
		BasicOCSPResponse basic = resp.getBasicOCSPResponse();
		if (basic == null) {
			throw new PkiException("not BasicOCSPResponse");
		}
		// With null signCert, the responder certificate is found in the response. The same hasher
		// is passed so that a byKey responder ID is hashed with it.
		if (!basic.verifySignature(verifier, null, hasher)) {
			throw new PkiException("verify BasicOCSPResponse fail");
		}
		// Returns the certificate verifySignature just recorded, so it is not null here.
		X509Certificate ocspCert = basic.getSignatureCert();
		// A good signature is not enough. The signer must also be the issuer, or be delegated by
		// it.
		BasicOCSPResponse.checkOCSPCert(ocspCert, issuerCert, null, verifier);
		// The match uses the same issuer and cert that the request named.
		SingleResponse single = basic.getSingleResponse(hasher, issuerCert, cert);
		if (single == null) {
			throw new PkiException("no response for the cert");
		}
		if (verifyTime) {
			long now = System.currentTimeMillis();
			// The window is widened by the tolerance on both sides. For example, a tolerance of
			// 600 at 12:00 gives 11:50 to 12:10.
			Date t1 = new Date(now - timeTolerance * 1000);
			Date t2 = new Date(now + timeTolerance * 1000);
			// The responder certificate only has to overlap the widened window.
			if (ocspCert.getNotBefore().after(t2) || ocspCert.getNotAfter().before(t1)) {
				throw new PkiException("ocsp cert not in validity");
			}
			// thisUpdate may lie up to the tolerance in the future, which allows for clock skew.
			if (single.getThisUpdate().after(t2)) {
				throw new PkiException("thisUpdate too late");
			}
			// nextUpdate is optional, and when it is absent no expiry is checked.
			if (single.getNextUpdate() != null && single.getNextUpdate().before(t1)) {
				throw new PkiException("ocsp response out of date");
			}
		}
		// The response is stored only after every check has passed, so a failed call keeps the
		// previous one.
		response = resp;
		return single.getCertStatus().getType();
	}

	/**
	 * @return the response of the last successful {@link #getCertStatus}, or null.
	 */
	public OCSPResponse getOCSPResponse() {
		return response;
	}

	private Sequence newRequest() throws PkiException {
		// SHA-1 is used unless setHashAlgorithm chose another algorithm.
		AlgorithmIdentifier algo = (hashAlgorithm != null) ? hashAlgorithm : AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		Sequence certID = new Sequence(types.get("OCSPCertID"));
		certID.add(algo.getASN1Object());
		// CertID fields go in order: hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber.
		// Both hashes use algo, so the responder can recompute them.
		certID.add(new OctetString(SingleResponse.issuerNameHash(hasher, algo, issuerCert)));
		certID.add(new OctetString(SingleResponse.issuerKeyHash(hasher, algo, issuerCert)));
		certID.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(cert.getSerialNumber())));
		Sequence single = new Sequence(types.get("OCSPSingleRequest"));
		single.add(certID);
		SequenceType tbsType = (SequenceType) types.get("OCSPTBSRequest");
		// The element type of requestList is taken from the OCSPTBSRequest definition.
		SequenceOf list = new SequenceOf((SequenceOfType) tbsType.get("requestList").type);
		list.add(single);
		Sequence tbs = new Sequence(tbsType);
		tbs.add(list);
		// Only tbsRequest is filled, and the optional signature is left out.
		Sequence request = new Sequence(types.get("OCSPRequest"));
		request.add(tbs);
		return request;
	}
}
