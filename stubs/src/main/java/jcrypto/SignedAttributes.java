/*
 * Stands in for the native library BelrerixJCrypto: the signed attributes that SignedData sets
 * and reads as text (S/MIME capabilities, content hints, identifier and reference, commitment
 * type, signer location, MIME type, signature policy) and the S/MIME encryption key preference,
 * built and read with BouncyCastle's ASN.1 classes. The text forms:
 *   29 S/MIME capabilities: capability OIDs, comma-separated
 *   31 content hints: the content description (the content type is the message's)
 *   32 content identifier, 36 MIME type: the text
 *   33 content reference: "<content type OID>,<content identifier>,<signature value in hex>"
 *   34 commitment type indication: the commitment type OID
 *   35 signer location: "<country>,<locality>", either may be empty
 *   37 signature policy: "<policy OID>,<SHA-256 hash of the policy in hex>"
 */
package jcrypto;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.RecipientKeyIdentifier;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.encoders.Hex;

final class SignedAttributes {
	/** SignedData's attribute ids of the text attributes, and the OID of each. */
	static final int[] IDS = { 29, 31, 32, 33, 34, 35, 36, 37 };
	private static final ASN1ObjectIdentifier[] TYPES = { PKCSObjectIdentifiers.pkcs_9_at_smimeCapabilities,
			PKCSObjectIdentifiers.id_aa_contentHint, PKCSObjectIdentifiers.id_aa_contentIdentifier,
			PKCSObjectIdentifiers.id_aa_contentReference, PKCSObjectIdentifiers.id_aa_ets_commitmentType,
			PKCSObjectIdentifiers.id_aa_ets_signerLocation, new ASN1ObjectIdentifier("0.4.0.1733.2.1"),
			PKCSObjectIdentifiers.id_aa_ets_sigPolicyId };
	static final ASN1ObjectIdentifier ENC_KEY_PREF = PKCSObjectIdentifiers.id_aa_encrypKeyPref;
	static final ASN1ObjectIdentifier MS_ENC_KEY_PREF = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.16.4");
	private static final String SHA256 = "2.16.840.1.101.3.4.2.1";

	private SignedAttributes() {
	}

	/** The attribute OID of a text attribute id, null for another id. */
	static ASN1ObjectIdentifier type(int id) {
		for (int i = 0; i < IDS.length; i++) {
			if (IDS[i] == id) {
				return TYPES[i];
			}
		}
		return null;
	}

