/*
 * Defines a SEQUENCE OF type by an item type and an item-count range, checking values against it
 * and reading and writing their content. On encode each item is written with its own type, in list
 * order. On decode, the items that OctetStringType.decodeItems reads (from a definite-length array
 * or an indefinite-length stream) are fed through toValue into a new SequenceOf, so both paths
 * enforce the same count and item-type rules.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * SEQUENCE OF type for items of one type. The item count must lie in [min, max], which defaults
 * to [0, Integer.MAX_VALUE].
 */
public final class SequenceOfType extends ASN1Type {
	private ASN1Type type;

	private int min = 0;

	private int max = java.lang.Integer.MAX_VALUE;

	public SequenceOfType(ASN1Type type) {
		this.type = type;
	}

	public SequenceOfType(ASN1Type type, int min) {
		this.type = type;
		this.min = min;
	}

	public SequenceOfType(ASN1Type type, int min, int max) {
		this.type = type;
		this.min = min;
		this.max = max;
	}

	public ASN1Type getItemType() {
		return type;
	}

	public int getMaxItemCount() {
		return max;
	}

	public int getMinItemCount() {
		return min;
	}

	/**
	 * Writes only the items' full encodings back to back; the outer tag and length are not written
	 * here.
	 */
	protected void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception {
		SequenceOf seqof = (SequenceOf) value;
		for (int i = 0; i < seqof.size(); i++) {
			ASN1Object item = seqof.get(i);
			item.getASN1Type().encode(os, item);
		}
	}

	/**
	 * Checks the count against [min, max] before the items, so a value of the wrong size is
	 * refused without matching any item.
	 */
	public boolean match(ASN1Object value) {
		if (!(value instanceof SequenceOf)) {
			return false;
		}
		SequenceOf seqof = (SequenceOf) value;
		if (seqof.size() < min || seqof.size() > max) {
			return false;
		}
		for (int i = 0; i < seqof.size(); i++) {
			if (!type.match(seqof.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Universal tag 16 must come constructed; a primitive encoding is refused.
	 */
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		return tagClass == ASN1Object.Universal && isConstructed && tagNumber == 16;
	}

	/**
	 * Both the definite and the indefinite length forms are accepted.
	 */
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		return toValue(OctetStringType.decodeItems(content, type));
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {
		return toValue(OctetStringType.decodeItems(is, readLength, type));
	}

	/**
	 * SequenceOf.add refuses a wrong item type or a count past max, but only the check below
	 * enforces min. For example, with min 1 and max 3, four items fail at the fourth add with "too
	 * much item", and zero items fail with "too little item".
	 */
	private SequenceOf toValue(List<ASN1Object> items) throws ASN1Exception {
		SequenceOf seqof = new SequenceOf(this);
		for (int i = 0; i < items.size(); i++) {
			seqof.add(items.get(i));
		}
		if (seqof.size() < min) {
			throw new ASN1Exception("too little item");
		}
		return seqof;
	}

	protected boolean matchConstructed(boolean isConstructed) {
		return isConstructed;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceOfType)) {
			return false;
		}
		SequenceOfType seqofType = (SequenceOfType) obj;
		return type.equals(seqofType.type) && min == seqofType.min && max == seqofType.max;
	}
}
