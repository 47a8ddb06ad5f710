/*
 * Holds a SEQUENCE OF that has been checked against the registered PKIFreeText type. The type is
 * looked up once, when the class loads, and is shared by the constructor's check and by
 * getASN1Type.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * PKIFreeText of RFC 4210: a SEQUENCE OF UTF8String.
 */
public final class PKIFreeText {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("PKIFreeText");
	private SequenceOf seqOf;

	public PKIFreeText(SequenceOf seqOf) throws PkiException {
		// A value that does not match is refused, so every instance holds a matching sequence.
		if (!type.match(seqOf)) {
			throw new PkiException("not PKIFreeText");
		}
		this.seqOf = seqOf;
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
