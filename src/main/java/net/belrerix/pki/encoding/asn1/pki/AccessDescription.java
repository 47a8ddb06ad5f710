/*
 * Wraps an AccessDescription Sequence that the constructor has checked against the type registered
 * in ASN1TypeManager, and reads its components by name. Because a non-matching Sequence is refused
 * with PkiException, accessMethod can be cast to ObjectIdentifier without a further check.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * AccessDescription of RFC 5280: an access method OID (such as id-ad-ocsp 1.3.6.1.5.5.7.48.1 or
 * id-ad-caIssuers 1.3.6.1.5.5.7.48.2) and where to reach it.
 */
public final class AccessDescription {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("AccessDescription");
	private Sequence seq;

	public AccessDescription(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not AccessDescription");
		}
		this.seq = seq;
	}

	public String getAccessMethod() {
		return ((ObjectIdentifier) seq.get("accessMethod")).getString();
	}

	/**
	 * Builds a new GeneralName from the component on every call; it is not cached.
	 */
	public GeneralName getAccessLocation() throws PkiException {
		return new GeneralName(seq.get("accessLocation"));
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
