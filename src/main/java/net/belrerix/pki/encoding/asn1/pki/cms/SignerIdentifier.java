package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * SignerIdentifier of RFC 5652: the same choice as a {@link RecipientIdentifier}, an
 * IssuerAndSerialNumber (type 1) or a [0] SubjectKeyIdentifier (type 2), and built and matched
 * the same way.
 */
public final class SignerIdentifier {
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("SignerIdentifier");
	private ASN1Object value;

	public SignerIdentifier(ASN1Object value) throws PkiException {
		if (!type.match(value)) {
			throw new PkiException("not SignerIdentifier");
		}
		this.value = value;
	}

	/**
	 * @param identifierType 1 for IssuerAndSerialNumber, 2 for the certificate's
	 *        SubjectKeyIdentifier extension.
	 */
	public SignerIdentifier(int identifierType, X509Certificate cert) throws PkiException {
		// The value is built by RecipientIdentifier, so a certificate is identified the same way
		// in both places.
		value = new RecipientIdentifier(identifierType, cert).getASN1Object();
	}

	public int getType() {
		// IssuerAndSerialNumber is the only alternative that is a bare Sequence. The [0] key
		// identifier always comes tagged.
		return (value instanceof Sequence) ? RecipientIdentifier.ISSUER_SN_TYPE : RecipientIdentifier.SUBJECT_KEYID_TYPE;
	}

	public boolean match(X509Certificate cert) {
		// A value that RecipientIdentifier cannot take counts as no match rather than an error.
		try {
			return new RecipientIdentifier(value).match(cert);
		} catch (PkiException e) {
			return false;
		}
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
