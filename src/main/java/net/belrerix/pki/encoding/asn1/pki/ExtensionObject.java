package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;

/**
 * The value of one kind of extension, as carried DER encoded in the extnValue of an
 * {@link Extension}. Each kind has a static decode(byte[]) taking that encoding.
 */
public abstract class ExtensionObject {

	public abstract ASN1Object getASN1Object() throws PkiException;

	/**
	 * The DER encoding, as it goes into the extnValue of an {@link Extension}.
	 */
	public byte[] getEncode() throws PkiException {
		// The result is what the value argument of Extension(String, boolean, byte[]) expects.
		return getASN1Object().encode();
	}
}
