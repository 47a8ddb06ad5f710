/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.CertStore,
 * certificate stores kept in memory for the life of the process: the named stores of the current
 * user and the local machine ("my" and "device" show the certificates bound to key pairs on the
 * devices), memory stores, PKCS #12 (PFX) files, whose key pairs go into the software device
 * (SoftDevice) bound to their certificates, and PKCS #7 certificate bundles (P7C), read and
 * written with BouncyCastle.
 */
package jcrypto;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

public final class CertStoreNatives {
	/** CertStore's store types: CURRENT_USER, LOCAL_MACHINE, and 2 for a memory store. */
	private static final int CURRENT_USER = 0, LOCAL_MACHINE = 1, MEMORY = 2;
	private static final List<String> NAMES = Arrays.asList("my", "others", "ca", "root", "device");
	/** The named stores ("type/name"), made when first opened; "my" and "device" are device views. */
	private static final Map<String, Store> NAMED = new HashMap<String, Store>();

	private CertStoreNatives() {
	}

	/**
	 * A store: its certificates, or (device) a view of the user certificates, those bound to key
	 * pairs on the devices.
	 */
	static final class Store {
		final boolean device;
		private final List<X509Certificate> certs = new ArrayList<X509Certificate>();

		Store(boolean device) {
			this.device = device;
		}

		List<X509Certificate> certificates() {
			if (device) {
				return CertificateNatives.userCerts();
			}
			synchronized (certs) {
				return new ArrayList<X509Certificate>(certs);
			}
		}

		/** Adds a certificate unless an equal one is there already. */
		void add(X509Certificate cert) {
			synchronized (certs) {
				if (!certs.contains(cert)) {
					certs.add(cert);
				}
			}
		}
	}

	private static Store store(long hStore) throws PkiException {
		return Handles.get(hStore, Store.class);
	}

	/**
	 * A store of the current user or the local machine by name (my, others, ca, root, device),
	 * or a new memory store (type 2, name ""); 0 for another.
	 */
	public static long openStore(int store, byte[] name) {
		String s = SoftDevice.utf8(name);
		if (store == MEMORY && s.length() == 0) {
			return Handles.put(new Store(false));
		}
		if ((store != CURRENT_USER && store != LOCAL_MACHINE) || !NAMES.contains(s)) {
			Handles.fail(Handles.ERR_NOT_FOUND, "no certificate store " + store + "/" + s);
			return 0;
		}
		synchronized (NAMED) {
			String key = store + "/" + s;
			Store st = NAMED.get(key);
			if (st == null) {
				st = new Store(s.equals("my") || s.equals("device"));
				NAMED.put(key, st);
			}
			return Handles.put(st);
		}
	}

	public static void closeStore(long hStore) {
		Handles.free(hStore, Store.class);
	}

	public static int getStoreCertCount(long hStore) {
		Store st = Handles.find(hStore, Store.class);
		if (st == null) {
			Handles.setLastError(Handles.ERR_BAD_HANDLE);
			return 0;
		}
		return st.certificates().size();
	}

	/** A new Certificate handle of the certificate at num, 0 past the end. */
	public static long getStoreCert(long hStore, int num) {
		Store st = Handles.find(hStore, Store.class);
		List<X509Certificate> certs = st == null ? Collections.<X509Certificate> emptyList() : st.certificates();
		if (num < 0 || num >= certs.size()) {
			Handles.fail(st == null ? Handles.ERR_BAD_HANDLE : Handles.ERR_NOT_FOUND, "no certificate " + num);
			return 0;
		}
		return CertificateNatives.handleOf(certs.get(num));
	}

	/** The key pair on one of the devices with the certificate's public key, else null. */
	private static SoftKeyPair holder(List<SoftDevice> devices, X509Certificate cert) throws PkiException {
		byte[] spki = DeviceNatives.publicKeyOf(cert);
		for (SoftDevice dev : devices) {
			for (SoftKeyPair kp : dev.keyPairs()) {
				if (Arrays.equals(kp.keys.getPublic().getEncoded(), spki)) {
					return kp;
				}
			}
		}
		return null;
	}

	/** Checks that the user password of a device is verified. */
	private static void login(SoftDevice dev) throws PkiException {
		PkiException e = dev.needLogin(new SoftDevice.Handle(dev, 0));
		if (e != null) {
			throw e;
		}
	}

