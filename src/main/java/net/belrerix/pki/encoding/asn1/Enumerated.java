/*
 * Holds an ENUMERATED value as two's complement content octets. It is built either from a long or
 * from decoded content that must pass INTEGER's minimal-form check, and it reads back as a
 * BigInteger.
 */
package net.belrerix.pki.encoding.asn1;

import java.math.BigInteger;

/**
 * ENUMERATED value, encoded as an INTEGER is.
 */
public final class Enumerated extends PrimitiveValue {

	public Enumerated(long value) {
		super(BigInteger.valueOf(value).toByteArray());
	}

	Enumerated(byte[] content) throws ASN1Exception {
		super(Integer.checkContent(content));
	}

	public BigInteger getValue() {
		return new BigInteger(content);
	}

	public int getTagNumber() {
		return 10;
	}

	public ASN1Type getASN1Type() {
		return EnumeratedType.getInstance();
	}
}
