/*
 * Wraps a key-transport recipient SEQUENCE of version, RecipientIdentifier, key-encryption
 * AlgorithmIdentifier and encrypted-key octets, which the getters read at fixed positions 0 to 3.
 * match delegates to the RecipientIdentifier, and decrypt passes the encrypted key and its
 * algorithm to a PrivateKeyDecrypter to recover the key.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class KeyTransRecipientInfo {
	private static final SequenceType type;
	private Sequence seq;

	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get("KeyTransRecipientInfo");
	}

	public KeyTransRecipientInfo(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("not KeyTransRecipientInfo");
		}
		this.seq = seq;
	}

	private KeyTransRecipientInfo(byte[] b) throws PkiException {
		seq = (Sequence) ASN1Object.decode(b, type);
	}

	public static KeyTransRecipientInfo decode(byte[] b) throws PkiException {
		return new KeyTransRecipientInfo(b);
	}

	/**
	 * All three object arguments are required, so this constructor always produces four elements
	 * in the order the getters read them. version is stored as given without a range check.
	 */
	public KeyTransRecipientInfo(int version, RecipientIdentifier rid,
			AlgorithmIdentifier keyEncryptionAlgorithm, byte[] encryptedKey) throws PkiException {
		if (rid == null) {
			throw new PkiException("rid is null");
		}
		if (keyEncryptionAlgorithm == null) {
			throw new PkiException("keyEncryptionAlgorithm is null");
		}
		if (encryptedKey == null) {
			throw new PkiException("encryptedKey is null");
		}
		
		seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		seq.add(rid.getASN1Object());
		seq.add(keyEncryptionAlgorithm.getASN1Object());
		seq.add(new OctetString(encryptedKey));
	}

	public int getVersion() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getIntegerValue();
	}

	/**
	 * A new RecipientIdentifier is built on every call, and it re-checks the stored value against
	 * the CHOICE type.
	 */
	public RecipientIdentifier getRid() throws PkiException {
		return new RecipientIdentifier(seq.get(1));
	}

	public AlgorithmIdentifier getKeyEncryptionAlgorithm() throws PkiException {
		return new AlgorithmIdentifier((Sequence) seq.get(2));
	}

	public byte[] getEncryptedKey() throws PkiException {
		return ((OctetString)seq.get(3)).getValue();
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	/**
	 * Any PkiException while wrapping the stored identifier counts as no match instead of
	 * propagating. This lets callers scan recipients without handling errors.
	 */
	public boolean match(X509Certificate cert) {
		try {
			return this.getRid().match(cert);
		} catch (PkiException e) {
			return false;
		}
	}

	/**
	 * Passes the whole encrypted key (offset 0, full length) together with the stored algorithm.
	 * The decrypter's output is returned unchanged.
	 */
	public byte[] decrypt(PrivateKeyDecrypter decrypter) throws PkiException {
		if (decrypter == null) {
			throw new PkiException("decrypter is null");
		}
		
		byte[] encryptedKey = getEncryptedKey();
		
		return decrypter.decrypt(this.getKeyEncryptionAlgorithm(),
				encryptedKey, 0, encryptedKey.length);
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
