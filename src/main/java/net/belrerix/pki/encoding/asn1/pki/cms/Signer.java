/*
 * Builds a CMS SignerInfo for one certificate, either by signing inside the class through a
 * Signable or in two steps: the DER of the signed attributes is handed to an outside device, and
 * its signature comes back through setSignatureValue. setSignatureAlgorithm must run before sign
 * or setSignatureValue; it fixes the digest algorithm and the algorithm written into the
 * SignerInfo. Signed attributes (content-type, message-digest, optional content-time-stamp) and
 * unsigned attributes (optional signature-time-stamp, placed first) live in instance lists that
 * persist across calls, so entries generated by one call stay for the next. Time-stamp tokens are
 * fetched through HttpGetTimeStamp with the optional http, hash, verify and random
 * implementations, and the time and certificate of the latest token are kept for the getters.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.tsp.HttpGetTimeStamp;

/**
 * CMS签名者
 * 用于计算cms签名的签名者信息(SignerInfo),支持签名属性、无签名属性及时间戳.
 * <P>注意:
 * <P>时间戳功能可通过设置IHttp,Hashable,Verifible等接口实现类来支持
 * 
 * <P>此类通过{@link Signable}签名接口实现类计算签名值,自动完成对待签名数据的封装,
 * 签名及签名者信息的生成.
 * 
 */
public final class Signer {
	/**
	 * Checked by the two-argument constructor to be within validity and to pass isSignCert; the
	 * no-argument constructor leaves it null.
	 */
	private X509Certificate cert;// 签名证书
	private Signable signer;// 签名函数
	private int signerIdType = RecipientIdentifier.ISSUER_SN_TYPE;
	// 标识SignerInfo的类型,1表示使用IssuerAndSerialNumber,
	// 2表示使用SubjectKeyIdentifier.默认为1
	private AlgorithmIdentifier trueSignAlgo;// 真正的签名算法
	/**
	 * Derived from the chosen signature algorithm by toHashAlgorithm; it is the digest for the
	 * message-digest attribute and the SignerInfo digest field, while trueSignAlgo is what the
	 * Signable receives.
	 */
	private AlgorithmIdentifier hashAlgo;// 摘要算法
	/**
	 * Value written into the SignerInfo; for three RSA OIDs it is replaced by
	 * 1.2.840.113549.1.1.1, otherwise it equals trueSignAlgo, and Q7 output overrides it in
	 * toSignerInfo.
	 */
	private AlgorithmIdentifier signAlgo;// 签名算法
	private ArrayList<Attribute> signedAttributes = new ArrayList<Attribute>();
	private ArrayList<Attribute> unsignedAttributes = new ArrayList<Attribute>();

	/**
	 * Only one of several triggers; hasSignedAttribute also forces signed attributes when the list
	 * is non-empty, the content type is not data, or a content-time-stamp URL is set.
	 */
	private boolean useSignedAttributes = false;// 默认不使用签名属性

	// content-time-stamp相关设置
	private IHttp http = null;// 用于设置http实现类
	/**
	 * A non-null value makes sign request a content-time-stamp and makes getSignedAttributesEncode
	 * refuse to run, since that path has only a digest and no content to stamp.
	 */
	private String contentTimeStampUrl = null;// content-time-stamp的时间戳服务地址
	private AlgorithmIdentifier contentTimeStampHashAlgo = null;// content-time-stamp的摘要算法
	/**
	 * Overwritten on every sign that fetches a content time stamp, so it reflects only the most
	 * recent token.
	 */
	private Date contentTimeStampTime = null;// 在sign函数中根据返回的时间戳自动设置其代表的时间
	private X509Certificate contentTimeStampCert = null;// content-time-stamp的时间戳证书

	// signature-time-stamp相关设置
	private String signatureTimeStampUrl = null;// signature-time-stamp的时间戳服务地址
	private AlgorithmIdentifier signatureTimeStampHashAlgo = null;// signature-time-stamp的摘要算法
	private Date signatureTimeStampTime = null;// 在sign函数中根据返回的时间戳自动设置其代表的时间
	private X509Certificate signatureTimeStampCert = null;// signature-time-stamp的时间戳证书

