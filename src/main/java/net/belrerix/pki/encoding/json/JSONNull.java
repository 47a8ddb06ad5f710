/*
 * A single shared Null instance, whose encode indents the literal null and whose normalize returns
 * its four ASCII bytes.
 */
package net.belrerix.pki.encoding.json;

import java.nio.charset.StandardCharsets;

public final class JSONNull extends JSON {
	public static final JSONNull Null = new JSONNull();

	private JSONNull() {
	}

	@Override
	public String encode(String lf, int indent, String indentString) {
		return indented("null", indent, indentString);
	}

	@Override
	public byte[] normalize() {
		return "null".getBytes(StandardCharsets.US_ASCII);
	}
}
