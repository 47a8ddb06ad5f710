/*
 * Wraps an ASN.1 SET OF value that matches the registered "CertificateSet" type. It can start
 * empty, take an existing SetOf after a type check, or be decoded from bytes. Entries are stored
 * as raw ASN.1 objects and are wrapped as CertificateChoices only when read back.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class CertificateSet {
	/**
	 * Looked up once from the type registry, and every instance is checked or decoded against it.
	 */
	private static final SetOfType type;
	private SetOf set;

	static {
		type = (SetOfType) ASN1TypeManager.getInstance().get("CertificateSet");
	}

	public CertificateSet() {
		set = new SetOf(type, true);
	}

	public CertificateSet(SetOf set) throws PkiException {
		if (!type.match(set)) {
			throw new PkiException("not CertificateSet");
		}
		this.set = set;
	}

	private CertificateSet(byte[] b) throws PkiException {
		set = (SetOf) ASN1Object.decode(b, type);
	}
	
	public static CertificateSet decode(byte[] b) throws PkiException {
		return new CertificateSet(b);
	}

	public void add(CertificateChoices ch) throws PkiException {
		set.add(ch.getASN1Object());
	}

	public void add(X509Certificate cert) throws PkiException {
		set.add(cert.getASN1Object());
	}
	
	/**
	 * Collects the X.509 certificate of each entry in set order. An entry is skipped when wrapping
	 * it as CertificateChoices or extracting its certificate throws PkiException, so the list can
	 * be shorter than size() and is empty for an empty set.
	 */
	public ArrayList<X509Certificate> getX509PublicKeyCerts() {
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		CertificateChoices ch;
		int len = set.size();
		for (int i = 0; i < len; i++) {
			try {
				ch = new CertificateChoices(set.get(i));
				certs.add(ch.getX509PublicKeyCert());
			} catch (PkiException e) {}
		}
		return certs;
	}

	public int size() {
		return set.size();
	}

	/**
	 * A new CertificateChoices wrapper is built on every call, so changes to it are not stored
	 * back.
	 */
	public CertificateChoices get(int index) throws PkiException {
		return new CertificateChoices(set.get(index));
	}

	public SetOf getASN1Object() throws PkiException {
		return set;
	}

	public static SetOfType getASN1Type() {
		return type;
	}

}
