/*
 * Checks certificate path validation and revocation with a three-level EC hierarchy: root, CA and
 * user. The hierarchy is built once with CertificateTest.issue, and the user certificate points
 * through its AIA to a local PkiServer OCSP responder signed by the CA. CertVerify objects are set
 * up with explicit roots, CAs and options; Certificate's own verify methods instead rely on roots
 * and CAs registered globally via register, and each test restores them in a finally block. CRLs
 * are built per test, with or without an entry for the user's serial 3, and the server's
 * revocation state is changed only by revokedThroughOcsp.
 */
package net.belrerix.pki;

import static net.belrerix.pki.CertificateTest.DAY;
import static net.belrerix.pki.CertificateTest.ecKeys;
import static net.belrerix.pki.CertificateTest.issue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import jcrypto.PkiServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CertVerifyTest {
	static PkiServer server;
	static java.security.KeyPair caKeys;
	static Certificate root, ca, user;
	/**
	 * Truncated to whole seconds, since certificate and CRL times hold no milliseconds; e.g.
	 * 1700000000123 becomes 1700000000000, so dates read back compare equal to the ones set.
	 */
	static Date now = new Date(System.currentTimeMillis() / 1000 * 1000);

	/** A root, a CA under it and a user certificate whose AIA names the OCSP responder stand-in. */
	@BeforeClass
	public static void makePki() throws Exception {
		server = new PkiServer();
		java.security.KeyPair rootKeys = ecKeys();
		caKeys = ecKeys();
		Date from = new Date(now.getTime() - DAY);
		Date to = new Date(now.getTime() + 365 * DAY);
		X509Certificate rootCert = issue("CN=Test Root", rootKeys.getPublic(), null, rootKeys.getPrivate(), 1, from,
				to, true);
		X509Certificate caCert = issue("CN=Test CA", caKeys.getPublic(), rootCert, rootKeys.getPrivate(), 2, from, to,
				true, Extension.certificatePolicies, new CertificatePolicies(new PolicyInformation(
						new ASN1ObjectIdentifier("2.5.29.32.0"))));
		// Serial 3 is the number the CRL entry and server.revoke refer to; the user is valid for
		// 30 days, so 60 days on it has expired.
		X509Certificate userCert = issue("CN=User", ecKeys().getPublic(), caCert, caKeys.getPrivate(), 3, from,
				new Date(now.getTime() + 30 * DAY), false, Extension.authorityInfoAccess, new AuthorityInformationAccess(
						new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(
								GeneralName.uniformResourceIdentifier, server.url("/ocsp")))),
				Extension.certificatePolicies, new CertificatePolicies(new PolicyInformation(
						new ASN1ObjectIdentifier("1.2.3.4"))));
		// The OCSP responder answers in the CA's name, signing with the CA's key.
		server.setOcsp(caCert, caKeys.getPrivate());
		root = new Certificate(rootCert.getEncoded());
		ca = new Certificate(caCert.getEncoded());
		user = new Certificate(userCert.getEncoded());
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	/**
	 * Builds a CertVerify that knows the root and the CA and uses the given option bits.
	 */
	static CertVerify verifier(int option) throws PkiException {
		CertVerify v = new CertVerify();
		v.addRootCert(root);
		v.addCACert(ca);
		v.setOption(option);
		return v;
	}

	/** Registers the root and the CA for Certificate's verify methods, or (null) none. */
	static void register(Certificate root, Certificate ca) throws PkiException {
		CertStore roots = CertStore.createMemoryStore();
		CertStore cas = CertStore.createMemoryStore();
		if (root != null) {
			roots.addCertificate(root);
			cas.addCertificate(ca);
		}
		// With root null the stores are empty and the flag is RESTORE; otherwise both are REPLACE
		// with one certificate each. The stores are freed right away, yet later verifications
		// still find them, as the path lengths in the tests show.
		Util.setRootCert(root == null ? Util.STORE_FLAG_RESTORE : Util.STORE_FLAG_REPLACE, roots);
		Util.setCACert(root == null ? Util.STORE_FLAG_RESTORE : Util.STORE_FLAG_REPLACE, cas);
		roots.free();
		cas.free();
	}

	/** A CRL of the CA, listing the user certificate if revoked is not null. */
	static byte[] crl(Date revoked) throws Exception {
		// The CRL issuer is taken from the CA certificate's encoded subject, so it matches the
		// name the CA issued the user under.
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.toX509Certificate()
				.getSubjectX500Principal().getEncoded()), now);
		b.setNextUpdate(new Date(now.getTime() + DAY));
		if (revoked != null) {
			// The entry uses serial 3, the user certificate's serial.
			b.addCRLEntry(BigInteger.valueOf(3), revoked, CRLReason.keyCompromise);
		}
		return b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(CertificateTest.BC).build(
				caKeys.getPrivate())).getEncoded();
	}

	@Test
	public void goodPath() throws Exception {
		CertVerify v = verifier(CertVerify.OPTION_VERIFYEEREVOKE);
		v.addCRL(crl(null));
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(user));
		Certificate[] path = v.getCertPath();
		// The path is ordered root first and the user last, so index 2 below is the user.
		assertEquals(3, path.length);
		assertEquals("CN=Test Root", path[0].getSubject());
		assertEquals("CN=User", path[2].getSubject());
		// Source type 1 here comes from a CRL; the OCSP test expects 2 for the same index.
		assertEquals(1, v.getRevokeInfoSource(2)[0].getType());
		assertArrayEquals(new String[] { "1.2.3.4" }, v.getAuthPolicySet());
		v.setParam("1.2.3.5");
		v.verify(user);
		assertEquals(0, v.getUserPolicySet().length);
		assertArrayEquals(user.getPublicKey(Certificate.PURPOSE_SIGN).encode(), v.getPublicKey(
				Certificate.PURPOSE_SIGN).encode());
		v.free();
	}

	@Test
	public void revokedByCrl() throws Exception {
		Date revoked = new Date(now.getTime() - 3600000);
		CertVerify v = verifier(CertVerify.OPTION_VERIFYEEREVOKE);
		v.addCRL(crl(revoked));
		assertEquals(CertVerify.STATUS_REVOKED, v.verify(user));
		assertEquals(revoked, v.getRevokeInfo().getTime());
		assertEquals(CRLReason.keyCompromise, v.getRevokeInfo().getReason());
		// before its revocation the certificate was good
		v.setVerifyTime(new Date(revoked.getTime() - 1000));
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(user));
		v.free();

		// Certificate's own checks, with the root and CA registered
		register(root, ca);
		try {
			assertEquals(3, user.buildCertPath().length);
			// With flags 0 no revocation check is made; asking for one with no CRL or online
			// source gives STATUS_UNDETERMINED.
			assertEquals(Certificate.CERT_STATUS_UNREVOKED, user.verify(0));
			assertEquals(Certificate.STATUS_UNDETERMINED, user.verify(Certificate.STATUS_VERIFY_FLAG_VERIFY_REVOKE));
			assertEquals(Certificate.CERT_STATUS_UNREVOKED, user.verifyWithCrl(crl(null)));
			assertEquals(Certificate.STATUS_REVOKED, user.verifyWithCrl(crl(revoked)));
			assertEquals(revoked, user.getRevokeInfo().getTime());
			assertEquals(CRLReason.keyCompromise, user.getRevokeInfo().getReason());
			try {
				user.verify(0, new Date(now.getTime() + 60 * DAY));
				fail("an expired certificate was verified");
			} catch (PkiException e) {
				// The thrown exception leaves its error code readable through Util.getLastError.
				assertEquals(-14, Util.getLastError());
			}
		} finally {
			register(null, null);
		}
		// Once the registration is restored, the root is unknown and no path is built.
		assertNull(user.buildCertPath());
	}

	@Test
	public void revokedThroughOcsp() throws Exception {
		CertVerify v = verifier(CertVerify.OPTION_VERIFYEEREVOKE | CertVerify.OPTION_ONLINE_GETREVOKEINFO);
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(user));
		Date revoked = new Date(now.getTime() - 7200000);
		v.free();
		// The revocation stays on the server for the rest of the class; a new verifier is then
		// built for the online check.
		server.revoke(BigInteger.valueOf(3), revoked, CRLReason.cessationOfOperation);
		v = verifier(CertVerify.OPTION_VERIFYEEREVOKE | CertVerify.OPTION_ONLINE_GETREVOKEINFO);
		assertEquals(CertVerify.STATUS_REVOKED, v.verify(user));
		assertEquals(revoked, v.getRevokeInfo().getTime());
		assertEquals(CRLReason.cessationOfOperation, v.getRevokeInfo().getReason());
		assertEquals(2, v.getRevokeInfoSource(2)[0].getType());
		v.free();

		register(root, ca);
		try {
			assertEquals(Certificate.STATUS_REVOKED, user.verifyWithOcsp(server.url("/ocsp"), ca));
			assertEquals(CRLReason.cessationOfOperation, user.getRevokeInfo().getReason());
			assertEquals(Certificate.STATUS_REVOKED, user.verify(Certificate.STATUS_VERIFY_FLAG_VERIFY_REVOKE
					| Certificate.STATUS_VERIFY_FLAG_ONLINE | Certificate.STATUS_VERIFY_FLAG_VERIFY_OCSP));
		} finally {
			register(null, null);
		}
	}

	@Test
	public void registeredRootAndCaWithUseAllCaCert() throws Exception {
		register(root, ca);
		try {
			CertVerify v = new CertVerify();
			// A fresh CertVerify does not use the registered roots unless OPTION_USEALLCACERT is
			// set.
			assertEquals(CertVerify.STATUS_NO_ROOTCERT, v.verify(user));
			v.setOption(CertVerify.OPTION_USEALLCACERT);
			assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(user));
			assertEquals(3, v.getCertPath().length);
			v.free();
		} finally {
			register(null, null);
		}
	}

	@Test
	public void failures() throws Exception {
		CertVerify v = verifier(0);
		// 60 days is past the user's 30-day validity end.
		v.setVerifyTime(new Date(now.getTime() + 60 * DAY));
		assertEquals(CertVerify.STATUS_NOT_IN_VALIDITY, v.verify(user));
		v.free();

		v = new CertVerify();
		v.addCACert(ca);
		// Only the CA is known, so the chain cannot reach a root.
		assertEquals(CertVerify.STATUS_NO_ROOTCERT, v.verify(user));
		v.free();

		v = verifier(CertVerify.OPTION_VERIFYEEREVOKE);
		// Revocation is required, but there is no CRL and no online lookup.
		assertEquals(CertVerify.STATUS_NO_REVOKE_INFO, v.verify(user));
		v.free();

		// a certificate in the CA's name that the CA's key did not sign has no path
		java.security.KeyPair other = ecKeys();
		// The forged certificate names the CA as issuer but is signed by an unrelated key, so the
		// CA's signature check fails during path building.
		Certificate forged = new Certificate(issue("CN=Mallory", other.getPublic(), ca.toX509Certificate(), other
				.getPrivate(), 4, now, new Date(now.getTime() + DAY), false).getEncoded());
		v = verifier(0);
		assertEquals(CertVerify.STATUS_BULID_CERTPATH_FAIL, v.verify(forged));
		v.free();
	}
}
