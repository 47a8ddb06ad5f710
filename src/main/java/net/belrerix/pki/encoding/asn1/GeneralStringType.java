/*
 * Decodes universal tag 27 content into a GeneralString. getInstance returns the single shared
 * instance, which is created when the class loads.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * GeneralString 类型; primitive or constructed.
 */
public final class GeneralStringType extends UniversalType {
	private static final GeneralStringType value = new GeneralStringType();

	private GeneralStringType() {
		super(27, true, GeneralString.class);
	}

	public static GeneralStringType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new GeneralString(content);
	}
}
