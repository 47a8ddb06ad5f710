/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Device, on
 * the software device (SoftDevice). No hardware device is present: finding another type finds
 * nothing.
 */
package jcrypto;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.Device;
import net.belrerix.pki.IVerifyPwd;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class DeviceNatives {
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Device.ECC_CURVE_SM2: the SM2 cipher of an encrypted key pair. */
	private static final int SM2 = 7;
	/** Cipher.AES_ECB and SM4_ECB: the symmetric algorithms of encodeEncryptKeyPair. */
	private static final int AES_ECB = 0x02400000;
	private static final int SM4_ECB = 0x04800000;

	private DeviceNatives() {
	}

	// The device: find, handles, attributes

	public static long findDevice(int type, byte[] sn, int flag) {
		SoftDevice dev = SoftDevice.findDevice(type, new String(sn, StandardCharsets.US_ASCII));
		if (dev == null) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no device of type " + type + " and serial number " + new String(sn, StandardCharsets.US_ASCII));
			return 0;
		}
		return dev.newHandle(flag);
	}

	/** The software device (the pseudo device that holds session keys). */
	public static long getPseudoDeviceHandle() {
		return SoftDevice.SOFTWARE.newHandle(0);
	}

	public static void freeDevice(long hDevice) {
		Handles.free(hDevice, SoftDevice.Handle.class);
	}

	public static long dupDeviceHandle(long hDevice) {
		SoftDevice.Handle h = SoftDevice.handle(hDevice);
		return h == null ? 0 : h.device.newHandle(h.flag);
	}

	public static int getDeviceType(long hDevice) {
		return SoftDevice.handle(hDevice) == null ? -1 : Device.BUILDIN_SOFTWARE_DEVICE;
	}

	public static int getDeviceClass(long hDevice) {
		return SoftDevice.handle(hDevice) == null ? -1 : Device.DEVICE_CLASS_SOFTWARE;
	}

	public static byte[] getDeviceSN(long hDevice) {
		SoftDevice.Handle h = SoftDevice.handle(hDevice);
		return h == null ? null : h.device.sn.getBytes(StandardCharsets.US_ASCII);
	}

	public static byte[] getDeviceLabel(long hDevice) {
		SoftDevice.Handle h = SoftDevice.handle(hDevice);
		return h == null ? null : h.device.label.getBytes(StandardCharsets.UTF_8);
	}

	public static boolean isDeviceMustLogin(long hDevice) {
		return SoftDevice.handle(hDevice) != null;
	}

	/** Only the software device is present. */
	public static boolean isKeyInserted() {
		return true;
	}

	/** The software device is one of its type; no other type has a driver here. */
	public static boolean isMultiDevice(int type) throws PkiException {
		if (type != Device.BUILDIN_SOFTWARE_DEVICE) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "no driver for device type " + type);
		}
		return false;
	}

	public static void lockDevice(long hDevice) throws PkiException {
		SoftDevice.getHandle(hDevice).device.lock.lock();
	}

	public static void unlockDevice(long hDevice) throws PkiException {
		try {
			SoftDevice.getHandle(hDevice).device.lock.unlock();
		} catch (IllegalMonitorStateException e) {
			throw Handles.fail(Handles.ERR_FAIL, "device not locked by this thread");
		}
	}

	// Passwords

	private static SoftDevice.Handle handle(Device self) throws PkiException {
		try {
			Field f = Device.class.getDeclaredField("hDevice");
			f.setAccessible(true);
			return SoftDevice.getHandle(f.getLong(self));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean verifyPwd(Device self, int type, byte[] pwd) throws PkiException {
		SoftDevice.Handle h = handle(self);
		return h.device.verify(h, type, pwd);
	}

	public static boolean changePwd(Device self, int type, byte[] oldPwd, byte[] newPwd) throws PkiException {
		SoftDevice.Handle h = handle(self);
		return h.device.changePwd(h, type, oldPwd, newPwd);
	}

	public static boolean unlockPwd(Device self, int type, byte[] soPwd, byte[] newPwd) throws PkiException {
		return handle(self).device.unlockPwd(type, soPwd, newPwd);
	}

	public static int getPwdRetryNumber(long hDevice, int type) {
		SoftDevice.Handle h = SoftDevice.handle(hDevice);
		return h == null ? -1 : h.device.retryNumber(type);
	}

	public static int getState(long hDevice) throws PkiException {
		return SoftDevice.getHandle(hDevice).device.state();
	}

	public static void format(long hDevice, byte[] soPwd, int soPwdRetryNumber, byte[] userPwd,
			int userPwdRetryNumber) throws PkiException {
		SoftDevice.getHandle(hDevice).device.format(soPwd, soPwdRetryNumber, userPwd, userPwdRetryNumber);
	}

	public static void setVerifyPwdUIObject(long hDevice, IVerifyPwd verifyPwdObj) throws PkiException {
		SoftDevice.getHandle(hDevice).device.prompt = verifyPwdObj;
	}

	// Sub-devices

	public static long newDevice(long hDevice, int flag, byte[] subDeviceName, byte[] soPwd, int soPwdRetryNumber,
			byte[] userPwd, int userPwdRetryNumber) throws PkiException {
		SoftDevice dev = SoftDevice.getHandle(hDevice).device.newDevice(SoftDevice.utf8(subDeviceName), soPwd,
				soPwdRetryNumber, userPwd, userPwdRetryNumber);
		return dev.newHandle(flag);
	}

	public static void delete(long hDevice) throws PkiException {
		SoftDevice.getHandle(hDevice).device.delete();
	}

	// Data objects; the access mode is not kept (the user password guards them all)

	private static SoftDevice loggedIn(long hDevice) throws PkiException {
		SoftDevice.Handle h = SoftDevice.getHandle(hDevice);
		PkiException e = h.device.needLogin(h);
		if (e != null) {
			throw e;
		}
		return h.device;
	}

	public static void createData(long hDevice, int id, byte[] mode, int length) throws PkiException {
		loggedIn(hDevice).createData(id, length);
	}

	public static int getDataLength(long hDevice, int id) throws PkiException {
		return SoftDevice.getHandle(hDevice).device.data(id).length;
	}

	public static int readData(long hDevice, int id, byte[] buf, int offset, int length) throws PkiException {
		return readData(hDevice, id, offset, buf, 0, length);
	}

	public static int readData(long hDevice, int id, int dataOffset, byte[] buf, int bufOffset, int length)
			throws PkiException {
		SoftDevice dev = loggedIn(hDevice);
		synchronized (dev) {
			byte[] obj = dev.data(id);
			if (dataOffset < 0 || dataOffset > obj.length) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "offset " + dataOffset + " past data object " + id);
			}
			int n = Math.min(length, obj.length - dataOffset);
			try {
				System.arraycopy(obj, dataOffset, buf, bufOffset, n);
			} catch (IndexOutOfBoundsException e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad buffer offset or length");
			}
			return n;
		}
	}

	public static void writeData(long hDevice, int id, byte[] buf) throws PkiException {
		writeData(hDevice, id, 0, buf);
	}

	/** Writes into the data object, which keeps the length it was created with. */
	public static void writeData(long hDevice, int id, int dataOffset, byte[] buf) throws PkiException {
		SoftDevice dev = loggedIn(hDevice);
		synchronized (dev) {
			byte[] obj = dev.data(id);
			if (dataOffset < 0 || dataOffset + buf.length > obj.length) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "write past the end of data object " + id);
			}
			System.arraycopy(buf, 0, obj, dataOffset, buf.length);
		}
	}

	public static void deleteData(long hDevice, int id) throws PkiException {
		loggedIn(hDevice).deleteData(id);
	}

	// Key pairs on the device

	public static int getKeyPairCount(long hDevice) {
		SoftDevice.Handle h = SoftDevice.handle(hDevice);
		return h == null ? 0 : h.device.keyPairs().size();
	}

	public static long getKeyPair(long hDevice, int index) {
		SoftDevice.Handle h = SoftDevice.handle(hDevice);
		if (h == null) {
			return 0;
		}
		java.util.List<SoftKeyPair> list = h.device.keyPairs();
		if (index < 0 || index >= list.size()) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no key pair " + index);
			return 0;
		}
		return KeyPairNatives.handle(list.get(index), h);
	}

	public static long findKeyPair(long hDevice, int type, byte[] label) {
		SoftDevice.Handle h = SoftDevice.handle(hDevice);
		return h == null ? 0 : KeyPairNatives.handle(h.device.find(type, SoftDevice.utf8(label)), h);
	}

	/** 1024 to 4096 bits, in steps of 1024. */
	public static boolean isSupportGenerateRSAKeyPair(long hDevice, int bits) {
		return SoftDevice.handle(hDevice) != null && bits >= 1024 && bits <= 4096 && bits % 1024 == 0;
	}

	public static long generateRSAKeyPair(long hDevice, int keyBits, int type, byte[] label) throws PkiException {
		return generate(hDevice, false, 0, keyBits, type, label);
	}

	public static long generateTempRSAKeyPair(long hDevice, int keyBits, int type) throws PkiException {
		return generate(hDevice, true, 0, keyBits, type, null);
	}

	public static long generateECCKeyPair(long hDevice, int curve, boolean temp, int type, byte[] label)
			throws PkiException {
		return generate(hDevice, temp, curve, 0, type, label);
	}

	/**
	 * A new RSA (curve 0) or ECC key pair; a temporary one is not kept on the device and needs no
	 * password. 0 with the last error -9 for an unsupported size or curve.
	 */
	private static long generate(long hDevice, boolean temp, int curve, int bits, int type, byte[] label)
			throws PkiException {
		SoftDevice.Handle h = SoftDevice.getHandle(hDevice);
		if (curve == 0 ? !isSupportGenerateRSAKeyPair(hDevice, bits) : curve < 1
				|| curve >= SoftKeyPair.CURVES.length) {
			Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported RSA bits " + bits + " or curve " + curve);
			return 0;
		}
		if (!temp) {
			PkiException e = h.device.needLogin(h);
			if (e != null) {
				throw e;
			}
		}
		java.security.KeyPair keys;
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(curve == 0 ? "RSA" : "EC", Algorithms.BC);
			g.initialize(curve == 0 ? new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4)
					: new ECGenParameterSpec(SoftKeyPair.CURVES[curve]), RANDOM);
			keys = g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			Handles.fail(Handles.ERR_FAIL, "key pair generation failed: " + e.getMessage());
			return 0;
		}
		SoftKeyPair kp = new SoftKeyPair(keys, curve == 0 ? 1 : 4, curve);
		kp.type = type;
		kp.label = SoftDevice.utf8(label);
		kp.device = h.device;
		kp.via = h;
		if (!temp) {
			h.device.add(kp);
		}
		return Handles.put(kp);
	}

	/**
	 * Keeps a private key on the device: a PKCS #1 RSAPrivateKey or a PKCS #8 PrivateKeyInfo
	 * (what KeyPair.export gives).
	 */
	public static long importKeyPair(long hDevice, int type, byte[] label, byte[] keyBolb) {
		try {
			SoftDevice dev = loggedIn(hDevice);
			SoftKeyPair kp = SoftKeyPair.of(privateKeyBlob(keyBolb));
			kp.type = type;
			kp.label = SoftDevice.utf8(label);
			kp.via = SoftDevice.getHandle(hDevice);
			dev.add(kp);
			return Handles.put(kp);
		} catch (PkiException e) {
			return 0;
		}
	}

	/** The key pair of a PKCS #1 RSAPrivateKey or PKCS #8 PrivateKeyInfo. */
	static java.security.KeyPair privateKeyBlob(byte[] blob) throws PkiException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(blob));
			PrivateKey priv;
			if (seq.size() >= 9) {
				RSAPrivateKey k = RSAPrivateKey.getInstance(seq);
				priv = KeyFactory.getInstance("RSA", Algorithms.BC).generatePrivate(
						new java.security.spec.RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(), k
								.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k
								.getExponent2(), k.getCoefficient()));
			} else {
				priv = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(seq));
			}
			return SoftKeyPair.withPublic(priv);
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad key pair blob");
		} catch (GeneralSecurityException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad key pair blob: " + e.getMessage());
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad key pair blob");
		}
	}

	/** A public key from a PKCS #1 RSAPublicKey or a SubjectPublicKeyInfo. */
	public static long importPublicKey(long hDevice, byte[] keyBolb) {
		if (SoftDevice.handle(hDevice) == null) {
			return 0;
		}
		try {
			RSAPublicKey k = RSAPublicKey.getInstance(keyBolb);
			return Handles.put(KeyFactory.getInstance("RSA", Algorithms.BC).generatePublic(
					new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())));
		} catch (Exception e) {
			return importSubjectPublicKeyInfo(hDevice, keyBolb);
		}
	}

	public static long importSubjectPublicKeyInfo(long hDevice, byte[] keyBolb) {
		PublicKey key = null;
		try {
			key = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(keyBolb));
		} catch (Exception e) {
			// bad data, as below
		}
		if (key == null || SoftDevice.handle(hDevice) == null) {
			Handles.fail(Handles.ERR_BAD_DATA, "bad SubjectPublicKeyInfo or device");
			return 0;
		}
		return Handles.put(key);
	}

	// Random, hash, MAC on the device

	public static byte[] generateRandom(long hDevice, int length) throws PkiException {
		SoftDevice.getHandle(hDevice);
		byte[] data = new byte[length];
		RANDOM.nextBytes(data);
		return data;
	}

	public static long newHash(long hDevice, int algo) {
		return SoftDevice.handle(hDevice) == null ? 0 : HashNatives.newHash(algo);
	}

	public static long newMac(long hDevice, int algo, byte[] key) {
		return SoftDevice.handle(hDevice) == null ? 0 : MacNatives.newMac(algo, key);
	}

	// Certificates and encrypted key pairs

	/**
	 * The ENCKEYPAIR container of a key pair, for installCert on the device holding the private key
	 * of hPublicKey: SEQUENCE { symAlgID AlgorithmIdentifier (SM4-ECB or AES-128-ECB),
	 * symEncryptedKey OCTET STRING (the symmetric key encrypted with the public key: RSA PKCS #1
	 * v1.5, or the DER SM2 cipher), publicKey BIT STRING (SubjectPublicKeyInfo),
	 * encryptedPrivateKey BIT STRING (PKCS #8 PrivateKeyInfo, PKCS #5 padded) }.
	 */
	public static byte[] encodeEncryptKeyPair(long hDevice, int algo, long hPublicKey, long hKeyPair)
			throws PkiException {
		SoftKeyPair kp = Handles.get(hKeyPair, SoftKeyPair.class);
		return encodeEncryptKeyPair(hDevice, algo, hPublicKey, new java.security.KeyPair(kp.keys.getPublic(), kp
				.privateKey()));
	}

	public static byte[] encodeEncryptKeyPair(long hDevice, int algo, long hPublicKey, byte[] keypair)
			throws PkiException {
		return encodeEncryptKeyPair(hDevice, algo, hPublicKey, privateKeyBlob(keypair));
	}

	private static byte[] encodeEncryptKeyPair(long hDevice, int algo, long hPublicKey, java.security.KeyPair keys)
			throws PkiException {
		SoftDevice.getHandle(hDevice);
		PublicKey pub = Handles.get(hPublicKey, PublicKey.class);
		boolean rsa = SoftKeyPair.algoOf(pub) == 1;
		if ((algo != SM4_ECB && algo != AES_ECB) || (!rsa && SoftKeyPair.curveOf(pub) != SM2)) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported algorithm " + algo + " or public key");
		}
		byte[] symKey = new byte[16];
		RANDOM.nextBytes(symKey);
		try {
			byte[] encKey = PkCrypto.crypt(true, pub, SM2, rsa ? KeyPair.RSA_PKCS1_V1_5_ENC : KeyPair.SM2_ENC, null,
					symKey, 0, symKey.length);
			ASN1ObjectIdentifier oid = algo == SM4_ECB ? GMObjectIdentifiers.sms4_ecb : NISTObjectIdentifiers.id_aes128_ECB;
			Cipher c = Cipher.getInstance((algo == SM4_ECB ? "SM4" : "AES") + "/ECB/PKCS5Padding", Algorithms.BC);
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(symKey, algo == SM4_ECB ? "SM4" : "AES"));
			return new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(oid), new DEROctetString(encKey),
					new DERBitString(keys.getPublic().getEncoded()),
					new DERBitString(c.doFinal(keys.getPrivate().getEncoded())) }).getEncoded("DER");
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_FAIL, "encodeEncryptKeyPair failed: " + e);
		}
	}

	/**
	 * The key pair in an ENCKEYPAIR container, opened with one of the device's key pairs, as an
	 * encryption key pair under that one's label.
	 */
	private static SoftKeyPair decodeEncryptKeyPair(SoftDevice dev, byte[] blob) throws PkiException {
		ASN1ObjectIdentifier oid;
		byte[] encKey;
		byte[] encPriv;
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(blob));
			oid = AlgorithmIdentifier.getInstance(seq.getObjectAt(0)).getAlgorithm();
			encKey = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();
			encPriv = DERBitString.getInstance(seq.getObjectAt(3)).getOctets();
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad encrypted key pair");
		}
		for (SoftKeyPair kp : dev.keyPairs()) {
			try {
				if (kp.algo != 1 && kp.curve != SM2) {
					continue;
				}
				byte[] symKey = PkCrypto.crypt(false, kp.privateKey(), kp.curve,
						kp.algo == 1 ? KeyPair.RSA_PKCS1_V1_5_ENC : KeyPair.SM2_ENC, null, encKey, 0, encKey.length);
				String name = oid.equals(GMObjectIdentifiers.sms4_ecb) ? "SM4" : "AES";
				Cipher c = Cipher.getInstance(name + "/ECB/PKCS5Padding", Algorithms.BC);
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(symKey, name));
				SoftKeyPair enc = SoftKeyPair.of(privateKeyBlob(c.doFinal(encPriv)));
				enc.type = 1;
				enc.label = kp.label;
				return enc;
			} catch (Exception e) {
				// not this key pair's
			}
		}
		throw Handles.fail(Handles.ERR_NOT_FOUND, "no key pair on the device opens the encrypted key pair");
	}

	/**
	 * Binds certificates to key pairs of the device: the signing certificate to the key pair of its
	 * public key; the encryption certificate to the key pair that encKeypair (an ENCKEYPAIR
	 * container, kept on the device as an encryption key pair under the label of the key pair
	 * that opened it) holds, or without encKeypair to the key pair of its public key.
	 */
	public static void installCert(long hDevice, int type, byte[] encKeypair, long hEncCert, long hSignCert)
			throws PkiException {
		SoftDevice dev = loggedIn(hDevice);
		if (hSignCert != 0) {
			bind(dev, Handles.get(hSignCert, Object.class));
		}
		if (hEncCert != 0) {
			Object cert = Handles.get(hEncCert, Object.class);
			if (encKeypair != null) {
				dev.add(decodeEncryptKeyPair(dev, encKeypair));
			}
			bind(dev, cert);
		}
	}

	/** Binds a certificate to the device's key pair of its public key. */
	static void bind(SoftDevice dev, Object cert) throws PkiException {
		byte[] spki = publicKeyOf(cert);
		for (SoftKeyPair kp : dev.keyPairs()) {
			if (Arrays.equals(kp.keys.getPublic().getEncoded(), spki)) {
				KeyPairNatives.addCertificate(kp, cert);
				return;
			}
		}
		throw Handles.fail(Handles.ERR_NOT_FOUND, "no key pair of the certificate's public key");
	}

	/**
	 * The public key (its SubjectPublicKeyInfo as BouncyCastle encodes it) of a Certificate
	 * handle's object: a java.security.cert.Certificate, an X509CertificateHolder or DER bytes.
	 */
	static byte[] publicKeyOf(Object cert) throws PkiException {
		try {
			SubjectPublicKeyInfo spki;
			if (cert instanceof java.security.cert.Certificate) {
				spki = SubjectPublicKeyInfo.getInstance(((java.security.cert.Certificate) cert).getPublicKey()
						.getEncoded());
			} else if (cert instanceof X509CertificateHolder) {
				spki = ((X509CertificateHolder) cert).getSubjectPublicKeyInfo();
			} else {
				spki = org.bouncycastle.asn1.x509.Certificate.getInstance(cert).getSubjectPublicKeyInfo();
			}
			return BouncyCastleProvider.getPublicKey(spki).getEncoded();
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "not a certificate");
		}
	}
}
