/*
 * Tests CMS signing and verifying with SignedData. It covers attached and detached signatures,
 * streaming sign and verify, co-signing and countersigning, and time stamps from a local
 * PkiServer. It also covers signed and unsigned attributes, a callback that supplies the signer
 * certificate, device and configuration choices, and certificate-path checks against a registered
 * root. signers() makes an RSA CA with the JDK, an RSA signer read back from a PFX, and an SM2
 * signer whose key is on the software device. Each test signs with one of these two and verifies
 * with a new SignedData(false).
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import jcrypto.PkiServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignedDataTest {
	static final byte[] DATA = "the message to sign".getBytes();
	static X509Certificate caCert;
	/**
	 * caKey signs every certificate that issue() makes, so signers() sets it before its first
	 * issue call.
	 */
	static PrivateKey caKey;
	/** The RSA signer, from a PFX; the SM2 signer, a key pair made on the software device. */
	static Certificate rsa;
	static Certificate sm2;
	/**
	 * The server answers the TSA URL used for time stamps and is closed in stop().
	 */
	static PkiServer server;

	/**
	 * The issuer is always "CN=Sign CA", and the serial comes from System.nanoTime, so each call
	 * gets a new one. Validity runs from 60000 ms (one minute) back to 86400000 ms (one day)
	 * ahead.
	 */
	static X509Certificate issue(String cn, SubjectPublicKeyInfo key) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(new X509v3CertificateBuilder(new X500Name(
				"CN=Sign CA"), BigInteger.valueOf(System.nanoTime()), new Date(now - 60000), new Date(now + 86400000L),
				new X500Name("CN=" + cn), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
	}

	@BeforeClass
	public static void signers() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		java.security.KeyPair ca = g.generateKeyPair();
		caKey = ca.getPrivate();
		caCert = issue("Sign CA", SubjectPublicKeyInfo.getInstance(ca.getPublic().getEncoded()));
		java.security.KeyPair user = g.generateKeyPair();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The PFX chain holds the signer certificate followed by the CA certificate.
		ks.setKeyEntry("user", user.getPrivate(), "pfx".toCharArray(), new X509Certificate[] {
				issue("RSA Signer", SubjectPublicKeyInfo.getInstance(user.getPublic().getEncoded())), caCert });
		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		ks.store(pfx, "pfx".toCharArray());

		Device device = DeviceTest.software();
		assertTrue(device.verifyPwd(Device.USER_PWD, DeviceTest.USER));
		CertStore store = CertStore.loadPfx(pfx.toByteArray(), "pfx");
		// Only the certificate whose subject CN is "RSA Signer" is kept. The others, such as the
		// CA, leave rsa as it was, and with no match rsa stays null.
		for (int i = 0; i < store.getCertificateCount(); i++) {
			Certificate c = store.getCertificate(i);
			rsa = c.match("SUBJECT_CN=RSA Signer") ? c : rsa;
		}
		store.free();
		// The key pair from generateKeyPair(4) supplies the public key for the SM2 certificate,
		// which is then installed on the device.
		KeyPair kp = device.getKeyPair(device.generateKeyPair(4));
		sm2 = new Certificate(issue("SM2 Signer", SubjectPublicKeyInfo.getInstance(kp.getPublicKey().encode())));
		device.installCert(sm2);
		kp.free();
		device.free();

		// TimeStampTest.tsa returns the TSA certificate at index 0 and its private key at index 1.
		Object[] tsa = TimeStampTest.tsa("Sign TSA");
		server = new PkiServer();
		server.setTsa((X509Certificate) tsa[0], (PrivateKey) tsa[1]);
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	/**
	 * Returns a signing SignedData whose signer certificate is opened with the software device's
	 * user password.
	 */
	static SignedData signer(Certificate cert) throws PkiException {
		SignedData sd = new SignedData(true);
		sd.setSignCertificate(cert, DeviceTest.USER);
		return sd;
	}

	@Test
	public void attachedSignatureVerifies() throws Exception {
		// The message is attached: the content is inside it, so verify returns it.
		byte[] msg = signer(rsa).sign(DATA);
		assertTrue(SignedData.isSign(msg));
		assertFalse(SignedData.isDetachedSign(msg));
		SignedData v = new SignedData(false);
		assertArrayEquals(DATA, v.verify(msg));
		assertEquals("CN=RSA Signer", v.getSignCertificate(0).getSubject());
		assertEquals(Signature.SHA256WITHRSA, v.getSignAlgorithm(0));
		// The signing time must fall within the last minute.
		assertTrue(v.getSigningTime(0).getTime() > System.currentTimeMillis() - 60000);

		// indexOf finds DATA inside the encoded message. Flipping one bit of that content must
		// make verification throw.
		msg[indexOf(msg, DATA)] ^= 1;
		try {
			v.verify(msg);
			fail("a changed byte verifies");
		} catch (PkiException e) {
		}
	}

	@Test
	public void detachedStreamingSignatureVerifies() throws Exception {
		SignedData sd = signer(sm2);
		sd.setDetached(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each of signInit, signUpdate and signFinal returns bytes, and together they form the
		// detached signature. The data goes in as two pieces split at offset 5.
		out.write(sd.signInit());
		out.write(sd.signUpdate(DATA, 0, 5));
		out.write(sd.signUpdate(DATA, 5, DATA.length - 5));
		out.write(sd.signFinal());
		byte[] sig = out.toByteArray();
		assertTrue(SignedData.isDetachedSign(sig));

		SignedData v = new SignedData(false);
		assertTrue(v.detachedVerify(DATA, sig));
		assertFalse(v.detachedVerify("another message".getBytes(), sig));
		// Streaming verification takes the signature first, then the content in two pieces split
		// at 7, and ends with detachedVerifyFinal.
		v.detachedVerifyInit(sig);
		v.detachedVerifyUpdate(DATA, 0, 7);
		v.detachedVerifyUpdate(DATA, 7, DATA.length - 7);
		v.detachedVerifyFinal();
		assertEquals(Signature.SM3WITHSM2, v.getSignAlgorithm(0));
		assertEquals(Hash.SM3, v.getHashAlgorithm(0));
		// detachedVerifyHash checks signer 0 against a precomputed SM3 digest instead of the
		// content.
		assertTrue(v.detachedVerifyHash(0, Hash.computeHash(Hash.SM3, DATA)));
		assertFalse(v.detachedVerifyHash(0, Hash.computeHash(Hash.SM3, "another message".getBytes())));
	}

	@Test
	public void coSignAndCountersign() throws Exception {
		SignedData sd = signer(rsa);
		sd.sign(DATA);
		// After sign, setting a second certificate lets coSign add it as another signer over the
		// same content. countersign(0, ...) then signs signer 0's signature with the SM2
		// certificate and returns the whole message, which replaces the coSign output.
		sd.setSignCertificate(sm2);
		byte[] msg = sd.coSign();
		msg = sd.countersign(0, Signature.SM3WITHSM2, sm2, null);

		SignedData v = new SignedData(false);
		assertArrayEquals(DATA, v.verify(msg));
		assertEquals(2, v.getSignerCount());
		assertEquals("CN=SM2 Signer", v.getSignCertificate(1).getSubject());
		assertEquals(1, v.getCountersignCount(0));
		assertTrue(v.verifyCountersign(0, 0));
		// Given a certificate, verifyCountersign checks it as the countersigner; rsa did not
		// countersign.
		assertFalse("not the countersigner", v.verifyCountersign(0, 0, rsa));
		assertEquals("CN=SM2 Signer", v.getCountersignCert(0, 0).getSubject());
	}

	@Test
	public void timeStampedSignature() throws Exception {
		SignedData sd = signer(rsa);
		// Signer 0 gets a SHA-256 content time stamp, and signWithTimeStamp adds a signature time
		// stamp from the same TSA. before sits 2000 ms back, so a TSA time slightly earlier than
		// this clock still passes.
		sd.setContentTimeStamp(0, Hash.SHA256, server.url("/tsa"));
		long before = System.currentTimeMillis() - 2000;
		byte[] msg = sd.signWithTimeStamp(DATA, server.url("/tsa"));

		SignedData v = new SignedData(false);
		v.verify(msg);
		assertTrue(v.hasTimeStamp(0));
		assertTrue(v.verifyTimeStamp(0));
		assertTrue(v.getTimeStampTime(0).getTime() >= before);
		assertTrue(v.getTimeStampSerialNumber(0).length() > 0);
		assertEquals(PkiServer.TSA_POLICY, v.getTimeStampPolicy(0));
		assertEquals("CN=Sign TSA", v.getTimeStampTsaCert(0).getSubject());
		byte[] token = v.getSignatureTimeStamp(0).getToken();
		// The raw token parses as a TimeStamp against v and must give the same time and TSA
		// certificate.
		TimeStamp ts = new TimeStamp(v, token);
		assertEquals(v.getTimeStampTime(0), ts.getTime());
		assertEquals("CN=Sign TSA", ts.getSignedData().getSignCertificate(0).getSubject());
		assertTrue(v.hasContentTimeStamp(0));
		assertEquals(Hash.SHA256, v.verifyContentTimeStamp(0).getHashAlgorithm());
		assertFalse("not the TSA", v.verifyTimeStamp(0, rsa));
	}

	@Test
	public void attributesAndCarriedCertificates() throws Exception {
		SignedData sd = signer(rsa);
		// These settings shape signer 0's attributes. Signing time is left out, and the subject
		// key id is used in place of issuer and serial.
		sd.setUseSigningTime(0, false);
		sd.setUseSubjectKeyId(0, true);
		sd.setContentOid("1.2.3.4");
		sd.setMimeType(0, "text/plain");
		sd.setEncCertificate(0, SignedData.SMIME_ENCRYPKEY_PREF_TYPE_ISSUER_SN, sm2);
		sd.addSignedAttribute(0, "1.2.3.5", new byte[] { 2, 1, 7 });
		sd.addUnsignedAttribute(0, "1.2.3.6", new byte[] { 4, 1, 8 });
		byte[] msg = sd.sign(DATA);

		SignedData v = new SignedData(false);
		v.verifyInit();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// verifyUpdate gets the message in 16-byte slices, the last one shorter. The content bytes
		// each call returns are gathered in content.
		for (int i = 0; i < msg.length; i += 16) {
			content.write(v.verifyUpdate(msg, i, Math.min(16, msg.length - i)));
		}
		v.verifyFinal();
		assertArrayEquals(DATA, content.toByteArray());
		assertFalse(v.isUseSigningTime(0));
		assertTrue(v.isUseSubjectKeyId(0));
		assertEquals("1.2.3.4", v.getContentOid());
		assertEquals("text/plain", v.getMimeType(0));
		assertEquals("CN=SM2 Signer", v.getEncCertificate(0).getSubject());
		assertEquals(2, v.getCertificateSet().length);
		// content type, message digest, MIME type, encryption key preference, 1.2.3.5
		assertEquals(5, v.getSignedAttributeCount(0));
		assertEquals(1, v.getUnsignedAttributeCount(0));
		assertEquals("1.2.3.6", v.getUnsignedAttributeType(0, 0));
		assertArrayEquals(new byte[] { 4, 1, 8 }, v.getUnsignedAttributeValue(0, 0));
		// Unsigned attributes sit outside the signature, so after deleting one the re-encoded
		// message still verifies.
		v.deleteUnsignedAttribute(0, "1.2.3.6");
		assertEquals(0, v.getUnsignedAttributeCount(0));
		assertArrayEquals(DATA, new SignedData(false).verify(v.encode()));
	}

	@Test
	public void signerCertificateFromTheCallback() throws Exception {
		SignedData sd = signer(rsa);
		// INCLUDE_CERT_OPTION_NONE leaves the signer certificate out, so a plain verify has
		// nothing to check against.
		sd.setIncludeCertOption(SignedData.INCLUDE_CERT_OPTION_NONE);
		byte[] msg = sd.sign(DATA);
		try {
			new SignedData(false).verify(msg);
			fail("verified without the signer's certificate");
		} catch (PkiException e) {
		}
		SignedData v = new SignedData(false);
		v.setGetSignCertObject(new ISignedDataGetSignCert() {
			public Certificate getSignCert(int ridType, byte[] ridEncode) throws PkiException {
				// The callback gets the signer identifier as a type and its encoding, and returns
				// a dup of rsa when they match, null otherwise.
				return rsa.match(ridType, ridEncode) ? rsa.dup() : null;
			}
		});
		assertArrayEquals(DATA, v.verify(msg));
	}

	@Test
	public void signThroughDevicesAndConfiguration() throws Exception {
		Device device = DeviceTest.software();
		SignedData sd = signer(sm2);
		// setDevice takes a list of devices here and a single device further down.
		sd.setDevice(Arrays.<GeneralDevice> asList(device));
		assertArrayEquals(DATA, new SignedData(false).verify(sd.sign(DATA)));

		// through a handle that does not cache the password, the user logged in there alone
		Device once = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, "", Device.DEVICE_FLAG_NOT_CACHE_PIN
				| Device.DEVICE_FLAG_SILENT);
		// After the wrong password on the shared handle, the finally block logs that handle in
		// again, so later tests find the user logged in.
		assertFalse(device.verifyPwd(Device.USER_PWD, "wrong"));
		try {
			assertTrue(once.verifyPwd(Device.USER_PWD, DeviceTest.USER));
			sd = new SignedData(true);
			sd.setDevice(once);
			sd.setSignCertificate(sm2);
			assertArrayEquals(DATA, new SignedData(false).verify(sd.sign(DATA)));
		} finally {
			assertTrue(device.verifyPwd(Device.USER_PWD, DeviceTest.USER));
			once.free();
		}

		// setSignAlgorithm makes RSA signers use SHA1WITHRSA once applySignConfig is called.
		// Configure.reset in the finally block brings back the defaults for other tests.
		Configure.setSignAlgorithm("RSA", Signature.SHA1WITHRSA);
		try {
			sd = signer(rsa);
			sd.setDevice(device);
			sd.applySignConfig();
			SignedData v = new SignedData(false);
			v.verify(sd.sign(DATA));
			assertEquals(Signature.SHA1WITHRSA, v.getSignAlgorithm(0));
		} finally {
			Configure.reset();
			device.free();
		}
	}

	@Test
	public void postCheckNeedsTheRoot() throws Exception {
		SignedData sd = signer(rsa);
		// With CERTPATHWITHROOT, the message carries the path up to the root. Before any root is
		// registered, that path is only the signer certificate.
		sd.setIncludeCertOption(SignedData.INCLUDE_CERT_OPTION_CERTPATHWITHROOT);
		SignedData v = new SignedData(false);
		v.verify(sd.sign(DATA));
		assertEquals("no root registered yet", 1, v.getCertificateSet().length);
		// At VERIFY_LEVEL_VERIFY_CERT, verifyPostCheck checks the signer certificate and throws
		// while no root is known.
		v.setVerifyLevel(SignedData.VERIFY_LEVEL_VERIFY_CERT);
		try {
			v.verifyPostCheck();
			fail("no root registered");
		} catch (PkiException e) {
		}
		CertStore roots = CertStore.createMemoryStore();
		roots.addCertificate(new Certificate(caCert));
		// STORE_FLAG_REPLACE installs the memory store as the root set. STORE_FLAG_RESTORE in the
		// finally block brings back the previous roots even if an assertion fails.
		Util.setRootCert(Util.STORE_FLAG_REPLACE, roots);
		try {
			// The message is signed again now that the CA is a known root, so it carries two
			// certificates.
			v.verify(sd.sign(DATA));
			assertEquals(2, v.getCertificateSet().length);
			v.verifyPostCheck();
			assertTrue(v.getCertVerifyObject(0) != null);
		} finally {
			Util.setRootCert(Util.STORE_FLAG_RESTORE, null);
			roots.free();
		}
	}

	@Test
	public void refusals() throws Exception {
		try {
			new SignedData(true).sign(DATA);
			fail("signed without a certificate");
		} catch (PkiException e) {
		}
		try {
			new SignedData(true).setSignCertificate(rsa, "wrong");
			fail("a wrong password");
		} catch (PkiException e) {
		}
		try {
			new SignedData(true).coSign();
			fail("co-signed nothing");
		} catch (PkiException e) {
		}
		assertFalse(SignedData.isSign(DATA));
		try {
			new SignedData(false).verify(DATA);
			fail("verified no signed data");
		} catch (PkiException e) {
		}
		SignedData sd = signer(rsa);
		// Switching signer 0 to SM3WITHSM2 makes sign fail with an RSA key.
		sd.setSignAlgorithm(0, Signature.SM3WITHSM2);
		try {
			sd.sign(DATA);
			fail("an SM2 algorithm with an RSA key");
		} catch (PkiException e) {
		}
	}

	/** Where part starts in data, -1 if nowhere. */
	static int indexOf(byte[] data, byte[] part) {
		// The loop stops when fewer than part.length bytes remain. An empty part matches at 0.
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return i;
			}
		}
		return -1;
	}
}
