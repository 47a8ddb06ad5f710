package net.belrerix.pki;

/**
 * A pooled KeyPair as its pool keeps it.
 */
final class KeyPairProxy {
	final KeyPair keypair;

	KeyPairProxy(KeyPair keypair) {
		this.keypair = keypair;
	}
}
