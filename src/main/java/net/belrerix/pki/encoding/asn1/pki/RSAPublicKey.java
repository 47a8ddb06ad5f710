/*
 * Reads the modulus and public exponent out of a SubjectPublicKeyInfo's BIT STRING once, in the
 * constructor. It keeps the info itself, so toSubjectPublicKeyInfo returns the same object the key
 * was built from.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * RSA public key of RFC 8017: the subjectPublicKey holds SEQUENCE { modulus, publicExponent }.
 */
public final class RSAPublicKey extends PublicKey {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RSAPublicKey");
	private SubjectPublicKeyInfo pubkey;
	private BigInteger modulus;
	private BigInteger publicExponent;

	/**
	 * @throws PkiException the subjectPublicKey is not an RSAPublicKey.
	 */
	public RSAPublicKey(SubjectPublicKeyInfo pubkey) throws PkiException {
		BitString bs = pubkey.getSubjectPublicKey();
		// The key is a whole DER encoding, so a BIT STRING with unused bits cannot hold it. For
		// example, 3 unused bits gives the message "rsa pubkey unusedbits(3) is not zero".
		if (bs.getUnusedBits() != 0) {
			throw new PkiException("rsa pubkey unusedbits(" + bs.getUnusedBits() + ") is not zero");
		}
		// The BIT STRING's octets are decoded against the RSAPublicKey type, whose two fields are
		// then read by name.
		Sequence seq = (Sequence) ASN1Object.decode(bs.getValue(), type);
		this.modulus = ((net.belrerix.pki.encoding.asn1.Integer) seq.get("modulus")).getValue();
		this.publicExponent = ((net.belrerix.pki.encoding.asn1.Integer) seq.get("publicExponent")).getValue();
		this.pubkey = pubkey;
	}

	@Override
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() {
		return pubkey;
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPublicExponent() {
		return publicExponent;
	}
}
