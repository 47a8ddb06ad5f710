package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.ExtKeyUsageExtension;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.CertificateSet;
import net.belrerix.pki.encoding.asn1.pki.cms.EncapsulatedContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;

/**
 * TimeStampResp of RFC 3161: the status of a time-stamp request and, when granted, the token (a
 * ContentInfo of SignedData over a TSTInfo).
 */
public final class TimeStampResp {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("TimeStampResp");
	private Sequence seq;

	/**
	 * decode is the way in; decoding against type checks the structure.
	 */
	private TimeStampResp(byte[] encode) throws PkiException {
		seq = (Sequence) ASN1Object.decode(encode, type);
	}

	public static TimeStampResp decode(byte[] encode) throws PkiException {
		return new TimeStampResp(encode);
	}

	public PKIStatusInfo getStatus() throws PkiException {
		return new PKIStatusInfo((Sequence) seq.get("status"));
	}

	/**
	 * @return the token's ContentInfo, or null when the response has none.
	 */
	public Sequence getTimeStampToken() {
		// The token is present only with a status that allows one, so callers check the status
		// first.
		return (Sequence) seq.get("timeStampToken");
	}

	/**
	 * Verifies a time-stamp token: its content is a TSTInfo, it has one SignerInfo, whose
	 * signature verifies with a certificate carried in the token, and that certificate has the
	 * critical timeStamping extended key usage. Null verifier or hasher take the JCE ones. The
	 * message imprint is left to the caller.
	 *
	 * @return false when the signature does not verify.
	 * @throws PkiException the token is malformed, no certificate matches its signer, or the
	 *         certificate is no TSA certificate.
	 */
	public static boolean verifyTimeStamp(SignedData token, Verifible verifier, Hashable hasher) throws PkiException {
		return verifyTimeStamp(token, verifier, hasher, null, null);
	}

	/**
	 * As {@link #verifyTimeStamp(SignedData, Verifible, Hashable)}, cert tried before those in
	 * the token.
	 */
	public static boolean verifyTimeStamp(SignedData token, Verifible verifier, Hashable hasher, X509Certificate cert) throws PkiException {
		return verifyTimeStamp(token, verifier, hasher, cert, null);
	}

	/**
	 * As {@link #verifyTimeStamp(SignedData, Verifible, Hashable)}, the certificates of it tried
	 * after those in the token.
	 */
	public static boolean verifyTimeStamp(SignedData token, Verifible verifier, Hashable hasher, Iterator<X509Certificate> it) throws PkiException {
		return verifyTimeStamp(token, verifier, hasher, null, it);
	}

	private static boolean verifyTimeStamp(SignedData token, Verifible verifier, Hashable hasher, X509Certificate cert,
			Iterator<X509Certificate> it) throws PkiException {
		EncapsulatedContentInfo content = token.getEncapContentInfo();
		// The content type must be id-ct-TSTInfo before any signature work.
		if (!TSTInfo.OID.equals(content.getContentType())) {
			throw new PkiException("not TSTInfo content");
		}
		byte[] tbs = content.getTbs();
		// A token that does not carry its TSTInfo has nothing to verify.
		if (tbs == null) {
			throw new PkiException("no TSTInfo");
		}
		// Only one signer is allowed; the count also makes get(0) below safe.
		if (token.getSignerInfos().size() != 1) {
			throw new PkiException("time-stamp token with " + token.getSignerInfos().size() + " signers");
		}
		SignerInfo info = token.getSignerInfos().get(0);
		// certificates is optional in SignedData, so it is looked up first and null is passed when
		// absent.
		CertificateSet certs = (token.getASN1Object().get("certificates") == null) ? null : token.getCertificates();
		if (verifier == null) {
			verifier = new JCEVerifier();
		}
		if (hasher == null) {
			hasher = new JCEHasher();
		}
		boolean ok;
		// With an iterator its certificates come after the token's; otherwise cert, possibly null,
		// is tried first.
		if (it != null) {
			ok = info.verify(TSTInfo.OID, tbs, verifier, hasher, certs, it);
		} else {
			ok = info.verify(TSTInfo.OID, tbs, verifier, hasher, certs, cert);
		}
		// A bad signature returns false, while a bad TSA certificate throws; the certificate is
		// checked only after the signature verifies.
		if (!ok) {
			return false;
		}
		// getSignCert gives the certificate that verify matched, so it must come after verify.
		checkTsaCert(info.getSignCert());
		return true;
	}

	/**
	 * RFC 3161 2.3: a TSA certificate has the extended key usage timeStamping, critical.
	 */
	private static void checkTsaCert(X509Certificate cert) throws PkiException {
		Extensions exts = cert.getExtensions();
		Extension ext = (exts == null) ? null : exts.get("2.5.29.37");
		// A non-critical extension fails even when it lists timeStamping.
		if (ext != null && ext.isCritical()) {
			ExtKeyUsageExtension eku = (ExtKeyUsageExtension) ext.getExtensionObject();
			// timeStamping may sit anywhere in the list.
			for (int i = 0; i < eku.size(); i++) {
				if (ExtKeyUsageExtension.TIMESTAMPING_OID.equals(eku.get(i))) {
					return;
				}
			}
		}
		throw new PkiException("tsa cert has no critical timeStamping extended key usage");
	}
}
