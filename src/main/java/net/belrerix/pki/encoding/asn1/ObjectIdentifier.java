package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * OBJECT IDENTIFIER value, held both as its dotted string ("1.2.840.113549") and its content
 * octets. Arcs may be of any size.
 */
public final class ObjectIdentifier extends PrimitiveValue {
	/**
	 * Under 80 the first subidentifier holds a first arc 0 or 1; from 80 on, the first arc is 2.
	 */
	private static final BigInteger FORTY = BigInteger.valueOf(40);
	private static final BigInteger EIGHTY = BigInteger.valueOf(80);

	private final String oid;

	/**
	 * The text is checked by toContent, so the text kept is the canonical dotted form.
	 */
	public ObjectIdentifier(String oid) throws ASN1Exception {
		super(toContent(oid));
		this.oid = oid;
	}

	ObjectIdentifier(byte[] content) throws ASN1Exception {
		super(content);
		this.oid = toString(content);
	}

	private static byte[] toContent(String oid) throws ASN1Exception {
		// A limit of -1 keeps trailing empty arcs, so "1.2." is refused rather than read as "1.2".
		String[] arcs = oid.split("\\.", -1);
		// At least two arcs, since the first two make one subidentifier.
		if (arcs.length < 2) {
			throw new ASN1Exception("bad oid " + oid);
		}
		BigInteger[] values = new BigInteger[arcs.length];
		for (int i = 0; i < arcs.length; i++) {
			// Only plain decimal digits; no sign, no empty arc, no leading zero.
			if (!arcs[i].matches("0|[1-9][0-9]*")) {
				throw new ASN1Exception("bad oid " + oid);
			}
			values[i] = new BigInteger(arcs[i]);
		}
		int first = values[0].intValue();
		// The first arc may be 0, 1 or 2; under 0 or 1 the second must be below 40, under 2 it may
		// be of any size.
		if (values[0].compareTo(BigInteger.valueOf(2)) > 0 || (first < 2 && values[1].compareTo(FORTY) >= 0)) {
			throw new ASN1Exception("bad oid " + oid);
		}
		// For example 1.2 gives 42, octet 2A, and 2.999 gives 1079, octets 88 37.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The first two arcs share one subidentifier: first * 40 + second.
		writeSubIdentifier(os, values[1].add(BigInteger.valueOf(first * 40L)));
		for (int i = 2; i < values.length; i++) {
			writeSubIdentifier(os, values[i]);
		}
		return os.toByteArray();
	}

	/**
	 * Base 128, most significant group first, bit 8 set on every octet but the last.
	 */
	private static void writeSubIdentifier(ByteArrayOutputStream os, BigInteger value) {
		// Seven bits per octet, rounded up; zero still takes one octet 00. For example 113549
		// gives 86 F7 0D.
		int groups = Math.max(1, (value.bitLength() + 6) / 7);
		for (int i = groups - 1; i >= 0; i--) {
			int b = value.shiftRight(i * 7).intValue() & 0x7F;
			os.write(i == 0 ? b : b | 0x80);
		}
	}

	private static String toString(byte[] content) throws ASN1Exception {
		// An empty content, or a last octet with bit 8 set, leaves a subidentifier unfinished and
		// is refused.
		if (content.length == 0 || content[content.length - 1] < 0) {
			throw new ASN1Exception("bad oid encode");
		}
		StringBuilder builder = new StringBuilder();
		BigInteger value = BigInteger.ZERO;
		boolean start = true;
		for (int i = 0; i < content.length; i++) {
			int b = content[i] & 0xFF;
			// A subidentifier starting with 0x80 has a redundant leading group and is refused.
			if (start && b == 0x80) {
				throw new ASN1Exception("oid subidentifier has a leading 0x80");
			}
			value = value.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
			// start turns true when the octet closes a subidentifier.
			start = b < 0x80;
			if (!start) {
				continue;
			}
			if (builder.length() == 0) {
				// The first subidentifier holds two arcs; from 80 on the first arc is 2.
				if (value.compareTo(EIGHTY) >= 0) {
					builder.append("2.").append(value.subtract(EIGHTY));
				} else {
					// For example 42 gives 1.2; 1079 falls in the branch above and gives 2.999.
					builder.append(value.intValue() / 40).append('.').append(value.intValue() % 40);
				}
			} else {
				builder.append('.').append(value);
			}
			value = BigInteger.ZERO;
		}
		return builder.toString();
	}

	public String getString() {
		return oid;
	}

	public int getTagNumber() {
		return 6;
	}

	public ASN1Type getASN1Type() {
		return ObjectIdentifierType.getInstance();
	}
}
