package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class RecipientIdentifier {
	private static final ChoiceType type;
	private ASN1Object value;

	static {
		type = (ChoiceType) ASN1TypeManager.getInstance().get("RecipientIdentifier");
	}

	public RecipientIdentifier(ASN1Object value) throws PkiException {
		if(!type.match(value)) {
			throw new PkiException("not RecipientIdentifier");
		}
		this.value = value;
	}

	private RecipientIdentifier(byte[] identifier) throws PkiException {
		value = ASN1Object.decode(identifier, type);
	}

	public static RecipientIdentifier decode(byte[] identifier) throws PkiException {
		return new RecipientIdentifier(identifier);
	}

	public RecipientIdentifier(int identifier_type, X509Certificate cert) throws PkiException {
		if (identifier_type != ISSUER_SN_TYPE && identifier_type != SUBJECT_KEYID_TYPE) {
			throw new PkiException("bad type " + identifier_type);
		}
		
		if (identifier_type == ISSUER_SN_TYPE) {
			value = new IssuerAndSerialNumber(cert).getASN1Object();
		} else {
			Extensions extensions = cert.getExtensions();
			if (extensions == null) {
				throw new PkiException("cert has not subject key identifier extension");
			}
			Extension ext = extensions.get("2.5.29.14");
			if (ext == null) {
				throw new PkiException("cert has not subject key identifier extension");
			}
			OctetStringExtension subjKeyId = (OctetStringExtension) ext.getExtensionObject();
			// context-specific [0], implicit
			value = new TaggedValue(ASN1Object.Context, 0, true, subjKeyId.getASN1Object());
		}
	}

	public static RecipientIdentifier NewIssuerAndSerialNumber(IssuerAndSerialNumber issuer) throws PkiException {
		return new RecipientIdentifier(issuer.getASN1Object());
	}

	/**
	 * Wraps the raw key-identifier bytes in implicit [0]. The public constructor then checks the
	 * result against the CHOICE type.
	 */
	public static RecipientIdentifier NewSubjectKeyIdentifier(byte[] subjectKeyId) throws PkiException {
		return new RecipientIdentifier(new TaggedValue(ASN1Object.Context, 0, true, new OctetString(subjectKeyId)));
	}

	/**
	 * Any value that is not a Sequence is reported as the key-identifier form.
	 */
	public int getType() {
		if (value instanceof Sequence) {
			return ISSUER_SN_TYPE;
		} else {
			return SUBJECT_KEYID_TYPE;
		}
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() throws PkiException {
		if (value instanceof Sequence) {
			return new IssuerAndSerialNumber((Sequence)value);
		} else {
			return null;
		}
	}

	/**
	 * Unwraps the tagged octet string, and returns null for the issuer-and-serial form.
	 */
	public byte[] getSubjectKeyIdentifier() throws PkiException {
		if (value instanceof Sequence) {
			return null;
		} else {
			return ((OctetString)(((TaggedValue)value).getInnerValue())).getValue();
		}
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	/**
	 * A null certificate, a missing extension or any PkiException gives false. The key-identifier
	 * branch compares byte contents, so two distinct arrays that both hold 0A 0B match.
	 */
	public boolean match(X509Certificate cert) {
		if (cert == null) {
			return false;
		}
		try {
			if(this.getType() == ISSUER_SN_TYPE) {
				IssuerAndSerialNumber issuer = this.getIssuerAndSerialNumber();
				if (issuer == null) {
					return false;
				}
				return issuer.match(cert);
			} else {
				Extensions extensions = cert.getExtensions();
				if (extensions == null) {
					return false;
				}
				Extension ext = extensions.get("2.5.29.14");
				if (ext == null) {
					return false;
				}
				byte[] keyId = ((OctetStringExtension) ext.getExtensionObject()).getValue();
				byte[] thisKeyId = this.getSubjectKeyIdentifier();
				return Arrays.equals(keyId, thisKeyId);
			}
		} catch (PkiException e) {
			return false;
		}
	}

	public static ChoiceType getASN1Type() {
		return type;
	}

	/**
	 * The accepted identifier_type values and the results of getType.
	 */
	public static final int ISSUER_SN_TYPE = 1;
	public static final int SUBJECT_KEYID_TYPE = 2;
}
