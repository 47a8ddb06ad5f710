/*
 * Decodes a policyMappings extension value into a SEQUENCE OF and hands out its entries one at a
 * time. Each call to get wraps the element at that index in a new PolicyMapping, and that wrapper
 * checks the entry against its own type again.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * The policyMappings extension (2.5.29.33) of RFC 5280: a SEQUENCE OF PolicyMapping.
 */
public final class PolicyMappingsExtension extends ExtensionObject {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("PolicyMappings");
	private SequenceOf seqOf;

	private PolicyMappingsExtension(byte[] encode) throws PkiException {
		seqOf = (SequenceOf) ASN1Object.decode(encode, type);
	}

	public static PolicyMappingsExtension decode(byte[] encode) throws PkiException {
		return new PolicyMappingsExtension(encode);
	}

	public int size() {
		return seqOf.size();
	}

	public PolicyMapping get(int index) throws PkiException {
		// Valid indexes run from 0 to size() - 1.
		return new PolicyMapping((Sequence) seqOf.get(index));
	}

	@Override
	public ASN1Object getASN1Object() {
		return seqOf;
	}
}
