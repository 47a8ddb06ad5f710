/*
 * Holds one X.509 certificate as a decoded Certificate structure together with its DER bytes.
 * Input may be DER bytes, raw Base64 or PEM, whether given as bytes or as a string; every form is
 * reduced to DER and passed through initDer. Getters read fields by dotted paths such as
 * "tbsCertificate.subject" and wrap them in the pki helper types. Missing required fields raise
 * PkiException, while optional ones come back as null. verifySignature combines getTbs,
 * getSignature and the checked algorithm identifier, and the URL getters walk the extensions,
 * throwing NonExistentException at the first missing stage.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.Unknown;

/**
 * Wraps a decoded Certificate together with the exact bytes it came from. equals() and hashCode()
 * go by those bytes.
 */
public final class X509Certificate {
	/**
	 * Decoded structure that every getter queries by dotted field path.
	 */
	private ASN1Data cert;
	/**
	 * The DER bytes of the certificate. derEncode returns this same array, and its contents alone
	 * drive equals and hashCode.
	 */
	private byte[] encode;
	private static final ASN1Type type = ASN1TypeManager.getInstance().get("Certificate");
	/**
	 * V1, V2 and V3 are the raw values stored in the version field (0, 1, 2), not the version
	 * numbers 1 to 3.
	 */
	public static final int V1 = 0;
	public static final int V2 = 1;
	public static final int V3 = 2;
	
	/**
	 * Type-checks the given structure, then stores the encoder's output of it as the DER bytes.
	 */
	public X509Certificate(Sequence cert) throws PkiException {
		if (!type.match(cert)) {
			throw new PkiException("bad cert");
		}
		
		this.cert = new ASN1Data("Certificate", cert);
		
		encode = cert.encode();
	}
	
	public X509Certificate(byte[] data) throws PkiException {
		init(data, 0, data.length);
	}
	
	public X509Certificate(byte[] data, int offset, int length) throws PkiException {
		init(data, offset, length);
	}
	
	public X509Certificate(String data) throws PkiException {
		init(data);
	}
	
	public static X509Certificate decode(byte[] data) throws PkiException {
		return new X509Certificate(data);
	}
	
