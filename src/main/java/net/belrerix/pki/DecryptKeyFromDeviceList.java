package net.belrerix.pki;

import java.util.List;

/**
 * Decrypts content keys on whichever of the given devices holds the recipient's key pair, trying
 * them in list order. It keeps a copy of the certificate last used until free().
 */
final class DecryptKeyFromDeviceList implements IEnvelopedDataDecryptKey, Freeable {
	private final List<GeneralDevice> devices;
	private Certificate decryptCert = null;

	/**
	 * The list is kept, not copied, and devices are tried in its order.
	 */
	DecryptKeyFromDeviceList(List<GeneralDevice> devices) {
		this.devices = devices;
	}

	@Override
	public byte[] decryptKey(int ridType, byte[] ridEncode, int algo, Object param, byte[] encryptedKey)
			throws PkiException {
		for (GeneralDevice device : devices) {
			IEnvelopedDataDecryptKey decryptKeyObj = device.getEnvelopedDataDecryptKeyObject();
			try {
				byte[] key = decryptKeyObj.decryptKey(ridType, ridEncode, algo, param, encryptedKey);
				if (decryptCert != null) {
					decryptCert.free();
				}
				// Taken before the finally frees decryptKeyObj; it is a caller-owned copy, so it
				// outlives that object.
				decryptCert = decryptKeyObj.getDecryptCertificate();
				return key;
			} catch (NonExistentException e) {
				continue;
			} finally {
				if (decryptKeyObj instanceof Freeable) {
					((Freeable) decryptKeyObj).free();
				}
			}
		}
		throw new NonExistentException("no device holds the keypair of the recipient");
	}

	@Override
	public Certificate getDecryptCertificate() throws PkiException {
		return decryptCert == null ? null : decryptCert.dup();
	}

	@Override
	public void free() {
		if (decryptCert != null) {
			decryptCert.free();
			decryptCert = null;
		}
	}
}
