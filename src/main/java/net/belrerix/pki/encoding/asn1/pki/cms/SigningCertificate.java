package net.belrerix.pki.encoding.asn1.pki.cms;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * The signing-certificate attribute of RFC 2634 (1.2.840.113549.1.9.16.2.12): a list of
 * ESSCertID, the first naming the signer's certificate by its SHA-1 hash.
 */
public final class SigningCertificate {
	static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SigningCertificate");
	private Sequence seq;

	public SigningCertificate(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not SigningCertificate");
		}
		this.seq = seq;
	}

	/**
	 * True when the first ESSCertID names cert: its SHA-1 hash, and its issuer and serial number
	 * when issuerSerial is present.
	 */
	public boolean match(X509Certificate cert, Hashable hasher) throws PkiException {
		// An ESSCertID has no hashAlgorithm field, so SHA-1 is the algorithm always used here.
		return matchCertID(seq, AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26"), cert, hasher);
	}

	/**
	 * Matches the first ESSCertID or ESSCertIDv2 of a SigningCertificate(V2) sequence; an
	 * ESSCertIDv2's own hashAlgorithm, when present, takes the place of hashAlgo.
	 */
	static boolean matchCertID(Sequence seq, AlgorithmIdentifier hashAlgo, X509Certificate cert, Hashable hasher) throws PkiException {
		SequenceOf certs = (SequenceOf) seq.get("certs");
		// An empty certs list names no certificate, so nothing can match.
		if (certs.size() == 0) {
			return false;
		}
		// Only the first entry is compared, and later entries never decide the result.
		Sequence certID = (Sequence) certs.get(0);
		Sequence algo = (Sequence) certID.get("hashAlgorithm");
		if (algo != null) {
			hashAlgo = new AlgorithmIdentifier(algo);
		}
		// The hash covers the certificate's whole DER encoding.
		byte[] encode = cert.derEncode();
		byte[] certHash = ((OctetString) certID.get("certHash")).getValue();
		if (!Arrays.equals(certHash, hasher.hash(hashAlgo, encode, 0, encode.length))) {
			return false;
		}
		Sequence issuerSerial = (Sequence) certID.get("issuerSerial");
		// Without issuerSerial, the hash alone decides the match.
		if (issuerSerial == null) {
			return true;
		}
		BigInteger serial = ((net.belrerix.pki.encoding.asn1.Integer) issuerSerial.get("serialNumber")).getValue();
		// The serial bytes are read as a two's-complement number and compared by value with the
		// DER INTEGER.
		if (!serial.equals(new BigInteger(cert.getSerialNumber()))) {
			return false;
		}
		// The issuer is one of the GeneralNames, as a directoryName.
		GeneralNames names = new GeneralNames((SequenceOf) issuerSerial.get("issuer"));
		byte[] issuer = cert.getIssuer().getASN1Object().encode();
		for (int i = 0; i < names.size(); i++) {
			GeneralName name = names.get(i);
			// GeneralName type 4 is directoryName. Issuers are compared as DER bytes, so equal
			// names encoded differently do not match.
			if (name.getType() == 4 && Arrays.equals(issuer, name.getDirectoryName().getASN1Object().encode())) {
				return true;
			}
		}
		// The hash and serial matched, but no directoryName equals the certificate's issuer.
		return false;
	}
}
