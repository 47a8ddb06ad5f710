package net.belrerix.pki.encoding.asn1;

/**
 * UniversalString value, UCS-4 big-endian: four octets a character.
 */
public final class UniversalString extends StringValue {

	public UniversalString(byte[] value) throws ASN1Exception {
		// The length must be a multiple of 4: 6 octets are refused and 8 pass.
		super(checkUnits(value, 4, "UniversalString"));
	}

	public int getTagNumber() {
		return 28;
	}

	public ASN1Type getASN1Type() {
		return UniversalStringType.getInstance();
	}
}
