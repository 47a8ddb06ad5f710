/*
 * Stands in for the native library BelrerixJCrypto: a key pair object, behind a KeyPair handle,
 * its keys held by java.security (BouncyCastle for SM2).
 */
package jcrypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHPublicKeySpec;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

public final class SoftKeyPair {
	/** Curve names of the Device.ECC_CURVE_* values (index). */
	static final String[] CURVES = { null, "secp192r1", "secp224r1", "secp256r1", "secp384r1", "secp521r1",
			"wapip192v1", "sm2p256v1" };

	/** The key pair itself; the private half signs, decrypts and agrees keys. */
	public final java.security.KeyPair keys;
	/** KeyPair.RSA, DSA, DH or ECC (SM2 is ECC on Device.ECC_CURVE_SM2). */
	public final int algo;
	/** A Device.ECC_CURVE_* value for ECC, else 0. */
	public final int curve;
	/** KeyPair.ENCRYPT, SIGNATURE or KEYAGREEMENT. */
	public int type;
	/** The label, "" for none (temporary key pairs). */
	public String label = "";
	/** The device that made or imported it, null for none; it is kept there while device.holds it. */
	public SoftDevice device;
	/** The device handle it was last made, imported or found through: its password cache serves it. */
	public SoftDevice.Handle via;
	/** The objects of the Certificate handles bound to it, in order. */
	public final List<Object> certificates = new ArrayList<Object>();

	public SoftKeyPair(java.security.KeyPair keys, int algo, int curve) {
		this.keys = keys;
		this.algo = algo;
		this.curve = curve;
	}

	/** A key pair of these keys, its algorithm and curve read off the public key. */
	static SoftKeyPair of(java.security.KeyPair keys) throws PkiException {
		int algo = algoOf(keys.getPublic());
		if (algo == 0) {
			throw Handles.fail(Handles.ERR_UNSUPPORTED, "unsupported key algorithm " + keys.getPublic().getAlgorithm());
		}
		return new SoftKeyPair(keys, algo, algo == 4 ? curveOf(keys.getPublic()) : 0);
	}

	/**
	 * The private key to sign, decrypt or agree with; for a key pair kept on a device the user
	 * password must have been verified there (the password prompt object is asked if not).
	 */
	public PrivateKey privateKey() throws PkiException {
		return privateKey(true);
	}

	/** use false: only checks, as when opening a sign context; see SoftDevice.needLogin. */
	PrivateKey privateKey(boolean use) throws PkiException {
		SoftDevice dev = device;
		if (dev != null && dev.holds(this)) {
			PkiException e = dev.needLogin(via, use);
			if (e != null) {
				throw e;
			}
		}
		return keys.getPrivate();
	}

	/** KeyPair.RSA, DSA, DH or ECC of a key, 0 for another. */
	public static int algoOf(Key key) {
		return key instanceof RSAKey ? 1 : key instanceof DSAKey ? 2 : key instanceof DHKey ? 3
				: key instanceof ECKey ? 4 : 0;
	}

	/** The Device.ECC_CURVE_* value of an EC key, 0 for another curve or key. */
	public static int curveOf(Key key) {
		if (!(key instanceof ECKey)) {
			return 0;
		}
		ECParameterSpec spec = EC5Util.convertSpec(((ECKey) key).getParams());
		for (int i = 1; i < CURVES.length; i++) {
			X9ECParameters x9 = ECNamedCurveTable.getByName(CURVES[i]);
			if (x9.getCurve().equals(spec.getCurve()) && x9.getG().equals(spec.getG())) {
				return i;
			}
		}
		return 0;
	}

	/** The key length in bits: the modulus, the prime or the field size. */
	public static int bits(Key key) {
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		} else if (key instanceof DSAKey) {
			return ((DSAKey) key).getParams().getP().bitLength();
		} else if (key instanceof DHKey) {
			return ((DHKey) key).getParams().getP().bitLength();
		} else if (key instanceof ECKey) {
			return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
		}
		return 0;
	}

	/** The key pair of a private key, its public key worked out from it. */
	static java.security.KeyPair withPublic(PrivateKey priv) throws GeneralSecurityException {
		java.security.PublicKey pub;
		if (priv instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) priv;
			pub = KeyFactory.getInstance("RSA", Algorithms.BC).generatePublic(
					new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
		} else if (priv instanceof org.bouncycastle.jce.interfaces.ECPrivateKey) {
			org.bouncycastle.jce.interfaces.ECPrivateKey k = (org.bouncycastle.jce.interfaces.ECPrivateKey) priv;
			ECParameterSpec spec = k.getParameters();
			pub = KeyFactory.getInstance("EC", Algorithms.BC).generatePublic(
					new ECPublicKeySpec(spec.getG().multiply(k.getD()).normalize(), spec));
		} else if (priv instanceof DSAPrivateKey) {
			DSAPrivateKey k = (DSAPrivateKey) priv;
			BigInteger p = k.getParams().getP();
			BigInteger g = k.getParams().getG();
			pub = KeyFactory.getInstance("DSA", Algorithms.BC).generatePublic(
					new DSAPublicKeySpec(g.modPow(k.getX(), p), p, k.getParams().getQ(), g));
		} else if (priv instanceof DHPrivateKey) {
			DHPrivateKey k = (DHPrivateKey) priv;
			BigInteger p = k.getParams().getP();
			BigInteger g = k.getParams().getG();
			pub = KeyFactory.getInstance("DH", Algorithms.BC).generatePublic(
					new DHPublicKeySpec(g.modPow(k.getX(), p), p, g));
		} else {
			throw new GeneralSecurityException("unsupported private key " + priv.getAlgorithm());
		}
		return new java.security.KeyPair(pub, priv);
	}
}