	/**
	 * Set by sign and by toSignerInfo before the unsigned attributes are built, because the
	 * signature-time-stamp request reads it.
	 */
	private byte[] signature;// 存放计算得到的signature,如果是signature-time-stamp需要用到
	private Verifible verifier;// 用于验证时间戳的实现类(如果声明了的话)
	private SecureRandomGenerator randGenerator;// 随机数生成器(如果声明了的话)

	/**
	 * 构造函数
	 * 
	 * @param cert
	 *            签名证书
	 * @param signer
	 *            {@link Signable}签名接口实现类
	 * @exception PkiException
	 *                如果签名证书不是签名证书或不在有效期内
	 */
	public Signer(X509Certificate cert, Signable signer) throws PkiException {
		// Certificates without extensions or without keyUsage pass this check; see isSignCert for
		// the bit rule.
		if (!isSignCert(cert))
			throw new PkiException("not sign cert");
		if (!cert.isInValidity())
			throw new PkiException("cert is not in validity");
		this.cert = cert;
		this.signer = signer;
	}

	/**
	 * 构造函数
	 */
	public Signer() {
		// sign dereferences signer, so with this constructor only getSignedAttributesEncode and
		// setSignatureValue, which never read signer, can be used to produce output.
		this.cert = null;
		this.signer = null;
	}

	/**
	 * 设置签名者标识SignerInfo的类型
	 * 
	 * @param type
	 *            1表示使用IssuerAndSerialNumber,
	 *            2表示使用SubjectKeyIdentifier
	 * @exception PkiException
	 *                如果type无效
	 */
	public void setSignerIdType(int type) throws PkiException {
		// getVersion depends on this value: issuer-and-serial gives version 1, the subject-key-id
		// type gives 3.
		if (type != RecipientIdentifier.ISSUER_SN_TYPE && type != RecipientIdentifier.SUBJECT_KEYID_TYPE)
			throw new PkiException("bad SignerIdType: " + type);
		this.signerIdType = type;
	}

	/**
	 * 设置摘要和签名算法
	 * 
	 * @param algo
	 *            签名算法(指定签名算法,摘要算法将自动指定)
	 * @exception PkiException
	 *                如果不支持此签名算法
	 */
	public void setSignatureAlgorithm(AlgorithmIdentifier algo) throws PkiException {
		// toHashAlgorithm throws on an unknown OID before any field is assigned, so a failed call
		// leaves the previous algorithm settings intact. Example: 1.2.840.113549.1.1.5 yields
		// digest 1.3.14.3.2.26 and SignerInfo algorithm 1.2.840.113549.1.1.1.
		this.hashAlgo = toHashAlgorithm(algo);
		this.signAlgo = toSignAlgorithm(algo);
		this.trueSignAlgo = algo;
	}

	/**
	 * 添加自定义的签名属性
	 * 
	 * @param attribute
	 *            自定义的签名属性
	 */
	public void addSignedAttribute(Attribute attribute) throws PkiException {
		// Any entry here makes hasSignedAttribute return true, so adding one custom attribute
		// switches sign from signing raw content to signing the encoded attributes.
		this.signedAttributes.add(attribute);
	}

	/**
	 * 添加自定义的无签名属性
	 * 
	 * @param attribute
	 *            自定义的无签名属性
	 */
	public void addUnsignedAttribute(Attribute attribute) throws PkiException {
		this.unsignedAttributes.add(attribute);
	}

	/**
	 * 设置是否使用签名属性
	 * <P>缺省设置为不使用,如果存在自定义的签名属性等情况,仍将使用签名属性
	 * 
	 * @param value
	 *            是否使用签名属性.true为使用,false为不使用
	 */
	public void setUseSignedAttributes(boolean value) {
		// Setting false does not disable signed attributes if the list already holds entries,
		// including ones appended by an earlier sign call.
		this.useSignedAttributes = value;
	}

