package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Boolean;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;

/**
 * Asks a time-stamp authority over HTTP (RFC 3161): builds the TimeStampReq for the data or its
 * hash (with a nonce when a random generator is set, and certReq), POSTs it, and checks the
 * answer: granted, the token verifies, and its imprint and nonce are the request's.
 */
public final class HttpGetTimeStamp {
	/**
	 * These are the defaults; the setters replace them.
	 */
	private IHttp http = new SimpleHttp();
	private Hashable hasher = new JCEHasher();
	private Verifible verifier = new JCEVerifier();
	private SecureRandomGenerator randGenerator;
	/**
	 * Must be set before getTimeStamp; it both makes the imprint and must be the algorithm the
	 * token names.
	 */
	private AlgorithmIdentifier hashAlgorithm;
	/**
	 * When both hashValue and data are set, hashValue wins and data is ignored.
	 */
	private byte[] hashValue;
	private byte[] data;
	private Sequence tokenObject;
	private SignedData token;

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
	 * Without one the request carries no nonce.
	 */
	public void setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
	}

	public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * The hash of the data, made with the hash algorithm; it takes the place of the data.
	 */
	public void setHashValue(byte[] hashValue) {
		this.hashValue = hashValue;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Asks the TSA at url.
	 *
	 * @return the time of the stamp (genTime).
	 * @throws PkiException no answer, not granted, a token that does not verify, or one for
	 *         other data ({@link MessageImprintMisMatchException}) or another nonce.
	 */
	public Date getTimeStamp(String url) throws PkiException {
		if (hashAlgorithm == null) {
			throw new PkiException("no hash algorithm");
		}
		if (hashValue == null && data == null) {
			throw new PkiException("no data or hash value");
		}
		byte[] imprint = (hashValue != null) ? hashValue : hasher.hash(hashAlgorithm, data, 0, data.length);
		Sequence req = new Sequence(ASN1TypeManager.getInstance().get("TimeStampReq"));
		// Version 1.
		req.add(new net.belrerix.pki.encoding.asn1.Integer(1));
		req.add(new MessageImprint(hashAlgorithm, imprint).getASN1Object());
		// Fields go in the order of the TimeStampReq SEQUENCE: no reqPolicy is sent, so the nonce
		// follows the imprint and certReq comes last.
		BigInteger nonce = null;
		if (randGenerator != null) {
			// 8 random bytes are read with signum 1, so the nonce lies in 0 to 2^64-1 and is never
			// negative.
			nonce = new BigInteger(1, randGenerator.generateRandom(8));
			req.add(new net.belrerix.pki.encoding.asn1.Integer(nonce));
		}
		// certReq: the TSA certificate is to be in the token.
		req.add(Boolean.True);
		byte[] answer;
		try {
			answer = http.postData(url, "application/timestamp-query", req.encode());
		} catch (IOException e) {
			throw new PkiException("post time stamp request to " + url + " fail", e);
		}
		TimeStampResp resp = TimeStampResp.decode(answer);
		int status = resp.getStatus().getStatus();
		// Both granted and grantedWithMods carry a token; any other status is refused before a
		// token is looked for.
		if (status != PKIStatusInfo.GRANTED && status != PKIStatusInfo.GRANTEDWITHMODS) {
			throw new PkiException("time stamp response status " + status);
		}
		Sequence contentInfo = resp.getTimeStampToken();
		// A granted status without a token is still an error.
		if (contentInfo == null) {
			throw new PkiException("no time stamp token");
		}
		SignedData signedData = new SignedData(contentInfo);
		// This check leaves out the imprint; it is compared below against what was sent.
		if (!TimeStampResp.verifyTimeStamp(signedData, verifier, hasher)) {
			throw new PkiException("verify time stamp token fail");
		}
		TSTInfo info = new TSTInfo((Sequence) signedData.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type()));
		MessageImprint messageImprint = info.getMessageImprint();
		// The algorithm is compared by OID only, so the parameters may differ.
		if (!messageImprint.getHashAlgorithm().getOid().equals(hashAlgorithm.getOid())
				|| !Arrays.equals(messageImprint.getHashedMessage(), imprint)) {
			throw new MessageImprintMisMatchException();
		}
		// A token without a nonce fails when one was sent, as equals(null) is false; with none
		// sent, any nonce passes.
		if (nonce != null && !nonce.equals(info.getNonce())) {
			throw new PkiException("nonce mismatch");
		}
		// The token is kept only after every check passes; a failed call leaves the previous token
		// in place.
		tokenObject = contentInfo;
		token = signedData;
		return info.getTime();
	}

	/**
	 * Adds an unsigned attribute to the SignerInfo of the token last received; the token object
	 * shows it at once.
	 */
	public void addUnsignedAttrs(Attribute attr) throws PkiException {
		if (token == null) {
			throw new PkiException("no time stamp token");
		}
		// A token has exactly one SignerInfo, checked when it was received, so index 0 is the
		// signer.
		token.getSignerInfos().get(0).addUnsignedAttrs(true, attr);
	}

	/**
	 * @return the ContentInfo of the token last received, or null.
	 */
	public Sequence getTimeStampTokenASN1Object() {
		return tokenObject;
	}

	/**
	 * @return the certificate that signed the token last received, or null.
	 */
	public X509Certificate getTimeStampCert() throws PkiException {
		return (token == null) ? null : token.getSignCert(0);
	}
}
