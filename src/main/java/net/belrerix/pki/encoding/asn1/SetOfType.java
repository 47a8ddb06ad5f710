/*
 * Describes the ASN.1 SET OF schema: one item type plus an allowed item count from min to max.
 * encodeContent sorts the SetOf value and then writes each item with the item's own type. match
 * checks the count range and each item's type. The two decoders read items until the content or an
 * end marker runs out, then check the count. Values decoded here are flagged as sorted, which
 * keeps their received order.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SetOfType extends ASN1Type {
	// 实际存储数据的项的类型
	private ASN1Type type;

	// 允许的项的最小值
	private int min = 0;

	// 允许的项的最大值
	private int max = java.lang.Integer.MAX_VALUE;

	/**
	 * With no bounds, min is 0 and max is Integer.MAX_VALUE.
	 */
	public SetOfType(ASN1Type type) {
		this.type = type;
	}

	public SetOfType(ASN1Type type, int min, int max) {
		this.type = type;
		this.min = min;
		this.max = max;
	}

	/**
	 * Only a lower bound is set; max stays at Integer.MAX_VALUE.
	 */
	public SetOfType(ASN1Type type, int min) {
		this.type = type;
		this.min = min;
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

	protected void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception {
		SetOf setof = (SetOf) value;
		// Sorting happens in place on the caller's SetOf, which changes its item order.
		setof.sort();
		int size = setof.size();
		for (int i = 0; i < size; i++) {
			ASN1Object item = setof.get(i);
			item.getASN1Type().encode(os, item);
		}
	}

	public boolean match(ASN1Object value) {
		if (!(value instanceof SetOf)) {
			return false;
		}
		SetOf setof = (SetOf) value;
		int size = setof.size();
		// Example: with min 1 and max 3, an empty set or a set of four items fails.
		if (size < min || size > max) {
			return false;
		}
		for (int i = 0; i < size; i++) {
			if (!type.match(setof.get(i))) {
				return false;
			}
		}
		return true;
	}

	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		// Accepts only the universal, constructed tag number 17.
		if (tagClass == ASN1Object.Universal && isConstructed && tagNumber == 17) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
		if (!isConstructed) {
			throw new ASN1Exception("setof  must be constructed");
		}
		try {
			// Created as sorted so the received order is kept and encodeContent will not reorder
			// it.
			SetOf setof = new SetOf(this, true);
			InputStream is = new ByteArrayInputStream(content);
			while (is.available() > 0) {
				ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
				ASN1Object obj = ASN1Object.decode(is, type, readLength);
				// add also rejects an item the item type does not match, and any item past max.
				setof.add(obj);
			}
			// The minimum can only be checked once all content has been read.
			if (setof.size() < min) {
				throw new ASN1Exception("too little item");
			}
			if (setof.size() > max) {
				throw new ASN1Exception("too much item");
			}
			return setof;
		} catch (IOException e) {
			throw new ASN1Exception("read content fail");
		}
	}

	/**
	 * Every element is read as either an item or the end marker. The marker's bytes are counted,
	 * and readLength is set only when the marker is reached.
	 */
	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("type", type);
		choiceType.add("endofContents", EndofContentsType.getInstance());
		SetOf setof = new SetOf(this, true);
		long length = 0;
		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
		while (true) {
			ASN1Object obj = ASN1Object.decode(is, choiceType, param);
			length += param.value;
			if (obj instanceof EndofContents) {
				if (setof.size() < min) {
					throw new ASN1Exception("too little item");
				}
				if (setof.size() > max) {
					throw new ASN1Exception("too much item");
				}
				readLength.value = length;
				return setof;
			} else {
				setof.add(obj);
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
	 * Two schemas are equal when their item types are equal and both count bounds match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SetOfType)) {
			return false;
		}
		SetOfType setofType = (SetOfType) obj;
		if (!type.equals(setofType.type)) {
			return false;
		}
		if (min != setofType.min) {
			return false;
		}
		if (max != setofType.max) {
			return false;
		}
		return true;
	}

}
