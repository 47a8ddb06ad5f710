/*
 * Wraps VisibleString content under universal tag 26; through checkChars, the constructor refuses
 * content with any octet outside 0x20 to 0x7E.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * VisibleString value: printing ASCII, 0x20 to 0x7E.
 */
public final class VisibleString extends StringValue {

	public VisibleString(byte[] value) throws ASN1Exception {
		super(checkChars(value, "[\\x20-\\x7E]*", "VisibleString"));
	}

	public int getTagNumber() {
		return 26;
	}

	public ASN1Type getASN1Type() {
		return VisibleStringType.getInstance();
	}
}
