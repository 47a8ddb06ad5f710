/*
 * Wraps a BigDecimal whose toString gives both encode and normalize their text, so the scale
 * carries through: 1.50 stays 1.50, and a value parsed from 1E3 is written 1E+3.
 */
package net.belrerix.pki.encoding.json;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public final class JSONNumber extends JSON {
	private BigDecimal value;

	public JSONNumber(BigDecimal value) {
		this.value = value;
	}

	public BigDecimal getValue() {
		return value;
	}

	@Override
	public String encode(String lf, int indent, String indentString) {
		return indented(value.toString(), indent, indentString);
	}

	@Override
	public byte[] normalize() {
		return value.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
