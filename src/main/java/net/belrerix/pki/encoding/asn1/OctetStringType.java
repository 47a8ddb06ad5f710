package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * OCTET STRING 类型. Its static helpers also join the segments of every constructed string type.
 */
public final class OctetStringType extends UniversalType {
	/**
	 * Also the item type for the segments of every constructed string joined here.
	 */
	private static final OctetStringType value = new OctetStringType();

	private OctetStringType() {
		super(4, true, OctetString.class);
	}

	public static OctetStringType getInstance() {
		return value;
	}

	ASN1Object newValue(byte[] content) {
		return new OctetString(content);
	}

	/**
	 * Joins the OCTET STRING segments that make the content of a constructed definite-length
	 * string.
	 */
	static byte[] decodeConstructedContent(byte[] content) throws ASN1Exception {
		// Segments are decoded as OCTET STRING whatever the outer string type is.
		return join(decodeItems(content, value));
	}

	/**
	 * Joins the OCTET STRING segments of an indefinite-length string, up to its end-of-contents;
	 * readLength receives the bytes read, end-of-contents included.
	 */
	static byte[] decodeIndefiniteLengthFormContent(InputStream is, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {
		return join(decodeItems(is, readLength, value));
	}

	/**
	 * Decodes the TLVs of itemType that fill a definite-length content: the segments of a
	 * constructed string, or the items of a SEQUENCE OF.
	 */
	static List<ASN1Object> decodeItems(byte[] content, ASN1Type itemType) throws ASN1Exception {
		List<ASN1Object> list = new ArrayList<ASN1Object>();
		InputStream is = new ByteArrayInputStream(content);
		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
		try {
			// Decodes until the content is used up; a TLV that runs past the end raises an error.
			while (is.available() > 0) {
				list.add(ASN1Object.decode(is, itemType, param));
			}
		} catch (IOException e) {
			// Reading from a byte array may only fail through malformed content, so the error is
			// raised as an ASN1Exception.
			throw new ASN1Exception("read content fail");
		}
		return list;
	}

	/**
	 * Decodes TLVs of itemType up to the end-of-contents of an indefinite-length content;
	 * readLength receives the bytes read, end-of-contents included.
	 */
	static List<ASN1Object> decodeItems(InputStream is, ASN1Object.LongOutputParam readLength,
			ASN1Type itemType) throws IOException, ASN1Exception {
		// Each item is either one of itemType or the end-of-contents marker that stops the loop.
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("item", itemType);
		choiceType.add("endofContents", EndofContentsType.getInstance());
		List<ASN1Object> list = new ArrayList<ASN1Object>();
		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
		long length = 0;
		// The loop ends only at the end-of-contents; a stream that ends first raises an error from
		// decode.
		while (true) {
			ASN1Object obj = ASN1Object.decode(is, choiceType, param);
			// param gives the bytes of each TLV read, so the total includes the closing 00 00.
			length += param.value;
			if (obj instanceof EndofContents) {
				readLength.value = length;
				return list;
			}
			list.add(obj);
		}
	}

	private static byte[] join(List<ASN1Object> segments) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (int i = 0; i < segments.size(); i++) {
			// Every segment must be an OCTET STRING; data is joined in order, and no segments give
			// empty content.
			byte[] data = ((OctetString) segments.get(i)).getValue();
			os.write(data, 0, data.length);
		}
		return os.toByteArray();
	}
}
