/*
 * Abstract base of all ASN.1 values, plus the static BER decoder that turns bytes back into such
 * values. Subclasses report their tag, length form and content length, and getASN1Type names the
 * ASN1Type that encodes them. Decoding reads the identifier octets and then the length octets. It
 * checks both against the requested type, resolves a ChoiceType to its matching item, and hands
 * the content to that type, or wraps it raw for AnyType. LongOutputParam carries back the number
 * of bytes consumed, so callers can add it to their own running totals.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * ASN.1对象的基类,通过对应的ASN1Type进行编码与解码.
 */
public abstract class ASN1Object
{
	/**
	 * Class constants already sit in the top two bits of the identifier octet. That lets encodeTag
	 * OR them with the tag number, and decodeTag compare them with temp & 0xC0, so Private is
	 * 0xC0.
	 */
	public static final int Universal = 0;
	public static final int Application = 1 << 6;
	public static final int Context = 1 << 7;
	public static final int Private = Application | Context;

	public abstract int getTagClass();
	public abstract int getTagNumber();
	public abstract boolean isConstructed();
	public abstract boolean isIndefiniteFormLength();
	public abstract long getContentLength();
	public abstract ASN1Type getASN1Type();
	/**
	 * Holds the fields of one decoded identifier. tagClass keeps the shifted form used by the
	 * class constants above.
	 */
	public static class ASN1Tag
	{
		public int tagClass;
		public boolean isConstructed;
		public int tagNumber;
	}
	
	/*
	 * 用于返回已读取的字节数
	 */
	public static class LongOutputParam
	{
		/**
		 * Every helper resets this to 0 before counting, so each call reports only its own bytes.
		 */
		public long value;
	}
	public byte[] encode() throws ASN1Exception
	{
		return getASN1Type().encode(this);
	}
	public void encode(OutputStream os) throws IOException, ASN1Exception
	{
		getASN1Type().encode(os, this);
	}
	/*
	 * 类型相同时直接返回自身,否则先编码再按指定类型解码
	 */
	public ASN1Object to(ASN1Type type) throws ASN1Exception
	{
		// Any other type makes a round trip through encode and decode. The conversion then
		// succeeds only when the target type's matchTag accepts this value's tag; otherwise decode
		// throws "tag mismatch".
		if(getASN1Type().equals(type))
			return this;
		return decode(encode(), type);
	}
	/**
	 * The region must hold exactly one complete element. readLength counts identifier, length and
	 * content bytes, so any trailing bytes leave it below length and cause an exception.
	 */
	public static ASN1Object decode(byte[] data, int offset, int length, ASN1Type type) throws ASN1Exception
	{
		ByteArrayInputStream is = new ByteArrayInputStream(data, offset, length);
		LongOutputParam readLength = new LongOutputParam();
		ASN1Object value;
		try {
			value = decode(is, type, readLength);
		} catch (IOException e) {
			//不可能出现
			throw new ASN1Exception("ByteArrayInputStream fail");
		}
		if (readLength.value != length)
		{
			throw new ASN1Exception("too much encode data");
		}
		return value;
	}
	public static ASN1Object decode(byte[] data, ASN1Type type) throws ASN1Exception
	{
		return decode(data, 0, data.length, type);
	}
	/**
	 * Example: the byte 0xA3 gives class 0x80 (Context), the constructed bit 0x20 and tag number
	 * 3, with readLength 1.
	 */
	public static ASN1Tag decodeTag(InputStream is, LongOutputParam readLength) throws IOException, ASN1Exception
	{
		readLength.value = 0;
		
		int temp = is.read();
		if (temp == -1)
		{
			throw new ASN1Exception("end of stream");
		}
		readLength.value++;

		int asn1Class = temp & 0xC0;
		boolean isConstructed = (temp & 0x20) != 0;

		int tagNumber = temp & 0x1F;
		LongOutputParam param = new LongOutputParam();
		// Low bits 11111 mark the high-tag-number form, in which the real number follows in
		// base-128 bytes.
		if (tagNumber == 0x1F)
		{
			tagNumber = readLongTagNumber(is, param);
			readLength.value += param.value;
		}
		ASN1Tag tagObj = new ASN1Tag();
		tagObj.isConstructed = isConstructed;
		tagObj.tagClass = asn1Class;
		tagObj.tagNumber = tagNumber;
		return tagObj;
	}
	/**
	 * Returns -1 for the indefinite form. Example: 0x82 0x01 0x00 is long form with two length
	 * bytes, giving 256 with readLength 3.
	 */
	public static long decodeLength(InputStream is, LongOutputParam readLength) throws IOException, ASN1Exception
	{
		readLength.value = 0;
		
		long length;
		int temp = is.read();
		if (temp == -1)
		{
			throw new ASN1Exception("end of stream");
		}
		readLength.value++;

		if (temp < 0x80)
		{
			length = temp;
		}
		else if (temp == 0x80)
		{
			length = -1;//标识Indefinite Form
		}
		else
		{
			length = readLongLength(is, temp & 0x7F);
			readLength.value += (temp & 0x7F);
		}
		return length;
	}
	
