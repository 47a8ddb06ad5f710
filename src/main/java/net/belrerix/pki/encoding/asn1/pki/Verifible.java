package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Verification of a signature by the signature algorithm an AlgorithmIdentifier names.
 */
public interface Verifible {

	/**
	 * @return false when the signature does not match.
	 * @throws PkiException the algorithm or key is not supported.
	 */
	boolean verify(PublicKey pubkey, AlgorithmIdentifier signAlgo, byte[] data, int offset, int length, byte[] signature) throws PkiException;
}
