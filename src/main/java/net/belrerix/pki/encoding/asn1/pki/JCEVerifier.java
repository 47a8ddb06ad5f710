package net.belrerix.pki.encoding.asn1.pki;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import net.belrerix.pki.PkiException;

/**
 * {@link Verifible} on java.security: RSA (PKCS#1 v1.5 and PSS), ECDSA and DSA with the hash the
 * signature OID names. SM2 and SM3 need a provider for them registered with java.security;
 * without one they are refused.
 */
public final class JCEVerifier implements Verifible {

	/**
	 * The OID is looked up first, so an unknown algorithm is refused before any provider is asked.
	 * RSASSA-PSS also gets its parameters set before the key and data go in.
	 */
	public boolean verify(PublicKey pubkey, AlgorithmIdentifier signAlgo, byte[] data, int offset, int length, byte[] signature)
			throws PkiException {
		String oid = signAlgo.getOid();
		String[] names = getSignatureNames(oid);
		Signature verifier;
		try {
			verifier = Signature.getInstance(names[0]);
			// The RSASSA-PSS OID names no hash. Hash, mask function and salt length come only from
			// the parameters, so without them there is nothing to verify with.
			if (oid.equals("1.2.840.113549.1.1.10")) {
				if (!signAlgo.hasParam()) {
					throw new PkiException("RSASSA-PSS without parameters");
				}
				AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
				// The parameters go in as DER, and the provider turns them into a
				// PSSParameterSpec.
				params.init(signAlgo.getParam().encode());
				verifier.setParameter(params.getParameterSpec(PSSParameterSpec.class));
			}
		} catch (NoSuchAlgorithmException e) {
			// This catch must stay ahead of the GeneralSecurityException one, since it is a
			// subclass; Java refuses the reverse order.
			throw new PkiException("no java.security provider for " + names[0], e);
		} catch (GeneralSecurityException e) {
			throw new PkiException("bad RSASSA-PSS parameters", e);
		} catch (java.io.IOException e) {
			throw new PkiException("bad RSASSA-PSS parameters", e);
		}
		try {
			// The key is rebuilt from its SubjectPublicKeyInfo DER, so every PublicKey kind,
			// UnknownPublicKey too, reaches the provider the same way.
			verifier.initVerify(toJCEKey(names[1], pubkey.toSubjectPublicKeyInfo().getASN1Object().encode()));
			verifier.update(data, offset, length);
			return verifier.verify(signature);
		} catch (InvalidKeyException e) {
			throw new PkiException("public key does not fit " + names[0], e);
		} catch (SignatureException e) {
			// A signature value that is not even well formed does not match.
			return false;
		}
	}

	/**
	 * Signature algorithm OID, its java.security name and the java.security name of its key.
	 */
	private static final String[][] SIGNATURES = {
		{"1.2.840.113549.1.1.2", "MD2withRSA", "RSA"},
		{"1.2.840.113549.1.1.4", "MD5withRSA", "RSA"},
		{"1.2.840.113549.1.1.5", "SHA1withRSA", "RSA"},
		{"1.2.840.113549.1.1.14", "SHA224withRSA", "RSA"},
		{"1.2.840.113549.1.1.11", "SHA256withRSA", "RSA"},
		{"1.2.840.113549.1.1.12", "SHA384withRSA", "RSA"},
		{"1.2.840.113549.1.1.13", "SHA512withRSA", "RSA"},
		{"1.2.840.113549.1.1.15", "SHA512/224withRSA", "RSA"},
		{"1.2.840.113549.1.1.16", "SHA512/256withRSA", "RSA"},
		{"2.16.840.1.101.3.4.3.13", "SHA3-224withRSA", "RSA"},
		{"2.16.840.1.101.3.4.3.14", "SHA3-256withRSA", "RSA"},
		{"2.16.840.1.101.3.4.3.15", "SHA3-384withRSA", "RSA"},
		{"2.16.840.1.101.3.4.3.16", "SHA3-512withRSA", "RSA"},
		{"1.2.840.113549.1.1.10", "RSASSA-PSS", "RSA"},
		{"1.2.156.10197.1.504", "SM3withRSA", "RSA"},
		{"1.2.840.10045.4.1", "SHA1withECDSA", "EC"},
		{"1.2.840.10045.4.3.1", "SHA224withECDSA", "EC"},
		{"1.2.840.10045.4.3.2", "SHA256withECDSA", "EC"},
		{"1.2.840.10045.4.3.3", "SHA384withECDSA", "EC"},
		{"1.2.840.10045.4.3.4", "SHA512withECDSA", "EC"},
		{"2.16.840.1.101.3.4.3.9", "SHA3-224withECDSA", "EC"},
		{"2.16.840.1.101.3.4.3.10", "SHA3-256withECDSA", "EC"},
		{"2.16.840.1.101.3.4.3.11", "SHA3-384withECDSA", "EC"},
		{"2.16.840.1.101.3.4.3.12", "SHA3-512withECDSA", "EC"},
		{"1.2.840.10040.4.3", "SHA1withDSA", "DSA"},
		{"2.16.840.1.101.3.4.3.1", "SHA224withDSA", "DSA"},
		{"2.16.840.1.101.3.4.3.2", "SHA256withDSA", "DSA"},
		{"1.2.156.10197.1.501", "SM3withSM2", "EC"},
		{"1.2.156.10197.1.301.1", "SM3withSM2", "EC"},
	};

	/**
	 * The java.security names of the signature algorithm and of its key algorithm.
	 */
	private static String[] getSignatureNames(String oid) throws PkiException {
		// The first matching row wins. SM3withSM2 is listed under two OIDs that give the same
		// names.
		for (int i = 0; i < SIGNATURES.length; i++) {
			if (SIGNATURES[i][0].equals(oid)) {
				return new String[] {SIGNATURES[i][1], SIGNATURES[i][2]};
			}
		}
		throw new PkiException("unsupported signature algorithm " + oid);
	}

	/**
	 * Tries each provider that has a key factory for the algorithm, since a curve (such as SM2's)
	 * may be known to one provider only.
	 */
	private static java.security.PublicKey toJCEKey(String keyAlgo, byte[] spki) throws PkiException {
		// getProviders gives null, not an empty array, when no provider has a key factory for the
		// algorithm.
		Provider[] providers = Security.getProviders("KeyFactory." + keyAlgo);
		if (providers != null) {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(spki);
			for (int i = 0; i < providers.length; i++) {
				try {
					return KeyFactory.getInstance(keyAlgo, providers[i]).generatePublic(spec);
				} catch (GeneralSecurityException e) {
					// A provider that cannot parse the key is passed over and its exception
					// dropped. Only when all fail does the message below come out.
					continue;
				}
			}
		}
		throw new PkiException("public key is no " + keyAlgo + " key any java.security provider takes");
	}
}
