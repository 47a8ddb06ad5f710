package net.belrerix.pki;

/**
 * Parameters of RSA-OAEP encryption (KeyPair.RSA_OAEP_ENC): the hash, the hash of the MGF1 mask
 * function (both Hash constants) and the label, null for none.
 */
public final class RSAOAEPParam {
	private final int hashAlgo;
	private final int mgfAlgo;
	private final byte[] label;

	public RSAOAEPParam(int hashAlgo, int mgfAlgo, byte[] label) {
		this.hashAlgo = hashAlgo;
		this.mgfAlgo = mgfAlgo;
		this.label = label;
	}

	public int getHashAlgo() {
		return hashAlgo;
	}

	public int getMGFAlgo() {
		return mgfAlgo;
	}

	/**
	 * The array is returned as held, not copied; null means no label.
	 */
	public byte[] getLabel() {
		return label;
	}
}
