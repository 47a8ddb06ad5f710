/*
 * Decodes universal tag 5. Any content octet is an error, and every decoded NULL is the one shared
 * Null instance.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * NULL 类型.
 */
public final class NullType extends UniversalType {
	private static final NullType value = new NullType();

	private NullType() {
		super(5, false, Null.class);
	}

	public static NullType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		if (content.length != 0) {
			throw new ASN1Exception("null with content");
		}
		return Null.getInstance();
	}
}
