package net.belrerix.pki.encoding.asn1;

import java.util.Arrays;

/**
 * Base of the universal values that are written as one primitive run of content octets: the
 * content is kept as encoded, so a decoded value is written back byte for byte.
 */
abstract class PrimitiveValue extends ASN1Object {
	final byte[] content;

	PrimitiveValue(byte[] content) {
		// The array is kept as given, not copied.
		this.content = content;
	}

	public int getTagClass() {
		return Universal;
	}

	public boolean isConstructed() {
		return false;
	}

	public boolean isIndefiniteFormLength() {
		return false;
	}

	public long getContentLength() {
		return content.length;
	}

	/**
	 * Two values are equal when they are of one class and their content octets are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// Values of different classes are never equal, so an Integer and an Enumerated with the
		// same octets differ.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return Arrays.equals(content, ((PrimitiveValue) obj).content);
	}
}
