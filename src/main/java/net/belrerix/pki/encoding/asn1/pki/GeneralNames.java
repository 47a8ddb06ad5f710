/*
 * Checks a decoded SequenceOf against the GeneralNames type and hands out its items, each wrapped
 * and checked as a GeneralName on every call to get.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * GeneralNames of RFC 5280: a SEQUENCE OF GeneralName.
 */
public final class GeneralNames {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("GeneralNames");
	private SequenceOf seqOf;

	public GeneralNames(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf)) {
			throw new PkiException("not GeneralNames");
		}
		this.seqOf = seqOf;
	}

	public int size() {
		return seqOf.size();
	}

	public GeneralName get(int index) throws PkiException {
		// No cast is needed: GeneralName takes any ASN1Object and checks the CHOICE itself.
		return new GeneralName(seqOf.get(index));
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
