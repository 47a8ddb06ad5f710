/*
 * Decodes the end-of-contents marker. Its content must be empty, and the shared EndofContents
 * instance is returned, so indefinite-length readers can spot it with instanceof.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * Type of the end-of-contents marker.
 */
public final class EndofContentsType extends UniversalType {
	private static final EndofContentsType value = new EndofContentsType();

	private EndofContentsType() {
		super(0, false, EndofContents.class);
	}

	public static EndofContentsType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		if (content.length != 0) {
			throw new ASN1Exception("end-of-contents with content");
		}
		return EndofContents.getInstance();
	}
}
