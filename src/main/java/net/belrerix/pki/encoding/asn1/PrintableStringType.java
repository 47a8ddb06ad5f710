/*
 * Decodes universal tag 19 content into a PrintableString, whose constructor checks for the
 * permitted characters. getInstance returns the single instance made at class load.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * PrintableString 类型; primitive or constructed.
 */
public final class PrintableStringType extends UniversalType {
	private static final PrintableStringType value = new PrintableStringType();

	private PrintableStringType() {
		super(19, true, PrintableString.class);
	}

	public static PrintableStringType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new PrintableString(content);
	}
}
