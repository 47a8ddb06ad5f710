/*
 * Checks CertStore, the library's certificate collection. Once per class, JCA and BouncyCastle
 * build an RSA CA, a user certificate it signs and a PKCS#12 PFX that holds the user's key and
 * both certificates. The tests load that PFX and a P7C exported from it, and confirm that the
 * user's key is usable for signing. They also use the process-wide named stores and swap the
 * registered root certificates through Util.setRootCert, restoring them afterwards.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class CertStoreTest {
	private static X509Certificate caCert;
	private static X509Certificate userCert;
	/** A PFX (password "pfx") of the user's key with the user and CA certificates. */
	private static byte[] pfx;

	/**
	 * Builds an RSA-signed X.509 v3 certificate valid from now for one day (86400000 ms), with
	 * System.nanoTime as the serial so each certificate gets a distinct one.
	 */
	private static X509Certificate cert(String subject, java.security.PublicKey key, String issuer, PrivateKey signer)
			throws Exception {
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L),
				new X500Name(subject), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	@BeforeClass
	public static void makePfx() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		java.security.KeyPair ca = g.generateKeyPair();
		java.security.KeyPair user = g.generateKeyPair();
		// The CA is self-signed: subject and issuer are the same name and its own key signs it.
		caCert = cert("CN=Store CA", ca.getPublic(), "CN=Store CA", ca.getPrivate());
		userCert = cert("CN=Store User", user.getPublic(), "CN=Store CA", ca.getPrivate());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain is given leaf first, so the PFX carries the user certificate followed by the
		// CA.
		ks.setKeyEntry("user", user.getPrivate(), "pfx".toCharArray(), new X509Certificate[] { userCert, caCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "pfx".toCharArray());
		pfx = out.toByteArray();
	}

	/**
	 * Logs the software device in with the user password and frees it, then loads the class PFX
	 * with the right password.
	 */
	private static CertStore loadPfx() throws PkiException {
		Device device = DeviceTest.software();
		assertTrue(device.verifyPwd(Device.USER_PWD, DeviceTest.USER));
		device.free();
		return CertStore.loadPfx(pfx, "pfx");
	}

	@Test
	public void pfxUserCertificateSignsWithItsKeyPair() throws Exception {
		// A wrong PFX password gives null rather than an exception.
		assertNull("wrong password", CertStore.loadPfx(pfx, "wrong"));
		CertStore store = loadPfx();
		assertEquals(2, store.getCertificateCount());
		// After the PFX load the user certificate is found in the MY store by a subject and issuer
		// expression.
		Certificate user = Certificate.select(CertStore.MY, "SUBJECT_CN=Store User && ISSUER_CN=Store CA");
		assertArrayEquals(userCert.getEncoded(), user.derEncode());

		byte[] hash = MessageDigest.getInstance("SHA-256").digest("to sign".getBytes());
		// signHash takes a SHA-256 digest computed by the caller; JCA's SHA256withRSA hashes the
		// raw message itself, so its successful verify shows the two produce the same signature
		// input.
		byte[] sig = new Signature(Signature.SHA256WITHRSA, user.getKeyPair(DeviceTest.USER)).signHash(hash);
		java.security.Signature v = java.security.Signature.getInstance("SHA256withRSA");
		v.initVerify(userCert);
		v.update("to sign".getBytes());
		assertTrue(v.verify(sig));
		store.free();
	}

	@Test
	public void p7cExportedAndLoaded() throws Exception {
		CertStore store = loadPfx();
		byte[] p7c = store.exportP7c();
		// The P7C is checked independently by the JDK's CertificateFactory, which must find both
		// certificates.
		assertEquals(2, CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(p7c))
				.size());
		CertStore back = CertStore.loadP7c(p7c);
		assertEquals(2, back.getCertificateCount());
		assertTrue(back.getCertificate(0).match("SUBJECT_CN=Store CA || SUBJECT_CN=Store User"));
		// A bare DER certificate is not a P7C and yields null.
		assertNull("not a P7C", CertStore.loadP7c(userCert.getEncoded()));
		store.free();
		back.free();
	}

	/** Named stores live for the process, one per type and name; a memory store is new each time. */
	@Test
	public void namedStoresKeepCertificates() throws Exception {
		Certificate ca = new Certificate(caCert.getEncoded());
		CertStore others = new CertStore(CertStore.CURRENT_USER, CertStore.OTHERS);
		// The named store lives for the process and may already hold certificates, so counts are
		// taken relative to this baseline.
		int count = others.getCertificateCount();
		others.addCertificate(ca);
		// Adding the same certificate twice raises the count by one only.
		others.addCertificate(ca);
		// A second object for the same type and name sees the first one's addition, and a deletion
		// through it shows in the first.
		CertStore again = new CertStore(CertStore.CURRENT_USER, CertStore.OTHERS);
		assertEquals(count + 1, again.getCertificateCount());
		again.deleteCertificate(ca);
		assertEquals(count, others.getCertificateCount());
		try {
			// Deleting a certificate that is no longer in the store throws.
			others.deleteCertificate(ca);
			fail("no longer there");
		} catch (PkiException e) {
		}
		assertEquals(0, CertStore.createMemoryStore().getCertificateCount());
		try {
			new CertStore(CertStore.CURRENT_USER, "nowhere");
			fail("no such store");
		} catch (PkiException e) {
		}
		others.free();
		again.free();
	}

	@Test
	public void rootCertificatesKeptWhenAddedToAndRestored() throws Exception {
		CertStore roots = CertStore.createMemoryStore();
		roots.addCertificate(new Certificate(caCert.getEncoded()));
		CertStore none = CertStore.createMemoryStore();
		Certificate user = new Certificate(userCert.getEncoded());
		Util.setRootCert(Util.STORE_FLAG_REPLACE, roots);
		// ADDTEMP with an empty store leaves the CA installed by REPLACE in place, so the user's
		// path is the CA plus the user: 2 certificates.
		Util.setRootCert(Util.STORE_FLAG_ADDTEMP, none);
		assertEquals(2, user.buildCertPath().length);
		// After RESTORE the CA is no longer a root, so no path can be built and buildCertPath
		// gives null.
		Util.setRootCert(Util.STORE_FLAG_RESTORE, null);
		assertNull(user.buildCertPath());
		roots.free();
		none.free();
	}
}
