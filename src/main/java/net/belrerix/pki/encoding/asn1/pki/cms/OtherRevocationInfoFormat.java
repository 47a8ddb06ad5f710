/*
 * Builds the OtherRevocationInfoFormat sequence that pairs the OCSP response format OID with an
 * OCSPResponse's ASN.1 object. The constructor is private, so NewOCSPResponse is the only way to
 * make one.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;

/**
 * OtherRevocationInfoFormat of RFC 5652: a format OID and the revocation information in it.
 */
public final class OtherRevocationInfoFormat {
	private static final ASN1Type type = ASN1TypeManager.getInstance().get("OtherRevocationInfoFormat");
	/**
	 * id-ri-ocsp-response of RFC 5940: the information is an OCSPResponse.
	 */
	public static final String OCSP_RESPONSE_OID = "1.3.6.1.5.5.7.16.2";
	private Sequence seq;

	private OtherRevocationInfoFormat(Sequence seq) {
		this.seq = seq;
	}

	public static OtherRevocationInfoFormat NewOCSPResponse(OCSPResponse ocsp) throws PkiException {
		Sequence seq = new Sequence(type);
		// The format OID must come before the information, in the field order of the type.
		seq.add(new ObjectIdentifier(OCSP_RESPONSE_OID));
		// The OCSPResponse is put in as it stands, not re-encoded.
		seq.add(ocsp.getASN1Object());
		return new OtherRevocationInfoFormat(seq);
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
