package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Signing with a private key, handed in by the caller.
 */
public interface Signable {

	/**
	 * @return the signature value, as it goes into the BIT STRING or OCTET STRING of the signed
	 *         structure (for ECDSA and DSA the DER of SEQUENCE { r, s }).
	 */
	byte[] sign(AlgorithmIdentifier signAlgo, byte[] data, int offset, int length) throws PkiException;
}
