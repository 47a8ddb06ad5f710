/*
 * Decodes universal tag 25 content into a GraphicString. The single shared instance comes from
 * getInstance and is created when the class loads.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * GraphicString 类型; primitive or constructed.
 */
public final class GraphicStringType extends UniversalType {
	private static final GraphicStringType value = new GraphicStringType();

	private GraphicStringType() {
		super(25, true, GraphicString.class);
	}

	public static GraphicStringType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new GraphicString(content);
	}
}
