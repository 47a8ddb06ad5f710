/*
 * Wraps an RFC 2986 certification request, keeping both its decoded ASN.1 tree and its exact
 * encoded bytes. Every constructor ends with both fields set. A Sequence is type-checked and
 * re-encoded. Bytes or text go through init, which picks DER, bare base64 or PEM from the first
 * character, and then initDer decodes them against the registered CertificationRequest type. The
 * getters read fields from the tree by dotted path and throw PkiException when a required field is
 * absent. verify combines them to check the request's own signature through a caller-supplied
 * Verifible.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;

/**
 * 实现符合RFC2986中CertificationRequest定义的对象。
 */
public final class CertificationRequest {
/**
 * Decoded tree. The getters look up fields in it by dotted path names such as
 * certificationRequestInfo.subject.
 */
private ASN1Data req;
/**
 * Encoded bytes returned by derEncode and wrapped by pemEncode, kept next to req so that output
 * needs no re-encoding.
 */
private byte[] encode;

/**
 * Looked up once at class load from the shared type registry. It is used both to validate a given
 * Sequence and to drive decoding in initDer.
 */
private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("CertificationRequest");

/**
 * 通过定义符合RFC2986中CertificationRequest的{@link net.belrerix.pki.encoding.asn1.Sequence Sequence}对象，生成定义符合RFC2986中CertificationRequest的对象。
 *
 * @param req 定义符合RFC2986中CertificationRequest的{@link net.belrerix.pki.encoding.asn1.Sequence Sequence}对象。
 * @throws PkiException req不符合RFC2986中CertificationRequest的定义。
 */
public CertificationRequest(Sequence req)throws PkiException {
	// The shape check runs before any field is stored, so a mismatching Sequence never yields a
	// half-built object.
	if (!type.match(req)) {
		throw new PkiException("bad cert");
	}
	this.req = new ASN1Data("CertificationRequest", req);
	// The stored bytes come from encoding the given Sequence, not from any earlier input.
	this.encode = req.encode();
}
/**
 * 从证书二进制{@link #decode(byte[]) 编码}生成符合RFC2986中CertificationRequest的对象。
 *
 * @params certReq 符合RFC2986中CertificationRequest的{@link #derEncode() 证书}二进制编码。
 * @throws PkiException certReq不符合RFC2986中CertificationRequest的定义。
 */
public CertificationRequest(byte[] certReq)throws PkiException {
	// A null array fails here with a NullPointerException on certReq.length, before init's null
	// check is reached.
	init(certReq, 0, certReq.length);
}
/**
 * 从证书二进制{@link #decode(byte[]) 编码}生成符合RFC2986中CertificationRequest的对象。
 *
 * @params certReq 符合RFC2986中CertificationRequest的{@link #derEncode() 证书}二进制编码。
 * @params off certReq中合法输入的起始位置。
 * @params len certReq中合法输入的长度。
 * @throws PkiException certReq不符合RFC2986中CertificationRequest的定义。
 */
public CertificationRequest(byte[] certReq, int off, int len)throws PkiException {
	init(certReq, off, len);
}

/**
 * 从证书二进制{@link #pemEncode() Pem编码}生成符合RFC2986中CertificationRequest的对象。
 *
 * @params certReq 符合RFC2986中CertificationRequest的{@link #pemEncode() 证书Pem}编码。
 * @throws PkiException certReq不符合RFC2986中CertificationRequest的定义。
 */
public CertificationRequest(String certReq)throws PkiException {
	init(certReq);
}

/**
 * {@link #CertificationRequest(byte[])} 的静态方法
 *
 * @params certReq 符合RFC2986中CertificationRequest的{@link #derEncode() 证书}二进制编码。
 * @throws PkiException certReq不符合RFC2986中CertificationRequest的定义。
 */
public static CertificationRequest decode(byte[] certReq)throws PkiException {
	return new CertificationRequest(certReq);
}
private void init(byte[] certReq, int off, int len)throws PkiException {
	// Zero length is refused along with a null array or a negative offset.
	if (certReq == null || off < 0 || len <= 0)
		throw new PkiException("bad input param");
	// Example: a 100-byte array with off 90 and len 20 is refused, since 110 exceeds 100.
	if (off + len > certReq.length)
		throw new PkiException("bad input param");
	// Only the first byte picks the format. 0x30 is the DER SEQUENCE tag, so that range is decoded
	// directly without copying first.
	if (certReq[off] == 0x30)
		initDer(certReq, off, len);
	else if (certReq[off] == 'M') { //base64
		String str = null;
		try {
			// Only the off..off+len slice becomes text, and the DER produced from it is decoded
			// from its start.
			str = new String(certReq, off, len, "UTF-8");
		}
		catch(java.io.UnsupportedEncodingException e) {
			throw new PkiException("bad cert encode");
		}
		byte[] der = net.belrerix.pki.encoding.Base64.decode(true, str);
		initDer(der, 0, der.length);
	}
	else if (certReq[off] == '-') { //pem
		String str = null;
		try {
			str = new String(certReq, off, len, "UTF-8");
		}
		catch(java.io.UnsupportedEncodingException e) {
			throw new PkiException("bad cert encode");
		}
		byte[] der = null;
		try {
			// Both common PEM labels are accepted. A failure on the first label is swallowed, and
			// a failure on the fallback label reaches the caller.
			der = net.belrerix.pki.encoding.Base64.pemDecode("NEW CERTIFICATE REQUEST", str);
		}
		catch(PkiException e) {
			der = net.belrerix.pki.encoding.Base64.pemDecode("CERTIFICATE REQUEST", str);	
		}
		initDer(der, 0, der.length);
	}
	else
		throw new PkiException("bad cert encode");
} 
private void init(String certReq)throws PkiException {
	if (certReq == null || certReq.length() == 0)
		throw new PkiException("bad input param");
	// String input uses the same first-character dispatch as the byte path, but has no DER branch.
	char c = certReq.charAt(0);
	if (c == 'M') { //base64
		byte[] der = net.belrerix.pki.encoding.Base64.decode(true, certReq);
		initDer(der, 0, der.length);
	}
	else if (c == '-') { //pem
		byte[] der = null;
		try {
			der = net.belrerix.pki.encoding.Base64.pemDecode("NEW CERTIFICATE REQUEST", certReq);
		}
		catch(PkiException e) {
			der = net.belrerix.pki.encoding.Base64.pemDecode("CERTIFICATE REQUEST", certReq);	
		}
		initDer(der, 0, der.length);
	}
	else
		throw new PkiException("bad cert encode");
} 
private void initDer(byte[] der, int off, int len)throws PkiException {
	// A null result is turned into PkiException, so a constructor never finishes with req unset.
	ASN1Object obj = ASN1Object.decode(der, off, len, type);
	if (obj == null)
		throw new PkiException("bad cert der encode");
	this.req = new ASN1Data("CertificationRequest",obj);
	// Copies only the len bytes from off, so encode holds the request alone even when der is part
	// of a larger buffer.
	this.encode = new byte[len];
	System.arraycopy(der, off, this.encode, 0, len);
}
/**
 * 获取符合RFC2986中CertificationRequest的二进制{@link #decode(byte[]) 编码}。
 *
 * @return 符合RFC2986中CertificationRequest的二进制编码。
 */
public byte[] derEncode() {
	// Returns the stored array itself, not a copy.
	return encode;
}

/**
 * 获取符合RFC2986中CertificationRequest的{@link #pemEncode() PemEncode}
 *
 * @return 符合RFC2986中CertificationRequest的PemEncode。
 */
public String pemEncode() {
	// Always writes the NEW CERTIFICATE REQUEST label, whichever label the input carried.
	return net.belrerix.pki.encoding.Base64.pemEncode("NEW CERTIFICATE REQUEST", encode);
}

/**
 * 获取符合RFC2986中CertificationRequest的对象。
 *
 * @return 符合RFC2986中CertificationRequest的对象。
 */
public Sequence getCertReqObject() {
	return (Sequence)(req.getValue());
}

/**
 * 获取符合RFC2986中CertificationRequest 的version。
 *
 * @return 符合RFC2986中CertificationRequest 的version。
 */
public int getVersion() throws PkiException {
	// Returns the raw INTEGER value; an RFC 2986 version 1 request carries 0 here.
	ASN1Object ret = req.getValue("certificationRequestInfo.version");
	if (ret == null)
		throw new PkiException("get version fail");
	return ((net.belrerix.pki.encoding.asn1.Integer)ret).getIntegerValue();
}

/**
 * 获取证书请求签名算法标识符。
 *
 * @return 证书请求签名算法标识符。
 */
public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException {
	ASN1Object ret = req.getValue("signatureAlgorithm");
	if (ret == null)
		throw new PkiException("get signature algorithm fail");
	return new AlgorithmIdentifier((Sequence)ret);
}

/**
 * 获取证书请求主题。
 *
 * @return 证书请求主题。
 */
public X500Name getSubject() throws PkiException {
	ASN1Object name = req.getValue("certificationRequestInfo.subject");
	if (null == name)
		throw new PkiException("get subject fail");
	return new X500Name((SequenceOf)name);
}

/**
 * 获取证书请求主题公钥信息
 *
 * @return 证书请求主题公钥信息。
 */
public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws PkiException {
	ASN1Object pubkey = req.getValue("certificationRequestInfo.subjectPKInfo");
	if (null == pubkey)
		throw new PkiException("get subjectPublicKeyInfo fail");
	return new SubjectPublicKeyInfo((Sequence)pubkey);
}

/**
 * 获取属性域。如果属性域找不到，则返回null。（ASN1定义上，该域为可选属性）
 * 
 * @return 证书请求属性域。
 */
public Attributes getAttributes() throws PkiException {
	// Reads the inner value of the attributes field, and returns null instead of throwing when it
	// is absent.
	ASN1Object attrs = req.getValue("certificationRequestInfo.attributes.value");
	if (null == attrs)
		return null;
	return new Attributes((SetOf)attrs);
}

/**
 * 获取待签名部分。
 *
 * @return 证书请求的待签名部分。
 */
public byte[] getTbs() throws PkiException {
	ASN1Object obj = req.getValue("certificationRequestInfo");
	if (obj == null)
		throw new PkiException("get certificationRequestInfo fail");
	return obj.encode();
}

/**
 * 获取证书请求签名值。
 *
 * @return 证书请求签名值。
 */
public byte[] getSignature() throws PkiException {
	ASN1Object ret = req.getValue("signature");
	if (ret == null)
		throw new PkiException("get signature fail");
	BitString bs = (BitString)ret;
	// A signature must fill whole bytes, so any nonzero count of unused trailing bits is refused.
	if (bs.getUnusedBits() != 0)
		throw new PkiException("signature's unusedBits is not zeor " + bs.getUnusedBits());
	return bs.getValue();
}

/**
 * 验证证书请求的签名。
 *
 * @param verifier 主体签名验证对象。
 * @return true 签名验证通过；false 签名验证不通过。
 */
public boolean verify(Verifible verifier) throws PkiException {
	// Each getter throws PkiException on a missing or bad field, so a malformed request raises an
	// exception instead of returning false. The signed bytes come from encoding the
	// certificationRequestInfo subtree.
	byte[] tbs = getTbs();
	byte[] sign = getSignature();
	PublicKey pubkey = getSubjectPublicKeyInfo().getPublicKey();	
	return verifier.verify(pubkey, getSignatureAlgorithmIdentifier(), tbs, 0, tbs.length, sign);
}
/**
* CertificationRequest的ASN1Type
*/
public static SequenceType getASN1Type() {
	return type;
}
}
