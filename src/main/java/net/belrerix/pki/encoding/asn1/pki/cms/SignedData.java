package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * SignedData of RFC 5652, read from a ContentInfo (content type 1.2.840.113549.1.7.2 or the SM2
 * 1.2.156.10197.6.1.4.2.2) or bare.
 */
public final class SignedData {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SignedData");
	private static final InstanceOfType contentInfoType = (InstanceOfType) ASN1TypeManager.getInstance().get("ContentInfo");
	public static final String OID = "1.2.840.113549.1.7.2";
	private static final String SM2_OID = "1.2.156.10197.6.1.4.2.2";
	private Sequence seq;

	public SignedData(byte[] encode) throws PkiException {
		Sequence contentInfo = null;
		try {
			contentInfo = (Sequence) ASN1Object.decode(encode, contentInfoType);
		} catch (PkiException e) {
		}
		if (contentInfo != null) {
			String oid = ((ObjectIdentifier) contentInfo.get(0)).getString();
			if (!oid.equals(OID) && !oid.equals(SM2_OID)) {
				throw new PkiException("not SignedData");
			}
			seq = (Sequence) contentInfo.get("value");
		} else {
			seq = (Sequence) ASN1Object.decode(encode, type);
		}
	}

	/**
	 * @throws PkiException the SignedData carries no certificates.
	 */
	public CertificateSet getCertificates() throws PkiException {
		TaggedValue certs = (TaggedValue) seq.get("certificates");
		if (certs == null) {
			throw new PkiException("no certificates");
		}
		return new CertificateSet((SetOf) certs.getInnerValue());
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
