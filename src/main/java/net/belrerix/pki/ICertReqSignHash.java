package net.belrerix.pki;

/**
 * Signs the hash of a certificate request with one key pair (KeyPair is one), and gives the SM2
 * Z value of its public key that SM2 signatures hash first.
 */
public interface ICertReqSignHash {
	/**
	 * @param algo signature algorithm, one of the Signature constants
	 * @param param algorithm parameter (an RSAPSSParam for Signature.RSA_PSS), else null
	 * @param hashValue the hash value to sign
	 * @return the signature value
	 */
	byte[] sign(int algo, Object param, byte[] hashValue) throws PkiException;

	/**
	 * The SM2 Z value is a hash, so hashAlgo must be the hash of the signature it goes into.
	 */
	byte[] ComputeSM2Z(int hashAlgo) throws PkiException;
}
