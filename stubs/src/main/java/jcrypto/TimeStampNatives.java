/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.TimeStamp.
 */
package jcrypto;

public final class TimeStampNatives {
	private TimeStampNatives() {
	}

	// The request, the response from the TSA, the token's fields and its verification.

	// Time stamps and SignedData: getSignedData and verifyTimeStamp(hSignedData, ...).
}
