/*
 * Tests the package's X.509 types against Bouncy Castle and the JDK: certificates, CRLs and
 * PKCS#10 requests that Bouncy Castle encodes are decoded and read back field by field, while
 * certificates made with X509CertificateBuilder are read and verified by the JDK's
 * CertificateFactory. JCEVerifier and JCEHasher are driven with RSA, EC, DSA and SM2/SM3 keys,
 * including unknown or unparameterised inputs they must refuse. makeCa makes an RSA root and an EC
 * user key pair once, and most tests sign with caKeys and verify under ca's public key. The signer
 * helper adapts a JDK PrivateKey to the Signable that X509CertificateBuilder.sign takes, and
 * changed makes one-bit tampered copies.
 */
package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.UTF8String;

public class X509Test {
	private static final Date JAN_2024 = new Date(1704164645000L); // 2024-01-02 03:04:05 UTC
	private static final Date FEB_2024 = new Date(1706842800000L); // 2024-02-02 03:00:00 UTC
	private static final Date JAN_2051 = new Date(2556241445000L); // 2051-01-02 03:04:05 UTC
	/**
	 * These URLs are only written into extensions and read back; nothing here connects to them.
	 */
	private static final String CRL_URL = "http://127.0.0.1/ca.crl";
	private static final String OCSP_URL = "http://127.0.0.1/ocsp";
	private static final String CA_URL = "http://127.0.0.1/ca.cer";
	/**
	 * Built through algo so a PkiException can be rethrown unchecked inside a static initializer.
	 */
	private static final AlgorithmIdentifier SHA256_RSA = algo("1.2.840.113549.1.1.11");
	/**
	 * One verifier serves every test.
	 */
	private static final JCEVerifier VERIFIER = new JCEVerifier();
	private static KeyPair caKeys;
	private static KeyPair userKeys;
	private static X509Certificate ca;

