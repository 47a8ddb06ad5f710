package net.belrerix.pki.encoding.asn1;

/**
 * UTF8String value, the UTF-8 octets as encoded; malformed UTF-8 is refused.
 */
public final class UTF8String extends StringValue {

	public UTF8String(byte[] value) throws ASN1Exception {
		// Malformed UTF-8 throws before it is stored; empty content is valid.
		super(checkUTF8(value));
	}

	public int getTagNumber() {
		return 12;
	}

	public ASN1Type getASN1Type() {
		return UTF8StringType.getInstance();
	}
}
