package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * CertificateChoices of RFC 5652: an X.509 certificate, or a tagged extended, attribute or other
 * certificate.
 */
public final class CertificateChoices {
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("CertificateChoices");
	private ASN1Object value;

	public CertificateChoices(ASN1Object value) throws PkiException {
		if (!type.match(value)) {
			throw new PkiException("not CertificateChoices");
		}
		this.value = value;
	}

	/**
	 * No match is needed: a certificate's SEQUENCE is the untagged alternative of the choice.
	 */
	public CertificateChoices(X509Certificate cert) {
		this.value = cert.getASN1Object();
	}

	/**
	 * 1 for an X.509 certificate; a tagged choice gives its tag number plus 2: 2 extended, 3 v1
	 * attribute, 4 v2 attribute and 5 other certificate.
	 */
	public int getType() {
		// Only the X.509 alternative is untagged, and every other one is a TaggedValue. For
		// example, [1] v1 attribute certificate gives 3.
		if (value instanceof Sequence) {
			return 1;
		}
		return ((TaggedValue) value).getTagNumber() + 2;
	}

	/**
	 * @throws PkiException the choice is not an X.509 public-key certificate.
	 */
	public X509Certificate getX509PublicKeyCert() throws PkiException {
		// A tagged alternative throws, even one that holds a certificate.
		if (!(value instanceof Sequence)) {
			throw new PkiException("not X509 public key certificate");
		}
		return new X509Certificate((Sequence) value);
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
