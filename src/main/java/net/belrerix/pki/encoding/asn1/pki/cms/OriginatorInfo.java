/*
 * Holds an OriginatorInfo SEQUENCE parsed elsewhere and refuses at construction any sequence that
 * does not match the registered type. The type is looked up once, when the class loads, and the
 * sequence is handed back unchanged.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * OriginatorInfo of an EnvelopedData (RFC 5652): the originator's certificates and CRLs.
 */
public final class OriginatorInfo {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("OriginatorInfo");
	private Sequence seq;

	public OriginatorInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not OriginatorInfo");
		}
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
