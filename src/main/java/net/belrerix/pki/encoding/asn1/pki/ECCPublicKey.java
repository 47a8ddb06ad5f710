/*
 * Holds an elliptic-curve public key as a curve OID, affine coordinates x and y, and the matching
 * SubjectPublicKeyInfo. It is built either by parsing that structure or from the three values.
 * Both paths rely on getKeyBits to map the curve OID to a size in bits, which fixes each
 * coordinate's byte width. Both also use the uncompressed point layout: a 4 byte followed by x and
 * y at that width. toSubjectPublicKeyInfo returns the stored structure unchanged.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

/**
 * 实现ECC公钥的创建与导出。
 * <p>
 * 公钥以SubjectPublicKeyInfo表示，算法OID为id-ecPublicKey (1.2.840.10045.2.1)，
 * 其参数为曲线的OBJECT IDENTIFIER；subjectPublicKey中为非压缩格式的公钥点 04 || x || y。
 */
public final class ECCPublicKey extends PublicKey {
private BigInteger x;
private BigInteger y;
private SubjectPublicKeyInfo pubkey;
private String curve;

/**
 * 从一个SubjectPublicKeyInfo对象中解析ECC公钥。
 * @param pubkey ECC公钥。
 * @throws PkiException pubkey中算法标识符或者公钥数据有错误。
 */
public ECCPublicKey(SubjectPublicKeyInfo pubkey)throws PkiException {
	AlgorithmIdentifier algo = pubkey.getAlgorithm();
	String oid = algo.getOid();
	// Only the id-ecPublicKey algorithm is accepted, and its parameter must convert to an OID
	// naming the curve.
	if (!oid.equals("1.2.840.10045.2.1"))
		throw new PkiException("unsuuported ecc pubkey algo oid " + oid);
	if (!algo.hasParam())
		throw new PkiException("ecc pubkey algo has not param");
	ObjectIdentifier curveOid = (ObjectIdentifier)algo.getParam().to(ObjectIdentifierType.getInstance());
	if (null == curveOid)
		throw new PkiException("ecc pubkey algo param not oid");
	this.curve = curveOid.getString();
	int bitslen = getKeyBits(this.curve);
	if (bitslen < 0)
		throw new PkiException("unknown curve " + curveOid.getString());
	// Rounds bits up to whole bytes. A 521-bit curve gives (521+7)/8 = 66, so the point must be 1
	// + 2*66 = 133 bytes long.
	int len = (bitslen + 7) / 8;
	BitString bs = pubkey.getSubjectPublicKey();
	if (bs.getUnusedBits() != 0)
		throw new PkiException("ecc pubkey unusedbits(" + bs.getUnusedBits() + ") is not zero");
	byte[] val = bs.getValue();
	if (len * 2 + 1 != val.length)
		throw new PkiException("unkown ecc pubkey");
	if (val[0] != 4)
		throw new PkiException("unkown ecc pubkey");
	// 未检查该点是否在曲线上
	byte[] t = new byte[len];
	System.arraycopy(val, 1, t, 0, len);
	// Signum 1 reads the fixed-width bytes as unsigned, so a set top bit never makes a coordinate
	// negative; only an all-zero coordinate fails the checks below.
	this.x = new BigInteger(1, t);
	t = new byte[len];
	System.arraycopy(val, 1 + len, t, 0, len);
	this.y = new BigInteger(1, t);
	if (this.x.signum() <= 0)
		throw new PkiException("x is not positive");
	if (this.y.signum() <= 0)
		throw new PkiException("y is not positive");
	// The parsed structure is kept as given, so toSubjectPublicKeyInfo returns the same object
	// that was passed in.
	this.pubkey = pubkey;
}

/**
 * 从x，y生成ECC公钥。
 * @param curve 算法标识符中的曲线参数。
 * @param x 公钥数据的x值。
 * @param y 公钥数据的y值。
 * @throws PkiException 曲线未知或x、y值不合法。
 */
public ECCPublicKey(String curve, BigInteger x, BigInteger y)throws PkiException {
	// The algorithm identifier is built before x, y and the curve are validated.
	AlgorithmIdentifier algo = AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(curve);
	this.x = x;
	this.y = y;
	this.curve = curve;
	if (x.signum() <= 0)
		throw new PkiException("x is not positive");
	if (y.signum() <= 0)
		throw new PkiException("y is not positive");
	int bitslen = getKeyBits(curve);
	if (bitslen < 0)
		throw new PkiException("unknown curve " + curve);
	int len = (bitslen + 7) / 8;
	byte[] val = new byte[len * 2 + 1];
	val[0] = 4;
	// toByteArray gives two's complement, so a value with its top bit set gains a leading zero
	// byte. That is why one extra byte is allowed, but only when it is zero.
	byte[] xx = x.toByteArray();
	byte[] yy = y.toByteArray();
	if (xx.length > len + 1)
		throw new PkiException("x too big");
	if (yy.length > len + 1)
		throw new PkiException("y too big");
	int xoff = 0;
	int yoff = 0;
	if (xx.length == len + 1) {
		if (xx[0] != 0)
			throw new PkiException("x too big");
		xoff = 1;
	}
	if (yy.length == len + 1) {
		if (yy[0] != 0)
			throw new PkiException("y too big");
		yoff = 1;
	}
	// Right-aligns each coordinate in its len-byte slot, leaving leading zeros. Example for a
	// 256-bit curve (len 32): a 33-byte x with xoff 1 is copied to index 1+32-33+1 = 1, while a
	// 31-byte x goes to index 2 and val[1] stays zero.
	System.arraycopy(xx, xoff, val, 1 + len - xx.length + xoff, xx.length - xoff);
	System.arraycopy(yy, yoff, val, 1 + len * 2 - yy.length + yoff, yy.length - yoff);
	this.pubkey = new SubjectPublicKeyInfo(algo, new BitString(0, val));
}
/**
 * Maps a curve OID to its size in bits. Any OID not listed returns -1, which both constructors
 * turn into PkiException. Several OIDs share a size, so the size alone does not identify the
 * curve.
 */
private int getKeyBits(String curve) {
    if (curve.equals("1.2.156.10197.1.301")) {//sm2
		return 256;
    }
    else if (curve.equals("1.2.840.10045.3.1.1")) {//p192
		return 192;
    }
    else if (curve.equals("1.3.132.0.33")) {//p224
		return 224;
    }
    else if (curve.equals("1.2.840.10045.3.1.7")) {//p256
		return 256;
    }
    else if (curve.equals("1.3.132.0.34")) {//p384
		return 384;
    }
    else if (curve.equals("1.3.132.0.35")) {//p521
		return 521;
    }
    else if (curve.equals("1.3.132.0.1")) {//k1_163
		return 163;
    }
    else if (curve.equals("1.3.132.0.15")) {//r2_163
		return 163;
    }
    else if (curve.equals("1.3.132.0.26")) {//k1_233
		return 233;
    }
    else if (curve.equals("1.3.132.0.27")) {//r1_233
		return 233;
    }
    else if (curve.equals("1.3.132.0.16")) {//k1_283
		return 283;
    }
    else if (curve.equals("1.3.132.0.17")) {//r1_283
		return 283;
    }
    else if (curve.equals("1.3.132.0.36")) {//k1_409
		return 409;
    }
    else if (curve.equals("1.3.132.0.37")) {//r1_409
		return 409;
    }
    else if (curve.equals("1.3.132.0.38")) {//k1_571
		return 571;
    }
    else if (curve.equals("1.3.132.0.39")) {//r1_571
		return 571;
    }
    else if (curve.equals("1.3.132.0.6")) {//r1_112
		return 112;
    }
    else if (curve.equals("1.3.132.0.7")) {//r2_112
		return 112;
    }
    else if (curve.equals("1.3.132.0.28")) {//r1_128
		return 128;
    }
    else if (curve.equals("1.3.132.0.29")) {//r2_128
		return 128;
    }
    else if (curve.equals("1.3.132.0.9")) {//k1_160
		return 160;
    }
    else if (curve.equals("1.3.132.0.8")) {//r1_160
		return 160;
    }
    else if (curve.equals("1.3.132.0.30")) {//r2_160
		return 160;
    }
    else if (curve.equals("1.3.132.0.31")) {//k1_192
		return 192;
    }
    else if (curve.equals("1.3.132.0.32")) {//k1_224
		return 224;
    }
    else if (curve.equals("1.3.132.0.10")) {//k1_256
		return 256;
    }
    else if (curve.equals("1.3.132.0.4")) {//r1_113
		return 113;
    }
    else if (curve.equals("1.3.132.0.5")) {//r2_113
		return 113;
    }
    else if (curve.equals("1.3.132.0.22")) {//r1_131
		return 131;
    }
    else if (curve.equals("1.3.132.0.23")) {//r2_131
		return 131;
    }
    else if (curve.equals("1.3.132.0.2")) {//r1_163
		return 163;
    }
    else if (curve.equals("1.3.132.0.24")) {//r1_193
		return 193;
    }
    else if (curve.equals("1.3.132.0.25")) {//r2_193
		return 193;
    }
    else if (curve.equals("1.3.132.0.3")) {//k1_239
		return 239;
    }
    return -1;
}
@Override
public SubjectPublicKeyInfo toSubjectPublicKeyInfo()throws PkiException {
	return this.pubkey;
}

public BigInteger getX() {
	return this.x;
}
public BigInteger getY() {
	return this.y;
}
public String getCurve() {
	return this.curve;
}
}
