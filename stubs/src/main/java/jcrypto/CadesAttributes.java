/*
 * Stands in for the native library BelrerixJCrypto: the CAdES attributes of a SignedData signer
 * (ETSI TS 101 733 / EN 319 122), built, read and checked with BouncyCastle's ASN.1 classes:
 *   signed: signing-certificate (ESSCertID, SHA-1) and -v2 (ESSCertIDv2), Adobe's revocation info;
 *   ES-C: complete-certificate-references (OtherCertIDs), complete-revocation-references (CrlOcspRefs);
 *   ES-X-L: certificate-values, revocation-values (CRLs, OCSP basic responses);
 *   ES-X time stamps: CAdES-C (escTimeStamp) over the signature, its time stamps and the references,
 *   and over the references only (certCRLTimestamp); archive-time-stamp v2 (TS 101 733 Annex K)
 *   and v3 carrying an ats-hash-index (TS 101 733) or ats-hash-index-v3 (EN 319 122-1 5.5.2) in
 *   its token's unsigned attributes. The ATS hash index SignedData reads (getATSHashIndex, hex of
 *   its DER, and the like) is the one attached for a signer's next archive-time-stamp-v3, else the
 *   one in its last; it verifies while every hash it lists is of an item the message still has.
 * Hash algorithms are Hash constants; 0 takes the signer's digest algorithm (references: SHA-256).
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.ESFAttributes;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;

final class CadesAttributes {
	static final ASN1ObjectIdentifier SIGNING_CERT = PKCSObjectIdentifiers.id_aa_signingCertificate;
	static final ASN1ObjectIdentifier SIGNING_CERT_V2 = PKCSObjectIdentifiers.id_aa_signingCertificateV2;
	static final ASN1ObjectIdentifier ARCHIVE_V3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	static final ASN1ObjectIdentifier ATS_HASH_INDEX = new ASN1ObjectIdentifier("0.4.0.1733.2.5");
	static final ASN1ObjectIdentifier ATS_HASH_INDEX_V3 = new ASN1ObjectIdentifier("0.4.0.19122.1.5");
	static final ASN1ObjectIdentifier ADBE_REVOCATION = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");
	private static final int SHA1 = 0x2000, SHA256 = 0x4000;
	/** SignedData's CRLOCSPREF_FLAG_* bits. */
	private static final int USE_CRL = 1, USE_OCSP = 2, HAS_CRLIDENTIFIER = 4, HAS_OCSPRESPHASH = 8, FINISH = 0x100;

	private CadesAttributes() {
	}

	// Attribute lists

	/** The attributes of a type (or of the types) in list, in order. */
	static List<Attribute> of(List<Attribute> list, ASN1ObjectIdentifier... types) {
		List<Attribute> found = new ArrayList<Attribute>();
		for (Attribute a : list == null ? new ArrayList<Attribute>() : list) {
			if (Arrays.asList(types).contains(a.getAttrType())) {
				found.add(a);
			}
		}
		return found;
	}

	private static List<Attribute> unsigned(SignerInfo si) {
		return SoftSignedData.attributes(si.getUnauthenticatedAttributes());
	}

	/** The value of the n-th unsigned attribute of a type of si, else a PkiException. */
	private static ASN1Encodable nth(SignerInfo si, ASN1ObjectIdentifier type, int n) throws PkiException {
		List<Attribute> list = of(unsigned(si), type);
		if (n < 0 || n >= list.size()) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no attribute " + type + " number " + n);
		}
		return list.get(n).getAttrValues().getObjectAt(0);
	}

	/** list with a in place of its first attribute of a's type (the others of that type dropped), else a added. */
	private static void replace(List<Attribute> list, Attribute a, ASN1ObjectIdentifier... types) {
		List<ASN1ObjectIdentifier> all = new ArrayList<ASN1ObjectIdentifier>(Arrays.asList(types));
		all.add(a.getAttrType());
		int at = -1;
		for (int i = list.size() - 1; i >= 0; i--) {
			if (all.contains(list.get(i).getAttrType())) {
				list.remove(i);
				at = i;
			}
		}
		list.add(at < 0 ? list.size() : at, a);
	}

	/** Sets a signed attribute of the signer made at index. */
	static void setSigned(SoftSignedData sd, int index, Attribute a, ASN1ObjectIdentifier... types) {
		if (!sd.signedToAdd.containsKey(index)) {
			sd.signedToAdd.put(index, new ArrayList<Attribute>());
		}
		replace(sd.signedToAdd.get(index), a, types);
	}

	/** Sets an unsigned attribute of signer index of the message, or of the signer made at index. */
	static void setUnsigned(SoftSignedData sd, int index, Attribute a) throws PkiException {
		if (sd.has(index)) {
			SignerInfo si = sd.signer(index);
			List<Attribute> list = unsigned(si);
			replace(list, a);
			sd.setSigner(index, SoftSignedData.withUnsigned(si, list));
			return;
		}
		if (!sd.unsignedToAdd.containsKey(index)) {
			sd.unsignedToAdd.put(index, new ArrayList<Attribute>());
		}
		replace(sd.unsignedToAdd.get(index), a);
	}

	/** The value of an unsigned attribute of signer index, or of those set for the signer made at index; null for none. */
	private static ASN1Encodable current(SoftSignedData sd, int index, ASN1ObjectIdentifier type) throws PkiException {
		List<Attribute> list = of(sd.has(index) ? unsigned(sd.signer(index)) : sd.unsignedToAdd.get(index), type);
		return list.isEmpty() ? null : list.get(0).getAttrValues().getObjectAt(0);
	}

	// Hashing and parsing

	private static byte[] encoded(X509Certificate cert) throws PkiException {
		return SoftSignedData.der(SoftSignedData.asn1(cert));
	}

	private static OtherHash otherHash(int hashAlgo, byte[] data) throws PkiException {
		byte[] hash = SoftSignedData.digest(hashAlgo, data);
		return hashAlgo == SHA1 ? new OtherHash(hash) : new OtherHash(new OtherHashAlgAndValue(SoftSignedData
				.digestAlg(hashAlgo), new DEROctetString(hash)));
	}

	/** Whether an OtherHash (or ESS hash by alg) is the hash of data. */
	private static boolean hashes(AlgorithmIdentifier alg, byte[] hash, byte[] data) throws PkiException {
		return MessageDigest.isEqual(hash, SoftSignedData.digest(SoftSignedData.hashOf(alg), data));
	}

	private static IssuerSerial issuerSerial(X509Certificate cert) {
		return new IssuerSerial(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert
				.getSerialNumber());
	}

	private static CertificateList crl(byte[] der) throws PkiException {
		try {
			return CertificateList.getInstance(ASN1Primitive.fromByteArray(der));
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad CRL");
		}
	}

	/** The basic response of an OCSPResponse or BasicOCSPResponse encoding. */
	static BasicOCSPResponse basic(byte[] ocsp) throws PkiException {
		BasicOCSPResp resp = ocsp == null ? null : CertVerifyNatives.ocsp(ocsp);
		if (resp == null) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad OCSP response");
		}
		return BasicOCSPResponse.getInstance(encoded(resp));
	}

	private static byte[] encoded(BasicOCSPResp resp) throws PkiException {
		try {
			return resp.getEncoded();
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad OCSP response");
		}
	}

	/** An OCSPResponse of an OCSPResponse or BasicOCSPResponse encoding. */
	private static OCSPResponse full(byte[] ocsp) throws PkiException {
		try {
			OCSPResponse r = OCSPResponse.getInstance(ASN1Primitive.fromByteArray(ocsp));
			if (r.getResponseBytes() != null) {
				return r;
			}
		} catch (Exception e) {
			// a basic response
		}
		return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL), new ResponseBytes(
				OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(SoftSignedData.der(basic(ocsp)))));
	}

	/** The hash algorithm for the time stamps of si: hashAlgo, else si's digest algorithm. */
	private static int hashFor(int hashAlgo, SignerInfo si) throws PkiException {
		return hashAlgo > 0 ? hashAlgo : SoftSignedData.hashOf(si.getDigestAlgorithm());
	}

	private static void write(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}

	private static byte[] dl(ASN1Encodable e) throws PkiException {
		try {
			return e.toASN1Primitive().getEncoded(ASN1Encoding.DL);
		} catch (Exception x) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "cannot encode");
		}
	}

	// Signing certificate

	static boolean hasSigningCertificate(List<Attribute> list) {
		return !of(list, SIGNING_CERT, SIGNING_CERT_V2).isEmpty();
	}

	/**
	 * The signing-certificate attribute naming certs (the signer's first): v1 (SHA-1 ESSCertIDs)
	 * for hash 0 or SHA-1, else v2 by hashAlgo; with issuer and serial if asked; policies is the
	 * DER of a SEQUENCE OF PolicyInformation, or null.
	 */
	static Attribute signingCertificate(int hashAlgo, boolean withIssuerSerial, List<X509Certificate> certs,
			byte[] policies) throws PkiException {
		boolean v1 = hashAlgo == 0 || hashAlgo == SHA1;
		ASN1EncodableVector ids = new ASN1EncodableVector();
		for (X509Certificate c : certs) {
			byte[] hash = SoftSignedData.digest(v1 ? SHA1 : hashAlgo, encoded(c));
			IssuerSerial is = withIssuerSerial ? issuerSerial(c) : null;
			ids.add(v1 ? new ESSCertID(hash, is) : new ESSCertIDv2(SoftSignedData.digestAlg(hashAlgo), hash, is));
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERSequence(ids));
		if (policies != null) {
			try {
				v.add(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(policies)));
			} catch (Exception e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad signing certificate policies");
			}
		}
		return SoftSignedData.attr(v1 ? SIGNING_CERT : SIGNING_CERT_V2, new DERSequence(v));
	}

	/** Fails if si has a signing-certificate attribute whose first certificate is not cert. */
	static void checkSigningCertificate(SignerInfo si, X509Certificate cert) throws PkiException {
		for (Attribute a : of(SoftSignedData.attributes(si.getAuthenticatedAttributes()), SIGNING_CERT,
				SIGNING_CERT_V2)) {
			ESSCertIDv2 id;
			try {
				ASN1Sequence first = ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(
						a.getAttrValues().getObjectAt(0)).getObjectAt(0)).getObjectAt(0));
				id = a.getAttrType().equals(SIGNING_CERT) ? ESSCertIDv2.from(ESSCertID.getInstance(first))
						: ESSCertIDv2.getInstance(first);
			} catch (RuntimeException e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad signing certificate attribute");
			}
			if (!hashes(id.getHashAlgorithm(), id.getCertHash(), encoded(cert))
					|| (id.getIssuerSerial() != null && !id.getIssuerSerial().getSerial().hasValue(cert
							.getSerialNumber()))) {
				throw Handles.fail(Handles.ERR_FAIL, "the signing certificate attribute names another certificate");
			}
		}
	}

	// ES-C references and ES-X-L values

	/** The certificates in si's certificate values (none for null). */
	private static List<X509Certificate> certValues(SignerInfo si) throws PkiException {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		ASN1Encodable values = si == null ? null : SoftSignedData.value(si.getUnauthenticatedAttributes(),
				ESFAttributes.certValues);
		for (ASN1Encodable e : values == null ? new DERSequence() : ASN1Sequence.getInstance(values)) {
			list.add(CertificateNatives.parse(SoftSignedData.der(e)));
		}
		return list;
	}

	/** The certificates that may issue cert: carried, added, in si's certificate values, added roots, registered. */
	private static List<X509Certificate> certPool(SoftSignedData sd, SignerInfo si) throws PkiException {
		List<X509Certificate> pool = sd.carried();
		pool.addAll(sd.certs);
		pool.addAll(certValues(si));
		pool.addAll(sd.roots);
		pool.addAll(TrustStore.copy(TrustStore.CAS));
		pool.addAll(TrustStore.copy(TrustStore.ROOTS));
		return pool;
	}

	/** The certificates above cert up to its root, as far as they are known. */
	private static List<X509Certificate> chainAbove(SoftSignedData sd, SignerInfo si, X509Certificate cert)
			throws PkiException {
		List<X509Certificate> pool = certPool(sd, si);
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		while (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
			X509Certificate issuer = null;
			for (X509Certificate c : pool) {
				if (issuer == null && !chain.contains(c) && c.getSubjectX500Principal().equals(
						cert.getIssuerX500Principal()) && CertVerifyNatives.signedBy(cert, c)) {
					issuer = c;
				}
			}
			if (issuer == null) {
				break;
			}
			chain.add(issuer);
			cert = issuer;
		}
		return chain;
	}

	/** The signer at index of the message (null: the one to be made) and its certificate. */
	private static X509Certificate signerCert(SoftSignedData sd, int index) throws PkiException {
		return sd.has(index) ? sd.certOf(sd.signer(index)) : sd.signingCert();
	}

	/** complete-certificate-references of certs, else (none given) of the CA certificates above the signer's. */
	static Attribute certificateRefs(SoftSignedData sd, int index, int hashAlgo, boolean withIssuerSerial,
			List<X509Certificate> certs) throws PkiException {
		if (certs.isEmpty()) {
			certs = chainAbove(sd, sd.has(index) ? sd.signer(index) : null, signerCert(sd, index));
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		int hash = hashAlgo > 0 ? hashAlgo : SHA256;
		for (X509Certificate c : certs) {
			v.add(new OtherCertID(SoftSignedData.digestAlg(hash), SoftSignedData.digest(hash, encoded(c)),
					withIssuerSerial ? issuerSerial(c) : null));
		}
		return SoftSignedData.attr(ESFAttributes.certificateRefs, new DERSequence(v));
	}

	/**
	 * complete-revocation-references with a reference to crl and/or ocsp (by the CRLOCSPREF_FLAG_*
	 * bits) added: to the last CrlOcspRef while it is open, else in a new one; FINISH closes it.
	 */
	static Attribute addRevocationRef(SoftSignedData sd, int index, int flag, int hashAlgo, byte[] crl, byte[] ocsp)
			throws PkiException {
		if ((flag & (USE_CRL | USE_OCSP)) == 0 || ((flag & USE_CRL) != 0 && crl == null)
				|| ((flag & USE_OCSP) != 0 && ocsp == null)) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "no CRL or OCSP response to refer to");
		}
		int hash = hashAlgo > 0 ? hashAlgo : SHA256;
		ASN1Encodable old = current(sd, index, ESFAttributes.revocationRefs);
		List<ASN1Encodable> refs = new ArrayList<ASN1Encodable>();
		for (ASN1Encodable e : old == null ? new DERSequence() : ASN1Sequence.getInstance(old)) {
			refs.add(e);
		}
		List<ASN1Encodable> crls = new ArrayList<ASN1Encodable>();
		List<ASN1Encodable> ocsps = new ArrayList<ASN1Encodable>();
		if (sd.openRefs.contains(index) && !refs.isEmpty()) {
			CrlOcspRef last = CrlOcspRef.getInstance(refs.remove(refs.size() - 1));
			crls.addAll(Arrays.asList(last.getCrlids() == null ? new CrlValidatedID[0] : last.getCrlids().getCrls()));
			ocsps.addAll(Arrays.asList(last.getOcspids() == null ? new OcspResponsesID[0] : last.getOcspids()
					.getOcspResponses()));
		}
		if ((flag & USE_CRL) != 0) {
			CertificateList list = crl(crl);
			CrlIdentifier id = null;
			if ((flag & HAS_CRLIDENTIFIER) != 0) {
				Extension number = list.getTBSCertList().getExtensions() == null ? null : list.getTBSCertList()
						.getExtensions().getExtension(Extension.cRLNumber);
				id = new CrlIdentifier(list.getIssuer(), new ASN1UTCTime(list.getThisUpdate().getDate()),
						number == null ? null : ASN1Integer.getInstance(number.getParsedValue()).getValue());
			}
			crls.add(new CrlValidatedID(otherHash(hash, SoftSignedData.der(list)), id));
		}
		if ((flag & USE_OCSP) != 0) {
			BasicOCSPResponse basic = basic(ocsp);
			OcspIdentifier id = new OcspIdentifier(basic.getTbsResponseData().getResponderID(), basic
					.getTbsResponseData().getProducedAt());
			ocsps.add((flag & HAS_OCSPRESPHASH) != 0 ? new OcspResponsesID(id, otherHash(hash, SoftSignedData
					.der(basic))) : new OcspResponsesID(id));
		}
		refs.add(new CrlOcspRef(crls.isEmpty() ? null : new CrlListID(crls.toArray(new CrlValidatedID[0])),
				ocsps.isEmpty() ? null : new OcspListID(ocsps.toArray(new OcspResponsesID[0])), null));
		if ((flag & FINISH) != 0) {
			sd.openRefs.remove(index);
		} else {
			sd.openRefs.add(index);
		}
		return SoftSignedData.attr(ESFAttributes.revocationRefs, new DERSequence(refs.toArray(new ASN1Encodable[0])));
	}

	/** certificate-values of certs, else (none given) of the CA certificates above the signer's. */
	static Attribute certificateValues(SoftSignedData sd, int index, List<X509Certificate> certs)
			throws PkiException {
		if (certs.isEmpty()) {
			certs = chainAbove(sd, sd.has(index) ? sd.signer(index) : null, signerCert(sd, index));
		}
		return SoftSignedData.attr(ESFAttributes.certValues, new DERSequence(SoftSignedData.asn1(certs).toArray(
				new ASN1Encodable[0])));
	}

	/** The CRLs (DER) and OCSP basic responses carried and added. */
	private static void addedRevocations(SoftSignedData sd, List<byte[]> crls, List<byte[]> ocsps)
			throws PkiException {
		List<ASN1Encodable> all = new ArrayList<ASN1Encodable>(SoftSignedData.crlList(sd.crls));
		if (sd.message != null && sd.message.getCRLs() != null) {
			all.addAll(Arrays.asList(sd.message.getCRLs().toArray()));
		}
		for (ASN1Encodable e : all) {
			if (e.toASN1Primitive() instanceof ASN1Sequence && !contains(crls, SoftSignedData.der(e))) {
				crls.add(SoftSignedData.der(e));
			} else if (e.toASN1Primitive() instanceof ASN1TaggedObject) {
				OtherRevocationInfoFormat f = OtherRevocationInfoFormat.getInstance((ASN1TaggedObject) e
						.toASN1Primitive(), false);
				if (f.getInfoFormat().equals(CMSObjectIdentifiers.id_ri_ocsp_response)) {
					ocsps.add(SoftSignedData.der(basic(SoftSignedData.der(f.getInfo()))));
				}
			}
		}
		for (Object[] o : sd.ocsps) {
			if (!contains(ocsps, encoded((BasicOCSPResp) o[0]))) {
				ocsps.add(encoded((BasicOCSPResp) o[0]));
			}
		}
	}

	private static boolean contains(List<byte[]> list, byte[] b) {
		for (byte[] x : list) {
			if (Arrays.equals(x, b)) {
				return true;
			}
		}
		return false;
	}

	/** revocation-values of crls and ocsps, else (none given) of the CRLs and OCSP responses carried and added. */
	static Attribute revocationValues(SoftSignedData sd, List<byte[]> crls, List<byte[]> ocsps) throws PkiException {
		if (crls.isEmpty() && ocsps.isEmpty()) {
			addedRevocations(sd, crls, ocsps);
		}
		List<CertificateList> c = new ArrayList<CertificateList>();
		for (byte[] b : crls) {
			c.add(crl(b));
		}
		List<BasicOCSPResponse> o = new ArrayList<BasicOCSPResponse>();
		for (byte[] b : ocsps) {
			o.add(basic(b));
		}
		return SoftSignedData.attr(ESFAttributes.revocationValues, new RevocationValues(c.isEmpty() ? null : c
				.toArray(new CertificateList[0]), o.isEmpty() ? null : o.toArray(new BasicOCSPResponse[0]), null));
	}

	/** Adobe's revocation information archival (signed) of crls and OCSP responses. */
	static Attribute adbeRevocation(List<byte[]> crls, List<byte[]> ocsps) throws PkiException {
		ASN1EncodableVector c = new ASN1EncodableVector();
		for (byte[] b : crls) {
			c.add(crl(b));
		}
		ASN1EncodableVector o = new ASN1EncodableVector();
		for (byte[] b : ocsps) {
			o.add(full(b));
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (c.size() > 0) {
			v.add(new DERTaggedObject(true, 0, new DERSequence(c)));
		}
		if (o.size() > 0) {
			v.add(new DERTaggedObject(true, 1, new DERSequence(o)));
		}
		return SoftSignedData.attr(ADBE_REVOCATION, new DERSequence(v));
	}

	/** An OCSP response as a RevocationInfoChoice (RFC 5940). */
	static ASN1Encodable revocationInfo(byte[] ocsp) throws PkiException {
		return new DERTaggedObject(false, 1, new OtherRevocationInfoFormat(CMSObjectIdentifiers.id_ri_ocsp_response,
				full(ocsp)));
	}

	/** The CRLs (DER) and OCSP basic responses known for si: carried, added, in its revocation values. */
	private static void revocationPool(SoftSignedData sd, SignerInfo si, List<byte[]> crls, List<byte[]> ocsps)
			throws PkiException {
		addedRevocations(sd, crls, ocsps);
		ASN1Encodable v = SoftSignedData.value(si.getUnauthenticatedAttributes(), ESFAttributes.revocationValues);
		if (v != null) {
			RevocationValues rv = RevocationValues.getInstance(v);
			for (CertificateList c : rv.getCrlVals() == null ? new CertificateList[0] : rv.getCrlVals()) {
				crls.add(SoftSignedData.der(c));
			}
			for (BasicOCSPResponse o : rv.getOcspVals() == null ? new BasicOCSPResponse[0] : rv.getOcspVals()) {
				ocsps.add(SoftSignedData.der(o));
			}
		}
	}

	/** Whether each certificate reference of si names a known certificate (by hash and serial). */
	private static boolean certRefsFound(SoftSignedData sd, SignerInfo si, List<X509Certificate> pool)
			throws PkiException {
		ASN1Encodable refs = SoftSignedData.value(si.getUnauthenticatedAttributes(), ESFAttributes.certificateRefs);
		for (ASN1Encodable e : refs == null ? new DERSequence() : ASN1Sequence.getInstance(refs)) {
			OtherCertID id = OtherCertID.getInstance(e);
			boolean found = false;
			for (X509Certificate c : pool) {
				found |= hashes(id.getAlgorithmHash(), id.getCertHash(), encoded(c))
						&& (id.getIssuerSerial() == null || id.getIssuerSerial().getSerial().hasValue(c.getSerialNumber()));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/** Whether each revocation reference of si names a known CRL or OCSP response. */
	private static boolean revocationRefsFound(SoftSignedData sd, SignerInfo si) throws PkiException {
		List<byte[]> crls = new ArrayList<byte[]>();
		List<byte[]> ocsps = new ArrayList<byte[]>();
		revocationPool(sd, si, crls, ocsps);
		ASN1Encodable refs = SoftSignedData.value(si.getUnauthenticatedAttributes(), ESFAttributes.revocationRefs);
		for (ASN1Encodable e : refs == null ? new DERSequence() : ASN1Sequence.getInstance(refs)) {
			CrlOcspRef ref = CrlOcspRef.getInstance(e);
			for (CrlValidatedID id : ref.getCrlids() == null ? new CrlValidatedID[0] : ref.getCrlids().getCrls()) {
				if (!found(id.getCrlHash(), null, crls)) {
					return false;
				}
			}
			for (OcspResponsesID id : ref.getOcspids() == null ? new OcspResponsesID[0] : ref.getOcspids()
					.getOcspResponses()) {
				if (!found(id.getOcspRepHash(), id.getOcspIdentifier(), ocsps)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Whether one of items has this hash, or (no hash) is the OCSP response of this responder and time. */
	private static boolean found(OtherHash hash, OcspIdentifier id, List<byte[]> items) throws PkiException {
		for (byte[] b : items) {
			if (hash != null ? hashes(hash.getHashAlgorithm(), hash.getHashValue(), b) : BasicOCSPResponse
					.getInstance(b).getTbsResponseData().getResponderID().equals(id.getOcspResponderID())
					&& BasicOCSPResponse.getInstance(b).getTbsResponseData().getProducedAt().equals(id.getProducedAt())) {
				return true;
			}
		}
		return false;
	}

	/** Whether each CRL and OCSP response in si's revocation values is signed by a known certificate. */
	private static boolean revocationValuesSigned(SoftSignedData sd, SignerInfo si) throws PkiException {
		RevocationValues rv = RevocationValues.getInstance(SoftSignedData.value(si.getUnauthenticatedAttributes(),
				ESFAttributes.revocationValues));
		List<X509Certificate> pool = certPool(sd, si);
		for (CertificateList c : rv.getCrlVals() == null ? new CertificateList[0] : rv.getCrlVals()) {
			byte[] der = SoftSignedData.der(c);
			X509CRL crl = CertVerifyNatives.crl(der, 0, der.length);
			boolean ok = false;
			for (X509Certificate issuer : pool) {
				try {
					crl.verify(issuer.getPublicKey(), Algorithms.BC);
					ok = true;
				} catch (Exception e) {
					// not its issuer
				}
			}
			if (!ok) {
				return false;
			}
		}
		for (BasicOCSPResponse o : rv.getOcspVals() == null ? new BasicOCSPResponse[0] : rv.getOcspVals()) {
			BasicOCSPResp resp = new BasicOCSPResp(o);
			List<X509Certificate> signers = new ArrayList<X509Certificate>(pool);
			for (X509CertificateHolder h : resp.getCerts()) {
				signers.add(CertificateNatives.parse(SoftSignedData.der(h.toASN1Structure())));
			}
			boolean ok = false;
			for (X509Certificate c : signers) {
				ok |= signedBy(resp, c);
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** Whether c's key verifies an OCSP response's signature. */
	static boolean signedBy(BasicOCSPResp resp, X509Certificate c) {
		try {
			return resp.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Algorithms.BC).build(c));
		} catch (Exception e) {
			return false;
		}
	}

	// Time stamps

	/** An attribute's DER type and DER values, without the SEQUENCE around them (TS 101 733 6.3.5 note 2). */
	private static void writeAttribute(ByteArrayOutputStream out, Attribute a) throws PkiException {
		write(out, SoftSignedData.der(a.getAttrType()));
		write(out, SoftSignedData.der(a.getAttrValues()));
	}

	/**
	 * What an ES-C time stamp is over: the signature value and its time stamps (if signature),
	 * then the complete certificate and revocation references.
	 */
	static byte[] escData(SignerInfo si, boolean signature) throws PkiException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Attribute> list = unsigned(si);
		if (signature) {
			write(out, si.getEncryptedDigest().getOctets());
			for (Attribute a : of(list, SoftSignedData.SIGNATURE_TIME_STAMP)) {
				writeAttribute(out, a);
			}
		}
		List<Attribute> certRefs = of(list, ESFAttributes.certificateRefs);
		List<Attribute> revRefs = of(list, ESFAttributes.revocationRefs);
		if (certRefs.isEmpty() || revRefs.isEmpty()) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the signer has no complete certificate and revocation references");
		}
		writeAttribute(out, certRefs.get(0));
		writeAttribute(out, revRefs.get(0));
		return out.toByteArray();
	}

	/** si with a time stamp of a type from the TSA at url over data, hashed by hashAlgo (0: si's digest). */
	static SignerInfo stamp(SignerInfo si, ASN1ObjectIdentifier type, int hashAlgo, String url, byte[] data)
			throws PkiException {
		return SoftSignedData.addUnsigned(si, SoftSignedData.timeStamp(type, url, hashFor(hashAlgo, si), data));
	}

	/** The token of the n-th time stamp of a type of si, checked to be over data. */
	static TimeStampToken stamped(SignerInfo si, ASN1ObjectIdentifier type, int n, byte[] data) throws PkiException {
		TimeStampToken token = SoftSignedData.token(nth(si, type, n));
		SignedDataNatives.checkImprint(token, data, null);
		return token;
	}

	/** The content of the message: its own, else tbs, else the one kept. */
	private static byte[] content(SoftSignedData sd, byte[] tbs) throws PkiException {
		ASN1Encodable e = sd.message.getEncapContentInfo().getContent();
		byte[] c = e != null ? ASN1OctetString.getInstance(e).getOctets() : tbs != null ? tbs : sd.content;
		if (c == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no content: the signed data is detached");
		}
		return c;
	}

	/**
	 * What an archive-time-stamp-v2 is over (TS 101 733 Annex K): the encapContentInfo, the
	 * content if detached, the certificates and crls fields, the signer's fields but its unsigned
	 * attributes, and its first before unsigned attributes as an unsignedAttrs field.
	 */
	static byte[] archiveV2Data(SoftSignedData sd, SignerInfo si, byte[] tbs, int before) throws PkiException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, dl(sd.message.getEncapContentInfo()));
		if (sd.message.getEncapContentInfo().getContent() == null) {
			write(out, content(sd, tbs));
		}
		for (ASN1Encodable e : ASN1Sequence.getInstance(sd.message.toASN1Primitive())) {
			if (e.toASN1Primitive() instanceof ASN1TaggedObject) {
				write(out, dl(e));
			}
		}
		for (byte[] b : signerFields(si)) {
			write(out, b);
		}
		if (before > 0) {
			write(out, dl(new DLTaggedObject(false, 1, new DLSet(unsigned(si).subList(0, before).toArray(
					new ASN1Encodable[0])))));
		}
		return out.toByteArray();
	}

	/** The encodings of si's fields version, sid, digestAlgorithm, signedAttrs, signatureAlgorithm, signature. */
	private static List<byte[]> signerFields(SignerInfo si) throws PkiException {
		List<byte[]> list = new ArrayList<byte[]>();
		for (ASN1Encodable e : ASN1Sequence.getInstance(si.toASN1Primitive())) {
			ASN1Primitive p = e.toASN1Primitive();
			if (!(p instanceof ASN1TaggedObject) || ((ASN1TaggedObject) p).getTagNo() != 1) {
				list.add(dl(p));
			}
		}
		return list;
	}

	/** Where the n-th archive-time-stamp-v2 of si is among its unsigned attributes. */
	static int positionV2(SignerInfo si, int n) throws PkiException {
		List<Attribute> list = unsigned(si);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getAttrType().equals(ESFAttributes.archiveTimestampV2) && n-- == 0) {
				return i;
			}
		}
		throw Handles.fail(Handles.ERR_NOT_FOUND, "no archive time stamp v2 number " + n);
	}

	// Archive time stamp v3 and its hash index

	/** The DER of each element of a set (none for null). */
	private static List<byte[]> items(ASN1Set set) throws PkiException {
		List<byte[]> list = new ArrayList<byte[]>();
		for (ASN1Encodable e : set == null ? new DLSet() : set) {
			list.add(SoftSignedData.der(e));
		}
		return list;
	}

	private static DERSequence hashes(int hashAlgo, List<byte[]> items) throws PkiException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (byte[] b : items) {
			v.add(new DEROctetString(SoftSignedData.digest(hashAlgo, b)));
		}
		return new DERSequence(v);
	}

	/**
	 * What a hash index hashes of unsigned attributes: each attribute's DER (ATSHashIndex), or
	 * for each value its type's DER and the value's DER (ATSHashIndexV3).
	 */
	static List<byte[]> attributeItems(List<Attribute> attrs, boolean v3) throws PkiException {
		List<byte[]> list = new ArrayList<byte[]>();
		for (Attribute a : attrs) {
			if (!v3) {
				list.add(SoftSignedData.der(a));
				continue;
			}
			for (ASN1Encodable value : a.getAttrValues()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				write(out, SoftSignedData.der(a.getAttrType()));
				write(out, SoftSignedData.der(value));
				list.add(out.toByteArray());
			}
		}
		return list;
	}

	/** The ATSHashIndex (v3: ATSHashIndexV3) attribute of si in the message, by hashAlgo. */
	static Attribute hashIndex(SoftSignedData sd, SignerInfo si, int hashAlgo, boolean v3) throws PkiException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (hashAlgo != SHA256) {
			v.add(SoftSignedData.digestAlg(hashAlgo));
		}
		v.add(hashes(hashAlgo, items(sd.message.getCertificates())));
		v.add(hashes(hashAlgo, items(sd.message.getCRLs())));
		v.add(hashes(hashAlgo, attributeItems(unsigned(si), v3)));
		return SoftSignedData.attr(v3 ? ATS_HASH_INDEX_V3 : ATS_HASH_INDEX, new DERSequence(v));
	}

	/** The hash algorithm of a hash index attribute. */
	private static int indexHash(Attribute index) throws PkiException {
		ASN1Sequence s = ASN1Sequence.getInstance(index.getAttrValues().getObjectAt(0));
		return s.size() == 4 ? SoftSignedData.hashOf(AlgorithmIdentifier.getInstance(s.getObjectAt(0))) : SHA256;
	}

	/** Whether every hash in a hash index is of a certificate, revocation entry or unsigned attribute si has now. */
	static boolean indexMatches(SoftSignedData sd, SignerInfo si, Attribute index) throws PkiException {
		ASN1Sequence s = ASN1Sequence.getInstance(index.getAttrValues().getObjectAt(0));
		ASN1Sequence now = ASN1Sequence.getInstance(hashIndex(sd, si, indexHash(index), index.getAttrType().equals(
				ATS_HASH_INDEX_V3)).getAttrValues().getObjectAt(0));
		for (int i = 1; i <= 3; i++) {
			List<ASN1Encodable> present = Arrays.asList(ASN1Sequence.getInstance(now.getObjectAt(now.size() - i))
					.toArray());
			for (ASN1Encodable h : ASN1Sequence.getInstance(s.getObjectAt(s.size() - i))) {
				if (!present.contains(h)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * What an archive-time-stamp-v3 is over (EN 319 122-1 5.5.3): the content type, the content's
	 * hash, the signer's fields but its unsigned attributes, the hash index value.
	 */
	static byte[] archiveV3Data(SoftSignedData sd, SignerInfo si, byte[] contentHash, Attribute index)
			throws PkiException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, SoftSignedData.der(sd.message.getEncapContentInfo().getContentType()));
		write(out, contentHash);
		for (byte[] b : signerFields(si)) {
			write(out, b);
		}
		write(out, SoftSignedData.der(index.getAttrValues().getObjectAt(0)));
		return out.toByteArray();
	}

	/**
	 * Adds an archive-time-stamp-v3 to signer index from the TSA at url over the content's hash
	 * (contentHash, else of the content or tbs) with the hash index attached to it (else a new
	 * ATSHashIndexV3) in its token; hashAlgo 0 takes the attached index's algorithm.
	 */
	static void addArchiveV3(SoftSignedData sd, int index, int hashAlgo, byte[] tbs, byte[] contentHash, String url)
			throws PkiException {
		SignerInfo si = sd.signer(index);
		Attribute hashIndex = sd.atsIndexes.get(index);
		int hash = hashAlgo > 0 ? hashAlgo : hashIndex != null ? indexHash(hashIndex) : hashFor(0, si);
		if (hashIndex == null) {
			hashIndex = hashIndex(sd, si, hash, true);
		} else if (indexHash(hashIndex) != hash) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "the ATS hash index is made with another hash algorithm");
		}
		byte[] ch = contentHash != null ? contentHash : SoftSignedData.digest(hash, content(sd, tbs));
		byte[] data = archiveV3Data(sd, si, ch, hashIndex);
		TimeStampToken token = TimeStampNatives.stamp(url, hash, SoftSignedData.digest(hash, data));
		ContentInfo ci = token.toCMSSignedData().toASN1Structure();
		SignedData tsd = SignedData.getInstance(ci.getContent());
		SignerInfo tsi = SoftSignedData.addUnsigned(SignerInfo.getInstance(tsd.getSignerInfos().getObjectAt(0)),
				hashIndex);
		tsd = new SignedData(tsd.getDigestAlgorithms(), tsd.getEncapContentInfo(), tsd.getCertificates(), tsd
				.getCRLs(), new DLSet(tsi));
		sd.setSigner(index, SoftSignedData.addUnsigned(si, SoftSignedData.attr(ARCHIVE_V3, new ContentInfo(ci
				.getContentType(), tsd))));
		sd.atsIndexes.remove(index);
	}

	/** The hash index in the token of an archive-time-stamp-v3 value. */
	private static Attribute indexOf(ASN1Encodable ats) throws PkiException {
		SignedData tsd = SignedData.getInstance(ContentInfo.getInstance(ats).getContent());
		List<Attribute> found = of(unsigned(SignerInfo.getInstance(tsd.getSignerInfos().getObjectAt(0))),
				ATS_HASH_INDEX_V3, ATS_HASH_INDEX);
		if (found.isEmpty()) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "the archive time stamp has no ATS hash index");
		}
		return found.get(0);
	}

	/** The hash algorithm of the n-th archive-time-stamp-v3 of si. */
	static int archiveV3Hash(SignerInfo si, int n) throws PkiException {
		return SoftSignedData.hashOf(SoftSignedData.token(nth(si, ARCHIVE_V3, n)).getTimeStampInfo()
				.getHashAlgorithm());
	}

	/**
	 * The token of the n-th archive-time-stamp-v3 of signer index if it is over the message (the
	 * content's hash contentHash, else of the content or tbs) and its hash index matches it.
	 */
	static TimeStampToken checkArchiveV3(SoftSignedData sd, int index, int n, byte[] tbs, byte[] contentHash)
			throws PkiException {
		SignerInfo si = sd.signer(index);
		ASN1Encodable ats = nth(si, ARCHIVE_V3, n);
		TimeStampToken token = SoftSignedData.token(ats);
		int hash = SoftSignedData.hashOf(token.getTimeStampInfo().getHashAlgorithm());
		Attribute hashIndex = indexOf(ats);
		byte[] ch = contentHash != null ? contentHash : SoftSignedData.digest(hash, content(sd, tbs));
		SignedDataNatives.checkImprint(token, archiveV3Data(sd, si, ch, hashIndex), null);
		if (!indexMatches(sd, si, hashIndex)) {
			throw Handles.fail(Handles.ERR_FAIL, "the ATS hash index does not match the signed data");
		}
		return token;
	}

	/**
	 * The ATS hash index of signer index and where it is: { attribute, archive time stamp v3
	 * number (-1: attached for the next one) }.
	 */
	private static Object[] atsIndex(SoftSignedData sd, int index) throws PkiException {
		SignerInfo si = sd.signer(index);
		if (sd.atsIndexes.containsKey(index)) {
			return new Object[] { sd.atsIndexes.get(index), -1 };
		}
		int n = of(unsigned(si), ARCHIVE_V3).size() - 1;
		return new Object[] { indexOf(nth(si, ARCHIVE_V3, n)), n };
	}

	/** The ATS hash index of signer index in hex (its DER). */
	static String atsIndexText(SoftSignedData sd, int index) throws PkiException {
		Attribute a = (Attribute) atsIndex(sd, index)[0];
		return Hex.toHexString(SoftSignedData.der(a.getAttrValues().getObjectAt(0))).toUpperCase(Locale.ROOT);
	}

	/** The pieces of an attribute (DER) that an ATSHashIndexV3 hashes. */
	static byte[][] pieces(byte[] attribute) throws PkiException {
		try {
			return attributeItems(Arrays.asList(Attribute.getInstance(ASN1Primitive.fromByteArray(attribute))), true)
					.toArray(new byte[0][]);
		} catch (PkiException e) {
			throw e;
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad attribute");
		}
	}

	// Integer attributes

	/** A CAdES integer attribute (SignedData's id) of signer index of the message, null for another id. */
	static Integer integer(SoftSignedData sd, int index, int id) throws PkiException {
		SignerInfo si = sd.signer(index);
		List<Attribute> u = unsigned(si);
		List<Attribute> signed = SoftSignedData.attributes(si.getAuthenticatedAttributes());
		ASN1ObjectIdentifier[] checked = { ESFAttributes.certificateRefs, ESFAttributes.revocationRefs,
				ESFAttributes.certValues, ESFAttributes.revocationValues };
		if (id >= 47 && id <= 50 && of(u, checked[id - 47]).isEmpty()) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the signer has no attribute " + checked[id - 47]);
		}
		switch (id) {
		case 9:
			return hasSigningCertificate(signed) ? 1 : 0;
		case 10:
			List<Attribute> v2 = of(signed, SIGNING_CERT_V2);
			return v2.isEmpty() ? 0 : SoftSignedData.hashOf(ESSCertIDv2.getInstance(ASN1Sequence.getInstance(
					ASN1Sequence.getInstance(v2.get(0).getAttrValues().getObjectAt(0)).getObjectAt(0)).getObjectAt(0))
					.getHashAlgorithm());
		case 39:
			return of(u, ESFAttributes.certificateRefs).isEmpty() ? 0 : 1;
		case 51:
			return of(u, ESFAttributes.revocationRefs).isEmpty() ? 0 : 1;
		case 52:
			return of(u, ESFAttributes.certValues).isEmpty() ? 0 : 1;
		case 53:
			return of(u, ESFAttributes.revocationValues).isEmpty() ? 0 : 1;
		case 47:
			return certRefsFound(sd, si, certPool(sd, si)) ? 1 : 0;
		case 48:
			return revocationRefsFound(sd, si) ? 1 : 0;
		case 49:
			List<X509Certificate> values = certValues(si);
			values.addAll(sd.carried());
			return certRefsFound(sd, si, values) ? 1 : 0;
		case 50:
			return revocationValuesSigned(sd, si) && revocationRefsFound(sd, si) ? 1 : 0;
		case 61:
			return of(u, ESFAttributes.escTimeStamp).size();
		case 62:
			return of(u, ESFAttributes.certCRLTimestamp).size();
		case 63:
			return of(u, ESFAttributes.archiveTimestampV2).size();
		case 66:
			return of(u, ARCHIVE_V3).size();
		case 67:
			return indexMatches(sd, si, (Attribute) atsIndex(sd, index)[0]) ? 1 : 0;
		case 74:
			return (Integer) atsIndex(sd, index)[1];
		case 75:
			return ((Attribute) atsIndex(sd, index)[0]).getAttrType().equals(ATS_HASH_INDEX_V3) ? 1 : 0;
		case 68:
			return of(signed, ADBE_REVOCATION).isEmpty() ? 0 : 1;
		case 69:
			List<Attribute> adbe = of(signed, ADBE_REVOCATION);
			if (adbe.isEmpty()) {
				throw Handles.fail(Handles.ERR_NOT_FOUND, "the signer has no Adobe revocation information");
			}
			for (ASN1Encodable e : ASN1Sequence.getInstance(adbe.get(0).getAttrValues().getObjectAt(0))) {
				if (ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(e).getExplicitBaseObject()).size() > 0) {
					return 0;
				}
			}
			return 1;
		default:
			return null;
		}
	}
}
