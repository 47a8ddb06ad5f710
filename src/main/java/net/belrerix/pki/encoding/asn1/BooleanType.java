/*
 * Decodes universal tag 1 content through Boolean.decode, which refuses any length but one.
 * getInstance returns the one shared instance.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * BOOLEAN 类型.
 */
public final class BooleanType extends UniversalType {
	private static final BooleanType value = new BooleanType();

	private BooleanType() {
		super(1, false, Boolean.class);
	}

	public static BooleanType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return Boolean.decode(content);
	}
}
