/*
 * Pairs an alternative's name with its type. Two items are equal only when both name and type are
 * equal, and ChoiceType's list equality relies on this.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * One named alternative of a {@link ChoiceType}.
 */
public final class ChoiceItem {
	public final String name;
	public final ASN1Type type;

	ChoiceItem(String name, ASN1Type type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ChoiceItem)) {
			return false;
		}
		ChoiceItem item = (ChoiceItem) obj;
		return name.equals(item.name) && type.equals(item.type);
	}
}
