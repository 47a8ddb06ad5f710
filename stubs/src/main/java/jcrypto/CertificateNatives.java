/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Certificate.
 * A Certificate handle holds a java.security.cert.X509Certificate parsed by BouncyCastle's
 * provider; key pairs keep the same object, so freeing a handle only drops the handle.
 */
package jcrypto;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import javax.security.auth.x500.X500Principal;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public final class CertificateNatives {
	/** Certificate.CERT_ATTRIBUTE_TYPE_*. */
	private static final int INT = 1, STRING = 2, MULTI = 3, HASH = 4, UNKNOWN = -1;
	/** Name parts (multi-value): attribute id and OID, the issuer's 18 first, then the subject's. */
	private static final Object[][] NAME_PARTS = { { 10, BCStyle.C }, { 11, BCStyle.O }, { 12, BCStyle.OU },
			{ 13, BCStyle.CN }, { 14, BCStyle.E }, { 37, BCStyle.ST }, { 38, BCStyle.L },
			{ 67, BCStyle.DN_QUALIFIER }, { 69, BCStyle.SERIALNUMBER }, { 71, BCStyle.T }, { 73, BCStyle.SURNAME },
			{ 75, BCStyle.GIVENNAME }, { 77, BCStyle.INITIALS }, { 79, BCStyle.PSEUDONYM },
			{ 81, BCStyle.GENERATION }, { 83, BCStyle.DC }, { 85, BCStyle.UID }, { 87, BCStyle.STREET },
			{ 17, BCStyle.C }, { 18, BCStyle.O }, { 19, BCStyle.OU }, { 20, BCStyle.CN }, { 21, BCStyle.E },
			{ 39, BCStyle.ST }, { 40, BCStyle.L }, { 68, BCStyle.DN_QUALIFIER }, { 70, BCStyle.SERIALNUMBER },
			{ 72, BCStyle.T }, { 74, BCStyle.SURNAME }, { 76, BCStyle.GIVENNAME }, { 78, BCStyle.INITIALS },
			{ 80, BCStyle.PSEUDONYM }, { 82, BCStyle.GENERATION }, { 84, BCStyle.DC }, { 86, BCStyle.UID },
			{ 88, BCStyle.STREET }, { 90, BCStyle.JURISDICTION_L }, { 91, BCStyle.JURISDICTION_ST },
			{ 92, BCStyle.JURISDICTION_C }, { 93, BCStyle.BUSINESS_CATEGORY } };
	/** Integer, hash and multi-value attribute ids; every other defined id is a string. */
	private static final List<Integer> INTS = Arrays.asList(2, 3, 4, 5, 6, 7, 27, 34, 35, 43, 54, 99);
	private static final List<Integer> HASHES = Arrays.asList(29, 44, 45, 46, 47, 63);
	private static final List<Integer> MULTIS = Arrays.asList(26, 56, 57, 58, 59, 60, 61, 62, 65, 89, 95, 108, 109);
	private static final List<Integer> STRINGS = Arrays.asList(8, 9, 15, 16, 22, 23, 24, 25, 30, 31, 32, 33, 36,
			41, 42, 48, 49, 50, 51, 52, 53, 55, 66, 94, 96, 97, 98, 100, 101, 102, 103, 104, 105, 106, 107, 110);
	/** Signature OIDs and the Signature constants of them. */
	static final String[] SIG_OIDS = { "1.2.840.113549.1.1.4", "1.2.840.113549.1.1.5",
			"1.2.840.113549.1.1.14", "1.2.840.113549.1.1.11", "1.2.840.113549.1.1.12", "1.2.840.113549.1.1.13",
			"1.2.840.10040.4.3", "2.16.840.1.101.3.4.3.1", "2.16.840.1.101.3.4.3.2", "1.2.840.10045.4.1",
			"1.2.840.10045.4.3.1", "1.2.840.10045.4.3.2", "1.2.840.10045.4.3.3", "1.2.840.10045.4.3.4",
			"1.2.840.113549.1.1.10", "1.2.156.10197.1.501", "1.2.156.10197.1.504", "1.2.840.113549.1.1.15",
			"1.2.840.113549.1.1.16", "2.16.840.1.101.3.4.3.13", "2.16.840.1.101.3.4.3.14",
			"2.16.840.1.101.3.4.3.15", "2.16.840.1.101.3.4.3.16", "2.16.840.1.101.3.4.3.9",
			"2.16.840.1.101.3.4.3.10", "2.16.840.1.101.3.4.3.11", "2.16.840.1.101.3.4.3.12" };
	static final int[] SIG_ALGOS = { 1, 2, 3, 4, 5, 6, 13, 14, 15, 16, 17, 18, 19, 20, 22, 25, 31, 34, 35,
			36, 37, 38, 39, 40, 41, 42, 43 };
	private static final int SM2_CURVE = 7;

	/** Friendly names set on certificates (equal certificates share one). */
	private static final Map<X509Certificate, String> FRIENDLY_NAMES = Collections
			.synchronizedMap(new WeakHashMap<X509Certificate, String>());
	/** Key pairs bound by Certificate.setKeyPair, also those on no device. */
	private static final Map<X509Certificate, SoftKeyPair> BOUND = Collections
			.synchronizedMap(new WeakHashMap<X509Certificate, SoftKeyPair>());
	/** Default certificates by purpose (0x8000 set: the local machine's). */
	private static final Map<Integer, X509Certificate> DEFAULTS = Collections
			.synchronizedMap(new HashMap<Integer, X509Certificate>());

	private CertificateNatives() {
	}

	// The certificate object

	/** The certificate of a DER, PEM or Base64 encoding, else a PkiException (bad data). */
	public static X509Certificate parse(byte[] data) throws PkiException {
		byte[] der = data;
		if (data.length > 0 && data[0] != 0x30) {
			String text = new String(data, StandardCharsets.US_ASCII);
			int begin = text.indexOf("-----BEGIN ");
			if (begin >= 0) {
				int start = text.indexOf('\n', begin);
				int end = text.indexOf("-----END ", begin);
				text = start < 0 || end < start ? "" : text.substring(start, end);
			}
			try {
				der = Base64.decode(text.replaceAll("\\s", ""));
			} catch (RuntimeException e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate encoding");
			}
		}
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", Algorithms.BC);
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
			if (cert != null && Arrays.equals(cert.getEncoded(), der)) {
				return cert;
			}
		} catch (Exception e) {
			// refused below
		}
		throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate encoding");
	}

	/** A new Certificate handle of a certificate object. */
	public static long handleOf(X509Certificate cert) {
		return Handles.put(cert);
	}

	/** The certificate of a live Certificate handle, else a PkiException (bad handle). */
	public static X509Certificate cert(long hCert) throws PkiException {
		return Handles.get(hCert, X509Certificate.class);
	}

	public static long newCert(byte[] certEncode, int off, int len) {
		try {
			if (certEncode == null || off < 0 || len < 0 || off + len > certEncode.length) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate encoding range");
			}
			return handleOf(parse(Arrays.copyOfRange(certEncode, off, off + len)));
		} catch (PkiException e) {
			return 0;
		}
	}

	/** Drops the handle; the certificate object lives on where key pairs keep it. */
	public static void freeCert(long hCert) {
		Handles.free(hCert, X509Certificate.class);
	}

	public static long dupCert(long hCert) {
		X509Certificate c = Handles.find(hCert, X509Certificate.class);
		if (c == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		return handleOf(c);
	}

	public static byte[] getDEREncode(long hCert) throws PkiException {
		return der(cert(hCert));
	}

	public static byte[] getPEMEncode(long hCert) throws PkiException {
		String b64 = Base64.toBase64String(der(cert(hCert)));
		StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
		for (int i = 0; i < b64.length(); i += 64) {
			pem.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
		}
		return pem.append("-----END CERTIFICATE-----\n").toString().getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] der(X509Certificate c) throws PkiException {
		try {
			return c.getEncoded();
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate");
		}
	}

	// Attributes

	public static int getAttributeType(int id) {
		return INTS.contains(id) ? INT : HASHES.contains(id) ? HASH : MULTIS.contains(id) || namePart(id) >= 0
				? MULTI : STRINGS.contains(id) ? STRING : UNKNOWN;
	}

	public static boolean isMultipleValueStringAttribute(int id) {
		return getAttributeType(id) == MULTI;
	}

	public static long getIntegerAttribute(long hCert, int id) throws PkiException {
		return intAttribute(cert(hCert), id);
	}

	static long intAttribute(X509Certificate c, int id) throws PkiException {
		java.security.PublicKey pub = c.getPublicKey();
		switch (id) {
		case Certificate.ATTRIBUTE_VERSION:
			return c.getVersion() - 1;
		case Certificate.ATTRIBUTE_SIGNALGO:
			int i = Arrays.asList(SIG_OIDS).indexOf(c.getSigAlgOID());
			return i < 0 ? 0 : SIG_ALGOS[i];
		case Certificate.ATTRIBUTE_PUBKEYALGO:
			return SoftKeyPair.algoOf(pub);
		case Certificate.ATTRIBUTE_PUBKEYBITS:
			return SoftKeyPair.bits(pub);
		case Certificate.ATTRIBUTE_KEYUSAGE:
			return keyUsage(c);
		case Certificate.ATTRIBUTE_HAS_PRIVKEY:
		case Certificate.ATTRIBUTE_CHECK_PRIVKEY:
			return keyPairOf(c) != null ? 1 : 0;
		case Certificate.ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD:
			SoftKeyPair kp = keyPairOf(c);
			return kp != null && kp.device != null && kp.device.holds(kp) && !kp.device.isLoggedIn() ? 1 : 0;
		case Certificate.ATTRIBUTE_IN_VALIDITY:
			Date now = new Date();
			return now.before(c.getNotBefore()) || now.after(c.getNotAfter()) ? 0 : 1;
		case Certificate.ATTRIBUTE_PRIVATE_ISCSP:
			return 0;
		case Certificate.ATTRIBUTE_PUBKEY_ECCCURVE:
			return SoftKeyPair.curveOf(pub);
		case Certificate.ATTRIBUTE_CERT_CLASS:
			return certClass(c);
		default:
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "attribute " + id + " is not an integer");
		}
	}

	/** The Certificate.KEYUSAGE_* bits, 0 without the extension. */
	static int keyUsage(X509Certificate c) {
		boolean[] ku = c.getKeyUsage();
		int bits = 0;
		for (int i = 0; ku != null && i < ku.length && i < 9; i++) {
			bits |= ku[i] ? 1 << i : 0;
		}
		return bits;
	}

	/** Whether the key usage allows a Certificate.PURPOSE_* (any without the extension). */
	static boolean fits(X509Certificate c, int purpose) {
		int ku = keyUsage(c);
		int p = purpose & 0xff;
		return c.getKeyUsage() == null || ((p & 1) != 0 && (ku & 12) != 0) || ((p & 2) != 0 && (ku & 3) != 0)
				|| ((p & 4) != 0 && (ku & 16) != 0);
	}

	private static int certClass(X509Certificate c) {
		boolean selfIssued = c.getSubjectX500Principal().equals(c.getIssuerX500Principal());
		if (selfIssued && CertVerifyNatives.signedBy(c, c)) {
			return Certificate.CERT_CLASS_SELFSIGN;
		} else if (selfIssued) {
			return Certificate.CERT_CLASS_SELFISSUER;
		} else if (c.getBasicConstraints() >= 0) {
			return Certificate.CERT_CLASS_CA;
		}
		List<String> eku = multiAttribute(c, Certificate.ATTRIBUTE_EXTENDED_KEY_USAGE);
		String[] purposes = { KeyPurposeId.id_kp_timeStamping.getId(), KeyPurposeId.id_kp_OCSPSigning.getId(),
				KeyPurposeId.id_kp_serverAuth.getId(), KeyPurposeId.id_kp_emailProtection.getId(),
				KeyPurposeId.id_kp_codeSigning.getId() };
		int[] classes = { Certificate.CERT_CLASS_TSA, Certificate.CERT_CLASS_OCSP, Certificate.CERT_CLASS_SERVER,
				Certificate.CERT_CLASS_SMIME, Certificate.CERT_CLASS_CODESIGN };
		for (int i = 0; i < purposes.length; i++) {
			if (eku.contains(purposes[i])) {
				return classes[i];
			}
		}
		return Certificate.CERT_CLASS_UNKNOWN;
	}

	/**
	 * String attributes as UTF-8; a multi-value one as its values, each ended by a zero byte, and
	 * one more zero at the end.
	 */
	public static byte[] getStringAttribute(long hCert, int id) throws PkiException {
		X509Certificate c = cert(hCert);
		if (getAttributeType(id) == MULTI) {
			List<String> values = multiAttribute(c, id);
			if (values.isEmpty()) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "no attribute " + id);
			}
			StringBuilder s = new StringBuilder();
			for (String v : values) {
				s.append(v).append('\0');
			}
			return s.append('\0').toString().getBytes(StandardCharsets.UTF_8);
		}
		String s = stringAttribute(c, id);
		if (s == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no attribute " + id);
		}
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A single-value string attribute, null if the certificate has none. */
	static String stringAttribute(X509Certificate c, int id) throws PkiException {
		boolean subject = id == 15 || id == 16 || id == 50 || id == 51 || id == 52 || id == 98;
		X500Principal principal = subject ? c.getSubjectX500Principal() : c.getIssuerX500Principal();
		X500Name name = X500Name.getInstance(principal.getEncoded());
		switch (id) {
		case Certificate.ATTRIBUTE_ISSUER:
		case Certificate.ATTRIBUTE_SUBJECT:
			return BCStyle.INSTANCE.toString(name);
		case Certificate.ATTRIBUTE_ISSUER_DISPLAY_NAME:
		case Certificate.ATTRIBUTE_SUBJECT_DISPLAY_NAME:
			for (ASN1ObjectIdentifier oid : new ASN1ObjectIdentifier[] { BCStyle.CN, BCStyle.OU, BCStyle.O }) {
				List<String> v = nameValues(name, oid);
				if (!v.isEmpty()) {
					return v.get(0);
				}
			}
			return BCStyle.INSTANCE.toString(name);
		case Certificate.ATTRIBUTE_ISSUER_LDAP_NAME:
		case Certificate.ATTRIBUTE_SUBJECT_LDAP_NAME:
			return RFC4519Style.INSTANCE.toString(name);
		case Certificate.ATTRIBUTE_ISSUER_XMLSIG_NAME:
		case Certificate.ATTRIBUTE_SUBJECT_XMLSIG_NAME:
			return principal.getName(X500Principal.RFC2253);
		case Certificate.ATTRIBUTE_ISSUER_REVERSE:
		case Certificate.ATTRIBUTE_SUBJECT_REVERSE:
			RDN[] rdns = name.getRDNs();
			Collections.reverse(Arrays.asList(rdns));
			return BCStyle.INSTANCE.toString(new X500Name(rdns));
		case Certificate.ATTRIBUTE_ISSUER_HEX_ENCODE:
		case Certificate.ATTRIBUTE_SUBJECT_HEX_ENCODE:
			return hex(principal.getEncoded());
		case Certificate.ATTRIBUTE_EX_FRIENDLY_NAME:
			return FRIENDLY_NAMES.get(c);
		case Certificate.ATTRIBUTE_VALIDITY_START:
			return time(c.getNotBefore());
		case Certificate.ATTRIBUTE_VALIDITY_END:
			return time(c.getNotAfter());
		case Certificate.ATTRIBUTE_SN_DEC:
			return c.getSerialNumber().toString();
		case Certificate.ATTRIBUTE_SN_HEX:
			return hex(c.getSerialNumber().toByteArray());
		case Certificate.ATTRIBUTE_UPN:
			for (GeneralName g : altNames(c, GeneralName.otherName)) {
				OtherName other = OtherName.getInstance(g.getName());
				if (other.getTypeID().getId().equals("1.3.6.1.4.1.311.20.2.3")
						&& other.getValue() instanceof ASN1String) {
					return ((ASN1String) other.getValue()).getString();
				}
			}
			return null;
		case Certificate.ATTRIBUTE_SUBJECT_KEYID:
			ASN1Primitive ski = extension(c, Extension.subjectKeyIdentifier.getId());
			return ski == null ? null : hex(SubjectKeyIdentifier.getInstance(ski).getKeyIdentifier());
		case Certificate.ATTRIBUTE_ISSUER_AND_SERIALNUMBER:
			return hex(encoded(new IssuerAndSerialNumber(name, c.getSerialNumber())));
		case Certificate.ATTRIBUTE_CSP_NAME:
			SoftKeyPair kp = keyPairOf(c);
			return kp == null || kp.device == null ? null : kp.device.label;
		case Certificate.ATTRIBUTE_KEYPAIR_INFO_STRING:
			kp = keyPairOf(c);
			return kp == null || kp.device == null || kp.type < 1 || kp.type > 3 ? null : "0#" + kp.device.sn + "#"
					+ kp.label + "#" + "ESK".charAt(kp.type - 1);
		case Certificate.ATTRIBUTE_RSAPSS_PARAM:
			byte[] params = c.getSigAlgParams();
			return "1.2.840.113549.1.1.10".equals(c.getSigAlgOID()) && params != null ? hex(params) : null;
		default:
			if (STRINGS.contains(id)) {
				// the extensions of the maker's own (device, identity, class ...) are in none here
				return null;
			}
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "attribute " + id + " is not a string");
		}
	}

	/** The values of a multi-value attribute, empty if the certificate has none. */
	static List<String> multiAttribute(X509Certificate c, int id) {
		List<String> out = new ArrayList<String>();
		int part = namePart(id);
		if (part >= 0) {
			X500Principal p = part >= 18 ? c.getSubjectX500Principal() : c.getIssuerX500Principal();
			return nameValues(X500Name.getInstance(p.getEncoded()), (ASN1ObjectIdentifier) NAME_PARTS[part][1]);
		}
		switch (id) {
		case Certificate.ATTRIBUTE_EX_EMAIL:
			return names(altNames(c, GeneralName.rfc822Name));
		case Certificate.ATTRIBUTE_CRL_URL:
		case Certificate.ATTRIBUTE_DELTA_CRL_URL:
			ASN1Primitive dp = extension(c, (id == Certificate.ATTRIBUTE_CRL_URL ? Extension.cRLDistributionPoints
					: Extension.freshestCRL).getId());
			for (DistributionPoint point : dp == null ? new DistributionPoint[0] : CRLDistPoint.getInstance(dp)
					.getDistributionPoints()) {
				DistributionPointName n = point.getDistributionPoint();
				if (n != null && n.getType() == DistributionPointName.FULL_NAME) {
					for (GeneralName g : GeneralNames.getInstance(n.getName()).getNames()) {
						if (g.getTagNo() == GeneralName.uniformResourceIdentifier) {
							out.add(((ASN1String) g.getName()).getString());
						}
					}
				}
			}
			return out;
		case Certificate.ATTRIBUTE_OCSP_URL:
			return access(c, Extension.authorityInfoAccess, "1.3.6.1.5.5.7.48.1");
		case Certificate.ATTRIBUTE_CAISSUERS_URL:
			return access(c, Extension.authorityInfoAccess, "1.3.6.1.5.5.7.48.2");
		case Certificate.ATTRIBUTE_CAREPOSITORY_URL:
			return access(c, Extension.subjectInfoAccess, "1.3.6.1.5.5.7.48.5");
		case Certificate.ATTRIBUTE_TIMESTAMPING_URL:
			return access(c, Extension.subjectInfoAccess, "1.3.6.1.5.5.7.48.3");
		case Certificate.ATTRIBUTE_IP:
			for (GeneralName g : altNames(c, GeneralName.iPAddress)) {
				try {
					out.add(InetAddress.getByAddress(ASN1OctetString.getInstance(g.getName()).getOctets())
							.getHostAddress());
				} catch (Exception e) {
					// not an address
				}
			}
			return out;
		case Certificate.ATTRIBUTE_DNS_NAME:
			return names(altNames(c, GeneralName.dNSName));
		case Certificate.ATTRIBUTE_CERT_POLICY_OID:
			ASN1Primitive policies = extension(c, Extension.certificatePolicies.getId());
			for (PolicyInformation pi : policies == null ? new PolicyInformation[0] : CertificatePolicies
					.getInstance(policies).getPolicyInformation()) {
				out.add(pi.getPolicyIdentifier().getId());
			}
			return out;
		case Certificate.ATTRIBUTE_EXTENDED_KEY_USAGE:
			try {
				List<String> eku = c.getExtendedKeyUsage();
				return eku == null ? out : new ArrayList<String>(eku);
			} catch (Exception e) {
				return out;
			}
		case Certificate.ATTRIBUTE_SMIMECAPABILITIES:
			ASN1Primitive caps = extension(c, "1.2.840.113549.1.9.15");
			for (ASN1Encodable cap : caps instanceof ASN1Sequence ? ((ASN1Sequence) caps).toArray()
					: new ASN1Encodable[0]) {
				out.add(((ASN1ObjectIdentifier) ASN1Sequence.getInstance(cap).getObjectAt(0)).getId());
			}
			return out;
		case Certificate.ATTRIBUTE_CRICAL_EXTENSIONS:
			Set<String> critical = c.getCriticalExtensionOIDs();
			return critical == null ? out : new ArrayList<String>(critical);
		default:
			return out;
		}
	}

	/** The index of a name part attribute in NAME_PARTS, -1 for another. */
	private static int namePart(int id) {
		for (int i = 0; i < NAME_PARTS.length; i++) {
			if (((Integer) NAME_PARTS[i][0]).intValue() == id) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> nameValues(X500Name name, ASN1ObjectIdentifier oid) {
		List<String> out = new ArrayList<String>();
		for (RDN rdn : name.getRDNs(oid)) {
			for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
				if (tv.getType().equals(oid)) {
					out.add(IETFUtils.valueToString(tv.getValue()).replaceAll("\\\\(.)", "$1"));
				}
			}
		}
		return out;
	}

	private static List<GeneralName> altNames(X509Certificate c, int tag) {
		List<GeneralName> out = new ArrayList<GeneralName>();
		ASN1Primitive san = extension(c, Extension.subjectAlternativeName.getId());
		for (GeneralName g : san == null ? new GeneralName[0] : GeneralNames.getInstance(san).getNames()) {
			if (g.getTagNo() == tag) {
				out.add(g);
			}
		}
		return out;
	}

	private static List<String> names(List<GeneralName> names) {
		List<String> out = new ArrayList<String>();
		for (GeneralName g : names) {
			out.add(((ASN1String) g.getName()).getString());
		}
		return out;
	}

	/** The URIs of an access method in an information access extension. */
	private static List<String> access(X509Certificate c, ASN1ObjectIdentifier ext, String method) {
		List<String> out = new ArrayList<String>();
		ASN1Primitive aia = extension(c, ext.getId());
		for (AccessDescription ad : aia == null ? new AccessDescription[0] : AuthorityInformationAccess.getInstance(
				aia).getAccessDescriptions()) {
			GeneralName g = ad.getAccessLocation();
			if (ad.getAccessMethod().getId().equals(method) && g.getTagNo() == GeneralName.uniformResourceIdentifier) {
				out.add(((ASN1String) g.getName()).getString());
			}
		}
		return out;
	}

	/** Only the friendly name can be set. */
	public static void setStringAttribute(long hCert, int id, byte[] value) throws PkiException {
		X509Certificate c = cert(hCert);
		if (id != Certificate.ATTRIBUTE_EX_FRIENDLY_NAME) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "attribute " + id + " cannot be set");
		}
		FRIENDLY_NAMES.put(c, new String(value, StandardCharsets.UTF_8));
	}

	/** A digest (a Hash constant) of the certificate, its issuer, subject, public key or key info. */
	public static byte[] getHashAttribute(long hCert, int id, int hashType) throws PkiException {
		X509Certificate c = cert(hCert);
		MessageDigest md = Algorithms.digest(hashType);
		if (md == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported hash " + hashType);
		}
		byte[] spki = DeviceNatives.publicKeyOf(c);
		switch (id) {
		case Certificate.ATTRIBUTE_THUMBPRINT:
			return md.digest(der(c));
		case Certificate.ATTRIBUTE_HASH_ISSUER:
			return md.digest(c.getIssuerX500Principal().getEncoded());
		case Certificate.ATTRIBUTE_HASH_SUBJECT:
			return md.digest(c.getSubjectX500Principal().getEncoded());
		case Certificate.ATTRIBUTE_HASH_PUBKEY:
			return md.digest(SubjectPublicKeyInfo.getInstance(spki).getPublicKeyData().getBytes());
		case Certificate.ATTRIBUTE_HASH_SUBJECT_PUBKEY_INFO:
			return md.digest(spki);
		case Certificate.ATTRIBUTE_PREVCERT_THUMBPRINT:
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no previous certificate");
		default:
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "attribute " + id + " is not a hash");
		}
	}

	// Extensions

	/** The value inside an extension's OCTET STRING, null if the certificate has none. */
	static ASN1Primitive extension(X509Certificate c, String oid) {
		byte[] v = c.getExtensionValue(oid);
		try {
			return v == null ? null : ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(v).getOctets());
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] extensionValue(long hCert, byte[] oid) throws PkiException {
		byte[] v = cert(hCert).getExtensionValue(new String(oid, StandardCharsets.US_ASCII));
		if (v == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no extension " + new String(oid, StandardCharsets.US_ASCII));
		}
		return ASN1OctetString.getInstance(v).getOctets();
	}

	public static byte[] findExtension(long hCert, byte[] oid) throws PkiException {
		return extensionValue(hCert, oid);
	}

	public static boolean hasExtension(long hCert, byte[] oid) throws PkiException {
		return cert(hCert).getExtensionValue(new String(oid, StandardCharsets.US_ASCII)) != null;
	}

	public static boolean isExtensionCrical(long hCert, byte[] oid) throws PkiException {
		extensionValue(hCert, oid);
		Set<String> critical = cert(hCert).getCriticalExtensionOIDs();
		return critical != null && critical.contains(new String(oid, StandardCharsets.US_ASCII));
	}

	/** The text of an extension whose value is an ASN.1 string. */
	public static byte[] getStringExtension(long hCert, byte[] oid) throws PkiException {
		try {
			ASN1Primitive v = ASN1Primitive.fromByteArray(extensionValue(hCert, oid));
			if (v instanceof ASN1TaggedObject) {
				v = ((ASN1TaggedObject) v).getBaseObject().toASN1Primitive();
			}
			if (v instanceof ASN1String) {
				return ((ASN1String) v).getString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (PkiException e) {
			throw e;
		} catch (Exception e) {
			// not a string
		}
		throw Handles.fail(Handles.ERR_BAD_DATA, "the extension is not a string");
	}

	// Keys

	public static long getPublicKey(long hCert, int purpose) {
		X509Certificate c = Handles.find(hCert, X509Certificate.class);
		if (c == null || !fits(c, purpose)) {
			Handles.setLastError(c == null ? Handles.ERR_BAD_HANDLE : Handles.ERR_NOT_FOUND);
			return 0;
		}
		return Handles.put(c.getPublicKey());
	}

	public static boolean matchPublicKey(long hCert, long hPubkey) throws PkiException {
		java.security.PublicKey key = Handles.get(hPubkey, java.security.PublicKey.class);
		return Arrays.equals(DeviceNatives.publicKeyOf(cert(hCert)), key.getEncoded());
	}

	/** The Signature constant to sign with the certificate's key. */
	public static int getSignAlgo(long hCert) throws PkiException {
		java.security.PublicKey pub = cert(hCert).getPublicKey();
		switch (SoftKeyPair.algoOf(pub)) {
		case 1:
			return 4;
		case 2:
			return 15;
		case 4:
			return SoftKeyPair.curveOf(pub) == SM2_CURVE ? 25 : 18;
		default:
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "no signature algorithm for the key");
		}
	}

	/** Encrypts to the certificate's key: RSA PKCS #1 v1.5 or SM2. */
	public static byte[] encrypt(long hCert, byte[] clear) throws PkiException {
		java.security.PublicKey pub = cert(hCert).getPublicKey();
		int curve = SoftKeyPair.curveOf(pub);
		return PkCrypto.crypt(true, pub, curve, curve == SM2_CURVE ? PkCrypto.SM2_ENC : PkCrypto.RSA_PKCS1_V1_5_ENC,
				null, clear, 0, clear.length);
	}

	/** Decrypts with the key pair bound to the certificate. */
	public static byte[] decrypt(long hCert, byte[] cipher) throws PkiException {
		SoftKeyPair kp = boundKeyPair(cert(hCert));
		return PkCrypto.crypt(false, kp.privateKey(), kp.curve, kp.curve == SM2_CURVE ? PkCrypto.SM2_ENC
				: PkCrypto.RSA_PKCS1_V1_5_ENC, null, cipher, 0, cipher.length);
	}

	// The key pair of a certificate

	/**
	 * The key pair of a certificate: the one setKeyPair bound, else one on a device bound to it,
	 * else one on a device of its public key; null for none.
	 */
	static SoftKeyPair keyPairOf(X509Certificate c) throws PkiException {
		SoftKeyPair kp = BOUND.get(c);
		if (kp != null) {
			return kp;
		}
		byte[] spki = DeviceNatives.publicKeyOf(c);
		for (SoftKeyPair k : deviceKeyPairs()) {
			if (Arrays.equals(k.keys.getPublic().getEncoded(), spki)) {
				synchronized (k.certificates) {
					if (k.certificates.contains(c)) {
						return k;
					}
				}
				kp = kp == null ? k : kp;
			}
		}
		return kp;
	}

	private static SoftKeyPair boundKeyPair(X509Certificate c) throws PkiException {
		SoftKeyPair kp = keyPairOf(c);
		if (kp == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no key pair of the certificate");
		}
		return kp;
	}

	public static long getKeyPair(long hCert, int flag, int purpose, byte[] pin) throws PkiException {
		X509Certificate c = cert(hCert);
		if ((flag & Certificate.SEARCH_KEYPAIR_FLAG_DEVICE) == 0 && flag != 0 || !fits(c, purpose)) {
			// the system stores of the current user and the local machine hold no key pairs here
			Handles.fail(Handles.ERR_NOT_FOUND, "no key pair of the certificate there or for that purpose");
			return 0;
		}
		return getKeyPair(hCert, pin);
	}

	/** The certificate's key pair; a password given is verified on its device first. */
	public static long getKeyPair(long hCert, byte[] pin) throws PkiException {
		SoftKeyPair kp = keyPairOf(cert(hCert));
		if (kp == null) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no key pair of the certificate");
			return 0;
		}
		if (pin != null && kp.device != null && !kp.device.verify(kp.via, SoftDevice.USER_PWD, pin)) {
			return 0;
		}
		return Handles.put(kp);
	}

	/** Binds a key pair of the certificate's public key to it. */
	public static void setKeypair(Certificate self, long hCert, long hPvk) throws PkiException {
		X509Certificate c = cert(hCert);
		SoftKeyPair kp = Handles.get(hPvk, SoftKeyPair.class);
		if (!Arrays.equals(kp.keys.getPublic().getEncoded(), DeviceNatives.publicKeyOf(c))) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "the key pair is not the certificate's");
		}
		BOUND.put(c, kp);
		KeyPairNatives.addCertificate(kp, c);
	}

	public static boolean verifyUserPwd(Certificate self, long hCert, byte[] pin) throws PkiException {
		SoftKeyPair kp = boundKeyPair(cert(hCert));
		if (kp.device == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the key pair is on no device");
		}
		return kp.device.verify(kp.via, SoftDevice.USER_PWD, pin);
	}

	public static long getSignHandle(long hCert) throws PkiException {
		SoftKeyPair kp = boundKeyPair(cert(hCert));
		kp.privateKey(false);
		long h = Handles.put(kp);
		try {
			return SignatureNatives.NewSign(getSignAlgo(hCert), h);
		} finally {
			Handles.free(h, SoftKeyPair.class);
		}
	}

	public static long getVerifyHandle(long hCert) throws PkiException {
		long h = Handles.put(cert(hCert).getPublicKey());
		try {
			return SignatureNatives.NewVerify(getSignAlgo(hCert), h);
		} finally {
			Handles.free(h, java.security.PublicKey.class);
		}
	}

	private static List<SoftKeyPair> deviceKeyPairs() {
		List<SoftKeyPair> out = new ArrayList<SoftKeyPair>();
		for (SoftDevice dev : SoftDevice.devices()) {
			out.addAll(dev.keyPairs());
		}
		return out;
	}

	/** The certificates bound to key pairs of the devices and by setKeyPair, in order. */
	static List<X509Certificate> userCerts() {
		List<X509Certificate> out = new ArrayList<X509Certificate>();
		List<SoftKeyPair> kps = deviceKeyPairs();
		synchronized (BOUND) {
			kps.addAll(BOUND.values());
		}
		for (SoftKeyPair kp : kps) {
			synchronized (kp.certificates) {
				for (Object c : kp.certificates) {
					if (c instanceof X509Certificate && !out.contains(c)) {
						out.add((X509Certificate) c);
					}
				}
			}
		}
		return out;
	}

	/** The first user certificate of a type (USERCERT_TYPE_ENCRYPT or _SIGN) that the filter matches. */
	public static long getUserCert(int type, byte[] filter) throws PkiException {
		for (X509Certificate c : userCerts()) {
			if (fits(c, type) && (filter == null || match(c, new String(filter, StandardCharsets.UTF_8)))) {
				return handleOf(c);
			}
		}
		Handles.fail(Handles.ERR_NOT_FOUND, "no user certificate");
		return 0;
	}

	public static long getDefaultCertificate(int purpose) {
		X509Certificate c = DEFAULTS.get(purpose);
		if (c == null) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no default certificate");
			return 0;
		}
		return handleOf(c);
	}

	public static void setDefault(long hCert, int purpose) throws PkiException {
		X509Certificate c = cert(hCert);
		if (!fits(c, purpose)) {
			throw Handles.fail(Handles.ERR_FAIL, "the certificate's key usage does not allow purpose " + purpose);
		}
		DEFAULTS.put(purpose, c);
	}

	// Matching

	/**
	 * Whether the certificate matches an expression: conditions joined by "&&" (all) and "||"
	 * (either, binding looser), each "NAME=value", "NAME!=value" or, for integers, "NAME&bits"
	 * (all these bits set). NAME is the name of a Certificate.ATTRIBUTE_* constant, with or without
	 * the prefix, any case (SUBJECT_CN, SN_HEX, KEYUSAGE, HAS_PRIVKEY ...). A string attribute
	 * equals the value when one of its values does, case ignored; an attribute the certificate
	 * lacks equals nothing. An empty expression matches every certificate.
	 */
	static boolean match(X509Certificate c, String expr) throws PkiException {
		if (expr.trim().length() == 0) {
			return true;
		}
		for (String any : expr.split("\\|\\|")) {
			boolean all = true;
			for (String cond : any.split("&&")) {
				all &= condition(c, cond.trim());
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	private static boolean condition(X509Certificate c, String cond) throws PkiException {
		int eq = cond.indexOf('=');
		int and = cond.indexOf('&');
		int op = eq < 0 ? and : and < 0 ? eq : Math.min(eq, and);
		boolean not = op > 0 && cond.charAt(op) == '=' && cond.charAt(op - 1) == '!';
		String name = op <= 0 ? "" : cond.substring(0, not ? op - 1 : op).trim().toUpperCase(Locale.ROOT);
		String value = op < 0 ? "" : cond.substring(op + 1).trim();
		int id = attributeId(name.startsWith("ATTRIBUTE_") ? name : "ATTRIBUTE_" + name);
		int type = getAttributeType(id);
		if (id < 0 || type == HASH || type == UNKNOWN || (cond.charAt(op) == '&' && type != INT)) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad condition " + cond);
		}
		if (type == INT) {
			long v;
			long x;
			try {
				v = intAttribute(c, id);
				x = Long.decode(value);
			} catch (NumberFormatException e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad number in " + cond);
			}
			return cond.charAt(op) == '&' ? (v & x) == x : (v == x) != not;
		}
		List<String> values = type == MULTI ? multiAttribute(c, id) : new ArrayList<String>();
		String single = type == STRING ? stringAttribute(c, id) : null;
		if (single != null) {
			values.add(single);
		}
		boolean equal = false;
		for (String v : values) {
			equal |= v.equalsIgnoreCase(value);
		}
		return equal != not;
	}

	/** The value of the Certificate constant of a name, -1 for none. */
	private static int attributeId(String name) {
		try {
			Field f = Certificate.class.getField(name);
			return f.getType() == int.class ? f.getInt(null) : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean match(long hCert, byte[] expression) throws PkiException {
		return match(cert(hCert), new String(expression, StandardCharsets.UTF_8));
	}

	/**
	 * The first certificate that the expression (null: any) matches in a named store of the
	 * current user (CertStore.MY, OTHERS, CA, ROOT, DEVICE).
	 */
	public static long selectCert(byte[] type, byte[] expression) throws PkiException {
		long h = CertStoreNatives.openStore(0, type);
		CertStoreNatives.Store store = Handles.find(h, CertStoreNatives.Store.class);
		CertStoreNatives.closeStore(h);
		for (X509Certificate c : store == null ? new ArrayList<X509Certificate>() : store.certificates()) {
			if (expression == null || match(c, new String(expression, StandardCharsets.UTF_8))) {
				return handleOf(c);
			}
		}
		Handles.fail(Handles.ERR_NOT_FOUND, "no certificate of the store matches");
		return 0;
	}

	/** Whether the certificate names the host: a DNS name (a "*." one label), an IP address or, without DNS names, the CN. */
	public static boolean matchHost(long hCert, byte[] host) throws PkiException {
		X509Certificate c = cert(hCert);
		String h = new String(host, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
		List<String> dns = multiAttribute(c, Certificate.ATTRIBUTE_DNS_NAME);
		if (multiAttribute(c, Certificate.ATTRIBUTE_IP).contains(h)) {
			return true;
		}
		for (String name : dns.isEmpty() ? multiAttribute(c, Certificate.ATTRIBUTE_SUBJECT_CN) : dns) {
			String n = name.toLowerCase(Locale.ROOT);
			if (n.equals(h) || n.startsWith("*.") && h.indexOf('.') > 0
					&& h.substring(h.indexOf('.')).equals(n.substring(1))) {
				return true;
			}
		}
		return false;
	}

	// Verification (the work is CertVerifyNatives')

	/** Certificate.verify: the path to a registered root, then revocation as the flags ask. */
	public static int verifyCert(Certificate self, int flag, byte[] time) throws PkiException {
		CertVerifyNatives.Context ctx = CertVerifyNatives.trusted();
		ctx.option = ((flag & 1) != 0 ? CertVerifyNatives.EE_REVOKE : 0) | ((flag & 4) != 0 ? CertVerifyNatives.CA_REVOKE : 0)
				| ((flag & 2) != 0 ? CertVerifyNatives.ONLINE_REVOKE : 0);
		ctx.useOcsp = (flag & 0x30) != 0x20;
		ctx.useCrl = (flag & 0x30) != 0x10;
		ctx.time = time == null ? null : CertVerifyNatives.time(time);
		int ret = ctx.verify(cert(self.getInternalHandle()));
		if (ret == -29 || ret == -30) {
			return Certificate.STATUS_UNDETERMINED;
		} else if (ret != 1) {
			throw Handles.fail(ret, ctx.message);
		}
		return revoked(self, ctx);
	}

	/** The status of the last check; a revocation's time and reason are written into the receiver. */
	static int revoked(Object self, CertVerifyNatives.Context ctx) throws PkiException {
		if (ctx.status == Certificate.STATUS_REVOKED || ctx.status == Certificate.STATUS_CA_REVOKED) {
			Handles.setField(self, "revtimevalue", time(ctx.revTime).getBytes(StandardCharsets.US_ASCII));
			Handles.setField(self, "reason", ctx.reason);
		}
		return ctx.status;
	}

	public static long[] buildCertPath(long hCert) throws PkiException {
		CertVerifyNatives.Context ctx = CertVerifyNatives.trusted();
		if (ctx.build(cert(hCert)) != 1) {
			Handles.fail(Handles.ERR_NOT_FOUND, ctx.message);
			return null;
		}
		return CertVerifyNatives.handles(ctx.path);
	}

	/** The status by one CRL (its signature checked with the registered issuer). */
	public static int verifyWithCrl(Certificate self, byte[] crl, byte[] time) throws PkiException {
		CertVerifyNatives.Context ctx = CertVerifyNatives.trusted();
		ctx.crls.add(CertVerifyNatives.crl(crl, 0, crl.length));
		ctx.time = time == null ? null : CertVerifyNatives.time(time);
		return checkRevoked(self, ctx);
	}

	/** The status by the answer of an OCSP responder (signed by ocspCert, the issuer or its delegate). */
	public static int verifyWithOcsp(Certificate self, byte[] url, long hOcspCert) throws PkiException {
		X509Certificate c = cert(self.getInternalHandle());
		CertVerifyNatives.Context ctx = CertVerifyNatives.trusted();
		X509Certificate issuer = ctx.issuer(c);
		if (issuer == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no registered issuer of the certificate");
		}
		Object resp = CertVerifyNatives.fetchOcsp(new String(url, StandardCharsets.UTF_8), c, issuer);
		if (resp == null) {
			throw Handles.fail(Handles.ERR_FAIL, "no answer from the OCSP responder");
		}
		ctx.ocsps.add(new Object[] { resp, hOcspCert == 0 ? null : cert(hOcspCert) });
		return checkRevoked(self, ctx);
	}

	private static int checkRevoked(Certificate self, CertVerifyNatives.Context ctx) throws PkiException {
		X509Certificate c = cert(self.getInternalHandle());
		X509Certificate issuer = ctx.issuer(c);
		if (issuer == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no registered issuer of the certificate");
		}
		int s = ctx.revocation(c, issuer, new ArrayList<net.belrerix.pki.RevokeInfoSource>());
		ctx.status = s == CertVerifyNatives.REVOKED ? Certificate.STATUS_REVOKED
				: s == CertVerifyNatives.GOOD ? Certificate.CERT_STATUS_UNREVOKED : Certificate.STATUS_UNDETERMINED;
		return revoked(self, ctx);
	}

	// Helpers

	/** "YYYYMMDDHHMMSSZ" in UTC, the form Util.UTCTimeDecode reads. */
	static String time(Date t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(t);
	}

	static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase(Locale.ROOT);
	}

	private static byte[] encoded(ASN1Encodable v) throws PkiException {
		try {
			return v.toASN1Primitive().getEncoded("DER");
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "encoding failed");
		}
	}
}
