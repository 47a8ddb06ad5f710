/*
 * Holds GraphicString octets under universal tag 25, with no character check in this class.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * GraphicString value, the octets as encoded.
 */
public final class GraphicString extends StringValue {

	public GraphicString(byte[] value) {
		super(value);
	}

	public int getTagNumber() {
		return 25;
	}

	public ASN1Type getASN1Type() {
		return GraphicStringType.getInstance();
	}
}
