/*
 * Holds one RevocationInfoChoice value: a CRL's own sequence, or an OtherRevocationInfoFormat
 * under implicit context tag [1]. A value can come from decoded ASN.1, which is checked against
 * the choice type, or be built from a CRL or another format. getCRL tells the two alternatives
 * apart by the object's class.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

/**
 * RevocationInfoChoice of RFC 5652: a CRL, or [1] another revocation format such as an OCSP
 * response.
 */
public final class RevocationInfoChoice {
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("RevocationInfoChoice");
	private ASN1Object value;

	public RevocationInfoChoice(ASN1Object value) throws PkiException {
		// Anything that fits neither alternative of the choice is rejected before it is stored.
		if (!type.match(value)) {
			throw new PkiException("not RevocationInfoChoice");
		}
		this.value = value;
	}

	public RevocationInfoChoice(X509CRL crl) {
		// The CRL's sequence is stored as it is, with no tag and no further check.
		this.value = crl.getASN1Object();
	}

	public RevocationInfoChoice(OtherRevocationInfoFormat other) throws PkiException {
		// context-specific [1], implicit
		this.value = new TaggedValue(ASN1Object.Context, 1, true, other.getASN1Object());
	}

	/**
	 * @throws PkiException the choice is not a CRL.
	 */
	public X509CRL getCRL() throws PkiException {
		// Only the CRL alternative is a bare Sequence; the [1] alternative is a TaggedValue and
		// ends up here.
		if (!(value instanceof Sequence)) {
			throw new PkiException("not CRL");
		}
		return new X509CRL((Sequence) value);
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
