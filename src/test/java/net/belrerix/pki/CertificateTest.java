/*
 * Checks Certificate. Its helpers ecKeys, issue, BC and DAY are shared with CertVerifyTest: issue
 * builds certificates with BouncyCastle for the library to decode. The tests read a certificate's
 * attributes, extensions, hashes and encodings and evaluate the match expression language. They
 * also bind a certificate to a key pair generated on the software device, then sign, verify,
 * encrypt and decrypt through it and install it as a user certificate.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class CertificateTest {
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	static final long DAY = 86400000L;

	static java.security.KeyPair ecKeys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
		g.initialize(256);
		return g.generateKeyPair();
	}

	/**
	 * A certificate made with BouncyCastle: subject and key, signed by issuerKey as issuer (null:
	 * self-issued), valid from..to, a CA certificate or not, with more extensions (OID, value) in
	 * pairs.
	 */
	static java.security.cert.X509Certificate issue(String subject, java.security.PublicKey key,
			java.security.cert.X509Certificate issuer, PrivateKey issuerKey, long serial, Date from, Date to,
			boolean ca, Object... ext) throws Exception {
		// A null issuer makes the certificate self-issued: the issuer name is the subject.
		X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer
				.getSubjectX500Principal().getEncoded());
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial),
				from, to, new X500Name(subject), key);
		// Basic constraints are always added and always critical; the extra extensions are all
		// non-critical.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		// ext holds OID and value pairs; an odd length or wrong types fail on the index or the
		// casts.
		for (int i = 0; i < ext.length; i += 2) {
			b.addExtension((org.bouncycastle.asn1.ASN1ObjectIdentifier) ext[i], false, (ASN1Encodable) ext[i + 1]);
		}
		// An issuer key whose algorithm starts with "EC" signs with SHA256withECDSA, and any other
		// with SM3withSM2.
		String algo = issuerKey.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SM3withSM2";
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
				b.build(new JcaContentSignerBuilder(algo).setProvider(BC).build(issuerKey)));
	}

	@Test
	public void decodeAndReadAttributes() throws Exception {
		java.security.KeyPair keys = ecKeys();
		// Whole seconds, so validity dates read back equal these.
		Date from = new Date(System.currentTimeMillis() / 1000 * 1000 - DAY);
		Date to = new Date(from.getTime() + 30 * DAY);
		byte[] der = issue("C=CN,O=Belrerix,OU=Dev,CN=Alice", keys.getPublic(), null, keys.getPrivate(), 0x1234,
				from, to, false, Extension.keyUsage, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
				Extension.subjectAlternativeName, new GeneralNames(new GeneralName(GeneralName.dNSName,
						"*.example.com"))).getEncoded();
		Certificate cert = new Certificate(der);
		assertEquals("C=CN,O=Belrerix,OU=Dev,CN=Alice", cert.getSubject());
		// Self-issued, so the issuer CN is the subject's CN.
		assertEquals("Alice", cert.getIssuerCN());
		assertEquals("Dev", cert.getSubjectOU());
		// Serial 0x1234 is returned as the hex string "1234".
		assertEquals("1234", cert.getSerialNumber());
		assertEquals(from, cert.getValidityStart());
		assertEquals(to, cert.getValidityEnd());
		assertTrue(cert.isInValidity());
		assertEquals(Certificate.CERT_VERSION_V3, cert.getVersion());
		assertEquals(Certificate.KEYUSAGE_DIGITALSIGNATURE | Certificate.KEYUSAGE_KEYENCIPHERMENT, cert.getKeyUsage());
		assertEquals(Signature.ECDSAWITHSHA256, cert.getSignAlgorithm());
		assertEquals(256, cert.getPublicKeyBits());
		// Basic constraints is critical, because issue always marks it so, and key usage is not.
		assertTrue(cert.isExtensionCrical("2.5.29.19"));
		assertFalse(cert.isExtensionCrical("2.5.29.15"));
		// getExtensionValue returns the extension's inner encoding, equal to the KeyUsage object's
		// own DER.
		assertArrayEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment).getEncoded(),
				cert.getExtensionValue("2.5.29.15"));
		assertFalse(cert.hasExtension("2.5.29.31"));
		assertArrayEquals(new String[] { "*.example.com" },
				cert.getMultipleValueAttribute(Certificate.ATTRIBUTE_DNS_NAME));
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(der);
		// The thumbprint is the hash of the whole DER certificate.
		assertArrayEquals(sha1, cert.computeThumbprint(Hash.SHA1));
		assertArrayEquals(sha1, cert.getHashAttribute(Certificate.ATTRIBUTE_THUMBPRINT, Hash.SHA1));
		assertArrayEquals(der, new Certificate(cert.pemEncode()).derEncode());
		// The constructor takes PEM and unwrapped Base64 as well as DER.
		assertArrayEquals(der, new Certificate(Base64.encode(Base64.ENCODE_NO_NL, der)).derEncode());
		assertTrue(cert.matchHost("www.example.com"));
		assertFalse(cert.matchHost("a.b.example.com"));

		byte[] damaged = Arrays.copyOf(der, der.length - 1);
		try {
			new Certificate(damaged);
			fail("a truncated certificate was taken");
		} catch (PkiException e) {
		}
		damaged = der.clone();
		// The outer tag becomes SET instead of SEQUENCE.
		damaged[0] = 0x31;
		try {
			new Certificate(damaged);
			fail("a certificate with a wrong tag was taken");
		} catch (PkiException e) {
		}
	}

	@Test
	public void matchExpressions() throws Exception {
		java.security.KeyPair keys = ecKeys();
		Certificate cert = new Certificate(issue("O=Belrerix,CN=Bob", keys.getPublic(), null, keys.getPrivate(), 10,
				new Date(), new Date(System.currentTimeMillis() + DAY), false, Extension.keyUsage, new KeyUsage(
						KeyUsage.digitalSignature | KeyUsage.nonRepudiation)).getEncoded());
		// "bob" matches CN Bob. For a key usage of digitalSignature plus nonRepudiation, &3 holds
		// and &4 fails, so & tests for shared bits with the key usage value.
		assertTrue(cert.match("SUBJECT_CN=bob && KEYUSAGE&3"));
		// The first clause fails, as the CN is not Alice, and the second succeeds: serial 10 is 0A
		// in hex.
		assertTrue(cert.match("ATTRIBUTE_SUBJECT_CN=Alice || SN_HEX=0A"));
		assertFalse(cert.match("SUBJECT_CN=Bob && KEYUSAGE&4"));
		// HAS_PRIVKEY is 0, as this certificate is bound to no key pair.
		assertTrue(cert.match("SUBJECT_O!=Other && HAS_PRIVKEY=0"));
		assertFalse(cert.match("SUBJECT_EMAIL=bob@example.com"));
		// Malformed or unusable expressions throw instead of returning false.
		for (String bad : new String[] { "NO_SUCH=1", "SUBJECT_CN&1", "KEYUSAGE=x", "THUMBPRINT=00" }) {
			try {
				cert.match(bad);
				fail(bad);
			} catch (PkiException e) {
			}
		}
		// a multi-value attribute, its type, and a string one read through the string getter
		assertTrue(Certificate.isMultipleValueAttribute(Certificate.ATTRIBUTE_SUBJECT_CN));
		assertEquals(Certificate.CERT_ATTRIBUTE_TYPE_HASH, Certificate.getAttributeType(Certificate.ATTRIBUTE_THUMBPRINT));
		assertEquals("Bob", cert.getAttribute(Certificate.ATTRIBUTE_SUBJECT_CN));
		assertNull(cert.getSubjectEmail());
		// The friendly name can be set, while subject fields cannot.
		cert.setAttribute(Certificate.ATTRIBUTE_EX_FRIENDLY_NAME, "bob's");
		assertEquals("bob's", cert.getAttribute(Certificate.ATTRIBUTE_EX_FRIENDLY_NAME));
		try {
			cert.setAttribute(Certificate.ATTRIBUTE_SUBJECT, "CN=Eve");
			fail("the subject was set");
		} catch (PkiException e) {
		}
	}

	@Test
	public void keyPairOfTheSoftwareDevice() throws Exception {
		Device device = DeviceTest.software();
		assertTrue(device.verifyPwd(Device.USER_PWD, DeviceTest.USER));
		KeyPair kp = device.getKeyPair(device.generateKeyPair(4));
		PublicKey pub = kp.getPublicKey();
		// The device's public key encoding is standard SubjectPublicKeyInfo, which JCA's EC key
		// factory parses with BouncyCastle.
		java.security.PublicKey key = KeyFactory.getInstance("EC", BC).generatePublic(
				new X509EncodedKeySpec(pub.encode()));
		java.security.KeyPair ca = ecKeys();
		// A separate EC key signs the certificate, so it holds the device's key without being
		// self-signed by it.
		Certificate cert = new Certificate(issue("CN=Carol", key, null, ca.getPrivate(), 11, new Date(), new Date(
				System.currentTimeMillis() + DAY), false).getEncoded());
		assertTrue(cert.matchPublicKey(pub));
		// The certificate finds its private key on the device from the public key it carries.
		assertTrue(cert.hasPrivateKey());

		Signature signer = cert.getSignObject();
		// The sign object follows the key's algorithm, SM3WITHSM2, not the ECDSA algorithm that
		// signed the certificate.
		assertEquals(Signature.SM3WITHSM2, signer.getAlgorithm());
		signer.update("data".getBytes("UTF-8"));
		byte[] sig = signer.sign();
		Signature verifier = cert.getVerifyObject();
		verifier.update("data".getBytes("UTF-8"));
		assertTrue(verifier.verify(sig));
		assertEquals("secret", new String(cert.decrypt(cert.encrypt("secret".getBytes("UTF-8"))), "UTF-8"));
		assertNotNull(cert.getKeyPair(null));
		// With the local machine flag no key pair is found for the sign purpose.
		assertNull(cert.getKeyPair(Certificate.SEARCH_KEYPAIR_FLAG_LOCAL_MACHINE, Certificate.PURPOSE_SIGN, null));

		// bound to its key pair, the certificate is a user certificate that can be the default
		device.installCert(cert);
		assertNotNull(Certificate.getUserCert(Certificate.USERCERT_TYPE_SIGN, "SUBJECT_CN=Carol"));
		cert.setDefaultCertificate(true, Certificate.PURPOSE_SIGN);
		assertArrayEquals(cert.derEncode(), Certificate.getDefaultCertificate(true, Certificate.PURPOSE_SIGN)
				.derEncode());
		// verifyUserPwd checks against the device's user password.
		assertFalse(cert.verifyUserPwd("wrong"));
		assertTrue(cert.verifyUserPwd(DeviceTest.USER));
		device.free();
	}
}
