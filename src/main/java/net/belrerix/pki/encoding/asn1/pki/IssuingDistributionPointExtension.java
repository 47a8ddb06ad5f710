/*
 * Decodes the issuingDistributionPoint CRL extension against its registered SEQUENCE type and
 * reads its components, all optional and context-tagged. Every getter unwraps the tag first: the
 * distribution point goes into a DistributionPointName, the reasons come back as a raw BitString,
 * and the four boolean flags share getFlag.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Boolean;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * The issuingDistributionPoint CRL extension (2.5.29.28) of RFC 5280. An absent flag reads as
 * its default, false; an absent distribution point or reason set reads as null.
 */
public final class IssuingDistributionPointExtension extends ExtensionObject {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("IssuingDistributionPoint");
	private Sequence seq;

	private IssuingDistributionPointExtension(byte[] encode) throws PkiException {
		// A value that does not match the type fails here, so the later casts hold.
		seq = (Sequence) ASN1Object.decode(encode, type);
	}

	public static IssuingDistributionPointExtension decode(byte[] encode) throws PkiException {
		return new IssuingDistributionPointExtension(encode);
	}

	public DistributionPointName getDistributionPoint() throws PkiException {
		TaggedValue name = (TaggedValue) seq.get("distributionPoint");
		// The inner value is the CHOICE, itself tagged, which DistributionPointName checks again.
		return name == null ? null : new DistributionPointName(name.getInnerValue());
	}

	public boolean isOnlyContainsUserCerts() {
		return getFlag("onlyContainsUserCerts");
	}

	public boolean isOnlyContainsCACerts() {
		return getFlag("onlyContainsCACerts");
	}

	public BitString getOnlySomeReasons() {
		TaggedValue reasons = (TaggedValue) seq.get("onlySomeReasons");
		return reasons == null ? null : (BitString) reasons.getInnerValue();
	}

	public boolean isIndirectCRL() {
		return getFlag("indirectCRL");
	}

	public boolean isOnlyContainsAttributeCerts() {
		return getFlag("onlyContainsAttributeCerts");
	}

	private boolean getFlag(String name) {
		// Absent means DEFAULT FALSE, since DER leaves out a value equal to its default; when
		// present, the tag wraps a BOOLEAN whose value is returned.
		TaggedValue flag = (TaggedValue) seq.get(name);
		return flag != null && ((Boolean) flag.getInnerValue()).getValue();
	}

	@Override
	public ASN1Object getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
