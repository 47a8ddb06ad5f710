package net.belrerix.pki.encoding.asn1;

/**
 * TeletexString (T61String) value, the octets as encoded.
 */
public final class TeletexString extends StringValue {

	/**
	 * There is no character check, so any octets are accepted as content.
	 */
	public TeletexString(byte[] value) {
		super(value);
	}

	public int getTagNumber() {
		return 20;
	}

	public ASN1Type getASN1Type() {
		return TeletexStringType.getInstance();
	}
}
