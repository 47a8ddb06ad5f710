/*
 * Holds IA5String octets under tag 22. The constructor passes them through checkChars with a
 * pattern allowing only octets 0x00 to 0x7F.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * IA5String value: octets 0 to 0x7F.
 */
public final class IA5String extends StringValue {

	public IA5String(byte[] value) throws ASN1Exception {
		super(checkChars(value, "[\\x00-\\x7F]*", "IA5String"));
	}

	public int getTagNumber() {
		return 22;
	}

	public ASN1Type getASN1Type() {
		return IA5StringType.getInstance();
	}
}
