package net.belrerix.pki.encoding;

import java.nio.charset.StandardCharsets;

import net.belrerix.pki.PkiException;

/**
 * Base64 (RFC 4648) and PEM (RFC 7468) text of binary data, in pure Java.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @param ignoreWhitespace true to pass over line breaks, spaces and tabs in the text; false
	 *        refuses them.
	 * @throws PkiException the text is not Base64.
	 */
	public static byte[] decode(boolean ignoreWhitespace, String data) throws PkiException {
		if (ignoreWhitespace) {
			// Only space, tab, CR and LF are dropped; any other stray character makes decoding
			// fail.
			data = data.replaceAll("[ \t\r\n]", "");
		}
		try {
			// ISO-8859-1 maps each char to one byte; a char outside it becomes '?', which the
			// decoder rejects.
			return java.util.Base64.getDecoder().decode(data.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IllegalArgumentException e) {
			throw new PkiException("bad base64 encode", e);
		}
	}

	/**
	 * Decodes the first PEM block with the label: the text between "-----BEGIN label-----" and
	 * "-----END label-----".
	 * @throws PkiException there is no such block, or its body is not Base64.
	 */
	public static byte[] pemDecode(String label, String pem) throws PkiException {
		String begin = "-----BEGIN " + label + "-----";
		String end = "-----END " + label + "-----";
		int start = pem.indexOf(begin);
		// The end line is sought only after the begin line; a missing begin line gives the same
		// error as a missing end line.
		int stop = start < 0 ? -1 : pem.indexOf(end, start + begin.length());
		if (stop < 0) {
			throw new PkiException("no PEM block " + label);
		}
		return decode(true, pem.substring(start + begin.length(), stop));
	}

	/**
	 * The PEM block of the data under the label, in lines of 64 characters ended by "\n".
	 */
	public static String pemEncode(String label, byte[] data) {
		StringBuilder builder = new StringBuilder();
		builder.append("-----BEGIN ").append(label).append("-----\n");
		String text = java.util.Base64.getEncoder().encodeToString(data);
		// Example: 100 bytes encode to 136 characters, written as lines of 64, 64 and 8; empty
		// data gives only the two boundary lines.
		for (int i = 0; i < text.length(); i += 64) {
			builder.append(text, i, Math.min(i + 64, text.length())).append('\n');
		}
		builder.append("-----END ").append(label).append("-----\n");
		return builder.toString();
	}
}
