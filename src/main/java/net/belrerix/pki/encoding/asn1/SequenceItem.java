package net.belrerix.pki.encoding.asn1;

/**
 * One named component of a {@link SequenceType}: mandatory, optional, or with a default value.
 */
public final class SequenceItem {
	public final String name;
	public final ASN1Type type;
	public final boolean isOptional;
	public final ASN1Object defaultValue;

	SequenceItem(String name, ASN1Type type, boolean isOptional, ASN1Object defaultValue) {
		this.name = name;
		this.type = type;
		this.isOptional = isOptional;
		this.defaultValue = defaultValue;
	}

	/**
	 * True when the component may be left out of a value.
	 */
	boolean mayBeAbsent() {
		// A component with a default value may also be left out; when it is, the default stands
		// for it.
		return isOptional || defaultValue != null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceItem)) {
			return false;
		}
		SequenceItem item = (SequenceItem) obj;
		// The default values are compared null-safely, because items without a default hold null.
		return name.equals(item.name) && type.equals(item.type) && isOptional == item.isOptional
				&& (defaultValue == null ? item.defaultValue == null : defaultValue.equals(item.defaultValue));
	}
}
