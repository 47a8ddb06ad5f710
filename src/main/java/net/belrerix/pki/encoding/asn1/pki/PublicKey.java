package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * A subject public key, of the kind {@link SubjectPublicKeyInfo#getPublicKey()} recognises by its
 * algorithm OID.
 */
public abstract class PublicKey {

	/**
	 * JCEVerifier encodes this to hand the key to a java.security key factory.
	 */
	public abstract SubjectPublicKeyInfo toSubjectPublicKeyInfo() throws PkiException;
}
