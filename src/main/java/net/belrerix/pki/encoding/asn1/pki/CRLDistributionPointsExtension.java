/*
 * Holds a decoded SEQUENCE OF DistributionPoint. decode parses the bytes against the registered
 * type and fails with an exception instead of returning a partial value.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * The cRLDistributionPoints extension (2.5.29.31), and freshestCRL (2.5.29.46) of the same
 * syntax: a SEQUENCE OF DistributionPoint.
 */
public final class CRLDistributionPointsExtension extends ExtensionObject {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("CRLDistributionPoints");
	private SequenceOf seqOf;

	private CRLDistributionPointsExtension(byte[] encode) throws PkiException {
		seqOf = (SequenceOf) ASN1Object.decode(encode, type);
	}

	public static CRLDistributionPointsExtension decode(byte[] encode) throws PkiException {
		return new CRLDistributionPointsExtension(encode);
	}

	public int size() {
		return seqOf.size();
	}

	/**
	 * Wraps the item in a new DistributionPoint on each call; an index outside [0, size()) throws
	 * IndexOutOfBoundsException from the underlying list.
	 */
	public DistributionPoint get(int index) throws PkiException {
		return new DistributionPoint((Sequence) seqOf.get(index));
	}

	@Override
	public ASN1Object getASN1Object() {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