	public static ASN1Object decode(InputStream is, ASN1Type type, LongOutputParam readLength) throws IOException, ASN1Exception
	{
		readLength.value = 0;
		LongOutputParam param = new LongOutputParam();
		ASN1Tag tagObj = decodeTag(is, param);
		readLength.value += param.value;

		int asn1Class = tagObj.tagClass;
		boolean isConstructed = tagObj.isConstructed;
		int tagNumber = tagObj.tagNumber;

		// The tag is checked before the length is read. A ChoiceType must therefore accept the
		// tags of all its items.
		if (!type.matchTag(asn1Class, isConstructed, tagNumber))
		{
			throw new ASN1Exception("tag mismatch");
		}

		long length = decodeLength(is, param);
		readLength.value += param.value;

		boolean indefiniteForm = false;

		if (length == -1)//标识Indefinite Form
		{
			indefiniteForm = true;
			if (!isConstructed)
			{
				throw new ASN1Exception("primative but indefinite form length");
			}
		}
		else
		{
			// A definite content length is counted up front, before the content is read.
			// Indefinite content is counted later from what the nested decoder reports in param.
			readLength.value += length;
		}

		if (!type.matchLengthForm(indefiniteForm))
		{
			throw new ASN1Exception("length for mismatch");
		}
		
		// The choice itself has already passed matchTag and matchLengthForm. Only now is it
		// replaced by the item that matches the tag.
		if (type instanceof ChoiceType)
		{
			type = ((ChoiceType)type).getMatchItem(asn1Class, isConstructed, tagNumber);
			if (type == null)
			{
				throw new ASN1Exception("get choice item fail");
			}
		}

		// AnyType never reaches decodeContent. Definite content becomes an Unknown holding the raw
		// content bytes, and indefinite content is scanned up to its end-of-contents marker.
		if (type instanceof AnyType)
		{
			AnyType anyType = (AnyType)type;

			if (indefiniteForm)
			{
				ASN1Object result = anyType.decodeIndefiniteForm(asn1Class, tagNumber, is, param);
				readLength.value += param.value;
				return result;
			}

			byte[] data = readContent(is, length);
			return new Unknown(asn1Class, tagNumber, isConstructed, indefiniteForm, data);
		}

		if (indefiniteForm)
		{
			ASN1Object result = type.decodeIndefiniteFormContent(is, param);

			readLength.value += param.value;
			return result;
		}

		byte[] content = readContent(is, length);


		return type.decodeContent(isConstructed, content);
	}

	/**
	 * Each byte adds 7 bits, and a set high bit means another byte follows. Example: 0x81 0x00
	 * gives (1 << 7) | 0 = 128.
	 */
	private static int readLongTagNumber(InputStream is, LongOutputParam readLength) throws IOException, ASN1Exception
	{
		readLength.value = 0;
		int tagNumber = 0;
		int temp;
		do
		{
			temp = is.read();
			if (temp == -1)
			{
				throw new ASN1Exception("end of stream");
			}
			readLength.value++;

			tagNumber <<= 7;
			tagNumber |= temp & 0x7F;
			
			if((temp & 0x80) != 0)
			{
				// Stopping at values above 0xFFFFFF before the next 7-bit shift keeps the result
				// within 31 bits, so it stays a positive int.
				if (tagNumber > 0xFFFFFF)
				{
					throw new ASN1Exception("tagNumber too big");
				}
				continue;
			}
			break;
		} while (true);

		return tagNumber;
	}

	/**
	 * The buffer is capped at 4096 bytes whatever length is declared, and the loop tolerates short
	 * reads. A length of 0 makes no read call and returns an empty array.
	 */
	private static byte[] readContent(InputStream is, long length) throws IOException, ASN1Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[(int)Math.min(length, 4096)];
		long remaining = length;
		while (remaining > 0)
		{
			int thisLen = is.read(buf, 0, (int)Math.min(remaining, buf.length));
			if (thisLen == -1)
			{
				throw new ASN1Exception("end of stream");
			}
			os.write(buf, 0, thisLen);
			remaining -= thisLen;
		}
		return os.toByteArray();
	}

	/**
	 * Fills the whole array or throws on early end of stream.
	 */
	private static void readFull(InputStream is, byte[] data) throws IOException, ASN1Exception
	{
		int offset = 0;
		int length = data.length;
		while (length > 0)
		{
			int thisLen = is.read(data, offset, length);
			if (thisLen == -1)
			{
				throw new ASN1Exception("end of stream");
			}
			offset += thisLen;
			length -= thisLen;
		}
	}

	/**
	 * Reads len length bytes big-endian. A leading zero byte is rejected when len is above 1, and
	 * so is len above 8.
	 */
	private static long readLongLength(InputStream is, int len) throws IOException, ASN1Exception
	{
		byte[] data = new byte[len];
		readFull(is, data);

		if (len > 1 && data[0] == 0)
		{
			throw new ASN1Exception("extra leading zero");
		}

		if (len > 8)
		{
			throw new ASN1Exception("length too big");
		}
		long length = 0;
		for (int i = 0; i < len; i++)
		{
			// Checking before each shift caps the result at 0x7FFFFFFF. Example: bytes 0x01 0x2C
			// give 300.
			if (length > 0x7FFFFF)
			{
				throw new ASN1Exception("length too big");
			}
			length <<= 8;
			length |= data[i] & 0xFF;
		}
		return length;
	}
}
