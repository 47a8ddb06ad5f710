/*
 * Parses an X.509 CRL from DER, bare Base64 or PEM, keeps both the decoded ASN.1 tree and the
 * exact input bytes, and reads fields out of the tree by dotted path. Its main job is deciding a
 * certificate's revocation status. getCertStatus validates this CRL and an optional delta CRL,
 * then picks one of three paths: whether the certificate has CRL distribution points, and whether
 * the CRL has an issuing distribution point. Each path ends in a serial-number lookup that the
 * delta CRL may override. The lookup leaves its findings in instance fields (revocation info,
 * matched entry, covered reasons mask), which each call overwrites. The getters at the end report
 * them only after getCertStatus has run on the same object.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class X509CRL {

	/**
	 * Looked up once for the class under the name "CRL"; it both validates a supplied Sequence and
	 * drives DER decoding in initDer.
	 */
	private static final ASN1Type type = ASN1TypeManager.getInstance().get("CRL");
	/**
	 * Decoded tree that every getter queries with paths such as "tbsCertList.issuer".
	 */
	private ASN1Data crl;
	/**
	 * Exact bytes the CRL was built from, returned by derEncode and wrapped by pemEncode.
	 */
	private byte[] encode;
	/**
	 * Raw value of tbsCertList.version; an absent version field also reads as V1.
	 */
	public static final int V1 = 0;
	public static final int V2 = 1;

	public static final int UNREVOKED = 0;
	public static final int REVOKED = 1;
	public static final int UNDETERMINED = 2;

	public static final int UNSPECIFIED = 0;
	public static final int KEY_COMPROMISE = 1;
	public static final int CA_COMPROMISE = 2;
	public static final int AFFILIATION_CHANGED = 3;
	public static final int SUPPERSEDED = 4;
	public static final int CESSATION_OF_OPERATION = 5;
	public static final int CERTIFICATE_HOLD = 6;
	/**
	 * Values follow the CRL entry reason code enumeration; there is no constant for 7.
	 */
	public static final int REMOVE_FROM_CRL = 8;
	public static final int PRIVILEGE_WITHDRAWN = 9;
	public static final int AA_COMPROMISE = 10;

	/**
	 * Results of the last getCertStatus call, null or 0 until then.
	 */
	private RevokeInfo revokeInfo=null;
	private CRLEntry crlEntry=null;
	private int reasonsMask=0;
	
	public X509CRL(Sequence crl) throws PkiException {
		// The Sequence is kept as given once it matches the CRL type, and its encoding is
		// recomputed rather than copied from any input bytes.
		if (!type.match(crl)) {
			throw new PkiException("bad crl");
		}
		this.crl = new ASN1Data("CRL", crl);
		this.encode = crl.encode();
	}

	public X509CRL(byte[] encode) throws PkiException {
		init(encode, 0, encode.length);
	}

	public X509CRL(byte[] data, int offset, int length) throws PkiException {
		init(data, offset, length);
	}

	public X509CRL(String encode) throws PkiException {
		init(encode);
	}

	public static X509CRL decode(byte[] data) throws PkiException {
		return new X509CRL(data);
	}

	private void init(byte[] data, int offset, int length) throws PkiException {
		// A zero length is rejected here, so data[offset] below always exists.
		if (data == null || offset < 0 || length <= 0) {
			throw new PkiException("bad input param");
		}
		if (offset + length > data.length) {
			throw new PkiException("bad input param");
		}
		// The first byte picks the format: 0x30 (a DER SEQUENCE tag) is raw DER, 'M' is bare
		// Base64, '-' is a PEM block; anything else fails.
		if (data[offset] == 0x30) {
			initDer(data, offset, length);
		} else {
			if (data[offset] == 'M') {
				String str = null;
				try {
					str = new String(data, offset, length, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new PkiException("bad cert encode");
				}
				byte[] buf = Base64.decode(true, str);
				initDer(buf, 0, buf.length);
			} else {
				if (data[offset] == '-') {
					String str = null;
					try {
						str = new String(data, offset, length, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new PkiException("bad cert encode");
					}
					byte[] buf = null;
					// PEM labelled "X509 CRL" is tried first; on failure the "CRL" label is tried,
					// and if that also fails its exception propagates.
					try {
						buf = Base64.pemDecode("X509 CRL", str);
					} catch (PkiException e) {
						buf = Base64.pemDecode("CRL", str);
					}
					initDer(buf, 0, buf.length);
				} else {
					throw new PkiException("bad cert encode");
				}
			}
		}
	}

	private void init(String data) throws PkiException {
		// The String form accepts the same Base64 and PEM inputs as the byte form, but not DER.
		if (data == null || data.length() == 0) {
			throw new PkiException("bad input param");
		}
		char c = data.charAt(0);
		if (c == 'M') {
			byte[] buf = Base64.decode(true, data);
			initDer(buf, 0, buf.length);
		} else {
			if (c == '-') {
				byte[] buf = null;
				try {
					buf = Base64.pemDecode("X509 CRL", data);
				} catch (PkiException e) {
					buf = Base64.pemDecode("CRL", data);
				}
				initDer(buf, 0, buf.length);
			} else {
				throw new PkiException("bad cert encode");
			}
		}
	}

	private void initDer(byte[] data, int offset, int length) throws PkiException {
		ASN1Object obj = ASN1Object.decode(data, offset, length, type);
		if (obj == null) {
			throw new PkiException("bad cert der encode");
		}
		this.crl = new ASN1Data("CRL", obj);
		// Only the decoded slice is copied, so later changes to the caller's array do not reach
		// this.encode.
		this.encode = new byte[length];
		System.arraycopy(data, offset, this.encode, 0, length);
	}

	public byte[] derEncode() {
		return this.encode;
	}

	public String pemEncode() {
		return Base64.pemEncode("X509 CRL", this.encode);
	}

	/**
	 * An absent version field means V1 (0); a present one is returned as stored, e.g. 1 for V2.
	 */
	public int getVersion() throws PkiException {
		ASN1Object obj = this.crl.getValue("tbsCertList.version");
		if (obj == null) {
			return V1;
		}
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
	}

	public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object iobj = this.crl.getValue("tbsCertList.signature");
		if (iobj == null) {
			throw new PkiException("get inner signature algorithm fail");
		}
		ASN1Object oobj = this.crl.getValue("signatureAlgorithm");
		if (oobj == null) {
			throw new PkiException("get outter signature algorithm fail");
		}
		// The algorithm inside tbsCertList and the outer one must be equal objects; any difference
		// throws instead of picking one.
		if (!iobj.equals(oobj)) {
			throw new PkiException("inner and outter signature algorithm differ");
		}
		return new AlgorithmIdentifier((Sequence) iobj);
	}

	public AlgorithmIdentifier getInnerSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object iobj = this.crl.getValue("tbsCertList.signature");
		if (iobj == null) {
			throw new PkiException("get inner signature algorithm fail");
		}
		return new AlgorithmIdentifier((Sequence) iobj);
	}

	public AlgorithmIdentifier getOutterSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object oobj = this.crl.getValue("signatureAlgorithm");
		if (oobj == null) {
			throw new PkiException("get outter signature algorithm fail");
		}
		return new AlgorithmIdentifier((Sequence) oobj);
	}

	public X500Name getIssuer() throws PkiException {
		ASN1Object name = this.crl.getValue("tbsCertList.issuer");
		if (name == null) {
			throw new PkiException("get issuer fail");
		}
		return new X500Name((SequenceOf) name);
	}

	public Date getThisUpdate() throws PkiException {
		ASN1Object time = this.crl.getValue("tbsCertList.thisUpdate");
		if (time == null) {
			throw new PkiException("get thisUpdate fail");
		}
		return new Time(time).getTime();
	}

	public Date getNextUpdate() throws PkiException {
		ASN1Object time = this.crl.getValue("tbsCertList.nextUpdate");
		if (time == null) {
			return null;
		}
		return new Time(time).getTime();
	}

	public CRLEntries getCRLEntries() throws PkiException {
		ASN1Object entries = this.crl.getValue("tbsCertList.revokedCertificates");
		if (entries == null) {
			return null;
		}
		return new CRLEntries((SequenceOf) entries);
	}

	public Extensions getExtensions() throws PkiException {
		ASN1Object exts = this.crl.getValue("tbsCertList.crlExtensions.value");
		if (exts == null) {
			return null;
		}
		return new Extensions((SequenceOf) exts);
	}

	public byte[] getTbs() throws PkiException {
		// Re-encodes the parsed tbsCertList; this is the byte range the signature is checked over.
		ASN1Object tbs = this.crl.getValue("tbsCertList");
		if (tbs == null) {
			throw new PkiException("get tbsCertList fail");
		}
		return tbs.encode();
	}

	public byte[] getSignature() throws PkiException {
		ASN1Object signature = this.crl.getValue("signature");
		if (signature == null) {
			throw new PkiException("get signature fail");
		}
		BitString bs = (BitString) signature;
		// Only whole-byte signatures are accepted; any nonzero unused-bit count throws.
		if (bs.getUnusedBits() != 0) {
			throw new PkiException("signature's unusedBits is not zeor " + bs.getUnusedBits());
		}
		return bs.getValue();
	}

	public boolean verifySignature(Verifible verifier, PublicKey pubkey) throws PkiException {
		byte[] tbs = getTbs();
		byte[] signature = getSignature();
		// Uses the algorithm from getSignatureAlgorithmIdentifier, so a CRL whose inner and outer
		// algorithms differ throws instead of returning false.
		return verifier.verify(pubkey, getSignatureAlgorithmIdentifier(), tbs, 0, tbs.length, signature);
	}

	public Sequence getASN1Object() {
		return (Sequence) crl.getValue();
	}

	public static SequenceType getASN1Type() {
		return (SequenceType) type;
	}

	public boolean isDeltaCRL() throws PkiException {
		Extensions exts = getExtensions();
		if(exts==null){
			return false;
		}
		Extension ext = exts.get("2.5.29.20");
		if(ext==null){
			return false;
		}
		ext = exts.get("2.5.29.27");
		if(ext!=null){
			return true;
		}
		return false;
	}

	/**
	 * Base means a CRL number is present and no delta indicator.
	 */
	public boolean isBaseCRL() throws PkiException {
		Extensions exts = getExtensions();
		if(exts==null){
			return false;
		}
		Extension ext = exts.get("2.5.29.20");
		if(ext==null){
			return false;
		}
		ext = exts.get("2.5.29.27");
		if(ext!=null){
			return false;
		}
		return true;
	}

	/**
	 * Called on the delta CRL with the candidate base. Any PkiException while reading either CRL
	 * makes the answer false rather than propagating.
	 */
	public boolean matchBaseCRL(X509CRL baseCrl) {
		try {
			if(!isDeltaCRL()){
				return false;
			}
			if(!baseCrl.isBaseCRL()){
				return false;
			}
			byte[] b1 = getIssuer().getASN1Object().encode();
			byte[] b2 = baseCrl.getIssuer().getASN1Object().encode();
			if(!Arrays.equals(b1,b2)){
				return false;
			}
			// Both are non-null here, because isDeltaCRL and isBaseCRL returned true only when
			// extensions existed.
			Extensions exts1 = getExtensions();
			Extensions exts2 = baseCrl.getExtensions();
			
			// The issuing distribution point must be absent from both CRLs, or present in both
			// with byte-equal values.
			Extension ext1 = exts1.get("2.5.29.28");
			Extension ext2 = exts2.get("2.5.29.28");
			if(ext1==null){
				if(ext2!=null){
					return false;
				}
			}else{
				if(ext2==null){
					return false;
				}
				byte[] buf1 = ext1.getExtensionValue();
				byte[] buf2 = ext2.getExtensionValue();
				if(!Arrays.equals(buf1,buf2)){
					return false;
				}
			}

			ext1 = exts1.get("2.5.29.20");
			ext2 = exts2.get("2.5.29.20");
			IntegerExtension iext = (IntegerExtension)ext1.getExtensionObject();
			IntegerExtension baseext = (IntegerExtension)ext2.getExtensionObject();
			
			BigInteger bi = iext.getValue();
			BigInteger baseCrlNumber = baseext.getValue();
			// The delta's own CRL number must exceed the base's. The delta indicator, which names
			// the base number it builds on, must not exceed it. Example: base number 10, delta
			// number 12, indicator 9 passes; indicator 11 fails at the second test.
			if(bi.compareTo(baseCrlNumber)<=0){
				return false;
			}
			
			ext1 = exts1.get("2.5.29.27");
			iext = (IntegerExtension)ext1.getExtensionObject();
			bi = iext.getValue();
			if(bi.compareTo(baseCrlNumber)>0){
				return false;
			}
			
			ext1 = exts1.get("2.5.29.35");
			if(ext1==null){
				return false;
			}
			ext2 = exts2.get("2.5.29.35");
			if(ext2==null){
				return false;
			}
			
			return Arrays.equals(ext1.getExtensionValue(),ext2.getExtensionValue());
		
		} catch (PkiException e) {
			return false;
		}
	}

	public int getCertStatus(X509Certificate cert,X509CRL deltaCrl) throws PkiException {
		// Only a full or base CRL may be queried; a delta is accepted only as the second argument.
		if(isDeltaCRL()){
			throw new PkiException("crl is delta CRL");
		}
		checkCRL();
		// Clears the previous call's results on both CRLs before the lookup writes new ones.
		revokeInfo = null;
		crlEntry = null;
		if(deltaCrl!=null){
			// Checks the pairing from the delta's side, which needs this CRL to be a base CRL; a
			// plain CRL with no CRL number is rejected here.
			if(!deltaCrl.matchBaseCRL(this)){
				throw new PkiException("delta CRL mismatch");
			}
			deltaCrl.checkCRL();
			deltaCrl.revokeInfo = null;
			deltaCrl.crlEntry = null;
		}
		boolean hasIDP = hasIDPExtension();
		boolean hasCRLDP = hasCRLDPExtension(cert);
		// The certificate's distribution points take priority; the CRL's issuing distribution
		// point alone is used only when the certificate has none.
		if(hasCRLDP){
			return getCertStatusHasCRLDP(cert,deltaCrl);
		}
		if(hasIDP){
			return getCertStatusHasIDPNoCRLDP(cert,deltaCrl);
		}else{
			return getCertStatusNoIDPNoCRLDP(cert,deltaCrl);
		}
	}

	public int getCertStatus(X509Certificate cert) throws PkiException {
		return getCertStatus(cert,null);
	}
	private int getCertStatusNoIDPNoCRLDP(X509Certificate cert,X509CRL deltaCrl) throws PkiException {
		// Without either extension the CRL must come from the certificate's issuer, compared as
		// exact DER bytes of the names.
		byte[] b1 = getIssuer().getASN1Object().encode();
		byte[] b2 = cert.getIssuer().getASN1Object().encode();
		if(!Arrays.equals(b1, b2)){
			throw new PkiException("crl issuer mismatch");
		}
		return getCertStatusFromDeltaCRL(cert,deltaCrl);
	}
	
	private int getCertStatusHasIDPNoCRLDP(X509Certificate cert,X509CRL deltaCrl) throws PkiException {
		boolean isamatch = false;
		Extensions exts = getExtensions();
		// Non-null, since this path is taken only when hasIDPExtension found it.
		Extension ext = exts.get("2.5.29.28");
		IssuingDistributionPointExtension idpext = (IssuingDistributionPointExtension)ext.getExtensionObject();
		if(idpext.isOnlyContainsCACerts()){
			if(!isCA(cert)){
				throw new PkiException("crl mismatch,no ca cert");
			}
		}
		if(idpext.isOnlyContainsUserCerts()){
			if(isCA(cert)){
				throw new PkiException("crl mismatch,no user cert");
			}
		}
		DistributionPointName dpname = idpext.getDistributionPoint();
		if(dpname==null){
			byte[] b1 = getIssuer().getASN1Object().encode();
			byte[] b2 = cert.getIssuer().getASN1Object().encode();
			if(!Arrays.equals(b1, b2)){
				throw new PkiException("crl issuer mismatch");
			}
		}else{
			// Type 0 is a full name: the certificate issuer, as a directory name, must appear
			// among the full names. Type 1 is relative: appended to the CRL issuer, it must equal
			// the certificate issuer.
			if(dpname.getType()==0){
				isamatch = matchDPName(GeneralName.NewDirectoryName(cert.getIssuer()),dpname.getFullName());
				if(!isamatch){
					throw new PkiException("crl dpname mismatch");
				}
			}else if(dpname.getType()==1){
				GeneralName gn = newFullName(getIssuer(),dpname.getNameRelativeToCRLIssuer());
				byte[] b1 = gn.getDirectoryName().getASN1Object().encode();
				byte[] b2 = cert.getIssuer().getASN1Object().encode();
				if(!Arrays.equals(b1, b2)){
					throw new PkiException("crl dpname mismatch");
				}
			}else{
				throw new PkiException("crl dpname mismatch");
			}
		}
		
		
		// An IDP without onlySomeReasons gives the full mask, so only an IDP limited to some
		// reasons can turn UNREVOKED into UNDETERMINED.
		reasonsMask = getReasonsMask(idpext.getOnlySomeReasons());
		
		int status = getCertStatusFromDeltaCRL(cert,deltaCrl);
		
		if(status!=X509CRL.UNREVOKED){
			return status;
		}else if(isAllReasonsMask(reasonsMask)){
			return status;
		}else{
			return X509CRL.UNDETERMINED;
		}
	}

	private int getCertStatusHasCRLDP(X509Certificate cert,X509CRL deltaCrl) throws PkiException {
		byte[] b1 = getIssuer().getASN1Object().encode();
		byte[] b2 = cert.getIssuer().getASN1Object().encode();
		if(!Arrays.equals(b1, b2)){
			throw new PkiException("crl issuer mismatch");
		}
		Extensions certExts = cert.getExtensions();
		Extension certExt = certExts.get("2.5.29.31");
		CRLDistributionPointsExtension crlDps = (CRLDistributionPointsExtension)certExt.getExtensionObject();
		Extensions crlExts = this.getExtensions();
		int count = crlDps.size();
		
		DistributionPoint dp;
		int i;
		int reasons_mask = 0;
		int cert_status = 0;
		int new_reasons_mask=0;
		int interim_reasons_mask = 0;
		// An empty distribution point list throws before the loop.
		if(count<=0){
			throw new PkiException("bad crldp,no crldp");
		}
		boolean hasMatchDP = false;
		for(i=0;i<count;i++){
			dp = crlDps.get(i);
			// Points naming a separate CRL issuer are skipped, since this CRL was required above
			// to come from the certificate's issuer.
			if(dp.getCRLIssuer()!=null){
				continue;
			}
			if(!matchDP(dp,crlExts,cert)){
				continue;
			}
			hasMatchDP = true;
			// The CRL covers only the reasons that both this point and the IDP allow; each missing
			// list counts as all reasons.
			interim_reasons_mask = getReasonsMask(dp,crlExts);
			
			new_reasons_mask = interim_reasons_mask | reasons_mask;
			// The status is looked up only when a point adds new reasons. Example: a first point
			// limited to key compromise gives 0x2; if the certificate is unrevoked the loop goes
			// on. A later point with no reason list raises the mask to 0x67E, which is complete,
			// so UNREVOKED is returned.
			if(new_reasons_mask!=reasons_mask){
				reasons_mask = new_reasons_mask;
				cert_status = getCertStatusFromDeltaCRL(cert,deltaCrl);
				if(cert_status!=X509CRL.UNREVOKED){
					reasonsMask = reasons_mask;
					return cert_status;
				}else{
					if(isAllReasonsMask(reasons_mask)){
						reasonsMask = reasons_mask;
						return cert_status;
					}
				}
			}
		}
		// Reached when no point returned early: either none matched, which throws, or the union of
		// reasons stayed incomplete, which gives UNDETERMINED.
		if(!hasMatchDP){
			throw new PkiException("bad crl,no match dp");
		}
		reasonsMask = reasons_mask;
		return X509CRL.UNDETERMINED;
	}

	/**
	 * Complete when every bit of 0x67E is set; the 0x1 bit that getReasonsMask may add is ignored.
	 */
	public static boolean isAllReasonsMask(int reasons_mask){
		int allReasonsMask = getAllReasonsMask();
		if((allReasonsMask & reasons_mask)==allReasonsMask){
			return true;
		}else{
			return false;
		}
	}

	private static int getAllReasonsMask(){
		return 0
				| 0x00000002//REVOCATION_REASON_KEY_COMPROMISE             
		        | 0x00000004//REVOCATION_REASON_CA_COMPROMISE              
		        | 0x00000008//REVOCATION_REASON_AFFILIATION_CHANGED        
		        | 0x00000010// REVOCATION_REASON_SUPERSEDED                
		        | 0x00000020// REVOCATION_REASON_CESSATION_OF_OPERATION     
		        | 0x00000040// REVOCATION_REASON_CERTIFICATE_HOLD           
		        | 0x00000200
		        | 0x00000400
		        ;
	}
	/**
	 * A null reason list means all reasons. Otherwise bits 0 to 6 map to 0x1 to 0x40 and bits 7
	 * and 8 to 0x200 and 0x400; bits 1 and 7 set give 0x202.
	 */
	private static int getReasonsMask(BitString reasonBitString){
		if(reasonBitString==null){
			return getAllReasonsMask();
		}
		int mark=0;
		if(reasonBitString.isSet(0)){
			mark |= 0x00000001;
		}
		if(reasonBitString.isSet(1)){
			mark |= 0x00000002;
		}
		if(reasonBitString.isSet(2)){
			mark |= 0x00000004;
		}
		if(reasonBitString.isSet(3)){
			mark |= 0x00000008;
		}
		if(reasonBitString.isSet(4)){
			mark |= 0x00000010;
		}
		if(reasonBitString.isSet(5)){
			mark |= 0x00000020;
		}
		if(reasonBitString.isSet(6)){
			mark |= 0x00000040;
		}
		if(reasonBitString.isSet(7)){
			mark |= 0x00000200;
		}
		if(reasonBitString.isSet(8)){
			mark |= 0x00000400;
		}
		return mark;
	}
	/**
	 * No extensions, or no IDP, means the CRL restricts no reasons.
	 */
	private static int getReasonsMask(Extensions crlExts) throws PkiException{
		if(crlExts==null){
			return getAllReasonsMask();
		}
		Extension ext = crlExts.get("2.5.29.28");
		if(ext==null){
			return getAllReasonsMask();
		}
		IssuingDistributionPointExtension idp = (IssuingDistributionPointExtension)ext.getExtensionObject();
		return getReasonsMask( idp.getOnlySomeReasons());
	}
	private static int getReasonsMask(DistributionPoint dp,Extensions crlExts) {
		try {
			BitString reason = dp.getReasons();
			int mask1 = getReasonsMask(reason);
			int mask2 = getReasonsMask( crlExts);
			return mask1 & mask2;
		} catch (PkiException e) {
			// A failure to read the IDP gives mask 0, so that point adds no reasons and cannot end
			// the loop.
			return 0;
		}
	}
	/**
	 * Also applies the IDP's CA-only and user-only scope. An IDP without a point name matches any
	 * certificate point, but an IDP with a name rejects a point that has none.
	 */
	private static boolean matchDP(DistributionPoint dp,Extensions crlExts,X509Certificate cert) {
		try {
			if(crlExts==null){
				return true;
			}
			Extension ext = crlExts.get("2.5.29.28");
			if(ext==null){
				return true;
			}
			IssuingDistributionPointExtension idpext = (IssuingDistributionPointExtension)ext.getExtensionObject();
			if(idpext.isOnlyContainsCACerts()){
				if(!isCA(cert)){
					return false;
				}
			}
			if(idpext.isOnlyContainsUserCerts()){
				if(isCA(cert)){
					return false;
				}
			}
			DistributionPointName dpname1 = idpext.getDistributionPoint();
			if(dpname1==null){
				return true;
			}
			DistributionPointName dpname2 = dp.getDistributionPoint();
			if(dpname2==null){
				return false;
			}
			// The certificate issuer stands in for the CRL issuer when expanding relative names;
			// the caller has already required them to be byte-equal.
			return matchDPName(dpname1,dpname2,cert.getIssuer());
		} catch (PkiException e) {
			return false;
		}
	}
	private static boolean matchDPName(DistributionPointName dpname1,DistributionPointName dpname2,X500Name issuerName) {
		try {
			int type1 = dpname1.getType();
			int type2 = dpname2.getType();
			if(type1==0 && type2==0){
				GeneralNames fullNames1 = dpname1.getFullName();
				GeneralNames fullNames2 = dpname2.getFullName();
				return matchDPName(fullNames1, fullNames2);
			}else if(type1==1 && type2==1){
				// Two relative names are compared by their encodings alone, without expanding
				// either.
				byte[] b1 = dpname1.getASN1Object().encode();
				byte[] b2 = dpname2.getASN1Object().encode();
				return Arrays.equals(b1, b2);
			}else if(type1==1 && type2==0){
				// A relative name is expanded against the issuer and must then appear among the
				// other side's full names.
				return matchDPName(newFullName(issuerName,dpname1.getNameRelativeToCRLIssuer()),dpname2.getFullName());
			}else if(type1==0 && type2==1){
				return matchDPName(newFullName(issuerName,dpname2.getNameRelativeToCRLIssuer()),dpname1.getFullName());
			}
			return false;
		}catch (PkiException e) {
			return false;
		}
	}
	
	/**
	 * Copies every RDN of issuerName into a new name and appends rdn. For example, an issuer of
	 * two RDNs plus one relative RDN gives a three-RDN directory name.
	 */
	private static GeneralName newFullName(X500Name issuerName, RelativeDistinguishedName rdn) throws PkiException{
		X500Name name = new X500Name();
		int count = issuerName.size();
		for(int i=0;i<count;i++){
			RelativeDistinguishedName item = issuerName.get(i);
			name.add(item);
		}
		name.add(rdn);
		return GeneralName.NewDirectoryName(name);
	}
	/**
	 * True when any name on the first side equals any on the second by DER bytes; an empty side
	 * never matches.
	 */
	private static boolean matchDPName(GeneralNames name1, GeneralNames name2) {
		try {
			int count1 = name1.size();
			if(count1<=0){
				return false;
			}
			int count2 = name2.size();
			if(count2<=0){
				return false;
			}
			for(int i=0;i<count1;i++){
				if(matchDPName(name1.get(i),name2)){
					return true;
				}
			}
			return false;
		} catch (PkiException e) {
			return false;
		}
	}
	private static boolean  matchDPName(GeneralName gn,GeneralNames name) {
		try {
			int count = name.size();
			byte[] b1 = gn.getASN1Object().encode();
			for(int i=0;i<count;i++){
				GeneralName item = name.get(i);
				byte [] b2 = item.getASN1Object().encode();
				if(Arrays.equals(b1, b2)){
					return true;
				}
			}
			return false;
		} catch (PkiException e) {
			return false;
		}
	}
	/**
	 * A certificate without basic constraints, or one whose extensions fail to read, counts as an
	 * end-entity certificate.
	 */
	private static boolean isCA(X509Certificate cert) {
		try {
			Extensions exts = cert.getExtensions();
			if(exts==null){
				return false;
			}
			Extension ext = exts.get("2.5.29.19");
			if(ext==null){
				return false;
			}
			BasicConstraintsExtension bc = (BasicConstraintsExtension)ext.getExtensionObject();
			return bc.isCA();
		} catch (PkiException e) {
			return false;
		}
	}
	/**
	 * The first entry with an equal serial number decides. REMOVE_FROM_CRL reads as unrevoked; a
	 * missing reason extension is recorded as -1. Any matching entry sets crlEntry; only a
	 * revocation sets revokeInfo.
	 */
	private int getCertStatusFromCRL(X509Certificate cert) throws PkiException {
		CRLEntries crlEntries = getCRLEntries();
		if(crlEntries==null){
			return X509CRL.UNREVOKED;
		}
		// Serials are compared as raw bytes, so equal numbers with different encodings (one with
		// an extra leading zero byte) do not match.
		byte[] serialNumber = cert.getSerialNumber();
		int count = crlEntries.size();
		for(int i=0;i<count;i++){
			CRLEntry crlEntry = crlEntries.get(i);
			if(Arrays.equals(crlEntry.getSerialNumber(), serialNumber)){
				Date date = crlEntry.getRevocationDate();
				int reason = getRevokeReason(crlEntry.getExtensions());
				// Stores the local entry into the field of the same name.
				this.crlEntry = crlEntry;
				if(reason==REMOVE_FROM_CRL){
					return X509CRL.UNREVOKED;
				}else{
					this.revokeInfo = new RevokeInfo(date,reason);
					return X509CRL.REVOKED;
				}
			}
		}
		return X509CRL.UNREVOKED;
	}
	
	private int getCertStatusFromDeltaCRL(X509Certificate cert,X509CRL deltaCrl) throws PkiException {
		int status = getCertStatusFromCRL(cert);
		// Saved because the delta branch may need to restore the base CRL's hold entry.
		RevokeInfo old_revokeInfo = revokeInfo;
		CRLEntry old_crlEntry = crlEntry;
		// A hold entry is provisional, so only a revocation with any reason other than
		// CERTIFICATE_HOLD ends the search here; a held or unrevoked certificate goes on to the
		// delta CRL, where REMOVE_FROM_CRL reads as UNREVOKED and clears the hold; a hold that the
		// delta CRL does not list stands.
		if(status==X509CRL.REVOKED && revokeInfo.getReason()!=CERTIFICATE_HOLD){
			return status;
		}
		if(deltaCrl!=null){
			status = deltaCrl.getCertStatusFromCRL(cert);
	
			// UNREVOKED from the delta means either its entry was REMOVE_FROM_CRL (crlEntry set)
			// or it has no entry. The latter clears only when the base had no revocation;
			// otherwise the base's hold is kept in the final branch.
			if(status==X509CRL.UNREVOKED && (deltaCrl.crlEntry!=null || old_revokeInfo==null)){
				crlEntry = deltaCrl.crlEntry;
				revokeInfo = null;
				return status;
			}else if(status==X509CRL.REVOKED){
				// A revocation in the delta replaces the base's hold with the delta's date and
				// reason.
				crlEntry = deltaCrl.crlEntry;
				revokeInfo = deltaCrl.revokeInfo;
				return status;
			}else{
				crlEntry = old_crlEntry;
				revokeInfo = old_revokeInfo;
				return X509CRL.REVOKED;
			}
		}

		return status;
	}

	private int getRevokeReason(Extensions exts) throws PkiException {
		if(exts==null){
			return -1;
		}
		Extension ext = exts.get("2.5.29.21");
		if(ext==null){
			return -1;
		} 	
		EnumeratedExtension eext = (EnumeratedExtension) ext.getExtensionObject();		
		return eext.getIntegerValue();		
		
	}
	
	
	private void checkCRL() throws PkiException {
		Extensions exts = getExtensions();
		if (exts == null) {
			return;
		}
		for (int i = 0; i < exts.size(); i++) {
			Extension ext = exts.get(i);
			String oid = ext.getOid();

			if (oid.equals("2.5.29.28")) {
				IssuingDistributionPointExtension idp = (IssuingDistributionPointExtension) ext.getExtensionObject();
				// An attribute-certificate-only CRL is rejected outright, while an indirect CRL
				// raises UnsupportedException so callers can tell the two apart.
				if (idp.isOnlyContainsAttributeCerts()) {
					throw new PkiException("crl OnlyContainsAttributeCerts");
				}
				if (idp.isIndirectCRL()) {
					throw new UnsupportedException("unsupport indirect CRL");
				}
			} else {
				if (ext.isCritical()) {
					if (oid.equals("2.5.29.35")) {

					} else {
						if (oid.equals("2.5.29.20")) {

						} else {
							if (oid.equals("2.5.29.27")) {

							} else {
								throw new PkiException("critical crl extension:" + oid);
							}
						}
					}
				}
			}
		}
		// check entry
		CRLEntries crlEntries = getCRLEntries();
		if (crlEntries == null) {
			return;
		}
		int count = crlEntries.size();

		for (int i = 0; i < count; i++) {
			CRLEntry crlEntry = crlEntries.get(i);
			exts = crlEntry.getExtensions();
			if (exts == null) {
				continue;
			}
			for (int j = 0; j < exts.size(); j++) {
				Extension ext = exts.get(j);
				// Any critical entry extension throws, whatever its OID, even a reason code that
				// the lookup could read.
				if (ext.isCritical()) {
					throw new PkiException("critical crl entry extension:" + ext.getOid());
				}
			}
		}
	}

	private static boolean hasCRLDPExtension(X509Certificate cert) throws PkiException {
		Extensions certExts = cert.getExtensions();
		if(certExts==null){
			return false;
		}
		Extension certExt = certExts.get("2.5.29.31");
		if(certExt!=null){
			return true;
		}else{
			return false;
		}
	}
	private boolean hasIDPExtension() throws PkiException {
		
		Extensions exts = getExtensions();
		if (exts == null) {
			return false;
		}
		if(exts.get("2.5.29.28")!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Reasons covered by the last lookup on the IDP and distribution point paths, 0 before any
	 * call.
	 */
	public int getReasonsMask() throws PkiException {
		return reasonsMask;
	}
	
	/**
	 * Date and reason of a revocation found by the last getCertStatus, or null when none was
	 * found.
	 */
	public RevokeInfo getRevokeInfo()  throws PkiException{
		return revokeInfo;
	}
	/**
	 * Entry that decided the last lookup, possibly a REMOVE_FROM_CRL entry from a delta CRL, or
	 * null when the serial was not listed.
	 */
	public CRLEntry getRevokeCRLEntry()  throws PkiException{
		return crlEntry;
	}
}
