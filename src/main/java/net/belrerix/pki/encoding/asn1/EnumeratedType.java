/*
 * Decodes universal tag 10 content into an Enumerated, whose constructor refuses empty content or
 * a redundant leading octet. There is one shared instance.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * ENUMERATED 类型.
 */
public final class EnumeratedType extends UniversalType {
	private static final EnumeratedType value = new EnumeratedType();

	private EnumeratedType() {
		super(10, false, Enumerated.class);
	}

	public static EnumeratedType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new Enumerated(content);
	}
}
