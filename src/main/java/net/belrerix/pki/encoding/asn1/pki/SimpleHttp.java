/*
 * Fetches bytes over HTTP using one HttpURLConnection per call. getData sends a GET and postData
 * sends a POST with a fixed-length body, and both read the answer through readAnswer. The
 * connection is disconnected in a finally block whether the read succeeds or throws. A status
 * other than 200 becomes a PkiException, while I/O failures pass through as IOException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belrerix.pki.PkiException;

/**
 * {@link IHttp} over java.net.HttpURLConnection.
 */
public class SimpleHttp implements IHttp {

	/**
	 * True for an http:// or https:// URL, in any case.
	 */
	public static boolean isHttp(String url) {
		return url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8);
	}

	public byte[] getData(String url) throws IOException, PkiException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			return readAnswer(conn);
		} finally {
			conn.disconnect();
		}
	}

	public byte[] postData(String url, String contentType, byte[] data) throws IOException, PkiException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// Declares the body length before writing, so the request is sent unchunked with that
			// Content-Length.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return readAnswer(conn);
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAnswer(HttpURLConnection conn) throws IOException, PkiException {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new PkiException("http status " + code + " from " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			return body.toByteArray();
		} finally {
			in.close();
		}
	}
}
