package net.belrerix.pki.encoding.asn1;

/**
 * The end-of-contents marker (tag 0, length 0) that closes an indefinite-length encoding.
 */
public final class EndofContents extends PrimitiveValue {
	/**
	 * The one shared marker; EndofContentsType.newValue returns it.
	 */
	private static final EndofContents value = new EndofContents();

	private EndofContents() {
		// Always empty content, so its encoding is the two octets 00 00.
		super(new byte[0]);
	}

	public static EndofContents getInstance() {
		return value;
	}

	public int getTagNumber() {
		return 0;
	}

	public ASN1Type getASN1Type() {
		return EndofContentsType.getInstance();
	}
}
