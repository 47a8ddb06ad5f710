/*
 * Stands in for the native library BelrerixJCrypto: the CMS (RFC 5652) / PKCS #7 signed-data
 * object behind a SignedData handle. Its message is BouncyCastle's ASN.1 SignedData; signatures
 * are made over hashes (SignatureNatives) with the signing certificate's key pair on a device or
 * through an ISignHash callback; time stamps come from an RFC 3161 TSA (TimeStampNatives).
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.ISignHash;
import net.belrerix.pki.ISignedDataGetSignCert;
import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

public final class SoftSignedData {
	// SignedData's attribute ids (the integer and string attributes of the class)
	static final int SIGNER_COUNT = 1, DETACHED = 2, SIGN_ALGO = 3, USE_SIGNINGTIME = 4, HAS_CONTENT_INFO = 5,
			USE_KEYID = 6, INCLUDE_CERT_OPTION = 7, KEEP_TBS = 8, SIGNINGTIME = 11, TSATIME = 12, CONTENT_OID = 13,
			VERIFY_VALIDITY = 14, HAS_TSATIME = 15, TIMESTAMP_SERIAL_NUMBER = 16, TIMESTAMP_POLICY = 17,
			TIMESTAMP_HASH_ALGO = 18, COUNTERSIGNATURE_COUNT = 19, SIGNEDATTRS_COUNT = 20, UNSIGNEDATTRS_COUNT = 21,
			USE_SM2_Q7 = 23, USE_SM2SIGN_OID = 24, USE_PKCS7 = 25, HAS_CONTENT_TIMESTAMP = 38, VERIFY_LEVEL = 41,
			USE_RSAENCRYPTION_OID = 73, HASH_ALGO = 76;
	/**
	 * The integer attributes that are settings (the others are read off the message); 9 and 10
	 * ask for the signing-certificate attribute (v2 by that hash, else v1), 54 (use the system
	 * store) is kept only: the post-check always uses the registered roots.
	 */
	static final Set<Integer> SETTINGS = new LinkedHashSet<Integer>(Arrays.asList(DETACHED, SIGN_ALGO,
			USE_SIGNINGTIME, HAS_CONTENT_INFO, USE_KEYID, INCLUDE_CERT_OPTION, KEEP_TBS, 9, 10, VERIFY_VALIDITY,
			TIMESTAMP_HASH_ALGO, USE_SM2_Q7, USE_SM2SIGN_OID, USE_PKCS7, VERIFY_LEVEL, 54, USE_RSAENCRYPTION_OID));

	static final ASN1ObjectIdentifier SM2_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	static final ASN1ObjectIdentifier SM2_SIGNED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
	public static final ASN1ObjectIdentifier SIGNATURE_TIME_STAMP = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
	static final ASN1ObjectIdentifier CONTENT_TIME_STAMP = PKCSObjectIdentifiers.id_aa_ets_contentTimestamp;

	/** The key OID of each kind of SignatureNatives, which names its signatures beside a digest algorithm. */
	private static final String[] KEY_OIDS = { null, "1.2.840.113549.1.1.1", null, null, "1.2.840.10040.4.1",
			"1.2.840.10045.2.1", "1.2.156.10197.1.301.1" };

	/** True for a handle made to sign, false for one made to verify. */
	public final boolean sign;
	/** Integer and string settings by (attribute id, signer index); index -1 holds the object's own and all signers'. */
	private final Map<Long, Integer> ints = new HashMap<Long, Integer>();
	private final Map<Long, String> texts = new HashMap<Long, String>();
	/** Attributes for the signer made at an index: signed ones, and unsigned ones while it is not made. */
	final Map<Integer, List<Attribute>> signedToAdd = new HashMap<Integer, List<Attribute>>();
	final Map<Integer, List<Attribute>> unsignedToAdd = new HashMap<Integer, List<Attribute>>();
	/** Content time stamps for the signer made at an index: { hash algorithm, TSA URL }. */
	final Map<Integer, Object[]> contentTimeStamps = new HashMap<Integer, Object[]>();
	/** Encryption certificates named by the signer made at an index: { flag, certificate }. */
	final Map<Integer, Object[]> encCerts = new HashMap<Integer, Object[]>();

	/** The signing certificate; its key pair is on device (null: the software device) unless signHash signs. */
	public X509Certificate signCert;
	SoftDevice.Handle device;
	ISignHash signHash;
	/** Asked for a signer's certificate that the message does not carry. */
	ISignedDataGetSignCert getSignCert;
	/** Certificates and CRLs (DER) added to carry in the messages made. */
	final List<X509Certificate> certs = new ArrayList<X509Certificate>();
	final List<byte[]> crls = new ArrayList<byte[]>();
	/**
	 * Roots and OCSP basic responses (with the responder certificate or null) added for the
	 * post-check and the CAdES values; OCSP responses (RevocationInfoChoice) to carry in the crls.
	 */
	final List<X509Certificate> roots = new ArrayList<X509Certificate>();
	final List<Object[]> ocsps = new ArrayList<Object[]>();
	final List<ASN1Encodable> revInfos = new ArrayList<ASN1Encodable>();
	/** The ATS hash index attached to signer index for its next archive time stamp v3 (CadesAttributes). */
	final Map<Integer, Attribute> atsIndexes = new HashMap<Integer, Attribute>();
	/** The signers whose last complete-revocation-references entry takes more references. */
	final Set<Integer> openRefs = new HashSet<Integer>();

	/** The message last signed, verified or decoded, null before. */
	public SignedData message;
	/** Whether the message comes in a ContentInfo, and that ContentInfo's type. */
	public boolean wrapped = true;
	public ASN1ObjectIdentifier wrapperType = CMSObjectIdentifiers.signedData;
	/** The signed content when known: attached, kept (keepTbs) or verified with; else null. */
	public byte[] content;

	/** Signing in steps: the signature algorithm, the digests and output so far, kept content. */
	private int streamAlgo;
	private Map<Integer, MessageDigest> streamDigests;
	private ByteArrayOutputStream streamOut;
	private ByteArrayOutputStream streamKept;
	/** The post-check of each signer's certificate (by index): its verification context and return value. */
	final Map<Integer, CertVerifyNatives.Context> certChecks = new HashMap<Integer, CertVerifyNatives.Context>();
	private final Map<Integer, Integer> certResults = new HashMap<Integer, Integer>();
	/** Verifying in steps: the input so far and how much content was given out. */
	private ByteArrayOutputStream verifyIn;
	private int verifyGiven;

	public SoftSignedData(boolean sign) {
		this.sign = sign;
	}

	/** A live SignedData handle's object, else a PkiException. */
	public static SoftSignedData of(long hSignedData) throws PkiException {
		return Handles.get(hSignedData, SoftSignedData.class);
	}

	// Settings

	private static long key(int id, int index) {
		return ((long) id << 32) | (index & 0xffffffffL);
	}

	/** An integer setting of signer index, else the one for all (-1), else dflt. */
	public int option(int id, int index, int dflt) {
		Integer v = ints.get(key(id, index));
		if (v == null) {
			v = ints.get(key(id, -1));
		}
		return v == null ? dflt : v.intValue();
	}

	public void setOption(int id, int index, int value) {
		ints.put(key(id, index), value);
	}

	/** A string setting of signer index, else the one for all (-1), else null. */
	public String text(int id, int index) {
		String v = texts.get(key(id, index));
		return v != null ? v : texts.get(key(id, -1));
	}

	public void setText(int id, int index, String value) {
		texts.put(key(id, index), value);
	}

	/** The content type of the messages made: the CONTENT_OID setting, else data (GM/T 0010's with USE_SM2_Q7). */
	ASN1ObjectIdentifier contentType() throws PkiException {
		String oid = text(CONTENT_OID, -1);
		if (oid == null) {
			return option(USE_SM2_Q7, -1, 0) != 0 ? SM2_DATA : CMSObjectIdentifiers.data;
		}
		ASN1ObjectIdentifier id = ASN1ObjectIdentifier.tryFromID(oid);
		if (id == null) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad content OID " + oid);
		}
		return id;
	}

	// The message

	/** The signers of the message; an empty list before there is one. */
	public List<SignerInfo> signers() {
		List<SignerInfo> list = new ArrayList<SignerInfo>();
		if (message != null) {
			for (ASN1Encodable e : message.getSignerInfos()) {
				list.add(SignerInfo.getInstance(e));
			}
		}
		return list;
	}

	/** Whether the message has a signer at index. */
	public boolean has(int index) {
		return message != null && index >= 0 && index < message.getSignerInfos().size();
	}

	public SignerInfo signer(int index) throws PkiException {
		if (!has(index)) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no signer " + index);
		}
		return SignerInfo.getInstance(message.getSignerInfos().getObjectAt(index));
	}

	/** Replaces the signer at index. */
	public void setSigner(int index, SignerInfo si) throws PkiException {
		List<SignerInfo> list = signers();
		signer(index);
		list.set(index, si);
		rebuild(list, null, null);
	}

	/**
	 * Rebuilds the message with these signers, its certificates and revocation entries joined by
	 * the given ones it lacks (ASN.1 structures; null for none).
	 */
	public void rebuild(List<SignerInfo> signers, Collection<? extends ASN1Encodable> moreCerts,
			Collection<? extends ASN1Encodable> moreCrls) {
		ASN1EncodableVector digests = new ASN1EncodableVector();
		join(digests, message.getDigestAlgorithms(), null);
		ASN1EncodableVector si = new ASN1EncodableVector();
		for (SignerInfo s : signers) {
			join(digests, null, Arrays.asList(s.getDigestAlgorithm()));
			si.add(withUnsigned(s, attributes(s.getUnauthenticatedAttributes())));
		}
		ASN1EncodableVector c = new ASN1EncodableVector();
		join(c, message.getCertificates(), moreCerts);
		ASN1EncodableVector r = new ASN1EncodableVector();
		join(r, message.getCRLs(), moreCrls);
		message = new SignedData(new DLSet(digests), message.getEncapContentInfo(), c.size() == 0 ? null
				: new DLSet(c), r.size() == 0 ? null : new DLSet(r), new DLSet(si));
	}

	/** Adds to v the elements of set, then those of more, each once. */
	private static void join(ASN1EncodableVector v, ASN1Set set, Collection<? extends ASN1Encodable> more) {
		List<ASN1Encodable> all = new ArrayList<ASN1Encodable>();
		if (set != null) {
			all.addAll(Arrays.asList(set.toArray()));
		}
		if (more != null) {
			all.addAll(more);
		}
		List<ASN1Primitive> seen = new ArrayList<ASN1Primitive>();
		for (int i = 0; i < v.size(); i++) {
			seen.add(v.get(i).toASN1Primitive());
		}
		for (ASN1Encodable e : all) {
			if (!seen.contains(e.toASN1Primitive())) {
				seen.add(e.toASN1Primitive());
				v.add(e);
			}
		}
	}

	/** The message's encoding: a ContentInfo of it or the bare SignedData, definite lengths. */
	public byte[] encode() throws PkiException {
		if (message == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no signed data yet");
		}
		try {
			ASN1Encodable e = wrapped ? new ContentInfo(wrapperType, message) : message;
			return e.toASN1Primitive().getEncoded(ASN1Encoding.DL);
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot encode the signed data");
		}
	}

	/** The message as BouncyCastle's CMSSignedData (for reading; its changes do not come back here). */
	public CMSSignedData cms() throws PkiException {
		try {
			return new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, message));
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no signed data yet");
		}
	}

	/** Takes a message: a ContentInfo of signed data or a bare SignedData. */
	public void decode(byte[] data, int off, int len) throws PkiException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(Arrays.copyOfRange(data, off, off
					+ len)));
			boolean info = seq.size() == 2 && seq.getObjectAt(0) instanceof ASN1ObjectIdentifier;
			ContentInfo ci = info ? ContentInfo.getInstance(seq) : null;
			if (ci != null && !ci.getContentType().equals(CMSObjectIdentifiers.signedData)
					&& !ci.getContentType().equals(SM2_SIGNED)) {
				throw new IllegalArgumentException("not signed data");
			}
			SignedData sd = SignedData.getInstance(info ? ci.getContent() : seq);
			ASN1Encodable e = sd.getEncapContentInfo().getContent();
			content = e == null ? null : ASN1OctetString.getInstance(e).getOctets();
			message = sd;
			certChecks.clear();
			atsIndexes.clear();
			openRefs.clear();
			wrapped = info;
			wrapperType = info ? ci.getContentType() : CMSObjectIdentifiers.signedData;
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "not a signed-data message");
		}
	}

	// Attributes

	public static Attribute attr(ASN1ObjectIdentifier type, ASN1Encodable value) {
		return new Attribute(type, new DERSet(value));
	}

	/** The attributes of a set, in order (none for null). */
	public static List<Attribute> attributes(ASN1Set set) {
		List<Attribute> list = new ArrayList<Attribute>();
		if (set != null) {
			for (ASN1Encodable e : set) {
				list.add(Attribute.getInstance(e));
			}
		}
		return list;
	}

	/** The first value of the first attribute of a type in set, else null. */
	public static ASN1Encodable value(ASN1Set set, ASN1ObjectIdentifier type) {
		for (Attribute a : attributes(set)) {
			if (a.getAttrType().equals(type) && a.getAttrValues().size() > 0) {
				return a.getAttrValues().getObjectAt(0);
			}
		}
		return null;
	}

	/** si with these unsigned attributes, kept in this order (in its encoding too). */
	public static SignerInfo withUnsigned(SignerInfo si, List<Attribute> unsigned) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Attribute a : unsigned) {
			v.add(a);
		}
		final ASN1Set set = v.size() == 0 ? null : new DLSet(v);
		return new SignerInfo(si.getSID(), si.getDigestAlgorithm(), si.getAuthenticatedAttributes(),
				si.getDigestEncryptionAlgorithm(), si.getEncryptedDigest(), set) {
			// BouncyCastle's SignerInfo encodes its unsigned attributes as DER, sorted
			@Override
			public ASN1Primitive toASN1Primitive() {
				ASN1Sequence s = ASN1Sequence.getInstance(super.toASN1Primitive());
				if (set == null) {
					return s;
				}
				ASN1EncodableVector e = new ASN1EncodableVector();
				for (int i = 0; i < s.size() - 1; i++) {
					e.add(s.getObjectAt(i));
				}
				e.add(new DLTaggedObject(false, 1, set));
				return new DLSequence(e);
			}
		};
	}

	/** si with an unsigned attribute added after its others. */
	public static SignerInfo addUnsigned(SignerInfo si, Attribute a) {
		List<Attribute> list = attributes(si.getUnauthenticatedAttributes());
		list.add(a);
		return withUnsigned(si, list);
	}

	/** The countersignatures on si, in order. */
	public static List<SignerInfo> countersigners(SignerInfo si) {
		List<SignerInfo> list = new ArrayList<SignerInfo>();
		for (Attribute a : attributes(si.getUnauthenticatedAttributes())) {
			if (a.getAttrType().equals(CMSAttributes.counterSignature)) {
				for (ASN1Encodable e : a.getAttrValues()) {
					list.add(SignerInfo.getInstance(e));
				}
			}
		}
		return list;
	}

	/** The time stamp token of an attribute value (a ContentInfo). */
	public static TimeStampToken token(ASN1Encodable value) throws PkiException {
		try {
			return new TimeStampToken(ContentInfo.getInstance(value));
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad time stamp token");
		}
	}

	/** An attribute of a time stamp token that the TSA at url gives over data hashed by hashAlgo. */
	public static Attribute timeStamp(ASN1ObjectIdentifier type, String url, int hashAlgo, byte[] data)
			throws PkiException {
		TimeStampToken token = TimeStampNatives.stamp(url, hashAlgo, digest(hashAlgo, data));
		return attr(type, token.toCMSSignedData().toASN1Structure());
	}

	// Algorithms and certificates

	static MessageDigest md(int hashAlgo) throws PkiException {
		MessageDigest md = Algorithms.digest(hashAlgo);
		if (md == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported hash algorithm " + hashAlgo);
		}
		return md;
	}

	public static byte[] digest(int hashAlgo, byte[] data) throws PkiException {
		return md(hashAlgo).digest(data);
	}

	/** The Hash constant of a digest algorithm identifier. */
	public static int hashOf(AlgorithmIdentifier alg) throws PkiException {
		String oid = alg.getAlgorithm().getId();
		for (int i = 1; i < SignatureNatives.HASH_OIDS.length; i++) {
			if (oid.equals(SignatureNatives.HASH_OIDS[i])) {
				return i << 12;
			}
		}
		throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported digest algorithm " + oid);
	}

	public static AlgorithmIdentifier digestAlg(int hashAlgo) throws PkiException {
		int i = hashAlgo >> 12;
		if ((hashAlgo & 0xfff) != 0 || i < 1 || i >= SignatureNatives.HASH_OIDS.length) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported hash algorithm " + hashAlgo);
		}
		return new AlgorithmIdentifier(new ASN1ObjectIdentifier(SignatureNatives.HASH_OIDS[i]));
	}

	/** The SignatureNatives kind of a public key's signatures: RSA, DSA, ECDSA or SM2 (EC on the SM2 curve). */
	static int kindOf(PublicKey key) {
		int algo = SoftKeyPair.algoOf(key);
		return algo == 1 ? SignatureNatives.RSA : algo == 2 ? SignatureNatives.DSA : algo != 4 ? SignatureNatives.NONE
				: SoftKeyPair.curveOf(key) == 7 ? SignatureNatives.SM2 : SignatureNatives.ECDSA;
	}

	/** The signature algorithm for a key: SHA-256 with RSA, DSA or ECDSA; SM3 with SM2. */
	static int defaultAlgo(PublicKey key) {
		int[] algos = { 0, 4, 0, 0, 15, 18, 25 };
		return algos[kindOf(key)];
	}

	/** The kind of a Signature constant that signs in a SignerInfo (not the bare or PSS ones), else NONE. */
	static int kind(int algo) {
		int kind = algo > 0 && algo < SignatureNatives.KINDS.length ? SignatureNatives.KINDS[algo] : 0;
		return KEY_OIDS[kind] == null || SignatureNatives.HASHES[algo] <= 0 ? SignatureNatives.NONE : kind;
	}

	/** The Signature constant of a SignerInfo's digest (a Hash constant) and signature algorithm. */
	public static int algoOf(int hashAlgo, AlgorithmIdentifier sigAlg) throws PkiException {
		String oid = sigAlg.getAlgorithm().getId();
		int i = Arrays.asList(CertificateNatives.SIG_OIDS).indexOf(oid);
		if (i >= 0 && kind(CertificateNatives.SIG_ALGOS[i]) != SignatureNatives.NONE) {
			return CertificateNatives.SIG_ALGOS[i];
		}
		int kind = Arrays.asList(KEY_OIDS).indexOf(oid);
		for (int algo = 1; kind > 0 && algo < SignatureNatives.KINDS.length; algo++) {
			if (kind(algo) == kind && SignatureNatives.HASHES[algo] == hashAlgo) {
				return algo;
			}
		}
		throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported signature algorithm " + oid);
	}

	/** The signature algorithm identifier of a SignerInfo of signer index made with algo. */
	AlgorithmIdentifier sigAlg(int algo, int index) {
		int kind = kind(algo);
		int i = -1;
		for (int j = 0; j < CertificateNatives.SIG_ALGOS.length; j++) {
			i = CertificateNatives.SIG_ALGOS[j] == algo ? j : i;
		}
		String oid = i < 0 ? KEY_OIDS[kind] : CertificateNatives.SIG_OIDS[i];
		if ((kind == SignatureNatives.RSA && option(USE_RSAENCRYPTION_OID, index, 0) != 0)
				|| (kind == SignatureNatives.SM2 && option(USE_SM2SIGN_OID, index, 0) != 0)) {
			oid = KEY_OIDS[kind];
		}
		return kind == SignatureNatives.RSA ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE)
				: new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
	}

	/** The hash that algo signs for data: of data, after SM2's Z value of key (default user ID) for SM2. */
	static byte[] toSign(int algo, PublicKey key, byte[] data) throws PkiException {
		int hash = SignatureNatives.HASHES[algo];
		MessageDigest md = md(hash);
		if (kind(algo) == SignatureNatives.SM2) {
			md.update(PkCrypto.sm2Z(key, hash, null));
		}
		return md.digest(data);
	}

	/** The subject key identifier of a certificate: its extension, else the SHA-1 of its public key. */
	public static byte[] keyId(X509Certificate cert) throws PkiException {
		byte[] ext = cert.getExtensionValue("2.5.29.14");
		if (ext != null) {
			return ASN1OctetString.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getOctets();
		}
		return digest(0x2000, SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData()
				.getBytes());
	}

	public static IssuerAndSerialNumber issuerSerial(X509Certificate cert) throws PkiException {
		return new IssuerAndSerialNumber(asn1(cert));
	}

	public static org.bouncycastle.asn1.x509.Certificate asn1(X509Certificate cert) throws PkiException {
		try {
			return org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded());
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate");
		}
	}

	static boolean matches(SignerIdentifier sid, X509Certificate cert) throws PkiException {
		if (sid.isTagged()) {
			return Arrays.equals(ASN1OctetString.getInstance(sid.getId()).getOctets(), keyId(cert));
		}
		IssuerAndSerialNumber ias = IssuerAndSerialNumber.getInstance(sid.getId());
		return ias.getSerialNumber().getValue().equals(cert.getSerialNumber())
				&& ias.getName().equals(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()));
	}

	/** The certificates the message carries. */
	public List<X509Certificate> carried() throws PkiException {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		if (message != null && message.getCertificates() != null) {
			for (ASN1Encodable e : message.getCertificates()) {
				if (e.toASN1Primitive() instanceof ASN1Sequence) {
					list.add(CertificateNatives.parse(der(e)));
				}
			}
		}
		return list;
	}

	/** The certificate of a signer: carried, added or the signing one, else from the get-sign-cert callback. */
	public X509Certificate certOf(SignerInfo si) throws PkiException {
		List<X509Certificate> pool = carried();
		pool.addAll(certs);
		if (signCert != null) {
			pool.add(signCert);
		}
		for (X509Certificate c : pool) {
			if (matches(si.getSID(), c)) {
				return c;
			}
		}
		if (getSignCert != null) {
			SignerIdentifier sid = si.getSID();
			Certificate c = getSignCert.getSignCert(sid.isTagged() ? 2 : 1, sid.isTagged() ? ASN1OctetString
					.getInstance(sid.getId()).getOctets() : der(sid.getId()));
			if (c != null) {
				try {
					X509Certificate x = CertificateNatives.parse(c.derEncode());
					if (matches(sid, x)) {
						return x;
					}
				} finally {
					c.free();
				}
			}
		}
		throw Handles.fail(Handles.ERR_NOT_FOUND, "no certificate of the signer");
	}

	/**
	 * cert and, by the include-cert option (SignedData.INCLUDE_CERT_OPTION_*), the CA certificates
	 * above it (registered or added) and the root.
	 */
	List<X509Certificate> chain(X509Certificate cert) {
		int option = option(INCLUDE_CERT_OPTION, -1, 2);
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		if (option <= 1) {
			return chain;
		}
		chain.add(cert);
		List<X509Certificate> pool = TrustStore.copy(TrustStore.CAS);
		pool.addAll(TrustStore.copy(TrustStore.ROOTS));
		pool.addAll(certs);
		while (option >= 3 && !cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
			X509Certificate issuer = null;
			for (X509Certificate c : pool) {
				try {
					if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && !chain.contains(c)) {
						cert.verify(c.getPublicKey(), Algorithms.BC);
						issuer = c;
						break;
					}
				} catch (Exception e) {
					// not its issuer
				}
			}
			if (issuer == null
					|| (option == 3 && issuer.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))) {
				break;
			}
			chain.add(issuer);
			cert = issuer;
		}
		return chain;
	}

	/** The ASN.1 structures of certificates. */
	static List<ASN1Encodable> asn1(Collection<X509Certificate> certs) throws PkiException {
		List<ASN1Encodable> list = new ArrayList<ASN1Encodable>();
		for (X509Certificate c : certs) {
			list.add(asn1(c));
		}
		return list;
	}

	static List<ASN1Encodable> crlList(Collection<byte[]> crls) {
		List<ASN1Encodable> list = new ArrayList<ASN1Encodable>();
		for (byte[] c : crls) {
			list.add(CertificateList.getInstance(c));
		}
		return list;
	}

	/** The CRLs and other revocation entries added to carry. */
	List<ASN1Encodable> revocations() {
		List<ASN1Encodable> list = crlList(crls);
		list.addAll(revInfos);
		return list;
	}

	public static byte[] der(ASN1Encodable e) throws PkiException {
		try {
			return e.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException x) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "cannot encode");
		}
	}

	// Signing

	/** The key pair of a certificate: of its public key on the device set, else the one Certificate finds. */
	SoftKeyPair keyPairOf(X509Certificate cert) throws PkiException {
		SoftKeyPair kp = null;
		if (device != null) {
			byte[] spki = DeviceNatives.publicKeyOf(cert);
			for (SoftKeyPair k : device.device.keyPairs()) {
				kp = kp == null && Arrays.equals(k.keys.getPublic().getEncoded(), spki) ? k : kp;
			}
			if (kp != null) {
				kp.via = device; // found through the handle set, it works through that handle's login
			}
		} else {
			kp = CertificateNatives.keyPairOf(cert);
		}
		if (kp == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no key pair of the signing certificate");
		}
		return kp;
	}

	/** Verifies the user password of the device that holds the key pair of cert. */
	void login(X509Certificate cert, byte[] pwd) throws PkiException {
		SoftKeyPair kp = keyPairOf(cert);
		if (kp.device != null && !kp.device.verify(kp.via, SoftDevice.USER_PWD, pwd)) {
			throw Handles.fail(Handles.lastError(), "wrong password of the signing key");
		}
	}

	/** Signs a hash made for algo with the key of cert: by the sign callback, else with its key pair. */
	byte[] signHash(X509Certificate cert, int algo, byte[] hash) throws PkiException {
		if (signHash != null && cert.equals(signCert)) {
			Certificate c;
			try {
				c = new Certificate(cert);
			} catch (Exception e) {
				throw Handles.fail(Handles.ERR_FAIL, "cannot hand the certificate to the sign callback");
			}
			try {
				byte[] sig = signHash.sign(c, algo, null, hash);
				if (sig == null) {
					throw Handles.fail(Handles.ERR_FAIL, "the sign callback gave no signature");
				}
				return sig;
			} finally {
				c.free();
			}
		}
		return new SignatureNatives.Context(true, algo, null, keyPairOf(cert).privateKey()).sign(hash);
	}

	/** The signing certificate, else a PkiException. */
	X509Certificate signingCert() throws PkiException {
		if (signCert == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no signing certificate");
		}
		return signCert;
	}

	/** The signature algorithm of the signer made at index with cert: its setting, else the key's. */
	int signAlgo(int index, X509Certificate cert) throws PkiException {
		int algo = option(SIGN_ALGO, index, 0);
		if (algo <= 0) {
			algo = defaultAlgo(cert.getPublicKey());
		}
		int kind = kindOf(cert.getPublicKey());
		if (kind(algo) == SignatureNatives.NONE || (kind(algo) != kind && !(kind(algo) == SignatureNatives.ECDSA
				&& kind == SignatureNatives.SM2))) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "signature algorithm " + algo + " does not fit the key");
		}
		return algo;
	}

	/** The Hash constants the signer made at index with algo needs the content's digest by. */
	List<Integer> hashesFor(int index, int algo) {
		List<Integer> hashes = new ArrayList<Integer>();
		hashes.add(SignatureNatives.HASHES[algo]);
		Object[] ts = contentTimeStamps.get(index);
		if (ts != null && !hashes.contains(ts[0])) {
			hashes.add((Integer) ts[0]);
		}
		return hashes;
	}

	static Map<Integer, MessageDigest> digesters(Collection<Integer> hashes) throws PkiException {
		Map<Integer, MessageDigest> map = new HashMap<Integer, MessageDigest>();
		for (Integer h : hashes) {
			map.put(h, md(h));
		}
		return map;
	}

	static Map<Integer, byte[]> finish(Map<Integer, MessageDigest> digesters) {
		Map<Integer, byte[]> map = new HashMap<Integer, byte[]>();
		for (Map.Entry<Integer, MessageDigest> e : digesters.entrySet()) {
			map.put(e.getKey(), e.getValue().digest());
		}
		return map;
	}

	/**
	 * A new signer at index with cert and algo over content of type (null: a countersignature)
	 * whose digests are given by Hash constant; the attributes set for index go in.
	 */
	SignerInfo newSigner(int index, X509Certificate cert, int algo, ASN1ObjectIdentifier type,
			Map<Integer, byte[]> digests) throws PkiException {
		int hash = SignatureNatives.HASHES[algo];
		ASN1EncodableVector signed = new ASN1EncodableVector();
		if (type != null) {
			signed.add(attr(CMSAttributes.contentType, type));
		}
		if (option(USE_SIGNINGTIME, index, 1) != 0) {
			signed.add(attr(CMSAttributes.signingTime, new Time(new Date())));
		}
		signed.add(attr(CMSAttributes.messageDigest, new DEROctetString(digests.get(hash))));
		List<Attribute> unsigned = new ArrayList<Attribute>();
		if (type != null) {
			for (int id : SignedAttributes.IDS) {
				String text = text(id, index);
				if (text != null) {
					signed.add(SignedAttributes.make(id, text, type));
				}
			}
			Object[] enc = encCerts.get(index);
			if (enc != null) {
				for (Attribute a : SignedAttributes.encKeyPref((Integer) enc[0], (X509Certificate) enc[1])) {
					signed.add(a);
				}
			}
			Object[] ts = contentTimeStamps.get(index);
			if (ts != null) {
				TimeStampToken token = TimeStampNatives.stamp((String) ts[1], (Integer) ts[0], digests.get(ts[0]));
				signed.add(attr(CONTENT_TIME_STAMP, token.toCMSSignedData().toASN1Structure()));
			}
			if (option(9, index, 0) != 0 && !CadesAttributes.hasSigningCertificate(signedToAdd.get(index))) {
				signed.add(CadesAttributes.signingCertificate(option(10, index, 0), true, Arrays.asList(cert), null));
			}
			List<Attribute> more = signedToAdd.remove(index);
			if (more != null) {
				for (Attribute a : more) {
					signed.add(a);
				}
			}
			List<Attribute> u = unsignedToAdd.remove(index);
			if (u != null) {
				unsigned.addAll(u);
			}
		}
		DERSet attrs = new DERSet(signed);
		byte[] sig = signHash(cert, algo, toSign(algo, cert.getPublicKey(), der(attrs)));
		boolean keyId = option(USE_KEYID, index, 0) != 0 && option(USE_PKCS7, -1, 0) == 0;
		SignerIdentifier sid = keyId ? new SignerIdentifier(new DEROctetString(keyId(cert))) : new SignerIdentifier(
				issuerSerial(cert));
		return withUnsigned(new SignerInfo(sid, digestAlg(hash), attrs, sigAlg(algo, index), new DEROctetString(sig),
				null), unsigned);
	}

	/** si with a time stamp over its signature value from the TSA at url, hashed by hashAlgo (0: si's digest). */
	static SignerInfo stamped(SignerInfo si, int hashAlgo, String url) throws PkiException {
		int hash = hashAlgo > 0 ? hashAlgo : hashOf(si.getDigestAlgorithm());
		return addUnsigned(si, timeStamp(SIGNATURE_TIME_STAMP, url, hash, si.getEncryptedDigest().getOctets()));
	}

	/** Begins a signing in steps: gives the encoding up to the content. */
	public byte[] signInit() throws PkiException {
		X509Certificate cert = signingCert();
		streamAlgo = signAlgo(0, cert);
		streamDigests = digesters(hashesFor(0, streamAlgo));
		ASN1ObjectIdentifier type = contentType();
		boolean keyId = option(USE_KEYID, 0, 0) != 0 && option(USE_PKCS7, -1, 0) == 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (option(HAS_CONTENT_INFO, -1, 1) != 0) {
				out.write(new byte[] { 0x30, (byte) 0x80 });
				out.write((option(USE_SM2_Q7, -1, 0) != 0 ? SM2_SIGNED : CMSObjectIdentifiers.signedData).getEncoded());
				out.write(new byte[] { (byte) 0xa0, (byte) 0x80 });
			}
			out.write(new byte[] { 0x30, (byte) 0x80 });
			out.write(new ASN1Integer(keyId || !type.equals(CMSObjectIdentifiers.data) ? 3 : 1).getEncoded());
			out.write(new DERSet(digestAlg(SignatureNatives.HASHES[streamAlgo])).getEncoded());
			out.write(new byte[] { 0x30, (byte) 0x80 });
			out.write(type.getEncoded());
			if (option(DETACHED, -1, 0) == 0) {
				out.write(new byte[] { (byte) 0xa0, (byte) 0x80, 0x24, (byte) 0x80 });
			}
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot encode");
		}
		streamOut = new ByteArrayOutputStream();
		streamKept = option(KEEP_TBS, -1, 0) != 0 ? new ByteArrayOutputStream() : null;
		byte[] head = out.toByteArray();
		streamOut.write(head, 0, head.length);
		return head;
	}

	/** Signs more content: gives its encoding (attached) or nothing (detached). */
	public byte[] signUpdate(byte[] tbs, int off, int len) throws PkiException {
		if (streamOut == null) {
			throw Handles.fail(Handles.ERR_FAIL, "signInit was not called");
		}
		checkRange(tbs, off, len);
		for (MessageDigest md : streamDigests.values()) {
			md.update(tbs, off, len);
		}
		if (streamKept != null) {
			streamKept.write(tbs, off, len);
		}
		if (option(DETACHED, -1, 0) != 0 || len == 0) {
			return new byte[0];
		}
		byte[] chunk = der(new DEROctetString(Arrays.copyOfRange(tbs, off, off + len)));
		streamOut.write(chunk, 0, chunk.length);
		return chunk;
	}

	/** Ends a signing in steps, with a signature time stamp from the TSA at url unless null: gives the rest. */
	public byte[] signFinal(String url) throws PkiException {
		if (streamOut == null) {
			throw Handles.fail(Handles.ERR_FAIL, "signInit was not called");
		}
		X509Certificate cert = signingCert();
		boolean attached = option(DETACHED, -1, 0) == 0;
		boolean info = option(HAS_CONTENT_INFO, -1, 1) != 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			SignerInfo si = newSigner(0, cert, streamAlgo, contentType(), finish(streamDigests));
			if (url != null) {
				si = stamped(si, option(TIMESTAMP_HASH_ALGO, 0, 0), url);
			}
			out.write(new byte[attached ? 6 : 2]);
			ASN1EncodableVector c = new ASN1EncodableVector();
			join(c, null, asn1(chain(cert)));
			join(c, null, asn1(certs));
			Object[] enc = encCerts.get(0);
			if (enc != null) {
				join(c, null, asn1(Arrays.asList((X509Certificate) enc[1])));
			}
			if (c.size() > 0) {
				out.write(new DLTaggedObject(false, 0, new DLSet(c)).getEncoded(ASN1Encoding.DL));
			}
			List<ASN1Encodable> revs = revocations();
			if (!revs.isEmpty()) {
				out.write(new DLTaggedObject(false, 1, new DLSet(revs.toArray(new ASN1Encodable[0])))
						.getEncoded(ASN1Encoding.DL));
			}
			out.write(new DLSet(si).getEncoded(ASN1Encoding.DL));
			out.write(new byte[info ? 6 : 2]);
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot encode");
		} finally {
			streamDigests = null;
		}
		byte[] tail = out.toByteArray();
		streamOut.write(tail, 0, tail.length);
		byte[] all = streamOut.toByteArray();
		streamOut = null;
		decode(all, 0, all.length);
		if (streamKept != null) {
			content = streamKept.toByteArray();
			streamKept = null;
		}
		return tail;
	}

	/** Signs content in one go, with a signature time stamp from the TSA at url unless null: gives the message. */
	public byte[] sign(byte[] tbs, int off, int len, String url) throws PkiException {
		checkRange(tbs, off, len);
		signInit();
		signUpdate(tbs, off, len);
		signFinal(url);
		return encode();
	}

	/** Adds a signer with the signing certificate to the message; gives the message. */
	public byte[] coSign() throws PkiException {
		if (message == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no signed data to co-sign");
		}
		X509Certificate cert = signingCert();
		List<SignerInfo> list = signers();
		int index = list.size();
		int algo = signAlgo(index, cert);
		Map<Integer, byte[]> digests = new HashMap<Integer, byte[]>();
		for (int h : hashesFor(index, algo)) {
			byte[] d = content != null ? digest(h, content) : null;
			for (int i = 0; d == null && i < list.size(); i++) {
				// a detached message's digest by this hash is in a signer made with it
				if (hashOf(list.get(i).getDigestAlgorithm()) == h) {
					d = ASN1OctetString.getInstance(value(list.get(i).getAuthenticatedAttributes(),
							CMSAttributes.messageDigest)).getOctets();
				}
			}
			if (d == null) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "no content to co-sign");
			}
			digests.put(h, d);
		}
		list.add(newSigner(index, cert, algo, message.getEncapContentInfo().getContentType(), digests));
		List<X509Certificate> more = chain(cert);
		more.addAll(certs);
		rebuild(list, asn1(more), revocations());
		return encode();
	}

	/** Countersigns signer index with cert (null: the signing certificate) and algo (0: the key's); gives the message. */
	public byte[] countersign(int index, int algo, X509Certificate cert, byte[] pwd) throws PkiException {
		SignerInfo target = signer(index);
		if (cert == null) {
			cert = signingCert();
		}
		if (pwd != null) {
			login(cert, pwd);
		}
		if (algo <= 0) {
			algo = defaultAlgo(cert.getPublicKey());
		}
		Map<Integer, byte[]> digests = new HashMap<Integer, byte[]>();
		digests.put(SignatureNatives.HASHES[algo], digest(SignatureNatives.HASHES[algo], target.getEncryptedDigest()
				.getOctets()));
		SignerInfo cs = newSigner(index, cert, algo, null, digests);
		List<SignerInfo> list = signers();
		list.set(index, addUnsigned(target, attr(CMSAttributes.counterSignature, cs)));
		rebuild(list, asn1(Arrays.asList(cert)), null);
		return encode();
	}

	// Verifying

	/**
	 * Checks a signer: its certificate (cert, else certOf), its content type (unless type is null)
	 * and message digest against digest (else the digest of data), its signature; fails if not.
	 */
	void check(SignerInfo si, byte[] digest, byte[] data, ASN1ObjectIdentifier type, X509Certificate cert)
			throws PkiException {
		if (cert == null) {
			cert = certOf(si);
		} else if (!matches(si.getSID(), cert)) {
			throw Handles.fail(Handles.ERR_FAIL, "the certificate is not the signer's");
		}
		CadesAttributes.checkSigningCertificate(si, cert);
		int hash = hashOf(si.getDigestAlgorithm());
		int algo = algoOf(hash, si.getDigestEncryptionAlgorithm());
		if (digest == null && data != null) {
			digest = digest(hash, data);
		}
		ASN1Set signed = si.getAuthenticatedAttributes();
		byte[] value;
		Date when = new Date();
		if (signed != null) {
			ASN1Encodable md = value(signed, CMSAttributes.messageDigest);
			ASN1Encodable ct = value(signed, CMSAttributes.contentType);
			ASN1Encodable st = value(signed, CMSAttributes.signingTime);
			if (digest == null) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "no content to verify with");
			}
			if (md == null || !MessageDigest.isEqual(ASN1OctetString.getInstance(md).getOctets(), digest)) {
				throw Handles.fail(Handles.ERR_FAIL, "the message digest does not match the content");
			}
			if (type != null && (ct == null || !type.equals(ct))) {
				throw Handles.fail(Handles.ERR_FAIL, "the content type does not match");
			}
			when = st == null ? when : Time.getInstance(st).getDate();
			value = toSign(algo, cert.getPublicKey(), der(signed));
		} else if (data != null) {
			value = toSign(algo, cert.getPublicKey(), data);
		} else if (kind(algo) != SignatureNatives.SM2 && digest != null) {
			value = digest;
		} else {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no content to verify with");
		}
		if (option(VERIFY_VALIDITY, -1, 0) != 0) {
			try {
				cert.checkValidity(when);
			} catch (Exception e) {
				throw Handles.fail(Handles.ERR_FAIL, "the signer's certificate is not valid at " + when);
			}
		}
		if (!new SignatureNatives.Context(false, algo, null, cert.getPublicKey()).verify(value, si
				.getEncryptedDigest().getOctets())) {
			throw Handles.fail(Handles.ERR_FAIL, "the signature does not verify");
		}
	}

	/** Checks every signer against the content (data) or its digests by Hash constant. */
	void checkAll(byte[] data, Map<Integer, byte[]> digests) throws PkiException {
		List<SignerInfo> list = signers();
		if (list.isEmpty()) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "no signer");
		}
		for (SignerInfo si : list) {
			byte[] d = digests == null ? null : digests.get(hashOf(si.getDigestAlgorithm()));
			check(si, d, data, message.getEncapContentInfo().getContentType(), null);
		}
	}

	/** Verifies an attached message: gives its content. */
	public byte[] verify(byte[] data, int off, int len) throws PkiException {
		checkRange(data, off, len);
		decode(data, off, len);
		if (content == null) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "the signed data has no content (detached)");
		}
		checkAll(content, null);
		return content;
	}

	/** Verifies a detached message against its content. */
	public void detachedVerify(byte[] tbs, int off, int len, byte[] signature) throws PkiException {
		checkRange(tbs, off, len);
		decode(signature, 0, signature.length);
		byte[] data = Arrays.copyOfRange(tbs, off, off + len);
		checkAll(data, null);
		content = option(KEEP_TBS, -1, 0) != 0 || content != null ? data : null;
	}

	public void verifyInit() {
		verifyIn = new ByteArrayOutputStream();
		verifyGiven = 0;
	}

	/** Takes more of an attached message: gives the content it adds. */
	public byte[] verifyUpdate(byte[] data, int off, int len) throws PkiException {
		if (verifyIn == null) {
			throw Handles.fail(Handles.ERR_FAIL, "verifyInit was not called");
		}
		checkRange(data, off, len);
		verifyIn.write(data, off, len);
		byte[] so = contentSoFar(verifyIn.toByteArray());
		byte[] more = Arrays.copyOfRange(so, Math.min(verifyGiven, so.length), so.length);
		verifyGiven = Math.max(verifyGiven, so.length);
		return more;
	}

	public void verifyFinal() throws PkiException {
		if (verifyIn == null) {
			throw Handles.fail(Handles.ERR_FAIL, "verifyInit was not called");
		}
		byte[] all = verifyIn.toByteArray();
		verifyIn = null;
		verify(all, 0, all.length);
	}

	/** Begins verifying a detached message against content given in steps. */
	public void detachedVerifyInit(byte[] signature, int off, int len) throws PkiException {
		checkRange(signature, off, len);
		decode(signature, off, len);
		List<Integer> hashes = new ArrayList<Integer>();
		for (SignerInfo si : signers()) {
			hashes.add(hashOf(si.getDigestAlgorithm()));
		}
		streamDigests = digesters(hashes);
	}

	public void detachedVerifyUpdate(byte[] tbs, int off, int len) throws PkiException {
		if (streamDigests == null) {
			throw Handles.fail(Handles.ERR_FAIL, "detachedVerifyInit was not called");
		}
		checkRange(tbs, off, len);
		for (MessageDigest md : streamDigests.values()) {
			md.update(tbs, off, len);
		}
	}

	public void detachedVerifyFinal() throws PkiException {
		if (streamDigests == null) {
			throw Handles.fail(Handles.ERR_FAIL, "detachedVerifyInit was not called");
		}
		Map<Integer, byte[]> digests = finish(streamDigests);
		streamDigests = null;
		checkAll(null, digests);
	}

	/**
	 * Checks each signer's certificate as the verify level asks: from VERIFY_LEVEL_VERIFY_CERT its
	 * path to a registered root (through the registered, carried and added CA certificates) and
	 * validity now, then also its revocation, then also its CAs' (by the carried CRLs, and
	 * online); fails at the first that does not pass. Below that level nothing is checked.
	 */
	public void postCheck() throws PkiException {
		if (message == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no signed data yet");
		}
		certChecks.clear();
		int level = option(VERIFY_LEVEL, -1, 1);
		List<SignerInfo> list = signers();
		for (int i = 0; level >= 2 && i < list.size(); i++) {
			CertVerifyNatives.Context ctx = CertVerifyNatives.trusted();
			ctx.cas.addAll(carried());
			ctx.cas.addAll(certs);
			ctx.roots.addAll(roots);
			ctx.ocsps.addAll(ocsps);
			if (message.getCRLs() != null) {
				for (ASN1Encodable e : message.getCRLs()) {
					if (e.toASN1Primitive() instanceof ASN1Sequence) {
						byte[] crl = der(e);
						ctx.crls.add(CertVerifyNatives.crl(crl, 0, crl.length));
					}
				}
			}
			ctx.option = level < 3 ? 0 : CertVerifyNatives.EE_REVOKE | CertVerifyNatives.ONLINE_REVOKE
					| (level >= 4 ? CertVerifyNatives.CA_REVOKE : 0);
			int ret = ctx.verify(certOf(list.get(i)));
			certChecks.put(i, ctx);
			certResults.put(i, ret);
			if (ret != CertVerifyNatives.OK || ctx.status != net.belrerix.pki.CertVerify.CERT_STATUS_UNREVOKED) {
				throw Handles.fail(ret != CertVerifyNatives.OK ? ret : Handles.ERR_FAIL, "the certificate of signer "
						+ i + (ret != CertVerifyNatives.OK ? " does not verify: " + ctx.message : " is revoked"));
			}
		}
	}

	/** Of the post-check of signer index: 43 the return value (1 passed), 44 the status, 45 the reason. */
	int certCheck(int index, int id) throws PkiException {
		CertVerifyNatives.Context ctx = certChecks.get(index);
		if (ctx == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no certificate check of signer " + index);
		}
		return id == 43 ? certResults.get(index) : id == 44 ? ctx.status : ctx.reason;
	}

	/** The revocation time the post-check of signer index found. */
	byte[] revocationTime(int index) throws PkiException {
		CertVerifyNatives.Context ctx = certChecks.get(index);
		if (ctx == null || ctx.revTime == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no revocation time of signer " + index);
		}
		return CertificateNatives.time(ctx.revTime).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	/**
	 * The content octets that a prefix of an attached message holds, as far as it goes: the
	 * ContentInfo (if any), SignedData and encapsulated content headers are walked, BER or DER.
	 */
	static byte[] contentSoFar(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] p = { 0 };
		try {
			header(b, p);
			if (b[p[0]] == 0x06) {
				skip(b, p);
				header(b, p);
				header(b, p);
			}
			skip(b, p);
			skip(b, p);
			header(b, p);
			skip(b, p);
			if (b[p[0]] == (byte) 0xa0) {
				header(b, p);
				octets(b, p, out);
			}
		} catch (IndexOutOfBoundsException e) {
			// the prefix ends here
		}
		return out.toByteArray();
	}

	/** Reads a tag and length at p[0] (single-byte tags): gives the length, -1 for indefinite. */
	private static int header(byte[] b, int[] p) {
		p[0]++;
		int first = b[p[0]++] & 0xff;
		if (first < 0x80) {
			return first;
		}
		int len = 0;
		for (int i = 0; i < (first & 0x7f); i++) {
			len = (len << 8) | (b[p[0]++] & 0xff);
		}
		return first == 0x80 ? -1 : len;
	}

	private static void skip(byte[] b, int[] p) {
		int len = header(b, p);
		if (len >= 0) {
			if (p[0] + len > b.length) {
				throw new IndexOutOfBoundsException();
			}
			p[0] += len;
			return;
		}
		while (b[p[0]] != 0 || b[p[0] + 1] != 0) {
			skip(b, p);
		}
		p[0] += 2;
	}

	/** Writes the octets of an OCTET STRING at p[0], primitive or constructed, as far as b goes. */
	private static void octets(byte[] b, int[] p, ByteArrayOutputStream out) {
		boolean constructed = (b[p[0]] & 0x20) != 0;
		int len = header(b, p);
		if (!constructed) {
			int n = Math.min(len, b.length - p[0]);
			out.write(b, p[0], n);
			p[0] += n;
			if (n < len) {
				throw new IndexOutOfBoundsException();
			}
		} else if (len >= 0) {
			int end = p[0] + len;
			while (p[0] < end) {
				octets(b, p, out);
			}
		} else {
			while (b[p[0]] != 0 || b[p[0] + 1] != 0) {
				octets(b, p, out);
			}
			p[0] += 2;
		}
	}

	static void checkRange(byte[] data, int off, int len) throws PkiException {
		if (data == null || off < 0 || len < 0 || off + len > data.length) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad data range");
		}
	}
}
