/*
 * Describes the ASN.1 SEQUENCE schema as an ordered list of named items, each of which may be
 * mandatory, optional or carry a default value. The add overloads build that list, and match
 * checks a Sequence value against it position by position. encodeContent writes the items that are
 * present and drops defaults. The two decode methods walk the list, using getPossibleType to offer
 * the types that may appear next and getNextPos to step past the optional items that were skipped.
 * isLastItem then checks that every item left unread may be absent.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class SequenceType extends ASN1Type {

	@SuppressWarnings("PMD.LooseCoupling")
	private ArrayList<SequenceItem> list = new ArrayList<SequenceItem>();

	public SequenceType() {
	}

	/**
	 * Items are appended in call order, so a duplicate name or a default that its own type rejects
	 * throws before the list changes.
	 */
	private void add(String name, ASN1Type type, boolean isOptional, ASN1Object defaultValue) throws ASN1Exception {
		if (nameIsExist(name)) {
			throw new ASN1Exception("name " + name + " exist");
		}
		if (defaultValue != null) {
			if (!type.match(defaultValue)) {
				throw new ASN1Exception("defalut value mismatch type");
			}
		}
		SequenceItem item = new SequenceItem(name, type, isOptional, defaultValue);
		list.add(item);
	}

	private boolean nameIsExist(String name) {
		for (int i = 0; i < list.size(); i++) {
			SequenceItem item = list.get(i);
			if (item.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public void add(String name, ASN1Type type) throws ASN1Exception {
		add(name, type, false, null);
	}

	public void add(String name, ASN1Type type, boolean isOptional) throws ASN1Exception {
		add(name, type, isOptional, null);
	}

	public void add(String name, ASN1Type type, ASN1Object defaultValue) throws ASN1Exception {
		add(name, type, false, defaultValue);
	}

	public int size() {
		return list.size();
	}

	public SequenceItem get(int index) {
		return list.get(index);
	}

	public SequenceItem get(String name) {
		for (int i = 0; i < list.size(); i++) {
			SequenceItem item = list.get(i);
			if (item.name.equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Gives the item's index in declaration order, or -1 when no item has that name.
	 */
	int getPos(String name) {
		for (int i = 0; i < list.size(); i++) {
			SequenceItem item = list.get(i);
			if (item.name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null both for an unknown name and for an item declared without a default.
	 */
	ASN1Object getDefaultValue(String name) {
		SequenceItem item = get(name);
		if (item == null) {
			return null;
		}
		if (item.defaultValue == null) {
			return null;
		}
		return item.defaultValue;
	}

	/**
	 * Position i of the value is paired with schema item i, and a null position means the item is
	 * absent and writes nothing.
	 */
	protected void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception {
		Sequence seq = (Sequence) value;
		int size = seq.size(true);
		for (int i = 0; i < size; i++) {
			ASN1Object seqItem = seq.get(i, true);
			SequenceItem item = list.get(i);
			if (seqItem == null) {
				continue;
			}
			if (!seq.isDecode()) {
				// 若当前是编码过程，则需要将值等于默认值的项剔除
				if (item.defaultValue != null && item.defaultValue.equals(seqItem)) {
					continue;
				}
			}
			seqItem.getASN1Type().encode(os, seqItem);
		}
	}

	/**
	 * Example: with the schema [a, b optional, c] and the value [A, null], a matches and b may be
	 * null, but the trailing loop then rejects the mandatory c.
	 */
	public boolean match(ASN1Object value) {
		if (!(value instanceof Sequence)) {
			return false;
		}
		Sequence seq = (Sequence) value;
		int size = seq.size(true);
		// A value with more positions than the schema has items never matches, which also keeps
		// list.get(i) in range below.
		if (size > list.size()) {
			return false;
		}
		int i;
		for (i = 0; i < size; i++) {
			ASN1Object seqItem = seq.get(i, true);
			SequenceItem item = list.get(i);
			if (seqItem != null) {
				if (!item.type.match(seqItem)) {
					return false;
				}
			} else {
				if (!item.isOptional && item.defaultValue == null) {
					return false;
				}
			}
		}
		// Any schema items past the value's last position count as absent, so they must be
		// optional or have a default.
		for (; i < list.size(); i++) {
			SequenceItem item = list.get(i);
			if (!item.isOptional && item.defaultValue == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts only the universal, constructed tag number 16.
	 */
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
	 * Handles definite-length content that is already cut out. Elements are read until the buffer
	 * is empty.
	 */
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (!isConstructed) {
			throw new ASN1Exception("sequence  must be constructed");
		}
		try {
			Sequence seq = new Sequence(this, true);
			InputStream is = new ByteArrayInputStream(content);
			int pos = 0;
			while (is.available() > 0) {
				ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
				// Passing false means no end-of-contents marker is offered, because a
				// definite-length body has none.
				ASN1Type type = getPossibleType(pos, false);
				if (type == null) {
					throw new ASN1Exception("too much item");
				}
				ASN1Object obj = ASN1Object.decode(is, type, readLength);
				seq.add(obj);
				// A result of -1 (nothing matched) makes the next getPossibleType return null, or
				// makes isLastItem fail.
				pos = getNextPos(pos, obj);
			}
			// Running out of bytes is only accepted when every item not yet reached may be absent.
			if (!isLastItem(pos)) {
				throw new ASN1Exception("too little item");
			}
			return seq;
		} catch (IOException e) {
			throw new ASN1Exception("read content fail");
		}
	}

	/**
	 * Builds the set of types that may appear at index. Example: for the schema [a optional, b
	 * optional, c, d] at index 0, the choice is {"a": a, "1": b, "2": c}, and it stops at c
	 * because c is mandatory. The numeric names start at index+1, so they never clash with "a" or
	 * "b". With includeEndofContents true, "b" adds the end marker. Past the last item, only the
	 * marker (index == size) or null is returned.
	 */
	private ASN1Type getPossibleType(int index, boolean includeEndofContents) throws ASN1Exception {
		if (index >= 0 && index < list.size()) {
			ChoiceType choice = new ChoiceType();
			SequenceItem item = list.get(index);
			if (index == list.size() - 1) {
				if (includeEndofContents) {
					choice.add("a", item.type);
					choice.add("b", EndofContentsType.getInstance());
					return choice;
				} else {
					return item.type;
				}
			}
			if (item.isOptional || item.defaultValue != null) {
				choice.add("a", item.type);
				for (int i = index + 1; i < list.size(); i++) {
					item = list.get(i);
					choice.add(new java.lang.Integer(i).toString(), item.type);
					if (!item.isOptional && item.defaultValue == null) {
						break;
					}
				}
				if (includeEndofContents) {
					choice.add("b", EndofContentsType.getInstance());
				}
				return choice;
			} else {
				if (includeEndofContents) {
					choice.add("a", item.type);
					choice.add("b", EndofContentsType.getInstance());
					return choice;
				} else {
					return item.type;
				}
			}
		} else {
			if (includeEndofContents && index == list.size()) {
				return EndofContentsType.getInstance();
			} else {
				return null;
			}
		}
	}

	/**
	 * Looks for the first item from index on whose type accepts obj and returns the position after
	 * it. The optional items before it are skipped.
	 */
	private int getNextPos(int index, ASN1Object obj) {
		for (int i = index; i < list.size(); i++) {
			SequenceItem item = list.get(i);
			if (item.type.match(obj)) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * True when index is exactly the end, or when every remaining item is optional or defaulted.
	 * It is false for -1 or for an index past the end.
	 */
	private boolean isLastItem(int index) {
		if (index == list.size()) {
			return true;
		} else if (index < 0) {
			return false;
		} else if (index > list.size()) {
			return false;
		}
		for (int i = index; i < list.size(); i++) {
			SequenceItem item = list.get(i);
			if (!item.isOptional && item.defaultValue == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The end marker is offered as a choice at every step. Its bytes are included in the length
	 * reported through readLength, which is only set when the marker arrives.
	 */
	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength)
	throws IOException, ASN1Exception {
		long length = 0;
		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
		Sequence seq = new Sequence(this, true);
		int pos = 0;
		while (true) {
			ASN1Type type = getPossibleType(pos, true);
			if (type == null) {
				throw new ASN1Exception("too much item");
			}
			// param is reused across elements, so it is cleared before each decode so that only
			// this element's bytes are added to length.
			param.value = 0;
			ASN1Object obj = ASN1Object.decode(is, type, param);
			length += param.value;
			if (obj instanceof EndofContents) {
				readLength.value = length;
				if (isLastItem(pos)) {
					return seq;
				} else {
					throw new ASN1Exception("too little item");
				}
			} else {
				seq.add(obj);
				pos = getNextPos(pos, obj);
			}
		}
	}

	protected boolean matchConstructed(boolean isConstructed) {
		if (isConstructed) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Two schemas are equal only when their item lists have the same size and each SequenceItem is
	 * equal position by position.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceType)) {
			return false;
		}
		SequenceType seqType = (SequenceType) obj;
		if (list.size() != seqType.list.size()) {
			return false;
		}
		for (int i = 0; i < list.size(); i++) {
			SequenceItem item1 = list.get(i);
			SequenceItem item2 = seqType.list.get(i);
			if (!item1.equals(item2)) {
				return false;
			}
		}
		return true;
	}
}
