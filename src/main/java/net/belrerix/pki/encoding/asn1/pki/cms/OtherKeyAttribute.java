/*
 * Holds an OtherKeyAttribute SEQUENCE after checking it against the type registered under that
 * name, which is looked up once when the class loads. The held sequence is the only thing the
 * class gives back.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;

/**
 * OtherKeyAttribute of RFC 5652: a key attribute OID and, optionally, its value.
 */
public final class OtherKeyAttribute {
	private static final ASN1Type type = ASN1TypeManager.getInstance().get("OtherKeyAttribute");
	private Sequence seq;

	public OtherKeyAttribute(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not OtherKeyAttribute");
		}
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