	private static ASN1ObjectIdentifier oid(String text) throws PkiException {
		ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.tryFromID(text.trim());
		if (oid == null) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad OID " + text);
		}
		return oid;
	}

	private static byte[] hex(String text) throws PkiException {
		try {
			return Hex.decode(text.trim());
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad hex " + text);
		}
	}

	/** The attribute of a text attribute id from its text, in a message of content type. */
	static Attribute make(int id, String text, ASN1ObjectIdentifier contentType) throws PkiException {
		String[] f = text.split(",", -1);
		ASN1EncodableVector v = new ASN1EncodableVector();
		ASN1Encodable value;
		if (id == 29) {
			for (String oid : f) {
				v.add(new DERSequence(oid(oid)));
			}
			value = new DERSequence(v);
		} else if (id == 31) {
			value = new DERSequence(new ASN1Encodable[] { new DERUTF8String(text), contentType });
		} else if (id == 32) {
			value = new DEROctetString(text.getBytes(StandardCharsets.UTF_8));
		} else if (id == 33 && f.length == 3) {
			value = new DERSequence(new ASN1Encodable[] { oid(f[0]),
					new DEROctetString(f[1].getBytes(StandardCharsets.UTF_8)), new DEROctetString(hex(f[2])) });
		} else if (id == 34) {
			value = new DERSequence(oid(text));
		} else if (id == 35 && f.length == 2) {
			for (int i = 0; i < 2; i++) {
				if (f[i].length() > 0) {
					v.add(new DERTaggedObject(true, i, new DERUTF8String(f[i])));
				}
			}
			value = new DERSequence(v);
		} else if (id == 36) {
			value = new DERUTF8String(text);
		} else if (id == 37 && f.length == 2) {
			value = new DERSequence(new ASN1Encodable[] { oid(f[0]), new DERSequence(new ASN1Encodable[] {
					new AlgorithmIdentifier(new ASN1ObjectIdentifier(SHA256)), new DEROctetString(hex(f[1])) }) });
		} else {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad text for attribute " + id + ": " + text);
		}
		return SoftSignedData.attr(type(id), value);
	}

	/** The text of a text attribute id's value. */
	static String read(int id, ASN1Encodable value) throws PkiException {
		try {
			if (id == 32) {
				return new String(ASN1OctetString.getInstance(value).getOctets(), StandardCharsets.UTF_8);
			} else if (id == 36) {
				return ((ASN1String) value).getString();
			}
			ASN1Sequence s = ASN1Sequence.getInstance(value);
			List<String> parts = new ArrayList<String>();
			if (id == 29) {
				for (ASN1Encodable e : s) {
					parts.add(ASN1Sequence.getInstance(e).getObjectAt(0).toString());
				}
			} else if (id == 31) {
				parts.add(s.getObjectAt(0) instanceof ASN1String ? ((ASN1String) s.getObjectAt(0)).getString() : "");
			} else if (id == 33) {
				parts.add(s.getObjectAt(0).toString());
				parts.add(new String(ASN1OctetString.getInstance(s.getObjectAt(1)).getOctets(), StandardCharsets.UTF_8));
				parts.add(hex(ASN1OctetString.getInstance(s.getObjectAt(2))));
			} else if (id == 34) {
				parts.add(s.getObjectAt(0).toString());
			} else if (id == 35) {
				String[] cl = { "", "" };
				for (ASN1Encodable e : s) {
					ASN1TaggedObject t = ASN1TaggedObject.getInstance(e);
					if (t.getTagNo() < 2) {
						cl[t.getTagNo()] = DirectoryString.getInstance(t.getExplicitBaseObject()).getString();
					}
				}
				parts.add(cl[0]);
				parts.add(cl[1]);
			} else {
				parts.add(s.getObjectAt(0).toString());
				parts.add(hex(ASN1OctetString.getInstance(ASN1Sequence.getInstance(s.getObjectAt(1)).getObjectAt(1))));
			}
			return String.join(",", parts);
		} catch (RuntimeException e) {
			throw Handles.fail(Handles.ERR_BAD_DATA, "bad attribute " + id);
		}
	}

	private static String hex(ASN1OctetString o) {
		return Hex.toHexString(o.getOctets()).toUpperCase(Locale.ROOT);
	}

	/**
	 * The S/MIME encryption key preference attribute naming cert by a SignedData.SMIME_ENCRYPKEY_PREF_TYPE_*
	 * flag (issuer and serial, recipient key id or subject key id), and with the ADD_MSTYPE bit
	 * Microsoft's attribute of its issuer and serial number too.
	 */
	static List<Attribute> encKeyPref(int flag, X509Certificate cert) throws PkiException {
		List<Attribute> list = new ArrayList<Attribute>();
		IssuerAndSerialNumber ias = SoftSignedData.issuerSerial(cert);
		DEROctetString keyId = new DEROctetString(SoftSignedData.keyId(cert));
		int type = flag & 0x7f;
		ASN1Encodable id = type == 0 ? ias : type == 1 ? new RecipientKeyIdentifier(keyId, null, null) : keyId;
		if (type > 2) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported encryption key preference " + flag);
		}
		list.add(SoftSignedData.attr(ENC_KEY_PREF, new DERTaggedObject(false, type, id)));
		if ((flag & 0x80) != 0) {
			list.add(SoftSignedData.attr(MS_ENC_KEY_PREF, ias));
		}
		return list;
	}

	/** The certificate among pool that an encryption key preference attribute value names, else null. */
	static X509Certificate encCertOf(ASN1ObjectIdentifier attrType, ASN1Encodable value, List<X509Certificate> pool)
			throws PkiException {
		SignerIdentifier sid;
		if (attrType.equals(MS_ENC_KEY_PREF)) {
			sid = new SignerIdentifier(IssuerAndSerialNumber.getInstance(value));
		} else {
			ASN1TaggedObject t = ASN1TaggedObject.getInstance(value);
			sid = t.getTagNo() == 0 ? new SignerIdentifier(IssuerAndSerialNumber.getInstance(ASN1Sequence.getInstance(t, false)))
					: new SignerIdentifier(t.getTagNo() == 1 ? RecipientKeyIdentifier.getInstance(t, false)
							.getSubjectKeyIdentifier() : ASN1OctetString.getInstance(t, false));
		}
		for (X509Certificate c : pool) {
			if (SoftSignedData.matches(sid, c)) {
				return c;
			}
		}
		return null;
	}
}
