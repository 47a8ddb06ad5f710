package net.belrerix.pki.encoding.asn1.pki;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.UTCTime;

/**
 * Time of RFC 5280: a UTCTime, or a GeneralizedTime for years outside 1950 to 2049.
 */
public final class Time {
	private ASN1Object time;

	/**
	 * @param time a UTCTime or GeneralizedTime value.
	 */
	public Time(ASN1Object time) throws PkiException {
		// Only these two ASN.1 types are kept, so getTime has just these two cases.
		if (!(time instanceof UTCTime) && !(time instanceof GeneralizedTime)) {
			throw new PkiException("not Time");
		}
		this.time = time;
	}

	/**
	 * Writes a UTCTime for the years 1950 to 2049 and a GeneralizedTime otherwise.
	 */
	public Time(Date date) throws PkiException {
		// A PkiException from UTCTime, as for a year outside 1950 to 2049, makes this fall back to
		// GeneralizedTime; 2050 goes out as GeneralizedTime.
		try {
			this.time = new UTCTime(date);
		} catch (PkiException e) {
			this.time = new GeneralizedTime(date);
		}
	}

	public Date getTime() {
		if (time instanceof UTCTime) {
			return ((UTCTime) time).getTime();
		}
		return ((GeneralizedTime) time).getTime();
	}

	public ASN1Object getASN1Object() {
		return time;
	}
}
