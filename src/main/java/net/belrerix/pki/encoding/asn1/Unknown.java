package net.belrerix.pki.encoding.asn1;

/**
 * A value decoded as ANY: its tag and its content octets as they came, not interpreted. Read it
 * as a given type with {@link #to(ASN1Type)}.
 */
public final class Unknown extends ASN1Object {
	private int tagClass;
	private int tagNumber;
	private boolean isConstructed;
	private boolean isIndefiniteFormLength;
	private byte[] content;

	public Unknown(int tagClass, int tagNumber, boolean isConstructed, boolean isIndefiniteFormLength,
			byte[] content) {
		this.tagClass = tagClass;
		this.tagNumber = tagNumber;
		this.isConstructed = isConstructed;
		this.isIndefiniteFormLength = isIndefiniteFormLength;
		this.content = content;
	}

	/**
	 * The content octets; for the indefinite length form, without the end-of-contents.
	 */
	public byte[] getEncode() {
		// This is the held array itself, not a copy.
		return content;
	}

	public int getTagClass() {
		return tagClass;
	}

	public int getTagNumber() {
		return tagNumber;
	}

	public boolean isConstructed() {
		return isConstructed;
	}

	public boolean isIndefiniteFormLength() {
		return isIndefiniteFormLength;
	}

	/**
	 * The content length counts the content octets only; for the indefinite form this leaves out
	 * the end-of-contents.
	 */
	public long getContentLength() {
		return content.length;
	}

	public ASN1Type getASN1Type() {
		// Always ANY, whatever tag the value came with.
		return AnyType.getInstance();
	}

	/**
	 * Two values are equal when their encodings are equal byte for byte.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Unknown && ASN1EncodeComparator.encodeEquals(this, obj);
	}
}
