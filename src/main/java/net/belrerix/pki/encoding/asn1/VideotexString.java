/*
 * Wraps VideotexString content octets under universal tag 21; the constructor runs no check on
 * them.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * VideotexString value, the octets as encoded.
 */
public final class VideotexString extends StringValue {

	public VideotexString(byte[] value) {
		super(value);
	}

	public int getTagNumber() {
		return 21;
	}

	public ASN1Type getASN1Type() {
		return VideotexStringType.getInstance();
	}
}
