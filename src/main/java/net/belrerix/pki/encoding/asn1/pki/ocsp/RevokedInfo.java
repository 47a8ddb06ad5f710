package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.util.Date;

import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * RevokedInfo of RFC 6960: when the certificate was revoked and, optionally, why.
 */
public final class RevokedInfo {
	private Sequence seq;

	/**
	 * The sequence is taken with no type check, so the caller must pass one from a parsed
	 * response.
	 */
	RevokedInfo(Sequence seq) {
		this.seq = seq;
	}

	public Date getRevocationTime() {
		return ((GeneralizedTime) seq.get("revocationTime")).getTime();
	}

	/**
	 * @return the CRL reason code (as X509CRL names them), 0 (unspecified) when absent.
	 */
	public int getRevocationReason() {
		TaggedValue reason = (TaggedValue) seq.get("revocationReason");
		// An absent reason reads as 0, the same as one given as unspecified, so the two cannot be
		// told apart.
		if (reason == null) {
			return 0;
		}
		return ((Enumerated) reason.getInnerValue()).getValue().intValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
