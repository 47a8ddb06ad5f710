/*
 * Exercises key pairs on devices. It covers export and import of a stored key pair, temporary
 * pairs that are never stored, bringing an RSA KeyStore entry into the software device, and a
 * KeyPairPool that hands freed key pairs out again. Tests that make a fresh sub-device delete it
 * at the end. The test that imports into the shared software device deletes the imported key pair
 * again.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class KeyPairTest {
	@Test
	public void exportedKeyPairImported() throws Exception {
		Device sub = DeviceTest.newSubDevice();
		assertTrue(sub.verifyPwd(Device.USER_PWD, "user"));
		// Generating and importing key pairs need the user login made by verifyPwd just above.
		KeyPair kp = sub.generateECCKeyPair(Device.ECC_CURVE_P384, KeyPair.ENCRYPT, "enc");
		KeyPair copy = sub.importKeyPair(KeyPair.KEYAGREEMENT, "copy", kp.export());
		// The stored name carries a suffix for its usage: "#K" for KEYAGREEMENT here, "#E" for
		// ENCRYPT below.
		assertEquals("copy#K", copy.getName());
		assertEquals(Device.ECC_CURVE_P384, copy.getECCCurve());
		assertArrayEquals(kp.export(), copy.export());
		// Two key pairs are now stored: the generated one and its imported copy.
		assertEquals(2, sub.getKeyPairCount());
		assertEquals("enc#E", KeyPair.findKeyPair(0, sub.getSerialNumber(), 0, "user", KeyPair.ENCRYPT, "enc")
				.getName());
		try {
			// The same lookup with a wrong user password must throw instead of returning the key
			// pair.
			KeyPair.findKeyPair(0, sub.getSerialNumber(), 0, "wrong", KeyPair.ENCRYPT, "enc");
			fail();
		} catch (PkiException e) {
		}
		sub.delete();
		sub.free();
	}

	@Test
	public void temporaryKeyPairNotKept() throws Exception {
		Device device = DeviceTest.software();
		int count = device.getKeyPairCount();
		KeyPair temp = device.generateTempECCKeyPair(Device.ECC_CURVE_SM2);
		assertTrue(temp.isSM2());
		assertEquals(256, temp.getBits());
		// The device's key pair count is unchanged because a temporary pair is not stored, and
		// delete on it throws.
		assertEquals(count, device.getKeyPairCount());
		try {
			temp.delete();
			fail();
		} catch (PkiException e) {
		}
		temp.free();
		device.free();
	}

	@Test
	public void keyStoreEntryBroughtIntoTheSoftwareDevice() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		java.security.KeyPair keys = g.generateKeyPair();
		// The certificate is self-signed, with the same name as issuer and subject and both
		// validity dates set to the current time.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=k"), BigInteger.ONE, new Date(), new Date(), new X500Name("CN=k"), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with a null stream and password gives an empty PKCS12 store, ready for
		// setKeyEntry.
		store.load(null, null);
		store.setKeyEntry("k", keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { cert });

		Device device = DeviceTest.software();
		assertTrue(device.verifyPwd(Device.USER_PWD, DeviceTest.USER));
		// The entry is found by its certificate here and by its alias below. Both lookups name the
		// same key pair on the device.
		KeyPair kp = Util.getKeyPairFromKeyStore(store, cert, "pw");
		assertNotNull(kp);
		assertEquals(1024, kp.getBits());
		int count = device.getKeyPairCount();
		KeyPair again = Util.getKeyPairFromKeyStore(store, "k", "pw");
		assertEquals(kp.getName(), again.getName());
		assertEquals("the same key is not imported twice", count, device.getKeyPairCount());
		// The imported key pair is deleted so the shared software device ends the test without it.
		device.deleteKeyPair(kp.getName());
		kp.free();
		again.free();
		device.free();
	}

	@Test
	public void pooledKeyPairHandedOutAgain() throws Exception {
		Device sub = DeviceTest.newSubDevice();
		assertTrue(sub.verifyPwd(Device.USER_PWD, "user"));
		// The pool lookup string is the device id, then "#", then the name that generateKeyPair(7)
		// returns.
		String str = sub.getId() + "#" + sub.generateKeyPair(7);
		KeyPairPool pool = new KeyPairPool();
		KeyPair kp = pool.getKeyPair(str, 0, "user");
		// Freeing a pooled key pair returns it to the pool, so the next getKeyPair with the same
		// string gives back the very same object.
		kp.free();
		assertSame(kp, pool.getKeyPair(str, 0, "user"));
		assertTrue(kp.isInPool());
		kp.sign(Signature.ECDSA, null, new byte[32]);

		// a clone is the same key pair; it goes back only when both holders have freed it
		KeyPair copy = (KeyPair) kp.clone();
		assertSame(kp, copy);
		// The copy still holds the key pair after kp.free, so the pool builds a separate key pair
		// for the next request.
		kp.free();
		KeyPair other = pool.getKeyPair(str, 0, "user");
		assertNotSame(kp, other);
		copy.free();
		// Once copy is freed as well, the first key pair is back in the pool and is handed out
		// again.
		assertSame(kp, pool.getKeyPair(str, 0, "user"));
		kp.free();
		other.free();

		// freeIdle releases pooled key pairs that have been idle longer than the given time. With
		// 60000 the pair returned just now stays pooled. With 0 it is released, and its handle can
		// no longer sign.
		pool.freeIdle(60000);
		assertTrue("returned just now", kp.isInPool());
		pool.freeIdle(0);
		assertFalse(kp.isInPool());
		try {
			kp.sign(Signature.ECDSA, null, new byte[32]);
			fail("the handle is freed");
		} catch (PkiException e) {
		}
		sub.delete();
		sub.free();
	}
}
