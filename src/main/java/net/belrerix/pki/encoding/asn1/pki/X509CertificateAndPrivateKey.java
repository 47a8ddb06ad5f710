/*
 * Pairs a certificate with the objects that use its private key: a signer, a decrypter, or both.
 * The constructor requires the certificate and at least one of the two, so either getter except
 * getCert may return null.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public final class X509CertificateAndPrivateKey {
	private X509Certificate cert;
	private Signable signer;
	private PrivateKeyDecrypter decrypter;

	public X509CertificateAndPrivateKey(X509Certificate cert, Signable signer, PrivateKeyDecrypter decrypter) throws PkiException {
		if (cert == null) {
			throw new PkiException("cert is null");
		}

		if (signer == null && decrypter == null) {
			throw new PkiException("signer and decrypter are both null");
		}

		this.cert = cert;
		this.signer = signer;
		this.decrypter = decrypter;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public Signable getSigner() {
		return signer;
	}

	public PrivateKeyDecrypter getPrivateKeyDecrypter() {
		return decrypter;
	}
}
