/*
 * Wraps one CMS signer-information ASN.1 sequence so callers can read its fields, check its
 * signature against content or a precomputed digest, edit its unsigned attributes, and attach or
 * check timestamp tokens of several kinds. The parsed Sequence in seq holds the encoded state. The
 * unsigned attributes live separately in a working copy and reach seq only through
 * updateUnsignedAttrs, which getASN1Object runs before returning. Signature and timestamp work
 * goes through pluggable verifier, hasher, HTTP and random-generator objects; setters store them,
 * and the verify methods also store non-null ones passed in. Each timestamp kind keeps a time,
 * certificate and token field; only its attach or verify methods write them, so the getters return
 * null until such a call runs.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.ATSHashIndex;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.ATSHashIndexV3;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprint;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprintMisMatchException;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfo;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampResp;

/**
 * Instances are mutable. Verify calls overwrite the stored verifier, hasher and signer
 * certificate, and attach calls rewrite the unsigned attributes. A later call can therefore
 * replace what an earlier one left behind, and one instance serves one flow of calls at a time.
 */
public final class SignerInfo {

    /**
     * The schema is looked up once by name from the shared type manager. The constructors and
     * decode match or parse against it, and the by-name lookups such as "signatureAlgorithm" and
     * "unsignedAttrs" rely on the field names it defines.
     */
    private static final SequenceType type = (SequenceType) ASN1TypeManager
	    .getInstance().get("SignerInfo");

    /**
     * Version, sid and digest algorithm are read by position 0, 1 and 2. The fields after the
     * optional signedAttrs are read by name, because that optional field shifts their positions.
     */
    private Sequence seq;
    /**
     * Holds the signer certificate found by the last signature verify, or the one given to
     * setSignCert. A verify that finds no matching certificate resets it to null.
     */
    private X509Certificate cert;
    /**
     * Working copy of the unsigned attributes, or null when there are none. It can run ahead of
     * seq until updateUnsignedAttrs writes it back.
     */
    private Attributes unsignedAttrs;
    /**
     * Set by every add, delete or replacement of unsigned attributes; cleared once
     * updateUnsignedAttrs has brought seq in line with the working copy.
     */
    private boolean modifyUnsignedAttrs = false;
    /**
     * The timestamp methods use these stored implementations. The signature verify methods replace
     * verifier and hasher whenever they are given non-null ones.
     */
    private Verifible verifier;
    private SecureRandomGenerator randGenerator;
    private IHttp http;
    private Hashable hasher;

    /**
     * Results of the last content-time-stamp check. The groups below follow the same pattern for
     * the signature, CAdES-C, certs-and-CRLs and two archive timestamp kinds.
     */
    private Date contentTimeStampTime = null;
    private X509Certificate contentTimeStampCert = null;
    private SignedData contentTimeStampObject = null;

    private Date signatureTimeStampTime = null;
    private X509Certificate signatureTimeStampCert = null;
    private SignedData signatureTimeStampObject = null;

    private Date escTimeStampTime = null;
    private X509Certificate escTimeStampCert = null;
    private SignedData escTimeStampObject = null;

    private Date certCrlTimeStampTime = null;
    private X509Certificate certCrlTimeStampCert = null;
    private SignedData certCrlTimeStampObject = null;

    private Date archiveTimeStampV2Time = null;
    private X509Certificate archiveTimeStampV2Cert = null;
    private SignedData archiveTimeStampV2Object = null;

    private Date archiveTimeStampV3Time = null;
    private X509Certificate archiveTimeStampV3Cert = null;
    private SignedData archiveTimeStampV3Object = null;
    /**
     * After an archive v3 attach or verify, exactly one of these two is non-null, because each
     * path sets the format it used and clears the other.
     */
    private ATSHashIndex atsHashIndex = null;
    private ATSHashIndexV3 atsHashIndexV3 = null;

    /**
     * Rejects a sequence that does not fit the SignerInfo schema. The same Sequence object is
     * kept, so later rewrites through seq.setValue act on the caller's object too.
     */
    public SignerInfo(Sequence seq) throws PkiException {
	if (!type.match(seq)) {
	    throw new PkiException("not SignerInfo");
	}
	this.seq = seq;
	unsignedAttrs = getUnsignedAttrs(seq);
    }

    /**
     * Private, so byte input goes through the static decode. Parsing is driven by the schema, and
     * the unsigned attributes are then copied into the working copy.
     */
    private SignerInfo(byte[] b) throws PkiException {
	seq = (Sequence) ASN1Object.decode(b, type);
	unsignedAttrs = getUnsignedAttrs(seq);
    }

    public static SignerInfo decode(byte[] b) throws PkiException {
	return new SignerInfo(b);
    }

    /**
     * Builds a new signer information from its parts in schema order. The sid, both algorithms and
     * the signature are mandatory; each null one throws before anything is built. The signed and
     * unsigned attribute sets are optional.
     */
    public SignerInfo(SignerIdentifier sid, AlgorithmIdentifier digestAlgorithm,
	    Attributes signedAttrs, AlgorithmIdentifier signatureAlgorithm,
	    byte[] signature, Attributes unsignedAttrs) throws PkiException {
	if (sid == null) {
	    throw new PkiException("sid is null");
	}
	if (digestAlgorithm == null) {
	    throw new PkiException("digestAlgorithm is null");
	}
	if (signatureAlgorithm == null) {
	    throw new PkiException("signatureAlgorithm is null");
	}
	if (signature == null) {
	    throw new PkiException("signatureAlgorithm is null");
	}
	int version;
	// The version follows from the identifier kind. An issuer-and-serial sid gives version 1; any
	// other sid type, such as a key-identifier form, gives 3.
	if(sid.getType()==RecipientIdentifier.ISSUER_SN_TYPE) {
	    version=1;
	}
	else {
	    version=3;
	}
	seq = new Sequence(type);
	seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
	seq.add(sid.getASN1Object());
	seq.add(digestAlgorithm.getASN1Object());
	// Signed attributes go under context tag 0 and unsigned ones under tag 1. A null set leaves
	// its field out entirely instead of encoding an empty one.
	if (signedAttrs != null) {
	    seq.add(new TaggedValue(ASN1Object.Context, 0, true, signedAttrs.getASN1Object()));
	}
	seq.add(signatureAlgorithm.getASN1Object());
	seq.add(new OctetString(signature));
	if (unsignedAttrs != null) {
	    seq.add(new TaggedValue(ASN1Object.Context, 1, true, unsignedAttrs.getASN1Object()));
	}
	this.unsignedAttrs = unsignedAttrs;
    }

    /**
     * Reads the INTEGER at position 0, which is always the first schema field.
     */
    public int getVersion() throws PkiException {
	return ((net.belrerix.pki.encoding.asn1.Integer) seq.get(0))
		.getIntegerValue();
    }

    /**
     * Builds a fresh SignerIdentifier from position 1 on every call.
     */
    public SignerIdentifier getSid() throws PkiException {
	return new SignerIdentifier(seq.get(1));
    }

    /**
     * Read by name because an optional signedAttrs field before it changes its index.
     */
    public AlgorithmIdentifier getSignatureAlgorithm() throws PkiException {
	return new AlgorithmIdentifier((Sequence) seq
		.get("signatureAlgorithm"));
    }

    public byte[] getSignature() throws PkiException {
	return ((OctetString) seq.get("signature")).getValue();
    }

    /**
     * Returns null when the optional tag-0 field is absent. Otherwise it wraps the SET OF inside
     * the tagged value.
     */
    public Attributes getSignedAttrs() throws PkiException {
	TaggedValue tmp = (TaggedValue) seq.get("signedAttrs");
	if (tmp == null) {
	    return null;
	}
	return new Attributes((SetOf) tmp.getInnerValue());
    }

    /**
     * The digest algorithm always sits at index 2, before any optional field, so a positional read
     * is enough.
     */
    public AlgorithmIdentifier getDigestAlgorithm() throws PkiException {
	return new AlgorithmIdentifier((Sequence) seq.get(2));
    }

    /**
     * Returns the working copy, which already includes adds and deletes that seq does not yet
     * reflect.
     */
    public Attributes getUnsignedAttrs() throws PkiException {
	return unsignedAttrs;
    }

    /**
     * Only the constructors call this, to seed the working copy from a decoded or matched
     * sequence.
     */
    private Attributes getUnsignedAttrs(Sequence seq) throws PkiException {
	TaggedValue tmp = (TaggedValue) seq.get("unsignedAttrs");
	if (tmp == null) {
	    return null;
	}
	return new Attributes((SetOf) tmp.getInnerValue());
    }

    /**
     * Replaces the whole working copy and writes it into seq at once. Passing null removes the
     * unsigned field from seq.
     */
    public void updateUnsignedAttrs(Attributes at) throws PkiException {
	unsignedAttrs = at;
	modifyUnsignedAttrs = true;
	updateUnsignedAttrs();
    }

    /**
     * Makes seq reflect the working copy of unsigned attributes, either by appending a tag-1 field
     * or by rebuilding the sequence.
     */
    public void updateUnsignedAttrs() throws PkiException {
	// Nothing is re-encoded unless an add, a delete or updateUnsignedAttrs(Attributes) has marked
	// the attributes as changed since the last sync.
	if (!modifyUnsignedAttrs) {
	    return;
	}
	// When seq has no unsigned field yet, one is appended only if there is something to hold. An
	// empty working copy set to null leaves seq untouched.
	TaggedValue tmp = (TaggedValue) seq.get("unsignedAttrs");
	if (tmp == null) {
	    if(unsignedAttrs!=null) {
	        seq.add(new TaggedValue(ASN1Object.Context, 1, true, unsignedAttrs.getASN1Object()));
	    }
	    modifyUnsignedAttrs = false;
	    return;
	}
	// Rebuilds seq from every field except the last. This relies on the tagged unsigned attributes
	// always being the final element when present. The new set is re-added unless the working copy
	// is null, which drops the field.
	Sequence newSeq = new Sequence(type);
	for (int i = 0; i < seq.size() - 1; i++) {
	    newSeq.add(seq.get(i));
	}
	if (unsignedAttrs != null) {
	    newSeq.add(new TaggedValue(ASN1Object.Context, 1, true, unsignedAttrs
		    .getASN1Object()));
	}
	// Replaces the content of the existing Sequence object, so holders of seq, including a caller
	// that passed it to the constructor, see the rebuilt fields.
	seq.setValue(newSeq);
	modifyUnsignedAttrs = false;
    }

    /**
     * Defers re-encoding. The change reaches seq on the next updateUnsignedAttrs or getASN1Object
     * call.
     */
    public void addUnsignedAttrs(Attribute attr) throws PkiException {
	addUnsignedAttrs(false, attr);
    }

    public void addUnsignedAttrs(boolean autoUpdate, Attribute attr)
	    throws PkiException {
	// Creates an empty set on first use, so a signer info that had no unsigned attributes can gain
	// some.
	if (unsignedAttrs == null) {
	    unsignedAttrs = new Attributes(false);
	}
	unsignedAttrs.add(attr);
	modifyUnsignedAttrs = true;
	if (autoUpdate) {
	    updateUnsignedAttrs();
	}
    }

    /**
     * Removes the last attribute of the given type without re-encoding. It returns null when the
     * type is not present.
     */
    public Attribute deleteUnsignedAttrs(String elementOid) throws PkiException {
	return deleteUnsignedAttrs(false, elementOid);
    }

