/*
 * Holds OCTET STRING content under universal tag 4, accepting any octets. getValue returns the
 * stored array itself, not a copy.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * OCTET STRING value.
 */
public final class OctetString extends PrimitiveValue {

	public OctetString(byte[] value) {
		super(value);
	}

	public byte[] getValue() {
		return content;
	}

	public int getTagNumber() {
		return 4;
	}

	public ASN1Type getASN1Type() {
		return OctetStringType.getInstance();
	}
}
