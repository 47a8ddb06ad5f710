/*
 * Tests path building and revocation-aware path validation over a three-level chain of a
 * self-signed root, a CA it signs and a user the CA signs, all made once in makeCertificates on
 * fresh EC keys. Helpers drive Bouncy Castle builders to make certificates and CRLs with chosen
 * extensions, then hand their DER to the package's own X509Certificate and X509CRL. Tests that
 * need online sources start a PkiServer, name one of its URLs in an AIA or CRL distribution point
 * extension, and close the server in finally. The static keys and certificates are shared by every
 * test, so makeCertificates must run before any helper that reads them.
 */
package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertPolicyId;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.PolicyMappings;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import jcrypto.PkiServer;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfoSource;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;

public class PathTest {
	/**
	 * Milliseconds in one day: 24 × 3600 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Current time cut to whole seconds, so 1700000000123 becomes 1700000000000; certificate and
	 * CRL times keep only seconds, so REVOKED_AT still compares equal after an encode and decode
	 * in assertRevoked.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
	/**
	 * One year after NOW; the notAfter of user and responder certificates, which
	 * expiredAtCheckTime steps just past.
	 */
	private static final Date YEAR = new Date(NOW + 365 * DAY);
	/**
	 * One hour before NOW; every CRL entry and the OCSP revocation use it, so the revocation
	 * assertions compare against one fixed time.
	 */
	private static final Date REVOKED_AT = new Date(NOW - 3600000L);
	/**
	 * Policy identifiers for the policy tests; the CA certificates there map P1 to Q1 and P2 to
	 * Q2.
	 */
	private static final String P1 = "1.2.3.1", P2 = "1.2.3.2", Q1 = "1.2.3.11", Q2 = "1.2.3.12";
	/**
	 * Set once by makeCertificates and only read afterwards; tests that need other certificates
	 * make their own rather than change these.
	 */
	private static KeyPair rootKeys, caKeys, userKeys;
	private static X509Certificate root, ca, user;

	/**
	 * Each call makes a new 256-bit EC pair; every signature in this file is SHA256withECDSA, so
	 * every issuer key must come from here.
	 */
	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	/**
	 * Every extension made through this helper is non-critical, unlike the critical
	 * basicConstraints that cert adds by itself.
	 */
	private static org.bouncycastle.asn1.x509.Extension ext(ASN1ObjectIdentifier oid, ASN1Encodable value) throws Exception {
		return new org.bouncycastle.asn1.x509.Extension(oid, false, value.toASN1Primitive().getEncoded());
	}

	/**
	 * One access description whose location is the URL as a URI-form general name (tag 6); method
	 * picks caIssuers or OCSP.
	 */
	private static org.bouncycastle.asn1.x509.Extension aia(ASN1ObjectIdentifier method, String url) throws Exception {
		return ext(org.bouncycastle.asn1.x509.Extension.authorityInfoAccess, new AuthorityInformationAccess(
				new org.bouncycastle.asn1.x509.AccessDescription(method, new org.bouncycastle.asn1.x509.GeneralName(6, url))));
	}

	/**
	 * One PolicyInformation per identifier, in the order given and without qualifiers.
	 */
	private static org.bouncycastle.asn1.x509.Extension policies(String... oids) throws Exception {
		org.bouncycastle.asn1.x509.PolicyInformation[] infos = new org.bouncycastle.asn1.x509.PolicyInformation[oids.length];
		for (int i = 0; i < oids.length; i++) {
			infos[i] = new org.bouncycastle.asn1.x509.PolicyInformation(new ASN1ObjectIdentifier(oids[i]));
		}
		return ext(org.bouncycastle.asn1.x509.Extension.certificatePolicies, new org.bouncycastle.asn1.x509.CertificatePolicies(infos));
	}

