package net.belrerix.pki;

/**
 * Signs a hash that is already computed, with the private key of the given certificate. The
 * native side calls it when it signs through a callback (SignedData.setSignHashObject), and so
 * does Signature when built on one.
 */
public interface ISignHash {
	/**
	 * @param cert the signer's certificate
	 * @param algo signature algorithm, one of the Signature constants
	 * @param param algorithm parameter (an RSAPSSParam for Signature.RSA_PSS), else null
	 * @param hash the hash value to sign
	 * @return the signature value
	 */
	byte[] sign(Certificate cert, int algo, Object param, byte[] hash) throws PkiException;
}
