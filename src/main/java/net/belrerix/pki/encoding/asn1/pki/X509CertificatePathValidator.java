/*
 * Validates an ordered certificate chain whose first element is the trust anchor and whose last is
 * the end-entity certificate, following the X.509 path-processing model. Each certificate gets a
 * basic check; each intermediate then gets preparation of state for the next certificate, and the
 * last gets a wrap-up. The working issuer name, working public key, policy tree and the
 * explicit-policy, policy-mapping, inhibit-anyPolicy and path-length counters are fields carried
 * from one certificate to the next, so these steps must run in chain order. After the path passes,
 * revocation is checked against CRLs and OCSP responses that were added beforehand or, by option,
 * fetched online, with OCSP consulted before CRLs at each checked position. Results are reported
 * by exceptions, and the failing position, chosen revocation sources and policy sets are read
 * afterwards through getters.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfoSource;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.pki.ocsp.BasicOCSPResponse;
import net.belrerix.pki.encoding.asn1.pki.ocsp.CertStatus;
import net.belrerix.pki.encoding.asn1.pki.ocsp.HttpGetOCSP;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;
import net.belrerix.pki.encoding.asn1.pki.ocsp.RevokedInfo;
import net.belrerix.pki.encoding.asn1.pki.ocsp.SingleResponse;

public class X509CertificatePathValidator {

    /**
     * Policy counters set by init to the chain length, or to 0 when the matching initial flag is
     * on, and decremented once per non-self-issued certificate; once explicit_policy is 0 or
     * below, a missing policy tree is fatal.
     */
    private int explicit_policy;
    private int inhibit_anyPolicy;
    private int policy_mapping;
    /**
     * Remaining number of non-self-issued intermediates allowed; starts at chain length minus one
     * and can only be lowered by a path-length constraint.
     */
    private int max_path_length;
    /**
     * null means no acceptable policy remains; only init creates a tree, so once null it stays
     * null for the rest of the path.
     */
    private PolicyTree valid_policy_tree;
    private X500Name working_issuer_name;
    private PublicKey working_public_key;
    /**
     * Indexed like the chain: slot i holds the key taken from certPath[i], and slot i-1 is the key
     * that verifies CRLs for certPath[i].
     */
    private PublicKey[] public_keys;
    private SubjectPublicKeyInfo spki;
    /**
     * Effective time for the current verify run: userCheckTime, or the current time when that is
     * null, fixed once in init so every check in a run uses the same instant.
     */
    private java.util.Date checkTime;
    private java.util.Date userCheckTime;
    /**
     * Compared by exact string against the anyPolicy identifier; defaults to a one-element set
     * holding it.
     */
    private java.lang.String[] user_initial_policy_set;

    private boolean initial_policy_mapping_inhibit = false;
    private boolean initial_explicit_policy = false;
    private boolean initial_any_policy_inhibit = false;

    private Verifible verifier = new JCEVerifier();
    /**
     * Every processor whose canProcess accepts an extension's identifier is called, in insertion
     * order, not just the first.
     */
    private java.util.ArrayList<IProcessExtension> processorList = new java.util.ArrayList<IProcessExtension>();
    private java.util.ArrayList<PolicyInformation> authorities_constrained_policy_set;
    private java.util.ArrayList<PolicyInformation> user_constrained_policy_set;

    /**
     * Base CRLs in insertion order, each paired with at most one delta CRL; a delta can only
     * attach to a base already in this list.
     */
    private java.util.ArrayList<CRLInfo> crls = new java.util.ArrayList<CRLInfo>();
    /**
     * Responses that passed checkOCSPResponse, plus responses fetched online whose status was not
     * unknown.
     */
    private java.util.ArrayList<BasicOCSPResponse> ocsps = new java.util.ArrayList<BasicOCSPResponse>();

    private Hashable hasher = new JCEHasher();
    private IHttp http = new SimpleHttp();
    /**
     * Per-position revocation sources chosen by the last revocation check; allocated only in
     * verifyRevoke, and slot 0 (the anchor) is never filled.
     */
    BasicOCSPResponse[] ocsp_items = null;
    CRLInfo[] crl_items = null;
    /**
     * Positions of the certificate found revoked, undetermined or lacking revocation data by the
     * last revocation check; -1 means none, and all three are reset at the start of each
     * revocation check.
     */
    private int revoke_index = -1;
    private int undetermined_index = -1;
    private int norevokeinfo_index = -1;
    /**
     * Seconds, widening every validity window on both sides. With the default 600, a certificate
     * whose notAfter is 9:55 still passes at a check time of 10:00, because the lower bound
     * becomes 9:50.
     */
    private long timeTolerance = 10 * 60;
    private AlgorithmIdentifier ocspHashAlgorithm;

    //校验 吊销 的级别
   /** 不校验 */
    public static final int VERIFY_LEVEL_NO_REVOKE = 0;
   /** 只校验最末端证书 是否被 吊销 */
    public static final int VERIFY_LEVEL_VERIFY_EECERT_REVOKE = 1;
   /** 校验证书路径中 所有证书 是否被 吊销 */
    public static final int VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE = 2;
    /**
     * Only the end-entity level restricts checks to the last position; the other non-zero level
     * checks every position from 1 upward.
     */
    private int verify_level = VERIFY_LEVEL_NO_REVOKE;

    //option
   /** 校验证书状态时, 联机获取CRL */
    public static final int VERIFY_OPTION_ONLINE_GETCRL = 0x00000001;
   /** 校验证书状态时, 联机获取OCSP响应 */
    public static final int VERIFY_OPTION_ONLINE_GETOCSP = 0x00000002;
   /** 不使用 证书有效期, CRL有效期, OCSP Response 有效期 */
    public static final int VERIFY_OPTION_NOT_VERIFY_TIME = 0x00000080;
    /**
     * Bit set of VERIFY_OPTION_* flags tested with bitwise and, so several can be combined with
     * or.
     */
    private int option = 0;

    //吊销状态
    private static final int UNREVOKED = 0;
    private static final int REVOKED = 1;
    private static final int UNDETERMINED = 2;
    private static final int NO_REVOKE_INFO = 3;
    /**
     * Scratch result written by the OCSP and CRL lookups and read by verifyRevoke(int, ...) right
     * after each call; it is meaningful only immediately after a lookup that returned true.
     */
    private int revoked_status = NO_REVOKE_INFO;

    //吊销信息
    private net.belrerix.pki.RevokeInfo revoke_info = null;

    public X509CertificatePathValidator(){
        // The default policy set holds only the anyPolicy identifier, so unless
        // setUserInitialPolicySet is called, wrapUp reports the authorities' set as the user set
        // unchanged.
        user_initial_policy_set = new String[1];
        user_initial_policy_set[0] = "2.5.29.32.0";
    }
    /**
     * 设置 用户的 初始policy set
     * @param user_initial_policy_set  用户的 初始策略集
     * @throws PkiException
     */
    public void setUserInitialPolicySet(java.lang.String[] user_initial_policy_set) throws PkiException{
		// The array is kept by reference, so later changes the caller makes to it affect later
		// validations.
		if (user_initial_policy_set == null || user_initial_policy_set.length == 0) {
			throw new PkiException("bad user_initial_policy_set");
		}
		this.user_initial_policy_set = user_initial_policy_set;
    }
    /**
     * 设置 初始策略映射限制
     * @param value
     */
    public void setInitialPolicyMappingInhibit(boolean value){
        this.initial_policy_mapping_inhibit = value;
    }
    /**
     * 设置 初始显式策略限制
     * @param value
     */
    public void setInitialExplicitPolicy(boolean value){
        this.initial_explicit_policy = value;
    }

    /**
     * 设置 初始anyPolicy限制
     * @param value
     */
    public void setInitialAnyPolicyInhibit(boolean value){
        this.initial_any_policy_inhibit = value;
    }
    /**
     * 设置校验证书的时间, 默认为系统的当前时间
     * @param checkTime
     */
    public void setCheckTime(java.util.Date checkTime){
    	// Read by init at the start of each verify and by checkOCSPResponse when a response is
    	// added; null means the current time at that moment.
    	this.userCheckTime = checkTime;
    }
    /**
     *
     * @param verifier 自定义校验证书/CRL/OCSPResponse签名的对象, 一般没有必要使用
     */
    public void setVerifier(Verifible verifier){
    	// Used for certificate, CRL and OCSP signatures; init rejects a null verifier at the start
    	// of verify.
    	this.verifier = verifier;
    }

    /**
     * 增加 证书扩展处理器, 可以添加 多个处理器
     * @param processor
     */
    public void addExtensionProcessor(IProcessExtension processor){
    	processorList.add(processor);
    }
    /**
     * 设置 吊销校验的级别
     * @param level:
	 *         0:	 VERIFY_LEVEL_NO_REVOKE 			  不校验
	 *         1: VERIFY_LEVEL_VERIFY_EECERT_REVOKE 	  只校验最末端证书 是否被 吊销
	 *         2: VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE 校验证书路径中 所有证书 是否被 吊销,注意,联机校验,可能很耗时
     * @throws PkiException
     */
    public void setVerifyLevel(int level) throws PkiException{
        // Only the three VERIFY_LEVEL_* values are accepted.
        if(level != VERIFY_LEVEL_NO_REVOKE && level != VERIFY_LEVEL_VERIFY_EECERT_REVOKE
            && level != VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE){
            throw new PkiException("bad level:"+level);
        }
        this.verify_level = level;
    }
    /**
     * 设置某些可选的属性, 如是否在联机时, 获取crl/ocsp...
     * @param option: 目前支持的值
	 *                VERIFY_OPTION_ONLINE_GETCRL : 校验证书状态时, 联机获取CRL
	 *                VERIFY_OPTION_ONLINE_GETOCSP: 校验证书状态时, 联机获取OCSP响应
	 *                VERIFY_OPTION_NOT_VERIFY_TIME: 不使用 证书有效期, CRL有效期, OCSP Response 有效期, 可以多个组合使用
     * @throws PkiException
     */
    public void setOption(int option) throws PkiException{
    	//TODO check option valid?
        this.option = option;
    }

    /**
     * 添加一个 CRL吊销源
     * @param crl
     * @throws PkiException
     */
    public void addCRL(X509CRL crl) throws PkiException {
        // A delta CRL is attached to the first stored base it matches and is never stored alone.
        // If that base already has a delta, the one with the later thisUpdate is kept, so adding
        // deltas in any order leaves the newest. Base CRLs must be added before their deltas,
        // otherwise the no-match exception is thrown.
        if(crl.isDeltaCRL()){
            for(CRLInfo info:crls){
                if(crl.matchBaseCRL(info.getBaseCRL())){
                    X509CRL existDeltaCRL = info.getDeltaCRL();
                    if(existDeltaCRL == null){
                        info.setDeltaCrl(crl);
                    }
                    else if(existDeltaCRL.getThisUpdate().before(crl.getThisUpdate())){
                        //查找 比较新的 delta crl
                        info.setDeltaCrl(crl);
                    }
                    return;
                }
            }
        }else{
            // Base CRLs are appended without any duplicate check.
            crls.add(new CRLInfo(crl, null));
            return;
        }
        throw new PkiException("no match base crl");
    }
    /**
     * 添加一个 OCSPResponse 吊销源
     * @param ocsp
     * @throws PkiException
     */
    public void addOCSPResponse(OCSPResponse ocsp) throws PkiException {
    	 // Only a response status of 0 is accepted; any other status throws before the body is
    	 // read.
    	 if(ocsp.getStatus() != 0){
             throw new PkiException("bad ocsp status");
         }
        BasicOCSPResponse basicOcspResp = ocsp.getBasicOCSPResponse();
        // Validation happens when the response is added, so a response that fails the signature or
        // time checks never enters ocsps.
        checkOCSPResponse(basicOcspResp);
        ocsps.add(basicOcspResp);
    }
    /**
     * 添加一个 OCSPResponse 吊销源
     * @param basicOcspResp
     * @throws PkiException
     */
    public void addOCSPResponse(BasicOCSPResponse basicOcspResp) throws PkiException {
        checkOCSPResponse(basicOcspResp);
        ocsps.add(basicOcspResp);
    }
    /**
     * Checks the response signature first. Unless time checks are off, it then requires the signer
     * certificate to be valid at the check time and producedAt to be no later than the check time
     * plus tolerance, using the same widened window.
     */
    private void checkOCSPResponse(BasicOCSPResponse basicOcspResp) throws PkiException{
        if(basicOcspResp == null){
            throw new PkiException("not BasicOCSPResponse");
        }
        if(!basicOcspResp.verifySignature(verifier, null, hasher)){
            throw new PkiException("verify BasicOCSPResponse fail");
        }

        if((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0){
            return;
        }

        X509Certificate ocspCert = basicOcspResp.getSignatureCert();
        //未设置校验时间时, 使用当前时间
        java.util.Date time = (userCheckTime == null) ? new java.util.Date() : userCheckTime;
        // Example: a check time of 10:00 with tolerance 600 gives t1 9:50 and t2 10:10; the signer
        // certificate must not start after 10:10 nor end before 9:50.
        java.util.Date t1 = new java.util.Date(time.getTime()-timeTolerance*1000);
        java.util.Date t2 = new java.util.Date(time.getTime()+timeTolerance*1000);
        //检查ocsp证书的 有效期
        if(ocspCert.getNotBefore().after(t2)){
            throw new PkiException("ocsp cert not yet valid");
        }
        if(ocspCert.getNotAfter().before(t1)){
            throw new PkiException("ocsp cert expire");
        }

        //检查 ocsp response 的 制造时间
        if(t2.before(basicOcspResp.getProducedAt())){
        	 throw new PkiException("producedAt too late");
        }
    }

    public void setOCSPHashAlgorithm(AlgorithmIdentifier hashAlgorithm) throws PkiException{
    	// When set, this identifier overrides the per-certificate choice in getOCSPHashAlgorithm
    	// for online OCSP requests.
    	ocspHashAlgorithm = hashAlgorithm;
    }

    public void setHttpImplement(IHttp http){
    	// Used for online CRL and OCSP fetching.
    	this.http = http;
    }

    public void setHashImplement(Hashable hasher){
    	// Used to match OCSP single responses and passed on to online OCSP requests.
    	this.hasher = hasher;
    }

    public void verify(X509Certificate[] certPath) throws PkiException{
        int cert_count = certPath.length;
        // A path holding only the anchor returns without any check, revocation lookup or
        // policy-set update, so the getters keep the values from any earlier run.
        if(cert_count == 1){//root
        	//暂时不作处理
            return;
        }

        // Allocated on each call; init fills slot 0, preparationNextCert fills the intermediates,
        // and the end of verify fills the last slot.
        public_keys = new PublicKey[cert_count];
        init(certPath[0], cert_count);
        X509Certificate cert;
        boolean isSelfIssuerCert;
        boolean inhibit_any_policy = false;
        int i;
        // Intermediates are positions 1 to cert_count-2; the anchor only seeds the state, and the
        // last certificate goes through wrapUp instead of preparationNextCert.
        for( i=1;i<cert_count-1;i++){
           cert = certPath[i];
           isSelfIssuerCert = isSelfIssuerCert(cert);
           // anyPolicy is inhibited for this certificate once the counter has reached 0, except
           // for self-issued certificates. Example: with the initial flag off and a chain of 4,
           // the counter starts at 4 and drops by one per intermediate, so only an
           // inhibit-anyPolicy extension can bring it to 0 here.
           if(inhibit_anyPolicy <= 0 && isSelfIssuerCert == false){
               inhibit_any_policy = true;
           }else{
        	   inhibit_any_policy = false;
           }

           basicProcessing(cert, inhibit_any_policy);
           // cert_index and index both receive i.
           preparationNextCert(i, cert, isSelfIssuerCert, certPath, i);
        }

        cert = certPath[cert_count-1];
        // For the end entity the self-issued exception does not apply; only the counter decides.
        if(inhibit_anyPolicy > 0){
            inhibit_any_policy = false;
        }else{
            inhibit_any_policy = true;
        }

        basicProcessing(cert, inhibit_any_policy);
        // The extension processors get the end entity's own index, cert_count - 1.
        wrapUp(cert, certPath, cert_count-1);

        // Stored after wrapUp has replaced working_public_key with the end entity's key.
        public_keys[cert_count-1] = working_public_key;
        // Runs only after the whole path has passed, so public_keys is complete when CRL
        // signatures are checked.
        verifyRevoke(certPath);
    }

    /**
     * Equality is a byte comparison of the encoded names, not a semantic name comparison.
     */
    private boolean isSelfIssuerCert(X509Certificate cert) throws ASN1Exception, PkiException{
        byte[] issuer_encode = cert.getIssuer().getASN1Object().encode();
        byte[] subject_encode = cert.getSubject().getASN1Object().encode();
        return java.util.Arrays.equals(issuer_encode, subject_encode);
    }
    /**
     * Example: cert_count 3 (anchor, one intermediate, end entity) with no initial flags gives
     * explicit_policy, inhibit_anyPolicy and policy_mapping of 3 and max_path_length of 2. A set
     * initial flag starts its counter at 0, so that restriction applies from the first
     * certificate.
     */
    private void init(X509Certificate rootCert, int cert_count)
            throws PkiException{
    	if(verifier == null){
    		throw new PkiException("no verifier");
    	}
        working_issuer_name = rootCert.getSubject();
        checkTime = userCheckTime;
        if(checkTime == null){
        	checkTime = new java.util.Date();
        }

        spki = rootCert.getSubjectPublicKeyInfo();
        working_public_key = spki.getPublicKey();
        // The anchor key must be fully usable; unlike later certificates, it gets no DSA fallback.
        if(working_public_key instanceof UnknownPublicKey){
            throw new PkiException("unknown root cert public key");
        }
        // Relies on verify allocating public_keys before calling init.
        public_keys[0] = working_public_key;
        if (initial_explicit_policy == true) {
            explicit_policy = 0;
        }else{
            explicit_policy = cert_count;
        }
        if (initial_any_policy_inhibit == true) {
            inhibit_anyPolicy = 0;
        }else{
            inhibit_anyPolicy = cert_count;
        }
        if (initial_policy_mapping_inhibit == true) {
            policy_mapping = 0;
        }else{
            policy_mapping = cert_count;
        }

        max_path_length = cert_count - 1;
        valid_policy_tree = new PolicyTree();
    }
    private void basicProcessing(X509Certificate cert, boolean inhibit_any_policy) throws PkiException{

        // The issuer must equal, by encoded bytes, the subject of the previous certificate (or of
        // the anchor).
        byte[] calc_issuer_encode = cert.getIssuer().getASN1Object().encode();
        byte[] working_issuer_encode = working_issuer_name.getASN1Object().encode();
        if(!java.util.Arrays.equals(calc_issuer_encode, working_issuer_encode)){
        	throw new PkiException("cert issuer name mismatch");
        }
        byte[] tbs = cert.getTbs();
        // The signature is checked over the raw TBS bytes, using the outer signature algorithm and
        // the previous certificate's key.
        boolean verify_result = verifier.verify(working_public_key,
            cert.getOutterSignatureAlgorithmIdentifier(),
            tbs,0,tbs.length,cert.getSignature());
        if(!verify_result){
            throw new PkiException("verify signature fail");
        }

        // Validity is tested against checkTime widened by timeTolerance on both sides.
        if((option & VERIFY_OPTION_NOT_VERIFY_TIME) == 0){
	        java.util.Date t1 = new java.util.Date(checkTime.getTime()-timeTolerance*1000);
	        java.util.Date t2 = new java.util.Date(checkTime.getTime()+timeTolerance*1000);
	        java.util.Date notBefore = cert.getNotBefore();
	        if(notBefore.after(t2)){
	            throw new PkiException("cert not yet valid");
	        }
	        java.util.Date notAfter = cert.getNotAfter();
	        if(notAfter.before(t1)){
	            throw new PkiException("cert expire");
	        }
        }

        //TODO 是否 还需要检查其他
        if (valid_policy_tree == null) {
            if (explicit_policy <= 0) {
                throw new PkiException("explicit policy require");
            }
        } else {
            Extensions exts = cert.getExtensions();
            // A certificate without extensions, or without a certificate-policies extension, drops
            // the tree; the null-safe lookup below leads both cases to the same outcome.
            if (exts == null) {
                valid_policy_tree = null;
                if (explicit_policy <= 0) {
                    throw new PkiException("explicit policy require");
                }
            }
            Extension ext = (exts == null) ? null : exts.get("2.5.29.32");
            if(ext == null){
    			valid_policy_tree = null;
                if (explicit_policy <= 0) {
                    throw new PkiException("explicit policy require");
                }
    		}
            if(ext != null){
                CertificatePoliciesExtension cpExts = (CertificatePoliciesExtension)ext.getExtensionObject();
                CertificatePolicies cp = cpExts.getCertificatePolicies();
                // procCertificatePolicies receives the inhibit flag computed by verify; a false
                // result means no acceptable policy remained, so the tree is dropped.
                boolean right = valid_policy_tree.procCertificatePolicies(cp, inhibit_any_policy);
                if(!right){
                    valid_policy_tree = null;
                    if (explicit_policy <= 0) {
                        throw new PkiException("explicit policy require");
                    }
                }    
            }
        }
    }

    private void preparationNextCert(int cert_index, X509Certificate cert, boolean is_self_issue, X509Certificate[] certPath, int index) throws PkiException{
        // Policy mappings are processed before the counters are decremented, so they see the
        // policy_mapping value left by the previous certificate.
        procPolicyMappings(cert);
        // Self-issued intermediates neither consume the counters nor count toward the path length.
        if(!is_self_issue){
            if (explicit_policy > 0) {
                explicit_policy--;
            }
            if (policy_mapping > 0) {
                policy_mapping--;
            }
            if (inhibit_anyPolicy > 0) {
                inhibit_anyPolicy--;
            }
            // Example: anchor, two intermediates and end entity start max_path_length at 3. If the
            // first intermediate carries a path length of 0, the value becomes 0 after it, and the
            // second non-self-issued intermediate is rejected here.
            if (max_path_length <= 0) {
                throw new PkiException("break path constraint");
            }
            max_path_length--;
        }

        Extensions exts = cert.getExtensions();
        if (exts != null) {
            Extension ext = exts.get("2.5.29.36");
            if (ext != null) {
                //procPolicyConstraints
                PolicyConstraintsExtension pcExt = (PolicyConstraintsExtension)ext.getExtensionObject();
                int require_explicit_policy = pcExt.getRequireExplicitPolicy();
                // -1 means absent; a present value can only lower a counter, never raise it.
                if (require_explicit_policy != -1 && require_explicit_policy < explicit_policy) {
                    explicit_policy = require_explicit_policy;
                }
                int inhibit_policy_mapping = pcExt.getInhibitPolicyMapping();
                if (inhibit_policy_mapping != -1 && inhibit_policy_mapping < policy_mapping) {
                    policy_mapping = inhibit_policy_mapping;
                }
            }

            ext = exts.get("2.5.29.54");
            if (ext != null) {
                //procInhibitAnyPolicy
                IntegerExtension intExt = (IntegerExtension)ext.getExtensionObject();
                // Same rule as for policy constraints: the extension value can only lower the
                // counter.
                int inhibit_any_policy = intExt.getIntegerValue();
                if (inhibit_any_policy < inhibit_anyPolicy) {
                    inhibit_anyPolicy = inhibit_any_policy;
                }
            }

            // Every intermediate must carry basic constraints with the CA flag set; a certificate
            // with no extensions at all is rejected by the else branch.
            ext = exts.get("2.5.29.19");
            if (ext == null) {
                throw new PkiException("not ca cert");
            }
            BasicConstraintsExtension bcExt = (BasicConstraintsExtension) ext.getExtensionObject();
            if (!bcExt.isCA()) {
                //TODO 如果不是ca证书
                throw new PkiException("not ca cert");
            }
            int path_len_constraint = bcExt.getPathLenConstraint();
            // -1 means no limit; otherwise the smaller of the current allowance and the constraint
            // is kept.
            if (path_len_constraint != -1 && path_len_constraint < max_path_length) {
            	max_path_length = path_len_constraint;
            }

            ext = exts.get("2.5.29.15");
            // Key usage is optional, but when it is present bit 5 must be set.
            if(ext != null){
                NamedBitStringExtension kuExt = (NamedBitStringExtension)ext.getExtensionObject();
                //keyCertSign
                if (!kuExt.isSet(5)) {
                    throw new PkiException("not ca cert,no keyCertSign bits");
                }                
            }

            // All extensions, including those already read above, are offered to the registered
            // processors; an unhandled critical one must be in the known list.
            procOtherExtension(exts, certPath, index);

            // The working state moves to this certificate only after every check has passed, so a
            // failure leaves it on the previous certificate.
            working_issuer_name = cert.getSubject();

            SubjectPublicKeyInfo new_spki = cert.getSubjectPublicKeyInfo();
            PublicKey publicKey = new_spki.getPublicKey();
            // An unknown key type is accepted only when the previous key is DSA: a DSA key is then
            // built from the new key info and the previous key. Otherwise validation stops.
            if(publicKey instanceof UnknownPublicKey){
                if(working_public_key instanceof DSAPublicKey){
                    publicKey = new DSAPublicKey(new_spki, (DSAPublicKey)working_public_key);
                }else{
                    throw new PkiException("unknown cert public key");
                }
            }
            spki = new_spki;
            working_public_key = publicKey;
            public_keys[cert_index] = working_public_key;
        } else {
            throw new PkiException("not ca cert");
        }
    }

    private void procPolicyMappings(X509Certificate cert) throws PkiException {
        Extensions exts = cert.getExtensions();
        if (exts == null) {
            return;
        }
        Extension ext = exts.get("2.5.29.33");
        if (ext == null) {
            return;
        }
        PolicyMappingsExtension pmExts = (PolicyMappingsExtension) ext.getExtensionObject();
        int policy_mapping_count = pmExts.size();
        PolicyMapping mapping;
        for (int i = 0; i < policy_mapping_count; i++) {
            mapping = pmExts.get(i);
            // A mapping to or from anyPolicy is rejected even when no tree remains.
            if (mapping.getIssuerDomainPolicy().equals(
                    "2.5.29.32.0") == true) {
                throw new PkiException("issuer domain include any policy");
            }
            if (mapping.getSubjectDomainPolicy().equals(
                    "2.5.29.32.0") == true) {
                throw new PkiException("subjcet domain include any policy");
            }
        }
        if (valid_policy_tree == null) {
            //do nothing
        } else {
            // While mapping is allowed, the tree is remapped; once the counter hits 0,
            // procLastPolicyMappings decides, and a false result drops the tree. A negative
            // counter leaves the tree untouched.
            if(policy_mapping > 0){
                valid_policy_tree.procPolicyMappings(pmExts);
            }else if (policy_mapping == 0) {
                if (!valid_policy_tree.procLastPolicyMappings(pmExts)) {
                    valid_policy_tree = null;
                }
            }
        }
    }

    /**
     * The certificate fails on the first critical extension that no processor handled and that is
     * not in the known list.
     */
    private void procOtherExtension(Extensions exts, X509Certificate[] certPath, int index) throws PkiException{
        Extension ext;
        int ext_count = exts.size();
        for(int i=0;i<ext_count;i++){
            ext = exts.get(i);
            boolean processed = procOtherExtension(ext, certPath, index);
            if (processed == false) {
                if (ext.isCritical()) {
                    if (!isKnownCriticalExtension(ext.getOid())) {
                        throw new PkiException("has critical extension:"+ext.getOid());
                    }
                }
            }
        }
    }

    private boolean isKnownCriticalExtension(String oid){
        if(oid.equals("2.5.29.35")) {
            return true;
        }
        if(oid.equals("2.5.29.14")) {
            return true;
        }
        if(oid.equals("2.5.29.19")) {
            return true;
        }
        if(oid.equals("2.5.29.15")) {
            return true;
        }
        if(oid.equals("2.5.29.32")) {
            return true;
        }
        if(oid.equals("2.5.29.36")) {
            return true;
        }
        if(oid.equals("2.5.29.33")) {
            return true;
        }
        if(oid.equals("2.5.29.54")) {
            return true;
        }
        return false;
    }
    /**
     * Returns true if at least one processor accepted the identifier; null entries in the list are
     * skipped.
     */
    private boolean procOtherExtension(Extension ext, X509Certificate[] certPath, int index) throws PkiException{
        String oid = ext.getOid();
        boolean processed = false;
        int count = processorList.size();
        for(int i=0;i<count;i++){
            IProcessExtension processor = processorList.get(i);
            if(processor != null){
                if(processor.canProcess(oid)){
                    processor.process(ext, certPath, index);
                    processed = true;
                }
            }
        }
        return processed;
    }

    private void wrapUp(X509Certificate cert, X509Certificate[] certPath, int index) throws PkiException{
        // The end entity consumes one more unit of explicit_policy. With the initial flag off and
        // a chain of 3, the counter goes 3, then 2 after the intermediate, then 1 here, so a
        // missing tree is still tolerated.
        if (explicit_policy > 0) {
            explicit_policy--;
        }

        working_issuer_name = cert.getSubject();

        SubjectPublicKeyInfo new_spki = cert.getSubjectPublicKeyInfo();
        PublicKey publicKey = new_spki.getPublicKey();
        // Here a failed DSA construction keeps the unknown key instead of stopping, because the
        // last slot of public_keys is never used to check a CRL.
        if(publicKey instanceof UnknownPublicKey){
           if(working_public_key instanceof DSAPublicKey){
                try{
                    publicKey = new DSAPublicKey(new_spki, (DSAPublicKey)working_public_key);
                }catch(Exception ex){
                    publicKey = new_spki.getPublicKey();
                }
            }
        }
        spki = new_spki;
        working_public_key = publicKey;

        Extensions exts = cert.getExtensions();
        if (exts != null) {
            Extension ext = exts.get("2.5.29.36");
            if (ext != null) {
                PolicyConstraintsExtension pcExt = (PolicyConstraintsExtension)ext.getExtensionObject();
                int require_explicit_policy = pcExt.getRequireExplicitPolicy();
                // At this point only a requireExplicitPolicy of 0 changes the counter, which makes
                // a missing tree fatal in the check below.
                if (require_explicit_policy != -1 && require_explicit_policy == 0) {
                    explicit_policy = require_explicit_policy;
                }
            }

            // Processors receive the end entity's extensions; basic constraints and key usage are
            // not required here.
            procOtherExtension(exts, certPath, index);
        }

        if(valid_policy_tree == null){
            authorities_constrained_policy_set = null;
            user_constrained_policy_set = null;
        }else if(isAnyPolicy() == false){
            authorities_constrained_policy_set = valid_policy_tree.getPolicySet();
            valid_policy_tree.intersection(user_initial_policy_set);
            if (valid_policy_tree.valid_policy_node_set.size() == 0) {
                valid_policy_tree = null;
                user_constrained_policy_set = null;
            } else {
            	user_constrained_policy_set = valid_policy_tree.getPolicySet();
            }
        }else{
            authorities_constrained_policy_set = valid_policy_tree.getPolicySet();
            user_constrained_policy_set = authorities_constrained_policy_set;
        }
        // Final explicit-policy check, made after the counter updates and the intersection.
        if(explicit_policy <= 0 && valid_policy_tree == null){
            throw new PkiException("explicit policy require");
        }
    }

    private boolean isAnyPolicy(){
        int count = user_initial_policy_set.length;
        for(int i=0;i<count;i++){
            if(user_initial_policy_set[i].equals("2.5.29.32.0")){
                return true;
            }
        }
        return false;
    }

    public PolicyInformation[] getAuthoritiesConstrainedPolicySet(){
    	// Returns a new array on each call, or null when no valid policy remained or no wrap-up
    	// has run.
    	if(authorities_constrained_policy_set == null){
            return null;
    	}
        return authorities_constrained_policy_set.toArray(new PolicyInformation[0]);
    }

    public PolicyInformation[] getUserConstrainedPolicySet(){
   	    if(user_constrained_policy_set == null){
            return null;
    	}
        return user_constrained_policy_set.toArray(new PolicyInformation[0]);
    }

    private void getAllRevokeInfoSource(X509Certificate[] certPath){
        // Fetched sources go into the same lists as caller-supplied ones, so they accumulate
        // across verify calls on one instance.
        if((option & VERIFY_OPTION_ONLINE_GETCRL) != 0){
            getAllCRL(certPath);
        }

        if((option & VERIFY_OPTION_ONLINE_GETOCSP) != 0){
            getAllOCSP(certPath);
        }
    }

    private void getAllCRL(X509Certificate[] certPath){
     	int count = certPath.length;
     	// Starts at 1, so the anchor's own CRL addresses are never fetched.
     	for(int i=1;i<count;i++){
     		X509Certificate cert = certPath[i];
     		getAllCRL(cert);
     	}
    }
    private void getAllCRL(X509Certificate cert){
        String[] urls = null;
        try{
            // A certificate whose CRL addresses can't be read is skipped silently.
            urls = cert.getCRLUrl();
        }catch(PkiException ex){
            return;
        }
        
        int count = urls.length;
        if(count == 0){
            return;
        }
        for(int i=0;i<count;i++){
            getCRLByURL(urls[i]);
        }
    }

    private void getCRLByURL(String url){
        // Only HTTP and LDAP addresses are fetched, and other schemes are ignored. A download or
        // parse failure drops that address without error, and because each CRL goes through
        // addCRL, a fetched delta with no stored base is discarded too.
        if(SimpleHttp.isHttp(url)){
            try{
                byte[] data = http.getData(url);
                X509CRL crl = new X509CRL(data);
                addCRL(crl);
            }catch(Exception ex){
                return;
            }
        }else if(X509CertificatePathBuilder.isLdap(url)){
            java.util.ArrayList<byte[]> list = X509CertificatePathBuilder.getDataFromLDAP(url);
            if(list == null){
                return;
            }
            for(byte[] data:list){
                try{
                    X509CRL crl = new X509CRL(data);
                    addCRL(crl);
                }catch(PkiException ex){
                    continue;
                }
            }
        }
    }
    private boolean isCRLInValidity(X509CRL crl, X509CRL deltaCrl) throws PkiException {
        if((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0){
            return true;
        }

        java.util.Date thisUpdate = crl.getThisUpdate();
        java.util.Date nextUpdate = crl.getNextUpdate();
        // With a delta, the later of the two nextUpdate values is used, and if the base has none,
        // the delta's is taken. Example: base nextUpdate 9:00, delta 11:00, check 10:00, tolerance
        // 600: the lower bound is 9:50 and 11:00 is not before it, so the pair is current.
        if(deltaCrl != null){
            java.util.Date deltaCrlNextUpdate = deltaCrl.getNextUpdate();
            if(nextUpdate == null){
                nextUpdate = deltaCrlNextUpdate;
            }
            else if(deltaCrlNextUpdate != null && deltaCrlNextUpdate.after(nextUpdate)){
                nextUpdate = deltaCrlNextUpdate;
            }
        }

        java.util.Date t1 = new java.util.Date(checkTime.getTime() - timeTolerance * 1000);
        java.util.Date t2 = new java.util.Date(checkTime.getTime() + timeTolerance * 1000);
        if(nextUpdate != null){
           if(nextUpdate.before(t1)){
                return false;
            }
        }
        // Only the base CRL's thisUpdate is compared with the upper bound; with no nextUpdate at
        // all, the staleness test is skipped.
        if(thisUpdate.after(t2)){
            return false;
        }
        return true;
    }

    private void getAllOCSP(X509Certificate[] certPath){
        int count = certPath.length;
        for(int i=1;i<count;i++){
            // Each certificate is paired with its predecessor as issuer, matching the path order.
            X509Certificate issuerCert = certPath[i-1];
            X509Certificate cert = certPath[i];
            getOCSP(issuerCert, cert);
        }
    }

    private void getOCSP(X509Certificate issuerCert, X509Certificate cert){
        try{
            String url = cert.getOcspUrl();
            HttpGetOCSP getOCSPObj = new HttpGetOCSP();
            getOCSPObj.setHashAlgorithm(getOCSPHashAlgorithm(cert));
            getOCSPObj.setIssuerCert(issuerCert);
            getOCSPObj.setCert(cert);
            getOCSPObj.setHttpImplement(http);
            getOCSPObj.setHashImplement(hasher);
            getOCSPObj.setVerifyImplement(verifier);
            if((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0){
                getOCSPObj.setVerifyTime(false);
            }else{
                getOCSPObj.setTimeTolerance(timeTolerance);
            }
            // An unknown status discards the response; any exception, including a fetch failure,
            // is swallowed and leaves nothing for this certificate.
            int status = getOCSPObj.getCertStatus(url);
            //状态不确定
            if(status == CertStatus.UNKNOWN){
                return;
            }
            if(ocsps == null){
                ocsps = new java.util.ArrayList<BasicOCSPResponse>();
            }
            ocsps.add(getOCSPObj.getOCSPResponse().getBasicOCSPResponse());
        }
        catch(PkiException ex){

        }
    }

    private AlgorithmIdentifier getOCSPHashAlgorithm(X509Certificate cert) throws PkiException{
        // Otherwise the digest is picked from a fixed table keyed by the certificate's signature
        // algorithm identifier; one group uses the null-parameter factory, and any identifier not
        // in the table falls back to the same digest as the first group.
        if(ocspHashAlgorithm != null){
            return ocspHashAlgorithm;
        }

        String signAlgoOid = cert.getSignatureAlgorithmIdentifier().getOid();
        if (signAlgoOid.equals("1.2.840.113549.1.1.5") ||
            signAlgoOid.equals("1.2.840.10040.4.3") ||
            signAlgoOid.equals("1.2.840.10045.4.1")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.14") ||
            signAlgoOid.equals("2.16.840.1.101.3.4.3.1") ||
            signAlgoOid.equals("1.2.840.10045.4.3.1")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.11") ||
            signAlgoOid.equals("2.16.840.1.101.3.4.3.2") ||
            signAlgoOid.equals("1.2.840.10045.4.3.2")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.12") ||
            signAlgoOid.equals("1.2.840.10045.4.3.3")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
        } else if (signAlgoOid.equals("1.2.840.113549.1.1.13") ||
            signAlgoOid.equals("1.2.840.10045.4.3.4")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
        } else if (signAlgoOid.equals("1.2.156.10197.1.501") ||
            signAlgoOid.equals("1.2.156.10197.1.504")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401");
        } else if(signAlgoOid.equals("1.2.840.113549.1.1.15")){
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5");
        } else if(signAlgoOid.equals("1.2.840.113549.1.1.16")){
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6");
        } else if(signAlgoOid.equals("2.16.840.1.101.3.4.3.13") ||
            signAlgoOid.equals("2.16.840.1.101.3.4.3.9")){
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7");
        } else if(signAlgoOid.equals("2.16.840.1.101.3.4.3.14") ||
            signAlgoOid.equals("2.16.840.1.101.3.4.3.10")){
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.8");
        } else if(signAlgoOid.equals("2.16.840.1.101.3.4.3.15") ||
            signAlgoOid.equals("2.16.840.1.101.3.4.3.11")){
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
        } else if(signAlgoOid.equals("2.16.840.1.101.3.4.3.16") ||
            signAlgoOid.equals("2.16.840.1.101.3.4.3.12")){
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
        } else {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
        }
    }

    private void verifyRevoke(X509Certificate[] certPath) throws PkiException{
        if(verify_level == VERIFY_LEVEL_NO_REVOKE){
            return;
        }

        // Reset on each checking run, so after a run that finishes without an exception all three
        // getters return -1; a run at the no-revoke level returns before this and leaves the old
        // values in place.
        revoke_index = -1;
        undetermined_index = -1;
        norevokeinfo_index = -1;

        //按选项联机获取吊销源
        getAllRevokeInfoSource(certPath);

        int count = certPath.length;
        // Sized to the full path; slot 0 stays null because the anchor is never checked.
        ocsp_items = new BasicOCSPResponse[count];
        crl_items = new CRLInfo[count];
        for(int i=1;i<count;i++){          
            // Example: with count 4, the end-entity level checks only i = 3, while the full-path
            // level checks 1, 2 and 3 in order and stops at the first exception.
            if( (i == (count - 1)) || verify_level != VERIFY_LEVEL_VERIFY_EECERT_REVOKE ){
                verifyRevoke(i, certPath[i], certPath[i-1]);
            }
        }
    }
    /**
     * OCSP is tried first, then CRLs. A revoked answer from either source throws. A good OCSP
     * answer stands when CRLs give nothing or only an undetermined result. Without a good OCSP
     * answer, missing CRL data throws NoRevokeInfoException and an undetermined CRL result throws
     * CertStatusUndeterminedException.
     */
    private void verifyRevoke(int index, X509Certificate cert, X509Certificate issuerCert) throws PkiException{
           int old_revoked_status = NO_REVOKE_INFO;
           if (verifyRevokeByOCSP(index, cert, issuerCert)) {
               if(revoked_status == REVOKED){
            	   revoke_index = index;
                   throw new CertStatusRevokedException("cert "+index+" revoked");
               }
               else{
                   old_revoked_status = revoked_status;
               }
           }

           //再通过CRL校验
           if (verifyRevokeByCRL(index, cert, issuerCert) == false) {
              // Cleared so that getRevokeInfoSource falls back to the OCSP entry, which at this
              // point holds a good answer.
              crl_items[index] = null;
              if(old_revoked_status == NO_REVOKE_INFO){
            	  norevokeinfo_index = index;
            	  throw new NoRevokeInfoException("no revoke info for cert "+index);
              }
              return;
           }

           if (revoked_status == REVOKED) {
               // A CRL revocation overrides a good OCSP answer, so only the CRL is kept as the
               // source.
               ocsp_items[index] = null;
               revoke_index = index;
               throw new CertStatusRevokedException("cert "+index+" revoked");
           }
           else if (revoked_status == UNREVOKED) {
               // A good OCSP answer keeps its entry, and getRevokeInfoSource prefers it over the
               // CRL.
               if (old_revoked_status == UNREVOKED) {
                   ;
               }
               else {
                   ocsp_items[index] = null;//否决掉这个结果
               }
               return;
           }
           else {
               // A good OCSP answer outweighs an undetermined CRL result.
               if (old_revoked_status == UNREVOKED) {
                   revoked_status = UNREVOKED;
               }
               else {
                   //有问题 undetermined, 不认为 证书已经 被吊销
                   ocsp_items[index] = null;//否决掉这个结果
                   undetermined_index = index;                       
                   throw new CertStatusUndeterminedException("the status of cert "+index+" is undetermined");
               }
           }    
    }


    /**
     * An issuer with no extensions or no key usage may sign CRLs; with key usage present, bit 6
     * must be set; a decoding error counts as not allowed.
     */
    private boolean canSignCRL(X509Certificate cert){
        try {
            Extensions exts = cert.getExtensions();
            if (exts == null) {
                return true;
            }
            //keyusage
            Extension ext = exts.get("2.5.29.15");
            if (ext == null) {
                return true;
            }
            NamedBitStringExtension kuExt = (NamedBitStringExtension)ext.getExtensionObject();
            //cRLSign
            if (kuExt.isSet(6) == true) {
                return true;
            }
        } catch (PkiException ex) {
        	return false;
        }
        return false;
    }

    private boolean verifyRevokeByCRL(int index, X509Certificate cert, X509Certificate issuerCert) {
        if (canSignCRL(issuerCert) == false) {
            return false;
        }
        byte[] cert_issuer_encode, baseCRL_issuer_encode;
        try {
            cert_issuer_encode = cert.getIssuer().getASN1Object().encode();
        } catch(PkiException ex) {
            return false;
        }

        X509CRL baseCrl;
        X509CRL deltaCrl;
        CRLInfo crl;
        int cert_status, old_status = UNDETERMINED;
        java.util.Iterator<CRLInfo> iter = crls.iterator();
        boolean has_old_status = false;
        // Each CRL is verified with the issuer key taken from the validated path, so only CRLs
        // signed directly by the certificate's issuer can count.
        PublicKey pubkey = public_keys[index - 1];
        while ( iter.hasNext() ) {
            crl = iter.next();
            baseCrl = crl.getBaseCRL();

            try {
                baseCRL_issuer_encode = baseCrl.getIssuer().getASN1Object().encode();
            } catch(PkiException ex) {
            	continue;
            }

            // CRLs from other issuers are skipped by comparing encoded names.
            if (java.util.Arrays.equals(cert_issuer_encode, baseCRL_issuer_encode) == false) {
                continue;
            }
            try{
            	if (baseCrl.verifySignature(verifier, pubkey) == false) {
                   continue;
                }
            }catch(PkiException ex){
                continue;
            }

            deltaCrl = crl.getDeltaCRL();
            try {
                // A delta that fails its signature check is removed from the stored entry for
                // good, and the base is used alone.
                if (deltaCrl != null) {
                    if (deltaCrl.verifySignature(verifier, pubkey) == false) {
                       crl.setDeltaCrl(null);
                       deltaCrl = null;
                    }
                }
            } catch (PkiException ex) {
                crl.setDeltaCrl(null);
                deltaCrl = null;
            }

            try{
                cert_status = baseCrl.getCertStatus(cert, deltaCrl);
            }catch(PkiException ex){
                continue;
            }

            // A revocation counts if the CRL is current or, when stale, if the revocation time is
            // no later than the check time plus tolerance; otherwise the loop moves on to the next
            // CRL. Example: stale CRL, revocation at 9:00, check at 10:00: the revocation counts.
            if (cert_status == X509CRL.REVOKED){
                //已吊销
                try{
                    revoke_info = null;
                    if (deltaCrl != null){
                        revoke_info = deltaCrl.getRevokeInfo();
                    }
                    if (revoke_info == null) {
                        revoke_info = baseCrl.getRevokeInfo();
                    }

                    if(isCRLInValidity(baseCrl, deltaCrl)){
                        revoked_status = REVOKED;
                        crl_items[index] = crl;
                        return true;
                    }else if(checkRevokeTime(revoke_info.getTime())){
                        revoked_status = REVOKED;
                        crl_items[index] = crl;
                        return true;
                    }
                }catch(PkiException ex){
                   revoke_info = null;
                   continue;
                }
            }else if (cert_status == X509CRL.UNREVOKED){
                //未吊销
                try{
                    if(isCRLInValidity(baseCrl, deltaCrl) == false){
                        continue;
                    }
                }catch(PkiException ex){
                    continue;
                }
                revoked_status = UNREVOKED;

                // The first current good CRL becomes the source, replacing an earlier undetermined
                // one; later good CRLs don't replace it.
                if(has_old_status){
                    if(old_status == UNDETERMINED){
                        crl_items[index] = crl;
                    }
                }else{
                    crl_items[index] = crl;
                }

                old_status = revoked_status;
                has_old_status = true;
            }else{
                try{
                   if(isCRLInValidity(baseCrl, deltaCrl) == false){
                      continue;
                   }
                }catch(PkiException ex){
                   continue;
                }
                revoked_status = UNDETERMINED;

                // Undetermined results are merged into the stored entry via add, so their reason
                // masks combine for the check after the loop.
                if (has_old_status) {
                    crl_items[index].add(crl);        
                }
                else {
                    crl_items[index] = crl;
                }
                old_status = revoked_status;
                has_old_status = true;
            }
        }
        // revoked_status holds the result of the last matching CRL. An undetermined result turns
        // into good when the merged entry's reasons mask covers all reasons, for example when two
        // partitioned CRLs together cover every reason.
        if (has_old_status) {
            if(revoked_status == UNDETERMINED){
               int mask = crl_items[index].getReasonsMask();
               if (X509CRL.isAllReasonsMask(mask)) {
                 revoked_status = UNREVOKED;
               }
            }
            return  true;
        }
        return false;
    }

    private boolean checkRevokeTime(Date revokeTime){
        if((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0){
              return true;
        }
	   // Example: check time 10:00 with tolerance 600: a revocation at 10:05 counts, while one at
	   // 10:15 does not.
	   Date t2 = new Date(checkTime.getTime() + timeTolerance * 1000);
       if(revokeTime.after(t2)){
                return false;        
       }
       return true;
    }

    /**
     * 没有当前的 ocsp响应/或者吊销, 或者不确定
     */
    private boolean verifyRevokeByOCSP(int index, X509Certificate cert, X509Certificate issuerCert) {
        // Stops at the first response that reports a revocation. Otherwise it returns true if any
        // response gave a current good answer, in which case revoked_status is UNREVOKED.
        boolean found = false;
        java.util.Iterator<BasicOCSPResponse> iter = ocsps.iterator();
        while (iter.hasNext()) {
            BasicOCSPResponse ocsp = iter.next();
            if (verifyRevokeByOCSP(index, ocsp, cert, issuerCert)) {
               if(revoked_status ==  REVOKED){
                   return true;
               }
               found = true; //不认为 证书已经 被吊销
            }
        }
        if (found) {
            return true;
        }
        return false;
    }

    private boolean verifyRevokeByOCSP(int index, BasicOCSPResponse ocsp, X509Certificate cert, X509Certificate issuer) {
        // A response is usable only if its signer certificate checks out against the issuer
        // certificate.
        if (checkOCSPCert(ocsp, issuer) == false) {
            return false;
        }

        SingleResponse singleResp = null;
        try {
            // Looked up with hasher, issuer and certificate; a null result or an exception means
            // this response says nothing about the certificate.
            singleResp = ocsp.getSingleResponse(hasher, issuer, cert);
        } catch (PkiException ex) {
            return false;
        }
        if (singleResp == null) {
            return false;
        }

        try {
            CertStatus certStatus = singleResp.getCertStatus();
            int status = certStatus.getType();
            // A revoked answer follows the same acceptance rule as for CRLs; a good answer counts
            // only while current; any other status yields false.
            if (status == CertStatus.REVOKED) {
                //revoked
                RevokedInfo revokeInfo = certStatus.getRevoked();
                // revoke_info is recorded before it is decided whether the answer is accepted.
                revoke_info = new net.belrerix.pki.RevokeInfo(revokeInfo.getRevocationTime(), revokeInfo.getRevocationReason());
                if(isOCSPInValidity(singleResp)){
                     revoked_status = REVOKED;
                     ocsp_items[index] = ocsp;
                     return true;
                }else if(checkRevokeTime(revoke_info.getTime())){
                     revoked_status = REVOKED;
                     ocsp_items[index] = ocsp;
                     return true;
                }
            } else if (status == CertStatus.GOOD) {
                //good
                if(isOCSPInValidity(singleResp)){
                    revoked_status = UNREVOKED;
                    ocsp_items[index] = ocsp;
                    return true;
                }
            }
        }
        catch(PkiException ex){
            revoke_info = null;
            return false;
        }
        return false;
    }
    
    private boolean isOCSPInValidity(SingleResponse singleResp) throws PkiException {
        if((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0){
            return true;
        }

        // Same widened window as isCRLInValidity, applied to the single response's thisUpdate and
        // nextUpdate.
        java.util.Date thisUpdate = singleResp.getThisUpdate();
        java.util.Date nextUpdate = singleResp.getNextUpdate();
        java.util.Date t1 = new java.util.Date(checkTime.getTime() - timeTolerance * 1000);
        java.util.Date t2 = new java.util.Date(checkTime.getTime() + timeTolerance * 1000);
        if(nextUpdate != null){
           if(nextUpdate.before(t1)){
                return false;
            }
        }
        if(thisUpdate.after(t2)){
            return false;
        }
        return true;
    }

    private boolean checkOCSPCert(BasicOCSPResponse ocsp, X509Certificate issuerCert){
        try{
            X509Certificate cert = ocsp.getSignatureCert();
            if(cert == null){
                return false;
            }
            // An exception means the signer is rejected; a normal return means it is accepted.
            BasicOCSPResponse.checkOCSPCert(cert, issuerCert, null, verifier);
            return true;
        }catch(PkiException ex){
            return false;
        }
    }

    public net.belrerix.pki.RevokeInfo getRevokeInfo() throws PkiException{
        // Holds whatever the last revocation lookup recorded, whether it came from a CRL or from
        // OCSP.
        return revoke_info;
    }

    /**
     * 吊销状态为: 已吊销
     * @return 返回 已经吊销的证书 在证书路径中的 位置
     * @throws PkiException
     */
    public int getRevokedCertIndex() throws PkiException{
    	return revoke_index;
    }

    /**
     * 吊销状态为: 没有吊销源
     * @return 返回 目前没有任何吊销信息的 证书 在证书路径中的 位置
     * @throws PkiException
     */
    public int getNoRevokeInfoCertIndex() throws PkiException{
    	// -1 unless the last revocation check threw NoRevokeInfoException at that position.
    	return norevokeinfo_index;
    }

    /**
     * 吊销状态为: 不确定
     * @return 返回 状态未知的证书 在证书路径中的 位置
     * @throws PkiException
     */
    public int getUndeterminerCertIndex() throws PkiException{
   	    return undetermined_index;
    }

    /**
     * 设置 时间容错值, 默认10分钟, 当与 CRL/OCSP/证书 的有效期校验 产生误差时,将相应的 时间, 延长/提前 timeTolerance 值
     * @param timeTolerance, 单位 秒
     * @throws PkiException
     */
    public void setTimeTolerance(long timeTolerance) throws PkiException{
        // Negative values are rejected; 0 makes every time window exact.
        if(timeTolerance<0){
            throw new PkiException("timeTolerance<0");
        }
        this.timeTolerance = timeTolerance;
    }

    /**
     * 获取 校验时, 可以从哪些地方去得更多 吊销信息
     * @param index
     * @return
     * @throws PkiException
     */
    public RevokeInfoSource[] getRevokeInfoSource(int index) throws PkiException {
    	// Usable only after a revocation check has allocated the arrays. OCSP is preferred when
    	// both sources are stored for the position, and a position with neither throws.
    	BasicOCSPResponse ocsp = ocsp_items[index];
    	if(ocsp != null){
    		return new RevokeInfoSource[]{getRevokeInfoSourceFromOCSP(ocsp)};
    	}
    	CRLInfo crl = crl_items[index];
    	if(crl == null){
    		throw new PkiException("no revoke info source?");
    	}
		return crl.getRevokeInfoSource();
    }

    private RevokeInfoSource getRevokeInfoSourceFromOCSP(BasicOCSPResponse ocsp) throws PkiException {
    	// The basic response is wrapped in a full OCSP response and DER-encoded to form the source
    	// data.
    	return new RevokeInfoSource(2,
    			OCSPResponse.NewBasicOCSPResponse(ocsp).derEncode());
    }
}