	/**
	 * 建构一个SignerInfo对象并签名.
	 * <P>注意:生成的签名属性会累加保存在本对象中
	 * 
	 * @param eContentType
	 *            EncapsulatedContentInfo的eContentType,content的类型(一般使用data:1.2.840.113549.1.7.1)
	 * @param content
	 *            待签名数据
	 * @param hasher
	 *            计算摘要使用的实现类
	 * @param isQ7
	 *            是否按Q7格式签名(Q7格式下data类型转为1.2.156.10197.6.1.4.2.1,
	 *            签名算法固定为1.2.156.10197.1.301.1)
	 * @return 建构好的SignerInfo对象
	 * @exception PkiException
	 *                如果签名失败,或未设置签名算法
	 */
	public SignerInfo sign(String eContentType, byte[] content, Hashable hasher, boolean isQ7) throws PkiException {
		// Checked first so nothing is appended to the attribute lists when no algorithm has been
		// chosen.
		if (this.trueSignAlgo == null)
			throw new PkiException("no sign algorithm");
		Attributes signedAttrs;
		byte[] tbs;
		// Because generated attributes stay in the list, a second sign call on the same object
		// always takes this branch and carries a second content-type and message-digest pair. With
		// a null content type this branch is forced but no content-type attribute is added.
		if (hasSignedAttribute(eContentType)) {// 创建签名属性
			if (eContentType != null) {
				// Example: isQ7 true with content type 1.2.840.113549.1.7.1 records
				// 1.2.156.10197.6.1.4.2.1 as the content-type attribute; any other type is
				// recorded unchanged.
				if (isQ7 && eContentType.equals("1.2.840.113549.1.7.1"))// data转换为Q7的data类型
					this.addContentTypeAttribute("1.2.156.10197.6.1.4.2.1");
				else
					this.addContentTypeAttribute(eContentType);
			}
			// The whole content is digested with hashAlgo, the digest derived from the signature
			// algorithm, not with the content-time-stamp digest.
			byte[] hashValue = hasher.hash(this.hashAlgo, content, 0, content.length);
			this.addMessageDigestAttribute(hashValue);
			if (contentTimeStampUrl != null)
				this.addContentTimeStampAttribute(hasher, content);
			// The encoded signed-attribute set, not the content, becomes the data signed, so the
			// content is bound to the signature only through the message-digest attribute.
			signedAttrs = toAttributes(this.signedAttributes, true);
			tbs = signedAttrs.getASN1Object().encode();
		} else {
			signedAttrs = null;
			// With no signed attributes the Signable signs the raw content directly and the
			// SignerInfo carries no signed attributes.
			tbs = content;
		}
		// The Signable receives trueSignAlgo, the algorithm as originally set, even when the
		// SignerInfo records rsaEncryption or the fixed Q7 OID.
		this.signature = this.signer.sign(this.trueSignAlgo, tbs, 0, tbs.length);
		// The hasher is passed on so a configured signature-time-stamp can digest the signature
		// just computed.
		return toSignerInfo(isQ7, signedAttrs, signature, hasher);
	}

	/**
	 * 建构一个SignerInfo对象并签名(非Q7格式)
	 * 
	 * @param eContentType
	 *            EncapsulatedContentInfo的eContentType,content的类型(一般使用data:
	 *            1.2.840.113549.1.7.1)
	 * @param content
	 *            待签名数据
	 * @param hasher
	 *            计算摘要使用的实现类
	 * @return 建构好的SignerInfo对象
	 * @exception PkiException
	 *                如果签名失败,或未设置签名算法
	 */
	public SignerInfo sign(String eContentType, byte[] content, Hashable hasher) throws PkiException {
		return this.sign(eContentType, content, hasher, false);
	}

	/**
	 * 返回signerInfo的signedAttributes进行DER编码后的值,用于把该值放入
	 * <P>外部安全介质设备进行计算签名值
	 * 
	 * @param eContentType
	 *            EncapsulatedContentInfo的eContentType,content的类型(一般使用:
	 *            1.2.840.113549.1.7.1)
	 * @param contentHash
	 *            签名的原文内容进行摘要运算后的值
	 * @return signerInfo的signedAttributes进行DER编码后的值
	 * @exception PkiException
	 *                设置了content-time-stamp,或创建signedAttributes不成功
	 */
	public byte[] getSignedAttributesEncode(String eContentType, byte[] contentHash) throws PkiException {
		// A content time stamp needs the original content, which this path never sees, so the
		// combination is rejected before the list is touched.
		if (this.contentTimeStampUrl != null)
			throw new PkiException("unsupported content-time-stamp");
		// These two attributes are taken out again once encoded, because setSignatureValue adds
		// them to this object.
		this.addContentTypeAttribute(eContentType);
		this.addMessageDigestAttribute(contentHash);

		Attributes signedAttrs = toAttributes(this.signedAttributes, true);
		// The subList view clears exactly the last two entries, the pair appended just above,
		// leaving custom signed attributes in place; signedAttrs was already built, so the
		// returned encoding still includes them.
		this.signedAttributes.subList(this.signedAttributes.size() - 2, this.signedAttributes.size()).clear();
		return signedAttrs.getASN1Object().encode();
	}

