package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * CertStatus of RFC 6960: type 0 good, 1 revoked (with a {@link RevokedInfo}), 2 unknown.
 */
public final class CertStatus {
	public static final int GOOD = 0;
	public static final int REVOKED = 1;
	public static final int UNKNOWN = 2;
	private TaggedValue value;

	CertStatus(TaggedValue value) {
		this.value = value;
	}

	public int getType() {
		// The status is the context tag number: [0] good, [1] revoked, [2] unknown, which matches
		// the constants.
		return value.getTagNumber();
	}

	/**
	 * @throws PkiException the status is not revoked.
	 */
	public RevokedInfo getRevoked() throws PkiException {
		if (getType() != REVOKED) {
			throw new PkiException("cert status not revoked");
		}
		// Only the revoked alternative carries a sequence.
		return new RevokedInfo((Sequence) value.getInnerValue());
	}

	public TaggedValue getASN1Object() {
		return value;
	}
}
