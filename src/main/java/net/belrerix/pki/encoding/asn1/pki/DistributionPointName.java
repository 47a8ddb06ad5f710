/*
 * Wraps a DistributionPointName CHOICE, a context-tagged value whose tag number tells the
 * alternative, and opens it as either GeneralNames or a RelativeDistinguishedName. Callers check
 * getType first, since each accessor refuses the other alternative.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * DistributionPointName of RFC 5280: type 0 a fullName, type 1 a nameRelativeToCRLIssuer.
 */
public final class DistributionPointName {
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("DistributionPointName");
	private TaggedValue value;

	public DistributionPointName(ASN1Object value) throws PkiException {
		if (!type.match(value)) {
			throw new PkiException("not DistributionPointName");
		}
		// After the type match the CHOICE is known to be tagged, so the cast holds and getType can
		// read the tag number.
		this.value = (TaggedValue) value;
	}

	public int getType() {
		return value.getTagNumber();
	}

	/**
	 * @throws PkiException the name is not a fullName.
	 */
	public GeneralNames getFullName() throws PkiException {
		if (getType() != 0) {
			throw new PkiException("not fullName");
		}
		// For tag 0 the inner value is a SEQUENCE OF GeneralName.
		return new GeneralNames((SequenceOf) value.getInnerValue());
	}

	/**
	 * @throws PkiException the name is not a nameRelativeToCRLIssuer.
	 */
	public RelativeDistinguishedName getNameRelativeToCRLIssuer() throws PkiException {
		if (getType() != 1) {
			throw new PkiException("not nameRelativeToCRLIssuer");
		}
		// For tag 1 the inner value is a SET OF attributes forming one RDN.
		return new RelativeDistinguishedName((SetOf) value.getInnerValue());
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	public static ChoiceType getASN1Type() {
		return type;
	}
}
