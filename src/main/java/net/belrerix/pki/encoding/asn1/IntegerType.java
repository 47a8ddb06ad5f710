/*
 * Decodes universal tag 2 content into an Integer, refusing empty content or a redundant leading
 * octet. There is one shared instance.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * INTEGER 类型.
 */
public final class IntegerType extends UniversalType {
	private static final IntegerType value = new IntegerType();

	private IntegerType() {
		super(2, false, Integer.class);
	}

	public static IntegerType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new Integer(content);
	}
}
