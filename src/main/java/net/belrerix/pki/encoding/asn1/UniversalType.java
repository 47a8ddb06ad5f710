package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the universal types whose values are {@link PrimitiveValue}s. A string type may also
 * come constructed (definite or indefinite length); its segments are OCTET STRINGs that are joined
 * before the value is made.
 */
abstract class UniversalType extends ASN1Type {
	private final int tagNumber;
	private final boolean isString;
	private final Class<? extends PrimitiveValue> valueClass;

	UniversalType(int tagNumber, boolean isString, Class<? extends PrimitiveValue> valueClass) {
		this.tagNumber = tagNumber;
		this.isString = isString;
		this.valueClass = valueClass;
	}

	/**
	 * Makes the value from its (joined) content octets, refusing content that does not fit.
	 */
	abstract ASN1Object newValue(byte[] content) throws ASN1Exception;

	protected void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception {
		os.write(((PrimitiveValue) value).content);
	}

	public boolean match(ASN1Object value) {
		// Matches by class only; the content is not checked again.
		return valueClass.isInstance(value);
	}

	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		// The tag must be universal with this tag number, in a form the type allows.
		return tagClass == ASN1Object.Universal && tagNumber == this.tagNumber && matchConstructed(isConstructed);
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		// Only string types may use the indefinite length form.
		return isString || !isIndefiniteFormLength;
	}

	protected boolean matchConstructed(boolean isConstructed) {
		// Only string types may come constructed; other types must be primitive.
		return isString || !isConstructed;
	}

	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (isConstructed) {
			// The segments are joined first, so the value's own checks run on the whole content
			// and not on each segment.
			return newValue(OctetStringType.decodeConstructedContent(content));
		}
		return newValue(content);
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {
		// The indefinite form is refused here too for a type that is not a string.
		if (!isString) {
			throw new ASN1Exception("primitive type in indefinite form");
		}
		return newValue(OctetStringType.decodeIndefiniteLengthFormContent(is, readLength));
	}

	/**
	 * Each type is a single instance, so two types are equal when they are of one class.
	 */
	@Override
	public boolean equals(Object obj) {
		// Types of one class are equal whatever their fields hold.
		return obj != null && obj.getClass() == getClass();
	}
}
