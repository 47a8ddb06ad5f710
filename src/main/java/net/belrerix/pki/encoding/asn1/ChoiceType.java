package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * CHOICE of named alternatives. A choice has no value class of its own: a value of the choice is
 * a value of one alternative, and decoding picks the first alternative whose tag matches.
 */
public final class ChoiceType extends ASN1Type {

	/**
	 * Alternatives in the order added; that order decides which alternative wins when two take the
	 * same tag.
	 */
	@SuppressWarnings("PMD.LooseCoupling")
	private ArrayList<ChoiceItem> list = new ArrayList<ChoiceItem>();

	public ChoiceType() {
	}

	/**
	 * Alternative names must be unique.
	 */
	public void add(String name, ASN1Type type) throws ASN1Exception {
		// A duplicate name is refused before anything is added, so the list stays unchanged.
		if (get(name) != null) {
			throw new ASN1Exception("name " + name + " exist");
		}
		list.add(new ChoiceItem(name, type));
	}

	public int size() {
		return list.size();
	}

	public ChoiceItem get(int index) {
		return list.get(index);
	}

	public ChoiceItem get(String name) {
		for (int i = 0; i < list.size(); i++) {
			ChoiceItem item = list.get(i);
			if (item.name.equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The type of the first alternative that takes this tag, looking into nested choices; null if
	 * none does.
	 */
	ASN1Type getMatchItem(int tagClass, boolean isConstructed, int tagNumber) {
		for (int i = 0; i < list.size(); i++) {
			ASN1Type type = list.get(i).type;
			if (type.matchTag(tagClass, isConstructed, tagNumber)) {
				// A nested choice has no type to decode with, so the search goes on to the
				// alternative inside it that takes the tag.
				if (type instanceof ChoiceType) {
					return ((ChoiceType) type).getMatchItem(tagClass, isConstructed, tagNumber);
				}
				return type;
			}
		}
		return null;
	}

	/**
	 * The value is written by the type of the alternative it belongs to.
	 */
	protected void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception {
		// The call goes to the value's own type; the choice adds no tag or content of its own.
		value.getASN1Type().encodeContent(os, value);
	}

	public boolean match(ASN1Object value) {
		for (int i = 0; i < list.size(); i++) {
			// True as soon as one alternative accepts the value, in the order added.
			if (list.get(i).type.match(value)) {
				return true;
			}
		}
		return false;
	}

	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return getMatchItem(tagClass, isConstructed, tagNumber) != null;
	}

	/**
	 * Any length form passes here; the alternative found by tag decides.
	 */
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	/**
	 * A choice never decodes content itself: the tag picks an alternative through getMatchItem and
	 * that type decodes.
	 */
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		throw new ASN1Exception("choice does not support decodeContent");
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {
		throw new ASN1Exception("choice does not support decodeIndefiniteFormContent");
	}

	protected boolean matchConstructed(boolean isConstructed) {
		for (int i = 0; i < list.size(); i++) {
			// Passes when at least one alternative accepts this form.
			if (list.get(i).type.matchConstructed(isConstructed)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two choices are equal when their alternatives are equal pairwise and in order.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ChoiceType && list.equals(((ChoiceType) obj).list);
	}
}
