package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;

/**
 * SEQUENCE OF value: items of one type, written in the order they were added.
 */
public final class SequenceOf extends ASN1Object {

	private SequenceOfType type;

	@SuppressWarnings("PMD.LooseCoupling")
	private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();

	public SequenceOf(SequenceOfType type) {
		this.type = type;
	}

	/**
	 * Checks the item type and the maximum count; the minimum is checked when the value is
	 * matched or decoded.
	 */
	public void add(ASN1Object value) throws ASN1Exception {
		// The count is checked before the item is added. With max 2, the third add throws and the
		// list keeps two items.
		if (list.size() >= type.getMaxItemCount()) {
			throw new ASN1Exception("too much item");
		}
		// The minimum count cannot be checked here, because a value is built one item at a time.
		if (!type.getItemType().match(value)) {
			throw new ASN1Exception("item type mismatch");
		}
		list.add(value);
	}

	public int size() {
		return list.size();
	}

	public ASN1Object get(int index) {
		return list.get(index);
	}

	public void delete(int index) throws ASN1Exception {
		// The range is checked here so that a bad index raises ASN1Exception and not
		// IndexOutOfBoundsException. Deleting is not checked against the minimum count.
		if (index < 0 || index >= size()) {
			throw new ASN1Exception("out of range");
		}
		list.remove(index);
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

	/**
	 * A value built here is always written in the definite length form.
	 */
	public boolean isIndefiniteFormLength() {
		return false;
	}

	/**
	 * Each item counts with its whole encoding: tag, length and content. Two items of 3 octets
	 * each give 6.
	 */
	public long getContentLength() {
		long length = 0;
		for (int i = 0; i < list.size(); i++) {
			ASN1Object value = list.get(i);
			length += value.getASN1Type().getEncodeLength(value);
		}
		return length;
	}

	public ASN1Type getASN1Type() {
		return type;
	}

	/**
	 * Two values are equal when their encodings are equal byte for byte.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof SequenceOf && ASN1EncodeComparator.encodeEquals(this, obj);
	}
}
