package net.belrerix.pki;

import java.util.List;

/**
 * Decrypts content keys with the key pair of one Device whose certificate matches the recipient.
 * It holds its own copy of the device, and of the certificate last used, until free().
 */
final class DecryptKeyFromDevice implements IEnvelopedDataDecryptKey, Freeable {
	private Device device;
	private Certificate decryptCert = null;

	DecryptKeyFromDevice(Device device) throws PkiException {
		this.device = device.dup();
	}

	@Override
	public byte[] decryptKey(int ridType, byte[] ridEncode, int algo, Object param, byte[] encryptedKey)
			throws PkiException {
		try {
			// The user password is checked before any key is used, and any failure, checked or
			// not, leaves as a PkiException.
			device.forceVerifyUserPwd("decrypt");
		} catch (Exception e) {
			throw new PkiException(e.getMessage(), e);
		}
		List<Certificate> certs = device.getCerts();
		try {
			for (Certificate cert : certs) {
				if (!cert.match(ridType, ridEncode)) {
					continue;
				}
				// A certificate that matches the recipient but has no key pair here is passed
				// over, so a later certificate may still serve.
				KeyPair keypair = device.getKeyPair(cert);
				if (keypair == null) {
					continue;
				}
				try {
					byte[] key = keypair.decrypt(algo, param, encryptedKey, 0, encryptedKey.length);
					// The old copy is replaced only after decryption succeeds, so a failed call
					// keeps the certificate of the last success.
					if (decryptCert != null) {
						decryptCert.free();
					}
					decryptCert = cert.dup();
					return key;
				} finally {
					keypair.free();
				}
			}
		} finally {
			// Every listed certificate is freed on every path, the matched one too; decryptCert is
			// its own dup().
			for (Certificate cert : certs) {
				cert.free();
			}
		}
		throw new NonExistentException("no match keypair");
	}

	@Override
	public Certificate getDecryptCertificate() throws PkiException {
		return decryptCert == null ? null : decryptCert.dup();
	}

	@Override
	public void free() {
		if (device != null) {
			device.free();
			device = null;
		}
		if (decryptCert != null) {
			decryptCert.free();
			decryptCert = null;
		}
	}
}
