package net.belrerix.pki.encoding.asn1;

/**
 * A value of a type named in {@link ASN1TypeManager}, whose parts are read by dotted paths of
 * component names: "tbsCertificate.validity.notBefore". In a path, a SEQUENCE component is named,
 * a SEQUENCE OF or SET OF item is numbered from 0, and "value" steps inside a tag.
 */
public final class ASN1Data {
	private ASN1Object value;

	/**
	 * @throws ASN1Exception no type has that name, or the value does not match it.
	 */
	public ASN1Data(String typeName, ASN1Object value) throws ASN1Exception {
		ASN1Type type = ASN1TypeManager.getInstance().get(typeName);
		if (type == null) {
			throw new ASN1Exception("unknown type " + typeName);
		}
		// A value is kept only after it matches the named type.
		if (!type.match(value)) {
			throw new ASN1Exception("value mismatch type " + typeName);
		}
		this.value = value;
	}

	public ASN1Object getValue() {
		return value;
	}

	/**
	 * The part at path, or null when a component on the way is absent or the path names none.
	 */
	public ASN1Object getValue(String path) {
		ASN1Object obj = value;
		// The -1 limit keeps empty names, such as those in "a..b" or after a trailing dot, instead
		// of dropping them.
		String[] names = path.split("\\.", -1);
		for (int i = 0; i < names.length && obj != null; i++) {
			obj = getPart(obj, names[i]);
		}
		return obj;
	}

	private static ASN1Object getPart(ASN1Object obj, String name) {
		if (obj instanceof Sequence) {
			return ((Sequence) obj).get(name);
		}
		if (obj instanceof TaggedValue) {
			// A tagged value has one step only, "value"; any other name gives null.
			return name.equals("value") ? ((TaggedValue) obj).getInnerValue() : null;
		}
		// At most nine digits, so parseInt cannot overflow; a sign or a space names nothing.
		if (!name.matches("[0-9]{1,9}")) {
			return null;
		}
		int index = java.lang.Integer.parseInt(name);
		// An index past the end gives null rather than an exception.
		if (obj instanceof SequenceOf && index < ((SequenceOf) obj).size()) {
			return ((SequenceOf) obj).get(index);
		}
		if (obj instanceof SetOf && index < ((SetOf) obj).size()) {
			return ((SetOf) obj).get(index);
		}
		return null;
	}

	public byte[] encode() throws ASN1Exception {
		return value.encode();
	}
}
