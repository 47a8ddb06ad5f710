package net.belrerix.pki.encoding.asn1;

import java.util.Date;

/**
 * UTCTime value: YYMMDDhhmm[ss](Z|+hhmm|-hhmm), YY meaning 1950 to 2049. The text is kept as
 * encoded; one made from a Date is written YYMMDDhhmmssZ.
 */
public final class UTCTime extends PrimitiveValue {
	private final Date time;

	/**
	 * @throws ASN1Exception the year is outside 1950 to 2049.
	 */
	public UTCTime(Date time) throws ASN1Exception {
		// The year range keeps the two-digit year unambiguous, so the text reads back as the same
		// year.
		this(GeneralizedTime.format("yyMMddHHmmss'Z'", time, 1950, 2049));
	}

	public UTCTime(byte[] content) throws ASN1Exception {
		super(content);
		// The text is parsed when the value is made, so malformed content throws here and not
		// later.
		this.time = GeneralizedTime.parse(content, true);
	}

	public Date getTime() {
		// Returns a copy, so callers cannot change the held time.
		return new Date(time.getTime());
	}

	/**
	 * The content octets as encoded.
	 */
	public byte[] getEncode() {
		return content;
	}

	public int getTagNumber() {
		return 23;
	}

	public ASN1Type getASN1Type() {
		return UTCTimeType.getInstance();
	}
}
