/*
 * Holds an Attribute Sequence, either one checked against the registered Attribute type or one
 * built from an OID and a single value. Both static types are looked up in ASN1TypeManager when
 * the class loads. getValue casts the values component to SetOf, and that cast holds for either
 * source.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

/**
 * Attribute of X.501: a type OID and a SET OF values.
 */
public final class Attribute {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("Attribute");
	private static final SetOfType valuesType = (SetOfType) ASN1TypeManager.getInstance().get("Attribute.values");
	private Sequence seq;

	public Attribute(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not Attribute");
		}
		this.seq = seq;
	}

	/**
	 * An attribute with one value.
	 */
	public Attribute(String oid, ASN1Object value) throws PkiException {
		// The set gets its one value before the Sequence exists. The components are then added in
		// declaration order: first the type OID, then the values.
		SetOf values = new SetOf(valuesType);
		values.add(value);
		this.seq = new Sequence(type);
		this.seq.add(new ObjectIdentifier(oid));
		this.seq.add(values);
	}

	public String getType() {
		return ((ObjectIdentifier) seq.get("type")).getString();
	}

	/**
	 * The values, each as decoded (an Unknown until read with to()).
	 */
	public SetOf getValue() {
		return (SetOf) seq.get("values");
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
