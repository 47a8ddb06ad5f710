/*
 * Exercises S/MIME signing and enveloping round trips against a software device and two
 * certificates prepared once for the class. keys() generates a key pair on the device, issues
 * alice's certificate for its public key and installs that certificate on the device; the decrypt
 * test depends on that installed pair. carol is only a certificate, with no key pair on the
 * device. Each test builds a text part, signs or encrypts it, and parses the encoded mail again.
 * It checks that the matching certificate or device opens the message, and that refused sees a
 * PkiException for a wrong certificate, a changed body or a missing signature.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmimeTest {
	/** Alice: an RSA key pair on the software device with its certificate; Carol: a certificate only. */
	static Certificate alice;
	static Certificate carol;

	/**
	 * Each call makes a new EC issuer key pair, so no two issued certificates share an issuer key.
	 * Validity starts 60000 ms before now, so the certificate is already valid when it is used at
	 * once, and it lasts one CertificateTest.DAY.
	 */
	static Certificate issue(String cn, java.security.PublicKey key) throws Exception {
		java.security.KeyPair ca = CertificateTest.ecKeys();
		long now = System.currentTimeMillis();
		return new Certificate(CertificateTest.issue("CN=" + cn, key, null, ca.getPrivate(), now, new Date(now
				- 60000), new Date(now + CertificateTest.DAY), false).getEncoded());
	}

	@BeforeClass
	public static void keys() throws Exception {
		Device device = DeviceTest.software();
		assertTrue(device.verifyPwd(Device.USER_PWD, DeviceTest.USER));
		KeyPair kp = device.getKeyPair(device.generateKeyPair(1));
		// The device's public key encoding is read back through the RSA KeyFactory, which needs it
		// to be an X.509 SubjectPublicKeyInfo of an RSA key.
		alice = issue("Alice", KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(kp.getPublicKey().encode())));
		device.installCert(alice);
		// The pair and device handles are released here, and each test opens a software device of
		// its own.
		kp.free();
		device.free();
		carol = issue("Carol", CertificateTest.ecKeys().getPublic());
	}

	/**
	 * Passes only when verify (for null or a Certificate) or decrypt (for any other argument, cast
	 * to Device) throws PkiException; a normal return reaches fail().
	 */
	static void refused(Smime smime, Object with) {
		try {
			if (with == null || with instanceof Certificate) {
				smime.verify((Certificate) with);
			} else {
				smime.decrypt((Device) with);
			}
			fail();
		} catch (PkiException e) {
		}
	}

	@Test
	public void signVerifyAndChange() throws Exception {
		Smime text = SmimeMimeTest.textPart(SmimeMimeTest.TEXT);
		byte[] content = text.encode();
		// Both forms are covered. Detached gives multipart/signed with a separate signature part;
		// otherwise the result is application/pkcs7-mime signed-data that carries the content.
		for (boolean detached : new boolean[] { true, false }) {
			SignedData sd = new SignedData(true);
			sd.setSignCertificate(alice);
			Smime signed = text.sign(sd, detached);
			assertEquals(detached, signed.isDetachedSign());
			// A header is prepended so the parse below must cope with headers ahead of the signed
			// entity.
			String mail = "To: bob@example.com\r\n" + signed.encodeString();
			assertTrue(mail, mail.contains(detached ? "multipart/signed;\r\n\tprotocol=\"application/pkcs7-signature\";\r\n"
					+ "\tmicalg=\"sha-256\";\r\n\tboundary=" : "application/pkcs7-mime;\r\n\tsmime-type=signed-data"));

			Smime back = new Smime(mail);
			assertTrue(back.isSign());
			assertFalse(back.isEncrypt());
			// verify() checks against the certificate carried in the signature, verify(alice)
			// against the expected signer, and carol's certificate is refused.
			assertArrayEquals(content, back.verify());
			assertArrayEquals(content, back.verify(alice));
			assertEquals("CN=Alice", back.getSignedData().getSignCertificate(0).getSubject());
			refused(back, carol);
			// A SignedData built with false is filled by verify(v) with the signer's certificate.
			SignedData v = new SignedData(false);
			assertArrayEquals(content, back.verify(v));
			assertEquals("CN=Alice", v.getSignCertificate(0).getSubject());
			// The verified content is itself a MIME entity with a quoted-printable body, so
			// decoding it gives back the original text.
			assertEquals(SmimeMimeTest.TEXT, new String(Smime.decodeQuotedPrintable(new Smime(back.verify())
					.getBody()), "UTF-8"));

			if (detached) {
				// Only the detached form is changed this way: in the attached form the body sits
				// inside the encoded signed-data, where this quoted-printable text does not
				// appear. Changing one byte, or adding a header to the first sub-entity, must
				// break the check.
				String changed = mail.replace("Gr=C3=BC", "Gr=C3=B6");
				assertFalse(changed.equals(mail));
				refused(new Smime(changed), alice);
				refused(new Smime(changed), null);
				back.getSubEntity()[0].addHeader("X-Added", "1");
				refused(back, null);
			}
		}
		// sign returned a new entity, so the text part itself stays unsigned and cannot be
		// verified.
		assertFalse(text.isSign());
		refused(text, null);
	}

	@Test
	public void encryptToCertificateAndDecrypt() throws Exception {
		Smime text = SmimeMimeTest.textPart(SmimeMimeTest.TEXT);
		EnvelopedData env = new EnvelopedData(true);
		env.setEncryptAlgorithm(EnvelopedData.AES128CBC);
		env.addCertificate(alice, false);
		// The encryption result is encoded and parsed again so the checks see the wire form; env
		// is freed before any decryption.
		Smime enc = new Smime(text.encrypt(env).encode());
		env.free();
		assertTrue(enc.isEncrypt());
		assertFalse(enc.isSign());
		// Header 1 carries the media type, and its first parameter names the smime-type.
		assertEquals("application/pkcs7-mime", enc.getHeaderValue(1));
		assertEquals("smime-type=enveloped-data", enc.getHeaderParam(1)[0]);

		// A newly opened software device holds alice's installed key pair, and afterwards
		// getEnvelopedData names her as the decrypt certificate.
		Device device = DeviceTest.software();
		assertArrayEquals(text.encode(), enc.decrypt(device));
		EnvelopedData read = enc.getEnvelopedData();
		assertEquals("CN=Alice", read.getDecryptCertificate().getSubject());
		read.free();
		// Decryption also succeeds given only alice's certificate or an EnvelopedData built with
		// false. carol's certificate has no key pair on the device and is refused.
		assertArrayEquals(text.encode(), enc.decrypt(alice));
		EnvelopedData opener = new EnvelopedData(false);
		assertArrayEquals(text.encode(), enc.decrypt(opener));
		opener.free();
		EnvelopedData got = enc.getEnvelopedData();
		assertEquals("CN=Alice", got.getDecryptCertificate().getSubject());
		got.free();
		try {
			enc.decrypt(carol);
			fail("decrypted without the recipient's key pair");
		} catch (PkiException e) {
		}
		// A plain text part has no enveloped data, so decrypting it fails.
		refused(text, device);
		device.free();
	}
}
