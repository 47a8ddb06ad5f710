/*
 * Stands in for the native library BelrerixJCrypto: its process-wide trusted certificates, the
 * root and CA certificates that Util.setRootCert and Util.setCACert register, which certificate
 * verification (Certificate.verify, buildCertPath, CertVerify) uses besides its own.
 */
package jcrypto;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrustStore {
	/** The registered root certificates (trust anchors). */
	public static final List<X509Certificate> ROOTS = Collections.synchronizedList(new ArrayList<X509Certificate>());
	/** The registered intermediate CA certificates. */
	public static final List<X509Certificate> CAS = Collections.synchronizedList(new ArrayList<X509Certificate>());

	private TrustStore() {
	}

	/** A copy of a list, safe to walk while others add to it. */
	static List<X509Certificate> copy(List<X509Certificate> list) {
		synchronized (list) {
			return new ArrayList<X509Certificate>(list);
		}
	}
}
