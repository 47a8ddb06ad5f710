/*
 * Singleton type for BMPString values at Universal tag 30. It writes the stored byte array as
 * content. Primitive content decodes directly, while constructed and indefinite-length content is
 * joined into one byte array by OctetStringType helpers.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BMPStringType extends ASN1Type
{
	private BMPStringType()
	{
	}
	private static final BMPStringType value = new BMPStringType();
	public static BMPStringType getInstance()
	{
		return value;
	}
	@Override
	protected void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception
	{
		BMPString str = (BMPString)value;
		os.write(str.getValue());
	}

	@Override
	public boolean match(ASN1Object value)
	{
		return value instanceof BMPString;
	}
	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
	{
		// Only class Universal with number 30 matches, in either primitive or constructed form.
		if(tagClass==ASN1Object.Universal&&tagNumber==30)
			return true;
		return false;
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength)
	{
		return true;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception
	{
		if (!isConstructed)
		{
			return new BMPString(content);
		}
		else
		{
			// Constructed content is a series of nested segments, which the helper joins into one
			// byte array.
			return new BMPString(OctetStringType.decodeConstructedContent(content));
		}
	}
	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception
	{
		return new BMPString(OctetStringType.decodeIndefiniteLengthFormContent(is, readLength));
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed)
	{
		return true;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality by class makes ASN1Object.to return the value itself when it is already of this
		// type.
		return obj instanceof BMPStringType;
	}
	
}
