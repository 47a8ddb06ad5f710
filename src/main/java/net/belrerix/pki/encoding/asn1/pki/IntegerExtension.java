package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.IntegerType;

/**
 * An extension whose value is an INTEGER: cRLNumber (2.5.29.20), deltaCRLIndicator (2.5.29.27),
 * inhibitAnyPolicy (2.5.29.54).
 */
public final class IntegerExtension extends ExtensionObject {
	private net.belrerix.pki.encoding.asn1.Integer value;

	private IntegerExtension(byte[] encode) throws PkiException {
		// The value must decode as one INTEGER.
		value = (net.belrerix.pki.encoding.asn1.Integer) ASN1Object.decode(encode, IntegerType.getInstance());
	}

	public static IntegerExtension decode(byte[] encode) throws PkiException {
		return new IntegerExtension(encode);
	}

	/**
	 * Use this for cRLNumber, which RFC 5280 allows up to 20 octets long, far past the int range.
	 */
	public BigInteger getValue() {
		return value.getValue();
	}

	/**
	 * @throws PkiException the value does not fit an int.
	 */
	public int getIntegerValue() throws PkiException {
		// Fits the small counts, such as inhibitAnyPolicy's skip certificates.
		return value.getIntegerValue();
	}

	@Override
	public ASN1Object getASN1Object() {
		return value;
	}
}
