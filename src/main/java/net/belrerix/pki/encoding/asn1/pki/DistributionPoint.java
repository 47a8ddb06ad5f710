/*
 * Checks a decoded Sequence against the DistributionPoint type and reads its three optional
 * context-tagged components, unwrapping each tag before building the matching wrapper.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * DistributionPoint of RFC 5280. Each getter returns null for a component that is absent.
 */
public final class DistributionPoint {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("DistributionPoint");
	private Sequence seq;

	public DistributionPoint(Sequence seq) throws PkiException {
		// Validation happens once at construction; the getters then cast tagged components without
		// further checks.
		if (!type.match(seq)) {
			throw new PkiException("not DistributionPoint");
		}
		this.seq = seq;
	}

	public DistributionPointName getDistributionPoint() throws PkiException {
		// The tag wraps the distributionPoint CHOICE, and DistributionPointName checks that inner
		// value again.
		TaggedValue name = (TaggedValue) seq.get("distributionPoint");
		return name == null ? null : new DistributionPointName(name.getInnerValue());
	}

	public BitString getReasons() {
		TaggedValue reasons = (TaggedValue) seq.get("reasons");
		// Returned as the raw BitString, without mapping bits to reason names.
		return reasons == null ? null : (BitString) reasons.getInnerValue();
	}

	public GeneralNames getCRLIssuer() throws PkiException {
		TaggedValue issuer = (TaggedValue) seq.get("cRLIssuer");
		// The inner value must be the SEQUENCE OF that GeneralNames accepts.
		return issuer == null ? null : new GeneralNames((SequenceOf) issuer.getInnerValue());
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
