package net.belrerix.pki;

/**
 * Where revocation facts came from: type 1 is a CRL, type 2 an OCSP basic response, with its
 * encoding.
 */
public final class RevokeInfoSource {
	private int type;
	private byte[] data;

	public RevokeInfoSource(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		// The CRL or OCSP basic response encoding, as type says, returned uncopied.
		return data;
	}
}
