/*
 * Builds CMS envelopes with EnvelopedData, opens them again and checks both directions against
 * BouncyCastle. loadPfx makes a CA and four recipient key pairs (RSA, two SM2 and one EC), packs
 * each with its certificate into a PKCS#12 file and loads it into the software device as a
 * CertStore; certs and stores hold them by index. Decryption finds its key through a store, a
 * decrypt certificate, the device, a caller's decrypt-key object or a given content key. Further
 * tests cover streaming, changed or cut input, refused algorithms and a logged-out device.
 */
package net.belrerix.pki;

import static net.belrerix.pki.CertificateTest.BC;
import static net.belrerix.pki.CertificateTest.DAY;
import static net.belrerix.pki.CertificateTest.ecKeys;
import static net.belrerix.pki.CertificateTest.issue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyAgreeRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;
import org.junit.BeforeClass;
import org.junit.Test;

public class EnvelopedDataTest {
	static final byte[] MESSAGE = "a message for two recipients, long enough for three blocks".getBytes();
	/**
	 * BouncyCastle forms of the CA's, RSA recipient's and EC recipient's keys and certificates,
	 * for the BouncyCastle side of the tests.
	 */
	static java.security.KeyPair caKeys, rsaKeys, ecRecipientKeys;
	static java.security.cert.X509Certificate ca, rsaX509, ecX509;
	/** The RSA, SM2, a third (SM2) and an EC recipient's certificates, each from the PFX loaded into its store. */
	static Certificate[] certs = new Certificate[4];
	static CertStore[] stores = new CertStore[4];

	static java.security.KeyPair keys(String algo) throws Exception {
		// SM2 keys come from the EC generator on the sm2p256v1 curve and EC keys on secp256r1; RSA
		// keys are 2048 bits.
		KeyPairGenerator g = KeyPairGenerator.getInstance(algo.equals("RSA") ? "RSA" : "EC", BC);
		if (algo.equals("RSA")) {
			g.initialize(2048);
		} else {
			g.initialize(new ECGenParameterSpec(algo.equals("EC") ? "secp256r1" : "sm2p256v1"));
		}
		return g.generateKeyPair();
	}

	static java.security.cert.X509Certificate issueTo(String cn, java.security.PublicKey key, int serial)
			throws Exception {
		// Each certificate is signed by the CA, is valid for a day from now, and carries a subject
		// key identifier computed from the key.
		return issue("CN=" + cn, key, ca, caKeys.getPrivate(), serial, new Date(), new Date(System
				.currentTimeMillis() + DAY), false, Extension.subjectKeyIdentifier, new JcaX509ExtensionUtils()
				.createSubjectKeyIdentifier(key));
	}

	/** Key pairs and certificates in PFX files, loaded into the software device. */
	@BeforeClass
	public static void loadPfx() throws Exception {
		Device device = DeviceTest.software();
		assertTrue(device.verifyPwd(Device.USER_PWD, DeviceTest.USER));
		device.free();
		caKeys = ecKeys();
		// No issuer certificate is given, so the CA signs its own certificate with its own key.
		ca = issue("CN=Envelope CA", caKeys.getPublic(), null, caKeys.getPrivate(), 1, new Date(), new Date(System
				.currentTimeMillis() + DAY), true);
		String[] algos = { "RSA", "SM2", "SM2", "EC" };
		for (int i = 0; i < 4; i++) {
			java.security.KeyPair keys = keys(algos[i]);
			java.security.cert.X509Certificate x509 = issueTo("Recipient " + i, keys.getPublic(), 100 + i);
			// Only the RSA and EC recipients are kept in BouncyCastle form; the SM2 ones are used
			// only through certs and stores.
			if (i == 0) {
				rsaKeys = keys;
				rsaX509 = x509;
			} else if (i == 3) {
				ecRecipientKeys = keys;
				ecX509 = x509;
			}
			KeyStore pfx = KeyStore.getInstance("PKCS12", BC);
			pfx.load(null, null);
			// The chain lists the recipient certificate and then the CA, and one password protects
			// both the entry and the file.
			pfx.setKeyEntry("recipient" + i, keys.getPrivate(), "pfx".toCharArray(),
					new java.security.cert.Certificate[] { x509, ca });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pfx.store(out, "pfx".toCharArray());
			stores[i] = CertStore.loadPfx(out.toByteArray(), "pfx");
			certs[i] = new Certificate(x509.getEncoded());
		}
	}

