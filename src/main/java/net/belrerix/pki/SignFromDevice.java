package net.belrerix.pki;

/**
 * Signs hashes with the key pair of one Device that matches the given certificate. It holds its
 * own copy of the device until free().
 */
final class SignFromDevice implements ISignHash, Freeable {
	private Device device;

	SignFromDevice(Device device) throws PkiException {
		// Its own copy, so the caller may free the Device it passed in.
		this.device = device.dup();
	}

	@Override
	public byte[] sign(Certificate cert, int algo, Object param, byte[] hash) throws PkiException {
		try {
			// The user password is checked before every signature; any failure leaves as a
			// PkiException.
			device.forceVerifyUserPwd("sign");
		} catch (Exception e) {
			throw new PkiException(e.getMessage(), e);
		}
		Signature signature = device.getSignatureObjectForSign(cert, algo, param);
		try {
			return signature.signHash(hash);
		} finally {
			signature.free();
		}
	}

	@Override
	public void free() {
		if (device != null) {
			device.free();
			device = null;
		}
	}
}
