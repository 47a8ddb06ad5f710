package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * The policyConstraints extension (2.5.29.36) of RFC 5280: requireExplicitPolicy [0] and
 * inhibitPolicyMapping [1], each a count of certificates to skip.
 */
public final class PolicyConstraintsExtension extends ExtensionObject {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PolicyConstraints");
	private Sequence seq;

	private PolicyConstraintsExtension(byte[] encode) throws PkiException {
		seq = (Sequence) ASN1Object.decode(encode, type);
	}

	public static PolicyConstraintsExtension decode(byte[] encode) throws PkiException {
		return new PolicyConstraintsExtension(encode);
	}

	/**
	 * @return the value, or -1 when it is absent.
	 */
	public int getRequireExplicitPolicy() throws PkiException {
		return getValue("requireExplicitPolicy");
	}

	/**
	 * @return the value, or -1 when it is absent.
	 */
	public int getInhibitPolicyMapping() throws PkiException {
		return getValue("inhibitPolicyMapping");
	}

	/**
	 * -1 cannot clash with a real value, because both fields are SkipCerts, INTEGER (0..MAX). For
	 * example, requireExplicitPolicy 0 asks for an explicit policy at once, and 2 allows two more
	 * certificates first.
	 */
	private int getValue(String name) throws PkiException {
		TaggedValue value = (TaggedValue) seq.get(name);
		if (value == null) {
			return -1;
		}
		// The INTEGER sits inside the context tag of the field.
		return ((net.belrerix.pki.encoding.asn1.Integer) value.getInnerValue()).getIntegerValue();
	}

	@Override
	public ASN1Object getASN1Object() {
		return seq;
	}
}
