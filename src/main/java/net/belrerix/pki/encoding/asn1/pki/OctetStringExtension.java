/*
 * Wraps an extension value that decodes as an OCTET STRING. The static decode parses the DER once
 * in the private constructor, and both getters then read from that one decoded object.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;

/**
 * An extension whose value is an OCTET STRING, such as subjectKeyIdentifier (2.5.29.14).
 */
public final class OctetStringExtension extends ExtensionObject {
	private OctetString value;

	private OctetStringExtension(byte[] encode) throws PkiException {
		value = (OctetString) ASN1Object.decode(encode, OctetStringType.getInstance());
	}

	public static OctetStringExtension decode(byte[] encode) throws PkiException {
		return new OctetStringExtension(encode);
	}

	public byte[] getValue() {
		// Returns the octets inside the OCTET STRING, without its tag and length.
		return value.getValue();
	}

	@Override
	public OctetString getASN1Object() {
		return value;
	}
}