	@Test
	public void envelopeToTwoCertificates() throws Exception {
		// Each content algorithm seals one envelope to the RSA recipient and the first SM2
		// recipient; each of their stores must open it and report the certificate it used.
		for (int algo : new int[] { EnvelopedData.AES256CBC, EnvelopedData.SM4CBC }) {
			EnvelopedData env = new EnvelopedData(true);
			env.setEncryptAlgorithm(algo);
			env.addCertificate(certs[0], false);
			env.addCertificate(certs[1], true);
			byte[] sealed = env.encrypt(MESSAGE);
			env.free();
			for (int i = 0; i < 2; i++) {
				EnvelopedData dec = new EnvelopedData(false);
				dec.addStore(stores[i]);
				assertArrayEquals(MESSAGE, dec.decrypt(sealed));
				assertEquals(algo, dec.getEncryptAlgorithm());
				assertTrue(dec.isContentInfo());
				assertArrayEquals(certs[i].derEncode(), dec.getDecryptCertificate().derEncode());
				dec.free();
			}
			// The second SM2 key pair belongs to no recipient, so its store is refused and no
			// decrypt certificate is reported.
			EnvelopedData third = new EnvelopedData(false);
			third.addStore(stores[2]);
			try {
				third.decrypt(sealed);
				fail("a third key pair opened the envelope");
			} catch (PkiException e) {
			}
			assertNull(third.getDecryptCertificate());
			third.free();
		}
	}

	@Test
	public void bouncyCastleOpensTheEnvelope() throws Exception {
		EnvelopedData env = new EnvelopedData(true);
		env.addCertificate(certs[0], false);
		// No algorithm is set, so this also checks the default; BouncyCastle finds the RSA
		// recipient by the certificate and unwraps with the RSA private key.
		CMSEnvelopedData cms = new CMSEnvelopedData(env.encrypt(MESSAGE));
		env.free();
		RecipientInformation ri = cms.getRecipientInfos().get(new JceKeyTransRecipientId(rsaX509));
		assertArrayEquals(MESSAGE, ri.getContent(new JceKeyTransEnvelopedRecipient(rsaKeys.getPrivate())
				.setProvider(BC)));
	}

	@Test
	public void ecRecipientByKeyAgreement() throws Exception {
		// plain (SHA-256 KDF), RFC 3278's form (SHA-1 KDF), with user keying material
		int[] attrs = { 0, EnvelopedData.ATTRIBUTE_USE_RFC3278, EnvelopedData.ATTRIBUTE_USE_UKM };
		// Each expected key-encryption OID pairs with the attribute choice at the same index.
		String[] kdfs = { "1.3.132.1.11.1", "1.3.133.16.840.63.0.2", "1.3.132.1.11.1" };
		for (int i = 0; i < attrs.length; i++) {
			EnvelopedData env = new EnvelopedData(true);
			if (attrs[i] != 0) {
				// Each round sets at most one attribute, to 1; round 0 sets none.
				env.setIntegerAttribute(attrs[i], 1);
			}
			env.addCertificate(certs[0], false);
			env.addCertificate(certs[1], false);
			// The EC recipient gets a key-agreement recipient info beside the two key-transport
			// ones, and its flag is true only in the round with user keying material.
			env.addCertificate(certs[3], i == 2);
			byte[] sealed = env.encrypt(MESSAGE);
			env.free();

			EnvelopedData dec = new EnvelopedData(false);
			dec.addStore(stores[3]);
			assertArrayEquals(MESSAGE, dec.decrypt(sealed));
			assertArrayEquals(certs[3].derEncode(), dec.getDecryptCertificate().derEncode());
			dec.free();

			// BouncyCastle opens it with the EC private key
			CMSEnvelopedData cms = new CMSEnvelopedData(sealed);
			assertEquals(3, cms.getRecipientInfos().size());
			KeyAgreeRecipientInformation kari = null;
			// Keeps the last key-agreement recipient, the only one of that kind here.
			for (RecipientInformation ri : cms.getRecipientInfos().getRecipients()) {
				kari = ri instanceof KeyAgreeRecipientInformation ? (KeyAgreeRecipientInformation) ri : kari;
			}
			assertEquals(kdfs[i], kari.getKeyEncryptionAlgOID());
			assertEquals(attrs[i] == EnvelopedData.ATTRIBUTE_USE_UKM, kari.getUserKeyingMaterial() != null);
			assertArrayEquals(MESSAGE, kari.getContent(new JceKeyAgreeEnvelopedRecipient(ecRecipientKeys.getPrivate())
					.setProvider(BC)));
		}
	}

