/*
 * Tests this package's ASN.1 encoder and decoder against DER and BER bytes written in hex. Types
 * are looked up by name in the shared ASN1TypeManager. decode parses bytes as a named type,
 * roundTrip checks a value's exact bytes and that decoding with its own type gives an equal value,
 * and refused expects ASN1Exception. The tests cover a generated certificate read field by field,
 * universal types at their limits, malformed encodings and constructor arguments, BER forms that
 * must equal their DER, and named types whose optional and DEFAULT fields must be written back
 * byte for byte.
 */
package net.belrerix.pki.encoding.asn1;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import net.belrerix.pki.encoding.Hex;

public class ASN1Test {
	private static final ASN1TypeManager TYPES = ASN1TypeManager.getInstance();
	private static final Date JAN_2024 = new Date(1704164645000L); // 2024-01-02 03:04:05 UTC
	private static final Date JAN_2051 = new Date(2556241445000L); // 2051-01-02 03:04:05 UTC

	private static ASN1Object decode(String typeName, String hex) throws Exception {
		return ASN1Object.decode(Hex.decode(hex), TYPES.get(typeName));
	}

	/** Encodes to hex, and decodes back to an equal value. */
	private static void roundTrip(String hex, ASN1Object value) throws Exception {
		assertEquals(hex, Hex.encode(true, value.encode()));
		assertEquals(value, ASN1Object.decode(Hex.decode(hex), value.getASN1Type()));
	}

	private static void refused(String typeName, String hex) throws Exception {
		try {
			decode(typeName, hex);
			fail(typeName + " " + hex);
		} catch (ASN1Exception expected) {
		}
	}

	@Test
	public void decodeAndEncodeCertificate() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keyPair = generator.generateKeyPair();
		// The top byte 0x80 has its high bit set, so DER needs a leading zero, and the re-encoding
		// check covers that padding.
		BigInteger serial = new BigInteger("80112233445566778899", 16);
		X500Name name = new X500Name("CN=Test,O=Org,C=CN");
		// X.509 times before the UTCTime range ends are written as UTCTime and later ones as
		// GeneralizedTime, which is why notBefore and notAfter are read as different classes
		// below.
		byte[] der = new JcaX509v3CertificateBuilder(name, serial, JAN_2024, JAN_2051, name, keyPair.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();

		ASN1Object cert = ASN1Object.decode(der, TYPES.get("Certificate"));
		// Re-encoding must reproduce the input bytes exactly, so the decoded tree keeps every
		// field as it came.
		assertArrayEquals(der, cert.encode());
		ASN1Data data = new ASN1Data("Certificate", cert);
		// Paths are dot-separated field names and list indexes; ".value" reaches the INTEGER
		// inside the version tag, where 2 marks an X.509 v3 certificate.
		assertEquals(2, ((Integer) data.getValue("tbsCertificate.version.value")).getIntegerValue());
		assertEquals(serial, ((Integer) data.getValue("tbsCertificate.serialNumber")).getValue());
		Sequence algorithm = (Sequence) data.getValue("signatureAlgorithm");
		assertEquals("1.2.840.10045.4.3.2", ((ObjectIdentifier) algorithm.get("algorithm")).getString());
		assertEquals(JAN_2024, ((UTCTime) data.getValue("tbsCertificate.validity.notBefore")).getTime());
		assertEquals(JAN_2051, ((GeneralizedTime) data.getValue("tbsCertificate.validity.notAfter")).getTime());
		// Boolean.True is a shared instance, and assertSame checks that the decoder returns that
		// instance.
		assertSame(Boolean.True, data.getValue("tbsCertificate.extensions.value.0.critical"));
		// An absent OPTIONAL field reads as null.
		assertNull(data.getValue("tbsCertificate.issuerUniqueID"));

		// The re-encoded tbsCertificate is what was signed.
		java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(keyPair.getPublic());
		verifier.update(data.getValue("tbsCertificate").encode());
		assertTrue(verifier.verify(((BitString) data.getValue("signature")).getValue()));
		// Every builder of the registry ran: the last one registers CertificatePair.
		assertNotNull(TYPES.get("CertificatePair"));
		// A cross-certificate pair may hold either direction alone.
		for (int i = 0; i < 2; i++) {
			Sequence pair = new Sequence(TYPES.get("CertificatePair"));
			// Tag class 0x80 is context-specific, so i gives the tags [0] and [1].
			pair.add(new TaggedValue(0x80, i, false, cert));
			assertEquals(pair, ASN1Object.decode(pair.encode(), TYPES.get("CertificatePair")));
		}
	}

