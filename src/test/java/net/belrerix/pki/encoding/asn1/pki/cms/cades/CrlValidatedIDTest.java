/*
 * Checks that a CrlValidatedID built from a CRL, a hash algorithm and a hasher survives encoding
 * and decoding through the type manager's "CrlValidatedID" type and then matches only the CRL it
 * was made from. It covers a SHA-256 hash with a CRL identifier, a SHA-1 hash without one, and a
 * hand-assembled pair whose hash and identifier name different CRLs.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Test;

public class CrlValidatedIDTest {
	private static final JCEHasher HASHER = new JCEHasher();

	/**
	 * Builds a CRL with no entries, issuer "CN=CRL issuer", the given thisUpdate and a CRL number
	 * extension, signed with SHA-256 and ECDSA.
	 */
	private static X509CRL crl(KeyPair keys, long thisUpdate, long number) throws Exception {
		X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=CRL issuer"), new Date(thisUpdate));
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
		return new X509CRL(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded());
	}

	@Test
	public void encodeDecodeAndMatchTheCrl() throws Exception {
		KeyPair keys = X509Test.keys("EC", 256);
		long now = System.currentTimeMillis() / 1000 * 1000;
		X509CRL crl = crl(keys, now, 7);
		// Same issuer and key, one hour (3600000 ms) later and numbered 8 instead of 7, so only
		// time and number tell the two CRLs apart.
		X509CRL next = crl(keys, now + 3600000L, 8);

		AlgorithmIdentifier sha256 = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
		// The last argument adds a CrlIdentifier beside the hash; false below leaves it out, as
		// the null check there shows.
		byte[] encode = new CrlValidatedID(crl, sha256, HASHER, true).getASN1Object().encode();
		CrlValidatedID id = new CrlValidatedID((Sequence) ASN1Object.decode(encode, ASN1TypeManager.getInstance().get("CrlValidatedID")));
		assertTrue(id.match(crl, HASHER));
		// The later CRL differs in both hash and identifier, so neither check accepts it.
		assertFalse(id.match(next, HASHER));
		assertTrue(id.getCrlIdentifier().match(crl));
		assertFalse(id.getCrlIdentifier().match(next));

		// SHA-1 goes in as the bare sha1Hash; without an identifier the hash alone decides.
		AlgorithmIdentifier sha1 = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		id = new CrlValidatedID((Sequence) ASN1Object.decode(new CrlValidatedID(next, sha1, HASHER, false).getASN1Object().encode(),
				ASN1TypeManager.getInstance().get("CrlValidatedID")));
		// With SHA-1 the hash is a bare OCTET STRING rather than a structure with an algorithm
		// identifier.
		assertTrue(id.getCrlHash().getASN1Object() instanceof OctetString);
		assertNull(id.getCrlIdentifier());
		assertTrue(id.match(next, HASHER));
		assertFalse(id.match(crl, HASHER));

		// A right hash with an identifier of another CRL does not match.
		id = new CrlValidatedID(new OtherHash(sha256, HASHER, crl.derEncode()), new CrlIdentifier(next));
		// Both parts must agree: the hash alone would accept crl, but the identifier of next
		// rejects it.
		assertFalse(id.match(crl, HASHER));
	}
}
