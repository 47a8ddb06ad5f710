package net.belrerix.pki.encoding;

import net.belrerix.pki.PkiException;

/**
 * Hexadecimal text of binary data, two digits a byte.
 */
public final class Hex {
	private static final char[] UPPER = "0123456789ABCDEF".toCharArray();
	private static final char[] LOWER = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	/**
	 * @param upperCase true for the digits A to F, false for a to f.
	 */
	public static String encode(boolean upperCase, byte[] data) {
		char[] digits = upperCase ? UPPER : LOWER;
		char[] text = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The shift keeps the sign, so the mask is needed: byte 0xA5 (-91) gives the digits A
			// and 5.
			text[i * 2] = digits[(data[i] >> 4) & 0x0F];
			text[i * 2 + 1] = digits[data[i] & 0x0F];
		}
		return new String(text);
	}

	/**
	 * Reads digits of either case.
	 * @throws PkiException the text has an odd length or a character that is not a digit.
	 */
	public static byte[] decode(String text) throws PkiException {
		// Checked before any work; an empty string gives an empty array.
		if (text.length() % 2 != 0) {
			throw new PkiException("odd hex length");
		}
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(text.charAt(i * 2), 16);
			int low = Character.digit(text.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new PkiException("bad hex character");
			}
			// Example: "7f" gives 7 << 4 | 15 = 127.
			data[i] = (byte) (high << 4 | low);
		}
		return data;
	}
}
