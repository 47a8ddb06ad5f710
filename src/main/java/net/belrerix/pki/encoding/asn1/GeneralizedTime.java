/*
 * Holds a GeneralizedTime as its encoded text plus the instant it denotes. The text is parsed once
 * in the constructor, so bad text is refused at construction. The static format and parse are
 * shared helpers: parse also reads UTCTime when its flag is set, using a second pattern whose
 * group numbers line up with the first.
 */
package net.belrerix.pki.encoding.asn1;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GeneralizedTime value: YYYYMMDDhh[mm[ss]][.fff][Z|+hh[mm]|-hh[mm]], without a zone meaning local
 * time. The text is kept as encoded; one made from a Date is written YYYYMMDDhhmmssZ.
 */
public final class GeneralizedTime extends PrimitiveValue {
	/**
	 * Groups: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second (only after minutes), 7 fraction,
	 * 8 zone.
	 */
	private static final Pattern GENERALIZED_TIME = Pattern.compile(
			"(\\d{4})(\\d{2})(\\d{2})(\\d{2})(?:(\\d{2})(\\d{2})?)?(?:[.,](\\d+))?(Z|[+-]\\d{2}(?:\\d{2})?)?");
	/**
	 * UTCTime requires minutes and a zone. The empty group 7 keeps the zone at group 8, as in the
	 * other pattern.
	 */
	private static final Pattern UTC_TIME = Pattern.compile(
			"(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?()(Z|[+-]\\d{4})");

	private final Date time;

	public GeneralizedTime(Date time) throws ASN1Exception {
		// The text is reparsed by the byte constructor, so time and content always agree.
		this(format("yyyyMMddHHmmss'Z'", time, 0, 9999));
	}

	public GeneralizedTime(byte[] content) throws ASN1Exception {
		super(content);
		this.time = parse(content, false);
	}

	public Date getTime() {
		// Returns a copy, since Date is mutable and the stored instant must not change.
		return new Date(time.getTime());
	}

	/**
	 * The content octets as encoded.
	 */
	public byte[] getEncode() {
		return content;
	}

	public int getTagNumber() {
		return 24;
	}

	public ASN1Type getASN1Type() {
		return GeneralizedTimeType.getInstance();
	}

	/**
	 * Writes the time in UTC, refusing a year outside [minYear, maxYear].
	 */
	static byte[] format(String pattern, Date time, int minYear, int maxYear) throws ASN1Exception {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.setTime(time);
		int year = calendar.get(GregorianCalendar.YEAR);
		// A BC date reports a positive YEAR with ERA set to BC, hence the era check.
		if (calendar.get(GregorianCalendar.ERA) != GregorianCalendar.AD || year < minYear || year > maxYear) {
			throw new ASN1Exception("year " + year + " out of range");
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(time).getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Reads a GeneralizedTime or (isUTCTime) a UTCTime, whose two-digit year YY means 19YY from 50
	 * on and 20YY below.
	 */
	static Date parse(byte[] content, boolean isUTCTime) throws ASN1Exception {
		String text = new String(content, StandardCharsets.ISO_8859_1);
		Matcher m = (isUTCTime ? UTC_TIME : GENERALIZED_TIME).matcher(text);
		if (!m.matches()) {
			throw new ASN1Exception("bad time " + text);
		}
		int year = java.lang.Integer.parseInt(m.group(1));
		if (isUTCTime) {
			// Example: 49 gives 2049, and 50 gives 1950.
			year += year < 50 ? 2000 : 1900;
		}
		String zone = m.group(8);
		GregorianCalendar calendar = new GregorianCalendar(
				zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
		// Non-lenient mode makes a month 13 or an hour 24 throw from getTimeInMillis instead of
		// rolling over.
		calendar.setLenient(false);
		// clear zeroes the milliseconds, which set leaves untouched.
		calendar.clear();
		calendar.set(year, java.lang.Integer.parseInt(m.group(2)) - 1, java.lang.Integer.parseInt(m.group(3)),
				java.lang.Integer.parseInt(m.group(4)), number(m.group(5)), number(m.group(6)));
		long millis;
		try {
			millis = calendar.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			throw new ASN1Exception("bad time " + text);
		}
		if (m.group(7) != null && m.group(7).length() > 0) {
			// The fraction is of the last unit written: second, minute or hour.
			long unit = m.group(6) != null ? 1000L : m.group(5) != null ? 60000L : 3600000L;
			// longValue truncates the product. Example: a fraction .5 after seconds adds 0.5 ×
			// 1000 = 500 ms, and .25 after the hour adds 0.25 × 3600000 = 900000 ms.
			millis += new BigDecimal("0." + m.group(7)).multiply(BigDecimal.valueOf(unit)).longValue();
		}
		if (zone != null && !zone.equals("Z")) {
			int minutes = java.lang.Integer.parseInt(zone.substring(1, 3)) * 60
					+ (zone.length() == 5 ? java.lang.Integer.parseInt(zone.substring(3, 5)) : 0);
			// Local time is UTC plus the offset, so the offset is subtracted: +0130 is 90 minutes,
			// which takes 5400000 ms off.
			millis -= (zone.charAt(0) == '+' ? minutes : -minutes) * 60000L;
		}
		return new Date(millis);
	}

	private static int number(String digits) {
		return digits == null ? 0 : java.lang.Integer.parseInt(digits);
	}
}
