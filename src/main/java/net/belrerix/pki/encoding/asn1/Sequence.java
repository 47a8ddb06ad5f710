package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;

/**
 * SEQUENCE value. For a {@link SequenceType} the items stand at the positions of their
 * components, an absent component leaving a null slot: get(i, true) and size(true) see the slots,
 * get(i) and size() only the items present. For the other sequence types (a selector followed by
 * a value) the items are simply in order.
 */
public final class Sequence extends ASN1Object {

	private ASN1Type type;

	/**
	 * True for a decoded value: it is written back as it came, items equal to their component's
	 * default included.
	 */
	private boolean isDecode;

	/**
	 * Holds null for each absent component before the last item present.
	 */
	@SuppressWarnings("PMD.LooseCoupling")
	private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();

	/**
	 * @param type a {@link SequenceType}, {@link SequenceWithAnyDefinedByType} or
	 *        {@link InstanceOfType}.
	 */
	public Sequence(ASN1Type type) {
		this.type = type;
	}

	Sequence(ASN1Type type, boolean isDecode) {
		this.type = type;
		this.isDecode = isDecode;
	}

	/**
	 * Adds the next item. For a SequenceType it goes to the first component, from the one after
	 * the last item, whose type matches it; only components that may be absent are passed over.
	 */
	public void add(ASN1Object value) throws ASN1Exception {
		if (!(type instanceof SequenceType)) {
			list.add(value);
			return;
		}
		SequenceType seqType = (SequenceType) type;
		// The search starts after the last slot, so items must be added in component order.
		for (int i = list.size(); i < seqType.size(); i++) {
			SequenceItem item = seqType.get(i);
			if (item.type.match(value)) {
				// For example, with components A OPTIONAL and B, adding a B to an empty value
				// gives slots [null, B].
				while (list.size() < i) {
					list.add(null);
				}
				list.add(value);
				return;
			}
			// A required component that does not match stops the search, and the item is refused.
			if (!item.mayBeAbsent()) {
				break;
			}
		}
		// Also reached when every component is taken or none from here on matches.
		throw new ASN1Exception("item type mismatch");
	}

	/**
	 * The number of items present.
	 */
	public int size() {
		// Counted on each call by walking the slots.
		int size = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) != null) {
				size++;
			}
		}
		return size;
	}

	/**
	 * With includeAbsent, the number of slots up to the last item present.
	 */
	public int size(boolean includeAbsent) {
		return includeAbsent ? list.size() : size();
	}

	/**
	 * The index-th item present, or null past the last one.
	 */
	public ASN1Object get(int index) {
		int count = -1;
		for (int i = 0; i < list.size(); i++) {
			// count reaches index only on the index-th non-null slot.
			if (list.get(i) != null && ++count == index) {
				return list.get(i);
			}
		}
		return null;
	}

	/**
	 * With includeAbsent, the slot at index: null for an absent component.
	 */
	public ASN1Object get(int index, boolean includeAbsent) {
		// With includeAbsent, an index past the last slot raises IndexOutOfBoundsException.
		return includeAbsent ? list.get(index) : get(index);
	}

	/**
	 * The item of the named component, or null when it is absent or there is no such component.
	 * Of an {@link InstanceOfType} value, "value" is the content inside its [0] tag.
	 */
	public ASN1Object get(String name) {
		if (type instanceof SequenceType) {
			int pos = ((SequenceType) type).getPos(name);
			// A component after the last item present is absent, so it also gives null.
			return pos >= 0 && pos < list.size() ? list.get(pos) : null;
		}
		// Only a value holding both type-id and the tagged value gives the inner content.
		if (type instanceof InstanceOfType && name.equals("value") && list.size() == 2) {
			return ((TaggedValue) list.get(1)).getInnerValue();
		}
		return null;
	}

	/**
	 * Makes this value a copy of another: its type and items.
	 */
	public void setValue(Sequence value) {
		this.type = value.type;
		this.isDecode = value.isDecode;
		// The slot list is copied, so later adds on one do not reach the other; the items
		// themselves are shared.
		this.list = new ArrayList<ASN1Object>(value.list);
	}

	public boolean isDecode() {
		return isDecode;
	}

	public int getTagClass() {
		return Universal;
	}

	public int getTagNumber() {
		// Universal tag 16: SEQUENCE.
		return 16;
	}

	public boolean isConstructed() {
		return true;
	}

	public boolean isIndefiniteFormLength() {
		// Reported as definite even for a value decoded from an indefinite length.
		return false;
	}

	/**
	 * Counts what the type writes: the items present, less those equal to their default in a
	 * value that was not decoded.
	 */
	public long getContentLength() {
		long length = 0;
		for (int i = 0; i < list.size(); i++) {
			ASN1Object value = list.get(i);
			if (value == null) {
				continue;
			}
			// A value built in code leaves out items equal to their default; a decoded one counts
			// them, as they came.
			if (!isDecode && type instanceof SequenceType) {
				ASN1Object defaultValue = ((SequenceType) type).get(i).defaultValue;
				if (defaultValue != null && defaultValue.equals(value)) {
					continue;
				}
			}
			// The length of the item's whole encoding, as its own type gives it.
			length += value.getASN1Type().getEncodeLength(value);
		}
		return length;
	}

	public ASN1Type getASN1Type() {
		return type;
	}

	/**
	 * Two sequences are equal when their encodings are equal byte for byte.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Sequence && ASN1EncodeComparator.encodeEquals(this, obj);
	}
}
