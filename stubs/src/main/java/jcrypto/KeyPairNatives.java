/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.KeyPair.
 */
package jcrypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.belrerix.pki.PkiException;

public final class KeyPairNatives {
	private KeyPairNatives() {
	}

	// The key pair object: its attributes, device, certificates, lookup and export.

	/** A new handle of a key pair found through a device handle, 0 (not found) for null. */
	static long handle(SoftKeyPair kp, SoftDevice.Handle via) {
		if (kp == null) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no such key pair");
			return 0;
		}
		kp.via = via;
		return Handles.put(kp);
	}

	public static void freeKeyPair(long hKeyPair) {
		Handles.free(hKeyPair, SoftKeyPair.class);
	}

	public static long dupKeyPair(long hKeyPair) {
		SoftKeyPair kp = Handles.find(hKeyPair, SoftKeyPair.class);
		if (kp == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		return Handles.put(kp);
	}

	public static int getKeyPairType(long hKeyPair) throws PkiException {
		return Handles.get(hKeyPair, SoftKeyPair.class).type;
	}

	public static byte[] getKeyPairLabel(long hKeyPair) throws PkiException {
		return Handles.get(hKeyPair, SoftKeyPair.class).label.getBytes(StandardCharsets.UTF_8);
	}

	public static int getKeyPairAlgo(long hKeyPair) throws PkiException {
		return Handles.get(hKeyPair, SoftKeyPair.class).algo;
	}

	public static int getKeyPairBits(long hKeyPair) throws PkiException {
		return SoftKeyPair.bits(Handles.get(hKeyPair, SoftKeyPair.class).keys.getPublic());
	}

	public static int getECCKeyPairCurve(long hKeyPair) {
		SoftKeyPair kp = Handles.find(hKeyPair, SoftKeyPair.class);
		if (kp == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		return kp.curve;
	}

	/** The device the key pair was made or imported on, 0 for none or a deleted one. */
	public static long getDevice(long hKeyPair) {
		SoftKeyPair kp = Handles.find(hKeyPair, SoftKeyPair.class);
		SoftDevice dev = kp == null ? null : kp.device;
		if (dev == null || SoftDevice.findDevice(0, dev.sn) != dev) {
			Handles.setLastError(kp == null ? Handles.ERR_BAD_HANDLE : Handles.ERR_NOT_FOUND);
			return 0;
		}
		return dev.newHandle(0);
	}

	/** A PublicKey handle (a java.security.PublicKey). */
	public static long getPublicKey(long hKeyPair) {
		SoftKeyPair kp = Handles.find(hKeyPair, SoftKeyPair.class);
		if (kp == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		return Handles.put(kp.keys.getPublic());
	}

	public static int getCertificateCount(long hKeyPair) {
		SoftKeyPair kp = Handles.find(hKeyPair, SoftKeyPair.class);
		if (kp == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		synchronized (kp.certificates) {
			return kp.certificates.size();
		}
	}

	/** A new Certificate handle of the same certificate object. */
	public static long getCertificate(long hKeyPair, int index) {
		SoftKeyPair kp = Handles.find(hKeyPair, SoftKeyPair.class);
		if (kp == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		synchronized (kp.certificates) {
			if (index < 0 || index >= kp.certificates.size()) {
				Handles.fail(Handles.ERR_NOT_FOUND, "no certificate " + index);
				return 0;
			}
			return Handles.put(kp.certificates.get(index));
		}
	}

	/** Checks the user password of the key pair's device when the key pair is kept there. */
	private static SoftKeyPair writable(long hKeyPair) throws PkiException {
		SoftKeyPair kp = Handles.get(hKeyPair, SoftKeyPair.class);
		SoftDevice dev = kp.device;
		PkiException e = dev != null && dev.holds(kp) ? dev.needLogin(kp.via) : null;
		if (e != null) {
			throw e;
		}
		return kp;
	}

	public static void deleteCertificate(long hKeyPair, int index) throws PkiException {
		SoftKeyPair kp = writable(hKeyPair);
		synchronized (kp.certificates) {
			if (index < 0 || index >= kp.certificates.size()) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "no certificate " + index);
			}
			kp.certificates.remove(index);
		}
	}

	/** Binds the certificate (the object of a Certificate handle) to the key pair. */
	public static void updateCertificate(long hKeyPair, long hCert) throws PkiException {
		addCertificate(writable(hKeyPair), Handles.get(hCert, Object.class));
	}

	/** Adds a certificate to a key pair's, in place of an equal one. */
	static void addCertificate(SoftKeyPair kp, Object cert) {
		synchronized (kp.certificates) {
			int i = kp.certificates.indexOf(cert);
			if (i >= 0) {
				kp.certificates.set(i, cert);
			} else {
				kp.certificates.add(cert);
			}
		}
	}

	/** Deletes the key pair from its device; open handles keep the object. */
	public static void delete(long hKeyPair) throws PkiException {
		SoftKeyPair kp = writable(hKeyPair);
		if (kp.device == null || !kp.device.remove(kp)) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the key pair is not kept on a device");
		}
	}

	/** The PKCS #8 PrivateKeyInfo, what Device.importKeyPair takes. */
	public static byte[] export(long hKeyPair) throws PkiException {
		return Handles.get(hKeyPair, SoftKeyPair.class).privateKey().getEncoded();
	}

	/**
	 * The key pair of a KeyPair type and label on the device found as Device.findDevice finds it,
	 * used through a handle opened with flag; a password given is verified there first.
	 */
	public static long findKeyPair(int deviceType, byte[] sn, int flag, byte[] pwd, int keypairType, byte[] label)
			throws PkiException {
		SoftDevice dev = SoftDevice.findDevice(deviceType, new String(sn, StandardCharsets.US_ASCII));
		if (dev == null) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no device of type " + deviceType);
			return 0;
		}
		SoftDevice.Handle h = new SoftDevice.Handle(dev, flag);
		if (pwd != null && !dev.verify(h, SoftDevice.USER_PWD, pwd)) {
			throw Handles.fail(Handles.ERR_FAIL, "wrong password or password locked");
		}
		return handle(dev.find(keypairType, SoftDevice.utf8(label)), h);
	}

	/**
	 * The key pair named by a string: the device's id (Device.getId: type#serial number) and the
	 * key pair's name (KeyPair.getName: label#E, label#S or label#K), joined by '#'.
	 */
	public static long getKeyPair(byte[] str, int flag, byte[] pwd) throws PkiException {
		String s = SoftDevice.utf8(str);
		int a = s.indexOf('#');
		int b = s.indexOf('#', a + 1);
		int c = s.lastIndexOf('#');
		int type = "ESK".indexOf(s.substring(c + 1)) + 1;
		if (a < 0 || b < 0 || c <= b || type == 0 || s.length() != c + 2) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad key pair string " + s);
		}
		int deviceType;
		try {
			deviceType = Integer.parseInt(s.substring(0, a));
		} catch (NumberFormatException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad key pair string " + s);
		}
		return findKeyPair(deviceType, s.substring(a + 1, b).getBytes(StandardCharsets.US_ASCII), flag, pwd, type,
				s.substring(b + 1, c).getBytes(StandardCharsets.UTF_8));
	}

	// Crypto with the private key: decrypt and key agreement.

	/** KEYAGREEMENT_ALGORITHM_ECDH (an enveloped data's ECDH recipient) gives the secret with the point given. */
	public static byte[] decrypt(long hKeyPair, int algo, byte[] cipher, int offset, int length)
			throws PkiException {
		SoftKeyPair keyPair = Handles.get(hKeyPair, SoftKeyPair.class);
		if (algo == PkCrypto.ECDH) {
			return PkCrypto.agree(keyPair, Arrays.copyOfRange(cipher, offset, offset + length));
		}
		return PkCrypto.crypt(false, keyPair.privateKey(), keyPair.curve, algo, null, cipher, offset, length);
	}

	public static byte[] rsaOaepDecrypt(long hKeyPair, net.belrerix.pki.RSAOAEPParam oaepParam, byte[] cipher,
			int offset, int length) throws PkiException {
		SoftKeyPair keyPair = Handles.get(hKeyPair, SoftKeyPair.class);
		return PkCrypto.crypt(false, keyPair.privateKey(), 0, PkCrypto.RSA_OAEP_ENC, oaepParam, cipher, offset,
				length);
	}

	/** The DH, ECDH or ECC CDH secret with another's public key, keyLength bytes. */
	public static byte[] keyagreement(int algo, long hKeyPair, long hPublicKey, int keyLength)
			throws PkiException {
		return PkCrypto.agree(algo, Handles.get(hKeyPair, SoftKeyPair.class),
				Handles.get(hPublicKey, java.security.PublicKey.class), keyLength);
	}
}