	/** Adds a certificate; to the device store: binds it to the key pair of its public key. */
	public static void addStoreCert(long hStore, long hCert) throws PkiException {
		Store st = store(hStore);
		X509Certificate cert = CertificateNatives.cert(hCert);
		if (!st.device) {
			st.add(cert);
			return;
		}
		SoftKeyPair kp = holder(SoftDevice.devices(), cert);
		if (kp == null) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "no key pair on a device for the certificate");
		}
		login(kp.device);
		KeyPairNatives.addCertificate(kp, cert);
	}

	/** Deletes an equal certificate; from the device store: unbinds it from its key pair. */
	public static void deleteStoreCert(long hStore, long hCert) throws PkiException {
		Store st = store(hStore);
		X509Certificate cert = CertificateNatives.cert(hCert);
		boolean deleted = false;
		if (st.device) {
			SoftKeyPair kp = holder(SoftDevice.devices(), cert);
			if (kp != null) {
				login(kp.device);
				synchronized (kp.certificates) {
					deleted = kp.certificates.remove(cert);
				}
			}
		} else {
			synchronized (st.certs) {
				deleted = st.certs.remove(cert);
			}
		}
		if (!deleted) {
			throw Handles.fail(Handles.ERR_NOT_FOUND, "the certificate is not in the store");
		}
	}

	/**
	 * A memory store of the certificates of a PKCS #12 file; each private key goes into the
	 * software device (unless a key pair of its public key is there already), labelled with its
	 * alias, and is bound to its certificate. The user password of the software device must be
	 * verified. 0 for a wrong password or bad data.
	 */
	public static long loadPfx(byte[] data, byte[] pwd) {
		char[] password = pwd == null ? null : SoftDevice.utf8(pwd).toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", Algorithms.BC);
			try {
				ks.load(new ByteArrayInputStream(data), password);
			} catch (Exception e) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad PFX or wrong password: " + e.getMessage());
			}
			Store st = new Store(false);
			List<String> aliases = Collections.list(ks.aliases());
			for (String alias : aliases) {
				java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
				if (chain == null && ks.getCertificate(alias) != null) {
					chain = new java.security.cert.Certificate[] { ks.getCertificate(alias) };
				}
				for (int i = 0; chain != null && i < chain.length; i++) {
					st.add(CertificateNatives.parse(chain[i].getEncoded()));
				}
			}
			for (String alias : aliases) {
				if (ks.isKeyEntry(alias) && ks.getCertificate(alias) != null) {
					Key key = ks.getKey(alias, password == null ? new char[0] : password);
					importBound(alias, (PrivateKey) key, CertificateNatives.parse(ks.getCertificate(alias)
							.getEncoded()));
				}
			}
			return Handles.put(st);
		} catch (PkiException e) {
			return 0;
		} catch (Exception e) {
			Handles.fail(Handles.ERR_BAD_DATA, "bad PFX: " + e);
			return 0;
		}
	}

	/** Puts a private key into the software device and binds the certificate to it. */
	private static void importBound(String alias, PrivateKey key, X509Certificate cert) throws PkiException {
		SoftDevice dev = SoftDevice.SOFTWARE;
		login(dev);
		if (holder(Collections.singletonList(dev), cert) == null) {
			SoftKeyPair kp = SoftKeyPair.of(DeviceNatives.privateKeyBlob(key.getEncoded()));
			boolean[] ku = cert.getKeyUsage();
			kp.type = ku == null || ku[0] || ku[1] ? 2 : 1;
			kp.label = alias;
			dev.add(kp);
		}
		DeviceNatives.bind(dev, cert);
	}

	/** A memory store of the certificates of a PKCS #7 SignedData (DER), 0 for another. */
	public static long loadP7cStroe(byte[] data) {
		try {
			ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(data));
			if (!ci.getContentType().equals(CMSObjectIdentifiers.signedData)) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "not a PKCS #7 SignedData");
			}
			Store st = new Store(false);
			SignedData sd = SignedData.getInstance(ci.getContent());
			if (sd.getCertificates() != null) {
				for (ASN1Encodable cert : sd.getCertificates()) {
					st.add(CertificateNatives.parse(cert.toASN1Primitive().getEncoded("DER")));
				}
			}
			return Handles.put(st);
		} catch (PkiException e) {
			return 0;
		} catch (Exception e) {
			Handles.fail(Handles.ERR_BAD_DATA, "bad P7C: " + e);
			return 0;
		}
	}

	/** The store's certificates in a PKCS #7 SignedData without content or signers (DER). */
	public static byte[] exportP7c(long hStore) throws PkiException {
		List<X509Certificate> certs = store(hStore).certificates();
		ASN1Encodable[] items = new ASN1Encodable[certs.size()];
		try {
			for (int i = 0; i < items.length; i++) {
				items[i] = ASN1Primitive.fromByteArray(certs.get(i).getEncoded());
			}
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_FAIL, "bad certificate in the store");
		}
		SignedData sd = new SignedData(new DERSet(), new ContentInfo(CMSObjectIdentifiers.data, null), new DERSet(
				items), null, new DERSet());
		return CertReqNatives.der(new ContentInfo(CMSObjectIdentifiers.signedData, sd));
	}

	/** The certificates of a CertStore handle, for Util.setRootCert and setCACert. */
	static List<X509Certificate> certificates(long hStore) throws PkiException {
		return store(hStore).certificates();
	}
}