    public Attribute deleteUnsignedAttrs(boolean autoUpdate, String elementOid)
	    throws PkiException {
	if (unsignedAttrs == null) {
	    return null;
	}
	int size = unsignedAttrs.size();
	boolean bFound = false;
	Attribute retVal = null;
	Attribute tmpAttr;
	// Scanning backwards removes only the latest match and keeps earlier duplicates. For example,
	// with types [A, B, A], deleting A removes index 2 and leaves [A, B].
	for (int i = size - 1; i >= 0; i--) {
	    tmpAttr = unsignedAttrs.get(i);
	    if (tmpAttr.getType().equals(elementOid)) {
		unsignedAttrs.delete(i);
		retVal = tmpAttr;
		bFound = true;
		break;
	    }
	}
	// Nothing was removed, so the dirty flag keeps its previous value and null is returned.
	if (!bFound) {
	    return null;
	}
	modifyUnsignedAttrs = true;
	if (autoUpdate) {
	    updateUnsignedAttrs();
	}
	return retVal;
    }

    /**
     * Removes by position without re-encoding; the position counts from the start of the working
     * copy.
     */
    public Attribute deleteUnsignedAttrs(int elementIndex) throws PkiException {
	return deleteUnsignedAttrs(false, elementIndex);
    }

    public Attribute deleteUnsignedAttrs(boolean autoUpdate, int elementIndex)
	    throws PkiException {
	// The dirty flag is set only when the set reports a removed attribute.
	Attribute retVal = unsignedAttrs.delete(elementIndex);
	if (retVal != null) {
	    modifyUnsignedAttrs = true;
	    if (autoUpdate) {
		updateUnsignedAttrs();
	    }
	}
	return retVal;
    }

    /**
     * Flushes pending unsigned-attribute edits first, so the returned sequence matches the working
     * copy.
     */
    public Sequence getASN1Object() throws PkiException {
	updateUnsignedAttrs();
	return seq;
    }

    public X509Certificate getSignCert() {
	return cert;
    }

    /**
     * Package-private, so sibling CMS classes can record the signer certificate without running a
     * verify.
     */
    void setSignCert(X509Certificate cert) {
	this.cert = cert;
    }

    /**
     * Tests whether a certificate belongs to this signer. The sid must match the certificate. When
     * signed attributes exist, each signing-certificate attribute present, V1 and V2, must match
     * as well, using the hasher. Any PkiException along the way, including a malformed attribute,
     * yields false instead of propagating.
     */
    public boolean match(X509Certificate cert, Hashable hasher) {
	try {
	    if (!getSid().match(cert)) {
		return false;
	    }

	    Attributes attrs = getSignedAttrs();
	    // Without signed attributes there is nothing more to compare, so a sid match alone
	    // decides.
	    if (attrs == null) {
		return true;
	    }

	    if (!matchSigningCertificate(attrs, cert, hasher)) {
	    	return false;
	    }

	    if (!matchSigningCertificateV2(attrs, cert, hasher)) {
		return false;
	    }

	    return true;

	} catch (PkiException e) {
	    return false;
	}
    }

    /**
     * A missing attribute counts as a match. A present one must hold exactly one value. An
     * undecoded value is converted to the SigningCertificate schema, a sequence is used as is, and
     * anything else throws. SigningCertificate.match gives the result.
     */
    private boolean matchSigningCertificate(Attributes attrs,
	    X509Certificate cert, Hashable hasher) throws PkiException {
	Attribute attr = attrs
		.get("1.2.840.113549.1.9.16.2.12");
	if (attr == null) {
	    return true;
	}

	SetOf value = attr.getValue();
	if (value.size() != 1) {
	    throw new PkiException(
		    "bad SigningCertificate Attribute");
	}
	Sequence seq = null;
	ASN1Object obj = value.get(0);
	if (obj instanceof Unknown) {
	    seq = (Sequence) ((Unknown) obj)
		    .to(SigningCertificate.type);
	} else if (obj instanceof Sequence) {
	    seq = (Sequence) obj;
	} else {
	    throw new PkiException(
		    "bad SigningCertificate Attribute");
	}
	SigningCertificate signingCertificate = new SigningCertificate(seq);

	return signingCertificate.match(cert, hasher);
    }
    
    /**
     * Same rules as the V1 check, but the value is decoded against SigningCertificateV2's schema
     * and matched by that class.
     */
    private boolean matchSigningCertificateV2(Attributes attrs,
	    X509Certificate cert, Hashable hasher) throws PkiException {
	Attribute attr = attrs
		.get("1.2.840.113549.1.9.16.2.47");
	if (attr == null) {
	    return true;
	}

	SetOf value = attr.getValue();
	if (value.size() != 1) {
	    throw new PkiException(
		    "bad SigningCertificateV2 Attribute");
	}
	Sequence seq = null;
	ASN1Object obj = value.get(0);
	if (obj instanceof Unknown) {
	    seq = (Sequence) ((Unknown) obj)
		    .to(SigningCertificateV2.type);
	} else if (obj instanceof Sequence) {
	    seq = (Sequence) obj;
	} else {
	    throw new PkiException(
		    "bad SigningCertificateV2 Attribute");
	}
	SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(seq);

	return signingCertificateV2.match(cert, hasher);
    }
    
    /**
     * Whole-array form with no certificate set, so only the given certificate is tried.
     */
    public boolean verify(String contentTypeOid, byte[] tbs, Verifible verifier, Hashable hasher,
	    X509Certificate cert) throws PkiException {
	return verify(contentTypeOid,tbs,verifier,hasher,null,cert);
    }

    public boolean verify(String contentTypeOid, byte[] tbs, Verifible verifier, Hashable hasher,
	    CertificateSet certs, X509Certificate cert0) throws PkiException {
	// Uses the entire tbs array as the signed content.
	return verify(contentTypeOid,tbs,0,tbs.length,verifier,hasher,certs,cert0);
    }

    public boolean verify(String contentTypeOid, byte[] tbs, int offset, int length, Verifible verifier,
	    Hashable hasher, CertificateSet certs, X509Certificate cert0) throws PkiException {
	// A null digest tells the core method to hash tbs itself.
	return verify(contentTypeOid,null,tbs,offset,length,verifier,hasher,certs,cert0);
    }

    /**
     * Core verify with a candidate certificate. The given certificate is tried first, and the set
     * is searched only when it does not match. A non-null tbsHashValue means the caller supplies
     * the content digest and tbs is ignored; that path requires signed attributes. The result is
     * true only when the signature check passes.
     */
    private boolean verify(String contentTypeOid, byte[] tbsHashValue, byte[] tbs, int offset, int length, Verifible verifier,
	    Hashable hasher, CertificateSet certs, X509Certificate cert0) throws PkiException {
	// find signer's certificates from certificates
	X509Certificate cert = null;
	// Non-null arguments replace the stored implementations. They stay stored afterwards and serve
	// later timestamp checks.
	if (verifier != null)
	    this.verifier = verifier;
	if (hasher != null)
	    this.hasher = hasher;
	if (cert0 != null && match(cert0, this.hasher))
	    cert = cert0;
	if (cert == null && certs != null) {
	    int size = certs.size();
	    CertificateChoices cc;
	    // Only certificate choices of type 1 are tried, and the first one that passes match is
	    // used.
	    for (int i = 0; i < size; i++) {
		cc = certs.get(i);
		if (cc.getType() == 1) {
		    cert = cc.getX509PublicKeyCert();
		    if (cert != null) {
			if (!match(cert, this.hasher))
			    cert = null;
			else
			    break;
		    }
		}
	    }
	}
	// Clears any earlier signer certificate, so getSignCert does not report a stale one after a
	// failed lookup.
	if (cert == null) {
	    this.cert = null;
	    throw (new PkiException("no Certificate match"));
	}

	this.cert = cert;

	// Uses the resolved algorithm, which may be derived from the digest algorithm, not the raw
	// signatureAlgorithm field.
	AlgorithmIdentifier signAlgorithm = getTrueSignatureAlgorithm();
	PublicKey publicKey = cert.getSubjectPublicKeyInfo().getPublicKey();

	Attributes signedAttrs = getSignedAttrs();
	// Without signed attributes the signature covers the content bytes directly. A precomputed
	// digest cannot be checked that way and is rejected.
	if (signedAttrs == null) {
	    if(tbsHashValue!=null) {
		throw new PkiException("no signedAttrs");
	    }
	    if (this.verifier.verify(publicKey, signAlgorithm, tbs, offset,
		    length, getSignature())) {
		return true;
	    }
	} else {
	    // With signed attributes, the content type and message digest must agree before the
	    // signature is checked. Those mismatches throw, so false means only that the signature
	    // check failed.
	    if (!matchContentType(signedAttrs, contentTypeOid)) {
		throw (new PkiException("ContentType mismatch"));
	    }
	    if(tbsHashValue==null) {
		// Hashes the content with the signer's digest algorithm, not the signature algorithm.
		tbsHashValue=this.hasher.hash(getDigestAlgorithm(), tbs, offset, length);
	    }
	    if (!matchMessageDigest(signedAttrs, tbsHashValue)) {
		throw (new PkiException("MessageDigest mismatch"));
	    }
	    // The signature covers the DER encoding of the signed attributes, so tbs is replaced by
	    // that encoding and verified whole.
	    tbs = signedAttrs.getASN1Object().encode();
	    if (this.verifier.verify(publicKey, signAlgorithm, tbs, 0, tbs.length,
		    getSignature())) {
		return true;
	    }
	}

	return false;

    }

    public boolean verify(String contentTypeOid, byte[] tbs, Verifible verifier, Hashable hasher,
	    CertificateSet certs, Iterator<X509Certificate> it) throws PkiException {
	// Iterator form over the whole array. Certificates in the set are tried before the iterator's.
	return verify(contentTypeOid,tbs,0,tbs.length,verifier,hasher,certs,it);
    }

    public boolean verify(String contentTypeOid, byte[] tbs, int offset, int length, Verifible verifier,
	    Hashable hasher, CertificateSet certs, Iterator<X509Certificate> it) throws PkiException {
	// A null digest means the content in tbs is hashed here.
	return verify(contentTypeOid,null,tbs,offset,length,verifier,hasher,certs,it);
    }

