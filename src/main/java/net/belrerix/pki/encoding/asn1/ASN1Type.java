/*
 * Base of the singleton ASN.1 types, which write values as identifier, length and content. encode
 * first checks the value with match, then takes the tag from the value itself. It writes either a
 * definite length followed by the content, or 0x80, the content and two zero bytes. Subclasses
 * supply encodeContent plus the hooks matchTag, matchLengthForm, decodeContent and
 * decodeIndefiniteFormContent, which ASN1Object.decode calls in that order. getEncodeLength
 * computes the same total size without writing anything.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ASN1Type
{
	/**
	 * Bit 0x20 of the first identifier byte.
	 */
	private static final int ConstructedBit = 1 << 5;

	protected abstract void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception;
	public abstract boolean match(ASN1Object value);

	public void encode(OutputStream os, ASN1Object value) throws IOException, ASN1Exception
	{

		if (!match(value))
		{
			throw new ASN1Exception("value mismatch");
		}

		encodeTag(os, value.getTagClass(), value.isConstructed(), value.getTagNumber());

		/*
		 * Indefinite Form: 长度字节0x80,内容之后写入内容结束标记
		 */
		if (value.isIndefiniteFormLength())
		{
			encodeIndefiniteFormLength(os);
			encodeContent(os, value);
			encodeEndOfContents(os);
			return;
		}

		// The value's getContentLength must equal the number of bytes encodeContent writes, or the
		// length octets will not match the content.
		encodeLength(os, value.getContentLength());
		encodeContent(os, value);
	}
	public byte[] encode(ASN1Object value) throws ASN1Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try
		{
			encode(os, value);
		}
		catch (IOException e)
		{
			//无论如何都不可异常
			throw new ASN1Exception("ByteArrayOutputStream IOException");
		}
		return os.toByteArray();
	}
	/**
	 * Writes content only, with no tag or length. AnyType uses this for implicitly tagged inner
	 * values.
	 */
	public byte[] encodeContent(ASN1Object value) throws ASN1Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try
		{
			encodeContent(os, value);
		}
		catch (IOException e)
		{
			//无论如何都不可异常
			throw new ASN1Exception("ByteArrayOutputStream IOException");
		}
		return os.toByteArray();
	}
	private void encodeTag(OutputStream os, int tagClass, boolean isConstructed, int tagNumber) throws IOException, ASN1Exception
	{
		if (tagNumber < 0)
		{
			throw new ASN1Exception("Tag Number is negative,the value is " + tagNumber);
		}

		int length = getEncodeTagLength(tagNumber);
		byte[] data = new byte[length];

		// From 31 upward, the low five bits are all ones and the number follows in base-128.
		// Example: 200 = 1*128 + 72 gives the bytes 0x81 0x48 after the first byte, three bytes in
		// all.
		if (tagNumber >= 0x1F)
		{
			data[0] = (byte)(tagClass | 0x1F);
			if (isConstructed)
			{
				data[0] |= ConstructedBit;
			}

			int t = tagNumber;
			int i = 1;
			while (t != 0)
			{
				// The array is filled from the end. Position i == 1 is the last byte, which alone
				// lacks the continuation bit 0x80.
				data[data.length - i] = (byte)(t & 0x7F);
				if (i != 1)
					data[data.length - i] |= 0x80;
				t >>>= 7;
				i++;
			}
		}
		else
		{
			data[0] = (byte)(tagClass | tagNumber);
			if (isConstructed)
			{
				data[0] |= ConstructedBit;
			}
		}
		os.write(data);
	}

	private void encodeLength(OutputStream os, long length) throws IOException, ASN1Exception
	{
		if (length < 0)
		{
			throw new ASN1Exception("Length is negative,the value is " + length);
		}

		int lengthLength = getEncodeLengthLength(length);
		byte[] data = new byte[lengthLength];

		// Long form: the first byte is 0x80 plus the count of big-endian length bytes. Example:
		// 300 becomes 0x82 0x01 0x2C.
		if (length >= 0x80)
		{
			long tempLen;
			tempLen = length;
			data[0] = (byte)(0x80 | (lengthLength - 1));

			int i = 1;
			while (tempLen != 0)
			{
				data[lengthLength - i] = (byte)(tempLen & 0xFF);
				tempLen >>>= 8;
				i++;
			}
		}
		else
		{
			data[0] = (byte)length;
		}
		os.write(data);
	}

	private void encodeIndefiniteFormLength(OutputStream os) throws IOException
	{
		os.write(0x80);
	}
	/*
	 * 写入Indefinite Form下的内容结束标记
	 */
	private void encodeEndOfContents(OutputStream os) throws IOException
	{
		byte[] b = new byte[2];
		b[0] = 0;
		b[1] = 0;
		os.write(b);
	}
	private int getEncodeTagLength(int tagNumber)
	{
		if (tagNumber < 0x1F)
			return 1;
		// Starts from the first identifier byte and adds one byte per 7-bit group. Example: 200
		// needs 3.
		int length = 1;
		do
		{
			length++;
			tagNumber>>>=7;
		}
		while(tagNumber!=0);

		return length;
	}
	private int getEncodeLengthLength(long length)
	{
		if (length < 0x80)
		{
			return 1;
		}
		// Counts the 8-bit groups, and the trailing + 1 adds the leading count byte. Example: 300
		// gives 3.
		int retLength = 0;
		long temp = length;
		do
		{
			retLength++;
			temp >>>= 8;
		} while (temp != 0);

		return retLength + 1;
	}

	long getEncodeLength(ASN1Object value)
	{
		long totalLength = getEncodeTagLength(value.getTagNumber());
		long length = value.getContentLength();
		if (value.isIndefiniteFormLength())
		{
			//长度字节0x80,内容之后是2字节的内容结束标记
			return totalLength + 1 + length + 2;
		}
		totalLength += getEncodeLengthLength(length);
		totalLength += length;
		return totalLength;
	}
	/**
	 * Decoding hooks called by ASN1Object.decode: matchTag, then matchLengthForm, then one of the
	 * two content decoders.
	 */
	protected abstract boolean matchTag(int tagClass, boolean isConstructed, int tagNumber);
	protected abstract boolean matchLengthForm(boolean isIndefiniteFormLength);
	protected abstract ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception;
	protected abstract ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception;
	protected abstract boolean matchConstructed(boolean isConstructed);
}
