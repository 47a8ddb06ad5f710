/*
 * Holds an OCSPResponse as a Sequence checked against the type registered under that name. The
 * Sequence comes from a decoded Sequence, from DER bytes, or from NewBasicOCSPResponse, which
 * builds status 0 with the DER of a BasicOCSPResponse inside an OCTET STRING. Readers unwrap
 * responseBytes only when its responseType is BASIC_OID. getASN1Object hands out the held Sequence
 * itself, so derEncode reflects any change made through it.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * OCSPResponse of RFC 6960: a response status (0 successful, 1 malformedRequest, 2 internalError,
 * 3 tryLater, 5 sigRequired, 6 unauthorized) and, when successful, the response bytes, here a
 * {@link BasicOCSPResponse}.
 */
public final class OCSPResponse {
	/**
	 * Both types are looked up by name once, at class load; the casts need them registered as
	 * sequence types.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("OCSPResponse");
	private static final SequenceType bytesType = (SequenceType) ASN1TypeManager.getInstance().get("OCSPResponseBytes");
	/** id-pkix-ocsp-basic */
	static final String BASIC_OID = "1.3.6.1.5.5.7.48.1.1";
	private Sequence seq;

	public OCSPResponse(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not OCSPResponse");
		}
		this.seq = seq;
	}

	public OCSPResponse(byte[] encode) throws PkiException {
		// Decoded against type; unlike the Sequence constructor, no separate match call follows.
		seq = (Sequence) ASN1Object.decode(encode, type);
	}

	/**
	 * A successful OCSPResponse carrying basicResponse.
	 */
	public static OCSPResponse NewBasicOCSPResponse(BasicOCSPResponse basicResponse) throws PkiException {
		Sequence bytes = new Sequence(bytesType);
		bytes.add(new ObjectIdentifier(BASIC_OID));
		// The basic response is stored as its DER bytes, which getBasicOCSPResponse parses again
		// on every call.
		bytes.add(new OctetString(basicResponse.getASN1Object().encode()));
		Sequence seq = new Sequence(type);
		seq.add(new Enumerated(0));
		// The tagged type comes from the outer type's responseBytes component, so the tag written
		// is the one decoding expects.
		seq.add(new TaggedValue((TaggedType) type.get("responseBytes").type, bytes));
		return new OCSPResponse(seq);
	}

	public int getStatus() throws PkiException {
		return ((Enumerated) seq.get("responseStatus")).getValue().intValue();
	}

	/**
	 * @return null when the response carries no response bytes or bytes of another type.
	 */
	public BasicOCSPResponse getBasicOCSPResponse() throws PkiException {
		TaggedValue bytes = (TaggedValue) seq.get("responseBytes");
		if (bytes == null) {
			return null;
		}
		Sequence inner = (Sequence) bytes.getInnerValue();
		if (!((ObjectIdentifier) inner.get("responseType")).getString().equals(BASIC_OID)) {
			return null;
		}
		return new BasicOCSPResponse(((OctetString) inner.get("response")).getValue());
	}

	public byte[] derEncode() throws PkiException {
		return seq.encode();
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
