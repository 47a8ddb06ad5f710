/*
 * Models an extended key usage extension as an ordered list of key-purpose OIDs held in one
 * SequenceOf of the registered ExtKeyUsageSyntax type. An instance is either decoded through
 * decode or created empty and filled with add. get reads entries back as dotted OID strings.
 * getASN1Object hands out the list for encoding and refuses an empty one.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * 实现RFC2459中ExtKeyUsageSyntax定义的扩展域。
 * 
 */
public final class ExtKeyUsageExtension extends ExtensionObject {

	/**
	 * Looked up once at class load and used both to decode an encoding and to create the empty
	 * list.
	 */
	private final static SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("ExtKeyUsageSyntax");

	private SequenceOf seqOf;


	/**
	 * 服务器认证扩展密钥值。
	 */
	public final static String SERVERAUTH_OID = "1.3.6.1.5.5.7.3.1";

	/**
	 * 客户端认证扩展密钥值。
	 */
	public final static String CLIENTAUTH_OID = "1.3.6.1.5.5.7.3.2";

	/**
	 * 代码签名认证扩展密钥值。
	 */
	public final static String CODESIGNING_OID = "1.3.6.1.5.5.7.3.3";

	/**
	 * 邮件保护扩展密钥值。
	 * 
	 */
	public final static String EMAILPROTECTION_OID = "1.3.6.1.5.5.7.3.4";

	/**
	 * 时间戳扩展密钥值。
	 */
	public final static String TIMESTAMPING_OID = "1.3.6.1.5.5.7.3.8";

	/**
	 * OCSP签名扩展密钥值。
	 */
	public final static String OCSPSIGNING_OID = "1.3.6.1.5.5.7.3.9";

	/**
	 * 任意扩展密钥值，2.5.29.37.0
	 */
	public final static String ANYEXTKEYUSAGE_OID = "2.5.29.37.0";

	private ExtKeyUsageExtension(byte[] encode) throws PkiException {
		// The encoding is decoded against the registered list type, and the result becomes the
		// list that add and get work on.
		seqOf = (SequenceOf) ASN1Object.decode(encode, type);
	}

	/**
	 * 实现扩展域的解码。
	 * 
	 * @param encode
	 *            扩展域的{@link #getEncode() 二进制编码}。
	 * @throws PkiException
	 *             encode不是扩展域的{@link #getEncode() 二进制编码}。
	 */
	public static ExtKeyUsageExtension decode(byte[] encode)
			throws PkiException {
		return new ExtKeyUsageExtension(encode);
	}

	/**
	 * 创建一个新的ExtKeyUsageExtension扩展域。
	 */
	public ExtKeyUsageExtension() {
		this.seqOf = new SequenceOf(type);
	}

	/**
	 * 添加一个扩展
	 * 
	 * @param oid
	 *            扩展
	 */
	public void add(String oid) throws PkiException {
		this.seqOf.add(new ObjectIdentifier(oid));
	}

	/**
	 * 已有扩展的数量
	 * 
	 * @return 已有扩展的数量
	 */
	public int size() {
		return this.seqOf.size();

	}

	/**
	 * 获得一个扩展
	 */
	public String get(int index) {
		// Each entry is cast to ObjectIdentifier and returned as its dotted string. Handling of an
		// out-of-range index is left to SequenceOf.get.
		ASN1Object element = this.seqOf.get(index);
		if (element == null)
			return null;
		else
			return ((ObjectIdentifier) element).getString();
	}

	/**
	 * 返回代表该扩展的ASN1Object对象
	 */
	@Override
	public ASN1Object getASN1Object()throws PkiException{
		// An empty list is refused, so the extension must hold at least one purpose before it can
		// be encoded.
		if(this.size()==0){
			throw new PkiException("not ExtKeyUsageExtension");
		}else{
			// Returns the internal list itself, so later add calls change the object already
			// returned.
			return this.seqOf;
		}
	}
	
	/**
	 * 获取ASN1SeqOf类型。
	 * 
	 * @return ExtKeyUsageExtension扩展使用的ASN1类型，为ASN1SeqOfType。
	 */
	public static SequenceOfType getASN1Type() {
		return type;
	}
}
