/*
 * Holds a PolicyQualifierInfo SEQUENCE and refuses at construction any sequence that does not
 * match the registered type. It gives back only the raw sequence, so the qualifier OID and its
 * value are read from that sequence.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * PolicyQualifierInfo of RFC 5280: a qualifier OID (such as id-qt-cps) and its value.
 */
public final class PolicyQualifierInfo {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PolicyQualifierInfo");
	private Sequence seq;

	public PolicyQualifierInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not PolicyQualifierInfo");
		}
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