    /**
     * Same flow as the candidate-certificate verify, except that getSignCert finds the signer
     * certificate by searching the set first and then the iterator.
     */
    private boolean verify(String contentTypeOid, byte[] tbsHashValue, byte[] tbs, int offset, int length, Verifible verifier,
	    Hashable hasher, CertificateSet certs, Iterator<X509Certificate> it) throws PkiException {
	X509Certificate cert = null;
	if (verifier != null)
	    this.verifier = verifier;
	if (hasher != null)
	    this.hasher = hasher;
	cert = getSignCert(this.hasher, certs, it);
	if (cert == null) {
	    this.cert = null;
	    throw (new PkiException("no Certificate match"));
	}

	this.cert = cert;

	AlgorithmIdentifier signAlgorithm = getTrueSignatureAlgorithm();
	PublicKey publicKey = cert.getSubjectPublicKeyInfo().getPublicKey();

	Attributes signedAttrs = getSignedAttrs();
	if (signedAttrs == null) {
	    if(tbsHashValue!=null) {
		throw new PkiException("no signedAttrs");
	    }
	    if (this.verifier.verify(publicKey, signAlgorithm, tbs, offset,
		    length, getSignature())) {
		return true;
	    }
	} else {
	    if (!matchContentType(signedAttrs, contentTypeOid)) {
		throw (new PkiException("ContentType mismatch"));
	    }
	    if(tbsHashValue==null) {
		tbsHashValue=this.hasher.hash(getDigestAlgorithm(), tbs, offset, length);
	    }
	    if (!matchMessageDigest(signedAttrs, tbsHashValue)) {
		throw (new PkiException("MessageDigest mismatch"));
	    }
	    tbs = signedAttrs.getASN1Object().encode();
	    if (this.verifier.verify(publicKey, signAlgorithm, tbs, 0, tbs.length,
		    getSignature())) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Verifies against a digest the caller already computed. Null content is passed, so only a
     * signer info with signed attributes can succeed.
     */
    public boolean verifyHash(String contentTypeOid, byte[] hashValue, Verifible verifier,
	    Hashable hasher, CertificateSet certs, X509Certificate cert0) throws PkiException {
	return verify(contentTypeOid,hashValue,null,0,0,verifier,hasher,certs,cert0);
    }

    /**
     * Iterator form of the digest check, searching the set before the iterator.
     */
    public boolean verifyHash(String contentTypeOid, byte[] hashValue, Verifible verifier,
	    Hashable hasher, CertificateSet certs, Iterator<X509Certificate> it) throws PkiException {
	return verify(contentTypeOid,hashValue,null,0,0,verifier,hasher,certs,it);
    }

    /**
     * Digest check with a single candidate certificate and no set.
     */
    public boolean verifyHash(String contentTypeOid, byte[] hashValue, Verifible verifier,
	    Hashable hasher, X509Certificate cert0) throws PkiException {
	return verifyHash(contentTypeOid,hashValue,verifier,hasher,null,cert0);
    }

    /**
     * Digest check that draws candidates only from the iterator.
     */
    public boolean verifyHash(String contentTypeOid, byte[] hashValue, Verifible verifier,
	    Hashable hasher, Iterator<X509Certificate> it) throws PkiException {
	return verifyHash(contentTypeOid,hashValue,verifier,hasher,null,it);
    }

    /**
     * Looks for the signer certificate in the type-1 choices of the set, then in the iterator,
     * skipping null entries. The iterator is consumed up to and including the matching
     * certificate, or to its end when none matches. Returns null when nothing matches.
     */
    public X509Certificate getSignCert(Hashable hasher,CertificateSet certs, Iterator<X509Certificate> it)
	    throws PkiException {
	// find signer's certificates from certificates
	X509Certificate cert = null;
	if (certs != null) {
	    int size = certs.size();
	    CertificateChoices cc;
	    for (int i = 0; i < size; i++) {
		cc = certs.get(i);
		if (cc.getType() == 1) {
		    cert = cc.getX509PublicKeyCert();
		    if (cert != null) {
			if (!match(cert, hasher))
			    cert = null;
			else
			    break;
		    }
		}
	    }
	}
	if (cert == null && it != null) {
	    X509Certificate tmpcert;
	    while (it.hasNext()) {
		tmpcert = it.next();
		if (tmpcert != null) {
		    if (!match(tmpcert, hasher))
			tmpcert = null;
		    else {
			cert = tmpcert;
			break;
		    }
		}
	    }
	}
	return cert;
    }

    /**
     * Iterator-only form with no certificate set.
     */
    public boolean verify(String contentTypeOid, byte[] tbs, Verifible verifier, Hashable hasher,
	    Iterator<X509Certificate> it) throws PkiException {
	return verify(contentTypeOid,tbs,verifier,hasher,null,it);
    }

    /**
     * A null OID skips the content-type check. Otherwise the attribute must exist with exactly one
     * value convertible to an OBJECT IDENTIFIER, and its dotted form must equal the argument.
     */
    private boolean matchContentType(Attributes attrs, String oid)
	    throws PkiException {
	if (oid == null) {
	    return true;
	}
	Attribute attr = attrs.get("1.2.840.113549.1.9.3");
	if (attr == null) {
	    throw (new PkiException("no ContentType Attribute"));
	}
	SetOf value = attr.getValue();
	if (value.size() != 1) {
	    throw (new PkiException("bad ContentType Attribute"));
	}
	ASN1Object obj = value.get(0);
	ASN1Object obj0 = obj.to(ObjectIdentifierType.getInstance());
	if (obj0 == null) {
	    throw (new PkiException("bad ContentType Attribute"));
	}
	return oid.equals(((ObjectIdentifier) obj0).getString());
    }

    /**
     * The message-digest attribute must exist with exactly one value convertible to an OCTET
     * STRING. Its bytes are compared with hashValue by content.
     */
    private boolean matchMessageDigest(Attributes attrs, byte[] hashValue)
	    throws PkiException {

	Attribute attr = attrs.get("1.2.840.113549.1.9.4");
	if (attr == null) {
	    throw (new PkiException("no MessageDigest Attribute"));
	}
	SetOf value = attr.getValue();
	if (value.size() != 1) {
	    throw (new PkiException("bad MessageDigest Attribute"));
	}
	ASN1Object obj = value.get(0);
	ASN1Object obj0 = obj.to(OctetStringType.getInstance());
	if (obj0 == null) {
	    throw (new PkiException("bad MessageDigest Attribute"));
	}
	return Arrays.equals(hashValue, ((OctetString) obj0).getValue());
    }

    /**
     * <p>if signatureAlgorithm is rsaEncryption then determined signature algorithm
     * using algorithm of digest</p>
     * @return AlgorithmIdentifier
     * @throws PkiException error while generated AlgorithmIdentifier
     */
    public AlgorithmIdentifier getTrueSignatureAlgorithm() throws PkiException {
	// Any signature algorithm other than the OID checked here is returned unchanged, and the
	// digest field is then not consulted.
	AlgorithmIdentifier signatureAlgorithm = getSignatureAlgorithm();
	if (!signatureAlgorithm.getOid().equals("1.2.840.113549.1.1.1")) {
	    return signatureAlgorithm;
	}

	// Maps the digest OID to a combined signature OID with null parameters. For example, digest
	// "1.3.14.3.2.26" yields "1.2.840.113549.1.1.5". A digest OID outside this list throws, so
	// signature verification of such a signer fails instead of guessing.
	AlgorithmIdentifier digestAlgorithm = getDigestAlgorithm();
	String digestOid = digestAlgorithm.getOid();
	String signatureOid;
	if (digestOid.equals("1.2.840.113549.2.2")) {
	    signatureOid = "1.2.840.113549.1.1.2";
	} else if (digestOid.equals("1.2.840.113549.2.5")) {
	    signatureOid = "1.2.840.113549.1.1.4";
	} else if (digestOid.equals("1.3.14.3.2.26")) {
	    signatureOid = "1.2.840.113549.1.1.5";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.4")) {
	    signatureOid = "1.2.840.113549.1.1.14";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.1")) {
	    signatureOid = "1.2.840.113549.1.1.11";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.2")) {
	    signatureOid = "1.2.840.113549.1.1.12";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.3")) {
	    signatureOid = "1.2.840.113549.1.1.13";
	} else if (digestOid.equals("1.2.156.10197.1.401")) {
	    signatureOid = "1.2.156.10197.1.504";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.5")) {
	    signatureOid = "1.2.840.113549.1.1.15";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.6")) {
	    signatureOid = "1.2.840.113549.1.1.16";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.7")) {
	    signatureOid = "2.16.840.1.101.3.4.3.13";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.8")) {
	    signatureOid = "2.16.840.1.101.3.4.3.14";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.9")) {
	    signatureOid = "2.16.840.1.101.3.4.3.15";
	} else if (digestOid.equals("2.16.840.1.101.3.4.2.10")) {
	    signatureOid = "2.16.840.1.101.3.4.3.16";
	} else {
	    throw (new PkiException("unknown signature algorithm"));
	}
	return AlgorithmIdentifier
		.CreateAlgorithmIdentifierNullParam(signatureOid);
    }

    /**
     * Reports only whether an attribute of that type is present. The result is false when the
     * signer has no signed attributes at all.
     */
    private boolean hasSignedAttribute(String oid) throws PkiException {
        Attributes attrs = getSignedAttrs();
        if (attrs == null) {
            return false;
        }

        Attribute attr = attrs.get(oid);
        if (attr != null) {
            return true;
        }

        return false;
    }

    /**
     * Presence test in the signed attributes, with no check of the attribute's content.
     */
    public boolean hasSigningCertificateAttribute() throws PkiException {
        return hasSignedAttribute("1.2.840.113549.1.9.16.2.12");
    }

    public boolean hasSigningCertificateV2Attribute() throws PkiException {
        return hasSignedAttribute("1.2.840.113549.1.9.16.2.47");
    }

    /**
     * Exposes the shared schema so other types can match or decode SignerInfo values.
     */
    public static SequenceType getASN1Type() {
	return type;
    }
    
    /**
     * The attach methods pass this to the timestamp request; nothing here checks it for null.
     */
    public void setHttpImplement(IHttp http){
    	this.http=http;
    }
    
    /**
     * Also replaced by any signature verify call given a non-null verifier.
     */
    public void setVerifyImplement(Verifible verifier){
    	this.verifier=verifier;
    }
    
    /**
     * Passed to the timestamp request by every attach method.
     */
    public void setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
    	this.randGenerator=randGenerator;
    }
    
    /**
     * Also replaced by any signature verify call given a non-null hasher. The timestamp and
     * archive methods use it for their digests.
     */
    public void setHashImplement(Hashable hasher){
    	this.hasher=hasher;
    }
    
    // ==============================================================================================
    // content-time-stamp
    // ==============================================================================================
    public boolean hasContentTimeStamp() {
	// Any PkiException while reading the signed attributes is reported as absence, not thrown.
	try {
	    Attributes signedAttrs = getSignedAttrs();
	    if (signedAttrs == null) {
		return false;
	    }
	    Attribute attr = signedAttrs.get("1.2.840.113549.1.9.16.2.20");
	    if (attr == null) {
		return false;
	    } else {
		return true;
	    }
	} catch (PkiException e) {
	    return false;
	}
    }

    public boolean verifyContentTimeStamp(byte[] tbs) throws PkiException {
	// Checks the content timestamp in the signed attributes. TimeStampResp first checks the token,
	// then its first signer certificate is recorded and its imprint compared with a digest of tbs.
	// An imprint mismatch throws; a failed token check returns false.
	SignedData content=getContentTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(content, verifier, hasher)) {
	    return false;
	}
	contentTimeStampCert=content.getSignCert(0);
	contentTimeStampTime=checkTstInfo(content,tbs);
	contentTimeStampObject=content;
	return true;
    }

