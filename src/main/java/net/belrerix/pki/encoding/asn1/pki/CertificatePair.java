package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * CertificatePair of X.509, as a directory's crossCertificatePair attribute holds it: the
 * certificate issued to this CA ([0]) and the one issued by it ([1]).
 */
public final class CertificatePair {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CertificatePair");
	private Sequence seq;

	private CertificatePair(byte[] encode) throws PkiException {
		// Decoding against the CertificatePair type gives the shape that the getters cast to.
		seq = (Sequence) ASN1Object.decode(encode, type);
	}

	public static CertificatePair decode(byte[] encode) throws PkiException {
		return new CertificatePair(encode);
	}

	public X509Certificate getIssuedToThisCA() throws PkiException {
		// The certificate is the inner value of the [0] tag, not the tagged value itself.
		return new X509Certificate((Sequence) ((TaggedValue) seq.get("issuedToThisCA")).getInnerValue());
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
