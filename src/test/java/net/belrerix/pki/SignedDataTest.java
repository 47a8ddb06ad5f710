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
	static PrivateKey caKey;
	/** The RSA signer, from a PFX; the SM2 signer, a key pair made on the software device. */
	static Certificate rsa;
	static Certificate sm2;
	static PkiServer server;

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
		ks.setKeyEntry("user", user.getPrivate(), "pfx".toCharArray(), new X509Certificate[] {
				issue("RSA Signer", SubjectPublicKeyInfo.getInstance(user.getPublic().getEncoded())), caCert });
		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		ks.store(pfx, "pfx".toCharArray());

		Device device = DeviceTest.software();
		assertTrue(device.verifyPwd(Device.USER_PWD, DeviceTest.USER));
		CertStore store = CertStore.loadPfx(pfx.toByteArray(), "pfx");
		for (int i = 0; i < store.getCertificateCount(); i++) {
			Certificate c = store.getCertificate(i);
			rsa = c.match("SUBJECT_CN=RSA Signer") ? c : rsa;
		}
		store.free();
		KeyPair kp = device.getKeyPair(device.generateKeyPair(4));
		sm2 = new Certificate(issue("SM2 Signer", SubjectPublicKeyInfo.getInstance(kp.getPublicKey().encode())));
		device.installCert(sm2);
		kp.free();
		device.free();

		Object[] tsa = TimeStampTest.tsa("Sign TSA");
		server = new PkiServer();
		server.setTsa((X509Certificate) tsa[0], (PrivateKey) tsa[1]);
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	static SignedData signer(Certificate cert) throws PkiException {
		SignedData sd = new SignedData(true);
		sd.setSignCertificate(cert);
		return sd;
	}

	@Test
	public void attachedSignatureVerifies() throws Exception {
		byte[] msg = signer(rsa).sign(DATA);
		assertTrue(SignedData.isSign(msg));
		assertFalse(SignedData.isDetachedSign(msg));
		SignedData v = new SignedData(false);
		assertArrayEquals(DATA, v.verify(msg));
		assertEquals("CN=RSA Signer", v.getSignCertificate(0).getSubject());
		assertEquals(Signature.SHA256WITHRSA, v.getSignAlgorithm(0));
		assertTrue(v.getSigningTime(0).getTime() > System.currentTimeMillis() - 60000);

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
		out.write(sd.signInit());
		out.write(sd.signUpdate(DATA, 0, 5));
		out.write(sd.signUpdate(DATA, 5, DATA.length - 5));
		out.write(sd.signFinal());
		byte[] sig = out.toByteArray();
		assertTrue(SignedData.isDetachedSign(sig));

		SignedData v = new SignedData(false);
		assertTrue(v.detachedVerify(DATA, sig));
		assertFalse(v.detachedVerify("another message".getBytes(), sig));
		v.detachedVerifyInit(sig);
		v.detachedVerifyUpdate(DATA, 0, 7);
		v.detachedVerifyUpdate(DATA, 7, DATA.length - 7);
		v.detachedVerifyFinal();
		assertEquals(Signature.SM3WITHSM2, v.getSignAlgorithm(0));
		assertEquals(Hash.SM3, v.getHashAlgorithm(0));
		assertTrue(v.detachedVerifyHash(0, Hash.computeHash(Hash.SM3, DATA)));
		assertFalse(v.detachedVerifyHash(0, Hash.computeHash(Hash.SM3, "another message".getBytes())));
	}

	@Test
	public void coSignAndCountersign() throws Exception {
		SignedData sd = signer(rsa);
		sd.sign(DATA);
		sd.setSignCertificate(sm2);
		byte[] msg = sd.coSign();
		msg = sd.countersign(0, Signature.SM3WITHSM2, sm2, null);

		SignedData v = new SignedData(false);
		assertArrayEquals(DATA, v.verify(msg));
		assertEquals(2, v.getSignerCount());
		assertEquals("CN=SM2 Signer", v.getSignCertificate(1).getSubject());
		assertEquals(1, v.getCountersignCount(0));
		assertTrue(v.verifyCountersign(0, 0));
		assertFalse("not the countersigner", v.verifyCountersign(0, 0, rsa));
		assertEquals("CN=SM2 Signer", v.getCountersignCert(0, 0).getSubject());
	}

	@Test
	public void timeStampedSignature() throws Exception {
		SignedData sd = signer(rsa);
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
		assertEquals(v.getTimeStampTime(0), v.getSignatureTimeStamp(0).getTime());
		assertTrue(v.hasContentTimeStamp(0));
		assertEquals(Hash.SHA256, v.verifyContentTimeStamp(0).getHashAlgorithm());
		assertFalse("not the TSA", v.verifyTimeStamp(0, rsa));
	}

	/** Where part starts in data, -1 if nowhere. */
	static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return i;
			}
		}
		return -1;
	}
}
