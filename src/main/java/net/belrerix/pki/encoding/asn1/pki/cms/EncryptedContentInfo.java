/*
 * Wraps the encrypted-content SEQUENCE, which holds a content-type OID, a content-encryption
 * AlgorithmIdentifier and an optional implicit [0] octet string with the ciphertext. The getters
 * read fixed positions 0, 1 and 2. decrypt passes the stored algorithm and the ciphertext to a
 * SymEncrypter that the caller supplies.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;

public final class EncryptedContentInfo {
	private static final SequenceType type;
	private Sequence seq;
	
	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get("EncryptedContentInfo");
	}
	
	public EncryptedContentInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not EncryptedContentInfo");
		}
		this.seq = seq;
	}

	private EncryptedContentInfo(byte[] b) throws PkiException {
		seq = (Sequence) ASN1Object.decode(b, type);
	}

	public static EncryptedContentInfo decode(byte[] b) throws PkiException {
		return new EncryptedContentInfo(b);
	}
	
	/**
	 * contentType is a dotted OID string. A null encryptedContent leaves the sequence at two
	 * elements, and the getters use that count to detect absent content.
	 */
	public EncryptedContentInfo(String contentType, AlgorithmIdentifier contentEncryptionAlgorithm,
			byte[] encryptedContent) throws PkiException {
		if (contentType == null) {
			throw new PkiException("contentType is null");
		}
		if (contentEncryptionAlgorithm == null) {
			throw new PkiException("contentEncryptionAlgorithm is null");
		}
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(contentType));
		seq.add(contentEncryptionAlgorithm.getASN1Object());
		if (encryptedContent != null) {
			// context-specific [0], implicit
			seq.add(new TaggedValue(ASN1Object.Context, 0, true, new OctetString(encryptedContent)));
		}
	}
	
	public String getContentType() throws PkiException {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}
	
	public AlgorithmIdentifier getContentEncryptionAlgorithm() throws PkiException {
		return new AlgorithmIdentifier((Sequence) seq.get(1));
	}
	
	public byte[] getEncryptedContent() throws PkiException {
		// Two elements means the optional [0] field was never added, so null is returned instead
		// of reading index 2.
		if (seq.size() == 2) {
			return null;
		}
		// The implicit tag is unwrapped first, and then the octet string's bytes are returned.
		return ((OctetString) (((TaggedValue) seq.get(2)).getInnerValue())).getValue();
	}
	
	/**
	 * Follows the same two-element rule as getEncryptedContent, so the two methods always agree.
	 */
	public boolean hasEncryptedContent() {
		if (seq.size() == 2) {
			return false;
		} else {
			return true;
		}
	}
	
	public ASN1Object getASN1Object() {
		return seq;
	}
	
	/**
	 * Throws when no ciphertext is present. Otherwise it calls cipher with false, the caller's
	 * key, the stored algorithm and the full ciphertext range from offset 0. Handling and wiping
	 * the key is left to the caller.
	 */
	public byte[] decrypt(byte[] key, SymEncrypter decrypter) throws PkiException {
		byte[] encryptedContent = getEncryptedContent();
		if (encryptedContent == null) {
			throw new PkiException("no EncryptedContent");
		}
		return decrypter.cipher(false, key, getContentEncryptionAlgorithm(), encryptedContent, 0, encryptedContent.length);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}

}
