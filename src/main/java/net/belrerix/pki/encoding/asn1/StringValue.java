package net.belrerix.pki.encoding.asn1;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base of the string values: the content octets as they are encoded, checked against the
 * characters the string type allows.
 */
abstract class StringValue extends PrimitiveValue {

	StringValue(byte[] value) {
		super(value);
	}

	public byte[] getValue() {
		// This is the held content array itself, not a copy.
		return content;
	}

	/**
	 * Refuses content with an octet that the pattern (over ISO-8859-1 characters) does not allow.
	 */
	static byte[] checkChars(byte[] value, String pattern, String typeName) throws ASN1Exception {
		// ISO-8859-1 maps each octet to the character of the same code, so the pattern sees every
		// octet unchanged. The pattern must match the whole content.
		if (!new String(value, StandardCharsets.ISO_8859_1).matches(pattern)) {
			throw new ASN1Exception("bad " + typeName + " character");
		}
		return value;
	}

	/**
	 * Refuses content whose length is not a whole number of characters of unitLength octets.
	 */
	static byte[] checkUnits(byte[] value, int unitLength, String typeName) throws ASN1Exception {
		// With unitLength 4, 10 octets are refused and 8 pass; empty content passes.
		if (value.length % unitLength != 0) {
			throw new ASN1Exception("bad " + typeName + " length " + value.length);
		}
		return value;
	}

	static byte[] checkUTF8(byte[] value) throws ASN1Exception {
		try {
			// A decoder from newDecoder reports malformed input and does not replace it. The
			// decoded text is dropped; only validity matters.
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(value));
		} catch (CharacterCodingException e) {
			throw new ASN1Exception("bad UTF8String encode");
		}
		return value;
	}
}
