/*
 * Wraps a PolicyInformation SEQUENCE, either one already parsed and checked against the registered
 * type, or one built from a policy OID and optional qualifiers. The getters read fields by name
 * from the held sequence. getPolicyQualifiers wraps the qualifier list in a PolicyQualifiers,
 * whose constructor checks that list again.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * PolicyInformation of RFC 5280: a policy OID ("2.5.29.32.0" is anyPolicy) with optional
 * qualifiers.
 */
public final class PolicyInformation {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PolicyInformation");
	private Sequence seq;

	public PolicyInformation(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not PolicyInformation");
		}
		this.seq = seq;
	}

	/**
	 * @param qualifiers null to leave them out.
	 */
	public PolicyInformation(String policyIdentifier, PolicyQualifiers qualifiers) throws PkiException {
		seq = new Sequence(type);
		// The OID is added first and the qualifiers second, which is the order of the SEQUENCE's
		// fields.
		seq.add(new ObjectIdentifier(policyIdentifier));
		if (qualifiers != null) {
			seq.add(qualifiers.getASN1Object());
		}
	}

	public String getPolicyIdentifier() {
		return ((ObjectIdentifier) seq.get("policyIdentifier")).getString();
	}

	/**
	 * @return null when there are none.
	 */
	public PolicyQualifiers getPolicyQualifiers() throws PkiException {
		SequenceOf qualifiers = (SequenceOf) seq.get("policyQualifiers");
		// The field is absent when it was not in the parsed input, or when the building
		// constructor was given null.
		if (qualifiers == null) {
			return null;
		}
		return new PolicyQualifiers(qualifiers);
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
