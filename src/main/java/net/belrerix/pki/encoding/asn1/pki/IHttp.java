package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;

import net.belrerix.pki.PkiException;

/**
 * HTTP transport for fetching issuer certificates and CRLs and for posting OCSP and time-stamp
 * requests. {@link SimpleHttp} is the default; a caller may hand in its own (a proxy, TLS
 * settings).
 */
public interface IHttp {

	/**
	 * GETs a URL.
	 *
	 * @return the body of the answer.
	 * @throws PkiException the server did not answer 200.
	 */
	byte[] getData(String url) throws IOException, PkiException;

	/**
	 * POSTs data of the given content type (such as application/ocsp-request) to a URL.
	 *
	 * @return the body of the answer.
	 * @throws PkiException the server did not answer 200.
	 */
	byte[] postData(String url, String contentType, byte[] data) throws IOException, PkiException;
}
