/*
 * Decodes universal tag 24 content into a GeneralizedTime, whose constructor parses the text and
 * throws ASN1Exception on a malformed or out-of-range time.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * GeneralizedTime 类型; primitive or constructed.
 */
public final class GeneralizedTimeType extends UniversalType {
	private static final GeneralizedTimeType value = new GeneralizedTimeType();

	private GeneralizedTimeType() {
		super(24, true, GeneralizedTime.class);
	}

	public static GeneralizedTimeType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new GeneralizedTime(content);
	}
}