	@Test
	public void universalTypesAtTheirEdges() throws Exception {
		// Each INTEGER uses the fewest two's-complement bytes: 128 needs 0080 so it does not read
		// as negative, and -129 is FF7F.
		roundTrip("020100", new Integer(0));
		roundTrip("0201FF", new Integer(-1));
		roundTrip("02020080", new Integer(128));
		roundTrip("0202FF7F", new Integer(-129));
		Integer big = new Integer(BigInteger.ONE.shiftLeft(100).negate());
		// -2^100 needs 101 bits, so 13 bytes (0D): F0 followed by twelve zero bytes. That is too
		// large for getIntegerValue, which throws.
		roundTrip("020DF0000000000000000000000000", big);
		try {
			big.getIntegerValue();
			fail();
		} catch (ASN1Exception expected) {
		}
		roundTrip("0101FF", Boolean.True);
		roundTrip("0500", Null.getInstance());
		roundTrip("0A0103", new Enumerated(3));
		roundTrip("0400", new OctetString(new byte[0]));
		byte[] longValue = new byte[300];
		Arrays.fill(longValue, (byte) 0x5A);
		// 300 content bytes need the long length form: 82 says two length bytes follow, and 012C
		// is 300.
		roundTrip("0482012C" + Hex.encode(true, longValue), new OctetString(longValue));

		BitString bits = new BitString(3, new byte[] { (byte) 0xA8 });
		// The first content byte, 03, counts unused trailing bits, so A8 keeps the five bits
		// 10101. Bit 0 is the most significant, and bit 5 lies among the unused ones.
		roundTrip("030203A8", bits);
		assertTrue(bits.isSet(0) && !bits.isSet(1) && bits.isSet(4) && !bits.isSet(5));
		// Three bits 101 fill the top of one byte as A0, leaving 05 unused.
		roundTrip("030205A0", new BitString(new boolean[] { true, false, true }));
		// An empty BIT STRING is only the unused-count byte 00.
		roundTrip("030100", new BitString(0, new byte[0]));

		roundTrip("06092A864886F70D01010B", new ObjectIdentifier("1.2.840.113549.1.1.11"));
		// The first two arcs combine as 2 * 40 + 999 = 1079, written base 128 as 88 37. The arc
		// 2^64 needs ten base-128 bytes, 82 then 80s and a final 00, for a length of 0C (12).
		roundTrip("060C883782808080808080808000", new ObjectIdentifier("2.999.18446744073709551616"));

		// UTCTime content is 13 ASCII characters with a two-digit year; GeneralizedTime is 15 with
		// a four-digit year.
		roundTrip("170D3234303130323033303430355A", new UTCTime(JAN_2024));
		roundTrip("180F32303531303130323033303430355A", new GeneralizedTime(JAN_2051));
		// This value has no seconds field and a +0100 offset, so the instant is one hour and five
		// seconds earlier than JAN_2024.
		assertEquals(JAN_2024.getTime() - 3600000 - 5000,
				((UTCTime) decode("UTCTime", "170F323430313032303330342B30313030")).getTime().getTime());
		// A fractional second of .5 adds 500 ms.
		assertEquals(JAN_2024.getTime() + 500,
				((GeneralizedTime) decode("GeneralizedTime", "181132303234303130323033303430352E355A")).getTime().getTime());

		// Every string type, primitive and as constructed segments of indefinite length.
		String[] strings = { "0C", "UTF8String", "12", "NumericString", "13", "PrintableString", "14", "TeletexString",
				"15", "VideotexString", "16", "IA5String", "19", "GraphicString", "1A", "VisibleString", "1B",
				"GeneralString", "1C", "UniversalString", "1E", "BMPString" };
		for (int i = 0; i < strings.length; i += 2) {
			ASN1Object value = decode(strings[i + 1], strings[i] + "0431323334");
			assertEquals(strings[i] + "0431323334", Hex.encode(true, value.encode()));
			// The constructed tag is the primitive tag with 0x20 set. Its indefinite content (80)
			// holds two OCTET STRING segments of two bytes each, ends with 0000, and must decode
			// to the same value.
			int constructed = java.lang.Integer.parseInt(strings[i], 16) | 0x20;
			assertEquals(value, decode(strings[i + 1], Hex.encode(true, new byte[] { (byte) constructed })
					+ "8004023132040233340000"));
		}

		// SET OF is written in the order of its encodings; a DEFAULT value is left out.
		SetOf set = new SetOf(new SetOfType(IntegerType.getInstance()));
		set.add(new Integer(256));
		set.add(new Integer(3));
		set.add(new Integer(1));
		// Elements are ordered by their encodings, 020101 < 020103 < 02020100, so 256 comes last
		// even though it was added first.
		assertEquals("310A02010102010302020100", Hex.encode(true, set.encode()));
		set.add(new Integer(2));
		assertEquals("310D02010102010202010302020100", Hex.encode(true, set.encode()));
		Sequence extension = new Sequence(TYPES.get("Extension"));
		extension.add(new ObjectIdentifier("2.5.29.19"));
		// Boolean.False equals critical's DEFAULT and is left out: the OID (5 bytes) plus the
		// OCTET STRING (4 bytes) give length 09.
		extension.add(Boolean.False);
		extension.add(new OctetString(new byte[] { 0x30, 0 }));
		assertEquals("30090603551D1304023000", Hex.encode(true, extension.encode()));
		// A decoded value is written back as it came, its DEFAULT value included.
		assertEquals("300C0603551D1301010004023000",
				Hex.encode(true, decode("Extension", "300C0603551D1301010004023000").encode()));
	}

