package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * AlgorithmIdentifier of RFC 5280: an algorithm OID and its optional parameters.
 */
public final class AlgorithmIdentifier {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("AlgorithmIdentifier");
	private Sequence seq;

	public AlgorithmIdentifier(Sequence seq) throws PkiException {
		// Checked once here, so getOid can cast the algorithm component without checking.
		if (!type.match(seq)) {
			throw new PkiException("not AlgorithmIdentifier");
		}
		this.seq = seq;
	}

	/**
	 * @param param the parameters, or null to leave them absent.
	 */
	private AlgorithmIdentifier(String oid, ASN1Object param) throws PkiException {
		this.seq = new Sequence(type);
		this.seq.add(new ObjectIdentifier(oid));
		// Null leaves the parameters out. This encodes differently from NULL parameters, which add
		// the two octets 05 00.
		if (param != null) {
			this.seq.add(param);
		}
	}

	/**
	 * An identifier without parameters.
	 */
	public static AlgorithmIdentifier CreateAlgorithmIdentifier(String oid) throws PkiException {
		return new AlgorithmIdentifier(oid, null);
	}

	/**
	 * An identifier whose parameters are NULL.
	 */
	public static AlgorithmIdentifier CreateAlgorithmIdentifierNullParam(String oid) throws PkiException {
		return new AlgorithmIdentifier(oid, Null.getInstance());
	}

	/**
	 * id-ecPublicKey with the curve OID as its parameters.
	 */
	public static AlgorithmIdentifier CreateECCPublicKeyAlgorithmIdentifier(String curve) throws PkiException {
		// id-ecPublicKey, with the named curve's OID as its parameters.
		return new AlgorithmIdentifier("1.2.840.10045.2.1", new ObjectIdentifier(curve));
	}

	public String getOid() {
		return ((ObjectIdentifier) seq.get("algorithm")).getString();
	}

	public boolean hasParam() {
		// This is false only when the parameters are absent; NULL parameters count as present.
		return seq.get("parameters") != null;
	}

	/**
	 * The parameters as decoded (an Unknown until read with to()), or null when absent.
	 */
	public ASN1Object getParam() {
		return seq.get("parameters");
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
