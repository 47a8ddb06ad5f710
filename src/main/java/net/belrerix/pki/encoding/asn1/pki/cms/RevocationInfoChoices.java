/*
 * Wraps the SET OF revocation entries, which is created empty, decoded from bytes, or checked
 * against the "RevocationInfoChoices" type. CRLs and ready-made RevocationInfoChoice entries are
 * appended as their ASN.1 objects. Reading re-wraps each stored element as a RevocationInfoChoice.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

public final class RevocationInfoChoices
{
	private static final SetOfType type = (SetOfType)ASN1TypeManager.getInstance().get("RevocationInfoChoices");
	
	private SetOf crls;
	
	public RevocationInfoChoices()
	{
		this.crls = new SetOf(type, true);
	}

	
	private RevocationInfoChoices(byte[] encoded) throws PkiException
	{
		this.crls = (SetOf)ASN1Object.decode(encoded, type);
	}
	
	public static RevocationInfoChoices decode(byte[] encoded) throws PkiException
	{
		return new RevocationInfoChoices(encoded);
	}
	
	public RevocationInfoChoices(SetOf crls) throws PkiException
	{
		if(!type.match(crls))
		{
			throw new PkiException("not RevocationInfoChoices");
		}
		
		this.crls = crls;
	}
	
	public void add(RevocationInfoChoice info) throws PkiException
	{
		this.crls.add(info.getASN1Object());
	}
	
	public void add(X509CRL crl) throws PkiException
	{
		this.crls.add(crl.getASN1Object());
	}
	
	/**
	 * Collects X509CRL objects. Each element is wrapped and asked for its CRL. Any element for
	 * which either step throws PkiException is left out, so the list can be shorter than size().
	 * It is empty for an empty set.
	 */
	public ArrayList<X509CRL> getX509PublicKeyCerts()
	{
		ArrayList<X509CRL> list = new ArrayList<X509CRL>();
		
		int size = this.crls.size();
		RevocationInfoChoice info;
		for(int i = 0; i < size; i++)
		{
			try
			{
				info = new RevocationInfoChoice(this.crls.get(i));
				list.add(info.getCRL());
			}
			catch(PkiException e)
			{
				continue;
			}
		}
		
		return list;
	}
	
	public int size()
	{
		return this.crls.size();
	}
	
	/**
	 * Builds a fresh wrapper for each call, so the type check inside RevocationInfoChoice runs
	 * every time.
	 */
	public RevocationInfoChoice get(int i) throws PkiException
	{
		return new RevocationInfoChoice(this.crls.get(i));
	}
	
	public SetOf getASN1Object() throws PkiException
	{
		return this.crls;
	}
	
	public static SetOfType getASN1Type()
	{
		return type;
	}
}
