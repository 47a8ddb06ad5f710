/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.CertReq, a
 * PKCS #10 certificate request behind a handle, built, signed, decoded and verified with
 * BouncyCastle's ASN.1 classes and the signing of SignatureNatives.
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.belrerix.pki.ICertReqSignHash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAPSSParam;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

public final class CertReqNatives {
	/** CertReq's attribute ids. */
	private static final int VERSION = 1, SIGNALGO = 2, SUBJECT = 3, SUBJECT_REVERSE = 4, MULTI_OU = 12,
			MULTI_CN = 13, ENCODE_PARAM = 14, ATTRIBUTE_COUNT = 15, SMIME_CAPABILITIES = 16;
	/** SignedData's id of the S/MIME capabilities attribute, whose text form the request shares. */
	private static final int SIGNED_SMIME_CAPABILITIES = 29;
	/** The subject parts of ids 5 to 11 (C, ST, L, O, OU, CN, E), in the order they take in a name. */
	private static final ASN1ObjectIdentifier[] PARTS = { BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU,
			BCStyle.CN, BCStyle.EmailAddress };
	private static final int RSA_PSS = 22;
	/**
	 * The Signature constants a request can be signed with, the KeyPair algorithm of their key and
	 * their AlgorithmIdentifier OID (1.2.156.10197.1.504 is SHA512WITHSM2 for an SM2 key and
	 * SM3WITHRSA for an RSA key).
	 */
	private static final int[] ALGOS = { 1, 2, 3, 4, 5, 6, 13, 14, 15, 16, 17, 18, 19, 20, 22, 25, 26, 27, 28, 29, 30,
			31, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43 };
	private static final int[] KEY_ALGOS = { 1, 1, 1, 1, 1, 1, 2, 2, 2, 4, 4, 4, 4, 4, 1, 4, 4, 4, 4, 4, 4, 1, 1, 1,
			1, 1, 1, 1, 4, 4, 4, 4 };
	private static final String[] OIDS = { "1.2.840.113549.1.1.4", "1.2.840.113549.1.1.5", "1.2.840.113549.1.1.14",
			"1.2.840.113549.1.1.11", "1.2.840.113549.1.1.12", "1.2.840.113549.1.1.13", "1.2.840.10040.4.3",
			"2.16.840.1.101.3.4.3.1", "2.16.840.1.101.3.4.3.2", "1.2.840.10045.4.1", "1.2.840.10045.4.3.1",
			"1.2.840.10045.4.3.2", "1.2.840.10045.4.3.3", "1.2.840.10045.4.3.4", "1.2.840.113549.1.1.10",
			"1.2.156.10197.1.501", "1.2.156.10197.1.502", "1.2.156.10197.1.505", "1.2.156.10197.1.503",
			"1.2.156.10197.1.506", "1.2.156.10197.1.504", "1.2.156.10197.1.504", "1.2.840.113549.1.1.15",
			"1.2.840.113549.1.1.16", "2.16.840.1.101.3.4.3.13", "2.16.840.1.101.3.4.3.14", "2.16.840.1.101.3.4.3.15",
			"2.16.840.1.101.3.4.3.16", "2.16.840.1.101.3.4.3.9", "2.16.840.1.101.3.4.3.10", "2.16.840.1.101.3.4.3.11",
			"2.16.840.1.101.3.4.3.12" };

	private CertReqNatives() {
	}

	/** A request: what is set on it, and the last encoding signed or decoded. */
	static final class Req {
		X500Name subject = new X500Name(new RDN[0]);
		final List<Attribute> attributes = new ArrayList<Attribute>();
		/** setSubjectEncodeType: the string type of subject values set after it, null for BC's default. */
		String encodeType;
		CertificationRequest signed;
	}

	/**
	 * BC's names (C, ST, L, O, OU, CN, E ...) and string rules; values go in the string type
	 * setSubjectEncodeType named (UTF8String, PrintableString, BMPString, IA5String, T61String),
	 * except C, E and DC, which keep theirs.
	 */
	private static final class Style extends BCStyle {
		private final String type;

		Style(String type) {
			this.type = type;
		}

		@Override
		protected ASN1Encodable encodeStringValue(ASN1ObjectIdentifier oid, String value) {
			if (type == null || oid.equals(C) || oid.equals(EmailAddress) || oid.equals(DC)) {
				return super.encodeStringValue(oid, value);
			}
			return stringOf(type, value);
		}
	}

