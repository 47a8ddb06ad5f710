package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * A source of random numbers, handed in by the caller and passed on to a time-stamp request.
 */
public interface SecureRandomGenerator {

	byte[] generateRandom(int length) throws PkiException;
}