	/** A certificate "CN=subject" that "CN=issuer" signed with issuerKey, valid from yesterday. */
	private static X509Certificate cert(String subject, String issuer, long serial, java.security.PublicKey key, PrivateKey issuerKey,
			Date notAfter, boolean isCa, org.bouncycastle.asn1.x509.Extension... exts) throws Exception {
		// Names are CN-only, so the subject of one certificate matches the issuer of the next only
		// by the CN strings; notBefore is a day before NOW so every certificate is already valid.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(serial),
				new Date(NOW - DAY), notAfter, new X500Name("CN=" + subject), key);
		// Every certificate, root included, gets a critical basicConstraints with no path length;
		// only isCa changes.
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, new BasicConstraints(isCa));
		for (org.bouncycastle.asn1.x509.Extension ext : exts) {
			builder.addExtension(ext);
		}
		// The result is the package's class, made from the DER that Bouncy Castle signed with
		// issuerKey.
		return new X509Certificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)).getEncoded());
	}

	/**
	 * Every user certificate is issued by CA under caKeys with userKeys; tests pick distinct
	 * serials so that a CRL or OCSP revocation hits only the certificate it means to.
	 */
	private static X509Certificate user(long serial, org.bouncycastle.asn1.x509.Extension... exts) throws Exception {
		return cert("User", "CA", serial, userKeys.getPublic(), caKeys.getPrivate(), YEAR, false, exts);
	}

	/** The CA's CRL, revoking serials at REVOKED_AT for key compromise. */
	private static X509CRL crl(long... serials) throws Exception {
		// Issuer CN=CA matches the user certificates' issuer; thisUpdate a minute ago and
		// nextUpdate a day ahead make the CRL current at NOW.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=CA"), new Date(NOW - 60000L));
		builder.setNextUpdate(new Date(NOW + DAY));
		for (long serial : serials) {
			// Every listed serial gets the same time and reason, which is what assertRevoked
			// checks against.
			builder.addCRLEntry(BigInteger.valueOf(serial), REVOKED_AT, CRLReason.keyCompromise);
		}
		// Signed with the CA key, so the validator can check it against ca's public key.
		return new X509CRL(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())).getEncoded());
	}

	/**
	 * Turns a package certificate into a JDK one through its DER, the form setOcsp is given here.
	 */
	private static java.security.cert.X509Certificate jca(X509Certificate cert) throws Exception {
		return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.derEncode()));
	}

	/** A validator checking the end entity's revocation, fetching sources as option says. */
	private static X509CertificatePathValidator validator(int option) throws Exception {
		// The verify level makes the validator look for revocation information for the end entity;
		// option carries the fetch flags, 0 in the tests that supply their CRL with addCRL.
		X509CertificatePathValidator validator = new X509CertificatePathValidator();
		validator.setVerifyLevel(X509CertificatePathValidator.VERIFY_LEVEL_VERIFY_EECERT_REVOKE);
		validator.setOption(option);
		return validator;
	}

	/**
	 * The path is root first, so index 2 is cert; the time and reason come from whichever source
	 * revoked it.
	 */
	private static void assertRevoked(X509CertificatePathValidator validator, X509Certificate cert, int reason) throws Exception {
		try {
			validator.verify(new X509Certificate[] {root, ca, cert});
			// Reached only when verify returned normally, which here means revocation was missed.
			fail();
		} catch (CertStatusRevokedException expected) {
		}
		// Read after the exception, so the validator must keep this state from the failed verify.
		assertEquals(2, validator.getRevokedCertIndex());
		assertEquals(REVOKED_AT, validator.getRevokeInfo().getTime());
		assertEquals(reason, validator.getRevokeInfo().getReason());
	}

	/**
	 * The message must match exactly; any PkiException subclass is caught too.
	 */
	private static void assertFails(X509CertificatePathValidator validator, X509Certificate[] path, String message) {
		try {
			validator.verify(path);
			fail();
		} catch (PkiException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@BeforeClass
	public static void makeCertificates() throws Exception {
		// Keys come first because every cert call signs with one of them.
		rootKeys = keys();
		caKeys = keys();
		userKeys = keys();
		// The root is self-issued and self-signed for ten years, the CA for five, both outliving
		// YEAR.
		root = cert("Root", "Root", 1, rootKeys.getPublic(), rootKeys.getPrivate(), new Date(NOW + 3650 * DAY), true);
		ca = cert("CA", "Root", 2, caKeys.getPublic(), rootKeys.getPrivate(), new Date(NOW + 1825 * DAY), true);
		// Serial 3 is the one that crl(…, 3) lists in the revocation tests.
		user = user(3);
	}

	@Test
	public void buildPathFromAddedRootAndCa() throws Exception {
		X509CertificatePathBuilder builder = new X509CertificatePathBuilder();
		builder.addRootCert(root);
		builder.addCACert(ca);
		// Paths come back root first, ending with the certificate they were built for.
		ArrayList<X509Certificate[]> paths = builder.build(user);
		assertEquals(1, paths.size());
		assertArrayEquals(new X509Certificate[] {root, ca, user}, paths.get(0));
		try {
			// A certificate whose basicConstraints marks it as no CA is expected to be refused as
			// a CA certificate.
			builder.addCACert(user);
			fail();
		} catch (PkiException expected) {
		}
	}

	@Test
	public void buildPathThroughAiaUrl() throws Exception {
		PkiServer server = new PkiServer();
		try {
			// The CA is only reachable through this URL; the builder is never given it directly.
			server.put("/ca.cer", ca.derEncode());
			X509Certificate user = user(4, aia(X509ObjectIdentifiers.id_ad_caIssuers, server.url("/ca.cer")));
			X509CertificatePathBuilder builder = new X509CertificatePathBuilder();
			builder.addRootCert(root);
			// Without the online flag the builder has only the root, so it finds no path; with
			// build(true, …) it is expected to reach ca through the caIssuers URL.
			assertEquals(0, builder.build(user).size());
			assertArrayEquals(new X509Certificate[] {root, ca, user}, builder.build(true, user).get(0));

			// A bundle of certificates in which one that is no CA comes before the CA.
			SignedDataBuilder bundle = new SignedDataBuilder();
			// PathTest.user is the shared serial-3 certificate, since the local user hides the
			// field.
			bundle.addX509PublicKeyCertificate(PathTest.user);
			bundle.addX509PublicKeyCertificate(ca);
			server.put("/ca.p7c", bundle.sign().encode(true));
			X509Certificate bundled = user(18, aia(X509ObjectIdentifiers.id_ad_caIssuers, server.url("/ca.p7c")));
			builder = new X509CertificatePathBuilder();
			builder.addRootCert(root);
			// The builder is expected to pass over the non-CA entry that comes first in the bundle
			// and pick ca.
			assertArrayEquals(new X509Certificate[] {root, ca, bundled}, builder.build(true, bundled).get(0));
		} finally {
			server.close();
		}
	}

	@Test
	public void validateGoodPath() throws Exception {
		X509CertificatePathValidator validator = validator(0);
		// Serial 99 matches no certificate in the path, so verify passes while still recording the
		// CRL as its source.
		X509CRL crl = crl(99);
		validator.addCRL(crl);
		validator.verify(new X509Certificate[] {root, ca, user});
		RevokeInfoSource[] sources = validator.getRevokeInfoSource(2);
		assertEquals(1, sources.length);
		// Type 1 marks a CRL source here, against type 2 for OCSP in revokedThroughOcspResponder.
		assertEquals(1, sources[0].getType());
		assertArrayEquals(crl.derEncode(), sources[0].getData());
	}

	@Test
	public void revokedByAddedCrl() throws Exception {
		X509CertificatePathValidator validator = validator(0);
		// Serial 3 is listed, so the shared user certificate is revoked.
		validator.addCRL(crl(99, 3));
		assertRevoked(validator, user, X509CRL.KEY_COMPROMISE);
	}

	@Test
	public void revokedThroughOcspResponder() throws Exception {
		KeyPair responderKeys = keys();
		// The responder is issued by CA and carries the OCSP-signing extended key usage; the next
		// test leaves that out.
		X509Certificate responder = cert("OCSP", "CA", 5, responderKeys.getPublic(), caKeys.getPrivate(), YEAR, false,
				ext(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)));
		PkiServer server = new PkiServer();
		try {
			server.setOcsp(jca(responder), responderKeys.getPrivate());
			// Serial 6, with an OCSP access location at the server.
			X509Certificate user = user(6, aia(X509ObjectIdentifiers.id_ad_ocsp, server.url("/ocsp")));
			X509CertificatePathValidator validator = validator(X509CertificatePathValidator.VERIFY_OPTION_ONLINE_GETOCSP);
			validator.verify(new X509Certificate[] {root, ca, user});
			assertEquals(2, validator.getRevokeInfoSource(2)[0].getType());

			// A new validator is used after revoking serial 6, so nothing from the first verify
			// carries over.
			server.revoke(BigInteger.valueOf(6), REVOKED_AT, CRLReason.cACompromise);
			validator = validator(X509CertificatePathValidator.VERIFY_OPTION_ONLINE_GETOCSP);
			assertRevoked(validator, user, X509CRL.CA_COMPROMISE);
			// The same validator then finds another certificate in a CRL, and gives that CRL's reason.
			validator.addCRL(crl(3));
			// PathTest.user is serial 3, which the just-added CRL lists, while serial 6 was
			// revoked over OCSP.
			assertRevoked(validator, PathTest.user, X509CRL.KEY_COMPROMISE);
		} finally {
			server.close();
		}
	}

	@Test
	public void responderWithoutOcspSigningGivesNoRevokeInfo() throws Exception {
		KeyPair responderKeys = keys();
		// Same as the responder above but without extended key usage, so its answers are expected
		// to be refused.
		X509Certificate responder = cert("OCSP", "CA", 7, responderKeys.getPublic(), caKeys.getPrivate(), YEAR, false);
		PkiServer server = new PkiServer();
		try {
			server.setOcsp(jca(responder), responderKeys.getPrivate());
			X509Certificate user = user(8, aia(X509ObjectIdentifiers.id_ad_ocsp, server.url("/ocsp")));
			X509CertificatePathValidator validator = validator(X509CertificatePathValidator.VERIFY_OPTION_ONLINE_GETOCSP);
			try {
				validator.verify(new X509Certificate[] {root, ca, user});
				fail();
			} catch (NoRevokeInfoException expected) {
			}
			// Index 2 names the end entity as the certificate left without revocation information.
			assertEquals(2, validator.getNoRevokeInfoCertIndex());
		} finally {
			server.close();
		}
	}

	@Test
	public void crlFetchedFromDistributionPoint() throws Exception {
		PkiServer server = new PkiServer();
		try {
			// The served CRL lists serial 9, the same serial given to the user below.
			server.put("/ca.crl", crl(9).derEncode());
			org.bouncycastle.asn1.x509.GeneralNames url = new org.bouncycastle.asn1.x509.GeneralNames(new org.bouncycastle.asn1.x509.GeneralName(6, server.url("/ca.crl")));
			// One distribution point whose full name is the URL, with no reasons and no CRL
			// issuer.
			X509Certificate user = user(9, ext(org.bouncycastle.asn1.x509.Extension.cRLDistributionPoints, new CRLDistPoint(new org.bouncycastle.asn1.x509.DistributionPoint[] {
				new org.bouncycastle.asn1.x509.DistributionPoint(new org.bouncycastle.asn1.x509.DistributionPointName(url), null, null)})));
			assertRevoked(validator(X509CertificatePathValidator.VERIFY_OPTION_ONLINE_GETCRL), user, X509CRL.KEY_COMPROMISE);
		} finally {
			server.close();
		}
	}

	@Test
	public void extensionProcessorsGetTheIndexOfTheirCertificate() throws Exception {
		final List<Integer> indexes = new ArrayList<Integer>();
		X509CertificatePathValidator validator = new X509CertificatePathValidator();
		// The verify level is left at its default here, and no revocation source is needed.
		validator.addExtensionProcessor(new IProcessExtension() {
			public boolean canProcess(String oid) {
				// cert() puts basicConstraints into every certificate, so each one carries this
				// extension.
				return oid.equals("2.5.29.19");
			}

			public void process(Extension ext, X509Certificate[] certPath, int index) {
				indexes.add(index);
			}
		});
		validator.verify(new X509Certificate[] {root, ca, user});
		// Only indexes 1 and 2 are expected, so the root at index 0 does not reach the processor.
		assertEquals(Arrays.asList(1, 2), indexes);
	}

	@Test
	public void expiredAtCheckTime() throws Exception {
		X509CertificatePathValidator validator = new X509CertificatePathValidator();
		// One day past the user's notAfter, far outside any tolerance.
		validator.setCheckTime(new Date(YEAR.getTime() + DAY));
		assertFails(validator, new X509Certificate[] {root, ca, user}, "cert expire");
		// Within the default tolerance of ten minutes it still passes.
		validator.setCheckTime(new Date(YEAR.getTime() + 300000L));
		validator.verify(new X509Certificate[] {root, ca, user});
	}

	@Test
	public void brokenSignature() throws Exception {
		// The copy keeps the change away from the shared user certificate.
		byte[] der = user.derEncode().clone();
		// The DER ends with the signature value, so flipping the low bit of the last octet breaks
		// only the signature.
		der[der.length - 1] ^= 1;
		assertFails(new X509CertificatePathValidator(), new X509Certificate[] {root, ca, new X509Certificate(der)}, "verify signature fail");
	}

	/**
	 * Keeps the set's order, which the expected lists in the policy tests depend on.
	 */
	private static List<String> ids(PolicyInformation[] set) {
		List<String> ids = new ArrayList<String>();
		for (PolicyInformation info : set) {
			ids.add(info.getPolicyIdentifier());
		}
		return ids;
	}

	/** Root, a CA with policies P1 and P2 mapping P1 to Q1, and a user with Q1 and P2. */
	private static X509Certificate[] policyPath() throws Exception {
		// Policy CA reuses caKeys, so the user certificate below is signed with caKeys and
		// verifies under it.
		X509Certificate policyCa = cert("Policy CA", "Root", 10, caKeys.getPublic(), rootKeys.getPrivate(), YEAR, true, policies(P1, P2),
				ext(org.bouncycastle.asn1.x509.Extension.policyMappings, new PolicyMappings(CertPolicyId.getInstance(new ASN1ObjectIdentifier(P1)), CertPolicyId.getInstance(new ASN1ObjectIdentifier(Q1)))));
		// The user lists Q1, which the CA maps from P1, and P2 unchanged.
		X509Certificate policyUser = cert("Policy User", "Policy CA", 11, userKeys.getPublic(), caKeys.getPrivate(), YEAR, false, policies(Q1, P2));
		return new X509Certificate[] {root, policyCa, policyUser};
	}

	@Test
	public void policySetsThroughMapping() throws Exception {
		X509Certificate[] path = policyPath();
		X509CertificatePathValidator validator = new X509CertificatePathValidator();
		validator.verify(path);
		// P1 stays only because the mapping lets the user's Q1 stand for it.
		assertEquals(Arrays.asList(P1, P2), ids(validator.getAuthoritiesConstrainedPolicySet()));
		assertEquals(Arrays.asList(P1, P2), ids(validator.getUserConstrainedPolicySet()));

		validator = new X509CertificatePathValidator();
		// Narrowing the user's initial set to P2 trims only the user-constrained set; the
		// authorities' set is the same as before.
		validator.setUserInitialPolicySet(new String[] {P2});
		validator.verify(path);
		assertEquals(Arrays.asList(P1, P2), ids(validator.getAuthoritiesConstrainedPolicySet()));
		assertEquals(Arrays.asList(P2), ids(validator.getUserConstrainedPolicySet()));
	}

	@Test
	public void explicitPolicyWithoutAcceptablePolicyFails() throws Exception {
		X509Certificate[] path = policyPath();
		X509CertificatePathValidator validator = new X509CertificatePathValidator();
		validator.setUserInitialPolicySet(new String[] {"1.2.3.99"});
		// A user policy that the path never carries is not an error while explicit policy is off;
		// only the user-constrained set comes back null.
		validator.verify(path);
		assertNull(validator.getUserConstrainedPolicySet());

		validator = new X509CertificatePathValidator();
		validator.setUserInitialPolicySet(new String[] {"1.2.3.99"});
		// The same path fails once explicit policy is required from the start.
		validator.setInitialExplicitPolicy(true);
		assertFails(validator, path, "explicit policy require");

		// A CA's requireExplicitPolicy of 0 asks the same of every certificate below it.
		X509Certificate constrainedCa = cert("Constrained CA", "Root", 12, caKeys.getPublic(), rootKeys.getPrivate(), YEAR, true, policies(P1),
				ext(org.bouncycastle.asn1.x509.Extension.policyConstraints, new PolicyConstraints(BigInteger.ZERO, null)));
		// The user carries no certificatePolicies, so below the constrained CA no acceptable
		// policy is left.
		X509Certificate bareUser = cert("Bare User", "Constrained CA", 13, userKeys.getPublic(), caKeys.getPrivate(), YEAR, false);
		assertFails(new X509CertificatePathValidator(), new X509Certificate[] {root, constrainedCa, bareUser}, "explicit policy require");
	}

	@Test
	public void policyUnderAnyPolicyInhibitAndMappingThroughAnyPolicy() throws Exception {
		// With anyPolicy inhibited from the start, P1 still attaches under the root's anyPolicy.
		X509Certificate p1Ca = cert("P1 CA", "Root", 14, caKeys.getPublic(), rootKeys.getPrivate(), YEAR, true, policies(P1));
		X509Certificate p1User = cert("P1 User", "P1 CA", 15, userKeys.getPublic(), caKeys.getPrivate(), YEAR, false, policies(P1));
		X509CertificatePathValidator validator = new X509CertificatePathValidator();
		validator.setInitialExplicitPolicy(true);
		validator.setInitialAnyPolicyInhibit(true);
		validator.setUserInitialPolicySet(new String[] {P1});
		validator.verify(new X509Certificate[] {root, p1Ca, p1User});
		assertEquals(Arrays.asList(P1), ids(validator.getUserConstrainedPolicySet()));

		// P1 maps on a node of its own; P2, which no node carries, maps through the CA's anyPolicy.
		X509Certificate mappingCa = cert("Mapping CA", "Root", 16, caKeys.getPublic(), rootKeys.getPrivate(), YEAR, true, policies(P1, "2.5.29.32.0"),
				ext(org.bouncycastle.asn1.x509.Extension.policyMappings, new PolicyMappings(
						new CertPolicyId[] {CertPolicyId.getInstance(new ASN1ObjectIdentifier(P1)), CertPolicyId.getInstance(new ASN1ObjectIdentifier(P2))},
						new CertPolicyId[] {CertPolicyId.getInstance(new ASN1ObjectIdentifier(Q1)), CertPolicyId.getInstance(new ASN1ObjectIdentifier(Q2))})));
		// The user carries only Q2, which must lead back to P2 for the user-constrained set to be
		// {P2}.
		X509Certificate q2User = cert("Q2 User", "Mapping CA", 17, userKeys.getPublic(), caKeys.getPrivate(), YEAR, false, policies(Q2));
		validator = new X509CertificatePathValidator();
		validator.setInitialExplicitPolicy(true);
		validator.setUserInitialPolicySet(new String[] {P2});
		validator.verify(new X509Certificate[] {root, mappingCa, q2User});
		assertEquals(Arrays.asList(P2), ids(validator.getUserConstrainedPolicySet()));
	}
}
