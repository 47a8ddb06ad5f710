/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Signature,
 * sign and verify contexts behind handles, done by BouncyCastle's lightweight API. Every
 * signature is made over a hash: PKCS #1 v1.5 (over a DigestInfo, or over the bare hash for the
 * *_NOHASHID algorithms, SSL_RSA and RSASSA_PKCS1_V1_5), RSA-PSS, DSA, ECDSA and SM2, the last
 * three DER SEQUENCE { r, s }.
 */
package jcrypto;

import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAPSSParam;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSAExt;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public final class SignatureNatives {
	static final int NONE = 0, RSA = 1, RSA_BARE = 2, PSS = 3, DSA = 4, ECDSA = 5, SM2 = 6;
	/** The kind of each Signature constant (index). */
	static final int[] KINDS = { NONE, RSA, RSA, RSA, RSA, RSA, RSA, RSA_BARE, RSA_BARE, RSA_BARE,
			RSA_BARE, RSA_BARE, RSA_BARE, DSA, DSA, DSA, ECDSA, ECDSA, ECDSA, ECDSA, ECDSA, RSA_BARE, PSS, ECDSA,
			RSA_BARE, SM2, SM2, SM2, SM2, SM2, SM2, RSA, RSA_BARE, NONE, RSA, RSA, RSA, RSA, RSA, RSA, ECDSA, ECDSA,
			ECDSA, ECDSA, ECDSA, DSA };
	/** The Hash constant of each (index); 0: the value to sign is given as is; -1: MD5 || SHA-1. */
	static final int[] HASHES = { 0, 0x1000, 0x2000, 0x3000, 0x4000, 0x5000, 0x6000, 0x1000, 0x2000, 0x3000,
			0x4000, 0x5000, 0x6000, 0x2000, 0x3000, 0x4000, 0x2000, 0x3000, 0x4000, 0x5000, 0x6000, -1, 0, 0x7000,
			0x7000, 0x7000, 0x2000, 0x3000, 0x4000, 0x5000, 0x6000, 0x7000, 0, 0, 0x8000, 0x9000, 0xa000, 0xb000,
			0xc000, 0xd000, 0xa000, 0xb000, 0xc000, 0xd000, 0, 0 };
	/** The DigestInfo algorithm OID of each Hash constant (index: constant >> 12). */
	static final String[] HASH_OIDS = { null, "1.2.840.113549.2.5", "1.3.14.3.2.26",
			"2.16.840.1.101.3.4.2.4", "2.16.840.1.101.3.4.2.1", "2.16.840.1.101.3.4.2.2", "2.16.840.1.101.3.4.2.3",
			"1.2.156.10197.1.401", "2.16.840.1.101.3.4.2.5", "2.16.840.1.101.3.4.2.6", "2.16.840.1.101.3.4.2.7",
			"2.16.840.1.101.3.4.2.8", "2.16.840.1.101.3.4.2.9", "2.16.840.1.101.3.4.2.10" };

	private SignatureNatives() {
	}

	/** A sign or verify context: its key, algorithm and running digests. */
	static final class Context {
		final boolean sign;
		final int kind;
		final int hash;
		final RSAPSSParam pss;
		final AsymmetricKeyParameter key;
		final MessageDigest[] digests;
		/** SM2: the Z value that each digest starts with. */
		byte[] z;
		/** A sign context's key pair, whose password SignFinal uses. */
		SoftKeyPair keyPair;

		Context(boolean sign, int algo, RSAPSSParam pss, Key key) throws PkiException {
			this.sign = sign;
			this.pss = pss;
			kind = algo > 0 && algo < KINDS.length ? KINDS[algo] : NONE;
			if (kind == NONE || (kind == PSS && pss == null)) {
				throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported signature algorithm " + algo);
			}
			hash = kind == PSS ? pss.getHashAlgo() : HASHES[algo];
			this.key = PkCrypto.param(key);
			boolean fits = kind == DSA ? this.key instanceof DSAKeyParameters
					: kind >= ECDSA ? this.key instanceof ECKeyParameters : this.key instanceof RSAKeyParameters;
			if (!fits) {
				throw Handles.fail(Handles.ERR_UNSUPPORTED, "signature algorithm " + algo + " does not fit the key");
			}
			int[] hashes = hash == -1 ? new int[] { 0x1000, 0x2000 } : hash == 0 ? new int[0] : new int[] { hash };
			digests = new MessageDigest[hashes.length];
			for (int i = 0; i < hashes.length; i++) {
				digests[i] = Algorithms.digest(hashes[i]);
				if (digests[i] == null) {
					throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported hash " + hashes[i]);
				}
			}
		}

		/** The hash of what was given, concatenated for MD5 || SHA-1; SM2 starts again with Z. */
		byte[] hashed() {
			byte[] out = new byte[0];
			for (MessageDigest md : digests) {
				byte[] d = md.digest();
				out = Arrays.copyOf(out, out.length + d.length);
				System.arraycopy(d, 0, out, out.length - d.length, d.length);
			}
			if (z != null) {
				digests[0].update(z);
			}
			return out;
		}

		/** Whether a value to sign has the length of the algorithm's hash (any if none). */
		private boolean fits(byte[] value) {
			int size = 0;
			for (MessageDigest md : digests) {
				size += md.getDigestLength();
			}
			return size == 0 || value.length == size;
		}

		/** A signer over the given hash (not for PKCS #1 v1.5). */
		private Signer signer(byte[] value) throws PkiException {
			Signer signer;
			if (kind == PSS) {
				signer = PSSSigner.createRawSigner(new RSABlindedEngine(), PkCrypto.digest(pss.getHashAlgo()),
						PkCrypto.digest(pss.getMGFAlgo()), pss.getSaltLen(), PSSSigner.TRAILER_IMPLICIT);
			} else {
				DSAExt dsa = kind == DSA ? new DSASigner() : kind == ECDSA ? new ECDSASigner() : new Sm2();
				signer = new DSADigestSigner(dsa, new NullDigest(), StandardDSAEncoding.INSTANCE);
			}
			signer.init(sign, sign ? new ParametersWithRandom(key, PkCrypto.RANDOM) : key);
			signer.update(value, 0, value.length);
			return signer;
		}

		byte[] sign(byte[] value) throws PkiException {
			if (!fits(value)) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad hash length " + value.length);
			}
			try {
				if (kind == RSA || kind == RSA_BARE) {
					PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
					rsa.init(true, new ParametersWithRandom(key, PkCrypto.RANDOM));
					byte[] block = encoded(value);
					return rsa.processBlock(block, 0, block.length);
				}
				return signer(value).generateSignature();
			} catch (PkiException e) {
				throw e;
			} catch (Exception e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "signing failed: " + e);
			}
		}

		boolean verify(byte[] value, byte[] signature) throws PkiException {
			if (!fits(value)) {
				return false;
			}
			try {
				if (kind == RSA || kind == RSA_BARE) {
					PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
					rsa.init(false, key);
					return Arrays.equals(encoded(value), rsa.processBlock(signature, 0, signature.length));
				}
				return signer(value).verifySignature(signature);
			} catch (PkiException e) {
				throw e;
			} catch (Exception e) {
				return false;
			}
		}

		/** What PKCS #1 v1.5 pads: the DigestInfo of the hash, or the bare value. */
		private byte[] encoded(byte[] value) throws Exception {
			return kind == RSA_BARE ? value
					: new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(HASH_OIDS[hash >> 12]),
							DERNull.INSTANCE), value).getEncoded("DER");
		}
	}

	/** SM2 signing (GB/T 32918.2) of a value e given as is. */
	private static final class Sm2 implements DSAExt {
		private ECKeyParameters key;
		private SecureRandom random;

		public void init(boolean forSigning, CipherParameters param) {
			if (param instanceof ParametersWithRandom) {
				random = ((ParametersWithRandom) param).getRandom();
				param = ((ParametersWithRandom) param).getParameters();
			}
			key = (ECKeyParameters) param;
		}

		public BigInteger getOrder() {
			return key.getParameters().getN();
		}

		public BigInteger[] generateSignature(byte[] message) {
			BigInteger n = getOrder();
			BigInteger e = new BigInteger(1, message);
			BigInteger d = ((ECPrivateKeyParameters) key).getD();
			while (true) {
				BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
				BigInteger x1 = key.getParameters().getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
				BigInteger r = e.add(x1).mod(n);
				if (r.signum() == 0 || r.add(k).equals(n)) {
					continue;
				}
				BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
				if (s.signum() != 0) {
					return new BigInteger[] { r, s };
				}
			}
		}

		public boolean verifySignature(byte[] message, BigInteger r, BigInteger s) {
			BigInteger n = getOrder();
			BigInteger t = r.add(s).mod(n);
			if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
				return false;
			}
			ECPoint p = ECAlgorithms.sumOfTwoMultiplies(key.getParameters().getG(), s,
					((ECPublicKeyParameters) key).getQ(), t).normalize();
			return !p.isInfinity()
					&& new BigInteger(1, message).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
		}
	}

	private static SoftKeyPair keys(long hKeyPair) throws PkiException {
		return Handles.get(hKeyPair, SoftKeyPair.class);
	}

	private static java.security.PublicKey publicKey(long hPublicKey) throws PkiException {
		return Handles.get(hPublicKey, java.security.PublicKey.class);
	}

	/** A new streaming context, 0 on failure; SM2 digests start with Z of the default user ID. */
	private static long open(boolean sign, int algo, RSAPSSParam pss, Key key, java.security.PublicKey pub,
			SoftKeyPair keyPair) {
		try {
			Context c = new Context(sign, algo, pss, key);
			c.keyPair = keyPair;
			if (c.digests.length == 0) {
				throw Handles.fail(Handles.ERR_UNSUPPORTED, "algorithm " + algo + " signs only a given hash");
			}
			if (c.kind == SM2) {
				c.z = PkCrypto.sm2Z(pub, c.hash, PkCrypto.DEFAULT_SM2_ID);
				c.digests[0].update(c.z);
			}
			return Handles.put(c);
		} catch (PkiException e) {
			return 0;
		}
	}

	private static Context context(long handle, boolean sign) throws PkiException {
		Context c = Handles.get(handle, Context.class);
		if (c.sign != sign) {
			throw Handles.fail(Handles.ERR_BAD_HANDLE, "bad handle " + handle + " for " + (sign ? "sign" : "verify"));
		}
		return c;
	}

	private static void free(long handle, boolean sign) {
		Context c = Handles.find(handle, Context.class);
		if (c != null && c.sign == sign) {
			Handles.free(handle, Context.class);
		}
	}

	public static void freeSign(long hSign) {
		free(hSign, true);
	}

	public static void freeVerify(long hVerify) {
		free(hVerify, false);
	}

	/** A sign context over a key pair's private key; public so that other natives can make one. */
	public static long NewSign(int algo, long hKeyPair) {
		try {
			SoftKeyPair keys = keys(hKeyPair);
			return open(true, algo, null, keys.privateKey(false), keys.keys.getPublic(), keys);
		} catch (PkiException e) {
			return 0;
		}
	}

	/** A verify context over a public key; public so that other natives can make one. */
	public static long NewVerify(int algo, long hPublicKey) {
		try {
			java.security.PublicKey key = publicKey(hPublicKey);
			return open(false, algo, null, key, key, null);
		} catch (PkiException e) {
			return 0;
		}
	}

	public static long NewRsaPssSign(RSAPSSParam pssParam, long hKeyPair) {
		try {
			SoftKeyPair keys = keys(hKeyPair);
			return open(true, 22, pssParam, keys.privateKey(false), keys.keys.getPublic(), keys);
		} catch (PkiException e) {
			return 0;
		}
	}

	public static long NewRsaPssVerify(RSAPSSParam pssParam, long hPublicKey) {
		try {
			java.security.PublicKey key = publicKey(hPublicKey);
			return open(false, 22, pssParam, key, key, null);
		} catch (PkiException e) {
			return 0;
		}
	}

	public static void SignUpdate(long hSign, byte[] data, int offset, int len) throws PkiException {
		for (MessageDigest md : context(hSign, true).digests) {
			md.update(data, offset, len);
		}
	}

	public static void VerifyUpdate(long hVerify, byte[] data, int offset, int len) throws PkiException {
		for (MessageDigest md : context(hVerify, false).digests) {
			md.update(data, offset, len);
		}
	}

	public static byte[] SignFinal(long hSign) throws PkiException {
		Context c = context(hSign, true);
		c.keyPair.privateKey();
		return c.sign(c.hashed());
	}

	public static boolean VerifyFinal(long hVerify, byte[] signature) throws PkiException {
		Context c = context(hVerify, false);
		return c.verify(c.hashed(), signature);
	}

	public static byte[] SignHash(int algo, long hKeyPair, byte[] hash) throws PkiException {
		return new Context(true, algo, null, keys(hKeyPair).privateKey()).sign(hash);
	}

	public static boolean VerifyHash(int algo, long hPublicKey, byte[] hash, byte[] signature) throws PkiException {
		return new Context(false, algo, null, publicKey(hPublicKey)).verify(hash, signature);
	}

	public static byte[] RsaPssSignHash(RSAPSSParam pssParam, long hKeyPair, byte[] hash) throws PkiException {
		return new Context(true, 22, pssParam, keys(hKeyPair).privateKey()).sign(hash);
	}

	public static boolean RsaPssVerifyHash(RSAPSSParam pssParam, long hPublicKey, byte[] hash, byte[] signature)
			throws PkiException {
		return new Context(false, 22, pssParam, publicKey(hPublicKey)).verify(hash, signature);
	}
}
