/*
 * Holds a SET OF value: a list of items that is checked against its SetOfType on each add. It
 * always reports the universal, constructed tag 17 with definite length, and its content length is
 * the sum of the items' encoded lengths. Before encoding, sort puts the items in encoding order
 * unless the list is flagged as already sorted. Equality compares complete encodings.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;
import java.util.Collections;

public final class SetOf extends ASN1Object {

	/**
	 * Declared as ASN1Type, but both public constructors take a SetOfType.
	 */
	private ASN1Type type;

	// 指示列表中的成员是否已排序(注意是针对编码的顺序排序)
	@SuppressWarnings("PMD.RedundantFieldInitializer")
	private boolean isSorted = false;

	@SuppressWarnings("PMD.LooseCoupling")
	private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();

	public SetOf(SetOfType type) {
		this.type = type;
	}

	public SetOf(SetOfType type, boolean isSorted) {
		this.type = type;
		this.isSorted = isSorted;
	}

	/**
	 * Each element goes through add, so the maximum count and the item type are checked as they
	 * would be one by one.
	 */
	SetOf(SetOfType type, ArrayList<ASN1Object> list) throws ASN1Exception {
		this.type = type;
		for (int i = 0; i < list.size(); i++) {
			ASN1Object obj = list.get(i);
			add(obj);
		}
	}

	/**
	 * 往列表中加入一个成员
	 */
	public void add(ASN1Object value) throws ASN1Exception {
		// Only the maximum count is enforced here. Example: with a maximum of 2, the third add
		// throws. The minimum is checked by SetOfType.match and its decoders.
		if (type instanceof SetOfType) {
			SetOfType setof = (SetOfType) type;
			int size = list.size();
			if (size >= setof.getMaxItemCount()) {
				throw new ASN1Exception("too much item");
			}
			if (!setof.getItemType().match(value)) {
				throw new ASN1Exception("item type mismatch");
			}
		}
		list.add(value);
	}

	/**
	 * 获取列表中成员的数量
	 */
	public int size() {
		return list.size();
	}

	/**
	 * 删除指定位置的项
	 */
	public void delete(int index) throws ASN1Exception {
		if (index < 0 || index >= size()) {
			throw new ASN1Exception("out of range");
		}
		list.remove(index);
	}

	/**
	 * 获取指定位置的项
	 */
	public ASN1Object get(int index) {
		return list.get(index);
	}

	// 覆盖父类的方法, 此处实现为固定的标记
	public int getTagClass() {
		return Universal;
	}

	// 覆盖父类的方法, 此处实现为固定的标记
	public int getTagNumber() {
		return 17;
	}

	// 覆盖父类的方法, 此处实现为固定的标记
	public boolean isConstructed() {
		return true;
	}

	// 覆盖父类的方法, 此处实现为固定的标记
	public boolean isIndefiniteFormLength() {
		return false;
	}

	// 计算长度
	public long getContentLength() {
		// Sums each item's full encoded length as reported by its own type.
		long length = 0;
		for (int i = 0; i < list.size(); i++) {
			ASN1Object value = list.get(i);
			length += value.getASN1Type().getEncodeLength(value);
		}
		return length;
	}

	// 覆盖父类的方法
	public ASN1Type getASN1Type() {
		return type;
	}

	// 将列表中的成员进行排序
	void sort() {
		if (!isSorted) {
			if (size() > 1) {
				Collections.sort(list, new ASN1EncodeComparator());
			}
		}
	}

	/**
	 * Compares the two encodings byte by byte. A set that fails to encode is never equal to
	 * another.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SetOf)) {
			return false;
		}
		SetOf setof = (SetOf) obj;
		byte[] encode1;
		byte[] encode2;
		try {
			encode1 = setof.encode();
			encode2 = this.encode();
		} catch (ASN1Exception e) {
			return false;
		}
		if (encode1.length != encode2.length) {
			return false;
		}
		for (int i = 0; i < encode1.length; i++) {
			if (encode1[i] != encode2[i]) {
				return false;
			}
		}
		return true;
	}
}
