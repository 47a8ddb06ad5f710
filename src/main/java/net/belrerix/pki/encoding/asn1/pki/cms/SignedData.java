package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * SignedData of RFC 5652, read from a ContentInfo (content type 1.2.840.113549.1.7.2 or the SM2
 * 1.2.156.10197.6.1.4.2.2) or bare.
 */
public final class SignedData {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SignedData");
	private static final InstanceOfType contentInfoType = (InstanceOfType) ASN1TypeManager.getInstance().get("ContentInfo");
	public static final String OID = "1.2.840.113549.1.7.2";
	private static final String SM2_OID = "1.2.156.10197.6.1.4.2.2";
	private Sequence seq;
	/**
	 * True when read from a ContentInfo of SM2_OID or built for Q7, so getContentInfo writes the
	 * SM2 content type.
	 */
	private boolean isQ7 = false;
	private SignerInfos signerInfos;

	/**
	 * The bytes are tried as a ContentInfo first. A failure there is dropped, and they are decoded
	 * as a bare SignedData, whose error is the one thrown.
	 */
	public SignedData(byte[] encode) throws PkiException {
		Sequence contentInfo = null;
		try {
			contentInfo = (Sequence) ASN1Object.decode(encode, contentInfoType);
		} catch (PkiException e) {
		}
		if (contentInfo != null) {
			seq = fromContentInfo(contentInfo);
		} else {
			seq = (Sequence) ASN1Object.decode(encode, type);
		}
	}

	/**
	 * @param seq a ContentInfo of SignedData, or a bare SignedData.
	 */
	public SignedData(Sequence seq) throws PkiException {
		// A ContentInfo is unwrapped, and its content type must be one of the two SignedData OIDs.
		if (contentInfoType.match(seq)) {
			this.seq = fromContentInfo(seq);
		} else if (type.match(seq)) {
			this.seq = seq;
		} else {
			throw new PkiException("not SignedData");
		}
	}

	/**
	 * @param certs null to leave the certificates out.
	 * @param crls null to leave the revocation information out.
	 */
	public SignedData(int version, AlgorithmIdentifiers digestAlgorithms, EncapsulatedContentInfo encapContentInfo,
			CertificateSet certs, RevocationInfoChoices crls, SignerInfos signerInfos, boolean isQ7) throws PkiException {
		// Fields are added in the order of the SignedData type: version, digestAlgorithms,
		// encapContentInfo, optional [0] certificates, optional [1] crls, then signerInfos.
		// Reordering the adds changes the encoding.
		seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		seq.add(digestAlgorithms.getASN1Object());
		seq.add(encapContentInfo.getASN1Object());
		if (certs != null) {
			// context-specific [0], implicit
			seq.add(new TaggedValue(ASN1Object.Context, 0, true, certs.getASN1Object()));
		}
		if (crls != null) {
			// The revocation information is tagged [1] implicitly, like the certificates.
			seq.add(new TaggedValue(ASN1Object.Context, 1, true, crls.getASN1Object()));
		}
		seq.add(signerInfos.getASN1Object());
		// Kept so that getSignerInfos hands back this same object instead of wrapping the set
		// again.
		this.signerInfos = signerInfos;
		this.isQ7 = isQ7;
	}

	public SignedData(int version, AlgorithmIdentifiers digestAlgorithms, EncapsulatedContentInfo encapContentInfo,
			CertificateSet certs, RevocationInfoChoices crls, SignerInfos signerInfos) throws PkiException {
		// Builds the SignedData without isQ7, so getContentInfo writes the 1.2.840.113549.1.7.2
		// content type.
		this(version, digestAlgorithms, encapContentInfo, certs, crls, signerInfos, false);
	}

	private Sequence fromContentInfo(Sequence contentInfo) throws PkiException {
		// The first element of a ContentInfo is its content type OID.
		String oid = ((ObjectIdentifier) contentInfo.get(0)).getString();
		if (!oid.equals(OID) && !oid.equals(SM2_OID)) {
			throw new PkiException("not SignedData");
		}
		// Recorded so that getContentInfo writes back the same content type it was read with.
		isQ7 = oid.equals(SM2_OID);
		return (Sequence) contentInfo.get("value");
	}

	/**
	 * @throws PkiException the SignedData carries no certificates.
	 */
	public CertificateSet getCertificates() throws PkiException {
		// certificates is optional, and null here means the [0] field is absent.
		TaggedValue certs = (TaggedValue) seq.get("certificates");
		if (certs == null) {
			throw new PkiException("no certificates");
		}
		return new CertificateSet((SetOf) certs.getInnerValue());
	}

	public EncapsulatedContentInfo getEncapContentInfo() throws PkiException {
		return new EncapsulatedContentInfo((Sequence) seq.get("encapContentInfo"));
	}

	/**
	 * True when the content is not carried (eContent absent).
	 */
	public boolean isDetached() throws PkiException {
		return getEncapContentInfo().getTbs() == null;
	}

	/**
	 * The same SignerInfos object on every call, so what verifying one of them records stays.
	 */
	public SignerInfos getSignerInfos() throws PkiException {
		// The SignerInfos is wrapped once and only on first use. Every later call returns the same
		// object.
		if (signerInfos == null) {
			signerInfos = new SignerInfos((SetOf) seq.get("signerInfos"));
		}
		return signerInfos;
	}

	/**
	 * The certificate of the index-th SignerInfo: the signer's when built here, otherwise the one
	 * its last verify matched (null before).
	 */
	public X509Certificate getSignCert(int index) throws PkiException {
		return getSignerInfos().get(index).getSignCert();
	}

	/**
	 * The bare SignedData, pending changes to the SignerInfos' unsigned attributes written in.
	 */
	public Sequence getASN1Object() throws PkiException {
		if (signerInfos != null) {
			// The return value is ignored. The call is made only so that each SignerInfo writes
			// its changes into seq before seq is returned.
			signerInfos.getASN1Object();
		}
		return seq;
	}

	public Sequence getContentInfo() throws PkiException {
		// A new ContentInfo is built on each call from the current SignedData, so changes made
		// since the last call show up.
		Sequence v = new Sequence(contentInfoType);
		v.add(new ObjectIdentifier(isQ7 ? SM2_OID : OID));
		// The content is tagged [0] explicitly.
		v.add(new TaggedValue(ASN1Object.Context, 0, false, getASN1Object()));
		return v;
	}

	public byte[] encode(boolean asContentInfo) throws PkiException {
		// Passing false gives the bare SignedData without the ContentInfo wrapper.
		return asContentInfo ? getContentInfo().encode() : getASN1Object().encode();
	}
}
