/*
 * Exercises the CMS classes of this package against BouncyCastle. Signed data is built through
 * SignedDataBuilder and Signer, encoded, decoded again with SignedData, and verified both by
 * SignerInfo and by BouncyCastle's CMSSignedData; enveloped data made by BouncyCastle is decrypted
 * here. makeCerts runs once before the tests and fills the shared static key pairs and self-signed
 * certificates that every test reads, so the tests depend on it but not on each other. The helpers
 * cert, signer and sign shorten setup, and the time stamp test runs a local PkiServer as TSA and
 * closes it in a finally block.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKEKRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import jcrypto.PkiServer;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.X509Test;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprintMisMatchException;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampResp;

public class CmsTest {
	/**
	 * Milliseconds in a day, 24 × 60 × 60 × 1000; cert uses it to start validity one day back and
	 * end it 365 days ahead.
	 */
	private static final long DAY = 86400000L;
	/**
	 * The CMS id-data content type, which the builder is expected to give the encapsulated content
	 * and which each verify call is passed.
	 */
	private static final String DATA = "1.2.840.113549.1.7.1";
	private static final byte[] CONTENT = "signed by the pure-Java CMS".getBytes();
	/**
	 * SHA-256 algorithm identifier without parameters, used for time stamp imprints and for the
	 * externally computed digest.
	 */
	private static final AlgorithmIdentifier SHA256 = algo("2.16.840.1.101.3.4.2.1", false);
	private static final JCEVerifier VERIFIER = new JCEVerifier();
	private static final JCEHasher HASHER = new JCEHasher();
	/**
	 * Set once by makeCerts before any test runs and shared by all of them.
	 */
	private static KeyPair rsaKeys, ecKeys;
	private static X509Certificate rsaCert, ecCert;

	/**
	 * Wraps the checked PkiException in an unchecked one so the static field initializer above can
	 * call it; nullParam picks an explicit NULL parameter instead of absent parameters.
	 */
	private static AlgorithmIdentifier algo(String oid, boolean nullParam) {
		try {
			return nullParam ? AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(oid) : AlgorithmIdentifier.CreateAlgorithmIdentifier(oid);
		} catch (PkiException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A self-signed certificate "CN=cn" with a subject key identifier, valid from yesterday. */
	private static X509CertificateHolder cert(String cn, KeyPair keys, int keyUsage, ExtendedKeyUsage eku, boolean ekuCritical) throws Exception {
		// The serial is the name's hash code masked to its low 16 bits, so it is never negative
		// and stays within 0..65535; issuer and subject are the same name, which makes the
		// certificate self-signed by keys.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + cn), BigInteger.valueOf(cn.hashCode() & 0xffff),
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY), new X500Name("CN=" + cn), keys.getPublic());
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier, false,
				new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
		// Key usage is always added as critical; Signer's constructor reads it and refuses a
		// certificate without a signing bit, as builderRulesAndRefusals shows.
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.keyUsage, true, new KeyUsage(keyUsage));
		if (eku != null) {
			// The TSA test passes a critical timeStamping extended key usage here; the other
			// callers pass null and get none.
			builder.addExtension(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, ekuCritical, eku);
		}
		// Any key whose algorithm is not RSA is signed as ECDSA, which covers the EC pairs used in
		// this class.
		String algorithm = keys.getPrivate().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
		return builder.build(new JcaContentSignerBuilder(algorithm).build(keys.getPrivate()));
	}

	private static Signer signer(X509Certificate cert, KeyPair keys, String signOid, int idType) throws PkiException {
		// The certificate and the private-key signer from X509Test are fixed at construction;
		// algorithm and signer identifier type are set afterwards.
		Signer signer = new Signer(cert, X509Test.signer(keys.getPrivate()));
		// Only RSA signature OIDs, which start with 1.2.840.113549, get an explicit NULL
		// parameter; the ECDSA OID gets none.
		signer.setSignatureAlgorithm(algo(signOid, signOid.startsWith("1.2.840.113549")));
		// idType 1 names the signer by issuer and serial number and 2 by subject key identifier,
		// as the first test's comments and its version checks (1 and 3) show.
		signer.setSignerIdType(idType);
		return signer;
	}

	private static SignedData sign(boolean detached, Signer... signers) throws PkiException {
		SignedDataBuilder builder = new SignedDataBuilder();
		builder.setContent(CONTENT);
		builder.setDetached(detached);
		// A hasher is set on every build because signed attributes need one;
		// builderRulesAndRefusals shows sign failing with "no hasher" otherwise.
		builder.setHasher(HASHER);
		for (Signer signer : signers) {
			builder.addSigner(signer);
		}
		// Signers appear in the resulting SignerInfos in the order they were added, which the
		// index-based checks in the tests rely on.
		return builder.sign();
	}

	@BeforeClass
	public static void makeCerts() throws Exception {
		rsaKeys = X509Test.keys("RSA", 2048);
		ecKeys = X509Test.keys("EC", 256);
		// The RSA certificate carries keyEncipherment as well as digitalSignature so the same key
		// can sign here and receive the enveloped data in
		// decryptEnvelopedDataWithTheRecipientKeyOnly.
		rsaCert = new X509Certificate(cert("RSA signer", rsaKeys, KeyUsage.digitalSignature | KeyUsage.keyEncipherment, null, false).getEncoded());
		// nonRepudiation alone is enough for Signer to accept the EC certificate.
		ecCert = new X509Certificate(cert("EC signer", ecKeys, KeyUsage.nonRepudiation, null, false).getEncoded());
	}

	@Test
	public void signAttachedAndDetachedThenDecodeAndVerifyEachSigner() throws Exception {
		// Both passes run the same checks; only how the content is read back differs.
		for (boolean detached : new boolean[] {false, true}) {
			// An RSA signer named by issuer and serial, an EC one by subject key identifier, both
			// with signed attributes (content type, message digest and one of the caller's).
			Signer rsa = signer(rsaCert, rsaKeys, "1.2.840.113549.1.1.11", 1);
			// The RSA signer turns signed attributes on explicitly, while the EC signer below only
			// adds one and still ends up with them, as the check after the loop finds that
			// attribute.
			rsa.setUseSignedAttributes(true);
			Signer ec = signer(ecCert, ecKeys, "1.2.840.10045.4.3.2", 2);
			// 1.2.840.113549.1.9.5 is the PKCS #9 signing-time attribute, given here as a UTCTime.
			ec.addSignedAttribute(new Attribute("1.2.840.113549.1.9.5", new UTCTime(new Date())));
			byte[] encode = sign(detached, rsa, ec).encode(true);

			SignedData signedData = new SignedData(encode);
			assertEquals(detached, signedData.isDetached());
			assertEquals(DATA, signedData.getEncapContentInfo().getContentType());
			// A detached structure has no encapsulated content, so the caller's bytes are used; an
			// attached one yields them through getTbs.
			byte[] content = detached ? CONTENT : signedData.getEncapContentInfo().getTbs();
			assertArrayEquals(CONTENT, content);
			SignerInfos infos = signedData.getSignerInfos();
			assertEquals(2, infos.size());
			for (int i = 0; i < 2; i++) {
				SignerInfo info = infos.get(i);
				// Passing the structure's own certificates with a null explicit certificate makes
				// verify find each signer's certificate in that set by its identifier.
				assertTrue(info.verify(DATA, content, VERIFIER, HASHER, signedData.getCertificates(), (X509Certificate) null));
				// getSignCert follows signer order: index 0 is the RSA signer, 1 the EC one.
				assertEquals(i == 0 ? rsaCert : ecCert, signedData.getSignCert(i));
				// SignerInfo version follows the identifier choice: 1 for issuer and serial, 3 for
				// subject key identifier.
				assertEquals(i == 0 ? 1 : 3, info.getVersion());
			}
			assertNotNull(infos.get(1).getSignedAttrs().get("1.2.840.113549.1.9.5"));
			// BouncyCastle reads and verifies it too.
			CMSSignedData bc = detached ? new CMSSignedData(new CMSProcessableByteArray(CONTENT), encode) : new CMSSignedData(encode);
			for (SignerInformation info : bc.getSignerInfos().getSigners()) {
				// The certificate is looked up by the signer identifier, which works for both
				// identifier kinds.
				X509CertificateHolder holder = (X509CertificateHolder) bc.getCertificates().getMatches(info.getSID()).iterator().next();
				assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
			}
		}
	}

	@Test
	public void changedContentFails() throws Exception {
		Signer withAttributes = signer(rsaCert, rsaKeys, "1.2.840.113549.1.1.11", 1);
		withAttributes.setUseSignedAttributes(true);
		Signer bare = signer(ecCert, ecKeys, "1.2.840.10045.4.3.2", 1);
		// Detached, so the content to verify always comes from the caller and can be altered
		// freely.
		SignedData signedData = new SignedData(sign(true, withAttributes, bare).encode(false));
		byte[] changed = CONTENT.clone();
		// Flips the lowest bit of the first byte, the smallest possible change to the content.
		changed[0] ^= 1;
		CertificateSet certs = signedData.getCertificates();
		try {
			// With signed attributes the message digest attribute is compared with the content's
			// hash, and a mismatch throws rather than returning false.
			signedData.getSignerInfos().get(0).verify(DATA, changed, VERIFIER, HASHER, certs, (X509Certificate) null);
			fail("message digest of other content");
		} catch (PkiException e) {
			assertEquals("MessageDigest mismatch", e.getMessage());
		}
		// Without signed attributes the signature covers the content itself.
		assertNull(signedData.getSignerInfos().get(1).getSignedAttrs());
		// Without attributes a changed content gives false, not an exception, and the original
		// content still verifies.
		assertFalse(signedData.getSignerInfos().get(1).verify(DATA, changed, VERIFIER, HASHER, certs, (X509Certificate) null));
		assertTrue(signedData.getSignerInfos().get(1).verify(DATA, CONTENT, VERIFIER, HASHER, certs, (X509Certificate) null));
		// A certificate that is not the signer's is not taken.
		try {
			// This overload takes the certificate directly; the RSA certificate does not match the
			// EC signer's identifier, so verify throws.
			signedData.getSignerInfos().get(1).verify(DATA, CONTENT, VERIFIER, HASHER, rsaCert);
			fail("other certificate");
		} catch (PkiException e) {
			assertEquals("no Certificate match", e.getMessage());
		}
	}

	@Test
	public void unsignedAttributesGivenToADecodedSignerInfoAreWritten() throws Exception {
		// One attached EC signer without signed attributes, encoded and decoded before any
		// unsigned attribute exists.
		SignedData signedData = new SignedData(sign(false, signer(ecCert, ecKeys, "1.2.840.10045.4.3.2", 1)).encode(true));
		Attributes unsigned = new Attributes(false);
		unsigned.add(new Attribute("1.2.840.113549.1.9.5", new UTCTime(new Date())));
		// The SignerInfo from the decoded list is updated in place, and re-encoding the same
		// SignedData carries the change, so no rebuild step is needed.
		signedData.getSignerInfos().get(0).updateUnsignedAttrs(unsigned);
		SignerInformation bc = new CMSSignedData(signedData.encode(true)).getSignerInfos().getSigners().iterator().next();
		// BouncyCastle parses the re-encoded structure and finds exactly the one unsigned
		// attribute.
		assertEquals(1, bc.getUnsignedAttributes().size());
	}

	@Test
	public void builderRulesAndRefusals() throws Exception {
		// Without signers the builder makes a bag of certificates (or CRLs), and nothing else.
		SignedDataBuilder bag = new SignedDataBuilder();
		try {
			// With no signers, certificates or CRLs there is nothing to encode.
			bag.sign();
			fail("nothing to sign or carry");
		} catch (PkiException e) {
			assertEquals("no certs and crls", e.getMessage());
		}
		bag.addX509PublicKeyCertificate(ecCert);
		// One certificate is enough: the result has no signers and no encapsulated content, so it
		// reads as detached.
		SignedData certsOnly = new SignedData(bag.sign().encode(true));
		assertEquals(ecCert, certsOnly.getCertificates().getX509PublicKeyCerts().get(0));
		assertEquals(0, certsOnly.getSignerInfos().size());
		assertTrue(certsOnly.isDetached());

		try {
			// A certificate whose key usage is only keyEncipherment is refused by the constructor
			// itself, before any signing.
			new Signer(new X509Certificate(cert("encipher only", rsaKeys, KeyUsage.keyEncipherment, null, false).getEncoded()), X509Test.signer(rsaKeys.getPrivate()));
			fail("no signing key usage");
		} catch (PkiException e) {
			assertEquals("not sign cert", e.getMessage());
		}
		Signer signer = signer(rsaCert, rsaKeys, "1.2.840.113549.1.1.11", 1);
		signer.setUseSignedAttributes(true);
		SignedDataBuilder builder = new SignedDataBuilder();
		builder.addSigner(signer);
		try {
			// Content is checked before the hasher: the first failure is "no content" even though
			// the hasher is also missing.
			builder.sign();
			fail("no content");
		} catch (PkiException e) {
			assertEquals("no content", e.getMessage());
		}
		builder.setContent(CONTENT);
		try {
			// With content set, a signer using signed attributes still needs a hasher to compute
			// the message digest attribute.
			builder.sign();
			fail("signed attributes need a hasher");
		} catch (PkiException e) {
			assertEquals("no hasher", e.getMessage());
		}
	}

	@Test
	public void contentAndSignatureTimeStampsFromTheTsa() throws Exception {
		KeyPair tsaKeys = X509Test.keys("EC", 256);
		// The TSA certificate has digitalSignature and a critical timeStamping extended key usage.
		X509CertificateHolder tsaHolder = cert("TSA", tsaKeys, KeyUsage.digitalSignature, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping), true);
		X509Certificate tsa = new X509Certificate(tsaHolder.getEncoded());
		PkiServer server = new PkiServer();
		try {
			// PkiServer takes a JCA certificate, so the holder is converted; tsa keeps this
			// package's form for the comparisons below.
			server.setTsa(new JcaX509CertificateConverter().getCertificate(tsaHolder), tsaKeys.getPrivate());
			Signer signer = signer(rsaCert, rsaKeys, "1.2.840.113549.1.1.11", 1);
			// The content stamp uses a SHA-256 imprint and the signature stamp a SHA-1 one
			// (1.3.14.3.2.26), so both digest choices are covered.
			signer.setContentTimeStampInfo(server.url("/tsa"), SHA256);
			signer.setSignatureTimeStampInfo(server.url("/tsa"), algo("1.3.14.3.2.26", false));
			// Supplies the signer with fresh random bytes of whatever length it asks for.
			signer.setSecureRandomGenerator(new SecureRandomGenerator() {
				public byte[] generateRandom(int length) {
					byte[] random = new byte[length];
					new SecureRandom().nextBytes(random);
					return random;
				}
			});
			// Rounded down to a whole second so a stamp time with no fraction still compares as
			// not earlier: 1234567 ms becomes 1234000.
			long before = System.currentTimeMillis() / 1000 * 1000;
			// Both stamps are obtained from the server during sign, and the signer then reports
			// their times and TSA certificates.
			SignedData signedData = new SignedData(sign(false, signer).encode(true));
			assertTrue(signer.getContentTimeStampTime().getTime() >= before);
			assertTrue(signer.getSignatureTimeStampTime().getTime() <= System.currentTimeMillis());
			assertEquals(tsa, signer.getContentTimeStampCert());
			assertEquals(tsa, signer.getSignatureTimeStampCert());

			SignerInfo info = signedData.getSignerInfos().get(0);
			assertTrue(info.verify(DATA, CONTENT, VERIFIER, HASHER, signedData.getCertificates(), (X509Certificate) null));
			assertTrue(info.hasContentTimeStamp() && info.hasSignatureTimeStamp());
			// The content stamp's imprint is checked against the content given here.
			assertTrue(info.verifyContentTimeStamp(CONTENT));
			assertEquals(signer.getContentTimeStampTime(), info.getContentTimeStampTime());
			assertEquals(tsa, info.getContentTimeStampCert());
			// Takes no argument, so the signature stamp is checked against data already inside the
			// SignerInfo.
			assertTrue(info.verifySignatureTimeStamp());
			assertEquals(signer.getSignatureTimeStampTime(), info.getSignatureTimeStampTime());
			assertEquals(tsa, info.getSignatureTimeStampCert());
			try {
				// Other content gives a different imprint, which throws
				// MessageImprintMisMatchException rather than returning false.
				info.verifyContentTimeStamp("other content".getBytes());
				fail("stamp of other content");
			} catch (MessageImprintMisMatchException e) {
			}

			// A signature made outside over getSignedAttributesEncode's bytes, handed to
			// setSignatureValue, verifies and gets its signature time stamp.
			Signer external = signer(rsaCert, rsaKeys, "1.2.840.113549.1.1.11", 1);
			external.setSignatureTimeStampInfo(server.url("/tsa"), SHA256);
			// The caller computes the content hash and passes it in, so this Signer never sees the
			// content itself.
			byte[] hash = HASHER.hash(SHA256, CONTENT, 0, CONTENT.length);
			// These are the encoded signed attributes an outside signer must sign; the content
			// type and the hash go into them.
			byte[] attrs = external.getSignedAttributesEncode(DATA, hash);
			byte[] signature = X509Test.signer(rsaKeys.getPrivate()).sign(algo("1.2.840.113549.1.1.11", true), attrs, 0, attrs.length);
			// setSignatureValue joins the outside signature to those attributes and returns the
			// finished SignerInfo, with its signature time stamp requested from the server.
			SignerInfo externalInfo = external.setSignatureValue(DATA, hash, signature);
			assertTrue(externalInfo.verify(DATA, CONTENT, VERIFIER, HASHER, rsaCert));
			assertTrue(externalInfo.verifySignatureTimeStamp());

			// Only a token of TSTInfo is a time stamp.
			try {
				// This signed data encapsulates id-data, not TSTInfo, so it is rejected as a time
				// stamp token.
				TimeStampResp.verifyTimeStamp(signedData, null, null);
				fail("signed data");
			} catch (PkiException e) {
				assertEquals("not TSTInfo content", e.getMessage());
			}
		} finally {
			// In finally so the server stops even when an assertion fails.
			server.close();
		}
	}

	/** AES-CBC of the content encryption algorithm's IV, on java.security. */
	private static final SymEncrypter AES_CBC = new SymEncrypter() {
		// The IV is read from the algorithm's parameter as an OCTET STRING, the form AES-CBC
		// parameters take in CMS; every failure, from decoding to padding, surfaces as
		// PkiException.
		public byte[] cipher(boolean isEncrypt, byte[] key, AlgorithmIdentifier algo, byte[] data, int offset, int length) throws PkiException {
			try {
				byte[] iv = ((OctetString) algo.getParam().to(OctetStringType.getInstance())).getValue();
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				return cipher.doFinal(data, offset, length);
			} catch (Exception e) {
				throw new PkiException(e);
			}
		}
	};

	private static PrivateKeyDecrypter rsaDecrypter(final PrivateKey key) {
		return new PrivateKeyDecrypter() {
			// The key-encryption algorithm identifier is not consulted; decryption is always RSA
			// with PKCS #1 v1.5 padding.
			public byte[] decrypt(AlgorithmIdentifier keyEncryptionAlgo, byte[] data, int offset, int length) throws PkiException {
				try {
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.DECRYPT_MODE, key);
					return cipher.doFinal(data, offset, length);
				} catch (Exception e) {
					throw new PkiException(e);
				}
			}
		};
	}

	@Test
	public void decryptEnvelopedDataWithTheRecipientKeyOnly() throws Exception {
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// rsaCert is re-read through BouncyCastle's holder to give the generator a JCA
		// certificate, which names the recipient.
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(new JcaX509CertificateConverter().getCertificate(
				new X509CertificateHolder(rsaCert.derEncode()))));
		// A recipient by key-encryption key ([2]) beside it matches no certificate.
		generator.addRecipientInfoGenerator(new JceKEKRecipientInfoGenerator(new byte[] {1}, new SecretKeySpec(new byte[16], "AES")));
		// The content is encrypted with AES-128 in CBC mode, which AES_CBC can undo.
		byte[] encode = generator.generate(new CMSProcessableByteArray(CONTENT), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();

		EnvelopedData env = new EnvelopedData(encode);
		// The input is a full ContentInfo, which isContentInfo reports.
		assertTrue(env.isContentInfo());
		assertEquals(2, env.getRecipientInfos().size());
		env.setSymEncrypter(AES_CBC);
		// Both the symmetric decrypter and the recipient certificate and key must be set before
		// decrypt; the certificate selects the recipient entry and the decrypter unwraps its
		// content key.
		env.setCertAndPrivKey(new X509CertificateAndPrivateKey(rsaCert, null, rsaDecrypter(rsaKeys.getPrivate())));
		assertArrayEquals(CONTENT, env.decrypt());
		// getDecryptCert gives back the certificate whose recipient entry was used.
		assertEquals(rsaCert, env.getDecryptCert());

		// Another certificate and key pair is no recipient.
		KeyPair otherKeys = X509Test.keys("RSA", 2048);
		X509Certificate other = new X509Certificate(cert("other", otherKeys, KeyUsage.keyEncipherment, null, false).getEncoded());
		// A freshly decoded instance, so nothing from the first decryption carries over.
		env = new EnvelopedData(encode);
		env.setSymEncrypter(AES_CBC);
		env.setCertAndPrivKey(new X509CertificateAndPrivateKey(other, null, rsaDecrypter(otherKeys.getPrivate())));
		try {
			env.decrypt();
			fail("not a recipient");
		} catch (PkiException e) {
			// Neither recipient entry matches the other certificate, so decrypt throws.
			assertEquals("no match cert", e.getMessage());
		}
	}

	@Test
	public void recipientKeyIdentifierReadsItsDate() throws Exception {
		// Rounded to a whole second so the comparison holds even if the encoding drops
		// milliseconds.
		Date date = new Date(System.currentTimeMillis() / 1000 * 1000);
		// The encoding comes from BouncyCastle with no other key attribute; decode must read the
		// key identifier and the optional date.
		RecipientKeyIdentifier id = RecipientKeyIdentifier.decode(new org.bouncycastle.asn1.cms.RecipientKeyIdentifier(
				new DEROctetString(new byte[] {1, 2, 3}), new ASN1GeneralizedTime(date), null).getEncoded());
		assertArrayEquals(new byte[] {1, 2, 3}, id.getSubjectKeyIdentifier());
		assertEquals(date, id.getDate());
	}
}
