/*
 * Decodes the value of either info access extension against the AuthorityInfoAccessSyntax type,
 * which serves both because their syntax is the same, and hands out the AccessDescription items by
 * index.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * The authorityInfoAccess (1.3.6.1.5.5.7.1.1) and subjectInfoAccess (1.3.6.1.5.5.7.1.11)
 * extensions: a SEQUENCE OF AccessDescription.
 */
public final class InfoAccessExtension extends ExtensionObject {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("AuthorityInfoAccessSyntax");
	private SequenceOf seqOf;

	private InfoAccessExtension(byte[] encode) throws PkiException {
		// Decoding against the registered type checks the shape, so get can cast each item to
		// Sequence.
		seqOf = (SequenceOf) ASN1Object.decode(encode, type);
	}

	public static InfoAccessExtension decode(byte[] encode) throws PkiException {
		return new InfoAccessExtension(encode);
	}

	public int size() {
		return seqOf.size();
	}

	public AccessDescription get(int index) throws PkiException {
		// Each call builds a new AccessDescription over the item held in seqOf.
		return new AccessDescription((Sequence) seqOf.get(index));
	}

	@Override
	public ASN1Object getASN1Object() {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
