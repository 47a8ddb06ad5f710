package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.EnumeratedType;

/**
 * An extension whose value is an ENUMERATED, such as the CRL entry reasonCode (2.5.29.21).
 */
public final class EnumeratedExtension extends ExtensionObject {
	private Enumerated value;

	private EnumeratedExtension(byte[] encode) throws PkiException {
		// The bytes must decode as one ENUMERATED.
		value = (Enumerated) ASN1Object.decode(encode, EnumeratedType.getInstance());
	}

	public static EnumeratedExtension decode(byte[] encode) throws PkiException {
		return new EnumeratedExtension(encode);
	}

	/**
	 * @throws PkiException the value does not fit an int.
	 */
	public int getIntegerValue() throws PkiException {
		try {
			// intValueExact throws for values outside the int range, for example 2^31. The error
			// is turned into a PkiException so callers handle one exception type.
			return value.getValue().intValueExact();
		} catch (ArithmeticException e) {
			throw new PkiException("enumerated too big for int");
		}
	}

	@Override
	public ASN1Object getASN1Object() {
		return value;
	}
}
