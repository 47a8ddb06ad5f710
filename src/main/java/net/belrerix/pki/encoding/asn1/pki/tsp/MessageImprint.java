/*
 * Wraps a MessageImprint Sequence that is either checked against the registered type or built from
 * an algorithm and a hash. The getters read its two fields by name and create new wrappers on each
 * call.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * MessageImprint of RFC 3161: the hash algorithm and the hash of the stamped data.
 */
public final class MessageImprint {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("MessageImprint");
	private Sequence seq;

	public MessageImprint(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not MessageImprint");
		}
		this.seq = seq;
	}

	public MessageImprint(AlgorithmIdentifier hashAlgorithm, byte[] hashedMessage) throws PkiException {
		seq = new Sequence(type);
		// Components are added in the type's order: the algorithm first, then the hash as an OCTET
		// STRING.
		seq.add(hashAlgorithm.getASN1Object());
		seq.add(new OctetString(hashedMessage));
	}

	public AlgorithmIdentifier getHashAlgorithm() throws PkiException {
		// A new AlgorithmIdentifier over the held sub-sequence; HttpGetTimeStamp compares only its
		// OID.
		return new AlgorithmIdentifier((Sequence) seq.get("hashAlgorithm"));
	}

	public byte[] getHashedMessage() {
		return ((OctetString) seq.get("hashedMessage")).getValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
