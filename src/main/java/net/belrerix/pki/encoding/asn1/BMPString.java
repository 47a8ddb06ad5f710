package net.belrerix.pki.encoding.asn1;

/**
 * BMPString value, UCS-2 big-endian: two octets a character.
 */
public final class BMPString extends StringValue {

	public BMPString(byte[] value) throws ASN1Exception {
		super(checkUnits(value, 2, "BMPString"));
	}

	public int getTagNumber() {
		// Universal tag 30 is BMPString in X.690.
		return 30;
	}

	public ASN1Type getASN1Type() {
		return BMPStringType.getInstance();
	}
}
