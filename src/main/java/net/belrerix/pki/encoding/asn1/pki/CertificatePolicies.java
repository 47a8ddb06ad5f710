/*
 * Wraps a decoded CertificatePolicies value after checking it against the registered ASN.1 type,
 * and hands out its PolicyInformation items one at a time, each wrapped anew on every call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * CertificatePolicies of RFC 5280: a SEQUENCE OF PolicyInformation, at least one.
 */
public final class CertificatePolicies {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("CertificatePolicies");
	private SequenceOf seqOf;

	public CertificatePolicies(SequenceOf seqOf) throws PkiException {
		// The type check runs once here, so size and get can trust the shape and cast each item to
		// Sequence.
		if (!type.match(seqOf)) {
			throw new PkiException("not CertificatePolicies");
		}
		this.seqOf = seqOf;
	}

	public int size() {
		return seqOf.size();
	}

	public PolicyInformation get(int index) throws PkiException {
		return new PolicyInformation((Sequence) seqOf.get(index));
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
