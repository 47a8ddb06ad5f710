package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Symmetric encryption and decryption by the algorithm and parameters an AlgorithmIdentifier
 * names, handed in by the caller.
 */
public interface SymEncrypter {

	/**
	 * isEncrypt picks the direction; the key and the algorithm's parameters, such as an IV, fix
	 * the cipher.
	 */
	byte[] cipher(boolean isEncrypt, byte[] key, AlgorithmIdentifier algo, byte[] data, int offset, int length) throws PkiException;
}
