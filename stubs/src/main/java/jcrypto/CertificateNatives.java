/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Certificate.
 * A Certificate handle holds a java.security.cert.X509Certificate parsed by BouncyCastle's
 * provider; key pairs keep the same object, so freeing a handle only drops the handle.
 */
package jcrypto;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import net.belrerix.pki.PkiException;

import org.bouncycastle.util.encoders.Base64;

public final class CertificateNatives {
	private CertificateNatives() {
	}

	// The certificate object

	/** The certificate of a DER, PEM or Base64 encoding, else a PkiException (bad data). */
	public static X509Certificate parse(byte[] data) throws PkiException {
		byte[] der = data;
		if (data.length > 0 && data[0] != 0x30) {
			String text = new String(data, StandardCharsets.US_ASCII);
			int begin = text.indexOf("-----BEGIN ");
			if (begin >= 0) {
				int start = text.indexOf('\n', begin);
				int end = text.indexOf("-----END ", begin);
				text = start < 0 || end < start ? "" : text.substring(start, end);
			}
			try {
				der = Base64.decode(text.replaceAll("\\s", ""));
			} catch (RuntimeException e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate encoding");
			}
		}
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", Algorithms.BC);
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
			if (cert != null && java.util.Arrays.equals(cert.getEncoded(), der)) {
				return cert;
			}
		} catch (Exception e) {
			// refused below
		}
		throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate encoding");
	}

	/** A new Certificate handle of a certificate object. */
	public static long handleOf(X509Certificate cert) {
		return Handles.put(cert);
	}

	/** The certificate of a live Certificate handle, else a PkiException (bad handle). */
	public static X509Certificate cert(long hCert) throws PkiException {
		return Handles.get(hCert, X509Certificate.class);
	}

	public static long newCert(byte[] certEncode, int off, int len) {
		try {
			if (certEncode == null || off < 0 || len < 0 || off + len > certEncode.length) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad certificate encoding range");
			}
			return handleOf(parse(java.util.Arrays.copyOfRange(certEncode, off, off + len)));
		} catch (PkiException e) {
			return 0;
		}
	}

	/** Drops the handle; the certificate object lives on where key pairs keep it. */
	public static void freeCert(long hCert) {
		Handles.free(hCert, X509Certificate.class);
	}
}