	@Test
	public void bouncyCastleKeyAgreementEnvelopeOpened() throws Exception {
		java.security.KeyPair orig = ecKeys();
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// BouncyCastle seals with ECDH, a SHA-256 KDF and AES-256 key wrap, using a fresh
		// originator key pair and the EC recipient's certificate.
		gen.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF, orig
				.getPrivate(), orig.getPublic(), CMSAlgorithm.AES256_WRAP).addRecipient(ecX509).setProvider(BC));
		byte[] sealed = gen.generate(new CMSProcessableByteArray(MESSAGE), new JceCMSContentEncryptorBuilder(
				CMSAlgorithm.AES256_CBC).setProvider(BC).build()).getEncoded();

		// by the decrypt certificate, and by the device's decrypt-key object (its key pair agrees)
		EnvelopedData dec = new EnvelopedData(false);
		// Only the certificate is given; the device's matching key pair opens the envelope.
		dec.addDecryptCertificate(certs[3]);
		assertArrayEquals(MESSAGE, dec.decrypt(sealed));
		assertEquals(EnvelopedData.AES256CBC, dec.getEncryptAlgorithm());
		dec.free();
		Device device = DeviceTest.software();
		dec = new EnvelopedData(false);
		// With only the device set, its own decrypt-key object finds the recipient and reports the
		// certificate.
		dec.setDevice((GeneralDevice) device);
		assertArrayEquals(MESSAGE, dec.decrypt(sealed));
		assertArrayEquals(certs[3].derEncode(), dec.getDecryptCertificate().derEncode());
		dec.free();
		device.free();
	}

	@Test
	public void bouncyCastleOaepEnvelopeOpened() throws Exception {
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// BouncyCastle seals to the RSA recipient with OAEP over SHA-256 and MGF1-SHA-256, which
		// the library must read too.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(rsaX509,
				new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP,
						new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)))
				.setProvider(BC));
		byte[] sealed = gen.generate(new CMSProcessableByteArray(MESSAGE), new JceCMSContentEncryptorBuilder(
				CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();

		// by the store's key pair, and by the device's decrypt-key object
		EnvelopedData dec = new EnvelopedData(false);
		dec.addStore(stores[0]);
		assertArrayEquals(MESSAGE, dec.decrypt(sealed));
		dec.free();
		Device device = DeviceTest.software();
		dec = new EnvelopedData(false);
		dec.setDevice((GeneralDevice) device);
		assertArrayEquals(MESSAGE, dec.decrypt(sealed));
		dec.free();
		device.free();
	}

	@Test
	public void streamALargeMessage() throws Exception {
		// 300001 random bytes from a fixed seed; in 7000-byte steps that makes 42 full pieces and
		// a last piece of 6001.
		byte[] big = new byte[300001];
		new Random(1).nextBytes(big);
		EnvelopedData env = new EnvelopedData(true);
		env.setEncryptAlgorithm(EnvelopedData.SM4CBC);
		env.addCertificate(certs[1], false);
		// With no ContentInfo wrapper, isContentInfo later reads false.
		env.setNoContentInfo();
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		// Init, updates and final write their output in order. After that, encryptToStream builds
		// a second envelope of the same data.
		sealed.write(env.encryptInit());
		for (int off = 0; off < big.length; off += 7000) {
			sealed.write(env.encryptUpdate(big, off, Math.min(7000, big.length - off)));
		}
		sealed.write(env.encryptFinal());
		InputStream in = env.encryptToStream(new ByteArrayInputStream(big));
		// The check relies on available() giving the stream's whole length, which read's returned
		// count confirms.
		byte[] whole = new byte[in.available()];
		assertEquals(whole.length, in.read(whole));
		env.free();

		Device device = DeviceTest.software();
		EnvelopedData dec = new EnvelopedData(false);
		dec.setDevice(device);
		byte[] data = sealed.toByteArray();
		ByteArrayOutputStream clear = new ByteArrayOutputStream();
		// 999-byte pieces cut across the encryption's pieces; decryptFinal and then
		// decryptPostCheck must succeed before the output is compared.
		dec.decryptInit();
		for (int off = 0; off < data.length; off += 999) {
			clear.write(dec.decryptUpdate(data, off, Math.min(999, data.length - off)));
		}
		dec.decryptFinal();
		dec.decryptPostCheck();
		assertArrayEquals(big, clear.toByteArray());
		assertFalse(dec.isContentInfo());
		assertArrayEquals(big, dec.decrypt(whole));

		// an envelope cut short does not come to its end
		dec.decryptInit();
		// The last 100 bytes are left off, so decryptFinal must refuse the unfinished envelope.
		dec.decryptUpdate(data, 0, data.length - 100);
		try {
			dec.decryptFinal();
			fail("a cut envelope was taken");
		} catch (PkiException e) {
		}
		dec.free();
		device.free();
	}

	@Test
	public void decryptKeyObjectContentKeyAndRecipientInfos() throws Exception {
		EnvelopedData env = new EnvelopedData(true);
		// The content algorithm is set here through an integer attribute instead of
		// setEncryptAlgorithm.
		env.setIntegerAttribute(EnvelopedData.ATTRIBUTE_ENC_ALGORITHM, EnvelopedData.TDESCBC);
		env.addCertificate(certs[0], false);
		env.addCertificate(certs[1], true);
		final byte[] sealed = env.encrypt(MESSAGE);
		env.free();

		// the device's own decrypt-key object matches the recipient identifiers to its certificates
		Device device = DeviceTest.software();
		EnvelopedData dec = new EnvelopedData(false);
		dec.setDevice((GeneralDevice) device);
		assertArrayEquals(MESSAGE, dec.decrypt(sealed));
		assertEquals(EnvelopedData.TDESCBC, dec.getEncryptAlgorithm());
		dec.free();
		device.free();

		// a caller's object gets the subject key identifier and SM2; the key it gives opens alone
		final byte[][] key = new byte[1][];
		// The object answers only for recipient identifier type 2, the SM2 recipient added with
		// true, and throws NonExistentException for any other; the successful decrypt below shows
		// the library then tries another recipient.
		IEnvelopedDataDecryptKey obj = new IEnvelopedDataDecryptKey() {
			public byte[] decryptKey(int ridType, byte[] ridEncode, int algo, Object param, byte[] encryptedKey)
					throws PkiException {
				if (ridType != 2) {
					throw new NonExistentException("not mine");
				}
				assertTrue(certs[1].match(ridType, ridEncode));
				assertEquals(KeyPair.SM2_ENC, algo);
				KeyPair kp = certs[1].getKeyPair(null);
				// The content key recovered here is kept in key[0] for the setKey check below.
				key[0] = kp.decrypt(algo, param, encryptedKey, 0, encryptedKey.length);
				kp.free();
				return key[0];
			}

			public Certificate getDecryptCertificate() {
				return null;
			}
		};
		dec = new EnvelopedData(false);
		dec.setDecryptKeyObject(obj);
		assertArrayEquals(MESSAGE, dec.decrypt(sealed));
		dec.free();
		dec = new EnvelopedData(false);
		// The content key alone opens the envelope, with no key pair or certificate.
		dec.setKey(key[0]);
		assertArrayEquals(MESSAGE, dec.decrypt(sealed));
		dec.free();

		// without decrypting: the recipient infos are read, and the post-check fails
		dec = new EnvelopedData(false);
		// The envelope is parsed but not decrypted, so decrypt returns no bytes while its two
		// recipient infos can still be read.
		dec.dontDecrypt();
		assertEquals(0, dec.decrypt(sealed).length);
		assertEquals(2, ASN1Set.getInstance(dec.getRecipientInfosEncode()).size());
		try {
			dec.decryptPostCheck();
			fail("nothing was decrypted");
		} catch (PkiException e) {
		}
		dec.free();
	}

	@Test
	public void refusals() throws Exception {
		EnvelopedData env = new EnvelopedData(true);
		// SM1, SSF33 and the unknown value 99 are each refused when set.
		for (int algo : new int[] { EnvelopedData.SM1CBC, EnvelopedData.SSF33CBC, 99 }) {
			try {
				env.setEncryptAlgorithm(algo);
				fail("algorithm " + algo);
			} catch (PkiException e) {
			}
		}
		try {
			env.encrypt(MESSAGE);
			fail("no recipient");
		} catch (PkiException e) {
		}
		env.addCertificate(certs[0], false);
		byte[] sealed = env.encrypt(MESSAGE);
		env.free();

		// a changed last block breaks the padding
		sealed[sealed.length - 17] ^= (byte) 0x80;
		EnvelopedData dec = new EnvelopedData(false);
		dec.addDecryptCertificate(certs[0]);
		try {
			dec.decrypt(sealed);
			fail("a changed envelope was taken");
		} catch (PkiException e) {
		}
		try {
			// Twenty bytes of the plain message are not an envelope at all.
			dec.decrypt(Arrays.copyOf(MESSAGE, 20));
			fail("not an envelope");
		} catch (PkiException e) {
		}
		dec.free();
	}

	@Test
	public void passwordOfALockedDevice() throws Exception {
		Device sub = DeviceTest.newSubDevice();
		// an SM2 recipient (key transport), then an EC one (key agreement)
		for (int type : new int[] { 4, 5 }) {
			assertTrue(sub.verifyPwd(Device.USER_PWD, "user"));
			// The pair is generated while logged in, and its public key is decoded into a Java EC
			// key so the CA can certify it.
			KeyPair kp = sub.getKeyPair(sub.generateKeyPair(type));
			java.security.PublicKey pub = KeyFactory.getInstance("EC", BC).generatePublic(
					new X509EncodedKeySpec(kp.getPublicKey().encode()));
			kp.free();
			Certificate cert = new Certificate(issueTo("Sub", pub, 200 + type).getEncoded());
			sub.installCert(cert);
			EnvelopedData env = new EnvelopedData(true);
			env.addCertificate(cert, false);
			byte[] sealed = env.encrypt(MESSAGE);
			env.free();
			// A wrong password logs the device out before the decryption attempt.
			assertFalse(sub.verifyPwd(Device.USER_PWD, "wrong"));

			EnvelopedData dec = new EnvelopedData(false);
			dec.setDevice(sub);
			try {
				dec.decrypt(sealed);
				fail("decrypted while logged out");
			} catch (PkiException e) {
			}
			// Once setPwd returns true for the user password, the same envelope opens.
			assertTrue(dec.setPwd("user"));
			assertArrayEquals(MESSAGE, dec.decrypt(sealed));
			dec.free();

			// a handle that does not cache the password: one verification, one decryption
			assertFalse(sub.verifyPwd(Device.USER_PWD, "wrong"));
			Device once = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, sub.getSerialNumber(),
					Device.DEVICE_FLAG_NOT_CACHE_PIN | Device.DEVICE_FLAG_SILENT);
			// The silent flag rules out a prompt, so this one verification has to serve the
			// decryption.
			assertTrue(once.verifyPwd(Device.USER_PWD, "user"));
			dec = new EnvelopedData(false);
			dec.setDevice(once);
			assertArrayEquals("key pair type " + type, MESSAGE, dec.decrypt(sealed));
			dec.free();
			once.free();
		}
		sub.delete();
		sub.free();
	}
}
