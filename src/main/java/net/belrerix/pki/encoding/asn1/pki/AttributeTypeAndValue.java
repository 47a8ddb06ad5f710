package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.Unknown;

/**
 * AttributeTypeAndValue of X.501, one part of a relative distinguished name.
 */
public final class AttributeTypeAndValue {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("AttributeTypeAndValue");
	private Sequence seq;

	public AttributeTypeAndValue(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not AttributeTypeAndValue");
		}
		this.seq = seq;
	}

	/**
	 * @param value the value, for a name usually a string such as a UTF8String or PrintableString.
	 */
	public AttributeTypeAndValue(String oid, ASN1Object value) throws PkiException {
		this.seq = new Sequence(type);
		this.seq.add(new ObjectIdentifier(oid));
		this.seq.add(value);
	}

	public String getType() {
		return ((ObjectIdentifier) seq.get("type")).getString();
	}

	/**
	 * The value as decoded (an Unknown until read with to()).
	 */
	public ASN1Object getValue() {
		return seq.get("value");
	}

	/**
	 * The value of a universal string type as text: UTF8String as UTF-8, BMPString as UTF-16,
	 * UniversalString as UTF-32 and the 8-bit string types as ISO-8859-1.
	 *
	 * @throws PkiException the value is not a string.
	 */
	public String getStringValue() throws PkiException {
		ASN1Object value = getValue();
		// Only universal primitive values are read. A constructed string is refused here, though
		// its type accepts that form when decoding.
		if (value.getTagClass() != ASN1Object.Universal || value.isConstructed()) {
			throw new PkiException("value is not a string");
		}
		byte[] content;
		// An Unknown already holds its raw content; any other value has its content encoded again
		// by its type.
		if (value instanceof Unknown) {
			content = ((Unknown) value).getEncode();
		} else {
			content = value.getASN1Type().encodeContent(value);
		}
		String charset;
		// Tag numbers not listed here, such as 21 (VideotexString), fall to the default case and
		// are refused.
		switch (value.getTagNumber()) {
		case 12: // UTF8String
			charset = "UTF-8";
			break;
		case 30: // BMPString
			charset = "UTF-16BE";
			break;
		case 28: // UniversalString
			charset = "UTF-32BE";
			break;
		case 18: // NumericString
		case 19: // PrintableString
		case 20: // TeletexString
		case 22: // IA5String
		case 26: // VisibleString
			charset = "ISO-8859-1";
			break;
		default:
			throw new PkiException("value is not a string");
		}
		try {
			// Malformed octets are replaced in the text and do not throw. UTF-32BE is not among
			// the charsets every Java runtime must provide.
			return new String(content, charset);
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("unsupported charset " + charset, e);
		}
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