	private static ASN1Encodable stringOf(String type, String value) {
		if (type.equalsIgnoreCase("PrintableString")) {
			return new org.bouncycastle.asn1.DERPrintableString(value);
		} else if (type.equalsIgnoreCase("BMPString")) {
			return new org.bouncycastle.asn1.DERBMPString(value);
		} else if (type.equalsIgnoreCase("IA5String")) {
			return new org.bouncycastle.asn1.DERIA5String(value);
		} else if (type.equalsIgnoreCase("T61String")) {
			return new org.bouncycastle.asn1.DERT61String(value);
		}
		return new org.bouncycastle.asn1.DERUTF8String(value);
	}

	private static Req req(long hCertReq) throws PkiException {
		return Handles.get(hCertReq, Req.class);
	}

	public static long newCertReq() {
		return Handles.put(new Req());
	}

	public static void freeCertReq(long hCertReq) {
		Handles.free(hCertReq, Req.class);
	}

	/** A request from its DER encoding, 0 when it is not one. */
	public static long decodeCertReq(byte[] data, int offset, int length) {
		try {
			CertificationRequest cr = CertificationRequest.getInstance(ASN1Primitive.fromByteArray(Arrays
					.copyOfRange(data, offset, offset + length)));
			Req r = new Req();
			CertificationRequestInfo info = cr.getCertificationRequestInfo();
			r.subject = info.getSubject();
			if (info.getAttributes() != null) {
				for (ASN1Encodable a : info.getAttributes()) {
					r.attributes.add(Attribute.getInstance(a));
				}
			}
			r.signed = cr;
			return Handles.put(r);
		} catch (Exception e) {
			Handles.fail(Handles.ERR_BAD_DATA, "bad certificate request: " + e);
			return 0;
		}
	}

	// The subject

	/**
	 * The subject as a string: RDNs in the order of the encoding, joined by ',', with BC's names,
	 * e.g. "C=CN,O=Org,CN=Name"; reverse: the last RDN first ("CN=Name,O=Org,C=CN").
	 */
	private static String nameString(X500Name name, boolean reverse) {
		RDN[] rdns = name.getRDNs();
		if (reverse) {
			Collections.reverse(Arrays.asList(rdns));
		}
		return BCStyle.INSTANCE.toString(new X500Name(rdns));
	}

	private static X500Name parseName(String s, boolean reverse, Style style) throws PkiException {
		try {
			RDN[] rdns = IETFUtils.rDNsFromString(s, style);
			if (reverse) {
				Collections.reverse(Arrays.asList(rdns));
			}
			return new X500Name(style, rdns);
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad subject " + s);
		}
	}

	/** The name with the RDNs of a part's type put in place of those it had. */
	private static X500Name withPart(X500Name name, int part, String[] values, Style style) {
		List<RDN> rdns = new ArrayList<RDN>();
		int at = 0;
		for (RDN rdn : name.getRDNs()) {
			ASN1ObjectIdentifier type = rdn.getFirst().getType();
			if (type.equals(PARTS[part])) {
				continue;
			}
			rdns.add(rdn);
			int rank = Arrays.asList(PARTS).indexOf(type);
			if (rank >= 0 && rank <= part) {
				at = rdns.size();
			}
		}
		for (String value : values) {
			rdns.add(at++, new RDN(PARTS[part], style.stringToValue(PARTS[part], value)));
		}
		return new X500Name(rdns.toArray(new RDN[rdns.size()]));
	}

