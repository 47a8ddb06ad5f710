package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * A message digest fed piece by piece: update() any number of times, then doFinal() for the
 * hash value.
 */
public interface IHash {
	/**
	 * Reads only data[offset] to data[offset + len - 1].
	 */
	void update(byte[] data, int offset, int len) throws PkiException;

	byte[] doFinal() throws PkiException;
}