	/**
	 * 用外部计算得到的签名值生成SignerInfo(非Q7格式)
	 * <P>签名值由对{@link #getSignedAttributesEncode}的结果进行签名得到
	 * 
	 * @param eContentType
	 *            content的类型
	 * @param contentHash
	 *            对原始签名内容进行hash计算的值
	 * @param signature
	 *            签名值
	 * @return 根据签名值得到的SignerInfo
	 * @exception PkiException
	 *                如果未设置签名算法或生成SignerInfo失败
	 */
	public SignerInfo setSignatureValue(String eContentType, byte[] contentHash, byte[] signature) throws PkiException {
		return this.setSignatureValue(false, eContentType, contentHash, signature);
	}

	/**
	 * 用外部计算得到的签名值生成SignerInfo
	 * <P>签名值由对{@link #getSignedAttributesEncode}的结果进行签名得到
	 * 
	 * @param isQ7
	 *            是否按Q7格式签名(Q7格式下data类型转为1.2.156.10197.6.1.4.2.1,
	 *            签名算法固定为1.2.156.10197.1.301.1)
	 * @param eContentType
	 *            content的类型
	 * @param contentHash
	 *            对原始签名内容进行hash计算的值
	 * @param signature
	 *            签名值
	 * @return 根据签名值得到的SignerInfo
	 * @exception PkiException
	 *                如果未设置签名算法或生成SignerInfo失败
	 */
	public SignerInfo setSignatureValue(boolean isQ7, String eContentType, byte[] contentHash, byte[] signature) throws PkiException {
		if (this.trueSignAlgo == null)
			throw new PkiException("no sign algorithm");
		// Unlike sign, a null eContentType is not guarded here and equals or ObjectIdentifier
		// receives it directly.
		if (isQ7 && eContentType.equals("1.2.840.113549.1.7.1"))// data转换为Q7的data类型
			this.addContentTypeAttribute("1.2.156.10197.6.1.4.2.1");
		else
			this.addContentTypeAttribute(eContentType);
		this.addMessageDigestAttribute(contentHash);
		// The attributes are rebuilt from the list in the same order as in
		// getSignedAttributesEncode, so with identical inputs and no other list changes the
		// SignerInfo carries the attribute set the external signature covers.
		Attributes signedAttrs = toAttributes(this.signedAttributes, true);
		return this.toSignerInfo(isQ7, signedAttrs, signature, null);
	}

	/**
	 * 用外部计算得到的签名值生成不带签名属性的SignerInfo
	 * 
	 * @param isQ7
	 *            是否按Q7格式签名(签名算法固定为1.2.156.10197.1.301.1)
	 * @param signature
	 *            签名值
	 * @return 根据签名值得到的SignerInfo
	 * @exception PkiException
	 *                如果未设置签名算法或生成SignerInfo失败
	 */
	public SignerInfo setSignatureValue(boolean isQ7, byte[] signature) throws PkiException {
		if (this.trueSignAlgo == null)
			throw new PkiException("no sign algorithm");
		// A null hasher means a configured signature-time-stamp request gets no hash
		// implementation set on HttpGetTimeStamp.
		return this.toSignerInfo(isQ7, null, signature, null);
	}

	/**
	 * 获取版本号
	 * 
	 * @return 版本号
	 */
	int getVersion() {
		// Any value other than the issuer-and-serial type gives 3; setSignerIdType allows only the
		// two types.
		if (this.signerIdType == RecipientIdentifier.ISSUER_SN_TYPE)
			return 1;

		return 3;
	}

	/**
	 * 获取签名证书
	 * 
	 * @return 签名证书
	 */
	public X509Certificate getCert() {
		return this.cert;
	}

