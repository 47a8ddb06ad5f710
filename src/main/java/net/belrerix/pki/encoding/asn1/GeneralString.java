/*
 * Holds GeneralString octets under universal tag 27, with no character check in this class.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * GeneralString value, the octets as encoded.
 */
public final class GeneralString extends StringValue {

	public GeneralString(byte[] value) {
		super(value);
	}

	public int getTagNumber() {
		return 27;
	}

	public ASN1Type getASN1Type() {
		return GeneralStringType.getInstance();
	}
}
