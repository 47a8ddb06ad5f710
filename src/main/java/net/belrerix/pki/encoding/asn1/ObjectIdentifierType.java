/*
 * Decodes universal tag 6 content into an ObjectIdentifier, which builds the dotted string from
 * the octets and refuses a malformed encoding.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * OBJECT IDENTIFIER 类型.
 */
public final class ObjectIdentifierType extends UniversalType {
	private static final ObjectIdentifierType value = new ObjectIdentifierType();

	private ObjectIdentifierType() {
		super(6, false, ObjectIdentifier.class);
	}

	public static ObjectIdentifierType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new ObjectIdentifier(content);
	}
}
