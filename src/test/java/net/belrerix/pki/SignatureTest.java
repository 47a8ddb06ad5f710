/*
 * Holds the shared temporary key pairs (RSA-2048, P-256 and SM2) and checks Signature in its
 * modes. These are streaming sign and verify, RSA-PSS, signatures checked by the JDK and Bouncy
 * Castle, signing through ICertReqSignHash, hash-only signHash and verifyHash, and refusals. The
 * sign and verify helpers free the Signature they are given, so each one built for them serves one
 * message only.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignatureTest {
	static final byte[] MSG = "a message to sign".getBytes();
	/**
	 * These stay null until keys() runs. Nothing here frees them, so they last for the whole run
	 * and other test classes use them too.
	 */
	static KeyPair rsa;
	static KeyPair p256;
	static KeyPair sm2;

	/** Temporary key pairs, made once for the tests of this package. */
	@BeforeClass
	public static synchronized void keys() throws PkiException {
		// The null check runs under synchronized, so the pairs are made once even when keys() is
		// called from several test classes.
		if (rsa == null) {
			Device device = DeviceTest.software();
			rsa = device.generateTempRSAKeyPair(2048);
			p256 = device.generateTempECCKeyPair(Device.ECC_CURVE_P256);
			sm2 = device.generateTempECCKeyPair(Device.ECC_CURVE_SM2);
			// The device handle is freed at once; the temporary key pairs are still used
			// afterwards.
			device.free();
		}
	}

	/** Whether a streaming verifier of the key pair's public key takes the signature over data. */
	static boolean verify(Signature verifier, byte[] data, byte[] signature) throws PkiException {
		try {
			verifier.update(data);
			// The finally block frees the verifier even when update or verify throws.
			return verifier.verify(signature);
		} finally {
			verifier.free();
		}
	}

	/**
	 * Feeds data to a streaming signer and returns its signature, always freeing the signer
	 * afterwards.
	 */
	static byte[] sign(Signature signer, byte[] data) throws PkiException {
		try {
			signer.update(data);
			return signer.sign();
		} finally {
			signer.free();
		}
	}

	@Test
	public void signAndVerify() throws Exception {
		KeyPair[] keys = { rsa, p256, sm2 };
		int[] algos = { Signature.SHA256WITHRSA, Signature.ECDSAWITHSHA256, Signature.SM3WITHSM2 };
		RSAPSSParam pss = new RSAPSSParam(Hash.SHA256, Hash.SHA256, 32);
		// The loop runs one step past keys.length. That extra step, i == 3, signs with the RSA key
		// using the PSS parameters above.
		for (int i = 0; i <= keys.length; i++) {
			KeyPair kp = i < keys.length ? keys[i] : rsa;
			PublicKey pub = kp.getPublicKey();
			byte[] sig = sign(i < keys.length ? new Signature(algos[i], kp) : new Signature(pss, kp), MSG);
			assertTrue(verify(i < keys.length ? new Signature(algos[i], pub) : new Signature(pss, pub), MSG, sig));
			// A fresh verifier is built because verify frees the one it is given.
			assertFalse(verify(i < keys.length ? new Signature(algos[i], pub) : new Signature(pss, pub),
					"a changed message".getBytes(), sig));
			pub.free();
		}
	}

	@Test
	public void signaturesOthersVerify() throws Exception {
		java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
		// The JDK parses the encoded public key and checks the library's SHA256withRSA signature.
		jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa.getPublicKey().encode())));
		jdk.update(MSG);
		assertTrue(jdk.verify(sign(new Signature(Signature.SHA256WITHRSA, rsa), MSG)));

		// SM2 hashes the Z value of the default user ID first
		BouncyCastleProvider bc = new BouncyCastleProvider();
		java.security.Signature sm3sm2 = java.security.Signature.getInstance("SM3withSM2", bc);
		sm3sm2.initVerify(KeyFactory.getInstance("EC", bc).generatePublic(
				new X509EncodedKeySpec(sm2.getPublicKey().encode())));
		sm3sm2.update(MSG);
		assertTrue(sm3sm2.verify(sign(new Signature(Signature.SM3WITHSM2, sm2), MSG)));
	}

	@Test
	public void signOverAHash() throws Exception {
		// the key pair as ICertReqSignHash: the hash (after Z for SM2) is signed by the key pair
		assertTrue(verify(new Signature(Signature.SM3WITHSM2, sm2.getPublicKey()), MSG,
				sign(new Signature((ICertReqSignHash) sm2, Signature.SM3WITHSM2, null), MSG)));
		assertTrue(verify(new Signature(Signature.SHA3_512WITHRSA, rsa.getPublicKey()), MSG,
				sign(new Signature((ICertReqSignHash) rsa, Signature.SHA3_512WITHRSA, null), MSG)));

		// a hash-only algorithm signs and verifies the value given
		byte[] hash = Hash.computeHash(Hash.SHA256, MSG);
		// Plain ECDSA applies no hash of its own. signHash takes the SHA-256 value computed above,
		// verifyHash checks it, and a changed byte fails.
		Signature ecdsa = new Signature(Signature.ECDSA, p256);
		byte[] sig = ecdsa.signHash(hash);
		Signature verifier = new Signature(Signature.ECDSA, p256.getPublicKey());
		assertTrue(verifier.verifyHash(hash, sig));
		hash[0] ^= 1;
		assertFalse(verifier.verifyHash(hash, sig));
		try {
			// update throws on this hash-only Signature.
			ecdsa.update(MSG);
			fail("a hash-only algorithm has no streaming context");
		} catch (PkiException e) {
		}
		ecdsa.free();
		verifier.free();
	}

	@Test
	public void refusals() throws Exception {
		try {
			new Signature(Signature.ECDSAWITHSHA256, rsa);
			fail("ECDSA on an RSA key");
		} catch (JniException e) {
		}
		Signature signer = new Signature(Signature.SHA256WITHRSA, rsa);
		try {
			// A 20-byte value is refused as a SHA-256 hash, which is 32 bytes.
			signer.signHash(new byte[20]);
			fail("a SHA-1 sized hash for SHA-256");
		} catch (PkiException e) {
		}
		signer.free();
		// A malformed signature makes verify return false rather than throw.
		assertFalse(verify(new Signature(Signature.SM3WITHSM2, sm2.getPublicKey()), MSG, new byte[] { 0x30, 0 }));
	}
}
