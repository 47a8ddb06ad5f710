package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

public final class CrlValidatedID {
	/**
	 * The type is looked up once by the name "CrlValidatedID" and shared by every instance for
	 * matching and building.
	 */
	private final static SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("CrlValidatedID");
	private Sequence seq;
	/**
	 * create the CrlValidatedID with Sequence
	 * @param seq - the ASN1Object
	 * @throws PkiException - if type is not CrlValidatedID
	 */
	public CrlValidatedID(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("not CrlValidatedID");
		}
		this.seq = seq;
	}
	/**
	 * create the CrlValidatedID
	 * @param crlHash - the hash of the crl
	 * @param crlIdentifier - the identifier of the crl
	 * @throws PkiException
	 */
	public CrlValidatedID(OtherHash crlHash, CrlIdentifier crlIdentifier) throws PkiException {
		this.seq = new Sequence(type);
		this.seq.add(crlHash.getASN1Object());
		// crlIdentifier is optional; when it is null the sequence holds only crlHash, and match
		// then checks the hash alone.
		if(crlIdentifier != null) {
			this.seq.add(crlIdentifier.getASN1Object());
		}
	}
	/**
	 * create the CrlValidatedID
	 * @param crl the crl
	 * @param hashAlgo the hash algorithm's AlgorithmIdentifier
	 * @param hasher the hasher of hashAlgo
	 * @param hasCrlIdentifier if has this field
	 * @throws PkiException
	 */
	public CrlValidatedID(X509CRL crl, AlgorithmIdentifier hashAlgo, Hashable hasher, boolean hasCrlIdentifier) throws PkiException {
		this.seq = new Sequence(type);
		// The hash is taken over the DER encoding of the CRL, so match must hash the same DER
		// bytes to compare.
		byte[] crlEncode = crl.derEncode();
		OtherHash otherHash = new OtherHash(hashAlgo, hasher, crlEncode);
		this.seq.add(otherHash.getASN1Object());
		if(hasCrlIdentifier) {
			this.seq.add(new CrlIdentifier(crl).getASN1Object());
		}
	}
	/**
	 * match the crl and hasher
	 * @param crl - the crl
	 * @param hasher - the hasher to get hash
	 * @return - true if match
	 */
	public boolean match(X509CRL crl, Hashable hasher) {
		try {
			byte[] crlEncode = crl.derEncode();
			OtherHash otherHash = getCrlHash();
			if(!otherHash.match(hasher, crlEncode)) {
				return false;
			}
			// With no second element there is no crlIdentifier to compare, so a matching hash is
			// enough.
			if(seq.size() != 2) {
				return true;
			}
			return getCrlIdentifier().match(crl);
		} catch (PkiException e) {
			return false;
		}
	}
	/**
	 * get the crlHash
	 * @return the crlHash
	 * @throws PkiException
	 */
	public OtherHash getCrlHash() throws PkiException {
		ASN1Object obj = seq.get(0);
		return new OtherHash(obj);
	}
	/**
	 * get the crlIdentifier
	 * @return the crlIdentifier
	 * @throws PkiException
	 */
	public CrlIdentifier getCrlIdentifier() throws PkiException {
		// Element 1 is the optional crlIdentifier; a null element yields null.
		ASN1Object obj = seq.get(1);
		if(obj == null) return null;
		return new CrlIdentifier((Sequence)obj);
	}
	/**
	 * get the ASN1Object
	 * @return the ASN1Object
	 */
	public ASN1Object getASN1Object() {
		return seq;
	}
}
