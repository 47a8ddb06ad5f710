/*
 * Wraps a SEQUENCE OF CRLEntry that the constructor has checked against the registered type,
 * refusing any other value with PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * The revokedCertificates of a CRL: a SEQUENCE OF CRLEntry.
 */
public final class CRLEntries {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("CRLEntries");
	private SequenceOf seqOf;

	public CRLEntries(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf)) {
			throw new PkiException("not CRLEntries");
		}
		this.seqOf = seqOf;
	}

	public int size() {
		return seqOf.size();
	}

	/**
	 * Builds a new CRLEntry on each call; an out-of-range index throws IndexOutOfBoundsException.
	 */
	public CRLEntry get(int index) throws PkiException {
		return new CRLEntry((Sequence) seqOf.get(index));
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
