package net.belrerix.pki.encoding.asn1;

import java.math.BigInteger;

/**
 * INTEGER value, of any size. The content octets are the shortest two's complement form.
 */
public final class Integer extends PrimitiveValue {

	public Integer(long value) {
		this(BigInteger.valueOf(value));
	}

	public Integer(BigInteger value) {
		// toByteArray gives the shortest two's complement form, for example 255 becomes 00 FF.
		super(value.toByteArray());
	}

	Integer(byte[] content) throws ASN1Exception {
		super(checkContent(content));
	}

	/**
	 * Refuses content that is empty or has a redundant leading octet (X.690 8.3.2); ENUMERATED
	 * shares the rule.
	 */
	static byte[] checkContent(byte[] content) throws ASN1Exception {
		// A zero value is one octet 00, never empty content.
		if (content.length == 0) {
			throw new ASN1Exception("empty integer");
		}
		// 00 7F is 127 written with a needless 00 and FF 80 is -128 written with a needless FF; 00
		// 80 and FF 7F are kept, since the leading octet carries the sign.
		if (content.length > 1 && ((content[0] == 0 && content[1] >= 0) || (content[0] == -1 && content[1] < 0))) {
			throw new ASN1Exception("integer has a redundant leading octet");
		}
		return content;
	}

	public BigInteger getValue() {
		return new BigInteger(content);
	}

	/**
	 * @throws ASN1Exception the value does not fit an int.
	 */
	public int getIntegerValue() throws ASN1Exception {
		try {
			// Values outside the int range raise an error instead of being cut short.
			return getValue().intValueExact();
		} catch (ArithmeticException e) {
			throw new ASN1Exception("integer too big for int");
		}
	}

	/**
	 * The content octets exactly as encoded, sign octet included.
	 */
	public byte[] getContentEncode() {
		// A copy, so a caller cannot change this value.
		return content.clone();
	}

	public int getTagNumber() {
		return 2;
	}

	public ASN1Type getASN1Type() {
		return IntegerType.getInstance();
	}
}
