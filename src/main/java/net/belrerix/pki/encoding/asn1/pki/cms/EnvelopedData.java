/*
 * Represents an EnvelopedData that is parsed from a bare EnvelopedData SEQUENCE, parsed from a
 * ContentInfo wrapper, or assembled from its parts. Each constructor stores the bare sequence
 * inside an ASN1Data, and the getters read fields by name. The ContentInfo content type sets isQ7,
 * which later decides the OID that getContentInfo writes when it wraps the data again. To decrypt,
 * call setSymEncrypter and at least one of setCertAndPrivKey or setCertAndPrivKeys, then call
 * decrypt. It finds a matching RecipientInfo, recovers the symmetric key with the private key,
 * decrypts the EncryptedContentInfo and records the certificate that matched.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;

public final class EnvelopedData {
	private static final SequenceType type;
	private static final InstanceOfType contentInfoType;
	
	/**
	 * The bare EnvelopedData sequence, wrapped so fields can be looked up by path, such as
	 * "originatorInfo.value".
	 */
	private ASN1Data env;
	/**
	 * True only when the parsed input was a ContentInfo wrapper; the builder constructors set
	 * false.
	 */
	private boolean isContentInfo;
	private SymEncrypter symDecrypter;
	/**
	 * certAndPrivKeys is an alternative to certAndPrivKey, and decryptSymKey consumes it.
	 */
	private Iterator<X509CertificateAndPrivateKey> certAndPrivKeys;
	private X509CertificateAndPrivateKey certAndPrivKey;
	/**
	 * The certificate whose recipient entry supplied the symmetric key; getDecryptCert exposes it.
	 */
	private X509Certificate cert;
	/**
	 * True when a parsed ContentInfo carries SM2_OID or when the builder is given true; it selects
	 * the OID written by getContentInfo.
	 */
	private boolean isQ7 = false;
	
	public static final String OID = "1.2.840.113549.1.7.3";
	private static final String SM2_OID = "1.2.156.10197.6.1.4.2.3";//SM2 EnvelopedData oid
	
	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get("EnvelopedData");
		contentInfoType = (InstanceOfType) ASN1TypeManager.getInstance().get("ContentInfo");
	}
	
	/**
	 * On the ContentInfo path, element 0 is the content type and the "value" field holds the inner
	 * EnvelopedData. The parameter is reassigned to that inner sequence, so the last line wraps
	 * the bare form on both paths.
	 */
	public EnvelopedData(Sequence env) throws PkiException {
		// also accepts a ContentInfo whose content type is OID or SM2_OID
		if (contentInfoType.match(env)) {
			String v = ((ObjectIdentifier)env.get(0)).getString();
			
			if(v.equals(OID)){
				isQ7 = false;
			} else if (v.equals(SM2_OID)) {
				isQ7 = true;
			} else {
				throw new PkiException("not EnvelopedData");
			}
			
			env = (Sequence) env.get("value");
			
			isContentInfo = true;
		} else if (type.match(env)) {
			isContentInfo = false;
		} else {
			throw new PkiException("bad EnvelopedData");
		}
		
		this.env = new ASN1Data("EnvelopedData", env);
	}
	
	/**
	 * Adds fields in schema order: version, optional [0] originatorInfo, recipientInfos,
	 * encryptedContentInfo and optional [1] unprotectedAttrs. Null optional arguments are left out
	 * entirely.
	 */
	public EnvelopedData(int version, OriginatorInfo originatorInfo,
			RecipientInfos recipientInfos, EncryptedContentInfo encryptedContentInfo,
			Attributes unprotectedAttrs, boolean isQ7) throws PkiException {
		if (recipientInfos == null) {
			throw new PkiException("recipientInfos is null");
		}
		
		if (encryptedContentInfo == null) {
			throw new PkiException("encryptedContentInfo is null");
		}
		
		Sequence seq = new Sequence(type);
		
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));

		if (originatorInfo != null) {
			seq.add(new TaggedValue(ASN1Object.Context, 0, true, originatorInfo.getASN1Object()));
		}
		
		seq.add(recipientInfos.getASN1Object());
		
		seq.add(encryptedContentInfo.getASN1Object());
		
		if (unprotectedAttrs != null) {
			seq.add(new TaggedValue(ASN1Object.Context, 1, true, unprotectedAttrs.getASN1Object()));
		}
		
		isContentInfo = false;
		
		this.isQ7 = isQ7;

		env = new ASN1Data("EnvelopedData", seq);
	}
	
	public EnvelopedData(int version, OriginatorInfo originatorInfo,
			RecipientInfos recipientInfos, EncryptedContentInfo encryptedContentInfo,
			Attributes unprotectedAttrs) throws PkiException {
		// defaults to the PKCS#7 OID
		this(version, originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs, false);
	}
	
	public EnvelopedData(byte[] encode) throws PkiException {
		init(encode, 0, encode.length);
	}
	
	public EnvelopedData(byte[] encode, int off, int len) throws PkiException {
		init(encode, off, len);
	}
	
	public static EnvelopedData decode(byte[] encode) throws PkiException {
		return new EnvelopedData(encode);
	}
	
	/**
	 * Rejects bad ranges before decoding; for example, off 10 and len 20 on a 25-byte array give
	 * 30 > 25 and throw. A zero len also throws. It tries ContentInfo first and decodes a bare
	 * EnvelopedData only when that attempt returns null.
	 */
	private void init(byte[] encode, int off, int len) throws PkiException {
		if (encode == null || off < 0 || len <= 0 || off + len > encode.length) {
			throw new PkiException("bad input param");
		}
		
		ASN1Object obj = decodeContentInfo(encode, off, len);
		
		if (obj != null) {
			// a ContentInfo is accepted if its content type is OID or SM2_OID
			String v = ((ObjectIdentifier)((Sequence)obj).get(0)).getString();
			
			if(v.equals(OID)){
				isQ7 = false;
			} else if (v.equals(SM2_OID)) {
				isQ7 = true;
			} else {
				throw new PkiException("not EnvelopedData");
			}
			
			// The "value" field is the inner EnvelopedData sequence, and only that part is kept.
			obj = ((Sequence)obj).get("value");
			
			env = new ASN1Data("EnvelopedData", (Sequence)obj);
			
			isContentInfo = true;
		} else {
			obj = ASN1Object.decode(encode, off, len, type);
			
			if (obj == null) {
				throw new PkiException("bad  EnvelopedData encode");
			}
			
			env = new ASN1Data("EnvelopedData", (Sequence)obj);
			
			isContentInfo = false;
		}
	}
	
	/**
	 * Turns any PkiException from the ContentInfo decode into null, so that init can fall back to
	 * the bare form.
	 */
	private Sequence decodeContentInfo(byte[] encode, int off, int len) {
		try {
			ASN1Object obj = ASN1Object.decode(encode, off, len, contentInfoType);
			
			return (Sequence)obj;
		} catch (PkiException e) {
		}
		
		return null;
	}
	
	public int getVersion() throws PkiException {
		ASN1Object v = env.getValue("version");
		if (v == null) {
			throw new PkiException("get version fail");
		}
		return ((net.belrerix.pki.encoding.asn1.Integer) v).getIntegerValue();
	}
	
	public OriginatorInfo getOriginatorInfo() throws PkiException {
		// Optional fields sit inside context tags and are read through ".value". A null lookup
		// means the field is absent, so null is returned instead of throwing.
		ASN1Object v = env.getValue("originatorInfo.value");
		if (v == null) {
			return null;
		}
		return new OriginatorInfo((Sequence) v);
	}
	
	public RecipientInfos getRecipientInfos() throws PkiException {
		ASN1Object v = env.getValue("recipientInfos");
		if (v == null) {
			throw new PkiException("get recipientInfos fail");
		}
		return new RecipientInfos((SetOf) v);
	}
	
	public EncryptedContentInfo getEncryptedContentInfo() throws PkiException {
		ASN1Object v = env.getValue("encryptedContentInfo");
		if (v == null) {
			throw new PkiException("get encryptedContentInfo fail");
		}
		return new EncryptedContentInfo((Sequence) v);
	}
	
	public Attributes getUnprotectedAttrs() throws PkiException {
		ASN1Object v = env.getValue("unprotectedAttrs.value");
		if (v == null) {
			return null;
		}
		return new Attributes((SetOf) v);
	}
	
	public ASN1Object getASN1Object() throws PkiException {
		return env.getValue();
	}
	
	public boolean isContentInfo() {
		return isContentInfo;
	}
	
	/**
	 * false gives the bare EnvelopedData encoding however the object was parsed; true wraps it
	 * through getContentInfo.
	 */
	public byte[] encode(boolean asContentInfo) throws PkiException {
		if (!asContentInfo) {
			return env.encode();
		}
		return getContentInfo().encode();
	}
	
	/**
	 * Builds a new ContentInfo on every call: the content-type OID chosen by isQ7, then the
	 * EnvelopedData under an explicit [0] tag (false flag).
	 */
	public Sequence getContentInfo() throws PkiException {
		Sequence v = new Sequence(contentInfoType);
		if(isQ7){
			v.add(new ObjectIdentifier(SM2_OID));
		} else {
			v.add(new ObjectIdentifier(OID));
		}
		v.add(new TaggedValue(ASN1Object.Context, 0, false, env.getValue()));
		return v;
	}
	
	// decrypt info
	
	public void setSymEncrypter(SymEncrypter symDecrypter) throws PkiException {
		this.symDecrypter = symDecrypter;
	}
	
	/**
	 * A PrivateKeyDecrypter is required here, whereas decryptSymKey skips iterator entries that
	 * lack one.
	 */
	public void setCertAndPrivKey(X509CertificateAndPrivateKey certAndPrivKey) throws PkiException {
		if(certAndPrivKey.getPrivateKeyDecrypter() == null){
			throw new PkiException("no PrivateKeyDecrypter");
		}
		this.certAndPrivKey = certAndPrivKey;
	}
	
	/**
	 * The iterator is consumed during decryption, so after a match a later decrypt sees only the
	 * items that remain.
	 */
	public void setCertAndPrivKeys(Iterator<X509CertificateAndPrivateKey> certAndPrivKeys) throws PkiException {
		this.certAndPrivKeys = certAndPrivKeys;
	}
	
	/**
	 * Checks the setup, requires ciphertext, recovers the key and then decrypts the content. The
	 * symmetric key is zeroed after a successful decrypt. If content decryption fails, cert is
	 * cleared so getDecryptCert does not report a certificate whose key did not work.
	 */
	public byte[] decrypt() throws PkiException {
		if (symDecrypter == null) {
			throw new PkiException("symDecrypter is null");
		}
		
		if (certAndPrivKey == null && certAndPrivKeys == null) {
			throw new PkiException("certAndPrivKey and certAndPrivKeys are both null");
		}
		
		EncryptedContentInfo contentInfo = getEncryptedContentInfo();
		
		if (!contentInfo.hasEncryptedContent()) {
			throw new PkiException("no EncryptedContent");
		}
		
		byte[] symKey = this.decryptSymKey();
		
		try {
			byte[] clear = contentInfo.decrypt(symKey, symDecrypter);
			
			Arrays.fill(symKey, (byte) 0);
			
			return clear;
		} catch (PkiException e) {
			cert = null;
			throw e;
		}
	}
	
	/**
	 * Tries the single certAndPrivKey first and then walks certAndPrivKeys. The first certificate
	 * that RecipientInfos.getMatchItem matches decides the outcome. Its info.decrypt result or
	 * exception is returned as is, and no further candidates are tried.
	 */
	private byte[] decryptSymKey() throws PkiException {
		RecipientInfos encryptedKeys = getRecipientInfos();
		
		if (certAndPrivKey != null) {
			X509Certificate cert = certAndPrivKey.getCert();
			RecipientInfo info = encryptedKeys.getMatchItem(cert);
			if (info != null) {
				PrivateKeyDecrypter privKeyDecrypter = certAndPrivKey.getPrivateKeyDecrypter();
				byte[] symKey = info.decrypt(privKeyDecrypter);
				this.cert = cert;
				return symKey;
			}
		}
		
		if (certAndPrivKeys != null) {
			X509CertificateAndPrivateKey item;
			PrivateKeyDecrypter privKeyDecrypter;
			RecipientInfo info;
			X509Certificate cert;
			byte[] symKey;
			
			while (certAndPrivKeys.hasNext()) {
				item = certAndPrivKeys.next();
				privKeyDecrypter = item.getPrivateKeyDecrypter();
				// Entries without a PrivateKeyDecrypter are skipped rather than rejected.
				if (privKeyDecrypter != null) {
					cert = item.getCert();
					info = encryptedKeys.getMatchItem(cert);
					if (info != null) {
						symKey = info.decrypt(privKeyDecrypter);
						this.cert = cert;
						return symKey;
					}
				}
			}
		}
		
		// Reached when neither source yields a matching recipient, including when the iterator is
		// already exhausted.
		throw new PkiException("no match cert");
	}
	
	/**
	 * Null until decrypt matches a recipient, and set back to null if content decryption then
	 * fails.
	 */
	public X509Certificate getDecryptCert(){
		return cert;
	}

	public boolean isQ7(){
		return isQ7;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
