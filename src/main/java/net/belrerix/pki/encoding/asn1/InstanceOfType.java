package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * INSTANCE OF, as CMS ContentInfo uses it: SEQUENCE { type-id OBJECT IDENTIFIER, value [0]
 * EXPLICIT the type registered for type-id }. An OID with no type of its own takes the one added
 * as "other". Of a value, {@link Sequence#get(String) get("value")} gives the content inside
 * the tag.
 */
public final class InstanceOfType extends ASN1Type {
	/**
	 * The same sequence with every value type under its [0] tag does the work.
	 */
	private SequenceWithAnyDefinedByType seqType = new SequenceWithAnyDefinedByType();

	public InstanceOfType() {
	}

	public void add(String oid, ASN1Type valueType) throws ASN1Exception {
		// The value type sits under context tag [0] within the sequence.
		seqType.add(oid, new TaggedType(ASN1Object.Context, 0, false, valueType));
	}

	protected void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception {
		seqType.encodeContent(os, value);
	}

	public boolean match(ASN1Object value) {
		return seqType.match(value);
	}

	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return seqType.matchTag(tagClass, isConstructed, tagNumber);
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		// Both definite and indefinite length are accepted.
		return true;
	}

	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		// The sequence decodes the items; toValue then places them under this type.
		return toValue((Sequence) seqType.decodeContent(isConstructed, content));
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {
		return toValue((Sequence) seqType.decodeIndefiniteFormContent(is, readLength));
	}

	/**
	 * The decoded items under a value of this type; null (an OID with no type) stays null.
	 */
	private Sequence toValue(Sequence decoded) throws ASN1Exception {
		// A null from the inner decoding is passed on as it is.
		if (decoded == null) {
			return null;
		}
		// Rebuilt so getASN1Type gives this type, which get("value") relies on; isDecode keeps the
		// decoded items written back as they came.
		Sequence seq = new Sequence(this, true);
		for (int i = 0; i < decoded.size(); i++) {
			seq.add(decoded.get(i));
		}
		return seq;
	}

	protected boolean matchConstructed(boolean isConstructed) {
		// Only the constructed form is taken, since the content is a sequence.
		return isConstructed;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the registered OIDs and their types are equal.
		return obj instanceof InstanceOfType && seqType.equals(((InstanceOfType) obj).seqType);
	}
}
