package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * TSTInfo of RFC 3161: the content of a time-stamp token.
 */
public final class TSTInfo {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("TSTInfo");
	/**
	 * id-ct-TSTInfo, the eContentType of a time-stamp token.
	 */
	public static final String OID = "1.2.840.113549.1.9.16.1.4";
	private Sequence seq;

	/**
	 * The type check makes the casts in the getters hold.
	 */
	public TSTInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not TSTInfo");
		}
		this.seq = seq;
	}

	public MessageImprint getMessageImprint() throws PkiException {
		return new MessageImprint((Sequence) seq.get("messageImprint"));
	}

	/**
	 * genTime: the time of the stamp.
	 */
	public Date getTime() {
		return ((GeneralizedTime) seq.get("genTime")).getTime();
	}

	/**
	 * @return the nonce of the request, or null when it had none.
	 */
	public BigInteger getNonce() {
		// nonce is an optional field, so a missing one gives null instead of a cast failure.
		net.belrerix.pki.encoding.asn1.Integer nonce = (net.belrerix.pki.encoding.asn1.Integer) seq.get("nonce");
		return (nonce == null) ? null : nonce.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
