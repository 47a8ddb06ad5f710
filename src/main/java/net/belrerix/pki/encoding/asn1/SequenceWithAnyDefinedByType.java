/*
 * Describes an ASN.1 SEQUENCE whose first element is a selector (an object identifier, INTEGER or
 * ENUMERATED) and whose second element's type is looked up from the selector's value. The lookup
 * map is keyed by the selector as a string, with "other" as the fallback key. The value element
 * may be omitted when isOptional is set. Encoding writes the selector and then any value, and the
 * two decode paths read the selector first so that they can pick the type for the next element.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SequenceWithAnyDefinedByType extends ASN1Type {

	/**
	 * When true, a Sequence holding only the selector is accepted.
	 */
	private boolean isOptional = false;

	/**
	 * Type of the first element; the constructors only accept the three selector kinds.
	 */
	private ASN1Type typeType;

	/**
	 * Keys are an object identifier's getString form or a decimal integer string. "other" maps the
	 * type used when no key matches.
	 */
	private Map<String, ASN1Type> map = new HashMap<String, ASN1Type>();

	public SequenceWithAnyDefinedByType(ASN1Type typeType) throws ASN1Exception {
		if (typeType instanceof ObjectIdentifierType
				|| typeType instanceof IntegerType || typeType instanceof EnumeratedType) {
			this.typeType = typeType;
		} else {
			throw new ASN1Exception("bad typeType");
		}
	}

	public SequenceWithAnyDefinedByType(ASN1Type typeType, boolean isOptional) throws ASN1Exception {
		if (typeType instanceof ObjectIdentifierType
				|| typeType instanceof IntegerType || typeType instanceof EnumeratedType) {
			this.typeType = typeType;
			this.isOptional = isOptional;
		} else {
			throw new ASN1Exception("bad typeType");
		}
	}

	/**
	 * Uses an object identifier selector, and the value element is required.
	 */
	public SequenceWithAnyDefinedByType() {
		typeType = ObjectIdentifierType.getInstance();
	}

	public void add(String type, ASN1Type valueType) {
		map.put(type, valueType);
	}

	/**
	 * Returns the "other" entry when the key is missing, and null when that is missing too.
	 */
	public ASN1Type get(String type) {
		ASN1Type valueType = map.get(type);
		if (valueType == null) {
			valueType = map.get("other");
		}
		return valueType;
	}

	/**
	 * Stored in decimal, so get with the string "5" finds an entry added as BigInteger 5.
	 */
	public void add(BigInteger type, ASN1Type valueType) {
		map.put(type.toString(10), valueType);
	}

	/**
	 * Returns null for an object identifier selector whatever the map holds.
	 */
	public ASN1Type get(BigInteger type) {
		if (this.typeType instanceof ObjectIdentifierType) {
			return null;
		}
		ASN1Type valueType = map.get(type.toString(10));
		if (valueType == null) {
			valueType = map.get("other");
		}
		return valueType;
	}

	/**
	 * The cast follows typeType, so obj must be a value of that type, as match and the decoders
	 * ensure.
	 */
	private String getTypeString(ASN1Object obj) {
		if (typeType instanceof ObjectIdentifierType) {
			return ((ObjectIdentifier) obj).getString();
		} else if (typeType instanceof IntegerType) {
			return ((Integer) obj).getValue().toString(10);
		} else {
			return ((Enumerated) obj).getValue().toString(10);
		}
	}

	/**
	 * Writes the selector, then the value only when the Sequence holds two elements.
	 */
	protected void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception {
		Sequence seq = (Sequence) value;
		ASN1Object seqItem = seq.get(0);
		seqItem.getASN1Type().encode(os, seqItem);
		if (seq.size() == 2) {
			seqItem = seq.get(1);
			seqItem.getASN1Type().encode(os, seqItem);
		}
	}

	@Override
	public boolean match(ASN1Object value) {
		if (!(value instanceof Sequence)) {
			return false;
		}
		Sequence seq = (Sequence) value;
		int size = seq.size();
		// Example: with isOptional false, a one-element Sequence is rejected here.
		if (size != 2 && !(isOptional && size == 1)) {
			return false;
		}
		ASN1Object seqItem = seq.get(0);
		if (!typeType.match(seqItem)) {
			return false;
		}
		String type = getTypeString(seqItem);
		ASN1Type valueType = get(type);
		if (valueType == null) {
			return false;
		}
		// An optional value may be missing only after the selector has been shown to map to a
		// type.
		if (isOptional && seq.size() == 1) {
			return true;
		}
		seqItem = seq.get(1);
		if (!valueType.match(seqItem)) {
			return false;
		}
		return true;
	}

	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		if (tagClass == ASN1Object.Universal && isConstructed && tagNumber == 16) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	/**
	 * Returns null instead of throwing when the selector maps to no type.
	 */
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		long length = 0;
		Sequence seq = new Sequence(this);
		try {
			ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
			ASN1Object obj;
			InputStream is = new ByteArrayInputStream(content);
			// 首先判断序列的第一个对象是否与TypeType匹配
			param.value = 0;
			obj = ASN1Object.decode(is, typeType, param);
			length += param.value;
			String type = getTypeString(obj);
			ASN1Type objType = get(type);
			if (objType == null) {
				return null;
			}
			seq.add(obj);
			// Example: if content is 11 bytes and the selector used all 11, the value is absent
			// and the one-element Sequence is returned.
			if (isOptional && length == content.length) {
				return seq;
			}
			// 进一步判断, 序列的第二个对象应该是objType
			param.value = 0;
			obj = ASN1Object.decode(is, objType, param);
			length += param.value;
			seq.add(obj);
		} catch (IOException e) {
			throw new ASN1Exception("read content fail");
		}
		// Any bytes left after the value make the content invalid.
		if (length != content.length) {
			throw new ASN1Exception("content too long");
		}
		return seq;
	}

	/**
	 * When the value is optional, a choice between the mapped type and the end marker decides
	 * whether a value follows. Otherwise the value is read and the next element must be the end
	 * marker.
	 */
	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {
		long length = 0;
		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
		Sequence seq = new Sequence(this);
		ASN1Object obj;
		param.value = 0;
		obj = ASN1Object.decode(is, typeType, param);
		length += param.value;
		String type = getTypeString(obj);
		ASN1Type objType = get(type);
		if (objType == null) {
			return null;
		}
		seq.add(obj);
		if (isOptional) {
			ChoiceType choice = new ChoiceType();
			choice.add("a", objType);
			choice.add("b", EndofContentsType.getInstance());
			param.value = 0;
			obj = ASN1Object.decode(is, choice, param);
			length += param.value;
			if (obj instanceof EndofContents) {
				readLength.value = length;
				return seq;
			} else {
				seq.add(obj);
			}
		} else {
			param.value = 0;
			obj = ASN1Object.decode(is, objType, param);
			length += param.value;
			seq.add(obj);
		}
		// The closing marker's bytes are added so that readLength covers the whole body.
		param.value = 0;
		obj = ASN1Object.decode(is, EndofContentsType.getInstance(), param);
		length += param.value;
		readLength.value = length;
		return seq;
	}

	protected boolean matchConstructed(boolean isConstructed) {
		if (isConstructed) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each entry is looked up through the other object's get, so a missing key there falls back to
	 * its "other" entry before the types are compared.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceWithAnyDefinedByType)) {
			return false;
		}
		SequenceWithAnyDefinedByType type = (SequenceWithAnyDefinedByType) obj;
		if (!typeType.equals(type.typeType)) {
			return false;
		}
		if (isOptional != type.isOptional) {
			return false;
		}
		if (map.size() != type.map.size()) {
			return false;
		}
		Set<Map.Entry<String, ASN1Type>> set = map.entrySet();
		Iterator<Map.Entry<String, ASN1Type>> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String, ASN1Type> entry = it.next();
			ASN1Type valueType = type.get(entry.getKey());
			if (!entry.getValue().equals(valueType)) {
				return false;
			}
		}
		return true;
	}
}
