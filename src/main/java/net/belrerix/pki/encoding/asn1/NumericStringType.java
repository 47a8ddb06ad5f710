/*
 * Decodes universal tag 18 content into a NumericString, whose constructor may refuse the octets.
 * getInstance returns the one instance made at class load.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * NumericString 类型; primitive or constructed.
 */
public final class NumericStringType extends UniversalType {
	private static final NumericStringType value = new NumericStringType();

	private NumericStringType() {
		super(18, true, NumericString.class);
	}

	public static NumericStringType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new NumericString(content);
	}
}