	private static AlgorithmIdentifier algo(String oid) {
		try {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(oid);
		} catch (PkiException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Public so other tests can make key pairs by algorithm name and size.
	 */
	public static KeyPair keys(String algorithm, int size) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		generator.initialize(size);
		return generator.generateKeyPair();
	}

	/**
	 * Names are written C, O, CN, so getLdapName is expected to give them back reversed as
	 * "CN=…,O=Org,C=CN".
	 */
	private static org.bouncycastle.asn1.x500.X500Name bcName(String cn) {
		return new org.bouncycastle.asn1.x500.X500Name("C=CN,O=Org,CN=" + cn);
	}

	/**
	 * The same three RDNs in the same order as bcName, country as PrintableString and the rest as
	 * UTF8String, each RDN holding one attribute.
	 */
	private static X500Name name(String cn) throws Exception {
		X500Name name = new X500Name();
		name.add(new RelativeDistinguishedName(new AttributeTypeAndValue(X500Name.COUNTRYNAME_OID, new PrintableString("CN".getBytes("UTF-8")))));
		name.add(new RelativeDistinguishedName(new AttributeTypeAndValue(X500Name.ORGANIZATIONNAME_OID, new UTF8String("Org".getBytes("UTF-8")))));
		name.add(new RelativeDistinguishedName(new AttributeTypeAndValue(X500Name.COMMONNAME_OID, new UTF8String(cn.getBytes("UTF-8")))));
		return name;
	}

	/**
	 * Signs only the length octets of data starting at offset.
	 */
	private static byte[] sign(String algorithm, PrivateKey key, byte[] data, int offset, int length) throws Exception {
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(key);
		signature.update(data, offset, length);
		return signature.sign();
	}

	/** A Signable on java.security, as a caller hands one in. */
	public static Signable signer(final PrivateKey key) {
		// The JDK signature is looked up by signAlgo's OID string, and any failure there comes
		// back wrapped in PkiException.
		return new Signable() {
			public byte[] sign(AlgorithmIdentifier signAlgo, byte[] data, int offset, int length) throws PkiException {
				try {
					return X509Test.sign(signAlgo.getOid(), key, data, offset, length);
				} catch (Exception e) {
					throw new PkiException(e);
				}
			}
		};
	}

	private static byte[] changed(byte[] data, String text) throws Exception {
		byte[] changed = data.clone();
		// ISO-8859-1 maps each octet to one char, so the string index of the first match equals
		// its octet index; that octet's low bit is flipped, so "User" would start with 0x54
		// instead of 0x55.
		changed[new String(data, "ISO-8859-1").indexOf(text)] ^= 1;
		return changed;
	}

	@BeforeClass
	public static void makeCa() throws Exception {
		// The CA signs with RSA while the user key is EC, so tests cover both key types.
		caKeys = keys("RSA", 2048);
		userKeys = keys("EC", 256);
		// Self-signed with serial 1 and a critical basicConstraints marking it as a CA; other
		// tests verify against its public key.
		ca = new X509Certificate(new JcaX509v3CertificateBuilder(bcName("Root CA"), BigInteger.ONE, JAN_2024, JAN_2051, bcName("Root CA"), caKeys.getPublic())
				.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, new BasicConstraints(true))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
	}

	@Test
	public void decodeCertificateReadFieldsAndVerify() throws Exception {
		org.bouncycastle.asn1.x509.GeneralName crl = new org.bouncycastle.asn1.x509.GeneralName(6, CRL_URL);
		// Serial E1234567 has its top bit set, so its DER needs a leading 00 octet, which gives
		// "00E1234567" below.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(bcName("Root CA"), new BigInteger("E1234567", 16), JAN_2024, FEB_2024, bcName("User"), userKeys.getPublic())
				.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, false, new BasicConstraints(false))
				.addExtension(org.bouncycastle.asn1.x509.Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement))
				.addExtension(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))
				.addExtension(org.bouncycastle.asn1.x509.Extension.cRLDistributionPoints, false, new CRLDistPoint(new org.bouncycastle.asn1.x509.DistributionPoint[] {
					new org.bouncycastle.asn1.x509.DistributionPoint(new org.bouncycastle.asn1.x509.DistributionPointName(new org.bouncycastle.asn1.x509.GeneralNames(crl)), null, null)}))
				.addExtension(org.bouncycastle.asn1.x509.Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new org.bouncycastle.asn1.x509.AccessDescription[] {
					new org.bouncycastle.asn1.x509.AccessDescription(X509ObjectIdentifiers.id_ad_caIssuers, new org.bouncycastle.asn1.x509.GeneralName(6, CA_URL)),
					new org.bouncycastle.asn1.x509.AccessDescription(X509ObjectIdentifiers.id_ad_ocsp, new org.bouncycastle.asn1.x509.GeneralName(6, OCSP_URL))}));
		byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
		// The same DER is given as plain base64, as PEM with MIME line breaks, and as raw DER; all
		// three must decode to identical bytes.
		String base64 = java.util.Base64.getEncoder().encodeToString(der);
		String pem = "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
		assertArrayEquals(der, new X509Certificate(base64).derEncode());
		assertArrayEquals(der, new X509Certificate(pem.getBytes("US-ASCII")).derEncode());
		X509Certificate cert = new X509Certificate(der);

		assertEquals(X509Certificate.V3, cert.getVersion());
		assertEquals("00E1234567", Hex.encode(true, cert.getSerialNumber()));
		assertEquals("CN=Root CA,O=Org,C=CN", cert.getIssuer().getLdapName());
		assertEquals("CN=User,O=Org,C=CN", cert.getSubject().getLdapName());
		assertEquals(JAN_2024, cert.getNotBefore());
		assertEquals(FEB_2024, cert.getNotAfter());
		// The curve comes back as an OID string, and the point's coordinate must equal the JDK
		// key's.
		ECCPublicKey key = (ECCPublicKey) cert.getSubjectPublicKeyInfo().getPublicKey();
		assertEquals("1.2.840.10045.3.1.7", key.getCurve());
		assertEquals(((ECPublicKey) userKeys.getPublic()).getW().getAffineY(), key.getY());
		Extensions exts = cert.getExtensions();
		// All five extensions added to the builder come back.
		assertEquals(5, exts.size());
		assertFalse(((BasicConstraintsExtension) exts.get("2.5.29.19").getExtensionObject()).isCA());
		Extension keyUsage = exts.get("2.5.29.15");
		assertTrue(keyUsage.isCritical());
		NamedBitStringExtension bits = (NamedBitStringExtension) keyUsage.getExtensionObject();
		// digitalSignature is named bit 0 and keyAgreement bit 4; bit 5, which was not asked for,
		// must be clear.
		assertTrue(bits.isSet(0) && bits.isSet(4) && !bits.isSet(5));
		assertEquals(ExtKeyUsageExtension.CLIENTAUTH_OID, ((ExtKeyUsageExtension) exts.get("2.5.29.37").getExtensionObject()).get(0));
		assertArrayEquals(new String[] {CRL_URL}, cert.getCRLUrl());
		assertEquals(OCSP_URL, cert.getOcspUrl());
		assertArrayEquals(new String[] {CA_URL}, cert.getCACertUrl());

		PublicKey caKey = ca.getSubjectPublicKeyInfo().getPublicKey();
		assertTrue(cert.verifySignature(VERIFIER, caKey));
		// A changed name or signature octet no longer verifies; a cut encoding does not decode.
		assertFalse(new X509Certificate(changed(der, "User")).verifySignature(VERIFIER, caKey));
		// The last DER octet lies in the signature value, so this leaves the signed fields intact.
		byte[] badSignature = der.clone();
		badSignature[der.length - 1] ^= 1;
		assertFalse(new X509Certificate(badSignature).verifySignature(VERIFIER, caKey));
		try {
			// One octet short must fail to decode rather than decode partly.
			new X509Certificate(java.util.Arrays.copyOf(der, der.length - 1));
			fail();
		} catch (PkiException expected) {
		}
	}

	@Test
	public void v1CertificateIsVersionV1() throws Exception {
		// A v1 certificate carries no version field, so V1 is the value read when it is absent.
		byte[] der = new JcaX509v1CertificateBuilder(bcName("V1"), BigInteger.ONE, JAN_2024, JAN_2051, bcName("V1"), userKeys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
		assertEquals(X509Certificate.V1, new X509Certificate(der).getVersion());
	}

	@Test
	public void buildAndSignCaAndUserCertificates() throws Exception {
		X509CertificateBuilder caBuilder = new X509CertificateBuilder();
		caBuilder.setSerialNumber(new byte[] {1});
		caBuilder.setNotBefore(JAN_2024);
		caBuilder.setNotAfter(JAN_2051);
		caBuilder.setSubject(name("Built CA"));
		caBuilder.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.decode(caKeys.getPublic().getEncoded()));
		Extensions exts = new Extensions();
		// cA with path length 0, which caAgain reports back below.
		exts.add(new Extension("2.5.29.19", true, new BasicConstraintsExtension(true, 0).getEncode()));
		// Only indexes 5 and 6 are set, the keyCertSign and cRLSign bits; the JDK's
		// getKeyUsage()[5] checks the first.
		boolean[] keyCertSignAndCrlSign = {false, false, false, false, false, true, true};
		exts.add(new Extension("2.5.29.15", true, new NamedBitStringExtension(new BitString(keyCertSignAndCrlSign)).getEncode()));
		caBuilder.setExtensions(exts);
		// No issuer is set; the test later expects this certificate to verify under its own key,
		// and its subject to be the user's issuer.
		X509Certificate builtCa = caBuilder.sign(signer(caKeys.getPrivate()), SHA256_RSA);

		// Made from builtCa, which is where the user certificate's issuer name comes from.
		X509CertificateBuilder userBuilder = new X509CertificateBuilder(builtCa);
		// 0x80 has its top bit set, so this setter is expected to prepend 00, giving "008001"
		// below, while setSerialNumber above took {1} as given.
		userBuilder.setPositiveSerialNumber(new byte[] {(byte) 0x80, 1});
		userBuilder.setNotBefore(JAN_2024);
		userBuilder.setNotAfter(FEB_2024);
		userBuilder.setSubject(name("Built User"));
		userBuilder.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.decode(userKeys.getPublic().getEncoded()));
		X509Certificate user = userBuilder.sign(signer(caKeys.getPrivate()), SHA256_RSA);

		// One certificate goes through PEM and the other through DER before the checks.
		X509Certificate caAgain = new X509Certificate(builtCa.pemEncode());
		X509Certificate userAgain = new X509Certificate(user.derEncode());
		PublicKey caKey = caAgain.getSubjectPublicKeyInfo().getPublicKey();
		assertTrue(caAgain.verifySignature(VERIFIER, caKey));
		assertTrue(userAgain.verifySignature(VERIFIER, caKey));
		assertEquals("CN=Built CA,O=Org,C=CN", userAgain.getIssuer().getLdapName());
		assertEquals("CN=Built User,O=Org,C=CN", userAgain.getSubject().getLdapName());
		assertEquals("008001", Hex.encode(true, userAgain.getSerialNumber()));
		// With no extensions set, getExtensions gives null rather than an empty set.
		assertNull(userAgain.getExtensions());
		BasicConstraintsExtension bc = (BasicConstraintsExtension) caAgain.getExtensions().get("2.5.29.19").getExtensionObject();
		assertTrue(bc.isCA());
		assertEquals(0, bc.getPathLenConstraint());
		// RFC 5280: UTCTime through 2049, GeneralizedTime after.
		ASN1Data data = new ASN1Data("Certificate", caAgain.getASN1Object());
		// Field paths name ASN.1 members by dotted names under the Certificate type.
		assertTrue(data.getValue("tbsCertificate.validity.notBefore") instanceof UTCTime);
		assertTrue(data.getValue("tbsCertificate.validity.notAfter") instanceof GeneralizedTime);
		assertEquals(JAN_2051, caAgain.getNotAfter());

		// java.security reads and verifies them the same way.
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		java.security.cert.X509Certificate jcaCa = (java.security.cert.X509Certificate) factory.generateCertificate(new ByteArrayInputStream(caAgain.derEncode()));
		java.security.cert.X509Certificate jcaUser = (java.security.cert.X509Certificate) factory.generateCertificate(new ByteArrayInputStream(userAgain.derEncode()));
		jcaCa.verify(caKeys.getPublic());
		jcaUser.verify(caKeys.getPublic());
		// The JDK also reads path length 0 from the basicConstraints the builder wrote.
		assertEquals(0, jcaCa.getBasicConstraints());
		assertTrue(jcaCa.getKeyUsage()[5]);
		assertEquals(jcaCa.getSubjectX500Principal(), jcaUser.getIssuerX500Principal());
	}

	@Test
	public void decodeCrlFindRevokedSerialAndVerify() throws Exception {
		// Serial 0x1234 is the one the CRL below revokes.
		X509Certificate user = new X509Certificate(new JcaX509v3CertificateBuilder(bcName("Root CA"), BigInteger.valueOf(0x1234), JAN_2024, FEB_2024, bcName("User"), userKeys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
		X509v2CRLBuilder builder = new X509v2CRLBuilder(bcName("Root CA"), FEB_2024);
		builder.setNextUpdate(JAN_2051);
		builder.addCRLEntry(BigInteger.valueOf(0x77), JAN_2024, CRLReason.superseded);
		// Two entries with different reasons, so the lookup must pick the matching serial.
		builder.addCRLEntry(BigInteger.valueOf(0x1234), FEB_2024, CRLReason.keyCompromise);
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(5)));
		byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
		// The PEM label here is X509 CRL, not CERTIFICATE.
		X509CRL crl = new X509CRL("-----BEGIN X509 CRL-----\n" + java.util.Base64.getMimeEncoder().encodeToString(der) + "\n-----END X509 CRL-----\n");

		assertEquals(X509CRL.V2, crl.getVersion());
		assertEquals("CN=Root CA,O=Org,C=CN", crl.getIssuer().getLdapName());
		assertEquals(FEB_2024, crl.getThisUpdate());
		assertEquals(JAN_2051, crl.getNextUpdate());
		assertEquals(5, ((IntegerExtension) crl.getExtensions().get("2.5.29.20").getExtensionObject()).getIntegerValue());
		CRLEntries entries = crl.getCRLEntries();
		assertEquals(2, entries.size());
		// 0x77 has its top bit clear, so it encodes as a single octet with no leading 00.
		assertEquals("77", Hex.encode(true, entries.get(0).getSerialNumber()));
		assertEquals(JAN_2024, entries.get(0).getRevocationDate());
		// The entry's reason is read from its own extension as an enumerated value.
		assertEquals(X509CRL.SUPPERSEDED, ((EnumeratedExtension) entries.get(0).getExtensions().get("2.5.29.21").getExtensionObject()).getIntegerValue());

		assertEquals(X509CRL.REVOKED, crl.getCertStatus(user));
		// getRevokeInfo reports the last getCertStatus call, so it must be read before another
		// lookup.
		RevokeInfo info = crl.getRevokeInfo();
		assertEquals(FEB_2024, info.getTime());
		assertEquals(X509CRL.KEY_COMPROMISE, info.getReason());
		// The root's serial 1 is not listed.
		assertEquals(X509CRL.UNREVOKED, crl.getCertStatus(ca));
		assertTrue(crl.verifySignature(VERIFIER, ca.getSubjectPublicKeyInfo().getPublicKey()));
		// The flipped bit lands inside the issuer name, which is part of the signed data.
		assertFalse(new X509CRL(changed(der, "Root CA")).verifySignature(VERIFIER, ca.getSubjectPublicKeyInfo().getPublicKey()));

		// A delta CRL that does not list the certificate leaves the base CRL's hold.
		X509CRL base = crl(5, null, 0x1234, CRLReason.certificateHold);
		// The delta names base 5 and lists only 0x77, so 0x1234 stays revoked with the base's hold
		// reason.
		assertEquals(X509CRL.REVOKED, base.getCertStatus(user, crl(6, 5, 0x77, CRLReason.keyCompromise)));
		assertEquals(X509CRL.CERTIFICATE_HOLD, base.getRevokeInfo().getReason());
		// A delta entry with removeFromCRL for 0x1234 lifts the hold, and the revoke info is
		// cleared to null.
		assertEquals(X509CRL.UNREVOKED, base.getCertStatus(user, crl(6, 5, 0x1234, CRLReason.removeFromCRL)));
		assertNull(base.getRevokeInfo());
	}

	/** A CRL of the root CA numbered number, a delta CRL when baseNumber is not null. */
	private static X509CRL crl(int number, Integer baseNumber, long serial, int reason) throws Exception {
		// Every such CRL has one entry revoked at JAN_2024 and an authority key identifier made
		// from caKeys.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(bcName("Root CA"), FEB_2024);
		builder.addCRLEntry(BigInteger.valueOf(serial), JAN_2024, reason);
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caKeys.getPublic()));
		if (baseNumber != null) {
			// The delta indicator is critical and holds the number of the base CRL.
			builder.addExtension(org.bouncycastle.asn1.x509.Extension.deltaCRLIndicator, true, new CRLNumber(BigInteger.valueOf(baseNumber)));
		}
		return new X509CRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
	}

	@Test
	public void certificatesDecodedFromTheSameBytesAreOneKey() throws Exception {
		java.util.Set<X509Certificate> set = new java.util.HashSet<X509Certificate>();
		// Decoded from DER and from PEM of the same certificate, the two must agree on equals and
		// hashCode for the set lookup to succeed.
		set.add(new X509Certificate(ca.derEncode()));
		assertTrue(set.contains(new X509Certificate(ca.pemEncode())));
	}

	@Test
	public void decodeRequestReadAndVerify() throws Exception {
		// The request is signed with the user's own EC key and carries one challengePassword
		// attribute.
		byte[] der = new JcaPKCS10CertificationRequestBuilder(bcName("User"), userKeys.getPublic())
				.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERUTF8String("secret"))
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(userKeys.getPrivate())).getEncoded();
		CertificationRequest request = new CertificationRequest("-----BEGIN CERTIFICATE REQUEST-----\n"
				+ java.util.Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE REQUEST-----\n");

		assertEquals(0, request.getVersion());
		assertEquals("CN=User,O=Org,C=CN", request.getSubject().getLdapName());
		assertEquals(((ECPublicKey) userKeys.getPublic()).getW().getAffineX(), ((ECCPublicKey) request.getSubjectPublicKeyInfo().getPublicKey()).getX());
		Attributes attrs = request.getAttributes();
		assertEquals(1, attrs.size());
		// The single attribute's first value must encode to exactly these octets.
		assertEquals("0C06736563726574", Hex.encode(true, attrs.get("1.2.840.113549.1.9.7").getValue().get(0).encode()));
		assertTrue(request.verify(VERIFIER));
		// Changing the subject, which the request signature covers, must make verify return false.
		assertFalse(new CertificationRequest(changed(der, "User")).verify(VERIFIER));
	}

	@Test
	public void dsaKeyWithoutParametersTakesTheIssuers() throws Exception {
		KeyPair dsa = keys("DSA", 2048);
		SubjectPublicKeyInfo full = SubjectPublicKeyInfo.decode(dsa.getPublic().getEncoded());
		// Same key bits with an algorithm identifier stripped of its parameters, so the key cannot
		// be read as a full DSA key.
		SubjectPublicKeyInfo bare = new SubjectPublicKeyInfo(AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10040.4.1"), full.getSubjectPublicKey());
		PublicKey unknown = bare.getPublicKey();
		assertTrue(unknown instanceof UnknownPublicKey);
		byte[] data = "data".getBytes("UTF-8");
		byte[] signature = sign("SHA256withDSA", dsa.getPrivate(), data, 0, data.length);
		AlgorithmIdentifier dsaSha256 = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.3.2");
		assertTrue(VERIFIER.verify(full.getPublicKey(), dsaSha256, data, 0, data.length, signature));
		// Built from the bare key and the full one, as a key that lacks parameters takes them from
		// another key, this must verify like the full key.
		assertTrue(VERIFIER.verify(new DSAPublicKey(bare, (DSAPublicKey) full.getPublicKey()), dsaSha256, data, 0, data.length, signature));
		try {
			// The key without parameters is refused with PkiException rather than a false result.
			VERIFIER.verify(unknown, dsaSha256, data, 0, data.length, signature);
			fail();
		} catch (PkiException expected) {
		}
	}

	@Test
	public void sm2AndSm3OnlyWithAProvider() throws Exception {
		byte[] data = "data".getBytes("UTF-8");
		AlgorithmIdentifier sm3 = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401");
		JCEHasher hasher = new JCEHasher();
		try {
			// Before any provider is added, hashing with this algorithm must fail.
			hasher.hash(sm3, data, 0, data.length);
			fail();
		} catch (PkiException expected) {
		}
		Security.addProvider(new BouncyCastleProvider());
		try {
			hasher.init(sm3);
			// Two updates of two octets cover all four octets of "data", so the streamed digest
			// must match the one-shot digest.
			hasher.update(data, 0, 2);
			hasher.update(data, 2, 2);
			assertArrayEquals(MessageDigest.getInstance("SM3").digest(data), hasher.digest());
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
			generator.initialize(new ECGenParameterSpec("sm2p256v1"));
			KeyPair sm2 = generator.generateKeyPair();
			PublicKey key = SubjectPublicKeyInfo.decode(sm2.getPublic().getEncoded()).getPublicKey();
			assertEquals("1.2.156.10197.1.301", ((ECCPublicKey) key).getCurve());
			byte[] signature = sign("SM3withSM2", sm2.getPrivate(), data, 0, data.length);
			assertTrue(VERIFIER.verify(key, algo("1.2.156.10197.1.501"), data, 0, data.length, signature));
		} finally {
			// Removed in finally so the provider does not stay registered for other tests.
			Security.removeProvider("BC");
		}
	}

	@Test
	public void unknownInputsRefused() throws Exception {
		// An extension with an OID the package has no type for, marked critical.
		Extension ext = new Extension("1.2.3.4", true, new OctetString(new byte[] {1}).encode());
		assertTrue(ext.isCritical());
		try {
			ext.getExtensionObject();
			fail();
		} catch (PkiException expected) {
		}
		try {
			// An algorithm OID the verifier has no mapping for is refused instead of returning
			// false.
			VERIFIER.verify(ca.getSubjectPublicKeyInfo().getPublicKey(), algo("1.2.3.4"), new byte[1], 0, 1, new byte[1]);
			fail();
		} catch (PkiException expected) {
		}
		try {
			new X509Certificate("not a certificate");
			fail();
		} catch (PkiException expected) {
		}
		try {
			// Valid ASN.1 of another type, a SubjectPublicKeyInfo, must be refused as a
			// certificate.
			new X509Certificate(ca.getSubjectPublicKeyInfo().getASN1Object());
			fail();
		} catch (PkiException expected) {
		}
	}

	private static Attributes decode(Attributes attrs) throws Exception {
		// Encodes and decodes again as a SET OF of the Attributes type, to see the order that
		// survives a round trip.
		return new Attributes((SetOf) ASN1Object.decode(attrs.getASN1Object().encode(), Attributes.getASN1Type()));
	}

	@Test
	public void signedAttributesInDerOrderUnsignedAsAdded() throws Exception {
		Attribute digest = new Attribute("1.2.840.113549.1.9.4", new OctetString(new byte[32]));
		Attribute contentType = new Attribute("1.2.840.113549.1.9.3", new ObjectIdentifier("1.2.840.113549.1.7.1"));
		// The flag picks how the set is ordered: true sorts the encodings as DER SET OF asks,
		// false keeps insertion order.
		Attributes signed = new Attributes(true);
		Attributes unsigned = new Attributes(false);
		for (Attribute attr : new Attribute[] {digest, contentType}) {
			signed.add(attr);
			unsigned.add(attr);
		}
		// Sorted order puts contentType first although digest was added first.
		assertEquals("1.2.840.113549.1.9.3", decode(signed).get(0).getType());
		Attributes decoded = decode(unsigned);
		assertEquals("1.2.840.113549.1.9.4", decoded.get(0).getType());
		// Unsigned order survives the round trip unchanged, octet for octet.
		assertArrayEquals(unsigned.getASN1Object().encode(), decoded.getASN1Object().encode());
		// Lookup by type returns the same object that was added.
		assertSame(contentType, unsigned.get("1.2.840.113549.1.9.3"));
		// delete returns what it removed; on a one-element list index 1 gives null rather than
		// throwing.
		assertSame(digest, unsigned.delete(0));
		assertNull(unsigned.delete(1));
		assertEquals(1, unsigned.size());
	}
}
