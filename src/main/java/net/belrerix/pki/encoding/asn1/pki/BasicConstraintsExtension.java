/*
 * Reads and builds the basicConstraints value, a Sequence of an optional cA flag and an optional
 * pathLenConstraint. decode parses bytes against the registered type; the public constructor
 * assembles one from a flag and a number. For example, (true, 0) yields cA TRUE with
 * pathLenConstraint 0, while (false, -1) yields an empty Sequence.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Boolean;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * The basicConstraints extension (2.5.29.19) of RFC 5280.
 */
public final class BasicConstraintsExtension extends ExtensionObject {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("BasicConstraints");
	private Sequence seq;

	private BasicConstraintsExtension(byte[] encode) throws PkiException {
		seq = (Sequence) ASN1Object.decode(encode, type);
	}

	public static BasicConstraintsExtension decode(byte[] encode) throws PkiException {
		return new BasicConstraintsExtension(encode);
	}

	/**
	 * @param pathLenConstraint -1 to leave it out.
	 */
	public BasicConstraintsExtension(boolean isCA, int pathLenConstraint) throws PkiException {
		seq = new Sequence(type);
		// A false flag is left out rather than written as FALSE; isCA reads an absent cA as false.
		if (isCA) {
			seq.add(Boolean.True);
		}
		// Any negative number, not only -1, leaves the component out.
		if (pathLenConstraint >= 0) {
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(pathLenConstraint));
		}
	}

	public boolean isCA() {
		Boolean cA = (Boolean) seq.get("cA");
		// Absent is read as false.
		return cA != null && cA.getValue();
	}

	/**
	 * @return the constraint, or -1 when it is absent.
	 */
	public int getPathLenConstraint() throws PkiException {
		net.belrerix.pki.encoding.asn1.Integer len = (net.belrerix.pki.encoding.asn1.Integer) seq.get("pathLenConstraint");
		if (len == null) {
			return -1;
		}
		return len.getIntegerValue();
	}

	@Override
	public ASN1Object getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
