package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Decryption with a private key (of a key transport's encrypted key), handed in by the caller.
 */
public interface PrivateKeyDecrypter {

	/**
	 * Returns the decrypted key from data[offset, offset + length).
	 */
	byte[] decrypt(AlgorithmIdentifier keyEncryptionAlgo, byte[] data, int offset, int length) throws PkiException;
}