	/**
	 * 将参数转化为一个签名者信息
	 * 
	 * @param signedAttrs
	 *            签名属性
	 * @param signature
	 *            签名结果
	 * @param hasher
	 *            摘要计算用对象
	 * @param isQ7
	 *            是否按Q7格式签名
	 * @exception PkiException
	 *                如果参数错误或添加unsignedAttributes时错误
	 */
	private SignerInfo toSignerInfo(boolean isQ7, Attributes signedAttrs, byte[] signature, Hashable hasher) throws PkiException {
		SignerIdentifier sid = new SignerIdentifier(this.signerIdType, this.cert);
		// A local copy keeps the Q7 override below from changing the field used by later calls.
		AlgorithmIdentifier signAlgo = this.signAlgo;
		if (isQ7)// Q7格式下固定签名算法OID
			signAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.301.1");
		// Must precede building the unsigned attributes, because getSignatureTimeStampToken reads
		// this.signature; on the external-signature paths this is the only place it is set.
		this.signature = signature;
		SignerInfo info = new SignerInfo(sid, this.hashAlgo, signedAttrs, signAlgo, signature, this.toUnsignedAttributes(hasher));
		info.setSignCert(this.cert);

		return info;
	}

	/**
	 * 将ArrayList的属性转化为ASN.1属性结构
	 * 
	 * @param attrs
	 *            ArrayList的属性
	 * @param isSignedAttribute
	 *            转化的属性结构是签名属性还是无签名属性
	 * @return ASN.1属性结构,没有属性时为null
	 * @exception PkiException
	 *                错误的参数
	 * 
	 */
	private Attributes toAttributes(ArrayList<Attribute> attrs, boolean isSignedAttribute) throws PkiException {
		// Returning null lets SignerInfo omit the attribute set entirely rather than encode an
		// empty one.
		if (attrs.size() == 0)
			return null;
		Attributes asn1Attrs = new Attributes(isSignedAttribute);
		for (int i = 0; i < attrs.size(); i++)
			asn1Attrs.add(attrs.get(i));

		return asn1Attrs;
	}

	/**
	 * 添加content-type属性
	 * 
	 * @param eContentType
	 *            一般使用1.2.840.113549.1.7.1/1.2.156.10197.6.1.4.2.1
	 * @exception PkiException
	 *                错误的参数
	 */
	private void addContentTypeAttribute(String eContentType) throws PkiException {
		// The content type is wrapped as an ObjectIdentifier, so a malformed OID string fails here
		// via PkiException.
		Attribute attr = new Attribute("1.2.840.113549.1.9.3", new ObjectIdentifier(eContentType));
		this.addSignedAttribute(attr);
	}

	/**
	 * 添加message-digest属性
	 * 
	 * @param hashValue
	 *            对原文进行摘要后的值
	 * @exception PkiException
	 *                错误的参数
	 */
	private void addMessageDigestAttribute(byte[] hashValue) throws PkiException {
		// The digest bytes are stored as given; nothing checks that their length matches hashAlgo.
		Attribute attr = new Attribute("1.2.840.113549.1.9.4", new OctetString(hashValue));
		this.addSignedAttribute(attr);
	}

	/**
	 * 添加content-time-stamp签名属性
	 * 
	 * @param hasher
	 *            调用{@link #sign}使用的计算摘要运算用对象
	 * @param content
	 *            待签名数据
	 * @exception PkiException
	 *                如果获取时间戳出现错误
	 */
	private void addContentTimeStampAttribute(Hashable hasher, byte[] content) throws PkiException {
		// The token is requested over the content with the content-time-stamp digest algorithm,
		// independent of the signing digest.
		TimeStampRespInfo timestampInfo = this.getContentTimeStampToken(content, hasher);
		Attribute attr = new Attribute("1.2.840.113549.1.9.16.2.20", timestampInfo.getTokenObject());
		this.addSignedAttribute(attr);
		// Time and certificate are stored only after the attribute is added; if fetching the token
		// throws, the previous values remain.
		this.contentTimeStampTime = timestampInfo.getTime();
		this.contentTimeStampCert = timestampInfo.getCert();
	}

