package net.belrerix.pki.encoding.asn1.pki;

/**
 * A public key of an algorithm not recognised, or a DSA key without its domain parameters; kept
 * as its SubjectPublicKeyInfo.
 */
public final class UnknownPublicKey extends PublicKey {
	private SubjectPublicKeyInfo pubkey;

	/**
	 * Kept unparsed; JCEVerifier can still pass it whole to a provider that knows the algorithm.
	 */
	public UnknownPublicKey(SubjectPublicKeyInfo pubkey) {
		this.pubkey = pubkey;
	}

	@Override
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() {
		return pubkey;
	}
}
