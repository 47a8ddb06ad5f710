/*
 * Holds PrintableString octets under tag 19. The constructor screens them through checkChars with
 * a pattern that excludes, for example, '@' and '*'.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * PrintableString value: letters, digits, space and ' ( ) + , - . / : = ?.
 */
public final class PrintableString extends StringValue {

	public PrintableString(byte[] value) throws ASN1Exception {
		super(checkChars(value, "[A-Za-z0-9 '()+,\\-./:=?]*", "PrintableString"));
	}

	public int getTagNumber() {
		return 19;
	}

	public ASN1Type getASN1Type() {
		return PrintableStringType.getInstance();
	}
}
