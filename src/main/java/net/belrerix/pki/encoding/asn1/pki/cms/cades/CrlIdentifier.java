package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.IntegerExtension;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

/**
 * CrlIdentifier of CAdES (RFC 5126): names a CRL by its issuer, its issue time (thisUpdate) and,
 * when it has one, its CRL number.
 */
public final class CrlIdentifier {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CrlIdentifier");
	private Sequence seq;

	public CrlIdentifier(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not CrlIdentifier");
		}
		this.seq = seq;
	}

	public CrlIdentifier(X509CRL crl) throws PkiException {
		seq = new Sequence(type);
		seq.add(crl.getIssuer().getASN1Object());
		// UTCTime holds whole seconds, so any milliseconds of thisUpdate are dropped here.
		seq.add(new UTCTime(crl.getThisUpdate()));
		java.math.BigInteger crlNumber = getCrlNumber(crl);
		// crlNumber is optional and is left out when the CRL has no number extension.
		if (crlNumber != null) {
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(crlNumber));
		}
	}

	/**
	 * The CRL number extension (2.5.29.20), or null.
	 */
	private static java.math.BigInteger getCrlNumber(X509CRL crl) throws PkiException {
		Extensions exts = crl.getExtensions();
		// A CRL with no extensions, or without this one, has no number.
		Extension ext = (exts == null) ? null : exts.get("2.5.29.20");
		return (ext == null) ? null : ((IntegerExtension) ext.getExtensionObject()).getValue();
	}

	/**
	 * True when the CRL has this issuer (DER equal) and issue time, and the CRL number when one
	 * is named here. Any parse error counts as no match.
	 */
	public boolean match(X509CRL crl) {
		try {
			if (!Arrays.equals(seq.get("crlissuer").encode(), crl.getIssuer().getASN1Object().encode())) {
				return false;
			}
			// Times are compared in whole seconds because the stored UTCTime lost the
			// milliseconds. For example, 12:00:00.750 and 12:00:00.000 both give the same second
			// count.
			if (((UTCTime) seq.get("crlIssuedTime")).getTime().getTime() / 1000 != crl.getThisUpdate().getTime() / 1000) {
				return false;
			}
			net.belrerix.pki.encoding.asn1.Integer crlNumber = (net.belrerix.pki.encoding.asn1.Integer) seq.get("crlNumber");
			// With no crlNumber named here, any CRL matches. When one is named, a CRL without a
			// number yields null and fails the equals.
			return crlNumber == null || crlNumber.getValue().equals(getCrlNumber(crl));
		} catch (PkiException e) {
			return false;
		}
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
