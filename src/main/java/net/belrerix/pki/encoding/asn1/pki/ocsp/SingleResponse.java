package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * SingleResponse of RFC 6960: the status of the one certificate its CertID names, with the time
 * it was known (thisUpdate) and, optionally, when newer news will be had (nextUpdate).
 */
public final class SingleResponse {
	private Sequence seq;

	/**
	 * The sequence is taken with no type check, so the caller must pass one from a parsed
	 * response.
	 */
	SingleResponse(Sequence seq) {
		this.seq = seq;
	}

	public CertStatus getCertStatus() {
		return new CertStatus((TaggedValue) seq.get("certStatus"));
	}

	public Date getThisUpdate() {
		return ((GeneralizedTime) seq.get("thisUpdate")).getTime();
	}

	/**
	 * @return null when absent.
	 */
	public Date getNextUpdate() {
		TaggedValue next = (TaggedValue) seq.get("nextUpdate");
		if (next == null) {
			return null;
		}
		return ((GeneralizedTime) next.getInnerValue()).getTime();
	}

	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * True when the CertID names cert as issued by issuer: the hashes of the issuer's name and key
	 * under the CertID's own hash algorithm, and the serial number, all match.
	 */
	boolean isFor(Hashable hasher, X509Certificate issuer, X509Certificate cert) throws PkiException {
		Sequence certID = (Sequence) seq.get("certID");
		// The hash algorithm comes from the CertID itself, so CertIDs made with SHA-1 or with
		// SHA-256 both match.
		AlgorithmIdentifier hashAlgo = new AlgorithmIdentifier((Sequence) certID.get("hashAlgorithm"));
		BigInteger serial = ((net.belrerix.pki.encoding.asn1.Integer) certID.get("serialNumber")).getValue();
		// new BigInteger reads the bytes as two's complement, as a DER INTEGER is. The serial is
		// compared first, and && skips both hashes on a mismatch.
		return serial.equals(new BigInteger(cert.getSerialNumber()))
				&& Arrays.equals(((OctetString) certID.get("issuerNameHash")).getValue(), issuerNameHash(hasher, hashAlgo, issuer))
				&& Arrays.equals(((OctetString) certID.get("issuerKeyHash")).getValue(), issuerKeyHash(hasher, hashAlgo, issuer));
	}

	/**
	 * The hash of the issuer's subject name, DER encoded, as CertID carries it.
	 */
	static byte[] issuerNameHash(Hashable hasher, AlgorithmIdentifier hashAlgo, X509Certificate issuer) throws PkiException {
		// Hashes the whole DER of the Name, tag and length included.
		byte[] name = issuer.getSubject().getASN1Object().encode();
		return hasher.hash(hashAlgo, name, 0, name.length);
	}

	/**
	 * The hash of the issuer's public key bits (the BIT STRING's value), as CertID and a byKey
	 * ResponderID carry it.
	 */
	static byte[] issuerKeyHash(Hashable hasher, AlgorithmIdentifier hashAlgo, X509Certificate issuer) throws PkiException {
		// Hashes only the key bits, without the algorithm identifier or the BIT STRING's header.
		byte[] key = issuer.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue();
		return hasher.hash(hashAlgo, key, 0, key.length);
	}
}
