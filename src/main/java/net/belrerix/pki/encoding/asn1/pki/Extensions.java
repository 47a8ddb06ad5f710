/*
 * Holds a list of extensions, either a decoded SequenceOf checked against the Extensions type or
 * an empty one built up with add, and finds entries by index or by OID.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * Extensions of RFC 5280: a SEQUENCE OF Extension, at least one when encoded.
 */
public final class Extensions {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("Extensions");
	private SequenceOf seqOf;

	public Extensions(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf)) {
			throw new PkiException("not Extensions");
		}
		this.seqOf = seqOf;
	}

	public Extensions() {
		// Starts with no items; add appends the Sequence behind each Extension.
		this.seqOf = new SequenceOf(type);
	}

	public void add(Extension ext) throws PkiException {
		seqOf.add(ext.getASN1Object());
	}

	public int size() {
		return seqOf.size();
	}

	public Extension get(int index) throws PkiException {
		// A fresh Extension wrapper is built, and its type check run, on every call.
		return new Extension((Sequence) seqOf.get(index));
	}

	/**
	 * The first extension with that OID, or null.
	 */
	public Extension get(String oid) throws PkiException {
		// Scans in order, wrapping each item until its OID matches; an empty list returns null at
		// once.
		for (int i = 0; i < seqOf.size(); i++) {
			Extension ext = get(i);
			if (ext.getOid().equals(oid)) {
				return ext;
			}
		}
		return null;
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
