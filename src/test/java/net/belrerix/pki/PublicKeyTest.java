package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class PublicKeyTest {
	static final byte[] CLEAR = "a content key".getBytes();

	@Test
	public void encryptAndDecrypt() throws Exception {
		SignatureTest.keys();
		KeyPair rsa = SignatureTest.rsa;
		KeyPair sm2 = SignatureTest.sm2;
		PublicKey rsaPub = rsa.getPublicKey();
		PublicKey sm2Pub = sm2.getPublicKey();
		byte[] pkcs1 = rsaPub.encrypt(KeyPair.RSA_PKCS1_V1_5_ENC, CLEAR);
		assertArrayEquals(CLEAR, rsa.decrypt(KeyPair.RSA_PKCS1_V1_5_ENC, pkcs1));
		RSAOAEPParam oaep = new RSAOAEPParam(Hash.SHA256, Hash.SHA1, "label".getBytes());
		assertArrayEquals(CLEAR, rsa.rsaOaepDecrypt(oaep, rsaPub.rsaOaepEncrypt(oaep, CLEAR)));
		byte[] raw = rsaPub.encrypt(KeyPair.RSA_RAW_ENC, CLEAR);
		byte[] block = rsa.decrypt(KeyPair.RSA_RAW_ENC, raw);
		assertEquals("raw RSA gives the whole block", 256, block.length);
		assertEquals(new java.math.BigInteger(1, CLEAR), new java.math.BigInteger(1, block));

		// SM2 cipher text is DER; its C1 || C3 || C2 form decrypts too
		byte[] cipher = sm2Pub.encrypt(KeyPair.SM2_ENC, CLEAR);
		assertEquals(0x30, cipher[0]);
		assertArrayEquals(CLEAR, sm2.decrypt(KeyPair.SM2_ENC, cipher));
		assertArrayEquals(CLEAR, sm2.decrypt(KeyPair.SM2_ENC, Util.decodeSM2Cipher(cipher)));
		cipher[cipher.length - 1] ^= 1;
		try {
			sm2.decrypt(KeyPair.SM2_ENC, cipher);
			fail("a changed SM2 cipher");
		} catch (PkiException e) {
		}
		try {
			sm2Pub.encrypt(KeyPair.RSA_PKCS1_V1_5_ENC, CLEAR);
			fail("RSA encryption with an SM2 key");
		} catch (PkiException e) {
		}
		rsaPub.free();
		sm2Pub.free();
	}

	@Test
	public void keyEncodings() throws Exception {
		SignatureTest.keys();
		PublicKey rsaPub = SignatureTest.rsa.getPublicKey();
		PublicKey sm2Pub = SignatureTest.sm2.getPublicKey();
		// export and encode give the SubjectPublicKeyInfo; modulus and exponent make the key again
		java.security.interfaces.RSAPublicKey jdk = (java.security.interfaces.RSAPublicKey) KeyFactory
				.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsaPub.export()));
		assertEquals(jdk.getModulus(), rsaPub.getModulus());
		PublicKey again = PublicKey.getRSAPublicKey(rsaPub.getModulus(), rsaPub.getPublicExponent());
		assertArrayEquals(rsaPub.encode(), again.encode());
		assertEquals(2048, again.getBits());

		ECPublicKey ec = (ECPublicKey) KeyFactory.getInstance("EC", new BouncyCastleProvider())
				.generatePublic(new X509EncodedKeySpec(sm2Pub.encode()));
		assertEquals(ec.getW().getAffineX(), sm2Pub.getX());
		assertEquals(ec.getW().getAffineY(), sm2Pub.getY());
		assertEquals(Device.ECC_CURVE_SM2, sm2Pub.getECCCurve());
		assertTrue(sm2Pub.isSM2());
		assertEquals(-1, rsaPub.getECCCurve());
		for (PublicKey key : new PublicKey[] { again, rsaPub, sm2Pub }) {
			key.free();
		}
	}
}
