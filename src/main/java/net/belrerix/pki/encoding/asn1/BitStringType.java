/*
 * Decodes BIT STRING values: a primitive encoding becomes a BitString straight from its content
 * octets, while a constructed one, of definite or indefinite length, is first split into BIT
 * STRING segments by OctetStringType.decodeItems and then joined into one BitString. The one
 * shared instance comes from getInstance.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * BIT STRING 类型. A constructed bit string is made of BIT STRING segments, of which only the last
 * may have unused bits.
 */
public final class BitStringType extends UniversalType {
	private static final BitStringType value = new BitStringType();

	private BitStringType() {
		super(3, true, BitString.class);
	}

	public static BitStringType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) throws ASN1Exception {
		return new BitString(content);
	}

	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (isConstructed) {
			return join(OctetStringType.decodeItems(content, this));
		}
		return newValue(content);
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {
		return join(OctetStringType.decodeItems(is, readLength, this));
	}

	private static BitString join(List<ASN1Object> segments) throws ASN1Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int unusedBits = 0;
		for (int i = 0; i < segments.size(); i++) {
			BitString segment = (BitString) segments.get(i);
			// The check runs before the current segment is read, so a non-zero unused-bit count is
			// refused in any segment but the last. The last segment's count becomes the count of
			// the result.
			if (unusedBits != 0) {
				throw new ASN1Exception("unused bits in a middle segment");
			}
			unusedBits = segment.getUnusedBits();
			byte[] data = segment.getValue();
			os.write(data, 0, data.length);
		}
		return new BitString(unusedBits, os.toByteArray());
	}
}
