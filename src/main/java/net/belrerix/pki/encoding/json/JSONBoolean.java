/*
 * The private constructor leaves True and False as the only instances. encode indents the word
 * true or false, and normalize gives its ASCII bytes, for example the four bytes of true.
 */
package net.belrerix.pki.encoding.json;

import java.nio.charset.StandardCharsets;

public final class JSONBoolean extends JSON {
	public static final JSONBoolean True = new JSONBoolean(true);
	public static final JSONBoolean False = new JSONBoolean(false);

	private boolean value;

	private JSONBoolean(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	@Override
	public String encode(String lf, int indent, String indentString) {
		return indented(String.valueOf(value), indent, indentString);
	}

	@Override
	public byte[] normalize() {
		return String.valueOf(value).getBytes(StandardCharsets.US_ASCII);
	}
}
