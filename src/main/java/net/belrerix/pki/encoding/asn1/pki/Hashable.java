package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Hashing with the algorithm an AlgorithmIdentifier names, at once or in steps (init, update,
 * digest).
 */
public interface Hashable {

	byte[] hash(AlgorithmIdentifier hashAlgo, byte[] data, int offset, int length) throws PkiException;

	void init(AlgorithmIdentifier hashAlgo) throws PkiException;

	/**
	 * Hashes data from offset for length bytes into the stream begun by init.
	 */
	void update(byte[] data, int offset, int length) throws PkiException;

	/**
	 * Ends the stream; another stream needs init again.
	 */
	byte[] digest() throws PkiException;
}
