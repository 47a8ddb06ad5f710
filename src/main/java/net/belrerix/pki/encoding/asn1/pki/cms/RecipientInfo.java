/*
 * Wraps one RecipientInfo choice value, either checked against the "RecipientInfo" type from
 * ASN1TypeManager or decoded from bytes with it. getType classifies the value by its shape: a bare
 * Sequence is key transport, and a tagged value is numbered from its tag. Only the key-transport
 * form is acted on. match and decrypt both reach KeyTransRecipientInfo through getKtri, so the
 * other forms never match and cannot be decrypted.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class RecipientInfo
{
	private static final ChoiceType type = (ChoiceType)ASN1TypeManager.getInstance().get("RecipientInfo");
	
	private ASN1Object value;
	
	
	public RecipientInfo(ASN1Object v) throws PkiException
	{
		if(!type.match(v))
		{
			throw new PkiException("not RecipientInfo");
		}
		
		this.value = v;
	}
	
	private RecipientInfo(byte[] encoded) throws PkiException
	{
		this.value = ASN1Object.decode(encoded, type);
	}
	
	public static RecipientInfo decode(byte[] encoded) throws PkiException
	{
		return new RecipientInfo(encoded);
	}
	
	public static final int KTRI_TYPE = 1;
	public static final int KARI_TYPE = 2;
	public static final int KEKRI_TYPE = 3;
	public static final int PWRI_TYPE = 4;
	public static final int ORI_TYPE = 5;
	
	public int getType()
	{
		// The untagged alternative is the only Sequence. Every other value is cast to TaggedValue,
		// so a value of some other class would throw ClassCastException here.
		if(value instanceof Sequence)
		{
			return KTRI_TYPE;
		}
		
		TaggedValue tag = (TaggedValue)value;
		// Non-sequence alternatives are context tags, so the type is the tag number plus one; for
		// example tag [1] gives KARI_TYPE (2) and tag [4] gives ORI_TYPE (5).
		return tag.getTagNumber()+1;
	}
	
	public KeyTransRecipientInfo getKtri() throws PkiException
	{
		if(getType() != KTRI_TYPE)
		{
			return null;
		}
		
		return new KeyTransRecipientInfo((Sequence)this.value);
	}
	
	public ASN1Object getASN1Object()
	{
		return this.value;
	}
	
	/**
	 * A PkiException while building the key-transport view counts as no match. A malformed entry
	 * therefore never stops a caller's scan.
	 */
	public boolean match(X509Certificate cert)
	{
		try
		{
			int type = getType();
			if(type == RecipientInfo.KTRI_TYPE)
			{
				return getKtri().match(cert);
			}
			else
			{
				return false;
			}
		}
		catch(PkiException e)
		{
			return false;
		}
	}
	
	
	/**
	 * Only key transport is decrypted. Any other alternative raises "unknown type" rather than
	 * returning null.
	 */
	public byte[] decrypt(PrivateKeyDecrypter decrypter) throws PkiException
	{
		int type = getType();
		if(type == KTRI_TYPE)
		{
			return getKtri().decrypt(decrypter);
		}
		else
		{
			throw new PkiException("unknown type");
		}
	}
	
	public static ChoiceType getASN1Type()
	{
		return type;
	}
}
