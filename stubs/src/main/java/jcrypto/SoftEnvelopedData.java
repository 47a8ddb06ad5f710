/*
 * Stands in for the native library BelrerixJCrypto: a CMS enveloped-data object (RFC 5652, and the
 * SM2 form of GM/T 0010), behind an EnvelopedData handle. The content is encrypted with DES, RC2,
 * 3DES, AES, SM4 (CBC) or RC4 by BouncyCastle's provider; the content key goes to each recipient
 * certificate by key transport (RSA PKCS #1 v1.5 or SM2; RSA-OAEP is read too) or, to another EC
 * key, by ephemeral-static ECDH key agreement (RFC 5753, or RFC 3278's SHA-1 KDF) and an AES key
 * wrap. Encrypting writes DER in one shot and BER of indefinite length when streamed; decrypting
 * reads either, piece by piece. The decrypt-key object and the key pair get an ECDH recipient as
 * KeyPair.KEYAGREEMENT_ALGORITHM_ECDH with the originator's public point, and give the secret.
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.IEnvelopedDataDecryptKey;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAOAEPParam;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyAgreeRecipientIdentifier;
import org.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import org.bouncycastle.asn1.cms.OriginatorPublicKey;
import org.bouncycastle.asn1.cms.RecipientEncryptedKey;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.RecipientKeyIdentifier;
import org.bouncycastle.asn1.cms.ecc.ECCCMSSharedInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RC2CBCParameter;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESWrapEngine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Pack;

public final class SoftEnvelopedData {
	/** The content encryption of each EnvelopedData constant (index); null: SSF33 and SM1, hardware only. */
	private static final String[] OIDS = { null, "1.3.14.3.2.7", "1.2.840.113549.3.2", "1.2.840.113549.3.7",
			"2.16.840.1.101.3.4.1.2", "2.16.840.1.101.3.4.1.22", "2.16.840.1.101.3.4.1.42", null, null,
			"1.2.156.10197.1.104.2", "1.2.840.113549.3.4" };
	private static final String[] CIPHERS = { null, "DES", "RC2", "DESede", "AES", "AES", "AES", null, null, "SM4",
			"ARC4" };
	private static final int[] KEY_LENGTHS = { 0, 8, 16, 24, 16, 24, 32, 0, 0, 16, 16 };
	private static final int RC2CBC = 2, AES128CBC = 4, RC4 = 10;
	/** RC2 parameter versions and their effective key bits (RFC 8018); a version of 256 or more is the bits. */
	private static final int[] RC2_VERSIONS = { 160, 120, 58 }, RC2_BITS = { 40, 64, 128 };
	/** GM/T 0010 content types of enveloped data and data (EnvelopedData.ATTRIBUTE_USE_SM2_Q7). */
	private static final ASN1ObjectIdentifier SM2_ENVELOPED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3"),
			SM2_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	private static final int SM2_CURVE = 7;
	/**
	 * The ECDH key agreements (dhSinglePass-stdDH-*kdf-scheme: RFC 3278's with SHA-1, written with
	 * ATTRIBUTE_USE_RFC3278, then RFC 5753's with SHA-224 to SHA-512, SHA-256 written else) and the
	 * Hash constant of each one's KDF; the AES key wraps of 128, 192 and 256-bit keys.
	 */
	private static final String[] KDFS = { "1.3.133.16.840.63.0.2", "1.3.132.1.11.0", "1.3.132.1.11.1",
			"1.3.132.1.11.2", "1.3.132.1.11.3" };
	private static final int[] KDF_HASHES = { 0x2000, 0x3000, 0x4000, 0x5000, 0x6000 };
	private static final ASN1ObjectIdentifier[] WRAPS = { NISTObjectIdentifiers.id_aes128_wrap,
			NISTObjectIdentifiers.id_aes192_wrap, NISTObjectIdentifiers.id_aes256_wrap };
	/** EnvelopedData.ATTRIBUTE_*. */
	private static final int ATTRIBUTE_ENC_ALGORITHM = 1, ATTRIBUTE_HAS_CONTENT_INFO = 2, ATTRIBUTE_USE_SM2_Q7 = 3,
			ATTRIBUTE_USE_RFC3278 = 5, ATTRIBUTE_USE_UKM = 6, ATTRIBUTE_DONT_DECRYPT = 7;
	/** IEnvelopedDataDecryptKey's recipient identifier kinds. */
	private static final int RID_ISSUER_SERIAL = 1, RID_KEY_ID = 2;
	/**
	 * Reading an envelope: not started, the outer sequence, the fields before the content, the
	 * encrypted content info, the content, its pieces, the end.
	 */
	private static final int S_NONE = -1, S_OUTER = 0, S_FIELDS = 1, S_ECI = 2, S_CONTENT = 3, S_CHUNKS = 4,
			S_PIECE = 5, S_DONE = 6;

	/** Made to encrypt (else to decrypt). */
	public final boolean enc;
	private int algo = AES128CBC;
	private boolean contentInfo = true;
	private boolean q7;
	private boolean dontDecrypt;
	private boolean rfc3278;
	private boolean ukm;
	private final List<X509Certificate> recipients = new ArrayList<X509Certificate>();
	private final List<Boolean> keyIds = new ArrayList<Boolean>();
	/** The content key set by setKey: to encrypt with, or to decrypt with instead of a recipient's. */
	private byte[] key;

	// Where a recipient's key pair is looked for; with none of these, on all live devices.
	private final List<X509Certificate> decryptCerts = new ArrayList<X509Certificate>();
	private final List<CertStoreNatives.Store> stores = new ArrayList<CertStoreNatives.Store>();
	private SoftDevice.Handle device;
	/** The user password to verify on the device of a key pair that is not logged in. */
	private byte[] pwd;
	private IEnvelopedDataDecryptKey callback;

	/** The recipient infos (DER SET) last written or read. */
	private byte[] recipientInfos;
	/** The certificate whose key pair decrypted the content key last, null for none. */
	private X509Certificate decryptCert;
	/** The last decryption came to the end of the content, its padding right. */
	private boolean decrypted;
	private Cipher cipher;

	// Reading: the bytes not read yet (buf[pos..end)), the state, and what is left of the content.
	private byte[] buf = new byte[0];
	private int pos;
	private int end;
	private int state = S_NONE;
	private boolean constructed;
	/** S_PIECE: the bytes of the piece left; S_CHUNKS: of a definite content, -1 for an indefinite one. */
	private long left;
	private long total;

	public SoftEnvelopedData(boolean enc) {
		this.enc = enc;
	}

	// Settings

	/** An EnvelopedData algorithm constant; SSF33 and SM1 are hardware only. */
	public synchronized void setAlgorithm(int algo) throws PkiException {
		if (algo < 0 || algo >= OIDS.length || OIDS[algo] == null) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported content encryption algorithm " + algo);
		}
		this.algo = algo;
	}

	/** The algorithm set, or the one of the envelope last read. */
	public synchronized int algorithm() {
		return algo;
	}

	public synchronized void setContentInfo(boolean contentInfo) {
		this.contentInfo = contentInfo;
	}

	/** Whether the envelope is (or was read as) a ContentInfo rather than a bare EnvelopedData. */
	public synchronized boolean isContentInfo() {
		return contentInfo;
	}

	public synchronized void setIntegerAttribute(int id, int value) throws PkiException {
		switch (id) {
		case ATTRIBUTE_ENC_ALGORITHM:
			setAlgorithm(value);
			break;
		case ATTRIBUTE_HAS_CONTENT_INFO:
			contentInfo = value != 0;
			break;
		case ATTRIBUTE_USE_SM2_Q7:
			q7 = value != 0;
			break;
		case ATTRIBUTE_DONT_DECRYPT:
			dontDecrypt = value != 0;
			break;
		case ATTRIBUTE_USE_RFC3278:
			rfc3278 = value != 0;
			break;
		case ATTRIBUTE_USE_UKM:
			ukm = value != 0;
			break;
		default:
			throw Handles.fail(Handles.ERR_FAIL, "no envelope attribute " + id);
		}
	}

	/**
	 * Adds a recipient, identified by issuer and serial number or (keyId) by its subject key
	 * identifier; its key must be RSA or EC.
	 */
	public synchronized void addRecipient(X509Certificate cert, boolean keyId) throws PkiException {
		keyAlgorithm(cert.getPublicKey());
		rid(cert, keyId);
		recipients.add(cert);
		keyIds.add(keyId);
	}

	public synchronized void setKey(byte[] key) {
		this.key = key.clone();
	}

	public synchronized void addDecryptCertificate(X509Certificate cert) {
		decryptCerts.add(cert);
	}

	public synchronized void addStore(CertStoreNatives.Store store) {
		stores.add(store);
	}

	public synchronized void setDevice(SoftDevice.Handle device) {
		this.device = device;
	}

	public synchronized void setPwd(byte[] pwd) {
		this.pwd = pwd.clone();
	}

	public synchronized void setCallback(IEnvelopedDataDecryptKey callback) {
		this.callback = callback;
	}

	/** The recipient infos (a DER SET) last written or read, null before any. */
	public synchronized byte[] recipientInfos() {
		return recipientInfos == null ? null : recipientInfos.clone();
	}

	/** The certificate whose key pair decrypted the content key last, null for none. */
	public synchronized X509Certificate decryptCertificate() {
		return decryptCert;
	}

	// Encrypting

	/** The envelope of data, DER. */
	public synchronized byte[] encrypt(byte[] data, int off, int len) throws PkiException {
		AlgorithmIdentifier alg = start();
		byte[] c = cipher(true, data, off, len);
		EncryptedContentInfo eci = new EncryptedContentInfo(q7 ? SM2_DATA : CMSObjectIdentifiers.data, alg,
				new DEROctetString(c));
		EnvelopedData env = new EnvelopedData(null, ASN1Set.getInstance(recipientInfos), eci, (ASN1Set) null);
		return der(contentInfo ? new ContentInfo(q7 ? SM2_ENVELOPED : CMSObjectIdentifiers.envelopedData, env)
				: env);
	}

	/** Starts a streamed envelope: its beginning, up to the encrypted content (BER, indefinite lengths). */
	public synchronized byte[] encryptInit() throws PkiException {
		AlgorithmIdentifier alg = start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (contentInfo) {
				out.write(new byte[] { 0x30, (byte) 0x80 });
				out.write(der(q7 ? SM2_ENVELOPED : CMSObjectIdentifiers.envelopedData));
				out.write(new byte[] { (byte) 0xa0, (byte) 0x80 });
			}
			out.write(new byte[] { 0x30, (byte) 0x80 });
			out.write(der(new org.bouncycastle.asn1.ASN1Integer(EnvelopedData.calculateVersion(null, ASN1Set
					.getInstance(recipientInfos), null))));
			out.write(recipientInfos);
			out.write(new byte[] { 0x30, (byte) 0x80 });
			out.write(der(q7 ? SM2_DATA : CMSObjectIdentifiers.data));
			out.write(der(alg));
			out.write(new byte[] { (byte) 0xa0, (byte) 0x80 });
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot write the envelope");
		}
		return out.toByteArray();
	}

	/** The encrypted content of data so far, as OCTET STRING pieces. */
	public synchronized byte[] encryptUpdate(byte[] data, int off, int len) throws PkiException {
		if (!enc || cipher == null) {
			throw Handles.fail(Handles.ERR_FAIL, "encryptInit first");
		}
		return piece(cipher.update(data, off, len));
	}

	/** The last piece of the content and the ends of the open elements. */
	public synchronized byte[] encryptFinal() throws PkiException {
		if (!enc || cipher == null) {
			throw Handles.fail(Handles.ERR_FAIL, "encryptInit first");
		}
		byte[] last = piece(cipher(true, new byte[0], 0, 0));
		cipher = null;
		return Arrays.copyOf(last, last.length + (contentInfo ? 10 : 6));
	}

	private static byte[] piece(byte[] data) throws PkiException {
		return data == null || data.length == 0 ? new byte[0] : der(new DEROctetString(data));
	}

	/** A new content key (or the one set), the cipher and the recipient infos; the content algorithm. */
	private AlgorithmIdentifier start() throws PkiException {
		if (!enc) {
			throw Handles.fail(Handles.ERR_FAIL, "the envelope is made to decrypt");
		} else if (recipients.isEmpty()) {
			throw Handles.fail(Handles.ERR_FAIL, "no recipient certificate");
		}
		byte[] cek = key;
		if (cek == null) {
			cek = new byte[KEY_LENGTHS[algo]];
			PkCrypto.RANDOM.nextBytes(cek);
		}
		byte[] iv = new byte[CIPHERS[algo].equals("AES") || CIPHERS[algo].equals("SM4") ? 16 : 8];
		PkCrypto.RANDOM.nextBytes(iv);
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(OIDS[algo]);
		AlgorithmIdentifier alg = algo == RC4 ? new AlgorithmIdentifier(oid, DERNull.INSTANCE)
				: algo == RC2CBC ? new AlgorithmIdentifier(oid, new RC2CBCParameter(RC2_VERSIONS[2], iv))
						: new AlgorithmIdentifier(oid, new DEROctetString(iv));
		cipher = cipher(true, alg, cek);
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < recipients.size(); i++) {
			X509Certificate cert = recipients.get(i);
			PublicKey pub = cert.getPublicKey();
			int curve = SoftKeyPair.curveOf(pub);
			if (SoftKeyPair.algoOf(pub) == 4 && curve != SM2_CURVE) {
				v.add(new RecipientInfo(keyAgree(cert, keyIds.get(i), cek)));
				continue;
			}
			byte[] encKey = PkCrypto.crypt(true, pub, curve, curve == SM2_CURVE ? PkCrypto.SM2_ENC
					: PkCrypto.RSA_PKCS1_V1_5_ENC, null, cek, 0, cek.length);
			v.add(new RecipientInfo(new KeyTransRecipientInfo(rid(cert, keyIds.get(i)), keyAlgorithm(pub),
					new DEROctetString(encKey))));
		}
		recipientInfos = der(new DERSet(v));
		return alg;
	}

	/**
	 * The key transport algorithm for a recipient's key (RSA or SM2), or the key agreement for
	 * another EC key, with the AES key wrap of the content key's length (128 bits at least).
	 */
	private AlgorithmIdentifier keyAlgorithm(PublicKey pub) throws PkiException {
		if (SoftKeyPair.algoOf(pub) == 1) {
			return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		} else if (SoftKeyPair.curveOf(pub) == SM2_CURVE) {
			return new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);
		} else if (SoftKeyPair.algoOf(pub) == 4) {
			return new AlgorithmIdentifier(new ASN1ObjectIdentifier(KDFS[rfc3278 ? 0 : 2]), new AlgorithmIdentifier(
					WRAPS[Math.max(KEY_LENGTHS[algo], 16) / 8 - 2]));
		}
		throw Handles.fail(Handles.ERR_UNSUPPORTED, "no key transport to a " + pub.getAlgorithm() + " key");
	}

	/**
	 * An ephemeral-static ECDH recipient: a new key pair on the recipient's curve agrees a secret
	 * with its key, and the content key is wrapped under the key derived from it.
	 */
	private KeyAgreeRecipientInfo keyAgree(X509Certificate cert, boolean keyId, byte[] cek) throws PkiException {
		PublicKey pub = cert.getPublicKey();
		java.security.KeyPair eph;
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC", Algorithms.BC);
			g.initialize(((ECKey) pub).getParams(), PkCrypto.RANDOM);
			eph = g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot make an ephemeral key pair: " + e);
		}
		byte[] z = PkCrypto.agree(PkCrypto.ECDH, new SoftKeyPair(eph, 4, 0), pub, 0);
		DEROctetString material = null;
		if (ukm) {
			byte[] b = new byte[64];
			PkCrypto.RANDOM.nextBytes(b);
			material = new DEROctetString(b);
		}
		AlgorithmIdentifier alg = keyAlgorithm(pub);
		RecipientIdentifier rid = rid(cert, keyId);
		KeyAgreeRecipientIdentifier karid = rid.isTagged() ? new KeyAgreeRecipientIdentifier(
				new RecipientKeyIdentifier(ASN1OctetString.getInstance(rid.getId()), null, null))
				: new KeyAgreeRecipientIdentifier(IssuerAndSerialNumber.getInstance(rid.getId()));
		// id-ecPublicKey with NULL parameters in RFC 3278, without them in RFC 5753
		OriginatorPublicKey originator = new OriginatorPublicKey(new AlgorithmIdentifier(
				X9ObjectIdentifiers.id_ecPublicKey, rfc3278 ? DERNull.INSTANCE : null), SubjectPublicKeyInfo
				.getInstance(eph.getPublic().getEncoded()).getPublicKeyData().getBytes());
		return new KeyAgreeRecipientInfo(new OriginatorIdentifierOrKey(originator), material, alg, new DERSequence(
				new RecipientEncryptedKey(karid, new DEROctetString(wrap(true, alg, material, z, cek)))));
	}

	/**
	 * Wraps or unwraps a content key with AES under the key that an ECDH secret gives: the X9.63
	 * KDF of the key agreement's hash over ECC-CMS-SharedInfo (RFC 5753).
	 */
	private static byte[] wrap(boolean wrap, AlgorithmIdentifier alg, ASN1OctetString ukm, byte[] z, byte[] key)
			throws PkiException {
		AlgorithmIdentifier wrapAlg = AlgorithmIdentifier.getInstance(alg.getParameters());
		byte[] kek = new byte[16 + 8 * Arrays.asList(WRAPS).indexOf(wrapAlg.getAlgorithm())];
		KDF2BytesGenerator kdf = new KDF2BytesGenerator(PkCrypto.digest(KDF_HASHES[Arrays.asList(KDFS).indexOf(alg
				.getAlgorithm().getId())]));
		kdf.init(new KDFParameters(z, der(new ECCCMSSharedInfo(wrapAlg, ukm == null ? null : ukm.getOctets(), Pack
				.intToBigEndian(8 * kek.length)))));
		kdf.generateBytes(kek, 0, kek.length);
		AESWrapEngine engine = new AESWrapEngine();
		engine.init(wrap, new KeyParameter(kek));
		try {
			return wrap ? engine.wrap(key, 0, key.length) : engine.unwrap(key, 0, key.length);
		} catch (InvalidCipherTextException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "cannot unwrap the content key: " + e.getMessage());
		}
	}

	private static RecipientIdentifier rid(X509Certificate cert, boolean keyId) throws PkiException {
		if (!keyId) {
			return new RecipientIdentifier(issuerAndSerial(cert));
		}
		ASN1Primitive ski = CertificateNatives.extension(cert, Extension.subjectKeyIdentifier.getId());
		if (ski == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the certificate has no subject key identifier");
		}
		return new RecipientIdentifier(new DEROctetString(SubjectKeyIdentifier.getInstance(ski).getKeyIdentifier()));
	}

	private static IssuerAndSerialNumber issuerAndSerial(X509Certificate cert) {
		return new IssuerAndSerialNumber(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert
				.getSerialNumber());
	}

	/** A content cipher of an algorithm identifier: its IV, or RC2's version and IV, from the parameters. */
	private static Cipher cipher(boolean encrypt, AlgorithmIdentifier alg, byte[] cek) throws PkiException {
		int a = algorithmOf(alg);
		try {
			String name = CIPHERS[a];
			ASN1Encodable p = alg.getParameters();
			AlgorithmParameterSpec spec = null;
			if (a == RC2CBC) {
				RC2CBCParameter rc2 = RC2CBCParameter.getInstance(p);
				BigInteger version = rc2.getRC2ParameterVersion();
				int bits = version == null ? 32 : version.intValue();
				for (int i = 0; i < RC2_VERSIONS.length; i++) {
					bits = bits == RC2_VERSIONS[i] ? RC2_BITS[i] : bits;
				}
				spec = new RC2ParameterSpec(bits, rc2.getIV());
			} else if (a != RC4) {
				spec = new IvParameterSpec(ASN1OctetString.getInstance(p).getOctets());
			}
			Cipher c = Cipher.getInstance(a == RC4 ? name : name + "/CBC/PKCS5Padding", Algorithms.BC);
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(cek, name), spec);
			return c;
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "cannot make the content cipher: " + e);
		}
	}

	/** The EnvelopedData constant of a content encryption algorithm. */
	private static int algorithmOf(AlgorithmIdentifier alg) throws PkiException {
		int a = Arrays.asList(OIDS).indexOf(alg.getAlgorithm().getId());
		if (a < 0) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported content encryption " + alg.getAlgorithm());
		}
		return a;
	}

	/** The cipher's last output (encrypt: with the input given). */
	private byte[] cipher(boolean encrypt, byte[] data, int off, int len) throws PkiException {
		try {
			return cipher.doFinal(data, off, len);
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, encrypt ? "encryption failed: " + e
					: "wrong content key or damaged content: " + e);
		} finally {
			cipher = null;
		}
	}

	static byte[] der(ASN1Encodable obj) throws PkiException {
		try {
			return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot encode: " + e.getMessage());
		}
	}

	// Decrypting

	/** The content of a whole envelope (DER or BER, a ContentInfo or bare); empty with dontDecrypt. */
	public synchronized byte[] decrypt(byte[] env, int off, int len) throws PkiException {
		decryptInit();
		byte[] out = decryptUpdate(env, off, len);
		decryptFinal();
		return out;
	}

	public synchronized void decryptInit() throws PkiException {
		if (enc) {
			throw Handles.fail(Handles.ERR_FAIL, "the envelope is made to encrypt");
		}
		buf = new byte[0];
		pos = end = 0;
		state = S_OUTER;
		cipher = null;
		decrypted = false;
		decryptCert = null;
		recipientInfos = null;
	}

	/** The content that the next piece of the envelope gives. */
	public synchronized byte[] decryptUpdate(byte[] data, int off, int len) throws PkiException {
		if (enc || state == S_NONE) {
			throw Handles.fail(Handles.ERR_FAIL, "decryptInit first");
		}
		append(data, off, len);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			while (step(out)) {
				// each step reads one element, or one part of the content
			}
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad enveloped data: " + e);
		}
		return out.toByteArray();
	}

	/** Ends reading; the envelope must have come to its end. */
	public synchronized void decryptFinal() throws PkiException {
		if (state != S_DONE) {
			throw Handles.fail(state == S_NONE ? Handles.ERR_FAIL : Handles.ERR_BAD_DATA,
					"the enveloped data ends early or decryptInit was not called");
		}
		state = S_NONE;
		cipher = null;
	}

	/** Fails unless the last decryption came to the end of the content and its padding was right. */
	public synchronized void postCheck() throws PkiException {
		if (!decrypted) {
			throw Handles.fail(Handles.ERR_FAIL, "the content was not decrypted");
		}
	}

	private void append(byte[] data, int off, int len) {
		if (end + len > buf.length) {
			byte[] b = new byte[Math.max(2 * (end - pos + len), 1024)];
			System.arraycopy(buf, pos, b, 0, end - pos);
			end -= pos;
			pos = 0;
			buf = b;
		}
		System.arraycopy(data, off, buf, end, len);
		end += len;
	}

	/** Reads one element or piece of the envelope if all of it is there; false if nothing more can be read. */
	private boolean step(ByteArrayOutputStream out) throws PkiException {
		if (state == S_PIECE) {
			return piece(out);
		} else if (state == S_CHUNKS && total == 0) {
			return finish(out);
		} else if (state == S_DONE) {
			// what follows the content (unprotected attributes, the ends) is not needed
			pos = end;
			return false;
		}
		long[] h = header(pos);
		if (h == null) {
			return false;
		}
		switch (state) {
		case S_OUTER:
			badIf(h[0] != 0x30);
			int p = pos + (int) h[1];
			long[] h2 = header(p);
			if (h2 == null) {
				return false;
			} else if (h2[0] != 0x06) {
				contentInfo = false;
				pos = p;
				state = S_FIELDS;
				return true;
			}
			int e = elementEnd(p);
			long[] h3 = e < 0 ? null : header(e);
			long[] h4 = h3 == null ? null : header(e + (int) h3[1]);
			if (h4 == null) {
				return false;
			}
			ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(element(p, e));
			if (!oid.equals(CMSObjectIdentifiers.envelopedData) && !oid.equals(SM2_ENVELOPED)) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "not an enveloped data but " + oid);
			}
			badIf(h3[0] != 0xa0 || h4[0] != 0x30);
			q7 = oid.equals(SM2_ENVELOPED);
			contentInfo = true;
			pos = e + (int) h3[1] + (int) h4[1];
			state = S_FIELDS;
			return true;
		case S_FIELDS:
			e = elementEnd(pos);
			if (e < 0) {
				return false;
			}
			badIf(h[0] != 0x02 && h[0] != 0xa0 && h[0] != 0x31);
			if (h[0] == 0x31) {
				recipientInfos = der(ASN1Set.getInstance(element(pos, e)));
				state = S_ECI;
			}
			pos = e;
			return true;
		case S_ECI:
			badIf(h[0] != 0x30);
			int e1 = elementEnd(pos + (int) h[1]);
			int e2 = e1 < 0 ? -1 : elementEnd(e1);
			if (e2 < 0) {
				return false;
			}
			AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(element(e1, e2));
			algo = algorithmOf(alg);
			if (!dontDecrypt) {
				cipher = cipher(false, alg, contentKey(ASN1Set.getInstance(recipientInfos)));
			}
			pos = e2;
			state = S_CONTENT;
			return true;
		case S_CONTENT:
			if (h[0] != 0x80 && h[0] != 0xa0) {
				// no content in the envelope
				return finish(out);
			}
			constructed = h[0] == 0xa0;
			badIf(!constructed && h[2] < 0);
			left = total = h[2];
			pos += (int) h[1];
			state = constructed ? S_CHUNKS : S_PIECE;
			return true;
		case S_CHUNKS:
			if (h[0] == 0 && h[2] == 0) {
				pos += 2;
				return finish(out);
			}
			// a piece of the content
		default:
			badIf(h[0] != 0x04 || h[2] < 0);
			pos += (int) h[1];
			total = total < 0 ? -1 : total - h[1] - h[2];
			left = h[2];
			state = S_PIECE;
			return true;
		}
	}

	/** Decrypts what is there of a piece of the content. */
	private boolean piece(ByteArrayOutputStream out) throws PkiException {
		int n = (int) Math.min(left, end - pos);
		if (n == 0 && left > 0) {
			return false;
		}
		byte[] clear = cipher == null || n == 0 ? null : cipher.update(buf, pos, n);
		if (clear != null) {
			out.write(clear, 0, clear.length);
		}
		pos += n;
		left -= n;
		if (left == 0 && !constructed) {
			return finish(out);
		}
		state = left == 0 ? S_CHUNKS : S_PIECE;
		return true;
	}

	private boolean finish(ByteArrayOutputStream out) throws PkiException {
		if (cipher != null) {
			byte[] last = cipher(false, new byte[0], 0, 0);
			out.write(last, 0, last.length);
			decrypted = true;
		}
		state = S_DONE;
		return true;
	}

	private static boolean badIf(boolean bad) throws PkiException {
		if (bad) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad enveloped data");
		}
		return false;
	}

	private byte[] element(int from, int to) {
		return Arrays.copyOfRange(buf, from, to);
	}

	/** {tag, header length, content length or -1 (indefinite)} of the element at p, null if not all there. */
	private long[] header(int p) throws PkiException {
		if (end - p < 2) {
			return null;
		}
		int tag = buf[p] & 0xff;
		int first = buf[p + 1] & 0xff;
		int n = first > 0x80 ? first & 0x7f : 0;
		badIf((tag & 0x1f) == 0x1f || n > 4);
		if (end - p < 2 + n) {
			return null;
		}
		long len = first == 0x80 ? -1 : first < 0x80 ? first : 0;
		for (int i = 0; i < n; i++) {
			len = (len << 8) | (buf[p + 2 + i] & 0xff);
		}
		return new long[] { tag, 2 + n, len };
	}

	/** The end of the element at p, -1 if not all of it is there. */
	private int elementEnd(int p) throws PkiException {
		long[] h = header(p);
		if (h == null) {
			return -1;
		}
		int q = p + (int) h[1];
		if (h[2] >= 0) {
			return q + h[2] <= end ? q + (int) h[2] : -1;
		}
		while (q >= 0 && end - q >= 2 && (buf[q] != 0 || buf[q + 1] != 0)) {
			q = elementEnd(q);
		}
		return q < 0 || end - q < 2 ? -1 : q + 2;
	}

	// The content key

	/**
	 * The content key: the one set, else from the decrypt-key object, else decrypted by the key
	 * pair of a recipient's certificate found among the decrypt certificates, the stores and the
	 * device (with none of these, the certificates bound to key pairs of the live devices).
	 */
	private byte[] contentKey(ASN1Set infos) throws PkiException {
		if (key != null) {
			return key;
		}
		List<Recipient> list = new ArrayList<Recipient>();
		for (ASN1Encodable ri : infos) {
			ASN1Encodable info = RecipientInfo.getInstance(ri).getInfo();
			if (info instanceof KeyTransRecipientInfo && keyTransport(((KeyTransRecipientInfo) info)) != 0) {
				KeyTransRecipientInfo ktri = (KeyTransRecipientInfo) info;
				list.add(new Recipient(ktri.getRecipientIdentifier(), keyTransport(ktri), oaep(ktri
						.getKeyEncryptionAlgorithm()), ktri.getEncryptedKey().getOctets(), null, null));
			} else if (info instanceof KeyAgreeRecipientInfo && keyAgreement((KeyAgreeRecipientInfo) info)) {
				KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo) info;
				for (ASN1Encodable e : kari.getRecipientEncryptedKeys()) {
					RecipientEncryptedKey rek = RecipientEncryptedKey.getInstance(e);
					KeyAgreeRecipientIdentifier karid = rek.getIdentifier();
					list.add(new Recipient(karid.getRKeyID() != null ? new RecipientIdentifier(karid.getRKeyID()
							.getSubjectKeyIdentifier()) : new RecipientIdentifier(karid.getIssuerAndSerialNumber()),
							PkCrypto.ECDH, null, kari.getOriginator().getOriginatorKey().getPublicKeyData().getBytes(),
							kari, rek.getEncryptedKey().getOctets()));
				}
			}
		}
		if (callback != null) {
			for (Recipient r : list) {
				RecipientIdentifier rid = r.rid;
				try {
					byte[] k = callback.decryptKey(rid.isTagged() ? RID_KEY_ID : RID_ISSUER_SERIAL,
							rid.isTagged() ? ASN1OctetString.getInstance(rid.getId()).getOctets() : der(rid.getId()),
							r.algo, r.oaep, r.encKey);
					if (k != null) {
						return r.open(k);
					}
				} catch (NonExistentException e) {
					// not this recipient's
				} catch (PkiException e) {
					throw Handles.fail(Handles.ERR_FAIL, "the decrypt-key object failed: " + e.getMessage());
				}
			}
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the decrypt-key object has no recipient's key");
		}
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		List<SoftKeyPair> keyPairs = new ArrayList<SoftKeyPair>();
		candidates(certs, keyPairs);
		for (Recipient r : list) {
			for (int i = 0; i < certs.size(); i++) {
				SoftKeyPair kp = keyPairs.get(i);
				if (kp != null && matches(r.rid, certs.get(i))) {
					byte[] encKey = r.encKey;
					if (device != null && kp.device == device.device) {
						kp.via = device; // found through the handle set, it works through that handle's login
					}
					// the password set is verified first; for ECDH the key pair agrees the secret
					login(kp);
					byte[] k = r.kari != null ? r.open(PkCrypto.agree(kp, encKey)) : PkCrypto.crypt(false, kp
							.privateKey(), kp.curve, r.algo, r.oaep, encKey, 0, encKey.length);
					decryptCert = certs.get(i);
					return k;
				}
			}
		}
		throw Handles.fail(Handles.ERR_NOT_FOUND, "no key pair of a recipient of the enveloped data");
	}

	/** The certificates where a recipient's key pair is looked for, each with its key pair (or null). */
	private void candidates(List<X509Certificate> certs, List<SoftKeyPair> keyPairs) throws PkiException {
		List<X509Certificate> listed = new ArrayList<X509Certificate>(decryptCerts);
		for (CertStoreNatives.Store store : stores) {
			listed.addAll(store.certificates());
		}
		for (X509Certificate cert : listed) {
			certs.add(cert);
			keyPairs.add(CertificateNatives.keyPairOf(cert));
		}
		List<SoftDevice> devices = new ArrayList<SoftDevice>();
		if (device != null) {
			devices.add(device.device);
		} else if (listed.isEmpty() && stores.isEmpty()) {
			devices.addAll(SoftDevice.devices());
		}
		for (SoftDevice dev : devices) {
			for (SoftKeyPair kp : dev.keyPairs()) {
				synchronized (kp.certificates) {
					for (Object cert : kp.certificates) {
						if (cert instanceof X509Certificate) {
							certs.add((X509Certificate) cert);
							keyPairs.add(kp);
						}
					}
				}
			}
		}
	}

	/** Verifies the password set on the key pair's device if the user is not logged in there. */
	private void login(SoftKeyPair kp) throws PkiException {
		SoftDevice dev = kp.device;
		if (pwd != null && dev != null && dev.holds(kp) && !dev.isLoggedIn()) {
			dev.verify(kp.via, SoftDevice.USER_PWD, pwd);
		}
	}

	/** The KeyPair *_ENC algorithm of a key transport recipient (RSA PKCS #1 v1.5 or OAEP, or SM2), 0 for another. */
	private static int keyTransport(KeyTransRecipientInfo ktri) {
		ASN1ObjectIdentifier oid = ktri.getKeyEncryptionAlgorithm().getAlgorithm();
		return oid.equals(PKCSObjectIdentifiers.rsaEncryption) ? PkCrypto.RSA_PKCS1_V1_5_ENC : oid
				.equals(PKCSObjectIdentifiers.id_RSAES_OAEP) ? PkCrypto.RSA_OAEP_ENC : oid
				.equals(GMObjectIdentifiers.sm2encrypt) || oid.equals(GMObjectIdentifiers.sm2p256v1) ? PkCrypto.SM2_ENC
				: 0;
	}

	/** The RSAOAEPParam of id-RSAES-OAEP parameters (absent: SHA-1, MGF1 with SHA-1, no label), null for another. */
	private static RSAOAEPParam oaep(AlgorithmIdentifier alg) throws PkiException {
		if (!alg.getAlgorithm().equals(PKCSObjectIdentifiers.id_RSAES_OAEP)) {
			return null;
		}
		RSAESOAEPparams p = alg.getParameters() == null ? new RSAESOAEPparams() : RSAESOAEPparams.getInstance(alg
				.getParameters());
		return new RSAOAEPParam(SoftSignedData.hashOf(p.getHashAlgorithm()), SoftSignedData.hashOf(AlgorithmIdentifier
				.getInstance(p.getMaskGenAlgorithm().getParameters())), ASN1OctetString.getInstance(p
				.getPSourceAlgorithm().getParameters()).getOctets());
	}

	/** Whether an ECDH recipient is of a key agreement read here, with the originator's public key and an AES wrap. */
	private static boolean keyAgreement(KeyAgreeRecipientInfo kari) {
		AlgorithmIdentifier alg = kari.getKeyEncryptionAlgorithm();
		return Arrays.asList(KDFS).contains(alg.getAlgorithm().getId()) && alg.getParameters() instanceof ASN1Sequence
				&& Arrays.asList(WRAPS).contains(AlgorithmIdentifier.getInstance(alg.getParameters()).getAlgorithm())
				&& kari.getOriginator().getOriginatorKey() != null;
	}

	/**
	 * A recipient read: its identifier, KeyPair *_ENC algorithm (or ECDH), OAEP parameters and
	 * encrypted key (for ECDH the originator's public point, and its recipient info and wrapped key).
	 */
	private static final class Recipient {
		final RecipientIdentifier rid;
		final int algo;
		final RSAOAEPParam oaep;
		final byte[] encKey;
		final KeyAgreeRecipientInfo kari;
		final byte[] wrapped;

		Recipient(RecipientIdentifier rid, int algo, RSAOAEPParam oaep, byte[] encKey, KeyAgreeRecipientInfo kari,
				byte[] wrapped) {
			this.rid = rid;
			this.algo = algo;
			this.oaep = oaep;
			this.encKey = encKey;
			this.kari = kari;
			this.wrapped = wrapped;
		}

		/** The content key of what the key pair gave: the key itself, or for ECDH the secret. */
		byte[] open(byte[] k) throws PkiException {
			return kari == null ? k : wrap(false, kari.getKeyEncryptionAlgorithm(), kari.getUserKeyingMaterial(), k,
					wrapped);
		}
	}

	private static boolean matches(RecipientIdentifier rid, X509Certificate cert) throws PkiException {
		if (!rid.isTagged()) {
			return issuerAndSerial(cert).equals(rid.getId());
		}
		ASN1Primitive ski = CertificateNatives.extension(cert, Extension.subjectKeyIdentifier.getId());
		return ski != null && Arrays.equals(SubjectKeyIdentifier.getInstance(ski).getKeyIdentifier(),
				ASN1OctetString.getInstance(rid.getId()).getOctets());
	}
}