	@Test
	public void misfitsAreRefused() throws Exception {
		// INTEGER cases: empty content, a redundant leading zero before 7F, a constructed form, a
		// wrong tag, and a byte left after the value.
		refused("Integer", "0200");
		refused("Integer", "0202007F");
		refused("Integer", "2203020101");
		refused("Integer", "0400");
		refused("Integer", "02010100");
		// BOOLEAN must be one byte and NULL empty. A BIT STRING's unused count must stay below 8
		// and be zero without content bytes, and a constructed BIT STRING may not leave unused
		// bits in a segment before the last.
		refused("Boolean", "01020000");
		refused("Null", "050100");
		refused("BitString", "03020800");
		refused("BitString", "030101");
		refused("BitString", "23080302018003020000");
		// OID cases: empty content, a subidentifier that starts with a padding byte 80, and a
		// final byte that still has its continuation bit set.
		refused("ObjectIdentifier", "0600");
		refused("ObjectIdentifier", "06028001");
		refused("ObjectIdentifier", "060181");
		// A month of 13, and a thirtieth day in the second month, are refused.
		refused("UTCTime", "170D3234313330323033303430355A");
		refused("GeneralizedTime", "180F32303234303233303033303430355A");
		// Each string type refuses a byte outside its allowed set or an ill-formed UTF-8 sequence;
		// BMPString also needs an even length and UniversalString a multiple of four.
		refused("PrintableString", "130140");
		refused("NumericString", "120141");
		refused("IA5String", "160180");
		refused("VisibleString", "1A0109");
		refused("UTF8String", "0C02C328");
		refused("BMPString", "1E0100");
		refused("UniversalString", "1C03000000");
		// An empty SEQUENCE lacks the fields a Certificate requires.
		refused("Certificate", "3000");

		// A first arc above 2, a second arc of 40 or more under arc 1, an empty arc, a single arc
		// and a negative arc are all refused.
		String[] oids = { "3.1", "1.40", "1..2", "1", "1.2.-3" };
		for (int i = 0; i < oids.length; i++) {
			try {
				new ObjectIdentifier(oids[i]);
				fail(oids[i]);
			} catch (ASN1Exception expected) {
			}
		}
		try {
			// The constructor also refuses eight unused bits in one byte.
			new BitString(8, new byte[1]);
			fail();
		} catch (ASN1Exception expected) {
		}
		try {
			// JAN_2051, which GeneralizedTime encoded above, cannot be held as UTCTime.
			new UTCTime(JAN_2051);
			fail();
		} catch (ASN1Exception expected) {
		}
		try {
			// A type refuses to encode a value of another type.
			IntegerType.getInstance().encode(new OctetString(new byte[1]));
			fail();
		} catch (ASN1Exception expected) {
		}
		try {
			// The first component of AlgorithmIdentifier is an OBJECT IDENTIFIER, so add refuses
			// an Integer there.
			new Sequence(TYPES.get("AlgorithmIdentifier")).add(new Integer(1));
			fail();
		} catch (ASN1Exception expected) {
		}
		// This type allows at most one element, and add enforces it, so the second add throws.
		SequenceOf one = new SequenceOf(new SequenceOfType(IntegerType.getInstance(), 0, 1));
		one.add(new Integer(1));
		try {
			one.add(new Integer(2));
			fail();
		} catch (ASN1Exception expected) {
		}
	}

