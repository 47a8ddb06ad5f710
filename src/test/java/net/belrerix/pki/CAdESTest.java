/*
 * Exercises the CAdES attributes of SignedData: signing-certificate attributes, ES-C references,
 * ES-X-L values, ES-X and archive time stamps, and OCSP handling. All of it runs against the
 * signers, CA and time-stamp server that SignedDataTest sets up. Most tests build a signature,
 * re-encode and re-parse it, then alter one piece and expect the matching check to fail or throw.
 * start must finish first, since it supplies the CRL, the OCSP response and tsa.
 */
package net.belrerix.pki;

import static net.belrerix.pki.SignedDataTest.DATA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CAdESTest {
	/**
	 * Flag set for the CRL reference that cadesXL adds: use the CRL, with a CRL identifier, plus
	 * the finish flag.
	 */
	static final int CRL_REF = SignedData.CRLOCSPREF_FLAG_USE_CRL | SignedData.CRLOCSPREF_FLAG_HAS_CRLIDENTIFIER
			| SignedData.CRLOCSPREF_FLAG_FINISH;
	static Certificate ca;
	static String tsa;
	/** A CRL and an OCSP response ("good" for the RSA signer) of the signers' CA. */
	static byte[] crl;
	static byte[] ocsp;

	@BeforeClass
	public static void start() throws Exception {
		// Must run first, because caCert, caKey, rsa and server, read below, are set up by it.
		SignedDataTest.signers();
		tsa = SignedDataTest.server.url("/tsa");
		X509Certificate caCert = SignedDataTest.caCert;
		ca = new Certificate(caCert);
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(SignedDataTest.caKey);
		// An empty CRL signed with the CA key, with thisUpdate set to now.
		crl = new X509v2CRLBuilder(new X500Name("CN=Sign CA"), new Date()).build(signer).getEncoded();
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
		// Bouncy Castle makes the responder ID by key from the CA public key; the CertID is hashed
		// with SHA-1 over the CA certificate and the RSA signer's serial.
		JcaBasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(caCert.getPublicKey(), sha1);
		b.addResponse(new CertificateID(sha1, new JcaX509CertificateHolder(caCert), SignedDataTest.rsa
				.toX509Certificate().getSerialNumber()), CertificateStatus.GOOD);
		// The null chain leaves the OCSP response without certificates; its status is successful.
		ocsp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(signer, null, new Date())).getEncoded();
	}

	@AfterClass
	public static void stop() {
		SignedDataTest.stop();
	}

	/** A CAdES-T signature of DATA that carries the CA certificate, with ES-C references and ES-X-L values added. */
	static SignedData cadesXL() throws Exception {
		SignedData sd = SignedDataTest.signer(SignedDataTest.rsa);
		sd.setUseSigningCertificate(0, true);
		sd.setSigningCertificateV2HashAlgorithm(0, Hash.SHA256);
		sd.addCertificate(ca);
		SignedData v = new SignedData(false);
		// The time-stamped signature is parsed into v, which then receives the references and
		// values.
		v.verify(sd.signWithTimeStamp(DATA, tsa));
		assertTrue(v.verifyTimeStamp(0));
		v.setCompleteCertificateRefs(0, Hash.SHA256, true, new Certificate[] { ca });
		v.addCompleteRevocationRef(0, CRL_REF, Hash.SHA1, crl, null);
		v.setCertificateValues(0, new Certificate[] { ca });
		v.setRevocationValues(0, new byte[][] { crl }, null);
		return v;
	}

	/**
	 * Encodes and parses into a fresh object, so assertions see decoded attributes; the content
	 * must still be DATA.
	 */
	static SignedData reread(SignedData sd) throws PkiException {
		SignedData r = new SignedData(false);
		assertArrayEquals(DATA, r.verify(sd.encode()));
		return r;
	}

	@Test
	public void referencesValuesAndEsXTimeStamps() throws Exception {
		SignedData v = cadesXL();
		v.addEscTimeStamp(0, Hash.SHA256, tsa);
		// Hash algorithm 0; the assertion below expects SHA-256, the signer's digest.
		v.addCertCRLTimeStamp(0, 0, tsa);
		SignedData r = reread(v);
		assertTrue(r.isUseSigningCertificate(0));
		assertEquals(Hash.SHA256, r.getSigningCertificateV2HashAlgorithm(0));
		assertTrue(r.verifyCompleteCertificateRefs(0));
		assertTrue(r.verifyCompleteRevocationRefs(0));
		assertTrue(r.verifyCertificateValues(0));
		assertTrue(r.verifyRevocationValues(0));
		assertEquals(1, r.getEscTimeStampCount(0));
		assertEquals(Hash.SHA256, r.verifyEscTimeStamp(0, 0).getHashAlgorithm());
		assertEquals(1, r.getCertCRLTimeStampCount(0));
		assertEquals("the signer's digest", Hash.SHA256, r.verifyCertCRLTimeStamp(0, 0).getHashAlgorithm());

		// the ES-X time stamps cover the references; the values must hold what they refer to
		r.setCompleteCertificateRefs(0, Hash.SHA1, true, new Certificate[] { ca });
		// Replacing the references with SHA-1 ones changes the bytes that the ES-C time stamp
		// covers, so it must throw.
		try {
			r.verifyEscTimeStamp(0, 0);
			fail("an ES-C time stamp over other references");
		} catch (PkiException e) {
		}
		// The references now name sm2 while the values still hold ca, so both checks fail.
		r.setCompleteCertificateRefs(0, Hash.SHA256, true, new Certificate[] { SignedDataTest.sm2 });
		assertFalse(r.verifyCompleteCertificateRefs(0));
		assertFalse(r.verifyCertificateValues(0));
		// The revocation values now hold only the OCSP response, while the reference still names
		// the CRL.
		r.setRevocationValues(0, null, new byte[][] { ocsp });
		assertFalse(r.verifyCompleteRevocationRefs(0));
	}

	@Test
	public void archiveTimeStampV3() throws Exception {
		SignedData r = cadesXL();
		r.attachATSHashIndex(true, 0, Hash.SHA256);
		assertEquals("attached, not stamped yet", -1, r.getATSHashIndexIndex(0));
		r.addArchiveTimeStampV3(0, Hash.SHA256, tsa);
		SignedData a = reread(r);
		assertEquals(1, a.getArchiveTimeStampV3Count(0));
		assertEquals(Hash.SHA256, a.getArchiveTimeStampV3HashAlgo(0, 0));
		assertEquals(Hash.SHA256, a.verifyArchiveTimeStampV3(0, 0).getHashAlgorithm());
		a.verifyArchiveTimeStampV3ByHashValue(Hash.computeHash(Hash.SHA256, DATA), 0, 0);
		assertTrue(a.isATSHashIndexV3(0));
		assertEquals(0, a.getATSHashIndexIndex(0));
		// The first unsigned attribute splits into one piece, and its SHA-256 in uppercase hex
		// must appear in the index.
		byte[][] pieces = SignedData.decodeAttributeForATSHashIndexV3(a.getUnsignedAttributeEncode(0, 0));
		assertEquals(1, pieces.length);
		assertTrue(a.getATSHashIndex(0).contains(Hex.toHexString(Hash.computeHash(Hash.SHA256, pieces[0]))
				.toUpperCase()));

		// a second one with a TS 101 733 ATSHashIndex; the first still verifies
		a.attachATSHashIndex(false, 0, Hash.SHA1);
		a.addArchiveTimeStampV3(0, Hash.SHA1, tsa);
		a = reread(a);
		assertFalse(a.isATSHashIndexV3(0));
		assertTrue(a.verifyATSHashIndex(0));
		a.verifyArchiveTimeStampV3(0, 0);
		a.verifyArchiveTimeStampV3(0, 1);

		byte[] msg = a.encode();
		byte[] caDer = ca.derEncode();
		// Flips the lowest bit of the last byte of the first copy of the CA certificate in the
		// encoding; the hash index and the first archive stamp must then both fail.
		msg[SignedDataTest.indexOf(msg, caDer) + caDer.length - 1] ^= 1;
		SignedData t = new SignedData(false);
		t.verify(msg);
		assertFalse(t.verifyATSHashIndex(0));
		try {
			t.verifyArchiveTimeStampV3(0, 0);
			fail("verified with a changed certificate");
		} catch (PkiException e) {
		}
	}

	@Test
	public void archiveTimeStampV2() throws Exception {
		SignedData r = cadesXL();
		r.addArchiveTimeStampV2(0, Hash.SHA256, tsa);
		SignedData a = new SignedData(false);
		assertEquals(Hash.SHA256, a.verifyArchiveTimeStampV2(r.encode(), 0, 0).getHashAlgorithm());
		assertEquals(1, a.getArchiveTimeStampV2Count(0));
		// An unrelated unsigned attribute added afterwards leaves the V2 stamp verifying. Removing
		// the attribute that the fail message calls the certificate values breaks it.
		a.addUnsignedAttribute(0, "1.2.3.6", new byte[] { 4, 1, 8 });
		a.verifyArchiveTimeStampV2(null, 0, 0);
		a.deleteUnsignedAttribute(0, "1.2.840.113549.1.9.16.2.23");
		try {
			a.verifyArchiveTimeStampV2(null, 0, 0);
			fail("verified without the certificate values it covers");
		} catch (PkiException e) {
		}
	}

	@Test
	public void signingCertificateAndAdobeRevocationInfo() throws Exception {
		SignedData sd = SignedDataTest.signer(SignedDataTest.rsa);
		sd.setSigningCertificateAttribute(0, Hash.SHA1, true, new Certificate[] { SignedDataTest.rsa, ca });
		sd.setAdbeRevocationInfoArchival(0, new byte[][] { crl }, new byte[][] { ocsp });
		SignedData v = new SignedData(false);
		v.verify(sd.sign(DATA));
		assertTrue(v.isUseSigningCertificate(0));
		assertEquals("v1", 0, v.getSigningCertificateV2HashAlgorithm(0));
		assertEquals(1, v.getIntegerAttribute(68, 0));
		assertEquals("not empty", 0, v.getIntegerAttribute(69, 0));

		// The attribute now names only ca, not the RSA signer, so verifying the new signature
		// throws.
		sd.setSigningCertificateAttribute(0, Hash.SHA256, false, new Certificate[] { ca });
		try {
			v.verify(sd.sign(DATA));
			fail("a signing certificate attribute naming another certificate");
		} catch (PkiException e) {
		}
	}

	@Test
	public void ocspRootAndGatheredValues() throws Exception {
		SignedData sd = SignedDataTest.signer(SignedDataTest.rsa);
		try {
			// Given the RSA certificate instead of the CA that signed the response, addOCSP
			// throws.
			sd.addOCSP(ocsp, SignedDataTest.rsa);
			fail("an OCSP response from another responder");
		} catch (PkiException e) {
		}
		// Stored as a RevocationInfoChoice, so the parsed signature shows one choice and no CRLs.
		sd.addOCSP(SignedData.ADDOCSP_IN_REVOCATIONINFOCHOICE, ocsp, ca);
		SignedData v = new SignedData(false);
		v.verify(sd.sign(DATA));
		assertEquals(1, v.getRevocationInfoChoices().length);
		assertEquals(0, v.getCRLs().length);
		v.addRootCert(ca);
		v.setVerifyLevel(SignedData.VERIFY_LEVEL_VERIFY_CERT_REVOKE);
		v.addOCSP(ocsp);
		// With ca as root and revocation checking on, the supplied OCSP response must let the post
		// check pass without throwing.
		v.verifyPostCheck();

		// with no certificates or responses given, those of the signer's path are taken
		v.setCompleteCertificateRefs(0, Hash.SHA256, false, null);
		// An OCSP reference carrying the response's SHA-256 hash; the CRL argument is null here.
		v.addCompleteRevocationRef(0, SignedData.CRLOCSPREF_FLAG_USE_OCSP | SignedData.CRLOCSPREF_FLAG_HAS_OCSPRESPHASH,
				Hash.SHA256, null, ocsp);
		v.setCertificateValues(0, null);
		v.setRevocationValues(0, null, null);
		SignedData r = reread(v);
		assertTrue(r.verifyCompleteCertificateRefs(0));
		assertTrue(r.verifyCertificateValues(0));
		assertTrue(r.verifyCompleteRevocationRefs(0));
		assertTrue(r.verifyRevocationValues(0));
	}
}
