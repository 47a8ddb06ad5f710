package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

/**
 * SET OF Attribute. get(int) returns the same Attribute object each time, so callers may find an
 * attribute by identity.
 */
public final class Attributes {
	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("Attributes");
	private ArrayList<Attribute> list = new ArrayList<Attribute>();

	/**
	 * True when the items are written in their DER order; false keeps the order they are in.
	 */
	private boolean isSort;

	/**
	 * A decoded set keeps the order it came in, so it encodes back to the same octets.
	 */
	public Attributes(SetOf attrs) throws PkiException {
		if (!type.match(attrs)) {
			throw new PkiException("not Attributes");
		}
		for (int i = 0; i < attrs.size(); i++) {
			// The cast holds because the match above checked every item.
			list.add(new Attribute((Sequence) attrs.get(i)));
		}
		// A decoded set keeps its order, so it encodes back to the same octets.
		this.isSort = false;
	}

	/**
	 * @param isSort true (signed attributes) to write the items in DER order, false (unsigned
	 *        attributes) to keep the order they are added in.
	 */
	public Attributes(boolean isSort) {
		this.isSort = isSort;
	}

	public void add(Attribute attr) {
		// Duplicate types are not refused.
		list.add(attr);
	}

	public int size() {
		return list.size();
	}

	public Attribute get(int index) {
		return list.get(index);
	}

	/**
	 * The first attribute of that type, or null.
	 */
	public Attribute get(String oid) {
		for (int i = 0; i < list.size(); i++) {
			// The first match wins; later attributes of the same type are found only by index.
			if (list.get(i).getType().equals(oid)) {
				return list.get(i);
			}
		}
		return null;
	}

	/**
	 * Removes and returns the attribute at index, or returns null when there is none.
	 */
	public Attribute delete(int index) {
		if (index < 0 || index >= list.size()) {
			return null;
		}
		return list.remove(index);
	}

	public SetOf getASN1Object() throws PkiException {
		// The SetOf is built again from the current list on each call, so every add and delete
		// shows. It is passed !isSort.
		SetOf attrs = new SetOf(type, !isSort);
		for (int i = 0; i < list.size(); i++) {
			attrs.add(list.get(i).getASN1Object());
		}
		return attrs;
	}

	public static SetOfType getASN1Type() {
		return type;
	}
}
