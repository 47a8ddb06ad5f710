package net.belrerix.pki;

import java.util.Date;

/**
 * Revocation facts of a certificate: when it was revoked and why (the CRL reason code).
 */
public final class RevokeInfo {
	private Date revokeTime;
	private int reason;

	public RevokeInfo(Date revokeTime, int reason) {
		this.revokeTime = revokeTime;
		this.reason = reason;
	}

	/**
	 * The Date is returned as held, so changing it changes this object.
	 */
	public Date getTime() {
		return revokeTime;
	}

	public int getReason() {
		return reason;
	}
}
