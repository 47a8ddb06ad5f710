package net.belrerix.pki.encoding.asn1;

/**
 * BIT STRING value: the bits in whole bytes, and how many bits (0 to 7) of the last byte are
 * unused. The content octets are the unused-bit count followed by the bytes.
 */
public final class BitString extends PrimitiveValue {

	public BitString(int unusedBits, byte[] value) throws ASN1Exception {
		super(toContent(unusedBits, value));
	}

	/**
	 * A bit string of bits.length bits, bit 0 being the high bit of the first byte.
	 */
	public BitString(boolean[] bits) throws ASN1Exception {
		// Example: 10 bits fill 2 bytes and leave (8 - 2) % 8 = 6 unused; 16 bits leave 0, not 8.
		this((8 - bits.length % 8) % 8, toBytes(bits));
	}

	BitString(byte[] content) throws ASN1Exception {
		super(content);
		if (content.length == 0) {
			throw new ASN1Exception("bit string without unused bits octet");
		}
		// The count octet is read unsigned, so 0x80 counts as 128 and is rejected.
		check(content[0] & 0xFF, content.length - 1);
	}

	private static byte[] toContent(int unusedBits, byte[] value) throws ASN1Exception {
		check(unusedBits, value.length);
		byte[] content = new byte[value.length + 1];
		content[0] = (byte) unusedBits;
		System.arraycopy(value, 0, content, 1, value.length);
		return content;
	}

	private static byte[] toBytes(boolean[] bits) {
		byte[] value = new byte[(bits.length + 7) / 8];
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) {
				// Bit i goes to byte i / 8, high bit first: bit 9 sets 0x40 in byte 1.
				value[i / 8] |= 0x80 >> (i % 8);
			}
		}
		return value;
	}

	private static void check(int unusedBits, int length) throws ASN1Exception {
		// X.690 allows 0 to 7 unused bits, and none in an empty string.
		if (unusedBits > 7) {
			throw new ASN1Exception("bad unused bits " + unusedBits);
		}
		if (length == 0 && unusedBits != 0) {
			throw new ASN1Exception("empty bit string with unused bits");
		}
	}

	public int getUnusedBits() {
		// The count octet fits in 0 to 7, so the signed byte needs no mask.
		return content[0];
	}

	public byte[] getValue() {
		// A copy without the count octet; changing it leaves this value unchanged.
		byte[] value = new byte[content.length - 1];
		System.arraycopy(content, 1, value, 0, value.length);
		return value;
	}

	/**
	 * Whether bit index is 1, bit 0 being the high bit of the first byte; bits past the end are 0.
	 */
	public boolean isSet(int index) {
		// Example: 2 bytes with 6 unused bits hold bits 0 to 9, so index 10 is false.
		if (index < 0 || index >= (content.length - 1) * 8 - getUnusedBits()) {
			return false;
		}
		return (content[1 + index / 8] & (0x80 >> (index % 8))) != 0;
	}

	public int getTagNumber() {
		return 3;
	}

	public ASN1Type getASN1Type() {
		return BitStringType.getInstance();
	}
}
