/*
 * Holds NumericString octets under tag 18. The constructor screens them through checkChars with a
 * pattern allowing only digits and space.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * NumericString value: digits and space.
 */
public final class NumericString extends StringValue {

	public NumericString(byte[] value) throws ASN1Exception {
		super(checkChars(value, "[0-9 ]*", "NumericString"));
	}

	public int getTagNumber() {
		return 18;
	}

	public ASN1Type getASN1Type() {
		return NumericStringType.getInstance();
	}
}
