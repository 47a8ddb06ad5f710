/*
 * Holds a SubjectPublicKeyInfo as an ASN.1 Sequence with the algorithm identifier at index 0 and
 * the key bit string at index 1. It is built from parts, from a type-checked Sequence, or by
 * decoding bytes. getPublicKey reads the algorithm identifier and chooses a concrete key class
 * from it.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class SubjectPublicKeyInfo {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SubjectPublicKeyInfo");
	private Sequence seq;

	public SubjectPublicKeyInfo(final AlgorithmIdentifier algo, final ASN1Object subjectPublicKey) throws PkiException {
		this.seq = new Sequence(SubjectPublicKeyInfo.type);
		this.seq.add(algo.getASN1Object());
		// The key object is encoded and then wrapped in a BitString, whereas the other constructor
		// takes a BitString as is.
		this.seq.add(new BitString(0, subjectPublicKey.encode()));
	}

	public SubjectPublicKeyInfo(final AlgorithmIdentifier algo, final BitString subjectPublicKey) throws PkiException {
		this.seq = new Sequence(SubjectPublicKeyInfo.type);
		this.seq.add(algo.getASN1Object());
		this.seq.add(subjectPublicKey);
	}

	public SubjectPublicKeyInfo(final Sequence asn1) throws PkiException {
		if (!SubjectPublicKeyInfo.type.match(asn1)) {
			throw new PkiException("not SubjectPublicKeyInfo");
		}

		this.seq = asn1;
	}

	public static SubjectPublicKeyInfo decode(final byte[] encode) throws PkiException {
		return new SubjectPublicKeyInfo(encode);
	}

	public SubjectPublicKeyInfo(final byte[] encode) throws PkiException {
		Sequence s = (Sequence) ASN1Object.decode(encode, SubjectPublicKeyInfo.type);

		// decode can return null, and that case is turned into an exception here.
		if (s == null) {
			throw new PkiException("bad SubjectPublicKeyInfo encode");
		}

		this.seq = s;
	}

	/**
	 * Both getters rely on the algorithm being at index 0 and the key at index 1, the layout that
	 * every constructor either builds or checks against the type.
	 */
	public AlgorithmIdentifier getAlgorithm() throws PkiException {
		return new AlgorithmIdentifier((Sequence) this.seq.get(0));
	}

	public BitString getSubjectPublicKey() throws PkiException {
		return (BitString) this.seq.get(1);
	}

	public PublicKey getPublicKey() throws PkiException {
		AlgorithmIdentifier ai = this.getAlgorithm();

		String oid = ai.getOid();

		// Three identifiers select RSAPublicKey and three select ECCPublicKey. DSAPublicKey is
		// chosen only when its identifier comes with parameters, so that identifier without
		// parameters falls through to UnknownPublicKey. Any unmatched identifier also gives
		// UnknownPublicKey rather than an exception.
		if (oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.7") || oid.equals("1.2.840.113549.1.1.10")) {
			return new RSAPublicKey(this);
		} else if (oid.equals("1.2.840.10045.2.1") || oid.equals("1.3.132.1.12") || oid.equals("1.3.132.1.13")) {
			return new ECCPublicKey(this);
		} else if (oid.equals("1.2.840.10040.4.1") && ai.hasParam()) {
			return new DSAPublicKey(this);

		} else {
			return new UnknownPublicKey(this);
		}
	}

	public Sequence getASN1Object() throws PkiException {
		return this.seq;
	}

	public static SequenceType getASN1Type() {
		return SubjectPublicKeyInfo.type;
	}
}
