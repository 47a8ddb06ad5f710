package net.belrerix.pki;

import java.util.List;

/**
 * Signs hashes on whichever of the given devices holds the key pair of the given certificate,
 * trying them in list order.
 */
final class SignFromDeviceList implements ISignHash {
	private final List<GeneralDevice> devices;

	SignFromDeviceList(List<GeneralDevice> devices) {
		this.devices = devices;
	}

	@Override
	public byte[] sign(Certificate cert, int algo, Object param, byte[] hash) throws PkiException {
		for (GeneralDevice device : devices) {
			try {
				// Only probes for the key pair; the name is unused, and NonExistentException means
				// trying the next device.
				device.getKeyPairName(cert);
			} catch (NonExistentException e) {
				continue;
			}
			ISignHash signHashObj = device.getSignHashObject();
			try {
				// Any failure here ends the search: a device that holds the key pair but fails to
				// sign is not followed by another.
				return signHashObj.sign(cert, algo, param, hash);
			} finally {
				if (signHashObj instanceof Freeable) {
					((Freeable) signHashObj).free();
				}
			}
		}
		throw new NonExistentException("no device holds the keypair of the cert");
	}
}
