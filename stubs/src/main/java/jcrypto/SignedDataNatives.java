/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.SignedData
 * (CMS / PKCS #7 signed data) on the SoftSignedData object a handle holds; the CAdES long-term
 * attributes (signing certificate, ES-C references, ES-X-L values, ES-X and archive time stamps)
 * through CadesAttributes.
 */
package jcrypto;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.ISignHash;
import net.belrerix.pki.ISignedDataGetSignCert;
import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.ESFAttributes;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TimeStampToken;

public final class SignedDataNatives {
	private SignedDataNatives() {
	}

	private static SoftSignedData sd(long hSignedData) throws PkiException {
		return SoftSignedData.of(hSignedData);
	}

	private static String utf8(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	private static X509Certificate certOrNull(long hCert) throws PkiException {
		return hCert == 0 ? null : CertificateNatives.cert(hCert);
	}

	public static long newSignedData(boolean sign) {
		return Handles.put(new SoftSignedData(sign));
	}

	public static long newSignedDataVerifyHandle() {
		return Handles.put(new SoftSignedData(false));
	}

	public static void freeSignedData(long hSignedData) {
		Handles.free(hSignedData, SoftSignedData.class);
	}

	// The signer: certificate, device, callbacks

	/** The signing certificate; a password verifies the user password of the device of its key pair. */
	public static void setSignCertificate(long hSignedData, long hCert, byte[] pwd) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		X509Certificate cert = CertificateNatives.cert(hCert);
		if (pwd != null) {
			sd.login(cert, pwd);
		}
		sd.signCert = cert;
	}

	/** The certificate of signer index of the message, else the signing certificate; 0 for none. */
	public static long getSignCertificate(long hSignedData, int index) {
		try {
			SoftSignedData sd = sd(hSignedData);
			X509Certificate cert = sd.has(index) ? sd.certOf(sd.signer(index)) : sd.signingCert();
			return CertificateNatives.handleOf(cert);
		} catch (PkiException e) {
			return 0;
		}
	}

	public static void setDevice(long hSignedData, long hDevice) throws PkiException {
		sd(hSignedData).device = SoftDevice.getHandle(hDevice);
	}

	public static void setSignCallback(long hSignedData, ISignHash signHashObj) throws PkiException {
		sd(hSignedData).signHash = signHashObj;
	}

	public static void setGetSignCertCallback(long hSignedData, ISignedDataGetSignCert getSignCertObj)
			throws PkiException {
		sd(hSignedData).getSignCert = getSignCertObj;
	}

	/** Applies Configure's include-cert option and sign algorithm for the signing certificate's key type. */
	public static void applySignConfig(long hSignedData) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		sd.setOption(SoftSignedData.INCLUDE_CERT_OPTION, -1, ConfigureNatives.getSignedDataIncludeCertOption());
		if (sd.signCert == null) {
			return;
		}
		String[] types = { "", "RSA", "", "", "DSA", "ECC", "SM2" };
		String name = "SignAlgorithm." + types[SoftSignedData.kindOf(sd.signCert.getPublicKey())] + "=";
		for (String line : utf8(ConfigureNatives.getConfigureByteArray()).split("\n")) {
			if (line.startsWith(name)) {
				sd.setOption(SoftSignedData.SIGN_ALGO, -1, Integer.parseInt(line.substring(name.length())));
			}
		}
	}

	// Integer and string attributes

	public static void setIntegerAttribute(long hSignedData, int attrId, int index, int value) throws PkiException {
		if (!SoftSignedData.SETTINGS.contains(attrId)) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "integer attribute " + attrId + " cannot be set");
		}
		sd(hSignedData).setOption(attrId, index, value);
	}

	public static int getIntegerAttribute(long hSignedData, int attrId, int index) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		switch (attrId) {
		case SoftSignedData.SIGNER_COUNT:
			return sd.signers().size();
		case SoftSignedData.DETACHED:
			return sd.message == null ? sd.option(attrId, -1, 0) : sd.message.getEncapContentInfo().getContent() == null
					? 1 : 0;
		case SoftSignedData.HAS_CONTENT_INFO:
			return sd.message == null ? sd.option(attrId, -1, 1) : sd.wrapped ? 1 : 0;
		case SoftSignedData.INCLUDE_CERT_OPTION:
			return sd.option(attrId, -1, 2);
		case SoftSignedData.VERIFY_LEVEL:
			return sd.option(attrId, -1, 1);
		case 43:
		case 44:
		case 45:
			return sd.certCheck(index, attrId);
		default:
			break;
		}
		if (!sd.has(index)) {
			if (attrId == SoftSignedData.HASH_ALGO) {
				int algo = sd.option(SoftSignedData.SIGN_ALGO, index, 0);
				return algo > 0 ? SignatureNatives.HASHES[algo] : 0;
			}
			if (attrId == SoftSignedData.SIGNEDATTRS_COUNT || attrId == SoftSignedData.UNSIGNEDATTRS_COUNT) {
				Map<Integer, List<Attribute>> map = attrId == SoftSignedData.SIGNEDATTRS_COUNT ? sd.signedToAdd
						: sd.unsignedToAdd;
				return map.containsKey(index) ? map.get(index).size() : 0;
			}
			if (SoftSignedData.SETTINGS.contains(attrId)) {
				return sd.option(attrId, index, attrId == SoftSignedData.USE_SIGNINGTIME ? 1 : 0);
			}
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no signer " + index);
		}
		SignerInfo si = sd.signer(index);
		switch (attrId) {
		case SoftSignedData.SIGN_ALGO:
			return SoftSignedData.algoOf(SoftSignedData.hashOf(si.getDigestAlgorithm()), si.getDigestEncryptionAlgorithm());
		case SoftSignedData.HASH_ALGO:
			return SoftSignedData.hashOf(si.getDigestAlgorithm());
		case SoftSignedData.USE_SIGNINGTIME:
			return SoftSignedData.value(si.getAuthenticatedAttributes(), CMSAttributes.signingTime) != null ? 1 : 0;
		case SoftSignedData.USE_KEYID:
			return si.getSID().isTagged() ? 1 : 0;
		case SoftSignedData.HAS_TSATIME:
			return signatureToken(si) != null ? 1 : 0;
		case SoftSignedData.HAS_CONTENT_TIMESTAMP:
			return SoftSignedData.value(si.getAuthenticatedAttributes(), SoftSignedData.CONTENT_TIME_STAMP) != null ? 1
					: 0;
		case SoftSignedData.TIMESTAMP_HASH_ALGO:
			return SoftSignedData.hashOf(token(si).getTimeStampInfo().getHashAlgorithm());
		case SoftSignedData.COUNTERSIGNATURE_COUNT:
			return SoftSignedData.countersigners(si).size();
		case SoftSignedData.SIGNEDATTRS_COUNT:
			return SoftSignedData.attributes(si.getAuthenticatedAttributes()).size();
		case SoftSignedData.UNSIGNEDATTRS_COUNT:
			return SoftSignedData.attributes(si.getUnauthenticatedAttributes()).size();
		default:
			Integer cades = CadesAttributes.integer(sd, index, attrId);
			if (cades != null) {
				return cades;
			}
			if (SoftSignedData.SETTINGS.contains(attrId)) {
				return sd.option(attrId, index, 0);
			}
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported integer attribute " + attrId);
		}
	}

	/** The signature time stamp token of a signer, null for none. */
	private static TimeStampToken signatureToken(SignerInfo si) throws PkiException {
		ASN1Encodable v = SoftSignedData.value(si.getUnauthenticatedAttributes(), SoftSignedData.SIGNATURE_TIME_STAMP);
		return v == null ? null : SoftSignedData.token(v);
	}

	private static TimeStampToken token(SignerInfo si) throws PkiException {
		TimeStampToken token = signatureToken(si);
		if (token == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the signer has no signature time stamp");
		}
		return token;
	}

	/** The token's time, serial number (hex) or policy as TimeStamp gives them. */
	private static byte[] tokenField(TimeStampToken token, int attrId) throws PkiException {
		long h = TimeStampNatives.handleOf(token, null);
		try {
			return attrId == SoftSignedData.TSATIME ? TimeStampNatives.getTime(h)
					: attrId == SoftSignedData.TIMESTAMP_SERIAL_NUMBER ? TimeStampNatives.getSN(h) : TimeStampNatives
							.getPolicy(h);
		} finally {
			TimeStampNatives.freeTimeStamp(h);
		}
	}

	public static byte[] getStringAttribute(long hSignedData, int attrId, int index) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		if (attrId == SoftSignedData.CONTENT_OID) {
			return (sd.message != null ? sd.message.getEncapContentInfo().getContentType() : sd.contentType()).getId()
					.getBytes(StandardCharsets.US_ASCII);
		} else if (attrId == 46) {
			return sd.revocationTime(index);
		} else if (attrId == 65) {
			return CadesAttributes.atsIndexText(sd, index).getBytes(StandardCharsets.US_ASCII);
		}
		ASN1ObjectIdentifier type = SignedAttributes.type(attrId);
		if (sd.has(index)) {
			SignerInfo si = sd.signer(index);
			if (attrId == SoftSignedData.SIGNINGTIME) {
				ASN1Encodable t = SoftSignedData.value(si.getAuthenticatedAttributes(), CMSAttributes.signingTime);
				if (t == null) {
					throw Handles.fail(Handles.ERR_NOT_FOUND, "the signer has no signing time");
				}
				return CertificateNatives.time(Time.getInstance(t).getDate()).getBytes(StandardCharsets.US_ASCII);
			} else if (attrId == SoftSignedData.TSATIME || attrId == SoftSignedData.TIMESTAMP_SERIAL_NUMBER
					|| attrId == SoftSignedData.TIMESTAMP_POLICY) {
				return tokenField(token(si), attrId);
			} else if (type != null) {
				ASN1Encodable v = SoftSignedData.value(si.getAuthenticatedAttributes(), type);
				if (v == null) {
					throw Handles.fail(Handles.ERR_NOT_FOUND, "the signer has no attribute " + type);
				}
				return SignedAttributes.read(attrId, v).getBytes(StandardCharsets.UTF_8);
			}
		}
		String text = sd.text(attrId, index);
		if (text == null) {
			throw Handles.fail(type != null || attrId == 70 ? Handles.ERR_NOT_FOUND : Handles.ERR_UNSUPPORTED,
					"no string attribute " + attrId + " of signer " + index);
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** The content OID, a text attribute of the signer made at index (SignedAttributes), the OCSP certificate info. */
	public static void setStringAttribute(long hSignedData, int attrId, int index, byte[] value) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		String text = utf8(value);
		if (attrId == SoftSignedData.CONTENT_OID) {
			if (ASN1ObjectIdentifier.tryFromID(text) == null) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad content OID " + text);
			}
			index = -1;
		} else if (SignedAttributes.type(attrId) != null) {
			SignedAttributes.make(attrId, text, sd.contentType());
		} else if (attrId != 70) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "string attribute " + attrId + " cannot be set");
		}
		sd.setText(attrId, index, text);
	}

	// Signing

	public static byte[] sign(long hSignedData, byte[] tbs, int offset, int length) throws PkiException {
		return sd(hSignedData).sign(tbs, offset, length, null);
	}

	public static byte[] signWithTimeStamp(long hSignedData, byte[] tbs, int offset, int length, byte[] tsaName)
			throws PkiException {
		return sd(hSignedData).sign(tbs, offset, length, utf8(tsaName));
	}

	public static byte[] signInit(long hSignedData) throws PkiException {
		return sd(hSignedData).signInit();
	}

	public static byte[] signUpdate(long hSignedData, byte[] tbs, int offset, int length) throws PkiException {
		return sd(hSignedData).signUpdate(tbs, offset, length);
	}

	public static byte[] signFinal(long hSignedData) throws PkiException {
		return sd(hSignedData).signFinal(null);
	}

	public static byte[] signWithTimeStampFinal(long hSignedData, byte[] tsaName) throws PkiException {
		return sd(hSignedData).signFinal(utf8(tsaName));
	}

	public static byte[] coSign(long hSignedData) throws PkiException {
		return sd(hSignedData).coSign();
	}

	public static byte[] countersign(long hSignedData, int index, int algo, long hCert, byte[] pwd)
			throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		return sd.countersign(index, algo, certOrNull(hCert), pwd);
	}

	public static byte[] encode(long hSignedData) throws PkiException {
		return sd(hSignedData).encode();
	}

	// Verifying

	public static byte[] verify(long hSignedData, byte[] signature, int offset, int length) throws PkiException {
		return sd(hSignedData).verify(signature, offset, length);
	}

	public static void verifyInit(long hSignedData) throws PkiException {
		sd(hSignedData).verifyInit();
	}

	public static byte[] verifyUpdate(long hSignedData, byte[] signature, int offset, int length) throws PkiException {
		return sd(hSignedData).verifyUpdate(signature, offset, length);
	}

	public static void verifyFinal(long hSignedData) throws PkiException {
		sd(hSignedData).verifyFinal();
	}

	/** Whether a detached message verifies against tbs; false (the last error set) if it does not. */
	public static boolean detachedVerify(long hSignedData, byte[] tbs, int offset, int length, byte[] signature)
			throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		try {
			sd.detachedVerify(tbs, offset, length, signature);
			return true;
		} catch (PkiException e) {
			return false;
		}
	}

	public static void detachedVerifyInit(long hSignedData, byte[] signature, int offset, int length)
			throws PkiException {
		sd(hSignedData).detachedVerifyInit(signature, offset, length);
	}

	public static void detachedVerifyUpdate(long hSignedData, byte[] tbs, int offset, int length) throws PkiException {
		sd(hSignedData).detachedVerifyUpdate(tbs, offset, length);
	}

	public static void detachedVerifyFinal(long hSignedData) throws PkiException {
		sd(hSignedData).detachedVerifyFinal();
	}

	/** Whether signer index verifies for content of this hash (by its digest algorithm); false if not. */
	public static boolean detachedVerifyHash(long hSignedData, int index, byte[] hashValue) {
		try {
			SoftSignedData sd = sd(hSignedData);
			sd.check(sd.signer(index), hashValue, null, sd.message.getEncapContentInfo().getContentType(), null);
			return true;
		} catch (PkiException e) {
			return false;
		}
	}

	/** Checks the signers' certificates as the verify level asks (SoftSignedData.postCheck). */
	public static void verifyPostCheck(long hSignedData) throws PkiException {
		sd(hSignedData).postCheck();
	}

	/** A new CertVerify handle of the post-check of signer index, 0 if there was none. */
	public static long getCertVerifyObject(long hSignedData, int index) throws PkiException {
		CertVerifyNatives.Context ctx = sd(hSignedData).certChecks.get(index);
		if (ctx == null) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no certificate check of signer " + index);
			return 0;
		}
		return Handles.put(ctx);
	}

	public static boolean isSign(byte[] data, int offset, int length) {
		try {
			SoftSignedData.checkRange(data, offset, length);
			new SoftSignedData(false).decode(data, offset, length);
			return true;
		} catch (PkiException e) {
			return false;
		}
	}

	public static boolean isDetachedSign(byte[] data, int offset, int length) {
		try {
			SoftSignedData.checkRange(data, offset, length);
			SoftSignedData sd = new SoftSignedData(false);
			sd.decode(data, offset, length);
			return sd.content == null;
		} catch (PkiException e) {
			return false;
		}
	}

	// Signed and unsigned attributes

	private static Attribute attribute(byte[] type, byte[] value) throws PkiException {
		ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.tryFromID(utf8(type));
		try {
			if (oid != null) {
				return SoftSignedData.attr(oid, ASN1Primitive.fromByteArray(value));
			}
		} catch (Exception e) {
			// refused below
		}
		throw Handles.fail(Handles.ERR_BAD_DATA, "bad attribute type or value");
	}

	private static void add(Map<Integer, List<Attribute>> map, int index, Attribute a) {
		if (!map.containsKey(index)) {
			map.put(index, new ArrayList<Attribute>());
		}
		map.get(index).add(a);
	}

	/** A signed attribute (type an OID, value one DER value) for the signer made at index. */
	public static void addSignedAttribute(long hSignedData, int index, byte[] type, byte[] value) throws PkiException {
		add(sd(hSignedData).signedToAdd, index, attribute(type, value));
	}

	/** An unsigned attribute for signer index of the message, or for the signer made at index. */
	public static void addUnsignedAttribute(long hSignedData, int index, byte[] type, byte[] value)
			throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		Attribute a = attribute(type, value);
		if (sd.has(index)) {
			sd.setSigner(index, SoftSignedData.addUnsigned(sd.signer(index), a));
		} else {
			add(sd.unsignedToAdd, index, a);
		}
	}

	/** Removes the unsigned attributes of a type from signer index. */
	public static void deleteUnsignedAttribute(long hSignedData, int index, byte[] attrType) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		SignerInfo si = sd.signer(index);
		List<Attribute> kept = new ArrayList<Attribute>();
		for (Attribute a : SoftSignedData.attributes(si.getUnauthenticatedAttributes())) {
			if (!a.getAttrType().getId().equals(utf8(attrType))) {
				kept.add(a);
			}
		}
		if (kept.size() == SoftSignedData.attributes(si.getUnauthenticatedAttributes()).size()) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no unsigned attribute " + utf8(attrType));
		}
		sd.setSigner(index, SoftSignedData.withUnsigned(si, kept));
	}

	private static Attribute attribute(long hSignedData, int index, int attrIndex, boolean signed)
			throws PkiException {
		SignerInfo si = sd(hSignedData).signer(index);
		List<Attribute> list = SoftSignedData.attributes(signed ? si.getAuthenticatedAttributes() : si
				.getUnauthenticatedAttributes());
		if (attrIndex < 0 || attrIndex >= list.size()) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no attribute " + attrIndex + " of signer " + index);
		}
		return list.get(attrIndex);
	}

	/** The DER of an attribute's values, one after another. */
	private static byte[] values(Attribute a) throws PkiException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (ASN1Encodable v : a.getAttrValues()) {
			byte[] der = SoftSignedData.der(v);
			out.write(der, 0, der.length);
		}
		return out.toByteArray();
	}

	public static String getSignedAttributeType(long hSignedData, int index, int attrIndex) throws PkiException {
		return attribute(hSignedData, index, attrIndex, true).getAttrType().getId();
	}

	public static byte[] getSignedAttributeValue(long hSignedData, int index, int attrIndex) throws PkiException {
		return values(attribute(hSignedData, index, attrIndex, true));
	}

	public static String getUnsignedAttributeType(long hSignedData, int index, int attrIndex) throws PkiException {
		return attribute(hSignedData, index, attrIndex, false).getAttrType().getId();
	}

	public static byte[] getUnsignedAttributeValue(long hSignedData, int index, int attrIndex) throws PkiException {
		return values(attribute(hSignedData, index, attrIndex, false));
	}

	public static byte[] getUnsignedAttributeEncode(long hSignedData, int index, int attrIndex) throws PkiException {
		return SoftSignedData.der(attribute(hSignedData, index, attrIndex, false));
	}

	// Certificates and CRLs

	/** A certificate to carry in the messages made, and in the message if there is one. */
	public static void addCert(long hSignedData, long hCert) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		X509Certificate cert = CertificateNatives.cert(hCert);
		sd.certs.add(cert);
		if (sd.message != null) {
			sd.rebuild(sd.signers(), SoftSignedData.asn1(Arrays.asList(cert)), null);
		}
	}

	/** A CRL (DER) to carry in the messages made, and in the message if there is one. */
	public static void addCRL(long hSignedData, byte[] crl, int offset, int length) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		SoftSignedData.checkRange(crl, offset, length);
		CertificateList list;
		try {
			list = CertificateList.getInstance(ASN1Primitive.fromByteArray(Arrays.copyOfRange(crl, offset, offset
					+ length)));
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad CRL");
		}
		sd.crls.add(SoftSignedData.der(list));
		if (sd.message != null) {
			sd.rebuild(sd.signers(), null, Arrays.asList(list));
		}
	}

	/** The DER of each element of a set of the message (null for none); only the SEQUENCEs if plain. */
	private static byte[][] elements(ASN1Set set, boolean plain) throws PkiException {
		List<byte[]> list = new ArrayList<byte[]>();
		if (set != null) {
			for (ASN1Encodable e : set) {
				if (!plain || e.toASN1Primitive() instanceof ASN1Sequence) {
					list.add(SoftSignedData.der(e));
				}
			}
		}
		return list.toArray(new byte[0][]);
	}

	private static SoftSignedData withMessage(long hSignedData) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		if (sd.message == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no signed data yet");
		}
		return sd;
	}

	public static byte[][] getCRLs(long hSignedData) throws PkiException {
		return elements(withMessage(hSignedData).message.getCRLs(), true);
	}

	public static byte[][] getRevocationInfoChoices(long hSignedData) throws PkiException {
		return elements(withMessage(hSignedData).message.getCRLs(), false);
	}

	public static byte[][] getCertificateSet(long hSignedData) throws PkiException {
		return elements(withMessage(hSignedData).message.getCertificates(), false);
	}

	/** The encryption certificate the signer made at index names (a SignedData.SMIME_ENCRYPKEY_PREF_TYPE_* flag). */
	public static void setEncCertificate(long hSignedData, int index, int flag, long hCert) throws PkiException {
		X509Certificate cert = CertificateNatives.cert(hCert);
		SignedAttributes.encKeyPref(flag, cert);
		sd(hSignedData).encCerts.put(index, new Object[] { flag, cert });
	}

	/** The encryption certificate signer index names among the message's certificates, else the one set; 0 for none. */
	public static long getEncCertificate(long hSignedData, int index) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		if (sd.has(index)) {
			List<X509Certificate> pool = sd.carried();
			for (Attribute a : SoftSignedData.attributes(sd.signer(index).getAuthenticatedAttributes())) {
				if (a.getAttrType().equals(SignedAttributes.ENC_KEY_PREF)
						|| a.getAttrType().equals(SignedAttributes.MS_ENC_KEY_PREF)) {
					X509Certificate c = SignedAttributes.encCertOf(a.getAttrType(), a.getAttrValues().getObjectAt(0),
							pool);
					if (c != null) {
						return CertificateNatives.handleOf(c);
					}
				}
			}
		} else if (sd.encCerts.containsKey(index)) {
			return CertificateNatives.handleOf((X509Certificate) sd.encCerts.get(index)[1]);
		}
		Handles.fail(Handles.ERR_NOT_FOUND, "no encryption certificate of signer " + index);
		return 0;
	}

	// Countersignatures

	private static SignerInfo countersigner(SoftSignedData sd, int index, int countersignIndex) throws PkiException {
		List<SignerInfo> list = SoftSignedData.countersigners(sd.signer(index));
		if (countersignIndex < 0 || countersignIndex >= list.size()) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no countersignature " + countersignIndex + " on signer " + index);
		}
		return list.get(countersignIndex);
	}

	/** Whether countersignature countersignIndex on signer index verifies (with hCert, else its own certificate). */
	public static boolean verifyCountersign(long hSignedData, int index, int countersignIndex, long hCert)
			throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		SignerInfo cs = countersigner(sd, index, countersignIndex);
		try {
			sd.check(cs, null, sd.signer(index).getEncryptedDigest().getOctets(), null, certOrNull(hCert));
			return true;
		} catch (PkiException e) {
			return false;
		}
	}

	public static long getCountersignCert(long hSignedData, int index, int countersignIndex) {
		try {
			SoftSignedData sd = sd(hSignedData);
			return CertificateNatives.handleOf(sd.certOf(countersigner(sd, index, countersignIndex)));
		} catch (PkiException e) {
			return 0;
		}
	}

	// Time stamps

	/** Whether the signature time stamp of signer index is over its signature and verifies (with hTsaCert, else its own). */
	public static boolean verifyWithTimeStamp(long hSignedData, int index, long hTsaCert) throws PkiException {
		SignerInfo si = sd(hSignedData).signer(index);
		try {
			TimeStampToken token = token(si);
			checkImprint(token, si.getEncryptedDigest().getOctets(), null);
			TimeStampNatives.verify(token, certOrNull(hTsaCert));
			return true;
		} catch (PkiException e) {
			return false;
		}
	}

	/** Fails unless token's imprint is the hash of data, or equals digest (made by hash algorithm digestHash). */
	static void checkImprint(TimeStampToken token, byte[] data, Object[] digest) throws PkiException {
		int hash = SoftSignedData.hashOf(token.getTimeStampInfo().getHashAlgorithm());
		byte[] imprint = token.getTimeStampInfo().getMessageImprintDigest();
		byte[] expected = data != null ? SoftSignedData.digest(hash, data) : digest != null
				&& ((Integer) digest[0]).intValue() == hash ? (byte[]) digest[1] : null;
		if (expected == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no content to check the time stamp with");
		}
		if (!java.security.MessageDigest.isEqual(imprint, expected)) {
			throw Handles.fail(Handles.ERR_FAIL, "the time stamp is not over this data");
		}
	}

	/** A Certificate handle of the TSA certificate the signature time stamp of signer index verifies with, else 0. */
	public static long getTimeStampTsaCert(long hSignedData, int index) {
		try {
			return CertificateNatives.handleOf(TimeStampNatives.verify(token(sd(hSignedData).signer(index)), null));
		} catch (PkiException e) {
			return 0;
		}
	}

	/** A TimeStamp handle of the signature time stamp of signer index (verified), 0 if it has none. */
	public static long getTimeStampHandle(long hSignedData, int index) throws PkiException {
		TimeStampToken token = signatureToken(sd(hSignedData).signer(index));
		if (token == null) {
			Handles.fail(Handles.ERR_NOT_FOUND, "the signer has no signature time stamp");
			return 0;
		}
		return TimeStampNatives.handleOf(token, TimeStampNatives.verify(token, null));
	}

	/** Adds a time stamp over the signature value of signer index from the TSA at tsaUrl. */
	public static void attachSignatureTimeStamp(long hSignedData, int index, int hashAlgo, byte[] tsaUrl)
			throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		sd.setSigner(index, SoftSignedData.stamped(sd.signer(index), hashAlgo, utf8(tsaUrl)));
	}

	/** The message with the signature time stamps attached to it; fails if no signer has one. */
	public static byte[] attachSignatureTimeStamp(long hSignedData) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		for (SignerInfo si : sd.signers()) {
			if (signatureToken(si) != null) {
				return sd.encode();
			}
		}
		throw Handles.fail(Handles.ERR_NOT_FOUND, "no signature time stamp attached");
	}

	/** A content time stamp from the TSA at tsaUrl for the signer made at index, got when it signs. */
	public static void setContentTimeStamp(long hSignedData, int index, int hashAlgo, byte[] tsaUrl)
			throws PkiException {
		SoftSignedData.md(hashAlgo);
		sd(hSignedData).contentTimeStamps.put(index, new Object[] { hashAlgo, utf8(tsaUrl) });
	}

	/** A TimeStamp handle of the content time stamp of signer index if it is over the content and verifies. */
	public static long verifyContentTimeStamp(long hSignedData, int index, long hTsaCert) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		SignerInfo si = sd.signer(index);
		ASN1Encodable v = SoftSignedData.value(si.getAuthenticatedAttributes(), SoftSignedData.CONTENT_TIME_STAMP);
		if (v == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the signer has no content time stamp");
		}
		TimeStampToken token = SoftSignedData.token(v);
		ASN1Encodable md = SoftSignedData.value(si.getAuthenticatedAttributes(), CMSAttributes.messageDigest);
		checkImprint(token, sd.content, md == null ? null : new Object[] { SoftSignedData.hashOf(si.getDigestAlgorithm()),
				ASN1OctetString.getInstance(md).getOctets() });
		return TimeStampNatives.handleOf(token, TimeStampNatives.verify(token, certOrNull(hTsaCert)));
	}

	// CAdES (CadesAttributes)

	private static List<X509Certificate> certs(long[] certHandles, int certCount) throws PkiException {
		if (certHandles == null ? certCount != 0 : certCount < 0 || certCount > certHandles.length) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate list");
		}
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		for (int i = 0; i < certCount; i++) {
			list.add(CertificateNatives.cert(certHandles[i]));
		}
		return list;
	}

	private static List<byte[]> items(byte[][] items, int count) throws PkiException {
		if (items == null ? count != 0 : count < 0 || count > items.length) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad CRL or OCSP list");
		}
		return new ArrayList<byte[]>(Arrays.asList(items == null ? new byte[0][] : Arrays.copyOf(items, count)));
	}

	/**
	 * The signing-certificate attribute of the signer made at index naming certs (the signer's
	 * first): v1 for hash 0 or SHA-1, else v2; policies the DER of a SEQUENCE OF PolicyInformation.
	 */
	public static void setSigningCertificateAttribute(long hSignedData, int index, int hashAlgo,
			int includeIssuerSerial, long[] certHandles, int certCount, byte[] policies) throws PkiException {
		List<X509Certificate> certs = certs(certHandles, certCount);
		if (certs.isEmpty()) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "no certificate for the signing certificate attribute");
		}
		CadesAttributes.setSigned(sd(hSignedData), index, CadesAttributes.signingCertificate(hashAlgo,
				includeIssuerSerial != 0, certs, policies), CadesAttributes.SIGNING_CERT, CadesAttributes.SIGNING_CERT_V2);
	}

	/** complete-certificate-references of signer index to certs, else (none) to the CA certificates above its own. */
	public static void setCompleteCertificateRefs(long hSignedData, int index, int hashAlgo, int hasIssuerSN,
			long[] certHandles, int certCount) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		CadesAttributes.setUnsigned(sd, index, CadesAttributes.certificateRefs(sd, index, hashAlgo, hasIssuerSN != 0,
				certs(certHandles, certCount)));
	}

	/** Adds a reference to a CRL and/or an OCSP response to the complete-revocation-references of signer index. */
	public static void addCompleteRevocationRef(long hSignedData, int index, int flag, int hashAlgo, byte[] crl,
			byte[] ocsp) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		CadesAttributes.setUnsigned(sd, index, CadesAttributes.addRevocationRef(sd, index, flag, hashAlgo, crl, ocsp));
	}

	/** certificate-values of signer index: certs, else (none) the CA certificates above its own. */
	public static void setCertificateValues(long hSignedData, int index, long[] certHandles, int certCount)
			throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		CadesAttributes.setUnsigned(sd, index, CadesAttributes.certificateValues(sd, index, certs(certHandles,
				certCount)));
	}

	/** revocation-values of signer index: the CRLs and OCSP responses, else (none) those carried and added. */
	public static void setRevocationValues(long hSignedData, int index, byte[][] crls, int crlCount, byte[][] ocsps,
			int ocspCount) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		CadesAttributes.setUnsigned(sd, index, CadesAttributes.revocationValues(sd, items(crls, crlCount), items(
				ocsps, ocspCount)));
	}

	/**
	 * An OCSP response (checked with hOcspCert unless 0) for the post-check and the revocation
	 * values; with ADDOCSP_IN_REVOCATIONINFOCHOICE also carried in the crls of the messages.
	 */
	public static void addOCSP(long hSignedData, int flag, byte[] ocsp, int offset, int len, long hOcspCert)
			throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		SoftSignedData.checkRange(ocsp, offset, len);
		byte[] data = Arrays.copyOfRange(ocsp, offset, offset + len);
		X509Certificate cert = certOrNull(hOcspCert);
		BasicOCSPResp resp = new BasicOCSPResp(CadesAttributes.basic(data));
		if (cert != null && !CadesAttributes.signedBy(resp, cert)) {
			throw Handles.fail(Handles.ERR_FAIL, "the OCSP response is not signed by the OCSP certificate");
		}
		sd.ocsps.add(new Object[] { resp, cert });
		if ((flag & 1) != 0) {
			ASN1Encodable info = CadesAttributes.revocationInfo(data);
			sd.revInfos.add(info);
			if (sd.message != null) {
				sd.rebuild(sd.signers(), null, Arrays.asList(info));
			}
		}
	}

	/** A root certificate for the post-check and the certificate references and values; 0 drops those added. */
	public static void addRootCert(long hSignedData, long hRootCert) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		if (hRootCert == 0) {
			sd.roots.clear();
		} else {
			sd.roots.add(CertificateNatives.cert(hRootCert));
		}
	}

	/** Adds an ES-C time stamp (over the signature, its time stamps and the complete references) to signer index. */
	public static void addEscTimeStamp(long hSignedData, int index, int hashAlgo, byte[] tsaUrl) throws PkiException {
		addEsX(hSignedData, index, hashAlgo, tsaUrl, true);
	}

	/** A TimeStamp handle of ES-C time stamp tsIndex of signer index if it is over it and verifies. */
	public static long verifyEscTimeStamp(long hSignedData, int index, int tsIndex, long hTsaCert)
			throws PkiException {
		return verifyEsX(hSignedData, index, tsIndex, hTsaCert, true);
	}

	/** Adds a time stamp over the complete references to signer index. */
	public static void addCertCRLTimeStamp(long hSignedData, int index, int hashAlgo, byte[] tsaUrl)
			throws PkiException {
		addEsX(hSignedData, index, hashAlgo, tsaUrl, false);
	}

	public static long verifyCertCRLTimeStamp(long hSignedData, int index, int tsIndex, long hTsaCert)
			throws PkiException {
		return verifyEsX(hSignedData, index, tsIndex, hTsaCert, false);
	}

	/** Adds an ES-C time stamp (esc), else a certificates-and-CRLs one, to signer index. */
	private static void addEsX(long hSignedData, int index, int hashAlgo, byte[] tsaUrl, boolean esc)
			throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		SignerInfo si = sd.signer(index);
		sd.setSigner(index, CadesAttributes.stamp(si, esc ? ESFAttributes.escTimeStamp
				: ESFAttributes.certCRLTimestamp, hashAlgo, utf8(tsaUrl), CadesAttributes.escData(si, esc)));
	}

	private static long verifyEsX(long hSignedData, int index, int tsIndex, long hTsaCert, boolean esc)
			throws PkiException {
		SignerInfo si = sd(hSignedData).signer(index);
		return verified(CadesAttributes.stamped(si, esc ? ESFAttributes.escTimeStamp : ESFAttributes.certCRLTimestamp,
				tsIndex, CadesAttributes.escData(si, esc)), hTsaCert);
	}

	/** A TimeStamp handle of token if it verifies (with hTsaCert, else its own). */
	private static long verified(TimeStampToken token, long hTsaCert) throws PkiException {
		return TimeStampNatives.handleOf(token, TimeStampNatives.verify(token, certOrNull(hTsaCert)));
	}

	/** Adds an archive-time-stamp-v2 to signer index; tbs is the content of a detached message (null: the kept one). */
	public static void addArchiveTimeStampV2(long hSignedData, byte[] tbs, int index, int hashAlgo, byte[] tsaUrl)
			throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		SignerInfo si = sd.signer(index);
		sd.setSigner(index, CadesAttributes.stamp(si, ESFAttributes.archiveTimestampV2, hashAlgo, utf8(tsaUrl),
				CadesAttributes.archiveV2Data(sd, si, tbs, SoftSignedData.attributes(si.getUnauthenticatedAttributes())
						.size())));
	}

	/**
	 * A TimeStamp handle of archive-time-stamp-v2 tsIndex of signer index of signedData (null:
	 * the message) if it is over the message as it was then (tbs: a detached one's content).
	 */
	public static long verifyArchiveTimeStampV2(long hSignedData, byte[] signedData, byte[] tbs, int index,
			int tsIndex, long hTsaCert) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		if (signedData != null) {
			sd.decode(signedData, 0, signedData.length);
		}
		SignerInfo si = sd.signer(index);
		return verified(CadesAttributes.stamped(si, ESFAttributes.archiveTimestampV2, tsIndex, CadesAttributes
				.archiveV2Data(sd, si, tbs, CadesAttributes.positionV2(si, tsIndex))), hTsaCert);
	}

	/** Attaches an ATSHashIndex of signer index by hashAlgo (0: its digest) for its next archive time stamp v3. */
	public static void attachATSHashIndex(long hSignedData, int index, int hashAlgo) throws PkiException {
		attachIndex(hSignedData, index, hashAlgo, false);
	}

	public static void attachATSHashIndexV3(long hSignedData, int index, int hashAlgo) throws PkiException {
		attachIndex(hSignedData, index, hashAlgo, true);
	}

	private static void attachIndex(long hSignedData, int index, int hashAlgo, boolean v3) throws PkiException {
		SoftSignedData sd = sd(hSignedData);
		SignerInfo si = sd.signer(index);
		sd.atsIndexes.put(index, CadesAttributes.hashIndex(sd, si, hashAlgo > 0 ? hashAlgo : SoftSignedData.hashOf(si
				.getDigestAlgorithm()), v3));
	}

	/** Adds an archive-time-stamp-v3 to signer index; tbs is the content of a detached message (null: the kept one). */
	public static void addArchiveTimeStampV3(long hSignedData, byte[] tbs, int index, int hashAlgo, byte[] tsaUrl)
			throws PkiException {
		CadesAttributes.addArchiveV3(sd(hSignedData), index, hashAlgo, tbs, null, utf8(tsaUrl));
	}

	/** Adds an archive-time-stamp-v3 to signer index given the content's hash by hashAlgo. */
	public static void addArchiveTimeStampV3ByHashValue(long hSignedData, byte[] hashValue, int index, int hashAlgo,
			byte[] tsaUrl) throws PkiException {
		if (hashValue == null) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "no hash value");
		}
		CadesAttributes.addArchiveV3(sd(hSignedData), index, hashAlgo, null, hashValue, utf8(tsaUrl));
	}

	/** A TimeStamp handle of archive-time-stamp-v3 tsIndex of signer index if it is over the message and verifies. */
	public static long verifyArchiveTimeStampV3(long hSignedData, byte[] tbs, int index, int tsIndex, long hTsaCert)
			throws PkiException {
		return verified(CadesAttributes.checkArchiveV3(sd(hSignedData), index, tsIndex, tbs, null), hTsaCert);
	}

	/** As verifyArchiveTimeStampV3, given the content's hash by the time stamp's (getArchiveTimeStampV3HashAlgo). */
	public static long verifyArchiveTimeStampV3ByHashValue(long hSignedData, byte[] hashValue, int index, int tsIndex,
			long hTsaCert) throws PkiException {
		if (hashValue == null) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "no hash value");
		}
		return verified(CadesAttributes.checkArchiveV3(sd(hSignedData), index, tsIndex, null, hashValue), hTsaCert);
	}

	public static int getArchiveTimeStampV3HashAlgo(long hSignedData, int index, int tsIndex) throws PkiException {
		return CadesAttributes.archiveV3Hash(sd(hSignedData).signer(index), tsIndex);
	}

	/** For an attribute (DER), what an ATSHashIndexV3 hashes of it: its type's DER and a value's DER, per value. */
	public static byte[][] decodeAttributeForATSHashIndexV3(byte[] attribute) throws PkiException {
		if (attribute == null) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "no attribute");
		}
		return CadesAttributes.pieces(attribute);
	}

	/** Adobe's revocation information archival (a signed attribute) of the signer made at index. */
	public static void setAdbeRevocationInfoArchival(long hSignedData, int index, byte[][] crls, int crlCount,
			byte[][] ocsps, int ocspCount) throws PkiException {
		CadesAttributes.setSigned(sd(hSignedData), index, CadesAttributes.adbeRevocation(items(crls, crlCount), items(
				ocsps, ocspCount)));
	}
}
