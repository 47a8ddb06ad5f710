package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * The signing-certificate-v2 attribute of RFC 5035 (1.2.840.113549.1.9.16.2.47): a list of
 * ESSCertIDv2, the first naming the signer's certificate by its hash (SHA-256 unless another
 * hashAlgorithm is given).
 */
public final class SigningCertificateV2 {
	static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SigningCertificateV2");
	private Sequence seq;

	public SigningCertificateV2(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not SigningCertificateV2");
		}
		this.seq = seq;
	}

	/**
	 * True when the first ESSCertIDv2 names cert: its hash, and its issuer and serial number when
	 * issuerSerial is present.
	 */
	public boolean match(X509Certificate cert, Hashable hasher) throws PkiException {
		// The SHA-256 OID is the ESSCertIDv2 default. An entry's own hashAlgorithm replaces it
		// inside matchCertID, and the rest of the check is shared with SigningCertificate.
		return SigningCertificate.matchCertID(seq, AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1"), cert, hasher);
	}
}
