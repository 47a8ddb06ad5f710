/*
 * Wraps another ASN.1 type under a context-specific, application or private tag, in either
 * implicit or explicit form. With implicit tagging the tag replaces the inner type's own
 * identifier. Encoding, decoding, the constructed check and the length-form check then pass
 * straight to the inner type. With explicit tagging the inner type's complete tag-length-value is
 * nested inside this tag, which must be constructed. Decoded values come back as TaggedValue
 * objects that point at this type. The constructor refuses an implicit tag around a ChoiceType.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 标签类型.
 */
public final class TaggedType extends ASN1Type {
	private int tagClass;
	private int tagNumber;
	private boolean isImplicit;
	private ASN1Type innerType;

	/**
	 * 构造一个标签类型实例.
	 * @param tagClass 标签分类{@link ASN1Tag#CONTEXT_SPECIFIC},{@link ASN1Tag#PRIVATE},{@link ASN1Tag#APPLICATION}.
	 * @param tagNumber 标签号.
	 * @param isImplicit 指示标签是否为隐式标签.
	 * @param innerType 标签的引用类型.
	 * @throws ASN1Exception 通常innerType不能为ChoiceType并且isImplicit为true，否则抛出异常.
	 */
	public TaggedType(int tagClass, int tagNumber, boolean isImplicit, ASN1Type innerType)
		throws ASN1Exception {
		this.tagClass = tagClass;
		this.tagNumber = tagNumber;
		this.isImplicit = isImplicit;
		this.innerType = innerType;
		// A CHOICE has no single tag of its own that could be replaced, so it can only be tagged
		// explicitly.
		if (innerType instanceof ChoiceType && isImplicit) {
			throw new ASN1Exception("choice must not be implicit");
		}
	}

	/**
	 * 取得标签的分类.
	 * @return 标签的分类.
	 */
	public int getTagClass() {
		return this.tagClass;
	}

	/**
	 * 取得标签的号码.
	 * @return 标签的号码.
	 */
	public int getTagNumber() {
		return this.tagNumber;
	}

	/**
	 * 是否为隐式标签
	 * @return 返回true表示是隐式标签，返回false表示不是隐式标签.
	 */
	public boolean isImplicitType() {
		return this.isImplicit;
	}

	/**
	 * 取得标签的类型.
	 * @return 返回标签的引用类型.
	 */
	public ASN1Type getInnerType() {
		return this.innerType;
	}

	/**
	 * 用于ASN1Type的扩展，子类必须重写此方法. 
	 */
	protected void encodeContent(OutputStream stream, ASN1Object value)
		throws IOException, ASN1Exception {
		TaggedValue taggedValue = (TaggedValue)value;
		ASN1Object innerValue = taggedValue.getInnerValue();

		// The tagging mode is read from the value, not from this type, so the value's own flag
		// decides whether the inner identifier and length are written.
		if (taggedValue.isImplicitType()) {
			// 隐式类型，直接编码内部值内容.
			innerValue.getASN1Type().encodeContent(stream, innerValue);
		} else {
			// 显式类型，要对内部值编码(带标签长度值).
			innerValue.getASN1Type().encode(stream, innerValue);
		}
	}

	/**
	 * 判断一个值是否符合此类型.
	 * @return 返回true表示符合此类型，返回false表示不符合此类型.
	 */
	public boolean match(ASN1Object value) {
		if (!(value instanceof TaggedValue)) {
			return false;
		}
	
		TaggedValue tagValue = (TaggedValue)value;
		// 判断标签分类.
		if (this.tagClass != tagValue.getTagClass()) {
			return false;
		}

		// 判断标签号.
		if (this.tagNumber != tagValue.getTagNumber()) {
			return false;
		}

		// 判断是否为隐式类型.
		if (this.isImplicit != tagValue.isImplicitType()) {
			return false;
		}

		// Tag class, number and mode must all agree before the inner value is checked, so nested
		// tags are matched one level at a time.
		return this.innerType.match(tagValue.getInnerValue());
	}

	/**
	 * 判断标签是否符合此类型.
	 */
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		if (this.tagClass != tagClass) {
			return false;
		}

