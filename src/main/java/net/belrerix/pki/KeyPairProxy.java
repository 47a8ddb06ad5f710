package net.belrerix.pki;

/**
 * A pooled KeyPair as its pool keeps it, with the KeyPair.getKeyPair arguments it was opened with.
 */
final class KeyPairProxy {
	final KeyPair keypair;
	final String str;
	final int flag;
	/**
	 * Kept as given, null included, for the pool to match passwords on.
	 */
	final String pwd;

	KeyPairProxy(KeyPair keypair, String str, int flag, String pwd) {
		this.keypair = keypair;
		this.str = str;
		this.flag = flag;
		this.pwd = pwd;
	}
}
