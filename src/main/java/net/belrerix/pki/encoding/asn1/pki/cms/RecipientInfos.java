/*
 * Holds the SET OF recipient entries, which is created empty, wrapped after a type check, or
 * decoded from bytes. Entries go in as their ASN.1 objects and come back out as a new
 * RecipientInfo on each get. getMatchItem scans them in set order for a certificate.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class RecipientInfos
{
	private static final SetOfType type = (SetOfType)ASN1TypeManager.getInstance().get("RecipientInfos");
	
	private SetOf infos;
	
	public RecipientInfos()
	{
		this.infos = new SetOf(type, true);
	}
	
	public RecipientInfos(SetOf infos) throws PkiException
	{
		if(!type.match(infos))
		{
			throw new PkiException("not RecipientInfos");
		}
		
		this.infos = infos;
	}
	
	private RecipientInfos(byte[] encoded) throws PkiException
	{
		this.infos = (SetOf)ASN1Object.decode(encoded, type);
	}
	
	public static RecipientInfos decode(byte[] encoded) throws PkiException
	{
		return new RecipientInfos(encoded);
	}
	
	public void add(RecipientInfo value) throws PkiException
	{
		this.infos.add(value.getASN1Object());
	}
	
	public int size()
	{
		return this.infos.size();
	}
	
	public RecipientInfo get(int i) throws PkiException
	{
		// A new wrapper is built on every call, so RecipientInfo's type check runs each time and
		// can throw.
		return new RecipientInfo(this.infos.get(i));
	}
	
	public SetOf getASN1Object() throws PkiException
	{
		return this.infos;
	}
	
	/**
	 * Returns the first entry in set order whose match succeeds, or null if none does, including
	 * for an empty set. Entries that fail the RecipientInfo type check are skipped instead of
	 * ending the search.
	 */
	public RecipientInfo getMatchItem(X509Certificate cert)
	{
		int size = infos.size();
		RecipientInfo info;
		for(int i = 0; i < size; i++)
		{
			try 
			{
				info = this.get(i);
			}
			catch (PkiException e) 
			{
				continue;
			}
			
			if(info.match(cert))
			{
				return info;
			}
		}
		
		return null;
	}
	
	public static SetOfType getASN1Type()
	{
		return type;
	}
}
