package net.belrerix.pki.encoding.asn1;

/**
 * NULL value, a single instance with empty content.
 */
public final class Null extends PrimitiveValue {
	private static final Null value = new Null();

	/**
	 * Empty content: its encoding is 05 00.
	 */
	private Null() {
		super(new byte[0]);
	}

	public static Null getInstance() {
		return value;
	}

	public int getTagNumber() {
		return 5;
	}

	public ASN1Type getASN1Type() {
		return NullType.getInstance();
	}
}
