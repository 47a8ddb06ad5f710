package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.BitStringType;

/**
 * An extension whose value is a named BIT STRING, such as keyUsage (2.5.29.15), where bit 0 is
 * digitalSignature and bit 5 keyCertSign.
 */
public final class NamedBitStringExtension extends ExtensionObject {
	private BitString bits;

	private NamedBitStringExtension(byte[] encode) throws PkiException {
		// The value decodes as a plain BIT STRING; which bit is named what is left to the caller.
		bits = (BitString) ASN1Object.decode(encode, BitStringType.getInstance());
	}

	public static NamedBitStringExtension decode(byte[] encode) throws PkiException {
		return new NamedBitStringExtension(encode);
	}

	/**
	 * @param bits in DER, without trailing zero bits, as {@link BitString#BitString(boolean[])}
	 *        makes them from the bits up to the last one set.
	 */
	public NamedBitStringExtension(BitString bits) {
		this.bits = bits;
	}

	/**
	 * DER drops trailing zero bits, so an index past the last encoded bit stands for a bit that is
	 * not set.
	 */
	public boolean isSet(int index) {
		return bits.isSet(index);
	}

	@Override
	public ASN1Object getASN1Object() {
		return bits;
	}
}
