/*
 * Collects AlgorithmIdentifier values into a SET OF whose type is taken from the registered
 * SignedData.digestAlgorithms type. add stores each identifier's ASN.1 object, and get builds an
 * AlgorithmIdentifier around the element at an index.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * The digestAlgorithms of a SignedData: a SET OF AlgorithmIdentifier, kept in the order added.
 */
public final class AlgorithmIdentifiers {
	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("SignedData.digestAlgorithms");
	private SetOf set;

	public AlgorithmIdentifiers() {
		set = new SetOf(type, true);
	}

	public void add(AlgorithmIdentifier algo) throws PkiException {
		set.add(algo.getASN1Object());
	}

	public int size() {
		return set.size();
	}

	public AlgorithmIdentifier get(int index) throws PkiException {
		// Each call makes a new wrapper over the stored element; valid indexes run from 0 to
		// size() - 1.
		return new AlgorithmIdentifier((Sequence) set.get(index));
	}

	public SetOf getASN1Object() {
		return set;
	}
}
