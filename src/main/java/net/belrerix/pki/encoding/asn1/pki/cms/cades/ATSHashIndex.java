package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * ATSHashIndex of ETSI TS 101 733: the hashes of the certificates, CRLs and unsigned attributes that an
 * archive-time-stamp-v3 covers, carried as an unsigned attribute of its token.
 */
public final class ATSHashIndex {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("ATSHashIndex");
	private Sequence seq;

	/**
	 * This constructor is private, so instances come only from decode, and seq was always decoded
	 * against the ATSHashIndex type.
	 */
	private ATSHashIndex(byte[] encode) throws PkiException {
		seq = (Sequence) ASN1Object.decode(encode, type);
	}

	/**
	 * Throws PkiException when the bytes do not decode as an ATSHashIndex.
	 */
	public static ATSHashIndex decode(byte[] encode) throws PkiException {
		return new ATSHashIndex(encode);
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
