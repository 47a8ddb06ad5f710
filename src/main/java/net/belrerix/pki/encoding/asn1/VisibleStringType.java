/*
 * Singleton ASN.1 type for VisibleString, universal tag 26. Encoding writes the value's bytes
 * unchanged, without checking which characters they hold. Decoding accepts primitive, constructed
 * and indefinite-length content, and the segmented forms go through the OctetStringType helpers.
 * Matching accepts either constructed form and either length form, so only the tag class and tag
 * number can reject an element.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * VisibleString 类型.
 */
public final class VisibleStringType extends ASN1Type {
	/**
	 * One shared instance, created when the class is loaded; the constructor is private.
	 */
	private static final VisibleStringType value = new VisibleStringType();

	private VisibleStringType() {
	}

	public static VisibleStringType getInstance() {
		return value;
	}

	/**
	 * 用于ASN1Type的扩展，子类必须重写此方法. 
	 */
	protected void encodeContent(OutputStream stream, ASN1Object value)
		throws IOException, ASN1Exception {
		VisibleString visibleString = (VisibleString)value;
		stream.write(visibleString.getValue());
	}

	/**
	 * 判断一个值是否符合此类型.
	 * @return 返回true表示符合此类型，返回false表示不符合此类型.
	 */
	public boolean match(ASN1Object value) {
		return value instanceof VisibleString;
	}

	/**
	 * 判断标签是否符合此类型.
	 */
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		// UNIVERSAL 类
		if (tagClass != ASN1Object.Universal) {
			return false;
		}

		// 26 is the universal tag number for VisibleString.
		if (tagNumber != 26) {
			return false;
		}

		return true;
	}

	/**
	 * 判断长度形式是否符合此类型.
	 */
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	protected ASN1Object decodeContent(boolean isConstructed, byte[] content)
		throws ASN1Exception {
		if (!isConstructed) {
			return new VisibleString(content);
		} else {
			// Segmented content is handled by the OCTET STRING routine, and the VisibleString is
			// built from its result.
			return new VisibleString(OctetStringType.decodeConstructedContent(content));
		}
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,
		ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		// readLength is set by the helper to the bytes read up to the end-of-contents marker.
		return new VisibleString(OctetStringType.decodeIndefiniteLengthFormContent(stream, readLength));
	}
	
	/**
	 * 判断是否为结构类型.
	 */
	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	public boolean equals(Object obj) {
		return obj instanceof VisibleStringType;
	}
}
