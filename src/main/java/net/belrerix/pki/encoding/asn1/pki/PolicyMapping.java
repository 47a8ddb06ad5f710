/*
 * Wraps one PolicyMapping SEQUENCE after checking it against the registered type. The two getters
 * read the issuer and subject policy OIDs by field name and return them as dotted strings.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * One entry of the policyMappings extension: the issuer's policy and the subject's policy it is
 * taken as.
 */
public final class PolicyMapping {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PolicyMapping");
	private Sequence seq;

	public PolicyMapping(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not PolicyMapping");
		}
		this.seq = seq;
	}

	public String getIssuerDomainPolicy() {
		// Both OIDs are required fields, so the lookup result is cast without a null check.
		return ((ObjectIdentifier) seq.get("issuerDomainPolicy")).getString();
	}

	public String getSubjectDomainPolicy() {
		return ((ObjectIdentifier) seq.get("subjectDomainPolicy")).getString();
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
