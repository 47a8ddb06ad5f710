package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * DSA public key of RFC 3279: the subjectPublicKey holds the INTEGER y, the algorithm parameters
 * Dss-Parms { p, q, g }. A certificate may leave the parameters out and inherit its issuer's.
 */
public final class DSAPublicKey extends PublicKey {
	private static final SequenceType paramsType = (SequenceType) ASN1TypeManager.getInstance().get("Dss-Parms");
	private SubjectPublicKeyInfo pubkey;

	/**
	 * @throws PkiException the key has no parameters, or they or y are not well formed.
	 */
	public DSAPublicKey(SubjectPublicKeyInfo pubkey) throws PkiException {
		AlgorithmIdentifier algo = pubkey.getAlgorithm();
		// A key without parameters must go through the two-argument constructor. So every
		// DSAPublicKey carries parameters, and the issuer key used there always has some.
		if (!algo.hasParam()) {
			throw new PkiException("dsa pubkey algo has not param");
		}
		// This only checks that the parameters parse as Dss-Parms. The result is dropped, and
		// pubkey is kept as given.
		algo.getParam().to(paramsType);
		checkY(pubkey.getSubjectPublicKey());
		this.pubkey = pubkey;
	}

	/**
	 * A key without parameters that takes those of the issuer's key; toSubjectPublicKeyInfo then
	 * carries them.
	 */
	public DSAPublicKey(SubjectPublicKeyInfo pubkey, DSAPublicKey issuerKey) throws PkiException {
		BitString y = pubkey.getSubjectPublicKey();
		// y is checked before anything is taken from the issuer key.
		checkY(y);
		// The AlgorithmIdentifier is rebuilt from this key's OID and the issuer's parameters, in
		// that order.
		Sequence algo = new Sequence(AlgorithmIdentifier.getASN1Type());
		algo.add(new ObjectIdentifier(pubkey.getAlgorithm().getOid()));
		algo.add(issuerKey.pubkey.getAlgorithm().getParam());
		this.pubkey = new SubjectPublicKeyInfo(new AlgorithmIdentifier(algo), y);
	}

	private static void checkY(BitString y) throws PkiException {
		// The BIT STRING content must be whole octets, because it is the DER encoding of the
		// INTEGER y.
		if (y.getUnusedBits() != 0) {
			throw new PkiException("dsa pubkey unusedbits(" + y.getUnusedBits() + ") is not zero");
		}
		// Parsed only to prove y is a well formed INTEGER; the value is not kept.
		ASN1Object.decode(y.getValue(), IntegerType.getInstance());
	}

	@Override
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() {
		return pubkey;
	}
}
