package net.belrerix.pki.encoding.asn1.pki;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * One revoked certificate of a CRL: its serial number, revocation date and entry extensions.
 */
public final class CRLEntry {
	/**
	 * The type is looked up once, when the class loads; every constructor call matches against it.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CRLEntry");
	private Sequence seq;

	public CRLEntry(Sequence seq) throws PkiException {
		// Once the match passes, the getters can cast userCertificate to an INTEGER and find
		// revocationDate present.
		if (!type.match(seq)) {
			throw new PkiException("not CRLEntry");
		}
		this.seq = seq;
	}

	/**
	 * The INTEGER content octets as encoded, sign octet included, in the form
	 * {@link X509Certificate#getSerialNumber()} gives.
	 */
	public byte[] getSerialNumber() {
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get("userCertificate")).getContentEncode();
	}

	public Date getRevocationDate() throws PkiException {
		return new Time(seq.get("revocationDate")).getTime();
	}

	/**
	 * The entry extensions, or null when there are none.
	 */
	public Extensions getExtensions() throws PkiException {
		// crlEntryExtensions is OPTIONAL, so seq.get gives null when the entry has none.
		SequenceOf exts = (SequenceOf) seq.get("crlEntryExtensions");
		return exts == null ? null : new Extensions(exts);
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
