package net.belrerix.pki.encoding.json;

import java.nio.charset.StandardCharsets;

public final class JSONString extends JSON {
	private String value;

	public JSONString(String value) {
		this.value = value;
	}

	public String getString() {
		return value;
	}

	/**
	 * Quotes the value, escaping what JSON.decode reads back: quote, backslash and the control
	 * characters.
	 */
	private String quote() {
		// Sized for the value and its two quotes; escapes grow it.
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('"');
		for(int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch(ch) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			case '\t': sb.append("\\t"); break;
			default:
				// Lone surrogates and control chars are written as \\u escapes, which decode accepts
				// for paired surrogates.
				if(ch <= 0x1f || (ch >= 0xd800 && ch <= 0xdfff)) {
					sb.append(String.format("\\u%04x", (int)ch));
				}else {
					sb.append(ch);
				}
			}
		}
		sb.append('"');
		return sb.toString();
	}

	@Override
	public String encode(String lf, int indent, String indentString) {
		return indented(quote(), indent, indentString);
	}

	@Override
	public byte[] normalize() {
		// Every surrogate, paired or not, is escaped, so the text holds none and encodes to UTF-8
		// without replacement.
		return quote().getBytes(StandardCharsets.UTF_8);
	}
}
