package net.belrerix.pki.encoding.asn1;

/**
 * Value of a {@link TaggedType}: an inner value under a context, application or private tag. An
 * explicit tag wraps the inner value's whole encoding; an implicit one replaces its tag.
 */
public final class TaggedValue extends ASN1Object {
	private TaggedType type;
	private ASN1Object innerValue;

	public TaggedValue(TaggedType type, ASN1Object innerValue) {
		this.type = type;
		this.innerValue = innerValue;
	}

	/**
	 * The type is made from the tag and the inner value's own type.
	 * @throws ASN1Exception the tag is implicit over a choice.
	 */
	public TaggedValue(int tagClass, int tagNumber, boolean isImplicit, ASN1Object innerValue) throws ASN1Exception {
		this(new TaggedType(tagClass, tagNumber, isImplicit, innerValue.getASN1Type()), innerValue);
	}

	public ASN1Object getInnerValue() {
		return innerValue;
	}

	public boolean isImplicitType() {
		return type.isImplicitType();
	}

	public int getTagClass() {
		return type.getTagClass();
	}

	public int getTagNumber() {
		return type.getTagNumber();
	}

	public boolean isConstructed() {
		// An explicit tag wraps a whole encoding, so it is always constructed. An implicit tag
		// takes the inner value's form.
		return !isImplicitType() || innerValue.isConstructed();
	}

	public boolean isIndefiniteFormLength() {
		return false;
	}

	public long getContentLength() {
		// For an inner value with 1 content octet, an implicit tag gives a content length of 1 and
		// an explicit tag gives 3 (its tag, length and content).
		if (isImplicitType()) {
			return innerValue.getContentLength();
		}
		return innerValue.getASN1Type().getEncodeLength(innerValue);
	}

	public ASN1Type getASN1Type() {
		return type;
	}

	/**
	 * Two values are equal when their encodings are equal byte for byte.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof TaggedValue && ASN1EncodeComparator.encodeEquals(this, obj);
	}
}
