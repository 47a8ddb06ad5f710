package net.belrerix.pki.encoding.asn1;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders values by their DER encodings, as X.690 orders the items of a SET OF: compared as octet
 * strings, the shorter one padded at its end with zero octets.
 */
public final class ASN1EncodeComparator implements Comparator<ASN1Object> {

	public int compare(ASN1Object o1, ASN1Object o2) {
		byte[] e1 = encode(o1);
		byte[] e2 = encode(o2);
		int length = Math.max(e1.length, e2.length);
		for (int i = 0; i < length; i++) {
			int b1 = i < e1.length ? e1[i] & 0xFF : 0;
			int b2 = i < e2.length ? e2[i] & 0xFF : 0;
			if (b1 != b2) {
				// Octets are compared unsigned, so 0x80 sorts after 0x7F.
				return b1 - b2;
			}
		}
		// When one encoding equals the other zero-padded, the shorter sorts first, so {01} comes
		// before {01 00} and distinct encodings never compare equal.
		return e1.length - e2.length;
	}

	private static byte[] encode(ASN1Object value) {
		try {
			return value.encode();
		} catch (ASN1Exception e) {
			// A Comparator cannot throw checked exceptions, so an encoding failure leaves as
			// IllegalArgumentException and ends a sort.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Equality of two values as equality of their encodings; a value that cannot be encoded equals
	 * nothing.
	 */
	static boolean encodeEquals(ASN1Object value, Object obj) {
		if (!(obj instanceof ASN1Object)) {
			return false;
		}
		try {
			return Arrays.equals(value.encode(), ((ASN1Object) obj).encode());
		} catch (ASN1Exception e) {
			return false;
		}
	}
}
