/*
 * Holds the policyQualifiers list of a PolicyInformation, either empty and filled through add, or
 * wrapped around a parsed list after a check. Its type is not registered under a name of its own.
 * It is taken from the policyQualifiers field of the registered PolicyInformation type, so both
 * classes share one element type.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * The policyQualifiers of a PolicyInformation: a SEQUENCE OF PolicyQualifierInfo, at least one.
 */
public final class PolicyQualifiers {
	private static final SequenceOfType type = (SequenceOfType) ((SequenceType) ASN1TypeManager.getInstance().get("PolicyInformation"))
			.get("policyQualifiers").type;
	private SequenceOf seqOf;

	public PolicyQualifiers() {
		// The list starts empty, and add appends entries in the order it is called.
		seqOf = new SequenceOf(type);
	}

	public PolicyQualifiers(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf)) {
			throw new PkiException("not PolicyQualifiers");
		}
		this.seqOf = seqOf;
	}

	public void add(PolicyQualifierInfo info) throws PkiException {
		seqOf.add(info.getASN1Object());
	}

	public int size() {
		return seqOf.size();
	}

	public PolicyQualifierInfo get(int index) throws PkiException {
		return new PolicyQualifierInfo((Sequence) seqOf.get(index));
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}
}