	/**
	 * Picks the input format from the first byte. 0x30 is a DER SEQUENCE; 'M' is raw Base64,
	 * because 0x30 has top six bits 001100 = 12, which is 'M' in the Base64 alphabet; '-' starts a
	 * PEM header. Any other first byte is rejected.
	 */
	private void init(byte[] data, int offset, int length) throws PkiException {
		if (data == null ||
			offset < 0 ||
			length <= 0) {
			throw new PkiException("bad input param");
		}
		
		// Keeps the whole offset..offset+length range inside the array.
		if (offset + length > data.length) {
			throw new PkiException("bad input param");
		}
		
		if (data[offset] == 0x30) {// DER SEQUENCE tag
			initDer(data, offset, length);
		} else if (data[offset] == 'M') {
			String str = null;
			try {
				// The text forms are read as UTF-8 before Base64 or PEM decoding.
				str = new String(data, offset, length, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("bad cert encode");
			}
			byte buf[] = Base64.decode(true, str);
			initDer(buf, 0, buf.length);
		} else if (data[offset] == '-') {
			String str = null;
			try {
				str = new String(data, offset, length, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("bad cert encode");
			}
			// Only a PEM block labelled CERTIFICATE is accepted.
			byte buf[] = Base64.pemDecode("CERTIFICATE", str);
			initDer(buf, 0, buf.length);
		} else {
			throw new PkiException("bad cert encode");
		}
	}
	
	/**
	 * Same dispatch as the byte form, except there is no DER branch, since the text must be Base64
	 * or PEM.
	 */
	private void init(String data) throws PkiException {
		if (data == null ||
			data.length() == 0) {
			throw new PkiException("bad input param");
		}
		
		char ch = data.charAt(0);
		if (ch == 'M') {
			byte buf[] = Base64.decode(true, data);
			initDer(buf, 0, buf.length);
		} else if (ch == '-') {
			byte buf[] = Base64.pemDecode("CERTIFICATE", data);
			initDer(buf, 0, buf.length);
		} else {
			throw new PkiException("bad cert encode");
		}
	}
	
	/**
	 * Decodes only the given range. It copies exactly those length bytes into encode, so a larger
	 * surrounding buffer is not retained.
	 */
	private void initDer(byte[] data, int offset, int length) throws PkiException {
		ASN1Object obj = ASN1Object.decode(data, offset, length, type);
		if (obj == null) {
			throw new PkiException("bad cert der encode");
		}
		
		cert = new ASN1Data("Certificate", obj);
		
		encode = new byte[length];
		System.arraycopy(data, offset, encode, 0, length);
	}
	
	public byte[] derEncode() {
		return encode;
	}
	
	public String pemEncode() {
		return Base64.pemEncode("CERTIFICATE", encode);
	}
	
	public Sequence getCertObject() {
		return (Sequence) cert.getValue();
	}
	
	public Sequence getASN1Object() {
		return (Sequence) cert.getValue();
	}
	
	public int getVersion() throws PkiException {
		// The version field is optional. When it is absent (DER leaves out v1) this returns V1.
		ASN1Object obj = cert.getValue("tbsCertificate.version.value");
		if (obj == null) {
			return V1;
		}
		
		// Compare the result with V1, V2 and V3.
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}
	
	/**
	 * Returns the INTEGER's content bytes rather than a Java number, so serials of any length are
	 * kept whole.
	 */
	public byte[] getSerialNumber() throws PkiException {
		ASN1Object obj = cert.getValue("tbsCertificate.serialNumber");
		if (obj == null) {
			throw new PkiException("get serialNumber fail");
		}
		
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getContentEncode();
	}
	
	/**
	 * Requires the algorithm inside tbsCertificate to equal the outer signatureAlgorithm by
	 * ASN1Object.equals, and throws when they differ. The Inner and Outter variants below read one
	 * side each with no comparison.
	 */
	public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object innerObj = cert.getValue("tbsCertificate.signature");
		if (innerObj == null) {
			throw new PkiException("get inner signature algorithm fail");
		}
		
		ASN1Object outterObj = cert.getValue("signatureAlgorithm");
		if (outterObj == null) {
			throw new PkiException("get outter signature algorithm fail");
		}
		
		if (!innerObj.equals(outterObj)) {
			throw new PkiException("inner and outter signature algorithm differ");
		}
		
		return new AlgorithmIdentifier((Sequence) innerObj);
	}
	
	public AlgorithmIdentifier getInnerSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object innerObj = cert.getValue("tbsCertificate.signature");
		if (innerObj == null) {
			throw new PkiException("get inner signature algorithm fail");
		}
		return new AlgorithmIdentifier((Sequence) innerObj);
	}
	
	public AlgorithmIdentifier getOutterSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object outterObj = cert.getValue("signatureAlgorithm");
		if (outterObj == null) {
			throw new PkiException("get outter signature algorithm fail");
		}
		