	@Test
	public void berDecodesToTheValueOfItsDer() throws Exception {
		// ContentInfo of data: indefinite SEQUENCE and [0], the OCTET STRING in two segments, one
		// empty.
		String[][] pairs = {
				{ "ContentInfo", "3080" + "06092A864886F70D010701" + "A080" + "2480" + "04026869" + "0400" + "0000" + "0000" + "0000",
						"3011" + "06092A864886F70D010701" + "A004" + "04026869" },
				// Name: SEQUENCE OF, SET OF and SEQUENCE of indefinite length.
				{ "Name", "3080" + "3180" + "3080" + "0603550403" + "0C0141" + "0000" + "0000" + "0000",
						"300C" + "310A" + "3008" + "0603550403" + "0C0141" },
				// SubjectPublicKeyInfo: a constructed BIT STRING of definite length.
				{ "SubjectPublicKeyInfo", "3080" + "300506032A0304" + "2308" + "030200AB" + "030204C0" + "0000",
						"300C" + "300506032A0304" + "030304ABC0" } };
		// Each BER form must decode to a value equal to its DER form and re-encode as exactly that
		// DER. Indefinite lengths close with 0000, and segmented strings are joined.
		for (int i = 0; i < pairs.length; i++) {
			ASN1Object ber = decode(pairs[i][0], pairs[i][1]);
			assertEquals(decode(pairs[i][0], pairs[i][2]), ber);
			assertEquals(pairs[i][2], Hex.encode(true, ber.encode()));
		}
		// The segment 6869 and the empty segment join into the two bytes 'h' 'i'.
		assertArrayEquals(new byte[] { 'h', 'i' },
				((OctetString) ((Sequence) decode("ContentInfo", pairs[0][1])).get("value")).getValue());

		// ANY keeps its indefinite length and is written back as it came.
		ASN1Object any = decode("AlgorithmIdentifier", "3080" + "06032A0304" + "3080" + "020105" + "0000" + "0000");
		// Only the outer SEQUENCE becomes definite, 0C = 12 bytes: 5 for the OID and 7 for the ANY
		// parameter, whose indefinite form is kept.
		assertEquals("300C06032A0304" + "3080" + "020105" + "0000", Hex.encode(true, any.encode()));
		assertEquals(any, ASN1Object.decode(any.encode(), TYPES.get("AlgorithmIdentifier")));
		// to re-reads the kept ANY bytes as another type, here a SEQUENCE OF INTEGER holding 5.
		ASN1Object param = ((Sequence) any).get(1).to(new SequenceOfType(IntegerType.getInstance()));
		assertEquals(new Integer(5), ((SequenceOf) param).get(0));
	}

	@Test
	public void typesReadByNameDecodeAndDefaultsAsWritten() throws Exception {
		// OCSP preferred signature algorithm: ecdsa-with-SHA256 for an EC public key.
		String preferred = "3017" + "300A06082A8648CE3D040302" + "300906072A8648CE3D0201";
		assertEquals(preferred, Hex.encode(true, decode("OCSPPreferredSignatureAlgorithm", preferred).encode()));
		// SM2 enveloped key: SM4 algorithm, SM2 cipher, two bit strings.
		String enveloped = "301F" + "300906072A811CCF550168" + "300C020101020102040100040100" + "030100" + "030100";
		assertEquals(enveloped, Hex.encode(true, decode("SM2EnvelopedKey", enveloped).encode()));
		// permitUnSpecified is DEFAULT TRUE, so FALSE is written.
		Sequence controls = new Sequence(TYPES.get("AAControls"));
		controls.add(Boolean.False);
		assertEquals("3003010100", Hex.encode(true, controls.encode()));
	}

	@Test
	public void optionalFieldsMayBeLeftOut() throws Exception {
		// Key agreement without ukm; an AlgorithmIdentifier of OID 1.2.3.4; a content info of data.
		String kari = "3011" + "020103" + "A0038001AA" + "300506032A0304" + "3000";
		String eci = "3012" + "06092A864886F70D010701" + "300506032A0304";
		// OriginatorInfo appears with an empty [0] and with an empty [1], so either optional field
		// must be accepted alone.
		String[][] cases = { { "KeyAgreeRecipientInfo", kari }, { "OriginatorInfo", "3002A000" },
				{ "OriginatorInfo", "3002A100" }, { "EncryptedData", "3017" + "020100" + eci },
				// authAttrs [1] follows the content info.
				{ "AuthEnvelopedData", "303C" + "020100" + "3113A1" + kari.substring(2) + eci
						+ "A10B300906032A030431020500" + "0401CC" },
				{ "RFC3281Clearance", "300580032A0304" }, { "Clearance", "300506032A0304" },
				{ "Clearance", "301D" + "06032A0304" + "3116" + "300980032A0304A1020500" + "300980032A0305A1020500" } };
		for (int i = 0; i < cases.length; i++) {
			// Each case decodes and re-encodes to identical bytes, which needs omitted optional
			// fields and context tags to be recognised in place.
			assertEquals(cases[i][1], Hex.encode(true, decode(cases[i][0], cases[i][1]).encode()));
		}
	}
}
