/*
 * Decodes universal tag 22 content into an IA5String, whose constructor may throw when an octet
 * falls outside the allowed range. There is one shared instance.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * IA5String 类型; primitive or constructed.
 */
public final class IA5StringType extends UniversalType {
	private static final IA5StringType value = new IA5StringType();

	private IA5StringType() {
		super(22, true, IA5String.class);
	}

	public static IA5StringType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new IA5String(content);
	}
}
