/*
 * Stands in for the native library BelrerixJCrypto: its DER reader and its DER <-> JSON
 * conversion (Util.der2Json, Util.json2Der). Each DER value is a JSON object with one member,
 * named after the ASN.1 type, holding the content:
 *   {"SEQUENCE":[...]}, {"SET":[...]}, {"BOOLEAN":true}, {"INTEGER":5}, {"ENUMERATED":1},
 *   {"NULL":null}, {"OBJECT IDENTIFIER":"1.2.840.113549"}, {"OCTET STRING":"<hex>"},
 *   {"BIT STRING":"<hex of the content, unused-bits octet first>"},
 *   {"UTF8String":"text"} and likewise NumericString, PrintableString, IA5String, VisibleString,
 *   UTCTime, GeneralizedTime, BMPString;
 *   any other tag as "[n]" (context), "[APPLICATION n]", "[PRIVATE n]" or "[UNIVERSAL n]",
 *   holding an array when constructed, else the content in hex.
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNull;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.util.encoders.Hex;

public final class DerJson {
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset UTF16 = Charset.forName("UTF-16BE");
	private static final String[] CLASSES = { "UNIVERSAL ", "APPLICATION ", "", "PRIVATE " };

	private DerJson() {
	}

	/** One DER value: its tag class (0-3), constructed bit, tag number and content. */
	static final class Tlv {
		int tagClass;
		boolean constructed;
		int tag;
		int start;
		int end;
		byte[] data;

		byte[] content() {
			byte[] c = new byte[end - start];
			System.arraycopy(data, start, c, 0, c.length);
			return c;
		}
	}

	/** Reads the value at pos; its content must end by limit. */
	static Tlv read(byte[] data, int pos, int limit) throws PkiException {
		try {
			Tlv tlv = new Tlv();
			tlv.data = data;
			int b = data[pos++] & 0xff;
			tlv.tagClass = b >> 6;
			tlv.constructed = (b & 0x20) != 0;
			tlv.tag = b & 0x1f;
			if (tlv.tag == 0x1f) {
				tlv.tag = 0;
				do {
					b = data[pos++] & 0xff;
					tlv.tag = (tlv.tag << 7) | (b & 0x7f);
				} while ((b & 0x80) != 0);
			}
			int len = data[pos++] & 0xff;
			if (len > 0x80 && len <= 0x84) {
				int n = len & 0x7f;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (data[pos++] & 0xff);
				}
			} else if (len >= 0x80) {
				throw new IllegalArgumentException();
			}
			tlv.start = pos;
			tlv.end = pos + len;
			if (len < 0 || tlv.end > limit) {
				throw new IllegalArgumentException();
			}
			return tlv;
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad DER encoding");
		}
	}

	/** Reads the one value that fills data. */
	static Tlv readOne(byte[] data, int offset, int length) throws PkiException {
		Tlv tlv = read(data, offset, offset + length);
		if (tlv.end != offset + length) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad DER encoding");
		}
		return tlv;
	}

	public static byte[] toJson(byte[] der, int offset, int length) throws PkiException {
		Tlv tlv = readOne(der, offset, length);
		try {
			return toJson(tlv).normalize();
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad DER encoding");
		}
	}

	private static JSON toJson(Tlv tlv) throws PkiException {
		JSON value;
		String name = tlv.tagClass == 0 ? universalName(tlv.tag, tlv.constructed) : null;
		byte[] c = tlv.content();
		if (name == null) {
			name = "[" + CLASSES[tlv.tagClass] + tlv.tag + "]";
			value = tlv.constructed ? children(tlv) : new JSONString(Hex.toHexString(c));
		} else if (tlv.tag == 16 || tlv.tag == 17) {
			value = children(tlv);
		} else if (tlv.tag == 1) {
			value = c.length == 1 && c[0] != 0 ? JSONBoolean.True : JSONBoolean.False;
		} else if (tlv.tag == 2 || tlv.tag == 10) {
			value = new JSONNumber(new BigDecimal(new BigInteger(c)));
		} else if (tlv.tag == 3 || tlv.tag == 4) {
			value = new JSONString(Hex.toHexString(c));
		} else if (tlv.tag == 5) {
			value = JSONNull.Null;
		} else if (tlv.tag == 6) {
			value = new JSONString(oid(c));
		} else {
			value = new JSONString(new String(c, tlv.tag == 12 ? UTF8 : tlv.tag == 30 ? UTF16 : LATIN1));
		}
		JSONObject obj = new JSONObject();
		obj.add(name, value);
		return obj;
	}

	private static JSONArray children(Tlv tlv) throws PkiException {
		JSONArray array = new JSONArray();
		for (int pos = tlv.start; pos < tlv.end;) {
			Tlv child = read(tlv.data, pos, tlv.end);
			array.add(toJson(child));
			pos = child.end;
		}
		return array;
	}

	private static String universalName(int tag, boolean constructed) {
		if (tag == 16 || tag == 17) {
			return constructed ? (tag == 16 ? "SEQUENCE" : "SET") : null;
		}
		if (constructed) {
			return null;
		}
		switch (tag) {
		case 1: return "BOOLEAN";
		case 2: return "INTEGER";
		case 3: return "BIT STRING";
		case 4: return "OCTET STRING";
		case 5: return "NULL";
		case 6: return "OBJECT IDENTIFIER";
		case 10: return "ENUMERATED";
		case 12: return "UTF8String";
		case 18: return "NumericString";
		case 19: return "PrintableString";
		case 22: return "IA5String";
		case 23: return "UTCTime";
		case 24: return "GeneralizedTime";
		case 26: return "VisibleString";
		case 30: return "BMPString";
		default: return null;
		}
	}

	/** The dotted text of an object identifier's content. */
	static String oid(byte[] content) throws PkiException {
		try {
			return ASN1ObjectIdentifier.getInstance(encode(0, false, 6, content)).getId();
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad object identifier");
		}
	}

	public static byte[] toDer(byte[] json) throws PkiException {
		JSON value = JSON.decode(new String(json, UTF8));
		try {
			return toDer(value);
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad JSON for DER");
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad JSON for DER");
		}
	}

	private static byte[] toDer(JSON json) throws PkiException, IOException {
		JSONObject obj = (JSONObject) json;
		if (obj.nameSet().size() != 1) {
			throw new IllegalArgumentException();
		}
		String name = obj.nameSet().iterator().next();
		JSON value = obj.getValue(name);
		if (name.startsWith("[")) {
			String[] parts = name.substring(1, name.length() - 1).split(" ");
			int tagClass = parts.length == 1 ? 2 : Arrays.asList(CLASSES).indexOf(parts[0] + " ");
			int tag = Integer.parseInt(parts[parts.length - 1]);
			if (tagClass < 0 || tag < 0) {
				throw new IllegalArgumentException();
			}
			boolean constructed = value instanceof JSONArray;
			return encode(tagClass, constructed, tag, constructed ? children((JSONArray) value)
					: Hex.decode(((JSONString) value).getString()));
		}
		if (name.equals("SEQUENCE") || name.equals("SET")) {
			return encode(0, true, name.equals("SET") ? 17 : 16, children((JSONArray) value));
		}
		int tag = 1;
		while (tag < 31 && !name.equals(universalName(tag, false))) {
			tag++;
		}
		byte[] c;
		if (tag == 1) {
			c = new byte[] { (byte) (((JSONBoolean) value).getValue() ? 0xff : 0) };
		} else if (tag == 2 || tag == 10) {
			c = ((JSONNumber) value).getValue().toBigIntegerExact().toByteArray();
		} else if (tag == 3 || tag == 4) {
			c = Hex.decode(((JSONString) value).getString());
		} else if (tag == 5) {
			if (value != JSONNull.Null) {
				throw new IllegalArgumentException();
			}
			c = new byte[0];
		} else if (tag == 6) {
			return new ASN1ObjectIdentifier(((JSONString) value).getString()).getEncoded();
		} else if (tag < 31) {
			c = ((JSONString) value).getString().getBytes(tag == 12 ? UTF8 : tag == 30 ? UTF16 : LATIN1);
		} else {
			throw new IllegalArgumentException();
		}
		return encode(0, false, tag, c);
	}

	private static byte[] children(JSONArray array) throws PkiException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < array.size(); i++) {
			byte[] child = toDer(array.get(i));
			out.write(child, 0, child.length);
		}
		return out.toByteArray();
	}

	/** The DER of one value. */
	static byte[] encode(int tagClass, boolean constructed, int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int first = (tagClass << 6) | (constructed ? 0x20 : 0);
		if (tag < 0x1f) {
			out.write(first | tag);
		} else {
			out.write(first | 0x1f);
			for (int shift = (31 - Integer.numberOfLeadingZeros(tag)) / 7 * 7; shift > 0; shift -= 7) {
				out.write(0x80 | ((tag >> shift) & 0x7f));
			}
			out.write(tag & 0x7f);
		}
		int len = content.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = (39 - Integer.numberOfLeadingZeros(len)) / 8;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				out.write(len >> (8 * i));
			}
		}
		out.write(content, 0, len);
		return out.toByteArray();
	}
}