    /**
     * Same check, offering the given certificate to TimeStampResp for the token's signature.
     */
    public boolean verifyContentTimeStamp(byte[] tbs, X509Certificate cert) throws PkiException {
	SignedData content=getContentTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(content, verifier, hasher, cert)) {
	    return false;
	}
	contentTimeStampCert=content.getSignCert(0);
	contentTimeStampTime=checkTstInfo(content,tbs);
	contentTimeStampObject=content;
	return true;
    }

    /**
     * Same check, drawing candidate certificates for the token from the iterator.
     */
    public boolean verifyContentTimeStamp(byte[] tbs, Iterator<X509Certificate> it) throws PkiException {
	SignedData content=getContentTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(content, verifier, hasher, it)) {
	    return false;
	}
	contentTimeStampCert=content.getSignCert(0);
	contentTimeStampTime=checkTstInfo(content,tbs);
	contentTimeStampObject=content;
	return true;
    }

    /**
     * A missing attribute throws NonExistentException, a separate type callers can catch to tell
     * absence from malformation. The attribute must hold exactly one value, which is re-encoded
     * and parsed into a SignedData.
     */
    private SignedData getContentTimeStampToken() throws PkiException {
	Attributes signedAttrs = getSignedAttrs();
	if (signedAttrs == null) {
	    throw new NonExistentException("no content-time-stamp");		
	}
	Attribute attr = signedAttrs.get("1.2.840.113549.1.9.16.2.20");
	if (attr == null) {
	    throw new NonExistentException("no content-time-stamp");		
	}
	SetOf setOf=attr.getValue();
	int size=setOf.size();
	if(size<1) {
	    throw new PkiException("no content-time-stamp");		
	}
	else if(size>1) {
	    throw new PkiException("content-time-stamp to much "+size);		
	}
	return new SignedData(setOf.get(0).encode());
    }

    /**
     * Hashes tbs with the algorithm named in the token's message imprint, so the stored hasher
     * must support that algorithm. Returns the token's time on a match and throws
     * MessageImprintMisMatchException otherwise.
     */
    private Date checkTstInfo(SignedData content,byte[] tbs) throws PkiException {
	// message-imprint
	ASN1Object obj=content.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
	TSTInfo tstInfo=new TSTInfo((Sequence)obj);
	MessageImprint messageImprint=tstInfo.getMessageImprint();
	AlgorithmIdentifier hashAlgorithm=messageImprint.getHashAlgorithm();
	byte[] hashValue=hasher.hash(hashAlgorithm, tbs, 0, tbs.length);			
	if(!Arrays.equals(hashValue, messageImprint.getHashedMessage())){
	    throw new MessageImprintMisMatchException();
	}
	return tstInfo.getTime();	
    }


    // ==============================================================================================
    // signature-time-stamp
    // ==============================================================================================
    public Date attachSignatureTimeStamp(final String tsaUrl, final AlgorithmIdentifier digestAlgorithm)throws PkiException {
	// Timestamps the raw signature value. A token is requested from the TSA URL using the stored
	// HTTP, hasher, verifier and random generator. It is then stored as an unsigned attribute, and
	// its time, certificate and parsed token are recorded.
	byte[] signature=getSignature();
	TimeStampRespInfo info=Signer.getTimeStampToken(tsaUrl, digestAlgorithm,signature,http,hasher,verifier,randGenerator,null);
	Attribute attribute = new Attribute("1.2.840.113549.1.9.16.2.14", info.getTokenObject());
	// Auto-update re-encodes seq at once, so getASN1Object already includes the new attribute.
	addUnsignedAttrs(true, attribute);
	signatureTimeStampTime=info.getTime();
	signatureTimeStampCert=info.getCert();
	signatureTimeStampObject=new SignedData((Sequence)info.getTokenObject());
	return signatureTimeStampTime;
    }

    public boolean hasSignatureTimeStamp() {
	return hasUnsignedAttrs("1.2.840.113549.1.9.16.2.14");
    }

    /**
     * Reads the working copy, so an attribute added without auto-update already counts as present.
     */
    private boolean hasUnsignedAttrs(String oid) {
	if (unsignedAttrs == null) {
	    return false;
	} else {
	    Attribute attr = unsignedAttrs.get(oid);
	    if (attr != null) {
		return true;
	    }
	}
	return false;
    }

    public boolean verifySignatureTimeStamp() throws PkiException {
	// Checks the signature timestamp token, then matches its imprint against this signer's
	// signature bytes.
	SignedData signature=getSignatureTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(signature, verifier, hasher)) {
	    return false;
	}
	signatureTimeStampCert=signature.getSignCert(0);
	signatureTimeStampTime=checkTstInfo(signature,getSignature());
	signatureTimeStampObject=signature;
	return true;
    }

    /**
     * Same check, offering the given certificate for the token's signature.
     */
    public boolean verifySignatureTimeStamp(X509Certificate cert) throws PkiException {
	SignedData signature=getSignatureTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(signature, verifier, hasher, cert)) {
	    return false;
	}
	signatureTimeStampCert=signature.getSignCert(0);
	signatureTimeStampTime=checkTstInfo(signature,getSignature());
	signatureTimeStampObject=signature;
	return true;
    }

    /**
     * Same check, drawing token-signer candidates from the iterator.
     */
    public boolean verifySignatureTimeStamp(Iterator<X509Certificate> it) throws PkiException {
	SignedData signature=getSignatureTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(signature, verifier, hasher, it)) {
	    return false;
	}
	signatureTimeStampCert=signature.getSignCert(0);
	signatureTimeStampTime=checkTstInfo(signature,getSignature());
	signatureTimeStampObject=signature;
	return true;
    }

    /**
     * Same lookup rules as for the content timestamp, applied to the working copy of the unsigned
     * attributes.
     */
    private SignedData getSignatureTimeStampToken() throws PkiException {
	if (unsignedAttrs == null) {
	    throw new NonExistentException("no signature-time-stamp");
	}
	Attribute attr = unsignedAttrs.get("1.2.840.113549.1.9.16.2.14");
	if(attr==null) {
	    throw new NonExistentException("no signature-time-stamp");
	}
	SetOf setOf=attr.getValue();
	int size=setOf.size();
	if(size<1) {
	    throw new PkiException("no signature-time-stamp");
	}
	else if(size>1) {
	    throw new PkiException("signature-time-stamp to much "+size);
	}
	return new SignedData(setOf.get(0).encode());
    }

    /**
     * Null until an attach or a verify of the signature timestamp has run.
     */
    public Date getSignatureTimeStampTime() throws PkiException {
	return signatureTimeStampTime;
    }

    public X509Certificate getSignatureTimeStampCert() throws PkiException {
	return signatureTimeStampCert;
    }

    public SignedData getSignatureTimeStampObject() throws PkiException {
	return signatureTimeStampObject;
    }

    // ==============================================================================================
    // CAdES-C-time-stamp,Timestamp
    // ==============================================================================================
    public Date attachESCTimeStamp(final String tsaUrl, final AlgorithmIdentifier digestAlgorithm) throws PkiException{
	// The data is built before the TSA is contacted, so a missing required unsigned attribute
	// throws without any network call.
	TimeStampRespInfo info = Signer.getTimeStampToken(tsaUrl, digestAlgorithm, getESCTimeStampHashData(),http,hasher,verifier,randGenerator,null);
	Attribute attribute = new Attribute("1.2.840.113549.1.9.16.2.25", info.getTokenObject());
	addUnsignedAttrs(true, attribute);
	escTimeStampTime=info.getTime();
	escTimeStampCert=info.getCert();
	escTimeStampObject=new SignedData((Sequence)info.getTokenObject());
	return escTimeStampTime;
    }

    /**
     * Builds the bytes this timestamp covers, in a fixed order. First comes the signature value,
     * then the signature timestamp, then the complete certificate references, then the complete
     * revocation references. The verify methods rebuild the same bytes, so changing the order or
     * the encoding call would make existing tokens fail their imprint check.
     */
    private byte[] getESCTimeStampHashData() throws PkiException{
	try {
	    ASN1Object obj;
	    Attribute attribute;
	    byte[] signature = getSignature();

	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    outputStream.write(signature);

	    if (unsignedAttrs == null) {
		throw new PkiException("no unsignedAttrs");		
	    }

	    attribute = unsignedAttrs.get("1.2.840.113549.1.9.16.2.14");
	    if (attribute == null) {
		throw new PkiException("no signature-time-stamp");
	    }
	    obj=attribute.getASN1Object();
	    // Each attribute contributes the output of its type's encodeContent rather than encode.
	    // The verify side calls this same method, so both sides agree.
	    outputStream.write(obj.getASN1Type().encodeContent(obj));

	    attribute = unsignedAttrs.get("1.2.840.113549.1.9.16.2.21");
	    if (attribute == null) {
		throw new PkiException("no complete-certificate-references");
	    }
	    obj=attribute.getASN1Object();
	    outputStream.write(obj.getASN1Type().encodeContent(obj));

	    attribute = unsignedAttrs.get("1.2.840.113549.1.9.16.2.22");
	    if (attribute == null) {
		throw new PkiException("no complete-revocation-references");
	    }
	    obj=attribute.getASN1Object();
	    outputStream.write(obj.getASN1Type().encodeContent(obj));

	    return outputStream.toByteArray();

	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}

    }

    /**
     * Presence test in the working copy of the unsigned attributes.
     */
    public boolean hasESCTimeStamp() {
	return hasUnsignedAttrs("1.2.840.113549.1.9.16.2.25");
    }

    public boolean verifyESCTimeStamp() throws PkiException{
	// Checks the CAdES-C token, then compares its imprint with a digest of the rebuilt input,
	// recomputed from the current unsigned attributes.
	SignedData escType=getESCTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(escType, verifier, hasher)) {
	    return false;
	}
	escTimeStampCert=escType.getSignCert(0);
	escTimeStampTime=checkTstInfo(escType,getESCTimeStampHashData());
	escTimeStampObject=escType;
	return true;
    }

    /**
     * Same check, offering the given certificate for the token's signature.
     */
    public boolean verifyESCTimeStamp(X509Certificate cert) throws PkiException{
	SignedData escType=getESCTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(escType, verifier, hasher, cert)) {
	    return false;
	}
	escTimeStampCert=escType.getSignCert(0);
	escTimeStampTime=checkTstInfo(escType,getESCTimeStampHashData());
	escTimeStampObject=escType;
	return true;
    }

    /**
     * Same check, drawing token-signer candidates from the iterator.
     */
    public boolean verifyESCTimeStamp(Iterator<X509Certificate> it) throws PkiException{
	SignedData escType=getESCTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(escType, verifier, hasher, it)) {
	    return false;
	}
	escTimeStampCert=escType.getSignCert(0);
	escTimeStampTime=checkTstInfo(escType,getESCTimeStampHashData());
	escTimeStampObject=escType;
	return true;
    }

    /**
     * Exactly one token value is required. Absence of the attribute or of any unsigned attributes
     * throws NonExistentException.
     */
    private SignedData getESCTimeStampToken() throws PkiException{
	if (unsignedAttrs == null) {
	    throw new NonExistentException("no CAdES-C-time-stamp");
	}
	Attribute attr = unsignedAttrs.get("1.2.840.113549.1.9.16.2.25");
	if(attr==null) {
	    throw new NonExistentException("no CAdES-C-time-stamp");
	}
	SetOf setOf=attr.getValue();
	int size=setOf.size();
	if(size<1) {
	    throw new PkiException("no CAdES-C-time-stamp");
	}
	else if(size>1) {
	    throw new PkiException("CAdES-C-time-stamp to much "+size);
	}
	return new SignedData(setOf.get(0).encode());
    }

    /**
     * Null until an attach or verify of the CAdES-C timestamp has run.
     */
    public Date getESCTimeStampTime() throws PkiException {
	return escTimeStampTime;
    }

    public X509Certificate getESCTimeStampCert() throws PkiException {
	return escTimeStampCert;
    }

    public SignedData getESCTimeStampObject() throws PkiException {
	return escTimeStampObject;
    }

    // ==============================================================================================
    // TimestampedCertsCRLs,Timestamp
    // ==============================================================================================

    public Date attachCertCRLTimeStamp(final String tsaUrl, final AlgorithmIdentifier digestAlgorithm) throws PkiException{
	// As with the CAdES-C timestamp, the input is built first, so missing reference attributes
	// throw before any request.
	TimeStampRespInfo info = Signer.getTimeStampToken(tsaUrl, digestAlgorithm, getCertCRLTimeStampHashData(),http,hasher,verifier,randGenerator,null);
	Attribute attribute = new Attribute("1.2.840.113549.1.9.16.2.26", info.getTokenObject());
	addUnsignedAttrs(true, attribute);
	certCrlTimeStampTime=info.getTime();
	certCrlTimeStampCert=info.getCert();
	certCrlTimeStampObject=new SignedData((Sequence)info.getTokenObject());
	return certCrlTimeStampTime;
    }

    /**
     * Covers only the certificate-reference and revocation-reference attributes, in that order,
     * each through encodeContent. Neither the signature nor the signature timestamp is included.
     */
    private byte[] getCertCRLTimeStampHashData() throws PkiException{
	try {
	    ASN1Object obj;
	    Attribute attribute;
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	    if (unsignedAttrs == null) {
		throw new PkiException("no unsignedAttrs");		
	    }

	    attribute = unsignedAttrs.get("1.2.840.113549.1.9.16.2.21");
	    if (attribute == null) {
		throw new PkiException("no complete-certificate-references");
	    }
	    obj=attribute.getASN1Object();
	    outputStream.write(obj.getASN1Type().encodeContent(obj));

	    attribute = unsignedAttrs.get("1.2.840.113549.1.9.16.2.22");
	    if (attribute == null) {
		throw new PkiException("no complete-revocation-references");
	    }
	    obj=attribute.getASN1Object();
	    outputStream.write(obj.getASN1Type().encodeContent(obj));

	    return outputStream.toByteArray();

	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }

    /**
     * Presence test in the working copy of the unsigned attributes.
     */
    public boolean hasCertCRLTimeStamp(){
	return hasUnsignedAttrs("1.2.840.113549.1.9.16.2.26");
    }

    public boolean verifyCertCRLTimeStamp() throws PkiException{
	// Checks the certs-and-CRLs token, then matches its imprint against the two reference
	// attributes as they stand now.
	SignedData certCRLTimeStamp= getCertCRLTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(certCRLTimeStamp, verifier, hasher)) {
	    return false;
	}
	certCrlTimeStampCert=certCRLTimeStamp.getSignCert(0);
	certCrlTimeStampTime=checkTstInfo(certCRLTimeStamp,getCertCRLTimeStampHashData());
	certCrlTimeStampObject=certCRLTimeStamp;
	return true;
    }

    /**
     * Same check, offering the given certificate for the token's signature.
     */
    public boolean verifyCertCRLTimeStamp(X509Certificate cert) throws PkiException{
	SignedData certCRLTimeStamp= getCertCRLTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(certCRLTimeStamp, verifier, hasher,cert)) {
	    return false;
	}
	certCrlTimeStampCert=certCRLTimeStamp.getSignCert(0);
	certCrlTimeStampTime=checkTstInfo(certCRLTimeStamp,getCertCRLTimeStampHashData());
	certCrlTimeStampObject=certCRLTimeStamp;
	return true;
    }

    /**
     * Same check, drawing token-signer candidates from the iterator.
     */
    public boolean verifyCertCRLTimeStamp(Iterator<X509Certificate> it) throws PkiException{
	SignedData certCRLTimeStamp= getCertCRLTimeStampToken();
	if (!TimeStampResp.verifyTimeStamp(certCRLTimeStamp, verifier, hasher,it)) {
	    return false;
	}
	certCrlTimeStampCert=certCRLTimeStamp.getSignCert(0);
	certCrlTimeStampTime=checkTstInfo(certCRLTimeStamp,getCertCRLTimeStampHashData());
	certCrlTimeStampObject=certCRLTimeStamp;
	return true;
    }

    /**
     * Exactly one token value is required; a missing attribute throws NonExistentException.
     */
    private SignedData getCertCRLTimeStampToken() throws PkiException{
	if (unsignedAttrs == null) {
	    throw new NonExistentException("no TimestampedCertsCRLs");
	}
	Attribute attr = unsignedAttrs.get("1.2.840.113549.1.9.16.2.26");
	if(attr==null) {
	    throw new NonExistentException("no TimestampedCertsCRLs");
	}
	SetOf setOf=attr.getValue();
	int size=setOf.size();
	if(size<1) {
	    throw new PkiException("no TimestampedCertsCRLs");
	}
	else if(size>1) {
	    throw new PkiException("TimestampedCertsCRLs to much "+size);
	}
	return new SignedData(setOf.get(0).encode());
    }

    /**
     * Null until an attach or verify of this timestamp kind has run.
     */
    public Date getCertCRLTimeStampTime() throws PkiException {
	return certCrlTimeStampTime;
    }

    public X509Certificate getCertCRLTimeStampCert() throws PkiException {
	return certCrlTimeStampCert;
    }

    public SignedData getCertCRLTimeStampObject() throws PkiException {
	return certCrlTimeStampObject;
    }

    /**
     * Compares by identity (==), not equality. The argument has to be the same object
     * unsignedAttrs.get yields, such as one taken from getArchiveTimeStampV2Attributes. A
     * separately decoded but equal attribute gives -1.
     */
    private int getUnsignedAttrIndex(Attribute attribute) throws PkiException {
	if (unsignedAttrs == null) {
		return -1;
	}
	
	int size = unsignedAttrs.size();
	for (int i = 0; i < size; i++) {
	    if (unsignedAttrs.get(i) == attribute) {
		return i;
	    }
	}
	return -1;
    }
    
    /**
     * Wraps the first lastIndex unsigned attributes, those before the archive token being checked,
     * in a tag-1 field. For example, attributes [A, B, ATS, C] with lastIndex 2 give a field
     * holding [A, B].
     */
    private TaggedValue newUnsignedAttrs(int lastIndex) throws PkiException{
	Attributes attrs=new Attributes(false);
	for(int i=0;i<lastIndex;i++){
	    attrs.add(unsignedAttrs.get(i));
	}
	return new TaggedValue(ASN1Object.Context, 1, true, attrs.getASN1Object());
    }

    // ==============================================================================================
    // archive-time-stamp-v2
    // ==============================================================================================

    public Date attachArchiveTimeStampTokenV2(SignedData signedData, byte[] tbs, final String tsaUrl, final AlgorithmIdentifier digestAlgorithm) throws PkiException {
	try {
	    // Collects the v2 archive input in memory. It takes the encapsulated content info
	    // encoding, then the external content when the signed data is detached, then the
	    // certificates and crls fields if present, then every field of this signer info.
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    
	    //signedData data
	    outputStream.write(signedData.getEncapContentInfo().getASN1Object().encode());
	    if(signedData.isDetached()){
		outputStream.write(tbs);
	    }
	    Sequence signDataSeq=(Sequence)signedData.getASN1Object();
	    //certificates
	    ASN1Object obj=signDataSeq.get("certificates");
	    if(obj!=null){
		outputStream.write(obj.encode());
	    }
	    //crls
	    obj=signDataSeq.get("crls");
	    if(obj!=null){
		outputStream.write(obj.encode());
	    }

	    //SignerInfo Attrs
	    Sequence seq =getASN1Object();
	    int size = seq.size();
	    // Includes the unsigned attributes field as it stands. Verification rebuilds this by
	    // taking every field but the last, plus only the attributes before the token. That equals
	    // this input when the token is appended last to an existing set.
	    for(int i=0;i<size;i++){
		obj=seq.get(i);
		outputStream.write(obj.encode());
	    }

	    TimeStampRespInfo info=Signer.getTimeStampToken(tsaUrl, digestAlgorithm, outputStream.toByteArray(),http,hasher,verifier,randGenerator,null);		
	    Attribute attribute = new Attribute("1.2.840.113549.1.9.16.2.48", info.getTokenObject());
	    addUnsignedAttrs(true, attribute);
	    archiveTimeStampV2Time=info.getTime();
	    archiveTimeStampV2Cert=info.getCert();
	    archiveTimeStampV2Object=new SignedData((Sequence)info.getTokenObject());
	    return archiveTimeStampV2Time;
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }

    /**
     * Streaming form of the v2 attach. It feeds the same pieces, in the same order, into the
     * stored hasher, so detached content is read from the stream rather than held in memory. The
     * finished digest is sent through getTimeStampTokenByHashValue. The hasher must be set
     * beforehand.
     */
    public Date attachArchiveTimeStampTokenV2(SignedData signedData, InputStream inputStream, final String tsaUrl, final AlgorithmIdentifier digestAlgorithm) throws PkiException {
	try {
	    hasher.init(digestAlgorithm);
	    byte[] b; 
	    
	    //signedData data
	    b=signedData.getEncapContentInfo().getASN1Object().encode();
	    hasher.update(b, 0, b.length);
	    if(signedData.isDetached()){
		hashUpdate(hasher, inputStream);
	    }
	    
	    Sequence signDataSeq=(Sequence)signedData.getASN1Object();
	    //certificates
	    ASN1Object obj=signDataSeq.get("certificates");
	    if(obj!=null){
		b=obj.encode();
		hasher.update(b, 0, b.length);
	    }
	    //crls
	    obj=signDataSeq.get("crls");
	    if(obj!=null){
		b=obj.encode();
		hasher.update(b, 0, b.length);
	    }

	    //SignerInfo Attrs
	    Sequence seq =getASN1Object();
	    int size = seq.size();
	    for(int i=0;i<size;i++){
		obj=seq.get(i);
		b=obj.encode();
		hasher.update(b, 0, b.length);
	    }
	    
	    TimeStampRespInfo info=Signer.getTimeStampTokenByHashValue(tsaUrl, digestAlgorithm, hasher.digest(),http,hasher,verifier,randGenerator,null);		
	    Attribute attribute = new Attribute("1.2.840.113549.1.9.16.2.48", info.getTokenObject());
	    addUnsignedAttrs(true, attribute);
	    archiveTimeStampV2Time=info.getTime();
	    archiveTimeStampV2Cert=info.getCert();
	    archiveTimeStampV2Object=new SignedData((Sequence)info.getTokenObject());
	    return archiveTimeStampV2Time;
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }

    /**
     * Reads to the end of the stream in 8192-byte chunks and feeds each read's actual length to
     * the hasher. The stream is not closed here.
     */
    private void hashUpdate(Hashable hasher,InputStream inputStream) throws IOException, PkiException {
	byte[] b = new byte[8192];
	int readLen;
	while((readLen=inputStream.read(b))!=-1){
	    hasher.update(b, 0, readLen);
	}
    }

    // ==============================================================================================
    // archive-time-stamp-v3
    // ==============================================================================================

    public Date attachArchiveTimeStampTokenV3(SignedData signedData, byte[] tbs, ATSHashIndex archiveHashIndex,  final String tsaUrl, final AlgorithmIdentifier digestAlgorithm) throws PkiException {
	// Builds the v3 archive input. It is the DER of the content-type OID, then a digest of the
	// content (external tbs when detached, otherwise the encapsulated content), then every signer
	// info field except the unsigned attributes, then the encoded hash index. The token is stored
	// under the archive v3 OID.
	try {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	    // Checked first because the content digest below is computed locally with the stored
	    // hasher.
	    if(hasher==null){
		throw new PkiException("no hasher");
	    }

	    //encapContentInfo.eContentType
	    EncapsulatedContentInfo encapContentInfo=signedData.getEncapContentInfo();
	    String eContentType=encapContentInfo.getContentType();
	    outputStream.write(new ObjectIdentifier(eContentType).encode());
	    
	    //hash data content
	    byte[]hashed;
	    if(signedData.isDetached()){
		hashed=hasher.hash(digestAlgorithm, tbs, 0, tbs.length);
	    }
	    else{
		byte[] eContent=encapContentInfo.getTbs();
		hashed=hasher.hash(digestAlgorithm, eContent, 0, eContent.length);
	    }
	    outputStream.write(hashed);

	    //SignerInfo Attributes
	    seq =getASN1Object();
	    int size = seq.size();
	    // When present, the unsigned attributes field is last, so reducing the count by one leaves
	    // it out of the input.
	    if (seq.get("unsignedAttrs") != null) {
		size--;
	    }
	    ASN1Object obj;
	    for(int i=0;i<size;i++){
		obj=seq.get(i);
		outputStream.write(obj.encode());
	    }

	    //ATSHashIndex attribute
	    {
		// Records that this token used the older hash-index format and clears the other one.
		this.atsHashIndex=archiveHashIndex;
		this.atsHashIndexV3=null;
		obj=archiveHashIndex.getASN1Object();
		outputStream.write(obj.encode());
		// The index is also wrapped as an attribute under its own OID and passed to the token
		// request along with the data.
		Attribute attribute=new Attribute("0.4.0.1733.2.5", obj);

		TimeStampRespInfo info=Signer.getTimeStampToken(tsaUrl, digestAlgorithm, outputStream.toByteArray(),http,hasher,verifier,randGenerator,attribute);
		attribute = new Attribute("0.4.0.1733.2.4", info.getTokenObject());
		addUnsignedAttrs(true, attribute);
		archiveTimeStampV3Time = info.getTime();
		archiveTimeStampV3Cert = info.getCert();
		archiveTimeStampV3Object = new SignedData((Sequence)info.getTokenObject());
	    }

	    return archiveTimeStampV3Time;
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }

    /**
     * Same as the tbs variant, but the caller supplies the content digest. The verify methods
     * recompute that digest with the token imprint's algorithm, so the supplied digest must have
     * been made with that algorithm.
     */
    public Date attachArchiveTimeStampTokenV3ByHashValue(SignedData signedData, byte[] hashed, ATSHashIndex archiveHashIndex,  final String tsaUrl, final AlgorithmIdentifier digestAlgorithm) throws PkiException {
	try {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	    if(hasher==null){
		throw new PkiException("no hasher");
	    }

	    //encapContentInfo.eContentType
	    EncapsulatedContentInfo encapContentInfo=signedData.getEncapContentInfo();
	    String eContentType=encapContentInfo.getContentType();
	    outputStream.write(new ObjectIdentifier(eContentType).encode());
	    
	    //hash data content
	    outputStream.write(hashed);

	    //SignerInfo Attributes
	    seq =getASN1Object();
	    int size = seq.size();
	    if (seq.get("unsignedAttrs") != null) {
		size--;
	    }
	    ASN1Object obj;
	    for(int i=0;i<size;i++){
		obj=seq.get(i);
		outputStream.write(obj.encode());
	    }

	    //ATSHashIndex attribute
	    {
		this.atsHashIndex=archiveHashIndex;
		this.atsHashIndexV3=null;
		obj=archiveHashIndex.getASN1Object();
		outputStream.write(obj.encode());
		Attribute attribute=new Attribute("0.4.0.1733.2.5", obj);

		TimeStampRespInfo info=Signer.getTimeStampToken(tsaUrl, digestAlgorithm, outputStream.toByteArray(),http,hasher,verifier,randGenerator,attribute);
		attribute = new Attribute("0.4.0.1733.2.4", info.getTokenObject());
		addUnsignedAttrs(true, attribute);
		archiveTimeStampV3Time = info.getTime();
		archiveTimeStampV3Cert = info.getCert();
		archiveTimeStampV3Object = new SignedData((Sequence)info.getTokenObject());
	    }
	    return archiveTimeStampV3Time;
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }

    /**
     * Variant with the ATSHashIndexV3 format. The input layout is the same; the index goes under
     * its own OID, while the token attribute keeps the same archive v3 OID.
     */
    public Date attachArchiveTimeStampTokenV3(SignedData signedData, byte[] tbs, ATSHashIndexV3 archiveHashIndexV3,  final String tsaUrl, final AlgorithmIdentifier digestAlgorithm) throws PkiException {
	try {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	    if(hasher==null){
		throw new PkiException("no hasher");
	    }

	    //encapContentInfo.eContentType
	    EncapsulatedContentInfo encapContentInfo=signedData.getEncapContentInfo();
	    String eContentType=encapContentInfo.getContentType();
	    outputStream.write(new ObjectIdentifier(eContentType).encode());
	    
	    //hash data content
	    byte[]hashed;
	    if(signedData.isDetached()){
		hashed=hasher.hash(digestAlgorithm, tbs, 0, tbs.length);
	    }
	    else{
		byte[] eContent=encapContentInfo.getTbs();
		hashed=hasher.hash(digestAlgorithm, eContent, 0, eContent.length);
	    }
	    outputStream.write(hashed);

	    //SignerInfo Attributes
	    seq =getASN1Object();
	    int size = seq.size();
	    if (seq.get("unsignedAttrs") != null) {
		size--;
	    }
	    ASN1Object obj;
	    for(int i=0;i<size;i++){
		obj=seq.get(i);
		outputStream.write(obj.encode());
	    }

	    //ATSHashIndexV3 attribute
	    {
		this.atsHashIndex=null;
		// Records that this token used the V3 hash-index format and clears the older one.
		this.atsHashIndexV3=archiveHashIndexV3;
		obj=archiveHashIndexV3.getASN1Object();
		outputStream.write(obj.encode());
		Attribute attribute=new Attribute("0.4.0.19122.1.5", obj);

		TimeStampRespInfo info=Signer.getTimeStampToken(tsaUrl, digestAlgorithm, outputStream.toByteArray(),http,hasher,verifier,randGenerator,attribute);
		attribute = new Attribute("0.4.0.1733.2.4", info.getTokenObject());
		addUnsignedAttrs(true, attribute);
		archiveTimeStampV3Time = info.getTime();
		archiveTimeStampV3Cert = info.getCert();
		archiveTimeStampV3Object = new SignedData((Sequence)info.getTokenObject());
	    }
	    return archiveTimeStampV3Time;
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }
    
    /**
     * Combines a caller-supplied content digest with the ATSHashIndexV3 format; otherwise
     * identical to the tbs variant.
     */
    public Date attachArchiveTimeStampTokenV3ByHashValue(SignedData signedData, byte[] hashed, ATSHashIndexV3 archiveHashIndexV3,  final String tsaUrl, final AlgorithmIdentifier digestAlgorithm) throws PkiException {
	try {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	    if(hasher==null){
		throw new PkiException("no hasher");
	    }

	    //encapContentInfo.eContentType
	    EncapsulatedContentInfo encapContentInfo=signedData.getEncapContentInfo();
	    String eContentType=encapContentInfo.getContentType();
	    outputStream.write(new ObjectIdentifier(eContentType).encode());
	    
	    //hash data content
	    outputStream.write(hashed);

	    //SignerInfo Attributes
	    seq =getASN1Object();
	    int size = seq.size();
	    if (seq.get("unsignedAttrs") != null) {
		size--;
	    }
	    ASN1Object obj;
	    for(int i=0;i<size;i++){
		obj=seq.get(i);
		outputStream.write(obj.encode());
	    }

	    //ATSHashIndexV3 attribute
	    {
		this.atsHashIndex=null;
		this.atsHashIndexV3=archiveHashIndexV3;
		obj=archiveHashIndexV3.getASN1Object();
		outputStream.write(obj.encode());
		Attribute attribute=new Attribute("0.4.0.19122.1.5", obj);

		TimeStampRespInfo info=Signer.getTimeStampToken(tsaUrl, digestAlgorithm, outputStream.toByteArray(),http,hasher,verifier,randGenerator,attribute);
		attribute = new Attribute("0.4.0.1733.2.4", info.getTokenObject());
		addUnsignedAttrs(true, attribute);
		archiveTimeStampV3Time = info.getTime();
		archiveTimeStampV3Cert = info.getCert();
		archiveTimeStampV3Object = new SignedData((Sequence)info.getTokenObject());
	    }
	    return archiveTimeStampV3Time;
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }


    /**
     * Null unless verifyContentTimeStamp has run; no attach method sets it.
     */
    public Date getContentTimeStampTime() throws PkiException {
	return contentTimeStampTime;
    }

    public X509Certificate getContentTimeStampCert() throws PkiException {
	return contentTimeStampCert;
    }

    public SignedData getContentTimeStampObject() throws PkiException {
	return contentTimeStampObject;
    }

    /**
     * Null until an attach or verify of an archive v2 token has run.
     */
    public Date getArchiveTimeStampV2Time() throws PkiException {
	return archiveTimeStampV2Time;
    }

    public X509Certificate getArchiveTimeStampV2Cert() throws PkiException {
	return archiveTimeStampV2Cert;
    }

    public SignedData getArchiveTimeStampV2Object() throws PkiException {
	return archiveTimeStampV2Object;
    }

    //********* verify archive time stamp v2 attributes
    private boolean verifyArchiveTimeStampTokenV2(Attribute ats2Attr, SignedData signedData,  byte[] tbs,X509Certificate cert,Iterator<X509Certificate> it) throws PkiException {
	// Checks one archive v2 attribute from this signer. The token must be in the working copy and
	// not first, and it must hold exactly one value. The input that attach would have timestamped
	// is rebuilt, counting only the unsigned attributes before the token. TimeStampResp then
	// checks the token, and its imprint is matched last.
	try {
	    int lastIndex=getUnsignedAttrIndex(ats2Attr);	
	    if(lastIndex<0){
		throw new PkiException("no such ArchiveTimeStampTokenV2");
	    }
	    // A token at index 0 has no earlier attributes, so the input cannot be rebuilt and the
	    // call throws.
	    if(lastIndex==0){
		throw new PkiException("no other attribute");
	    }
	    if(!ats2Attr.getType().equals("1.2.840.113549.1.9.16.2.48")){
		throw new PkiException("not archive timestamp v2 attribute");
	    }


	    //parse ArchiveTimeStampTokenV2(signedData) 
	    SetOf setOf=ats2Attr.getValue();
	    int size=setOf.size();
	    if(size<1) {
		throw new PkiException("no ArchiveTimeStampTokenV2");
	    }
	    else if(size>1) {
		throw new PkiException("ArchiveTimeStampTokenV2 to much "+size);
	    }
	    SignedData ats2SignedDataObj=new SignedData(setOf.get(0).encode());
	    
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    ASN1Object obj;
	    //signedData data
	    byte[] b=signedData.getEncapContentInfo().getASN1Object().encode();
	    outputStream.write(b);
	    if(signedData.isDetached()){
		outputStream.write(tbs);
	    }
	    Sequence signDataSeq=(Sequence)signedData.getASN1Object();
	    //certificates
	    obj=signDataSeq.get("certificates");
	    if(obj!=null){
		b=obj.encode();
		outputStream.write(b);
	    }
	    //crls
	    obj=signDataSeq.get("crls");
	    if(obj!=null){
		b=obj.encode();
		outputStream.write(b);
	    }

	    //SignerInfo Attrs
	    Sequence seq =getASN1Object();
	    size = seq.size();
	    // Stopping one short skips the unsigned attributes field. That field is last and present,
	    // since the token under test lives in it.
	    for(int i=0;i<size-1;i++){
		obj=seq.get(i);
		b=obj.encode();
		outputStream.write(b);
	    }
	    //SignerInfo other Unsigned Attrs
	    b=newUnsignedAttrs(lastIndex).encode();
	    outputStream.write(b);
	    
	    //verify time stamp
	    if(it!=null){
		if (!TimeStampResp.verifyTimeStamp(ats2SignedDataObj, verifier, hasher, it)) {
		    return false;
		}
	    }
	    else if(cert!=null){
		if (!TimeStampResp.verifyTimeStamp(ats2SignedDataObj, verifier, hasher, cert)) {
		    return false;
		}
	    }
	    else{
		if (!TimeStampResp.verifyTimeStamp(ats2SignedDataObj, verifier, hasher)) {
		    return false;
		}
	    }
	    
	    archiveTimeStampV2Cert=ats2SignedDataObj.getSignCert(0);
	    archiveTimeStampV2Time=checkTstInfo(ats2SignedDataObj,outputStream.toByteArray());
	    archiveTimeStampV2Object=ats2SignedDataObj;
	    return true;	    
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }

    private boolean verifyArchiveTimeStampTokenV2(Attribute ats2Attr, SignedData signedData,  InputStream tbs,X509Certificate cert,Iterator<X509Certificate> it) throws PkiException {
	// Streaming v2 check. The token is checked first, and then the hasher is initialised with the
	// imprint's algorithm and fed the same pieces as the byte-array form, with detached content
	// read from the stream.
	try {
	    int lastIndex=getUnsignedAttrIndex(ats2Attr);	
	    if(lastIndex<0){
		throw new PkiException("no such ArchiveTimeStampTokenV2");
	    }
	    if(lastIndex==0){
		throw new PkiException("no other attribute");
	    }
	    if(!ats2Attr.getType().equals("1.2.840.113549.1.9.16.2.48")){
		throw new PkiException("not archive timestamp v2 attribute");
	    }


	    //parse ArchiveTimeStampTokenV2(signedData) 
	    SetOf setOf=ats2Attr.getValue();
	    int size=setOf.size();
	    if(size<1) {
		throw new PkiException("no ArchiveTimeStampTokenV2");
	    }
	    else if(size>1) {
		throw new PkiException("ArchiveTimeStampTokenV2 to much "+size);
	    }
	    SignedData ats2SignedDataObj=new SignedData(setOf.get(0).encode());

	    //verify time stamp
	    if(it!=null){
		if (!TimeStampResp.verifyTimeStamp(ats2SignedDataObj, verifier, hasher, it)) {
		    return false;
		}
	    }
	    else if(cert!=null){
		if (!TimeStampResp.verifyTimeStamp(ats2SignedDataObj, verifier, hasher, cert)) {
		    return false;
		}
	    }
	    else{
		if (!TimeStampResp.verifyTimeStamp(ats2SignedDataObj, verifier, hasher)) {
		    return false;
		}
	    }

	    //check messageImprint
	    byte[] b; 
	    
	    ASN1Object obj=ats2SignedDataObj.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
	    TSTInfo tstInfo=new TSTInfo((Sequence)obj);
	    MessageImprint messageImprint=tstInfo.getMessageImprint();
	    AlgorithmIdentifier hashAlgorithm=messageImprint.getHashAlgorithm();
	    // Resets the shared hasher for the imprint algorithm. Any other use of the same hasher
	    // before digest would corrupt this computation.
	    hasher.init(hashAlgorithm);
	    
	    //signedData data
	    obj=signedData.getEncapContentInfo().getASN1Object();
	    b=obj.encode();
	    hasher.update(b, 0, b.length);
	    if(signedData.isDetached()){
		hashUpdate(hasher, tbs);
	    }
	    Sequence signDataSeq=(Sequence)signedData.getASN1Object();
	    //certificates
	    obj=signDataSeq.get("certificates");
	    if(obj!=null){
		b=obj.encode();
		hasher.update(b, 0, b.length);
	    }
	    //crls
	    obj=signDataSeq.get("crls");
	    if(obj!=null){
		b=obj.encode();
		hasher.update(b, 0, b.length);
	    }

	    //SignerInfo Attrs
	    Sequence seq =getASN1Object();
	    size = seq.size();
	    for(int i=0;i<size-1;i++){
		obj=seq.get(i);
		b=obj.encode();
		hasher.update(b, 0, b.length);
	    }
	    //SignerInfo other Unsigned Attrs
	    b=newUnsignedAttrs(lastIndex).encode();
	    hasher.update(b, 0, b.length);
	    
	    // The digest is compared directly here instead of through checkTstInfo, because the input
	    // was streamed, not collected.
	    byte[] hashValue=hasher.digest();
	    if(!Arrays.equals(hashValue, messageImprint.getHashedMessage())) {
		throw new MessageImprintMisMatchException();		
	    }

	    archiveTimeStampV2Cert=ats2SignedDataObj.getSignCert(0);
	    archiveTimeStampV2Time=tstInfo.getTime();
	    archiveTimeStampV2Object=ats2SignedDataObj;
	    return true;	    
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }
    
    /**
     * Byte-array v2 check with no extra certificate for the token's signature.
     */
    public boolean verifyArchiveTimeStampTokenV2(Attribute attribute,SignedData signedData,  byte[] tbs) throws PkiException {
	return verifyArchiveTimeStampTokenV2(attribute,signedData,tbs,null,null);
    }

    public boolean verifyArchiveTimeStampTokenV2(Attribute attribute,SignedData signedData,  byte[] tbs,X509Certificate cert) throws PkiException {
	return verifyArchiveTimeStampTokenV2(attribute,signedData,tbs,cert,null);
    }

    public boolean verifyArchiveTimeStampTokenV2(Attribute attribute,SignedData signedData,  byte[] tbs,Iterator<X509Certificate> it) throws PkiException {
	return verifyArchiveTimeStampTokenV2(attribute,signedData,tbs,null,it);
    }

    /**
     * Stream v2 check with no extra certificate for the token's signature.
     */
    public boolean verifyArchiveTimeStampTokenV2(Attribute attribute,SignedData signedData,  InputStream inputStream) throws PkiException {
	return verifyArchiveTimeStampTokenV2(attribute,signedData,inputStream,null,null);
    }

    public boolean verifyArchiveTimeStampTokenV2(Attribute attribute,SignedData signedData,  InputStream inputStream,X509Certificate cert) throws PkiException {
	return verifyArchiveTimeStampTokenV2(attribute,signedData,inputStream,cert,null);
    }

    public boolean verifyArchiveTimeStampTokenV2(Attribute attribute,SignedData signedData,  InputStream inputStream,Iterator<X509Certificate> it) throws PkiException {
	return verifyArchiveTimeStampTokenV2(attribute,signedData,inputStream,null,it);
    }

    /**
     * Returns the archive v3 attributes in working-copy order. The list is empty, never null, when
     * there are none.
     */
    public ArrayList<Attribute> getArchiveTimeStampV3Attributes() throws PkiException {
    	return getUnsignedAttributes("0.4.0.1733.2.4");
    }

    /**
     * Returns the archive v2 attributes in working-copy order, ready to pass to the v2 verify
     * methods.
     */
    public ArrayList<Attribute> getArchiveTimeStampV2Attributes() throws PkiException {
    	return getUnsignedAttributes("1.2.840.113549.1.9.16.2.48");
    }

    /**
     * Collects what unsignedAttrs.get returns for each attribute of the type, the same way
     * getUnsignedAttrIndex reads entries. This lets the v2 verify methods find these objects by
     * identity.
     */
    private ArrayList<Attribute> getUnsignedAttributes(String oid) throws PkiException {
	ArrayList<Attribute> attrList=new ArrayList<Attribute>();
	if(unsignedAttrs==null) {
	    return attrList;
	}
	
	int size=unsignedAttrs.size();
	Attribute attribute;
	for(int i=0;i<size;i++){
	    attribute=unsignedAttrs.get(i);
	    if(attribute.getType().equals(oid)){
	    	attrList.add(attribute);
	    } 	    
	}
	return attrList;
    }

    //********* get archive time stamp v3 attributes
    public Date getArchiveTimeStampV3Time() throws PkiException {
	// Null until an attach or verify of an archive v3 token has run.
	return archiveTimeStampV3Time;
    }

    public X509Certificate getArchiveTimeStampV3Cert() throws PkiException {
	return archiveTimeStampV3Cert;
    }

    public SignedData getArchiveTimeStampV3Object() throws PkiException {
	return archiveTimeStampV3Object;
    }

    //********* get  archive time stamp v3 attributes hash algorithm OID
    public static AlgorithmIdentifier getArchiveTimeStampTokenV3HashAlgorithmIdentifier(Attribute ats3Attr) throws PkiException {

    	// Reads the imprint's hash algorithm from an archive v3 token without verifying it.
    	// Callers can use it to learn which algorithm the token used, for example to compute a
    	// content digest.
    	if(!ats3Attr.getType().equals("0.4.0.1733.2.4")){
    		throw new PkiException("no archive timestamp v3 attribute");
    	}

    	//parse ArchiveTimeStampTokenV3(signedData) 
    	SetOf setOf=ats3Attr.getValue();
    	int size=setOf.size();
    	if(size<1) {
    		throw new PkiException("no ArchiveTimeStampTokenV3");
    	}
    	else if(size>1) {
    		throw new PkiException("ArchiveTimeStampTokenV3 to much "+size);
    	}
    	SignedData ats3SignedDataObj=new SignedData(setOf.get(0).encode());

    	ASN1Object obj=ats3SignedDataObj.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
    	TSTInfo tstInfo=new TSTInfo((Sequence)obj);
    	MessageImprint messageImprint=tstInfo.getMessageImprint();	    
    	return messageImprint.getHashAlgorithm();
    }

    //********* verify archive time stamp v3 attributes
    private boolean verifyArchiveTimeStampTokenV3(Attribute ats3Attr, SignedData signedData,  byte[] tbs,X509Certificate cert,Iterator<X509Certificate> it) throws PkiException {
	try {
	    // Checks an archive v3 token. TimeStampResp checks the token first. The hash index is then
	    // read from the unsigned attributes of the token's own first signer, and the attach-time
	    // input is rebuilt with the imprint's algorithm and compared.
	    if(hasher==null){
		throw new PkiException("no hasher");
	    }

	    if(!ats3Attr.getType().equals("0.4.0.1733.2.4")){
		throw new PkiException("no archive timestamp v3 attribute");
	    }

	    ATSHashIndex atsHashIndex=null;
	    ATSHashIndexV3 atsHashIndexV3=null;

	    //parse ArchiveTimeStampTokenV3(signedData) 
	    SetOf setOf=ats3Attr.getValue();
	    int size=setOf.size();
	    if(size<1) {
		throw new PkiException("no ArchiveTimeStampTokenV3");
	    }
	    else if(size>1) {
		throw new PkiException("ArchiveTimeStampTokenV3 to much "+size);
	    }
	    SignedData ats3SignedDataObj=new SignedData(setOf.get(0).encode());

	    //verify time stamp
	    if(it!=null){
		if (!TimeStampResp.verifyTimeStamp(ats3SignedDataObj, verifier, hasher, it)) {
		    return false;
		}
	    }
	    else if(cert!=null){
		if (!TimeStampResp.verifyTimeStamp(ats3SignedDataObj, verifier, hasher, cert)) {
		    return false;
		}
	    }
	    else{
		if (!TimeStampResp.verifyTimeStamp(ats3SignedDataObj, verifier, hasher)) {
		    return false;
		}
	    }

	    //get hashIndex attribute from signer info
	    SignerInfo signerInfo=ats3SignedDataObj.getSignerInfos().get(0);
	    int i;
	    Attribute attribute;
	    String attrType;
	    for(i=0;i<signerInfo.unsignedAttrs.size();i++){
		attribute = signerInfo.unsignedAttrs.get(i);
		attrType=attribute.getType();
		if(attrType.equals("0.4.0.19122.1.5")){
		    setOf=attribute.getValue();
		    size=setOf.size();
		    if(size<1) {
			throw new PkiException("no ArchiveHashIndexV3");
		    }
		    else if(size>1) {
			throw new PkiException("ArchiveHashIndexV3 to much "+size);
		    }
		    atsHashIndexV3 = ATSHashIndexV3.decode(setOf.get(0).encode());	 
		    break;
		}
		else if(attrType.equals("0.4.0.1733.2.5")){
		    setOf=attribute.getValue();
		    size=setOf.size();
		    if(size<1) {
			throw new PkiException("no ArchiveHashIndex");
		    }
		    else if(size>1) {
			throw new PkiException("ArchiveHashIndex to much "+size);
		    }
		    atsHashIndex = ATSHashIndex.decode(setOf.get(0).encode());	 
		    break;
		}
	    }
	    if(atsHashIndex==null&&atsHashIndexV3==null) {
		throw new PkiException("no ArchiveHashIndexV3 or ArchiveHashIndex");
	    }
	    // Stored on this instance before the imprint comparison, whose failure throws.
	    this.atsHashIndex=atsHashIndex;
	    this.atsHashIndexV3=atsHashIndexV3;

	    //check messageImprint
	    ASN1Object obj=ats3SignedDataObj.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
	    TSTInfo tstInfo=new TSTInfo((Sequence)obj);
	    MessageImprint messageImprint=tstInfo.getMessageImprint();	    
	    AlgorithmIdentifier hashAlgorithm=messageImprint.getHashAlgorithm();
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    //encapContentInfo.eContentType
	    EncapsulatedContentInfo encapContentInfo=signedData.getEncapContentInfo();
	    String eContentType=encapContentInfo.getContentType();
	    outputStream.write(new ObjectIdentifier(eContentType).encode());
	    
	    //hash data content
	    byte[]hashed;
	    // The content digest uses the imprint's algorithm, the same one later used for the outer
	    // digest.
	    if(signedData.isDetached()){
		hashed=hasher.hash(hashAlgorithm, tbs, 0, tbs.length);
	    }
	    else{
		byte[] eContent=encapContentInfo.getTbs();
		hashed=hasher.hash(hashAlgorithm, eContent, 0, eContent.length);
	    }
	    outputStream.write(hashed);

	    //SignerInfo Attributes
	    Sequence seq =getASN1Object();
	    // Excludes the last field, the unsigned attributes, matching the attach-side count.
	    size = seq.size()-1;
	    for(i=0;i<size;i++){
		obj=seq.get(i);
		outputStream.write(obj.encode());
	    }
	    
	    //ATSHashIndex attribute
	    if(atsHashIndex!=null){
		obj=atsHashIndex.getASN1Object();
	    }
	    else{
		obj=atsHashIndexV3.getASN1Object();
	    }
	    outputStream.write(obj.encode());
	    byte[] b=outputStream.toByteArray();
	    // The outer digest over the whole rebuilt input must equal the imprint's hashed message.
	    hashed=hasher.hash(hashAlgorithm, b, 0, b.length);
	    if(!Arrays.equals(hashed, messageImprint.getHashedMessage())) {
		throw new MessageImprintMisMatchException();		
	    }

	    archiveTimeStampV3Cert=ats3SignedDataObj.getSignCert(0);
	    archiveTimeStampV3Time=tstInfo.getTime();
	    archiveTimeStampV3Object=ats3SignedDataObj;

	    return true;	    
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }

    private boolean verifyArchiveTimeStampTokenV3(Attribute ats3Attr, SignedData signedData,  InputStream inputStream,X509Certificate cert,Iterator<X509Certificate> it) throws PkiException {
	// Streaming v3 check. It follows the same steps as the byte-array form, but detached content
	// is digested from the stream and the outer input is fed to the hasher piece by piece.
	try {
	    if(hasher==null){
		throw new PkiException("no hasher");
	    }

	    if(!ats3Attr.getType().equals("0.4.0.1733.2.4")){
		throw new PkiException("no archive timestamp v3 attribute");
	    }

	    ATSHashIndex atsHashIndex=null;
	    ATSHashIndexV3 atsHashIndexV3=null;

	    //parse ArchiveTimeStampTokenV3(signedData) 
	    SetOf setOf=ats3Attr.getValue();
	    int size=setOf.size();
	    if(size<1) {
		throw new PkiException("no ArchiveTimeStampTokenV3");
	    }
	    else if(size>1) {
		throw new PkiException("ArchiveTimeStampTokenV3 to much "+size);
	    }
	    SignedData ats3SignedDataObj=new SignedData(setOf.get(0).encode());

	    //verify time stamp
	    if(it!=null){
		if (!TimeStampResp.verifyTimeStamp(ats3SignedDataObj, verifier, hasher, it)) {
		    return false;
		}
	    }
	    else if(cert!=null){
		if (!TimeStampResp.verifyTimeStamp(ats3SignedDataObj, verifier, hasher, cert)) {
		    return false;
		}
	    }
	    else{
		if (!TimeStampResp.verifyTimeStamp(ats3SignedDataObj, verifier, hasher)) {
		    return false;
		}
	    }

	    //get hashIndex attribute from signer info
	    SignerInfo signerInfo=ats3SignedDataObj.getSignerInfos().get(0);
	    int i;
	    Attribute attribute;
	    String attrType;
	    for(i=0;i<signerInfo.unsignedAttrs.size();i++){
		attribute = signerInfo.unsignedAttrs.get(i);
		attrType=attribute.getType();
		if(attrType.equals("0.4.0.19122.1.5")){//OID for ATSHashIndexV3
		    setOf=attribute.getValue();
		    size=setOf.size();
		    if(size<1) {
			throw new PkiException("no ArchiveHashIndexV3");
		    }
		    else if(size>1) {
			throw new PkiException("ArchiveHashIndexV3 to much "+size);
		    }
		    atsHashIndexV3 = ATSHashIndexV3.decode(setOf.get(0).encode());	 
		    break;
		}
		else if(attrType.equals("0.4.0.1733.2.5")){//OID for ATSHashIndex
		    setOf=attribute.getValue();
		    size=setOf.size();
		    if(size<1) {
			throw new PkiException("no ArchiveHashIndex");
		    }
		    else if(size>1) {
			throw new PkiException("ArchiveHashIndex to much "+size);
		    }
		    atsHashIndex = ATSHashIndex.decode(setOf.get(0).encode());	 
		    break;
		}
	    }
	    if(atsHashIndex==null&&atsHashIndexV3==null) {
		throw new PkiException("no ArchiveHashIndexV3 or ArchiveHashIndex");
	    }
	    this.atsHashIndex=atsHashIndex;
	    this.atsHashIndexV3=atsHashIndexV3;

	    //check messageImprint
	    ASN1Object obj=ats3SignedDataObj.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
	    TSTInfo tstInfo=new TSTInfo((Sequence)obj);
	    MessageImprint messageImprint=tstInfo.getMessageImprint();	    
	    AlgorithmIdentifier hashAlgorithm=messageImprint.getHashAlgorithm();
	    //hash data content
	    byte[]hashed1;
	    EncapsulatedContentInfo encapContentInfo=signedData.getEncapContentInfo();
	    String eContentType=encapContentInfo.getContentType();
	    // Detached content is digested on its own first. The hasher is re-initialised afterwards
	    // for the outer digest, so the two computations do not mix.
	    if(signedData.isDetached()){
		hasher.init(hashAlgorithm);
		hashUpdate(hasher,inputStream);
		hashed1=hasher.digest();
	    }
	    else{
		byte[] eContent=encapContentInfo.getTbs();
		hashed1=hasher.hash(hashAlgorithm, eContent,0,eContent.length);
	    }
	    
	    //encapContentInfo.eContentType
	    hasher.init(hashAlgorithm);
	    byte[] b=new ObjectIdentifier(eContentType).encode();
	    hasher.update(b, 0, b.length);
	    hasher.update(hashed1, 0, hashed1.length);
	    
	    //SignerInfo Attributes
	    Sequence seq =getASN1Object();
	    size = seq.size()-1;
	    for(i=0;i<size;i++){
		obj=seq.get(i);
		b=obj.encode();
		hasher.update(b, 0, b.length);
	    }

	    //ATSHashIndex attribute
	    if(atsHashIndex!=null){
		b=atsHashIndex.getASN1Object().encode();
	    }
	    else{
		b=atsHashIndexV3.getASN1Object().encode();
	    }
	    hasher.update(b, 0, b.length);
	    
	    byte[] hashed=hasher.digest();
	    if(!Arrays.equals(hashed, messageImprint.getHashedMessage())) {
		throw new MessageImprintMisMatchException();		
	    }

	    archiveTimeStampV3Cert=ats3SignedDataObj.getSignCert(0);
	    archiveTimeStampV3Time=tstInfo.getTime();
	    archiveTimeStampV3Object=ats3SignedDataObj;

	    return true;	    
	} catch (IOException e) {
	    throw new PkiException("io error",e);
	}
    }
    
    /**
     * Byte-array v3 check with no extra certificate for the token's signature.
     */
    public boolean verifyArchiveTimeStampTokenV3(Attribute attribute,SignedData signedData,  byte[] tbs) throws PkiException {
	return verifyArchiveTimeStampTokenV3(attribute,signedData,tbs,null,null);
    }

    public boolean verifyArchiveTimeStampTokenV3(Attribute attribute,SignedData signedData,  byte[] tbs,X509Certificate cert) throws PkiException {
	return verifyArchiveTimeStampTokenV3(attribute,signedData,tbs,cert,null);
    }

    public boolean verifyArchiveTimeStampTokenV3(Attribute attribute,SignedData signedData,  InputStream inputStream,Iterator<X509Certificate> it) throws PkiException {
	return verifyArchiveTimeStampTokenV3(attribute,signedData,inputStream,null,it);
    }

    /**
     * Stream v3 check with no extra certificate for the token's signature.
     */
    public boolean verifyArchiveTimeStampTokenV3(Attribute attribute,SignedData signedData,  InputStream inputStream) throws PkiException {
	return verifyArchiveTimeStampTokenV3(attribute,signedData,inputStream,null,null);
    }

    public boolean verifyArchiveTimeStampTokenV3(Attribute attribute,SignedData signedData,  InputStream inputStream,X509Certificate cert) throws PkiException {
	return verifyArchiveTimeStampTokenV3(attribute,signedData,inputStream,cert,null);
    }

    public boolean verifyArchiveTimeStampTokenV3(Attribute attribute,SignedData signedData,  byte[] tbs,Iterator<X509Certificate> it) throws PkiException {
	return verifyArchiveTimeStampTokenV3(attribute,signedData,tbs,null,it);
    }

    /**
     * Index used by the last archive v3 attach or verify. It is null when that call used the V3
     * format.
     */
    public ATSHashIndex getATSHashIndex() throws PkiException {
	return atsHashIndex;
    }

    /**
     * V3-format index from the last archive v3 attach or verify. It is null when that call used
     * the older format.
     */
    public ATSHashIndexV3 getATSHashIndexV3() throws PkiException {
	return atsHashIndexV3;
    }
}
