package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;

/**
 * OtherHash of CAdES (RFC 5126): a bare SHA-1 hash (sha1Hash), or an OtherHashAlgAndValue naming
 * its algorithm.
 */
public final class OtherHash {
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("OtherHash");
	private static final SequenceType algAndValueType = (SequenceType) ASN1TypeManager.getInstance().get("OtherHashAlgAndValue");
	private static final String SHA1_OID = "1.3.14.3.2.26";
	private ASN1Object value;

	/**
	 * Accepts only the bare sha1Hash or an OtherHashAlgAndValue.
	 */
	public OtherHash(ASN1Object value) throws PkiException {
		if (!type.match(value)) {
			throw new PkiException("not OtherHash");
		}
		this.value = value;
	}

	/**
	 * The hash of data; a SHA-1 hash goes in as sha1Hash, any other with its algorithm.
	 */
	public OtherHash(AlgorithmIdentifier hashAlgo, Hashable hasher, byte[] data) throws PkiException {
		OctetString hash = new OctetString(hasher.hash(hashAlgo, data, 0, data.length));
		// SHA-1 uses the bare sha1Hash alternative, so the algorithm is implied and not written.
		if (hashAlgo.getOid().equals(SHA1_OID)) {
			value = hash;
		} else {
			Sequence seq = new Sequence(algAndValueType);
			seq.add(hashAlgo.getASN1Object());
			seq.add(hash);
			value = seq;
		}
	}

	/**
	 * True when the hash is that of data, made with the hash's own algorithm.
	 */
	public boolean match(Hashable hasher, byte[] data) throws PkiException {
		AlgorithmIdentifier hashAlgo;
		OctetString hash;
		// A bare OctetString is the sha1Hash alternative, so SHA-1 is assumed for it.
		if (value instanceof OctetString) {
			hashAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifier(SHA1_OID);
			hash = (OctetString) value;
		} else {
			Sequence seq = (Sequence) value;
			hashAlgo = new AlgorithmIdentifier((Sequence) seq.get("hashAlgorithm"));
			hash = (OctetString) seq.get("hashValue");
		}
		// The hash is recomputed over all of data with that algorithm and compared byte for byte.
		return Arrays.equals(hash.getValue(), hasher.hash(hashAlgo, data, 0, data.length));
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
