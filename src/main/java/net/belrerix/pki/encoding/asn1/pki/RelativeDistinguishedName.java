/*
 * Represents a RelativeDistinguishedName as a list of AttributeTypeAndValue entries, built either
 * from a decoded SET OF or from single entries. An instance built from a SetOf keeps that SetOf
 * and returns it from getASN1Object. Otherwise getASN1Object assembles a new SetOf from the list
 * on each call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

public final class RelativeDistinguishedName {
	private ArrayList<AttributeTypeAndValue> list;
	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("RelativeDistinguishedName");
	private SetOf rdn;

	public RelativeDistinguishedName(SetOf rdn) throws PkiException {
		this.list = new ArrayList<AttributeTypeAndValue>();

		// The type check runs before each element is cast to Sequence.
		if (!RelativeDistinguishedName.type.match(rdn)) {
			throw new PkiException("not RelativeDistinguishedName");
		}

		int count = rdn.size();

		for (int i = 0; i < count; i++) {
			ASN1Object o = rdn.get(i);
			this.add(new AttributeTypeAndValue((Sequence) o));
		}
		this.rdn = rdn;
	}

	public RelativeDistinguishedName(AttributeTypeAndValue atav) {
		this.list = new ArrayList<AttributeTypeAndValue>();
		this.list.add(atav);
	}

	public static RelativeDistinguishedName decode(final byte[] encode) throws PkiException {
		final SetOf rdn = (SetOf) ASN1Object.decode(encode, RelativeDistinguishedName.type);
		return new RelativeDistinguishedName(rdn);
	}

	public void add(AttributeTypeAndValue atav) {
		this.list.add(atav);
	}

	public int size() {
		return this.list.size();
	}

	public AttributeTypeAndValue get(int index) {
		return this.list.get(index);
	}

	public SetOf getASN1Object() throws PkiException {
		// A decoded instance returns its original SetOf even after add, so entries added later are
		// not part of it.
		if (this.rdn != null) {
			return this.rdn;
		}

		SetOf ret = new SetOf(RelativeDistinguishedName.type);

		int count = this.size();

		for (int i = 0; i < count; i++) {
			ret.add(this.get(i).getASN1Object());
		}

		return ret;
	}

	public static SetOfType getASN1Type() {
		return RelativeDistinguishedName.type;
	}
}
