/*
 * Wraps a GeneralName CHOICE held as a context-tagged value, reads its alternative from the tag
 * number, and opens the URI and directoryName alternatives as typed values. NewDirectoryName
 * builds the directoryName alternative from an X500Name using the tagged type registered for it,
 * so the CHOICE check accepts it.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.nio.charset.StandardCharsets;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * GeneralName of RFC 5280. Its type is the number of its context tag: 0 otherName, 1 rfc822Name,
 * 2 dNSName, 3 x400Address, 4 directoryName, 5 ediPartyName, 6 uniformResourceIdentifier,
 * 7 iPAddress, 8 registeredID.
 */
public final class GeneralName {
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("GeneralName");
	/**
	 * Lets NewDirectoryName build the tagged alternative without composing the tag by hand.
	 */
	private static final TaggedType directoryNameType = (TaggedType) ASN1TypeManager.getInstance().get("GeneralName.directoryName");
	private TaggedValue value;

	public GeneralName(ASN1Object value) throws PkiException {
		if (!type.match(value)) {
			throw new PkiException("not GeneralName");
		}
		this.value = (TaggedValue) value;
	}

	public static GeneralName NewDirectoryName(X500Name name) throws PkiException {
		// The result goes through the public constructor, so it is checked against the CHOICE like
		// a decoded one.
		return new GeneralName(new TaggedValue(directoryNameType, name.getASN1Object()));
	}

	public int getType() {
		return value.getTagNumber();
	}

	/**
	 * @throws PkiException the name is not a uniformResourceIdentifier.
	 */
	public String getURI() throws PkiException {
		if (getType() != 6) {
			throw new PkiException("not uniformResourceIdentifier");
		}
		// ISO-8859-1 maps each byte to the character of the same value, so the IA5 octets come
		// through without loss.
		return new String(((IA5String) value.getInnerValue()).getValue(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * @throws PkiException the name is not a directoryName.
	 */
	public X500Name getDirectoryName() throws PkiException {
		if (getType() != 4) {
			throw new PkiException("not directoryName");
		}
		// The inner value is the Name's RDNSequence, a SEQUENCE OF, which X500Name takes.
		return new X500Name((SequenceOf) value.getInnerValue());
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	public static ChoiceType getASN1Type() {
		return type;
	}
}
