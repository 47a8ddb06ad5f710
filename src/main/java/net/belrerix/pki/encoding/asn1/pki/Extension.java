package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Boolean;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * Extension of RFC 5280: an OID, the critical flag (default FALSE) and the DER encoded value.
 */
public final class Extension {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("Extension");
	private Sequence seq;

	public Extension(Sequence seq) throws PkiException {
		// Once the match passes, extnID and extnValue are present and can be cast.
		if (!type.match(seq)) {
			throw new PkiException("not Extension");
		}
		this.seq = seq;
	}

	/**
	 * @param value the DER encoding of the extension value, such as
	 *        {@link ExtensionObject#getEncode()} gives.
	 */
	public Extension(String oid, boolean critical, byte[] value) throws PkiException {
		this.seq = new Sequence(type);
		this.seq.add(new ObjectIdentifier(oid));
		// critical has DEFAULT FALSE, and DER leaves a default value out, so only TRUE is written.
		// The elements are added in SEQUENCE order: OID, critical, value.
		if (critical) {
			this.seq.add(Boolean.True);
		}
		// The value bytes are wrapped as they are, not encoded again.
		this.seq.add(new OctetString(value));
	}

	public String getOid() {
		return ((ObjectIdentifier) seq.get("extnID")).getString();
	}

	public boolean isCritical() {
		Boolean critical = (Boolean) seq.get("critical");
		// An absent critical reads as its default, FALSE.
		return critical != null && critical.getValue();
	}

	/**
	 * The content of extnValue: the DER encoding of the extension value.
	 */
	public byte[] getExtensionValue() {
		return ((OctetString) seq.get("extnValue")).getValue();
	}

	/**
	 * Decodes the value by the class its OID names.
	 *
	 * @throws PkiException the OID is of a kind this library does not decode, or the value is bad.
	 */
	public ExtensionObject getExtensionObject() throws PkiException {
		String oid = getOid();
		byte[] value = getExtensionValue();
		// Each decode takes the extnValue content. OIDs whose values share one syntax share one
		// class.
		if (oid.equals("2.5.29.19")) { // basicConstraints
			return BasicConstraintsExtension.decode(value);
		} else if (oid.equals("2.5.29.15")) { // keyUsage
			// keyUsage is a named BIT STRING.
			return NamedBitStringExtension.decode(value);
		} else if (oid.equals("2.5.29.37")) { // extKeyUsage
			return ExtKeyUsageExtension.decode(value);
		} else if (oid.equals("2.5.29.14")) { // subjectKeyIdentifier
			// subjectKeyIdentifier is a bare OCTET STRING.
			return OctetStringExtension.decode(value);
		} else if (oid.equals("2.5.29.31") || oid.equals("2.5.29.46")) { // cRLDistributionPoints, freshestCRL
			return CRLDistributionPointsExtension.decode(value);
		} else if (oid.equals("1.3.6.1.5.5.7.1.1") || oid.equals("1.3.6.1.5.5.7.1.11")) { // authority, subject info access
			return InfoAccessExtension.decode(value);
		} else if (oid.equals("2.5.29.20") || oid.equals("2.5.29.27") || oid.equals("2.5.29.54")) {
			// cRLNumber, deltaCRLIndicator, inhibitAnyPolicy
			return IntegerExtension.decode(value);
		} else if (oid.equals("2.5.29.21")) { // reasonCode
			return EnumeratedExtension.decode(value);
		} else if (oid.equals("2.5.29.28")) { // issuingDistributionPoint
			return IssuingDistributionPointExtension.decode(value);
		} else if (oid.equals("2.5.29.32")) { // certificatePolicies
			return CertificatePoliciesExtension.decode(value);
		} else if (oid.equals("2.5.29.33")) { // policyMappings
			return PolicyMappingsExtension.decode(value);
		} else if (oid.equals("2.5.29.36")) { // policyConstraints
			return PolicyConstraintsExtension.decode(value);
		}
		// An unknown OID throws rather than returning null. A caller that only needs to check
		// criticality should read isCritical before calling this.
		throw new PkiException("unsupported extension " + oid);
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
