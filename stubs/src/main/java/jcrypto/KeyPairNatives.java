/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.KeyPair.
 */
package jcrypto;

public final class KeyPairNatives {
	private KeyPairNatives() {
	}

	// The key pair object: its attributes, device, certificates, lookup and export.

	// Crypto with the private key: decrypt and key agreement.
}
