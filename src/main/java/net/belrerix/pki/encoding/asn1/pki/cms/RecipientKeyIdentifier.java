/*
 * Builds or reads a RecipientKeyIdentifier sequence, whose first field is the subject key
 * identifier octet string, followed by an optional date and an optional other-attribute entry. An
 * instance comes from a checked Sequence, decoded bytes, separate parts, or a certificate's
 * subject key identifier extension. The key identifier is read by position. The optional fields
 * are read by name and come back as null when absent.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * Built on the RecipientKeyIdentifier ASN.1 type, so the sequence layout comes from that type
 * definition.
 */
public final class RecipientKeyIdentifier
{
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("RecipientKeyIdentifier");
	
	private Sequence seq;
	
	public RecipientKeyIdentifier(Sequence data) throws PkiException
	{
		if(!type.match(data))
		{
			throw new PkiException("not RecipientKeyIdentifier");
		}
		
		this.seq = data;
		
	}
	
	private RecipientKeyIdentifier(byte[] encoded) throws PkiException
	{
		this.seq = (Sequence)ASN1Object.decode(encoded, type);
	}
	
	public static RecipientKeyIdentifier decode(byte[] encoded) throws PkiException
	{
		return new RecipientKeyIdentifier(encoded);
	}
	
	public RecipientKeyIdentifier(byte[] subjectKeyIdentifier, GeneralizedTime date, OtherKeyAttribute other) throws PkiException
	{
		this.seq = new Sequence(type);
		this.seq.add(new OctetString(subjectKeyIdentifier));
		// Each optional field is appended only when it is non-null, in date-then-other order.
		// Passing null for the date puts other directly after the key identifier.
		if(date != null)
		{
			this.seq.add(date);
		}
		if(other != null)
		{
			this.seq.add(other.getASN1Object());
		}
	}
	
	public RecipientKeyIdentifier(X509Certificate cert) throws PkiException
	{
		Extensions exts = cert.getExtensions();
		if(exts == null)
		{
			throw new PkiException("cert has not subject key identifier extension");
		}
		
		Extension ext = exts.get("2.5.29.14");
		if(ext == null)
		{
			throw new PkiException("cert has not subject key identifier extension");
		}
		
		// The extension object is cast to OctetStringExtension, and its ASN.1 object becomes the
		// only field. An instance built this way has no date and no other attribute.
		OctetStringExtension keyId = (OctetStringExtension)ext.getExtensionObject();
		
		this.seq = new Sequence(type);
		this.seq.add(keyId.getASN1Object());
	}
	
	
	public byte[] getSubjectKeyIdentifier()
	{
		// The key identifier is taken as the first field of the sequence, cast to OctetString.
		return ((OctetString)seq.get(0)).getValue();
	}
	
	public Date getDate() throws PkiException
	{
		// The field is looked up by its name in the type definition. A null result means the
		// sequence has no date, and the method then returns null.
		ASN1Object obj = seq.get("date");
		if(obj == null)
		{
			return null;
		}
		else
		{
			return ((GeneralizedTime)obj).getTime();
		}
	}
	
	public OtherKeyAttribute getOther() throws PkiException
	{
		ASN1Object obj = seq.get("other");
		if(obj == null)
		{
			return null;
		}
		else
		{
			return new OtherKeyAttribute((Sequence)obj);
		}
	}
	
	
	public ASN1Object getASN1Object()
	{
		return this.seq;
	}
	
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
