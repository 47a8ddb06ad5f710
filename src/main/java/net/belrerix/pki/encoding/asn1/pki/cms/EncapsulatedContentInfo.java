package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * EncapsulatedContentInfo of RFC 5652: the content type and, unless detached, the content under
 * an explicit [0], either as an OCTET STRING or (PKCS#7 style) as the content object itself.
 */
public final class EncapsulatedContentInfo {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("EncapsulatedContentInfo");
	private Sequence seq;

	public EncapsulatedContentInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not EncapsulatedContentInfo");
		}
		this.seq = seq;
	}

	/**
	 * Detached: no content.
	 */
	public EncapsulatedContentInfo(String contentType) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(contentType));
	}

	/**
	 * A null content is left out, as when detached (a SignedData of certificates only).
	 */
	public EncapsulatedContentInfo(String contentType, byte[] content) throws PkiException {
		// An empty array still becomes an empty OCTET STRING; only null leaves the content out.
		this(contentType, (content == null) ? null : new OctetString(content));
	}

	/**
	 * The content object goes in as it is (an OCTET STRING is the usual content); null is left
	 * out.
	 */
	public EncapsulatedContentInfo(String contentType, ASN1Object content) throws PkiException {
		this(contentType);
		// Null content adds no eContent, the same as the detached constructor.
		if (content != null) {
			// context-specific [0], explicit
			seq.add(new TaggedValue(ASN1Object.Context, 0, false, content));
		}
	}

	public String getContentType() {
		return ((ObjectIdentifier) seq.get("eContentType")).getString();
	}

	/**
	 * @return the content as it was put in, or null when detached.
	 */
	private ASN1Object getContent() {
		// eContent is the [0] wrapper, and the content is the value inside it.
		TaggedValue content = (TaggedValue) seq.get("eContent");
		return (content == null) ? null : content.getInnerValue();
	}

	/**
	 * The octets the signatures cover: an OCTET STRING's value, of any other content object its
	 * content octets without tag and length; null when detached.
	 */
	public byte[] getTbs() throws PkiException {
		ASN1Object content = getContent();
		if (content == null) {
			return null;
		}
		// An OCTET STRING is signed over its value alone: a 3-octet string gives those 3 octets,
		// not the 5 with tag and length.
		if (content instanceof OctetString) {
			return ((OctetString) content).getValue();
		}
		// PKCS#7-style content is signed over its content octets, without the outer tag and
		// length.
		return content.getASN1Type().encodeContent(content);
	}

	/**
	 * The content read as the given type: the value of an OCTET STRING decoded, any other
	 * content converted.
	 *
	 * @throws PkiException detached, or the content is not of that type.
	 */
	public ASN1Object getContentObject(ASN1Type contentType) throws PkiException {
		ASN1Object content = getContent();
		if (content == null) {
			throw new PkiException("no eContent");
		}
		if (content instanceof OctetString) {
			// The OCTET STRING's value is itself the DER of the content and is decoded as the
			// given type.
			return ASN1Object.decode(((OctetString) content).getValue(), contentType);
		}
		// Content stored as an object is converted, not decoded again.
		return content.to(contentType);
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