		return new AlgorithmIdentifier((Sequence) outterObj);
	}
	
	public X500Name getIssuer() throws PkiException {
		ASN1Object name = cert.getValue("tbsCertificate.issuer");
		if (name == null) {
			throw new PkiException("get issuer fail");
		}
		
		return new X500Name((SequenceOf) name);
	}
	
	public Date getNotBefore() throws PkiException {
		ASN1Object time = cert.getValue("tbsCertificate.validity.notBefore");
		if (time == null) {
			throw new PkiException("get notBefore fail");
		}
		
		return new Time(time).getTime();
	}
	
	public Date getNotAfter() throws PkiException {
		ASN1Object time = cert.getValue("tbsCertificate.validity.notAfter");
		if (time == null) {
			throw new PkiException("get notAfter fail");
		}
		
		return new Time(time).getTime();
	}
	
	public boolean isInValidity() throws PkiException {
		return isInValidity(new Date());
	}
	
	/**
	 * Both bounds are inclusive because before() and after() are strict. A now equal to notBefore
	 * or notAfter counts as valid, and one millisecond past notAfter does not.
	 */
	public boolean isInValidity(Date now) throws PkiException {
		if (now.before(getNotBefore())) {
			return false;
		}
		
		if (now.after(getNotAfter())) {
			return false;
		}
		
		return true;
	}
	
	public X500Name getSubject() throws PkiException {
		ASN1Object name = cert.getValue("tbsCertificate.subject");
		if (name == null) {
			throw new PkiException("get subject fail");
		}
		
		return new X500Name((SequenceOf) name);
	}
	
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws PkiException {
		ASN1Object pubkey = cert.getValue("tbsCertificate.subjectPublicKeyInfo");
		if (pubkey == null) {
			throw new PkiException("get subjectPublicKeyInfo fail");
		}
		
		return new SubjectPublicKeyInfo((Sequence) pubkey);
	}
	
	/**
	 * Returns null when the optional unique ID is absent; getSubjectUniqueID behaves the same way.
	 */
	public BitString getIssuerUniqueID() throws PkiException {
		return (BitString) cert.getValue("tbsCertificate.issuerUniqueID.value");
	}
	
	public BitString getSubjectUniqueID() throws PkiException {
		return (BitString) cert.getValue("tbsCertificate.subjectUniqueID.value");
	}

	/**
	 * Returns null instead of throwing when there are no extensions. The URL getters below turn
	 * that null into NonExistentException.
	 */
	public Extensions getExtensions() throws PkiException {
		ASN1Object exts = cert.getValue("tbsCertificate.extensions.value");
		
		if (exts == null) {
			return null;
		} else {
			return new Extensions((SequenceOf) exts);
		}
	}
	
	/**
	 * Returns the encoding of the decoded tbsCertificate, which is the data verifySignature checks
	 * the signature against.
	 */
	public byte[] getTbs() throws PkiException {
		ASN1Object tbs = cert.getValue("tbsCertificate");
		if (tbs == null) {
			throw new PkiException("get tbsCertificate fail");
		}
		
		return tbs.encode();
	}
	
	/**
	 * The signature BIT STRING must have zero unused bits, so its bytes are the whole signature.
	 */
	public byte[] getSignature() throws PkiException {
		ASN1Object signature = cert.getValue("signature");
		if (signature == null) {
			throw new PkiException("get signature fail");
		}
		
		BitString bits = (BitString) signature;
		
		if (bits.getUnusedBits() != 0) {
			throw new PkiException("signature's unusedBits is not zeor " + bits.getUnusedBits());
		}
		
		return bits.getValue();
	}
	
	/**
	 * The algorithm comes from getSignatureAlgorithmIdentifier, so a mismatch between the inner
	 * and outer algorithm throws PkiException before verify is called.
	 */
	public boolean verifySignature(Verifible verifier, PublicKey pubkey) throws PkiException {
		byte[] tbs = getTbs();
		byte[] signature = getSignature();
		return verifier.verify(pubkey, getSignatureAlgorithmIdentifier(), tbs, 0, tbs.length, signature);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof X509Certificate)) {
			return false;
		}
		
		X509Certificate cert = (X509Certificate) obj;
		
		return Arrays.equals(encode, cert.encode);
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(encode);
	}
	
	/**
	 * True only when the key algorithm OID is 1.2.840.10045.2.1 and its parameter is the curve OID
	 * 1.2.156.10197.1.301. A parameter stored as Unknown is converted to an ObjectIdentifier
	 * first. Any other parameter form, or any exception along the way, gives false.
	 */
	public boolean isSM2() {
		try {
			AlgorithmIdentifier algo = getSubjectPublicKeyInfo().getAlgorithm();
			if (!algo.getOid().equals("1.2.840.10045.2.1")) {
				return false;
			}
			
			ASN1Object param = algo.getParam();
			ObjectIdentifier curve;
			if (param instanceof ObjectIdentifier) {
				curve = (ObjectIdentifier) param;
			} else {
				if (param instanceof Unknown) {
					curve = (ObjectIdentifier) ((Unknown)param).to(
							ObjectIdentifierType.getInstance());
				} else {
					return false;
				}
			}
			
			if (curve.getString().equals("1.2.156.10197.1.301")) {
				return true;
			} else {
				return false;
			}
			
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * True when the key algorithm OID is any of the three listed; an exception while reading the
	 * key info gives false.
	 */
	public boolean isRSA() {
		try {
			AlgorithmIdentifier algo = getSubjectPublicKeyInfo().getAlgorithm();
			String oidString = algo.getOid();
			if (oidString.equals("1.2.840.113549.1.1.1") || 
				oidString.equals("1.2.840.113549.1.1.7") ||
				oidString.equals("1.2.840.113549.1.1.10")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	public static SequenceType getASN1Type() {
		return (SequenceType) type;
	}
	
	/**
	 * Collects the URIs of every distribution point whose name is present and of type 0, skipping
	 * all other general names. An empty result throws NonExistentException instead of returning an
	 * empty array.
	 */
	public String[] getCRLUrl() throws PkiException {
		ArrayList<String> list = new ArrayList<String>();
		Extensions exts = getExtensions();
		if (exts == null) {
			throw new NonExistentException("no extensions");
		}

		Extension ext = exts.get("2.5.29.31");
		if (ext == null) {
			throw new NonExistentException("no crldp extension");
		}

		CRLDistributionPointsExtension crldps = (CRLDistributionPointsExtension) ext
				.getExtensionObject();
		int count = crldps.size();
		for (int i = 0; i < count; ++i) {
			DistributionPoint dp = crldps.get(i);
			DistributionPointName dpName = dp.getDistributionPoint();
			if (dpName == null || dpName.getType() != 0) {
				continue;
			}
			GeneralNames gns = dpName.getFullName();
			final int gnCount = gns.size();
			for (int j = 0; j < gnCount; ++j) {
				GeneralName gn = gns.get(j);
				// 6: uniformResourceIdentifier
				if (gn.getType() == 6) {
					list.add(gn.getURI());
				}
			}
		}
		if (list.size() == 0) {
			throw new NonExistentException("no crl url in crldp extension");
		}

		return list.toArray(new String[0]);
	}
	
	/**
	 * Returns the first URI-type location under access method 1.3.6.1.5.5.7.48.1, scanning in
	 * stored order. It throws when no entry qualifies.
	 */
	public String getOcspUrl() throws PkiException {
		Extensions exts = getExtensions();
		if (exts == null) {
			throw new NonExistentException("no extensions");
		}

		Extension ext = exts.get("1.3.6.1.5.5.7.1.1");
		if (ext == null) {
			throw new NonExistentException("no aia extension");
		}

		InfoAccessExtension aia = (InfoAccessExtension) ext.getExtensionObject();
		int count = aia.size();
		for (int i = 0; i < count; ++i) {
			AccessDescription ad = aia.get(i);
			
			if (ad.getAccessMethod().equals("1.3.6.1.5.5.7.48.1")) {
				GeneralName gn = ad.getAccessLocation();
				if (gn.getType() == 6) {
					return gn.getURI();
				}
			}
		}
		
		throw new NonExistentException("no ocsp url in aia extension");
	}
	
	/**
	 * Like getOcspUrl but with access method 1.3.6.1.5.5.7.48.2, and it gathers every matching URI
	 * instead of stopping at the first one.
	 */
	public String[] getCACertUrl() throws PkiException {
		Extensions exts = getExtensions();
		if (exts == null) {
			throw new NonExistentException("no extensions");
		}

		Extension ext = exts.get("1.3.6.1.5.5.7.1.1");
		if (ext == null) {
			throw new NonExistentException("no aia extension");
		}

		InfoAccessExtension aia = (InfoAccessExtension) ext.getExtensionObject();
		int count = aia.size();
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < count; ++i) {
			AccessDescription ad = aia.get(i);
			
			if (ad.getAccessMethod().equals("1.3.6.1.5.5.7.48.2")) {
				GeneralName gn = ad.getAccessLocation();
				if (gn.getType() == 6) {
					list.add(gn.getURI());
				}
			}
		}
		
		if (list.size() == 0) {
			throw new NonExistentException("no ca issuer url in aia extension");
		}
		
		return list.toArray(new String[0]);
	}
}
