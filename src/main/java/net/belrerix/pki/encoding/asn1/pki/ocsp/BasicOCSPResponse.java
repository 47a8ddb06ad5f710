package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.ExtKeyUsageExtension;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * BasicOCSPResponse of RFC 6960: the signed response data (responder, producedAt, one
 * SingleResponse per certificate asked about), the signature, and the certificates that help
 * check it.
 */
public final class BasicOCSPResponse {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("BasicOCSPResponse");
	private Sequence seq;
	/** Computes the key hash of a byKey responder ID; the one handed to verifySignature, if any. */
	private Hashable hasher = new JCEHasher();
	/** The certificate the signature was last verified with. */
	private X509Certificate signatureCert;

	public BasicOCSPResponse(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not BasicOCSPResponse");
		}
		this.seq = seq;
	}

	public BasicOCSPResponse(byte[] encode) throws PkiException {
		seq = (Sequence) ASN1Object.decode(encode, type);
	}

	private Sequence getTbs() {
		return (Sequence) seq.get("tbsResponseData");
	}

	public Date getProducedAt() {
		return ((GeneralizedTime) getTbs().get("producedAt")).getTime();
	}

	/**
	 * @return the response about cert, issued by issuer, or null when there is none.
	 */
	public SingleResponse getSingleResponse(Hashable hasher, X509Certificate issuer, X509Certificate cert) throws PkiException {
		// The first SingleResponse that is for this cert and issuer wins, and later ones for the
		// same cert are never seen. Returns null when none matches.
		SequenceOf responses = (SequenceOf) getTbs().get("responses");
		for (int i = 0; i < responses.size(); i++) {
			SingleResponse single = new SingleResponse((Sequence) responses.get(i));
			if (single.isFor(hasher, issuer, cert)) {
				return single;
			}
		}
		return null;
	}

	/**
	 * The responder's certificate: the one the signature was verified with, else the one among
	 * the response's certificates that the responder ID names (by name, or by the SHA-1 hash of
	 * its key).
	 *
	 * @return null when the response does not carry it.
	 */
	public X509Certificate getSignatureCert() throws PkiException {
		// A certificate confirmed by a successful verify takes precedence over searching the list.
		if (signatureCert != null) {
			return signatureCert;
		}
		TaggedValue certs = (TaggedValue) seq.get("certs");
		// certs is optional, so without it there is nothing to search.
		if (certs == null) {
			return null;
		}
		TaggedValue responderID = (TaggedValue) getTbs().get("responderID");
		byte[] id;
		// Tag [1] is byName, matched against the DER of a certificate's subject. Otherwise it is
		// byKey, an OCTET STRING holding a key hash.
		if (responderID.getTagNumber() == 1) {
			id = responderID.getInnerValue().encode();
		} else {
			id = ((OctetString) responderID.getInnerValue()).getValue();
		}
		// A byKey responder ID is a SHA-1 hash, so the algorithm is fixed whatever the hasher is.
		AlgorithmIdentifier sha1 = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		SequenceOf list = (SequenceOf) certs.getInnerValue();
		for (int i = 0; i < list.size(); i++) {
			X509Certificate cert = new X509Certificate((Sequence) list.get(i));
			byte[] certId;
			if (responderID.getTagNumber() == 1) {
				certId = cert.getSubject().getASN1Object().encode();
			} else {
				// This uses the field hasher, which verifySignature may already have replaced
				// before calling here.
				certId = SingleResponse.issuerKeyHash(hasher, sha1, cert);
			}
			if (Arrays.equals(id, certId)) {
				return cert;
			}
		}
		return null;
	}

	/**
	 * Verifies the signature over the response data.
	 *
	 * @param signCert the responder's certificate, or null to take it from the response
	 *        ({@link #getSignatureCert()}).
	 * @param hasher hashes the responder's key for a byKey responder ID; null keeps the default.
	 * @throws PkiException no responder certificate is at hand, or the algorithm is not supported.
	 */
	public boolean verifySignature(Verifible verifier, X509Certificate signCert, Hashable hasher) throws PkiException {
		// The hasher is stored before getSignatureCert runs, so a byKey lookup uses the caller's
		// implementation.
		if (hasher != null) {
			this.hasher = hasher;
		}
		X509Certificate cert = (signCert != null) ? signCert : getSignatureCert();
		if (cert == null) {
			throw new PkiException("no signature cert of BasicOCSPResponse");
		}
		// The signature covers tbsResponseData as re-encoded from seq.
		byte[] tbs = getTbs().encode();
		BitString signature = (BitString) seq.get("signature");
		// A signature is whole bytes, so any unused bits are refused.
		if (signature.getUnusedBits() != 0) {
			throw new PkiException("signature's unusedBits is not zero " + signature.getUnusedBits());
		}
		AlgorithmIdentifier signAlgo = new AlgorithmIdentifier((Sequence) seq.get("signatureAlgorithm"));
		boolean ok = verifier.verify(cert.getSubjectPublicKeyInfo().getPublicKey(), signAlgo, tbs, 0, tbs.length, signature.getValue());
		if (ok) {
			// The cert is recorded only on success, so a later getSignatureCert returns it without
			// a search.
			signatureCert = cert;
		}
		return ok;
	}

	/**
	 * Checks that ocspCert may answer for certificates issuerCert issued: it is issuerCert itself,
	 * or a certificate issuerCert signed with the OCSPSigning extended key usage (RFC 6960 4.2.2.2).
	 * Validity times are left to the caller.
	 *
	 * @param issuerKey the issuer's key, or null to take it from issuerCert.
	 * @throws PkiException ocspCert is not authorized.
	 */
	public static void checkOCSPCert(X509Certificate ocspCert, X509Certificate issuerCert, PublicKey issuerKey, Verifible verifier) throws PkiException {
		// A response signed by the CA itself needs no delegation check.
		if (ocspCert.equals(issuerCert)) {
			return;
		}
		// The issuer is compared as DER bytes with the CA's subject.
		if (!Arrays.equals(ocspCert.getIssuer().getASN1Object().encode(), issuerCert.getSubject().getASN1Object().encode())) {
			throw new PkiException("ocsp cert not issued by the cert's issuer");
		}
		PublicKey key = (issuerKey != null) ? issuerKey : issuerCert.getSubjectPublicKeyInfo().getPublicKey();
		// This proves that issuerCert's key signed ocspCert.
		if (!ocspCert.verifySignature(verifier, key)) {
			throw new PkiException("verify ocsp cert signature fail");
		}
		Extensions exts = ocspCert.getExtensions();
		Extension ext = (exts == null) ? null : exts.get("2.5.29.37");
		// If the extension is absent, or OCSPSigning is not among its purposes, control falls
		// through to the throw.
		if (ext != null) {
			ExtKeyUsageExtension eku = (ExtKeyUsageExtension) ext.getExtensionObject();
			for (int i = 0; i < eku.size(); i++) {
				if (ExtKeyUsageExtension.OCSPSIGNING_OID.equals(eku.get(i))) {
					return;
				}
			}
		}
		throw new PkiException("ocsp cert has no OCSPSigning extended key usage");
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
