package net.belrerix.pki;

/**
 * Parameters of an RSA-PSS signature (Signature.RSA_PSS): the hash, the hash of the MGF1 mask
 * function (both Hash constants) and the salt length in bytes.
 */
public final class RSAPSSParam {
	private final int hashAlgo;
	private final int mgfAlgo;
	private final int saltLen;

	/**
	 * Nothing is checked here; the fields are final, so one object can serve many signatures.
	 */
	public RSAPSSParam(int hashAlgo, int mgfAlgo, int saltLen) {
		this.hashAlgo = hashAlgo;
		this.mgfAlgo = mgfAlgo;
		this.saltLen = saltLen;
	}

	public int getHashAlgo() {
		return hashAlgo;
	}

	public int getMGFAlgo() {
		return mgfAlgo;
	}

	public int getSaltLen() {
		return saltLen;
	}
}