	/**
	 * 检查签名时是否需要签名属性
	 * 
	 * @param eContentType
	 *            调用{@link #sign}时的contentType参数
	 * @return 需要返回true,否则返回false
	 */
	boolean hasSignedAttribute(String eContentType) {
		// Returns false only when signed attributes are not requested, the list is empty, the
		// content type is one of the two data OIDs, and no content-time-stamp URL is set; for
		// example data content on a fresh object with defaults gives false.
		if (this.useSignedAttributes)
			return true;
		if (this.signedAttributes.size() > 0)
			return true;
		if (eContentType == null)
			return true;
		// Any non-data content type forces signed attributes, because only those carry the
		// content-type attribute.
		if (!eContentType.equals("1.2.840.113549.1.7.1") && !eContentType.equals("1.2.156.10197.6.1.4.2.1"))
			return true;
		if (this.contentTimeStampUrl != null)
			return true;

		return false;
	}

	/**
	 * 是否为签名证书
	 * 
	 * @param cert
	 *            要检查的证书
	 * @return 如果是签名证书返回true,否则false
	 */
	private boolean isSignCert(X509Certificate cert) {
		try {
			Extensions exts = cert.getExtensions();
			// Missing extensions or a missing keyUsage extension count as a signing certificate.
			if (exts == null)
				return true;
			Extension ext = exts.get("2.5.29.15");
			if (ext == null)
				return true;
			NamedBitStringExtension keyUsage = (NamedBitStringExtension) ext.getExtensionObject();
			// The certificate qualifies if any of keyUsage bits 0, 1, 5 or 6 is set; for example a
			// key with only bit 2 set is rejected.
			if (keyUsage.isSet(0) || keyUsage.isSet(1) || keyUsage.isSet(5) || keyUsage.isSet(6))
				return true;
			return false;
		} catch (PkiException e) {
			// Any PkiException while reading extensions rejects the certificate rather than
			// propagating.
			return false;
		}
	}

