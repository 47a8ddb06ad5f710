package net.belrerix.pki.encoding.asn1.pki.cms;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * IssuerAndSerialNumber of RFC 5652: names a certificate by its issuer and serial number.
 */
public final class IssuerAndSerialNumber {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("IssuerAndSerialNumber");
	private Sequence seq;

	public IssuerAndSerialNumber(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not IssuerAndSerialNumber");
		}
		this.seq = seq;
	}

	/**
	 * The issuer is the certificate's own decoded name, so it encodes as in the certificate.
	 */
	public IssuerAndSerialNumber(X509Certificate cert) throws PkiException {
		// Order matters: issuer first, serialNumber second. match reads them back by position 0
		// and 1.
		seq = new Sequence(type);
		seq.add(cert.getIssuer().getASN1Object());
		// BigInteger reads the serial octets as signed big-endian, so the INTEGER keeps the
		// certificate's sign.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(cert.getSerialNumber())));
	}

	/**
	 * The issuer names are compared by their DER encodings, the serial numbers by value. Any
	 * parse error counts as no match.
	 */
	public boolean match(X509Certificate cert) {
		try {
			// The names compare byte for byte after re-encoding, so two forms of one name that
			// differ in DER do not match.
			if (!Arrays.equals(seq.get(0).encode(), cert.getIssuer().getASN1Object().encode())) {
				return false;
			}
			BigInteger serial = ((net.belrerix.pki.encoding.asn1.Integer) seq.get(1)).getValue();
			// Serial numbers compare by value, so serial octets 00 01 and 01 both give 1 and
			// match.
			return serial.equals(new BigInteger(cert.getSerialNumber()));
		} catch (PkiException e) {
			return false;
		}
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