		if (this.tagNumber != tagNumber) {
			return false;
		}

		// An explicit tag always wraps a full element, so only a constructed identifier is
		// accepted. An implicit tag takes on the primitive or constructed form of the inner type.
		if (!this.isImplicit) {
			if (!isConstructed) {
				return false;
			}
			return true;
		}
		return this.innerType.matchConstructed(isConstructed);	
	}

	/**
	 * 判断是否为结构类型.
	 */
	protected boolean matchConstructed(boolean isConstructed) {
		if (!this.isImplicit) {
			if (!isConstructed) {
				return false;
			}
			return true;
		}
		return this.innerType.matchConstructed(isConstructed);	
	}

	/**
	 * 判断长度形式是否符合此类型.
	 */
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		if (!this.isImplicit) { // 显式类型不考虑长度形式.
			return true;
		}
		// These inner types are always primitive, so under an implicit tag they reject indefinite
		// length; for example, [0] IMPLICIT INTEGER with indefinite length returns false. Nested
		// implicit tags recurse, and every other inner type accepts both forms.
		if (this.innerType instanceof BooleanType ||
			this.innerType instanceof EnumeratedType ||
			this.innerType instanceof IntegerType ||
			this.innerType instanceof NullType ||
			this.innerType instanceof ObjectIdentifierType) {
			if (isIndefiniteFormLength) {
				return false;
			}
		} else if (this.innerType instanceof TaggedType) {
			TaggedType taggedType = (TaggedType)this.innerType;
			return taggedType.matchLengthForm(isIndefiniteFormLength);
		}
		return true;
	}

	protected ASN1Object decodeContent(boolean isConstructed, byte[] content)
		throws ASN1Exception {
		if (this.isImplicit) {
			// 对于隐式类型，直接对内部值解码即可.
			ASN1Object innerValue = this.innerType.decodeContent(isConstructed, content);
			if (innerValue == null) {
				return null;
			}
			return new TaggedValue(this, innerValue);
		} else {
			// 对于显式类型，需要对值进行解码.
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(content);
				ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
				ASN1Object obj = ASN1Object.decode(stream, this.innerType, readLength);
				// The content must hold exactly one inner element. For example, if the content is
				// 5 bytes but the inner element uses 3, this throws. The check runs before the
				// null check, so trailing bytes fail even when the decode gives null.
				if (readLength.value != content.length) {
					throw new ASN1Exception("length error");
				}
				if (obj == null) {
					return null;
				}
				return new TaggedValue(this, obj);
			} catch (IOException e) {
				// The stream reads from memory; any IOException is turned into an ASN1Exception,
				// and its cause is not kept.
				throw new ASN1Exception("read content fail");
			}	
		}
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength)
		throws IOException, ASN1Exception {
		if (this.isImplicit) {
			// The inner type reads from the stream and sets readLength itself. Unlike
			// decodeContent, a null inner result is still wrapped here.
			return new TaggedValue(this, 
				this.innerType.decodeIndefiniteFormContent(stream, readLength));
		} else {
			// The explicit form reads one inner element and then the end-of-contents marker, and
			// reports the sum of both lengths. For example, a 5-byte inner element plus a 2-byte
			// marker gives 7. The param object is reused, so each decode overwrites its value.
			long length = 0;
			ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
			ASN1Object obj = ASN1Object.decode(stream, this.innerType, param);
			length += param.value;

			// end-contents
			ASN1Object.decode(stream, EndofContentsType.getInstance(), param);
			length += param.value;

			readLength.value = length;
			return new TaggedValue(this, obj);
		}
	}

	/**
	 * Equal only when all four fields match; the inner types are compared with their own equals,
	 * so nested tags are compared recursively.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof TaggedType)) {
			return false;
		}

		TaggedType tagged = (TaggedType)obj;
		if (!this.innerType.equals(tagged.innerType)) {
			return false;
		}
		if (this.tagNumber != tagged.tagNumber) {
			return false;
		}
		if (this.isImplicit != tagged.isImplicit) {
			return false;
		}
		if (this.tagClass != tagged.tagClass) {
			return false;
		}
		return true;
	}
}