	/**
	 * 从输入的签名算法中反解析出相应的摘要算法
	 * 
	 * @param signAlgo
	 *            签名算法
	 * @return 摘要算法
	 * @exception PkiException
	 *                如果不识别的签名算法
	 */
	private AlgorithmIdentifier toHashAlgorithm(AlgorithmIdentifier signAlgo) throws PkiException {
		// Maps each supported signature OID to its digest OID by exact string match; several
		// signature OIDs can share one digest, and an unlisted OID throws, which also aborts
		// setSignatureAlgorithm.
		String signAlgoOid = signAlgo.getOid();
		if (signAlgoOid.equals("1.2.840.113549.1.1.5") || signAlgoOid.equals("1.2.840.10045.4.1") || signAlgoOid.equals("1.2.840.10040.4.3"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.4"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.5");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.2"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.2");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.14") || signAlgoOid.equals("1.2.840.10045.4.3.1") || signAlgoOid.equals("2.16.840.1.101.3.4.3.1"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.11") || signAlgoOid.equals("1.2.840.10045.4.3.2") || signAlgoOid.equals("2.16.840.1.101.3.4.3.2"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.12") || signAlgoOid.equals("1.2.840.10045.4.3.3"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.13") || signAlgoOid.equals("1.2.840.10045.4.3.4"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
		else if (signAlgoOid.equals("1.2.156.10197.1.504") || signAlgoOid.equals("1.2.156.10197.1.501") || signAlgoOid.equals("1.2.156.10197.1.301.1"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.401");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.15"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.16"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6");
		else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.13") || signAlgoOid.equals("2.16.840.1.101.3.4.3.9"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7");
		else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.14") || signAlgoOid.equals("2.16.840.1.101.3.4.3.10"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.8");
		else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.15") || signAlgoOid.equals("2.16.840.1.101.3.4.3.11"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
		else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.16") || signAlgoOid.equals("2.16.840.1.101.3.4.3.12"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.10");
		else
			throw new PkiException("unknown sign algorithm");
	}

	/**
	 * 从输入的签名算法中得到SignerInfo中使用的签名算法
	 * <P>RSA类签名算法转为rsaEncryption,其余保持不变
	 * 
	 * @param signAlgo
	 *            签名算法
	 * @return 签名算法
	 */
	private AlgorithmIdentifier toSignAlgorithm(AlgorithmIdentifier signAlgo) throws PkiException {
		String signAlgoOid = signAlgo.getOid();
		// Only these three OIDs are rewritten; for example 1.2.840.113549.1.1.11 is returned
		// unchanged, as the same object passed in.
		if (signAlgoOid.equals("1.2.840.113549.1.1.5") || signAlgoOid.equals("1.2.840.113549.1.1.4") || signAlgoOid.equals("1.2.840.113549.1.1.2"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.1");

		return signAlgo;
	}

	/**
	 * 生成无签名属性(如设置了signature-time-stamp则获取时间戳并放在首位)
	 * <P>注意:此函数将合并自定义的无签名属性,而不会删除它们
	 * 
	 * @param hasher
	 *            如果需要time-stamp,使用此接口的实现类计算摘要
	 * @return 无签名属性,没有属性时为null
	 * @exception PkiException
	 *                发生错误,使用了错误的参数
	 */
	private Attributes toUnsignedAttributes(Hashable hasher) throws PkiException {
		Attributes asn1Attrs = new Attributes(false);
		// The time stamp is fetched only after the signature exists, since it covers
		// this.signature.
		if (this.signatureTimeStampUrl != null) {
			TimeStampRespInfo timestampInfo = this.getSignatureTimeStampToken(hasher);
			Attribute attr = new Attribute("1.2.840.113549.1.9.16.2.14", timestampInfo.getTokenObject());
			// The token is inserted at index 0 and stays in the list, so a later call inserts its
			// new token ahead of this one.
			this.unsignedAttributes.add(0, attr);
			this.signatureTimeStampTime = timestampInfo.getTime();// 获取到返回的时间值
			this.signatureTimeStampCert = timestampInfo.getCert();
		}
		for (int i = 0; i < this.unsignedAttributes.size(); i++)
			asn1Attrs.add(this.unsignedAttributes.get(i));

		// Checked after merging so a configured time stamp alone still yields a non-null attribute
		// set.
		if (asn1Attrs.size() == 0)
			return null;

		return asn1Attrs;
	}

	/**
	 * 设置http通信的接口实现类
	 * 
	 * @param http
	 *            http通信的接口实现类
	 */
	public void setHttpImplement(IHttp http) {
		this.http = http;
	}

	/**
	 * 设置用于验证时间戳的实现类
	 * 
	 * @param verifier
	 *            验证实现类
	 */
	public void setVerifyImplement(Verifible verifier) {
		this.verifier = verifier;
	}

	/**
	 * 设置随机数生成器
	 * 
	 * @param randGenerator
	 *            用于生成随机数的类
	 */
	public void setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
	}

	/**
	 * 设置content-time-stamp属性时所需的信息
	 * 
	 * @param url
	 *            时间戳服务地址
	 * @param hashAlgo
	 *            申请时间戳使用的摘要算法
	 */
	public void setContentTimeStampInfo(String url, AlgorithmIdentifier hashAlgo) throws PkiException {
		// No validation occurs; a null url disables content time stamps again, and hashAlgo is
		// passed on as given.
		this.contentTimeStampUrl = url;
		this.contentTimeStampHashAlgo = hashAlgo;
	}

	/**
	 * 设置signature-time-stamp属性时所需的信息
	 * 
	 * @param url
	 *            时间戳服务地址
	 * @param hashAlgo
	 *            申请时间戳使用的摘要算法
	 */
	public void setSignatureTimeStampInfo(String url, AlgorithmIdentifier hashAlgo) throws PkiException {
		this.signatureTimeStampUrl = url;
		this.signatureTimeStampHashAlgo = hashAlgo;
	}

	/**
	 * 获取{@link #sign}方法中content-time-stamp属性的时间戳表示的时间
	 * 
	 * @return content-time-stamp时间戳表示的时间,未获取时为null
	 */
	public Date getContentTimeStampTime() throws PkiException {
		return this.contentTimeStampTime;
	}

	/**
	 * 获取content-time-stamp的时间戳证书
	 * 
	 * @return content-time-stamp的时间戳证书
	 */
	public X509Certificate getContentTimeStampCert() throws PkiException {
		return this.contentTimeStampCert;
	}

	/**
	 * 获取{@link #sign}方法中signature-time-stamp属性的时间戳表示的时间
	 * 
	 * @return signature-time-stamp时间戳表示的时间,未获取时为null
	 */
	public Date getSignatureTimeStampTime() throws PkiException {
		return this.signatureTimeStampTime;
	}

	/**
	 * 获取signature-time-stamp的时间戳证书
	 * 
	 * @return signature-time-stamp的时间戳证书
	 */
	public X509Certificate getSignatureTimeStampCert() throws PkiException {
		return this.signatureTimeStampCert;
	}

	// 对原始数据申请时间戳
	static TimeStampRespInfo getTimeStampToken(String timeStampURL, AlgorithmIdentifier hashAlgo, byte[] content, IHttp http, Hashable hasher, Verifible verifier, SecureRandomGenerator randGenerator, Attribute unsignedAttr) throws PkiException {
		// Passes null as the digest so the private overload sends the content for hashing.
		return getTimeStampToken(timeStampURL, hashAlgo, null, content, http, hasher, verifier, randGenerator, unsignedAttr);
	}

	// 对已计算的摘要值申请时间戳
	static TimeStampRespInfo getTimeStampTokenByHashValue(String timeStampURL, AlgorithmIdentifier hashAlgo, byte[] hashValue, IHttp http, Hashable hasher, Verifible verifier, SecureRandomGenerator randGenerator, Attribute unsignedAttr) throws PkiException {
		return getTimeStampToken(timeStampURL, hashAlgo, hashValue, null, http, hasher, verifier, randGenerator, unsignedAttr);
	}

	// hashValue非null时使用摘要值申请,否则使用content
	private static TimeStampRespInfo getTimeStampToken(String timeStampURL, AlgorithmIdentifier hashAlgo, byte[] hashValue, byte[] content, IHttp http, Hashable hasher, Verifible verifier, SecureRandomGenerator randGenerator, Attribute unsignedAttr) throws PkiException {
		// Each optional implementation is set only when non-null, so HttpGetTimeStamp keeps its
		// own defaults otherwise.
		HttpGetTimeStamp getTimeStampObj = new HttpGetTimeStamp();
		if (http != null)
			getTimeStampObj.setHttpImplement(http);
		if (hasher != null)
			getTimeStampObj.setHashImplement(hasher);
		if (verifier != null)
			getTimeStampObj.setVerifyImplement(verifier);
		if (randGenerator != null)
			getTimeStampObj.setSecureRandomGenerator(randGenerator);
		getTimeStampObj.setHashAlgorithm(hashAlgo);
		// A precomputed digest takes priority; content is used only when hashValue is null.
		if (hashValue != null)
			getTimeStampObj.setHashValue(hashValue);
		else
			getTimeStampObj.setData(content);
		Date time = getTimeStampObj.getTimeStamp(timeStampURL);
		// The extra unsigned attribute is added only after the response has been received, and
		// before the token object is read out.
		if (unsignedAttr != null)
			getTimeStampObj.addUnsignedAttrs(unsignedAttr);

		ASN1Object tokenObj = getTimeStampObj.getTimeStampTokenASN1Object();
		X509Certificate cert = getTimeStampObj.getTimeStampCert();

		return new TimeStampRespInfo(time, tokenObj, cert);
	}

	/**
	 * 获取content-time-stamp属性的时间戳
	 * 
	 * @param content
	 *            待签名数据
	 * @param hasher
	 *            调用{@link #sign}使用的计算摘要运算用对象
	 * @return 时间戳响应信息
	 * @exception PkiException
	 *                无法获取时间戳
	 */
	private TimeStampRespInfo getContentTimeStampToken(byte[] content, Hashable hasher) throws PkiException {
		// No extra unsigned attribute is attached to the content time-stamp token.
		return getTimeStampToken(this.contentTimeStampUrl, this.contentTimeStampHashAlgo, content, this.http, hasher, this.verifier, this.randGenerator, null);
	}

	/**
	 * 获取signature-time-stamp属性的时间戳(对签名值申请)
	 * 
	 * @param hasher
	 *            调用{@link #sign}使用的计算摘要运算用对象
	 * @return 时间戳响应信息
	 * @exception PkiException
	 *                无法获取时间戳
	 */
	private TimeStampRespInfo getSignatureTimeStampToken(Hashable hasher) throws PkiException {
		// This stamps this.signature, the value stored by the most recent sign or setSignatureValue
		// call.
		return getTimeStampToken(this.signatureTimeStampUrl, this.signatureTimeStampHashAlgo, this.signature, this.http, hasher, this.verifier, this.randGenerator, null);
	}

}
