/*
 * Runs ECDH between two temporary P-384 key pairs on the software device. Both sides must derive
 * the same 48-byte secret, and cofactor ECDH must give that secret too. Agreement across curves,
 * and DH with an RSA key pair, must be refused.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class KeyAgreementTest {
	@Test
	public void bothSidesAgree() throws Exception {
		Device device = DeviceTest.software();
		KeyPair a = device.generateTempECCKeyPair(Device.ECC_CURVE_P384);
		KeyPair b = device.generateTempECCKeyPair(Device.ECC_CURVE_P384);
		PublicKey aPub = a.getPublicKey();
		PublicKey bPub = b.getPublicKey();
		byte[] secret = a.ecDH(bPub);
		// The secret is 48 bytes, the P-384 field size of 384 / 8.
		assertEquals(48, secret.length);
		assertArrayEquals(secret, b.ecDH(aPub));
		assertArrayEquals("cofactor 1: ECC CDH is ECDH", secret, b.ecCDH(aPub));

		KeyPair other = device.generateTempECCKeyPair(Device.ECC_CURVE_P256);
		PublicKey otherPub = other.getPublicKey();
		try {
			a.ecDH(otherPub);
			fail("keys on other curves");
		} catch (PkiException e) {
		}
		KeyPair rsa = device.generateTempRSAKeyPair(1024);
		try {
			rsa.dh(bPub);
			fail("DH with an RSA key");
		} catch (PkiException e) {
		}
		// Public keys, key pairs and the device are all released through the shared Freeable
		// interface.
		for (Freeable f : new Freeable[] { aPub, bPub, otherPub, a, b, other, rsa, device }) {
			f.free();
		}
	}
}