	/** The values of a part, each ended by a 0 byte and the whole by another. */
	private static byte[] partValues(X500Name name, int part) throws PkiException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RDN rdn : name.getRDNs(PARTS[part])) {
			byte[] value = IETFUtils.valueToString(rdn.getFirst().getValue()).getBytes(StandardCharsets.UTF_8);
			out.write(value, 0, value.length);
			out.write(0);
		}
		if (out.size() == 0) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the subject has no " + PARTS[part]);
		}
		out.write(0);
		return out.toByteArray();
	}

	/** Values sent last to first, each ended by a 0 byte, the list by another; given back in order. */
	private static String[] multiValues(byte[] data) {
		List<String> values = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				if (i == start) {
					break;
				}
				values.add(new String(data, start, i - start, StandardCharsets.UTF_8));
				start = i + 1;
			}
		}
		Collections.reverse(values);
		return values.toArray(new String[values.size()]);
	}

	public static void setStringAttribute(long hCertReq, int id, byte[] data) throws PkiException {
		Req r = req(hCertReq);
		String s = SoftDevice.utf8(data);
		synchronized (r) {
			Style style = new Style(r.encodeType);
			if (id == SUBJECT || id == SUBJECT_REVERSE) {
				r.subject = parseName(s, id == SUBJECT_REVERSE, style);
			} else if (id > SUBJECT_REVERSE && id < MULTI_OU) {
				r.subject = withPart(r.subject, id - 5, new String[] { s }, style);
			} else if (id == MULTI_OU || id == MULTI_CN) {
				r.subject = withPart(r.subject, id == MULTI_OU ? 4 : 5, multiValues(data), style);
			} else if (id == ENCODE_PARAM) {
				if (!Arrays.asList("UTF8String", "PrintableString", "BMPString", "IA5String", "T61String").contains(s)) {
					throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported subject string type " + s);
				}
				r.encodeType = s;
			} else if (id == SMIME_CAPABILITIES) {
				r.attributes.remove(smimeCapabilities(r));
				r.attributes.add(Attribute.getInstance(SignedAttributes.make(SIGNED_SMIME_CAPABILITIES, s, null)
						.toASN1Primitive()));
			} else {
				throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported string attribute " + id);
			}
		}
	}

	/** The subject string (UTF-8), or all values of a part (a 0 byte after each, one more at the end). */
	public static byte[] getStringAttribute(long hCertReq, int id) throws PkiException {
		Req r = req(hCertReq);
		synchronized (r) {
			if (id == SUBJECT || id == SUBJECT_REVERSE) {
				return nameString(r.subject, id == SUBJECT_REVERSE).getBytes(StandardCharsets.UTF_8);
			} else if (id > SUBJECT_REVERSE && id <= MULTI_CN) {
				return partValues(r.subject, id == MULTI_OU ? 4 : id == MULTI_CN ? 5 : id - 5);
			} else if (id == SMIME_CAPABILITIES) {
				Attribute a = smimeCapabilities(r);
				if (a == null) {
					throw Handles.fail(Handles.ERR_NOT_FOUND, "no S/MIME capabilities");
				}
				return SignedAttributes.read(SIGNED_SMIME_CAPABILITIES, a.getAttrValues().getObjectAt(0))
						.getBytes(StandardCharsets.UTF_8);
			}
		}
		throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported string attribute " + id);
	}

	/** The request's S/MIME capabilities attribute, null if it has none. */
	private static Attribute smimeCapabilities(Req r) {
		for (Attribute a : r.attributes) {
			if (a.getAttrType().equals(SignedAttributes.type(SIGNED_SMIME_CAPABILITIES))) {
				return a;
			}
		}
		return null;
	}

	public static void setSubjectEncode(long hCertReq, byte[] data) throws PkiException {
		Req r = req(hCertReq);
		try {
			X500Name name = X500Name.getInstance(ASN1Primitive.fromByteArray(data));
			synchronized (r) {
				r.subject = name;
			}
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad subject encoding");
		}
	}

	public static byte[] getSubjectEncode(long hCertReq) throws PkiException {
		Req r = req(hCertReq);
		synchronized (r) {
			return der(r.subject);
		}
	}

	// Attributes

	/** Adds an attribute of a type (a dotted OID) with one value (its DER encoding). */
	public static void addAttribute(long hCertReq, byte[] type, byte[] value) throws PkiException {
		Req r = req(hCertReq);
		Attribute a;
		try {
			a = new Attribute(new ASN1ObjectIdentifier(SoftDevice.utf8(type)), new DERSet(ASN1Primitive
					.fromByteArray(value)));
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad attribute type or value");
		}
		synchronized (r) {
			r.attributes.add(a);
		}
	}

	private static Attribute attribute(long hCertReq, int index) throws PkiException {
		Req r = req(hCertReq);
		synchronized (r) {
			if (index < 0 || index >= r.attributes.size()) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "no attribute " + index);
			}
			return r.attributes.get(index);
		}
	}

	public static String getAttributeType(long hCertReq, int index) throws PkiException {
		return attribute(hCertReq, index).getAttrType().getId();
	}

	/** The DER encoding of the attribute's (first) value. */
	public static byte[] getAttributeValue(long hCertReq, int index) throws PkiException {
		return der(attribute(hCertReq, index).getAttrValues().getObjectAt(0));
	}

	/** The version (0), the Signature constant the request is signed with, or the attribute count. */
	public static int getIntegerAttribute(long hCertReq, int id) throws PkiException {
		Req r = req(hCertReq);
		synchronized (r) {
			if (id == ATTRIBUTE_COUNT) {
				return r.attributes.size();
			} else if (r.signed == null && (id == VERSION || id == SIGNALGO)) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "the request is neither signed nor decoded");
			} else if (id == VERSION) {
				return r.signed.getCertificationRequestInfo().getVersion().intValueExact();
			} else if (id == SIGNALGO) {
				return algoOf(r.signed);
			}
		}
		throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported integer attribute " + id);
	}

	// Signing and verifying

	/** The Signature constant of a signed request, its key telling SM3WITHRSA from SHA512WITHSM2. */
	private static int algoOf(CertificationRequest cr) throws PkiException {
		String oid = cr.getSignatureAlgorithm().getAlgorithm().getId();
		int keyAlgo = SoftKeyPair.algoOf(publicKey(cr.getCertificationRequestInfo().getSubjectPublicKeyInfo()));
		for (int i = 0; i < ALGOS.length; i++) {
			if (OIDS[i].equals(oid) && KEY_ALGOS[i] == keyAlgo) {
				return ALGOS[i];
			}
		}
		throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported signature algorithm " + oid);
	}

	private static PublicKey publicKey(SubjectPublicKeyInfo spki) throws PkiException {
		try {
			return BouncyCastleProvider.getPublicKey(spki);
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad public key");
		}
	}

	private static AlgorithmIdentifier hashAlgId(int hashAlgo) throws PkiException {
		MessageDigest md = Algorithms.digest(hashAlgo);
		AlgorithmIdentifier id = md == null ? null : new DefaultDigestAlgorithmIdentifierFinder().find(md
				.getAlgorithm());
		if (id == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported hash " + hashAlgo);
		}
		return id;
	}

	/** The AlgorithmIdentifier of a Signature constant (the parameters for RSA_PSS). */
	private static AlgorithmIdentifier sigAlgId(int algo, RSAPSSParam pss) throws PkiException {
		int i = Arrays.binarySearch(ALGOS, algo);
		if (i < 0 || (algo == RSA_PSS && pss == null)) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported signature algorithm " + algo);
		}
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(OIDS[i]);
		if (algo == RSA_PSS) {
			return new AlgorithmIdentifier(oid, new RSASSAPSSparams(hashAlgId(pss.getHashAlgo()),
					new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashAlgId(pss.getMGFAlgo())),
					new ASN1Integer(pss.getSaltLen()), RSASSAPSSparams.DEFAULT_TRAILER_FIELD));
		}
		return KEY_ALGOS[i] == 1 ? new AlgorithmIdentifier(oid, DERNull.INSTANCE) : new AlgorithmIdentifier(oid);
	}

	/** The RSAPSSParam of RSASSA-PSS parameters, their hashes as Hash constants. */
	private static RSAPSSParam pssParam(AlgorithmIdentifier sigAlg) throws PkiException {
		RSASSAPSSparams p = RSASSAPSSparams.getInstance(sigAlg.getParameters());
		int[] hashes = new int[2];
		ASN1ObjectIdentifier[] oids = { p.getHashAlgorithm().getAlgorithm(),
				AlgorithmIdentifier.getInstance(p.getMaskGenAlgorithm().getParameters()).getAlgorithm() };
		for (int j = 0; j < 2; j++) {
			for (int h = 0x1000; h <= 0xd000 && hashes[j] == 0; h += 0x1000) {
				if (hashAlgId(h).getAlgorithm().equals(oids[j])) {
					hashes[j] = h;
				}
			}
		}
		return new RSAPSSParam(hashes[0], hashes[1], p.getSaltLength().intValue());
	}

	/**
	 * The hash that the signature of a Signature constant is made over: of the SM2 Z value
	 * (z != null) and the data.
	 */
	private static byte[] hash(int algo, RSAPSSParam pss, PublicKey pub, ZSource z, byte[] data)
			throws PkiException {
		SignatureNatives.Context c = new SignatureNatives.Context(false, algo, pss, pub);
		MessageDigest md = c.digests[0];
		if (algo >= 25 && algo <= 30) {
			md.update(z == null ? PkCrypto.sm2Z(pub, c.hash, PkCrypto.DEFAULT_SM2_ID) : z.sm2Z(c.hash));
		}
		return md.digest(data);
	}

	/** The SM2 Z value from a signing callback. */
	private interface ZSource {
		byte[] sm2Z(int hashAlgo) throws PkiException;
	}

	/** Signs a hash for a request. */
	private interface Signer {
		byte[] sign(byte[] hash) throws PkiException;
	}

	/** Signs the request with the public key spki and the signer; gives the DER encoding. */
	private static byte[] sign(Req r, SubjectPublicKeyInfo spki, int algo, RSAPSSParam pss, ZSource z, Signer signer)
			throws PkiException {
		AlgorithmIdentifier sigAlg = sigAlgId(algo, pss);
		CertificationRequestInfo info;
		synchronized (r) {
			info = new CertificationRequestInfo(r.subject, spki, new DERSet(r.attributes
					.toArray(new ASN1Encodable[r.attributes.size()])));
		}
		byte[] signature = signer.sign(hash(algo, pss, publicKey(spki), z, der(info)));
		CertificationRequest cr = new CertificationRequest(info, sigAlg, new DERBitString(signature));
		synchronized (r) {
			r.signed = cr;
		}
		return der(cr);
	}

	private static byte[] signWith(long hCertReq, long hKeyPair, final int algo, final RSAPSSParam pss)
			throws PkiException {
		final SoftKeyPair kp = Handles.get(hKeyPair, SoftKeyPair.class);
		return sign(req(hCertReq), SubjectPublicKeyInfo.getInstance(kp.keys.getPublic().getEncoded()), algo, pss,
				null, new Signer() {
					public byte[] sign(byte[] hash) throws PkiException {
						return new SignatureNatives.Context(true, algo, pss, kp.privateKey()).sign(hash);
					}
				});
	}

	public static byte[] sign(long hCertReq, long hKeyPair, int algo) throws PkiException {
		return signWith(hCertReq, hKeyPair, algo, null);
	}

	public static byte[] rsaPssSign(long hCertReq, long hKeyPair, int hashAlgo, int mgfAlgo, int saltLen)
			throws PkiException {
		return signWith(hCertReq, hKeyPair, RSA_PSS, new RSAPSSParam(hashAlgo, mgfAlgo, saltLen));
	}

	/**
	 * Signs through the callback: it is given the hash (for SM2 over its own Z value) and the
	 * parameter (an RSAPSSParam for RSA_PSS), and gives the signature value.
	 */
	public static byte[] signCallback(long hCertReq, final ICertReqSignHash signObj, byte[] spki, final int algo,
			final Object extOption) throws PkiException {
		SubjectPublicKeyInfo info;
		try {
			info = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(spki));
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad SubjectPublicKeyInfo");
		}
		RSAPSSParam pss = extOption instanceof RSAPSSParam ? (RSAPSSParam) extOption : null;
		return sign(req(hCertReq), info, algo, pss, new ZSource() {
			public byte[] sm2Z(int hashAlgo) throws PkiException {
				return signObj.ComputeSM2Z(hashAlgo);
			}
		}, new Signer() {
			public byte[] sign(byte[] hash) throws PkiException {
				return signObj.sign(algo, extOption, hash);
			}
		});
	}

	/** Whether the signature of the request (signed or decoded) is good under its own public key. */
	public static boolean verify(long hCertReq) {
		try {
			Req r = req(hCertReq);
			CertificationRequest cr;
			synchronized (r) {
				cr = r.signed;
			}
			if (cr == null) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "the request is neither signed nor decoded");
			}
			int algo = algoOf(cr);
			RSAPSSParam pss = algo == RSA_PSS ? pssParam(cr.getSignatureAlgorithm()) : null;
			PublicKey pub = publicKey(cr.getCertificationRequestInfo().getSubjectPublicKeyInfo());
			byte[] hash = hash(algo, pss, pub, null, der(cr.getCertificationRequestInfo()));
			return new SignatureNatives.Context(false, algo, pss, pub).verify(hash, cr.getSignature().getOctets());
		} catch (PkiException e) {
			return false;
		} catch (RuntimeException e) {
			Handles.fail(Handles.ERR_BAD_DATA, "bad certificate request: " + e);
			return false;
		}
	}

	public static byte[] getEncode(long hCertReq) throws PkiException {
		Req r = req(hCertReq);
		synchronized (r) {
			if (r.signed == null) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "the request is neither signed nor decoded");
			}
			return der(r.signed);
		}
	}

	/** A PublicKey handle of the request's public key, 0 before it is signed or decoded. */
	public static long getPublicKey(long hCertReq) {
		Req r = Handles.find(hCertReq, Req.class);
		try {
			if (r == null || r.signed == null) {
				throw Handles.fail(r == null ? Handles.ERR_BAD_HANDLE : Handles.ERR_NOT_FOUND, "no public key");
			}
			return Handles.put(publicKey(r.signed.getCertificationRequestInfo().getSubjectPublicKeyInfo()));
		} catch (PkiException e) {
			return 0;
		}
	}

	static byte[] der(ASN1Encodable obj) throws PkiException {
		try {
			return obj.toASN1Primitive().getEncoded("DER");
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_FAIL, "DER encoding failed: " + e);
		}
	}
}
