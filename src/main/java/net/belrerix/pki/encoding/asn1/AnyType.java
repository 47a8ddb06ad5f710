/*
 * Singleton type that accepts any value and any tag except end-of-contents (Universal 0).
 * encodeContent picks a content encoder from the value's runtime class and writes an Unknown's
 * stored bytes directly. Each member of Sequence, SequenceOf and SetOf is written as a full
 * element of its own. ASN1Object.decode handles this type itself instead of calling decodeContent.
 * It wraps definite content in an Unknown, and for indefinite content it calls
 * decodeIndefiniteForm, which decodes nested elements through a recording stream until the
 * end-of-contents marker.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class AnyType extends ASN1Type
{
	private AnyType()
	{

	}
	private static final AnyType value = new AnyType();
	//单例
	public static AnyType getInstance()
	{
		return value;
	}

	@Override
	protected void encodeContent(OutputStream os, ASN1Object value) throws IOException, ASN1Exception
	{
		if (value instanceof Boolean)
		{
			BooleanType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof Integer)
		{
			IntegerType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof OctetString)
		{
			OctetStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof BitString)
		{
			BitStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof Null)
		{
			NullType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof ObjectIdentifier)
		{
			ObjectIdentifierType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof Enumerated)
		{
			EnumeratedType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof UTF8String)
		{
			UTF8StringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof NumericString)
		{
			NumericStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof PrintableString)
		{
			PrintableStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof TeletexString)
		{
			TeletexStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof VideotexString)
		{
			VideotexStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof IA5String)
		{
			IA5StringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof GraphicString)
		{
			GraphicStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof VisibleString)
		{
			VisibleStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof GeneralString)
		{
			GeneralStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof UniversalString)
		{
			UniversalStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof BMPString)
		{
			BMPStringType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof UTCTime)
		{
			UTCTimeType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof GeneralizedTime)
		{
			GeneralizedTimeType.getInstance().encodeContent(os, value);
		}
		else if (value instanceof Unknown)
		{
			os.write(((Unknown)value).getEncode());
		}
		else if (value instanceof Sequence)
		{
			Sequence seq = (Sequence)value;
			// The size(true) and get(i, true) calls are used, and null entries are skipped, so
			// absent members write nothing.
			int size = seq.size(true);
			for (int i = 0; i < size; i++)
			{
				ASN1Object seqItem = seq.get(i, true);
				if (seqItem != null)
				{
					seqItem.getASN1Type().encode(os, seqItem);
				}
			}
		}
		else if (value instanceof SequenceOf)
		{
			SequenceOf seqof = (SequenceOf)value;
			int size = seqof.size();
			for (int i = 0; i < size; i++)
			{
				ASN1Object seqItem = seqof.get(i);
				seqItem.getASN1Type().encode(os, seqItem);
			}
		}
		else if (value instanceof SetOf)
		{
			SetOf setof = (SetOf)value;
			int size = setof.size();
			for (int i = 0; i < size; i++)
			{
				ASN1Object item = setof.get(i);
				item.getASN1Type().encode(os, item);
			}
		}
		else if (value instanceof TaggedValue)
		{
			TaggedValue taggedValue = (TaggedValue)value;
			ASN1Object innerValue = taggedValue.getInnerValue();
			// With implicit tagging, the outer tag written by encode stands in for the inner one,
			// so only the inner content follows. Explicit tagging nests the whole inner element.
			if (taggedValue.isImplicitType())
			{
				innerValue.getASN1Type().encodeContent(os, innerValue);
			}
			else
			{
				innerValue.getASN1Type().encode(os, innerValue);
			}
		}
		else
		{
			throw new ASN1Exception("unknow asn1 value?");
		}
	}

	@Override
	public boolean match(ASN1Object value)
	{
		// End-of-contents is excluded so it cannot be written as an ordinary value.
		if(value instanceof EndofContents)
			return false;
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
	{
		//Universal 0 为内容结束标记
		if(tagClass==ASN1Object.Universal&&tagNumber==0)
			return false;
		return true;
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength)
	{

		// Both definite and indefinite lengths are accepted.
		return true;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception
	{
		// ASN1Object.decode branches on AnyType before it would call this.
		throw new ASN1Exception("any does not support decodeContent");
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception
	{
		throw new ASN1Exception("any does not support decodeIndefiniteFormContent");
	}

	/*
	 * 用于any处理Indefinite Form
	 */
	ASN1Object decodeIndefiniteForm(int tagClass, int tagNumber, InputStream is, ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception
	{
		// AnyType's matchTag refuses Universal 0. The second item lets each loop step also decode
		// the end-of-contents marker that stops the scan.
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("any", AnyType.getInstance());
		choiceType.add("endofContents", EndofContentsType.getInstance());

		ASN1Object obj;
		long length = 0;

		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();

		/*
		 * 记录从流中读取的全部字节
		 */
		class AnyFilterStream extends InputStream
		{
			/**
			 * One array is kept per successful read call, in call order. toByteArray relies on
			 * this order.
			 */
			private InputStream stream;
			private ArrayList<byte[]> list;
			public AnyFilterStream(InputStream stream)
			{
				this.list = new ArrayList<>();
				this.stream = stream;
			}
			public int read() throws IOException
			{
				int value = stream.read();
				// At end of stream nothing is recorded.
				if (value != -1)
					list.add(new byte[]{(byte)value});
				return value;
			}
			public int read(byte b[], int off, int len) throws IOException
			{
				int readLen = stream.read(b, off, len);
				// Reads that return 0 or -1 add no entry.
				if (readLen > 0)
				{
					byte[] data = new byte[readLen];
					System.arraycopy(b, off, data, 0, readLen);
					list.add(data);
				}
				return readLen;
			}

			public int read(byte b[]) throws IOException
			{
				return read(b, 0, b.length);
			}

			/*
			 * 拼接记录的数据,不包括最后两次读取的数据(内容结束标记的标签与长度字节)
			 */
			public byte[] toByteArray()
			{
				// For the marker 00 00, decodeTag and decodeLength each make one single-byte
				// read(). readContent with length 0 makes none, so those two bytes are exactly the
				// last two entries.
				int length = getDataLen();
				int pos = 0;
				byte[] data = new byte[length];
				for (int i = 0; i < list.size() - 2; i++)
				{
					byte[] item = list.get(i);
					System.arraycopy(item, 0, data, pos, item.length);
					pos += item.length;
				}
				return data;
			}
			/*
			 * 获得不包括最后两次读取的数据的长度.
			 */
			private int getDataLen()
			{
				int length = 0;
				for (int i = 0; i < list.size() - 2; i++)
				{
					length += list.get(i).length;
				}
				return length;
			}
		}
		AnyFilterStream anyStream = new AnyFilterStream(is);
		do
		{
			// Each step decodes one nested element, which may itself be indefinite and recurse
			// here, and adds its byte count.
			obj = ASN1Object.decode(anyStream, choiceType, param);
			length += param.value;
		} while (!(obj instanceof EndofContents));
	
		
		// The count includes the two marker bytes, even though they are left out of the stored
		// content.
		readLength.value = length;

		// The result is flagged constructed and indefinite, and it holds the nested encodings
		// without the closing marker.
		return new Unknown(tagClass, tagNumber, true, true, anyStream.toByteArray());
	}
	/*
	 * 无视 primative & constructed
	 */
	@Override
	protected boolean matchConstructed(boolean isConstructed)
	{
		// Whether the element is primitive or constructed is not checked.
		return true;
	}
}
