package net.belrerix.pki.encoding.asn1;

/**
 * BOOLEAN value. TRUE is written as 0xFF; on decoding any non-zero octet is TRUE.
 */
public final class Boolean extends PrimitiveValue {
	/**
	 * Decoding hands back these two shared instances, so a decoded 0x01 becomes True and is
	 * written back as 0xFF.
	 */
	public static final Boolean True = new Boolean(true);
	public static final Boolean False = new Boolean(false);

	private Boolean(boolean value) {
		super(new byte[] { value ? (byte) 0xFF : 0 });
	}

	static Boolean decode(byte[] content) throws ASN1Exception {
		// Exactly one content octet; an empty or longer content is refused.
		if (content.length != 1) {
			throw new ASN1Exception("boolean content length is " + content.length);
		}
		return content[0] != 0 ? True : False;
	}

	public boolean getValue() {
		return content[0] != 0;
	}

	public int getTagNumber() {
		return 1;
	}

	public ASN1Type getASN1Type() {
		return BooleanType.getInstance();
	}
}
