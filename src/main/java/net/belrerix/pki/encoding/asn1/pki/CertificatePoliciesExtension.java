/*
 * Decodes the DER value of a certificatePolicies extension into a CertificatePolicies wrapper, and
 * gives back that same ASN.1 object for re-encoding through getEncode.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.SequenceOf;

/**
 * The certificatePolicies extension (2.5.29.32) of RFC 5280.
 */
public final class CertificatePoliciesExtension extends ExtensionObject {
	private CertificatePolicies policies;

	private CertificatePoliciesExtension(byte[] encode) throws PkiException {
		// Decoding against CertificatePolicies' own type lets the wrapper's constructor check
		// pass; a malformed value throws PkiException.
		policies = new CertificatePolicies((SequenceOf) ASN1Object.decode(encode, CertificatePolicies.getASN1Type()));
	}

	public static CertificatePoliciesExtension decode(byte[] encode) throws PkiException {
		return new CertificatePoliciesExtension(encode);
	}

	public CertificatePolicies getCertificatePolicies() {
		return policies;
	}

	@Override
	public ASN1Object getASN1Object() {
		return policies.getASN1Object();
	}
}
