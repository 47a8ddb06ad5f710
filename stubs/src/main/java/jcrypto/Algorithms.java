/*
 * Stands in for the native library BelrerixJCrypto: its table of hash and HMAC algorithms (the
 * Hash and Mac constants), done by BouncyCastle's provider, used without registering it.
 */
package jcrypto;

import java.security.MessageDigest;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class Algorithms {
	public static final Provider BC = new BouncyCastleProvider();

	/** Hash constants, the digest of each, and the Mac constant over it. */
	private static final int[] HASHES = { 0x1000, 0x2000, 0x3000, 0x4000, 0x5000, 0x6000, 0x7000, 0x8000, 0x9000,
			0xa000, 0xb000, 0xc000, 0xd000 };
	private static final String[] DIGESTS = { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SM3",
			"SHA-512/224", "SHA-512/256", "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512" };
	private static final int[] MACS = { 0x20000, 0x40000, 0x60000, 0x80000, 0xA0000, 0xC0000, 0x100000, 0x140000,
			0x180000, 0x240000, 0x280000, 0x2A0000, 0x2C0000 };

	private Algorithms() {
	}

	private static int indexOf(int[] table, int id) {
		for (int i = 0; i < table.length; i++) {
			if (table[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** A new digest of a Hash constant, null if there is no such. */
	public static MessageDigest digest(int hashAlgo) {
		int i = indexOf(HASHES, hashAlgo);
		if (i < 0) {
			return null;
		}
		try {
			return MessageDigest.getInstance(DIGESTS[i], BC);
		} catch (Exception e) {
			return null;
		}
	}

	/** The Hash constant under a Mac constant, -1 if there is no such. */
	public static int hashOfMac(int macAlgo) {
		int i = indexOf(MACS, macAlgo);
		return i < 0 ? -1 : HASHES[i];
	}

	/** A new HMAC over a Hash constant keyed with key, null if there is no such hash or key. */
	public static Mac hmac(int hashAlgo, byte[] key) {
		int i = indexOf(HASHES, hashAlgo);
		if (i < 0 || key == null || key.length == 0) {
			return null;
		}
		try {
			String name = "HMAC" + (DIGESTS[i].startsWith("SHA3") ? DIGESTS[i] : DIGESTS[i].replace("-", ""));
			Mac mac = Mac.getInstance(name, BC);
			mac.init(new SecretKeySpec(key, name));
			return mac;
		} catch (Exception e) {
			return null;
		}
	}
}
