/*
 * Checks PKCS#10 certification requests in both directions. A request built by the software
 * device, or by CertReq's own sign methods, is decoded back through new CertReq(byte[]). The
 * decoded subject, key, algorithm and attributes are compared with what was put in, and the
 * signature is checked by CertReq.verify and, for RSA-PSS and SM2, by BouncyCastle. Requests that
 * are unsigned, signed with a mismatched algorithm or not requests at all must throw PkiException.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Strings;
import org.junit.Test;

public class CertReqTest {
	@Test
	public void deviceRequestDecodedAndVerified() throws Exception {
		Device device = DeviceTest.software();
		// The device is logged in with the user password before it is asked to generate a key and
		// sign, and freed at the end of the test.
		assertTrue(device.verifyPwd(Device.USER_PWD, DeviceTest.USER));
		String name = device.generateKeyPair(7);
		byte[] der = device.generatePKCS10CertReq("CN=Alice,O=Org,C=CN", name, Signature.ECDSAWITHSHA256, null);

		CertReq req = new CertReq(der);
		assertTrue(req.verify());
		// The subject comes back with C first, the reverse of the order passed at generation.
		assertEquals("C=CN,O=Org,CN=Alice", req.getSubject());
		assertEquals("Alice", req.getCN());
		assertEquals(Signature.ECDSAWITHSHA256, req.getSignAlgorithm());
		assertArrayEquals(device.getKeyPair(name).getPublicKey().encode(), req.getPublicKey().encode());
		// Re-encoding the decoded request gives the exact input bytes.
		assertArrayEquals(der, req.derEncode());

		// Strings.fromByteArray maps each byte to one char, so the index of "Alice" in the string
		// is its byte offset in the DER; changing that byte leaves the structure valid but breaks
		// the signature.
		der[Strings.fromByteArray(der).indexOf("Alice")] = 'B';
		CertReq changed = new CertReq(der);
		assertEquals("Blice", changed.getCN());
		assertFalse(changed.verify());
		device.free();
	}

	/** Also checked by BouncyCastle: the RSA-PSS parameters and the SM2 Z value are standard. */
	@Test
	public void rsaPssAndSm2CallbackSignaturesVerify() throws Exception {
		Device device = DeviceTest.software();
		KeyPair rsa = device.generateTempRSAKeyPair(1024);
		CertReq req = new CertReq();
		req.setSubject(true, "CN=Pss");
		// The PSS form of sign takes the key and an RSAPSSParam instead of an algorithm constant;
		// the decoded request still reports Signature.RSA_PSS.
		byte[] pss = req.sign(rsa, new RSAPSSParam(Hash.SHA256, Hash.SHA256, 32));
		assertEquals(Signature.RSA_PSS, new CertReq(pss).getSignAlgorithm());

		KeyPair sm2 = device.generateTempECCKeyPair(Device.ECC_CURVE_SM2);
		req = new CertReq();
		req.setCN("Sm2");
		// This sign overload also takes the encoded public key along with the key pair and the
		// algorithm.
		byte[] viaCallback = req.sign(sm2, sm2.getPublicKey().encode(), Signature.SM3WITHSM2);
		for (byte[] der : new byte[][] { pss, viaCallback }) {
			assertTrue(new CertReq(der).verify());
			PKCS10CertificationRequest bc = new PKCS10CertificationRequest(der);
			assertTrue(bc.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(
					new BouncyCastleProvider()).build(bc.getSubjectPublicKeyInfo())));
		}
		device.free();
	}

	@Test
	public void subjectPartsInNameOrderAndAttributesKept() throws Exception {
		CertReq req = new CertReq();
		req.setSubjectEncodeType("PrintableString");
		req.setCN("Bob");
		req.setC("CN");
		req.setOU(new String[] { "A", "B" });
		req.setO("Org");
		req.addAttribute("1.2.840.113549.1.9.7", new byte[] { 0x0c, 2, 'p', 'w' });
		req.setSmimeCapabities("2.16.840.1.101.3.4.1.2");
		// A second setSmimeCapabities call replaces the first list, as the check of
		// getSmimeCapabities below shows.
		req.setSmimeCapabities("2.16.840.1.101.3.4.1.42,1.2.840.113549.3.7");
		Device device = DeviceTest.software();
		CertReq back = new CertReq(req.sign(device.generateTempECCKeyPair(Device.ECC_CURVE_P256),
				Signature.ECDSAWITHSHA1));
		// Setters were called CN, C, OU, O, yet the subject reads C, O, OU, OU, CN: the parts are
		// ordered by name type, and the two OUs keep their order.
		assertEquals("C=CN,O=Org,OU=A,OU=B,CN=Bob", back.getSubject());
		assertArrayEquals(new String[] { "A", "B" }, back.getMultipleOU());
		assertNull("no such part", back.getEmail());
		// CN=Bob is the last part encoded, so its value ends the subject as tag, length 3, "Bob":
		// the tag sits 5 bytes from the end and must be PrintableString (0x13), as set above.
		assertEquals(0x13, back.getSubjectEncode()[back.getSubjectEncode().length - 5]);
		// Two attributes: the one added explicitly, at index 0, and a second from the S/MIME
		// capabilities calls.
		assertEquals(2, back.getAttributeCount());
		assertEquals("1.2.840.113549.1.9.7", back.getAttributeType(0));
		assertArrayEquals(new byte[] { 0x0c, 2, 'p', 'w' }, back.getAttributeValue(0));
		assertEquals("2.16.840.1.101.3.4.1.42,1.2.840.113549.3.7", back.getSmimeCapabities());
		device.free();
	}

	@Test
	public void unsignedUnsupportedAndDamagedRefused() throws Exception {
		CertReq req = new CertReq();
		req.setCN("x");
		try {
			// derEncode refuses a request that has not been signed yet.
			req.derEncode();
			fail("not signed yet");
		} catch (PkiException e) {
		}
		Device device = DeviceTest.software();
		try {
			req.sign(device.generateTempECCKeyPair(Device.ECC_CURVE_P256), Signature.SHA256WITHRSA);
			fail("an RSA algorithm with an EC key");
		} catch (PkiException e) {
		}
		try {
			// Five bytes that are not a certification request are refused by the decoding
			// constructor.
			new CertReq(new byte[] { 0x30, 3, 2, 1, 0 });
			fail("not a request");
		} catch (PkiException e) {
		}
		device.free();
	}
}
