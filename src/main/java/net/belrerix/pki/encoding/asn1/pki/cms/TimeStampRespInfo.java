package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * What a time-stamp request brought back: the time, the token (a ContentInfo of SignedData) and
 * the certificate of the TSA that signed it.
 */
public final class TimeStampRespInfo {
	private Date time;
	private ASN1Object tokenObject;
	private X509Certificate cert;

	/**
	 * The three values are stored as given, with nothing checked or copied.
	 */
	public TimeStampRespInfo(Date time, ASN1Object tokenObject, X509Certificate cert) {
		this.time = time;
		this.tokenObject = tokenObject;
		this.cert = cert;
	}

	public Date getTime() {
		return time;
	}

	public ASN1Object getTokenObject() {
		return tokenObject;
	}

	public X509Certificate getCert() {
		return cert;
	}
}
