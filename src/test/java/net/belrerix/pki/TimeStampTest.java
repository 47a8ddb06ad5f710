/*
 * Runs time-stamp requests against a local PkiServer whose TSA signs with a self-signed EC
 * certificate made by tsa. startTsa creates that certificate and the server once before all tests,
 * and stopTsa closes the server afterwards. request only prepares a SHA-256 TimeStamp aimed at the
 * server's /tsa URL; getResponse sends it and returns a status code. The tests read the granted
 * token's fields and verify the token against the message or a TSA certificate. They also check
 * the status or PkiException for a wrong TSA certificate, a changed token, a wrong hash length, an
 * unknown TSA name and a token without a certificate.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import jcrypto.PkiServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TimeStampTest {
	static PkiServer server;
	static X509Certificate tsaCert;
	static final byte[] MESSAGE = "a message to time-stamp".getBytes();

	/** A self-signed certificate for time stamping (critical extended key usage timeStamping) and its key. */
	static Object[] tsa(String cn) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		java.security.KeyPair keys = g.generateKeyPair();
		X500Name name = new X500Name("CN=" + cn);
		long now = System.currentTimeMillis();
		// The serial is the current millisecond time, and validity runs from one minute before now
		// to 86400000 ms (one day) after.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
				new Date(now + 86400000L), name, keys.getPublic());
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		// The certificate is signed with its own private key through the Bouncy Castle provider,
		// so issuer and subject are the same name.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(
				"SHA256withECDSA").setProvider(new BouncyCastleProvider()).build(keys.getPrivate())));
		return new Object[] { cert, keys.getPrivate() };
	}

	@BeforeClass
	public static void startTsa() throws Exception {
		Object[] t = tsa("TSA");
		tsaCert = (X509Certificate) t[0];
		server = new PkiServer();
		// The server signs its tokens with this pair; tsaCert is kept so each token's certificate
		// can be compared with it byte for byte.
		server.setTsa(tsaCert, (PrivateKey) t[1]);
	}

	@AfterClass
	public static void stopTsa() {
		server.close();
	}

	/**
	 * Nothing is sent here. The imprint must have the length SHA256 expects, as the 20-byte
	 * rejection below shows.
	 */
	static TimeStamp request(byte[] hash) throws PkiException {
		TimeStamp ts = new TimeStamp();
		ts.setTsaURL(server.url("/tsa"));
		ts.setHashAlgorithm(Hash.SHA256);
		ts.setMessageImprint(hash);
		return ts;
	}

	static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	@Test
	public void requestReadAndVerify() throws Exception {
		TimeStamp ts = request(sha256(MESSAGE));
		ts.setPolicy("1.2.3.4.5");
		assertTrue(ts.getCertReq());
		// Two seconds of slack before the request and one second after bound the TSA's clock
		// against the test's.
		long before = System.currentTimeMillis() - 2000;
		assertEquals(TimeStamp.RESP_STATUS_GRANTED, ts.getResponse());
		long time = ts.getTime().getTime();
		assertTrue(time >= before && time <= System.currentTimeMillis() + 1000);
		assertEquals("1.2.3.4.5", ts.getPolicy());
		// This server reports an accuracy of one second and zero milliseconds.
		assertEquals(1, ts.getAccuracySeconds());
		assertEquals(0, ts.getAccuracyMillis());
		// certReq is true by default, so the token carries the TSA certificate exactly as tsaCert
		// encodes it.
		assertArrayEquals(tsaCert.getEncoded(), ts.getTsaCertificate().derEncode());
		String serial = ts.getSerialNumber();
		assertTrue(serial.length() > 0);
		byte[] token = ts.getToken();

		// verifyTimeStamp is given the message itself and must accept the token's SHA-256 imprint
		// of it. The constructor below checks the token against a given certificate, and
		// getTimeStamp reads the token alone but still refuses a changed one.
		TimeStamp v = TimeStamp.verifyTimeStamp(MESSAGE, token);
		assertEquals(serial, v.getSerialNumber());
		assertEquals(Hash.SHA256, v.getHashAlgorithm());
		assertArrayEquals(sha256(MESSAGE), v.getMessageImprint());
		assertEquals(ts.getTime(), v.getTime());
		v = new TimeStamp(token, new Certificate(tsaCert));
		assertEquals("1.2.3.4.5", v.getPolicy());
		assertEquals(serial, TimeStamp.getTimeStamp(token).getSerialNumber());

		// the token is for MESSAGE's hash only
		try {
			TimeStamp.verifyTimeStamp("another message".getBytes(), token);
			fail();
		} catch (PkiException e) {
		}
	}

	@Test
	public void refusedTokensAndResponses() throws Exception {
		Certificate other = new Certificate((X509Certificate) tsa("Other")[0]);
		TimeStamp ts = request(sha256(MESSAGE));
		// Naming a certificate other than the server's gives BADTSACERT. Setting null restores
		// GRANTED on the same object, so getResponse can be called again.
		ts.setTsaCert(other);
		assertEquals(TimeStamp.RESP_STATUS_BADTSACERT, ts.getResponse());
		ts.setTsaCert(null);
		assertEquals(TimeStamp.RESP_STATUS_GRANTED, ts.getResponse());
		byte[] token = ts.getToken();
		try {
			new TimeStamp(token, other);
			fail("signed by another TSA");
		} catch (PkiException e) {
		}
		byte[] changed = token.clone();
		// Flipping one bit ten bytes from the end is enough for getTimeStamp to throw.
		changed[changed.length - 10] ^= 1;
		try {
			TimeStamp.getTimeStamp(changed);
			fail("a changed token");
		} catch (PkiException e) {
		}

		// a SHA-256 request with a 20-byte hash is rejected by the TSA
		assertEquals(TimeStamp.RESP_STATUS_REJECTION, request(new byte[20]).getResponse());

		// a TSA known by a name the stand-in has no URL for
		ts = request(sha256(MESSAGE));
		ts.setTsaName("no such TSA");
		try {
			ts.getResponse();
			fail();
		} catch (PkiException e) {
		}
	}

	@Test
	public void tokenWithoutCertificateVerifiesWithAddedTsaCert() throws Exception {
		TimeStamp ts = request(sha256(MESSAGE));
		ts.setCertReq(false);
		// no certificate in the token and none given: the token cannot be checked
		assertEquals(TimeStamp.RESP_STATUS_BADTSACERT, ts.getResponse());
		// After addTsaCert, the same request without certReq is granted. verifyTimeStamp then
		// reports that certificate even though the token does not carry it.
		TimeStamp.addTsaCert(new Certificate(tsaCert));
		assertEquals(TimeStamp.RESP_STATUS_GRANTED, ts.getResponse());
		assertArrayEquals(tsaCert.getEncoded(), TimeStamp.verifyTimeStamp(MESSAGE, ts.getToken())
				.getTsaCertificate().derEncode());
	}
}
