/*
 * Hashes data with java.security MessageDigest, picking the algorithm by mapping the identifier's
 * OID to a standard name. hash makes a fresh digest on each call and keeps no state; init, update
 * and digest share md, which init sets and digest clears, so calls must come in that order.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.belrerix.pki.PkiException;

/**
 * {@link Hashable} on java.security. SM3 needs a provider for it registered with
 * java.security; without one it is refused. One instance hashes one stream at a time.
 */
public final class JCEHasher implements Hashable {
	/**
	 * Null before init and after digest; update and digest refuse to run while it is null.
	 */
	private MessageDigest md;

	/**
	 * The java.security name of the hash algorithm an OID names.
	 */
	static String getHashName(String oid) throws PkiException {
		if (oid.equals("1.3.14.3.2.26")) {
			return "SHA-1";
		} else if (oid.equals("2.16.840.1.101.3.4.2.4")) {
			return "SHA-224";
		} else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
			return "SHA-256";
		} else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
			return "SHA-384";
		} else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
			return "SHA-512";
		} else if (oid.equals("2.16.840.1.101.3.4.2.5")) {
			return "SHA-512/224";
		} else if (oid.equals("2.16.840.1.101.3.4.2.6")) {
			return "SHA-512/256";
		} else if (oid.equals("2.16.840.1.101.3.4.2.7")) {
			return "SHA3-224";
		} else if (oid.equals("2.16.840.1.101.3.4.2.8")) {
			return "SHA3-256";
		} else if (oid.equals("2.16.840.1.101.3.4.2.9")) {
			return "SHA3-384";
		} else if (oid.equals("2.16.840.1.101.3.4.2.10")) {
			return "SHA3-512";
		} else if (oid.equals("1.2.840.113549.2.5")) {
			return "MD5";
		} else if (oid.equals("1.2.840.113549.2.2")) {
			return "MD2";
		} else if (oid.equals("1.2.156.10197.1.401")) {
			return "SM3";
		}
		// An OID outside the table fails here, before any provider is asked.
		throw new PkiException("unsupported hash algorithm " + oid);
	}

	private static MessageDigest newDigest(AlgorithmIdentifier hashAlgo) throws PkiException {
		// Only the OID counts; any parameters in the identifier are not looked at.
		String name = getHashName(hashAlgo.getOid());
		try {
			return MessageDigest.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			// A known name with no installed provider, as can happen for SM3, becomes a
			// PkiException carrying the cause.
			throw new PkiException("no java.security provider for " + name, e);
		}
	}

	public byte[] hash(AlgorithmIdentifier hashAlgo, byte[] data, int offset, int length) throws PkiException {
		MessageDigest digest = newDigest(hashAlgo);
		digest.update(data, offset, length);
		return digest.digest();
	}

	public void init(AlgorithmIdentifier hashAlgo) throws PkiException {
		// Calling init again drops any stream in progress.
		md = newDigest(hashAlgo);
	}

	public void update(byte[] data, int offset, int length) throws PkiException {
		if (md == null) {
			throw new PkiException("hasher not initialized");
		}
		md.update(data, offset, length);
	}

	/**
	 * Ends the stream begun by init; a new one needs init again.
	 */
	public byte[] digest() throws PkiException {
		if (md == null) {
			throw new PkiException("hasher not initialized");
		}
		byte[] value = md.digest();
		// Clearing md makes a later update fail until init, instead of silently hashing into the
		// reset digest.
		md = null;
		return value;
	}
}
