/*
 * Builds one shared registry that maps text names to ASN.1 type descriptors, and answers lookups
 * from it. The descriptors cover X.509 certificates and CRLs, certification requests, OCSP, CMS,
 * time stamping, S/MIME attributes, SM2 structures and CAdES attributes. The single instance fills
 * its HashMap once, in its constructor, through init. init calls builder methods in a fixed order,
 * and each builder puts together SequenceType, ChoiceType, SequenceOfType, SetOfType and
 * TaggedType descriptors, often reading earlier entries back by name before it registers its own.
 * Callers use get, which takes either a registered name or a dotted path such as
 * Certificate.tbsCertificate.subject and walks into nested fields; add registers further names
 * later. Both public methods lock the shared map.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Unqualified Integer and Boolean in this class are same-package classes, not the java.lang ones:
 * java.lang.Integer has no constructor that takes a long, and Boolean.False and Boolean.True are
 * not java.lang constants. That is why the number handling in split and getFieldType writes
 * java.lang.Integer in full. The class is final and its constructor private, so getInstance is the
 * only way to reach it.
 */
public final class ASN1TypeManager {
    /**
     * Keys are exact, case-sensitive names. Several keys point at the same descriptor object, and
     * descriptors are embedded by reference in many composite types, so one registered instance
     * can appear in many places. The map is also the lock object for every public read and write.
     */
    private HashMap<String, ASN1Type> map = new HashMap<String, ASN1Type>();

    /**
     * Created eagerly during class initialization. The instance field initializer for map runs
     * before the constructor body, so init always finds an empty map ready to fill.
     */
    private static ASN1TypeManager manager = new ASN1TypeManager();

    /**
     * 获取实例.
     * @return 返回一个 ASN1TypeManager对象.
     */
    public static ASN1TypeManager getInstance() {
        // Every call returns the same instance, and the table is already built as far as init got,
        // because construction happens when the class is first initialized.
        return manager;
    }

    /**
     * @param name 名称.
     * @param type ASN1 Type.
     * @throws ASN1Exception 若名称存在.
     */
    public void add(String name, ASN1Type type) throws ASN1Exception {
        // Locking on map makes the containment check and the put one atomic step, so two threads
        // adding the same name cannot both succeed, and readers in get never see a half-updated
        // map.
        synchronized (map) {
            // Names are write-once. Registering a name that already exists, including one created
            // by init, fails instead of replacing a descriptor that other composite types may
            // already embed.
            if (map.containsKey(name)) {
                throw new ASN1Exception("name " + name + " exisit");
            }
            map.put(name, type);
        }
    }

    /**
     * Twin of the public add for the builders. It takes no lock of its own because init holds the
     * map monitor for the whole build, and every caller passes the map field through the builders'
     * map parameter.
     */
    private void add(HashMap<String, ASN1Type> map, String name, ASN1Type type) throws ASN1Exception {
        if (map.containsKey(name)) {
            throw new ASN1Exception("name " + name + " exisit");
        }
        map.put(name, type);
    }

    /**
     * Returns null for a name that is not registered yet. Builders pass that result straight into
     * field definitions, so each builder must run after the builders that register the names it
     * reads.
     */
    private ASN1Type get(HashMap<String, ASN1Type> map, String name) {
        return map.get(name);
    }

    /**
     * 获取 ASN1 Type.
     * @param name 名称.
     * @return 成功返回  ASN1 Type.失败返回null.
     */
    public ASN1Type get(String name) {
        // Resolution order: an exact registered name wins. Otherwise the name is read as a dotted
        // path whose first segment is a registered root and whose later segments are field names,
        // list indexes, or 0 for a tag's inner type. Every failure returns null instead of
        // throwing.
        synchronized (map) {
            // A hit here returns before any path parsing, so a plain name such as Certificate
            // costs one hash lookup.
            ASN1Type type = map.get(name);
            if (type != null) {
                return type;
            }

            // Returns null before the charAt call below, which would throw on a zero-length name.
            if (name.length() == 0) {
                return null;
            }
            // A trailing dot would leave an empty last segment; for example, Certificate. would
            // split into Certificate and an empty field name. It is rejected here because split
            // does not check for it.
            if (name.charAt(name.length() - 1) == '.') {
                return null;
            }

            // split returns null when two dots are adjacent, as in Certificate..subject, so empty
            // middle segments are rejected as well.
            String[] item = split(name);
            if (item == null || item.length == 0) {
                return null;
            }

            // The first segment must itself be a registered name; nested descriptors cannot be
            // reached without one. For example, tbsCertificate.subject fails because
            // tbsCertificate is only a field name, not a registered key.
            type = map.get(item[0]);
            if (type == null) {
                return null;
            }

            // A single segment means the name had no dots. It already missed the exact lookup
            // above, so there is nothing further to try.
            if (item.length == 1) {
                return null;
            }

            ASN1Type subType = null;
            // Each later segment goes one level down through getFieldType, and the child becomes
            // the current type. Tracing Certificate.tbsCertificate.subject: Certificate is a
            // SequenceType, tbsCertificate selects the TBSCertificate sequence, and subject
            // selects the Name choice, which is returned.
            for (int i = 1; i < item.length; i++) {
                subType = getFieldType(type, item[i]);
                // A segment that does not match a field of the current type ends the walk with
                // null; no partial result is returned.
                if (subType == null) {
                    return null;
                }
                type = subType;
            }

            // After the loop, subType equals type and holds the descriptor for the last segment.
            // Example with a list: Extensions.0.extnID goes from Extensions (a SequenceOfType) to
            // Extension through index 0, then to the ObjectIdentifierType of extnID.
            return subType;
        }
    }

    /**
     * Splits on dots by first recording every dot position, then cutting the text between
     * neighbouring positions. Returns null only when two dots are adjacent. A leading dot gives an
     * empty first segment and a trailing dot an empty last one, so get rules out the trailing case
     * itself. Example: A.b.c records positions 1 and 3 and yields A, b and c.
     */
    private static String[] split(String data) {
        ArrayList<java.lang.Integer> list = new ArrayList<java.lang.Integer>();

        char[] chs = data.toCharArray();
        for (int i = 0; i < chs.length; i++) {
            if (chs[i] == '.') {
                if (i != chs.length - 1) {
                    // chs[i + 1] is read only when i is not the last index, so a dot at the very
                    // end never reads past the array.
                    if (chs[i + 1] == '.') {
                        return null;
                    }
                }

                // Positions are stored as boxed java.lang.Integer, written out in full because the
                // unqualified Integer in this package is a different class.
                list.add(new java.lang.Integer(i));
            }
        }

        // n dots give n + 1 segments, so the result always has at least one element.
        String[] strs = new String[list.size() + 1];
        // With no dots, the whole input is the only segment.
        if (list.size() == 0) {
            strs[0] = data;
            return strs;
        } else {
            int beginPos = 0;
            // Each segment runs from just after the previous dot (beginPos) up to the next dot
            // (endPos), not including it. For A.b.c the first pass cuts [0,1) to get A and moves
            // beginPos to 2; the second cuts [2,3) to get b and moves beginPos to 4.
            for (int i = 0; i < list.size(); i++) {
                int endPos = list.get(i).intValue();
                strs[i] = new String(chs, beginPos, endPos - beginPos);
                beginPos = endPos + 1;
            }

            // The text after the last dot is the final segment; for A.b.c it starts at 4 and gives
            // c.
            strs[list.size()] = new String(chs, beginPos, chs.length - beginPos);
        }

        return strs;
    }

    /**
     * Resolves one path segment against a composite type. Choices and sequences match by field
     * name, SEQUENCE OF and SET OF by a non-negative index, and a tagged wrapper by the literal 0.
     * Any type that fails all five instanceof checks returns null, so a path cannot go below a
     * leaf descriptor.
     */
    private ASN1Type getFieldType(ASN1Type type, String name) {
        if (type instanceof ChoiceType) {
            ChoiceType choice = (ChoiceType) type;
            // The segment names an alternative, such as rdnSequence for Name, and the
            // alternative's own descriptor is returned rather than the choice.
            ChoiceItem item = choice.get(name);
            if (item == null) {
                return null;
            }

            return item.type;
        } else if (type instanceof SequenceOfType) {
            SequenceOfType seqof = (SequenceOfType) type;

            try {
                // The segment must parse as a decimal int of zero or more. Its value is otherwise
                // ignored, because every element has the same item type. So Extensions.0 and
                // Extensions.99 both resolve to Extension, while Extensions.x and Extensions.-1
                // give null.
                int index = java.lang.Integer.parseInt(name);
                if (index < 0) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }

            return seqof.getItemType();
        } else if (type instanceof SequenceType) {
            SequenceType seq = (SequenceType) type;
            // Sequence fields match the names given to SequenceType.add in the builders below, for
            // example subjectPublicKeyInfo within TBSCertificate.
            SequenceItem item = seq.get(name);
            if (item == null) {
                return null;
            }

            return item.type;
        } else if (type instanceof SetOfType) {
            SetOfType setof = (SetOfType) type;

            try {
                // Same index rule as for SEQUENCE OF; for example, RelativeDistinguishedName.0
                // yields AttributeTypeAndValue.
                int index = java.lang.Integer.parseInt(name);
                if (index < 0) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }

            return setof.getItemType();
        } else if (type instanceof TaggedType) {
            // A tagged wrapper has one child, reached only by the segment 0. For example,
            // Certificate.tbsCertificate.version.0 yields the Integer descriptor, while the same
            // path without .0 stops at the TaggedType.
            if (!name.equals("0")) {
                return null;
            }

            return ((TaggedType) type).getInnerType();
        } else {
            return null;
        }
    }

    /**
     * Runs init exactly once, during class initialization. An ASN1Exception from any builder is
     * printed and swallowed, so construction still completes. Builders after the one that threw
     * never run, their names stay unregistered, and get returns null for them.
     */
    private ASN1TypeManager() {
        try {
            init();
        } catch (ASN1Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The builder order is a dependency order. Builders read earlier registrations through
     * get(map, name), and a name read before it is registered becomes a null field type. The
     * monitor on map is held for the whole build, so no public add or get can interleave with it.
     */
    private void init() throws ASN1Exception {
        synchronized (map) {
            // Primitive descriptors come first. Later builders use the same singletons directly,
            // and each is also reachable by its short name, for example get with Integer.
            addBasicType(map);

            // The X.509 group registers Name, AlgorithmIdentifier, SubjectPublicKeyInfo,
            // Extensions, Attributes and GeneralName, which the later groups read, so it must stay
            // ahead of them.
            addX509Type(map);
            // Reads Name, SubjectPublicKeyInfo, Attributes and AlgorithmIdentifier, all registered
            // by the X.509 group.
            addCertificationRequestType(map);
            // The RSA-PSS and OAEP defaults are built as values of the registered
            // AlgorithmIdentifier sequence, so this group also needs the X.509 group first.
            addX509AlgorithmType(map);
            // The OCSP structures embed Certificate, GeneralName, Name, Extensions and
            // AuthorityInfoAccessSyntax from the X.509 group. The OCSPResponderID registered here
            // is later read by the CAdES revocation references.
            addOCSPType(map);

            // CMS reads AttributeCertificate and CRL from the X.509 group. It registers
            // IssuerAndSerialNumber, RecipientKeyIdentifier and ContentInfo, which the time-stamp
            // and S/MIME builders below depend on.
            addCMSType(map);
            // TimeStampResp embeds ContentInfo, so TSP must follow CMS.
            addTSPType(map);

            // The S/MIME group reads IssuerAndSerialNumber and RecipientKeyIdentifier from CMS. It
            // registers ESSCertID_IssuerSerial, which the CAdES OtherCertID reuses.
            addSMIMEAttributeType(map);
            // Must follow addSMIMEAttributeType, because pubKeyAlgIdentifier reads SMIMECapability.
            addOCSPPreferredSignatureAlgorithmsType(map);
            // SM2EnvelopedKey reads AlgorithmIdentifier; the other SM2 builders use only
            // primitives.
            addSM2Type(map);
            // Self-contained identification-item builder that uses only primitive descriptors.
            addBelrerixIdentificationItemsType(map);

            // CAdES comes last because it reads names from the X.509, OCSP and S/MIME groups:
            // PolicyInformation, PolicyQualifierInfo, DirectoryString, Attribute,
            // AttributeCertificate, Certificate, CertificateList, BasicOCSPResponse,
            // OCSPResponderID and ESSCertID_IssuerSerial.
            addCAdESType(map);

        }
    }

    /**
     * Registers one shared singleton per universal type under its short name. Composite builders
     * use the same singletons, so get(name) and the embedded field types are identical objects.
     */
    private void addBasicType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        add(map, "Any", AnyType.getInstance());
        add(map, "BitString", BitStringType.getInstance());
        add(map, "BMPString", BMPStringType.getInstance());
        add(map, "Boolean", BooleanType.getInstance());
        add(map, "Enumerated", EnumeratedType.getInstance());
        add(map, "GeneralizedTime", GeneralizedTimeType.getInstance());
        add(map, "GeneralString", GeneralStringType.getInstance());
        add(map, "GraphicString", GraphicStringType.getInstance());
        add(map, "IA5String", IA5StringType.getInstance());
        add(map, "Integer", IntegerType.getInstance());
        add(map, "Null", NullType.getInstance());
        add(map, "NumericString", NumericStringType.getInstance());
        add(map, "ObjectIdentifier", ObjectIdentifierType.getInstance());
        add(map, "OctetString", OctetStringType.getInstance());
        add(map, "PrintableString", PrintableStringType.getInstance());
        add(map, "TeletexString", TeletexStringType.getInstance());
        add(map, "UniversalString", UniversalStringType.getInstance());
        add(map, "UTCTime", UTCTimeType.getInstance());
        add(map, "UTF8String", UTF8StringType.getInstance());
        add(map, "VideotexString", VideotexStringType.getInstance());
        add(map, "VisibleString", VisibleStringType.getInstance());
    }

    /**
     * Order within this group follows what each builder reads. AlgorithmIdentifier and Validity
     * come before SubjectPublicKeyInfo and Certificate; Extensions comes before Certificate and
     * CertificateList; GeneralNames comes before the extension syntaxes that embed it; and the
     * attribute-certificate builders come after all of those.
     */
    private void addX509Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
        addAttributeType(map);
        addNameType(map);
        addDirectoryStringType(map);
        addAlgorithmIdentifierType(map);
        addValidityType(map);
        addSubjectPublicKeyInfoType(map);
        addExtensionsType(map);
        addCertificateType(map);
        addCertificateListType(map);

        addGeneralNamesType(map);
        addAuthorityKeyIdentifierType(map);
        addPrivateKeyUsagePeriodType(map);
        addCertificatePoliciesType(map);
        addPolicyMappingsType(map);
        addSubjectDirectoryAttributesType(map);
        addBasicConstraintsType(map);
        addNameConstraintsType(map);
        addPolicyConstraintsType(map);
        addCRLDistributionPointsType(map);
        addExtKeyUsageSyntaxType(map);
        addAuthorityInfoAccessSyntaxType(map);
        addIssuingDistributionPointType(map);

        // The attribute-certificate builders read GeneralNames, GeneralName, Attribute, Extensions
        // and AlgorithmIdentifier, all registered above. addTargetsType then reads IssuerSerial
        // and ObjectDigestInfo from addAttributeCertificateType.
        addAttributeCertificateType(map);
        addTargetsType(map);
        addIetfAttrSyntaxType(map);
        addSvceAuthInfoType(map);
        addRoleSyntaxType(map);
        addClearanceType(map);
        addACClearAttrsType(map);
        addAAControlsType(map);

        // CertificatePair only wraps Certificate, so it can go anywhere after addCertificateType.
        addCertificatePairType(map);
    }

    /**
     * Key and signature parameter structures. Of these, only addRSAParamType and addDigestInfoType
     * read other registrations, and both read AlgorithmIdentifier.
     */
    private void addX509AlgorithmType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        addDssParmsType(map);
        addDssSigValueType(map);
        addRSAPublicKeyType(map);
        addDomainParametersType(map);
        addEcpkParametersType(map);
        addRSAPrivateKeyType(map);
        addRSAParamType(map);
        addDHParameterType(map);
        addDigestInfoType(map);
    }

    /**
     * addBasicOCSPResponseType reads OCSPCertID from addOCSPRequestType, and
     * addOCSPServiceLocatorType reads AuthorityInfoAccessSyntax, so the request builder runs
     * first.
     */
    private void addOCSPType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        addOCSPRequestType(map);
        addOCSPResponseType(map);
        addBasicOCSPResponseType(map);
        addOCSPCRLReferencesType(map);
        addAcceptableResponsesType(map);
        addOCSPServiceLocatorType(map);
    }

    /**
     * Attribute is a type OID plus a SET OF values of any type. Attributes is a SET OF Attribute,
     * used for CSR attributes and for CMS signed, unsigned, authenticated and unprotected
     * attributes.
     */
    private void addAttributeType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SetOfType setofType = new SetOfType(AnyType.getInstance());

        SequenceType seqType = new SequenceType();
        seqType.add("type", ObjectIdentifierType.getInstance());
        seqType.add("values", setofType);

        add(map, "Attribute", seqType);

        // The variable is reused for the outer set; the values set inside Attribute was already
        // added to the sequence above.
        setofType = new SetOfType(seqType);
        add(map, "Attributes", setofType);
    }

    /**
     * A CHOICE over five string types. The builder reads nothing, so it only has to run before
     * CAdES, which reads DirectoryString for SignerLocation.
     */
    private void addDirectoryStringType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        ChoiceType choiceType = new ChoiceType();
        choiceType.add("printableString", PrintableStringType.getInstance());
        choiceType.add("utf8String", UTF8StringType.getInstance());
        choiceType.add("bmpString", BMPStringType.getInstance());
        choiceType.add("universalString", UniversalStringType.getInstance());
        choiceType.add("teletexString", TeletexStringType.getInstance());

        add(map, "DirectoryString", choiceType);
    }

    /**
     * Builds the distinguished-name stack from the bottom up: AttributeTypeAndValue, then a SET OF
     * it as RelativeDistinguishedName, then a SEQUENCE OF those, then the Name choice whose only
     * alternative is rdnSequence.
     */
    private void addNameType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("type", ObjectIdentifierType.getInstance());
        seqType.add("value", AnyType.getInstance());
        add(map, "AttributeTypeAndValue", seqType);

        // The second SetOfType argument is a minimum element count of 1, used wherever these
        // structures are SIZE (1..MAX).
        SetOfType setofType = new SetOfType(seqType, 1);
        add(map, "RelativeDistinguishedName", setofType);

        SequenceOfType seqofType = new SequenceOfType(setofType);
        add(map, "DistinguishedName", seqofType);
        // DistinguishedName and RDNSequence are two names for the same descriptor object.
        add(map, "RDNSequence", seqofType);

        ChoiceType choiceType = new ChoiceType();
        // Path lookups through Name need the alternative name; for example, Name.rdnSequence.0
        // reaches a RelativeDistinguishedName.
        choiceType.add("rdnSequence", seqofType);

        add(map, "Name", choiceType);
    }

    /**
     * parameters is registered with the optional flag and as AnyType. The RSA and ESS defaults
     * below build AlgorithmIdentifier values both with a parameter and without one.
     */
    private void addAlgorithmIdentifierType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("algorithm", ObjectIdentifierType.getInstance());
        seqType.add("parameters", AnyType.getInstance(), true);
        add(map, "AlgorithmIdentifier", seqType);
    }

    /**
     * One Time choice instance is registered, then reused for both validity bounds and, in
     * addCertificateListType, for revocationDate, thisUpdate and nextUpdate.
     */
    private void addValidityType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        ChoiceType choiceType = new ChoiceType();
        choiceType.add("utcTime", UTCTimeType.getInstance());
        choiceType.add("generalTime", GeneralizedTimeType.getInstance());
        add(map, "Time", choiceType);

        SequenceType seqType = new SequenceType();
        seqType.add("notBefore", choiceType);
        seqType.add("notAfter", choiceType);
        add(map, "Validity", seqType);
    }

    /**
     * Needs AlgorithmIdentifier, so it must follow addAlgorithmIdentifierType.
     */
    private void addSubjectPublicKeyInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("algorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("subjectPublicKey", BitStringType.getInstance());
        add(map, "SubjectPublicKeyInfo", seqType);
    }

    private void addExtensionsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("extnID", ObjectIdentifierType.getInstance());
        // critical is given a default value of Boolean.False rather than the optional flag,
        // matching its DEFAULT FALSE form.
        seqType.add("critical", BooleanType.getInstance(), Boolean.False);
        seqType.add("extnValue", OctetStringType.getInstance());
        add(map, "Extension", seqType);

        // Extensions requires at least one Extension. The same instance becomes the [3] extensions
        // of TBSCertificate and is reused for CRLs, OCSP, time stamps and attribute certificates.
        SequenceOfType seqofType = new SequenceOfType(seqType, 1);
        add(map, "Extensions", seqofType);
    }

    /**
     * Builds TBSCertificate and the signed Certificate envelope that holds it together with the
     * outer algorithm and the signature bit string.
     */
    private void addCertificateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        // version is a [0] tagged Integer whose default is a TaggedValue with the same tag
        // wrapping 0, so both the type and the default carry the tag. The third TaggedType
        // argument is false for version and extensions, which the standard tags EXPLICIT, and true
        // for the two unique-ID fields, which it tags IMPLICIT. The builders below follow the same
        // pattern.
        seqType.add("version", new TaggedType(ASN1Object.Context, 0, false, IntegerType.getInstance()), new TaggedValue(ASN1Object.Context, 0, false, new Integer(
                0L)));
        seqType.add("serialNumber", IntegerType.getInstance());

        // One AlgorithmIdentifier descriptor serves both the inner signature field and the outer
        // signatureAlgorithm.
        ASN1Type algorithm = get(map, "AlgorithmIdentifier");
        seqType.add("signature", algorithm);

        // issuer and subject share the same Name descriptor.
        ASN1Type name = get(map, "Name");
        seqType.add("issuer", name);

        seqType.add("validity", get(map, "Validity"));
        seqType.add("subject", name);
        seqType.add("subjectPublicKeyInfo", get(map, "SubjectPublicKeyInfo"));
        // A trailing true marks a field optional; fields given a value instead, like version,
        // carry a default.
        seqType.add("issuerUniqueID", new TaggedType(ASN1Object.Context, 1, true, BitStringType.getInstance()), true);
        seqType.add("subjectUniqueID", new TaggedType(ASN1Object.Context, 2, true, BitStringType.getInstance()), true);
        // extensions wraps the registered Extensions list. A path such as
        // TBSCertificate.extensions.0.0.extnID passes through the tag (the first 0), then a list
        // index (the second 0).
        seqType.add("extensions", new TaggedType(ASN1Object.Context, 3, false, get(map, "Extensions")), true);
        add(map, "TBSCertificate", seqType);

        // Certificate
        SequenceType certType = new SequenceType();
        // TBSCertificate is both registered on its own and embedded here, so both routes reach the
        // same descriptor.
        certType.add("tbsCertificate", seqType);
        certType.add("signatureAlgorithm", algorithm);
        certType.add("signature", BitStringType.getInstance());
        add(map, "Certificate", certType);
    }

    /**
     * Builds CRL entries, the TBSCertList body and the signed list, and registers the result as
     * both CertificateList and CRL.
     */
    private void addCertificateListType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        // The revoked certificate's serial is an Integer field named userCertificate.
        seqType.add("userCertificate", IntegerType.getInstance());

        ASN1Type time = get(map, "Time");
        seqType.add("revocationDate", time);
        ASN1Type exts = get(map, "Extensions");
        // crlEntryExtensions is the untagged Extensions list and is optional; the list-level
        // extensions below are [0] tagged instead.
        seqType.add("crlEntryExtensions", exts, true);
        add(map, "CRLEntry", seqType);

        SequenceOfType seqofType = new SequenceOfType(seqType);
        add(map, "CRLEntries", seqofType);

        // TBSCertList
        seqType = new SequenceType();
        // TBSCertList version is an optional untagged Integer, unlike the [0] default used in
        // TBSCertificate.
        seqType.add("version", IntegerType.getInstance(), true);

        ASN1Type algorithm = get(map, "AlgorithmIdentifier");
        seqType.add("signature", algorithm);

        ASN1Type name = get(map, "Name");
        seqType.add("issuer", name);

        seqType.add("thisUpdate", time);
        // thisUpdate is required and nextUpdate optional; both use the shared Time choice.
        seqType.add("nextUpdate", time, true);
        seqType.add("revokedCertificates", seqofType, true);
        seqType.add("crlExtensions", new TaggedType(ASN1Object.Context, 0, false, exts), true);
        add(map, "TBSCertList", seqType);

        // CertList
        SequenceType crlType = new SequenceType();
        crlType.add("tbsCertList", seqType);
        crlType.add("signatureAlgorithm", algorithm);
        crlType.add("signature", BitStringType.getInstance());
        add(map, "CertificateList", crlType);
        // CRL is an alias for the same object; the CMS RevocationInfoChoice reads it under that
        // name.
        add(map, "CRL", crlType);
    }

    /**
     * Builds OtherName, the GeneralName choice with nine alternatives, EDIPartyName and the
     * GeneralNames list in one pass, because the choice needs OtherName and EDIPartyName as
     * alternatives.
     */
    private void addGeneralNamesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("type-id", ObjectIdentifierType.getInstance());
        seqType.add("value", new TaggedType(ASN1Object.Context, 0, false, AnyType.getInstance()));
        add(map, "AnotherName", seqType);
        // AnotherName and OtherName are the same object.
        add(map, "OtherName", seqType);

        ChoiceType choiceType = new ChoiceType();
        // The alternatives use context tags 0 to 8 in the order they are added. All carry the true
        // flag except directoryName, which wraps the Name choice with the flag false.
        choiceType.add("otherName", new TaggedType(ASN1Object.Context, 0, true, seqType));

        choiceType.add("rfc822Name", new TaggedType(ASN1Object.Context, 1, true, IA5StringType.getInstance()));
        choiceType.add("dNSName", new TaggedType(ASN1Object.Context, 2, true, IA5StringType.getInstance()));
        choiceType.add("x400Address", new TaggedType(ASN1Object.Context, 3, true, AnyType.getInstance()));

        ASN1Type name = get(map, "Name");
        choiceType.add("directoryName", new TaggedType(ASN1Object.Context, 4, false, name));

        // seqType is reused for EDIPartyName after the OtherName sequence has been captured by the
        // [0] alternative above.
        seqType = new SequenceType();
        seqType.add("nameAssigner", new TaggedType(ASN1Object.Context, 0, false, name), true);
        seqType.add("partyName", new TaggedType(ASN1Object.Context, 1, false, name));
        add(map, "EDIPartyName", seqType);

        choiceType.add("ediPartyName", new TaggedType(ASN1Object.Context, 5, true, seqType));

        choiceType.add("uniformResourceIdentifier", new TaggedType(ASN1Object.Context, 6, true, IA5StringType.getInstance()));
        choiceType.add("iPAddress", new TaggedType(ASN1Object.Context, 7, true, OctetStringType.getInstance()));
        choiceType.add("registeredID", new TaggedType(ASN1Object.Context, 8, true, ObjectIdentifierType.getInstance()));

        add(map, "GeneralName", choiceType);

        // GeneralNames holds at least one GeneralName. It is the type behind authorityCertIssuer,
        // fullName, cRLIssuer and several attribute-certificate fields.
        SequenceOfType seqofType = new SequenceOfType(choiceType, 1);
        add(map, "GeneralNames", seqofType);
    }

    /**
     * Every field is optional, tagged [0] to [2] with the true flag.
     */
    private void addAuthorityKeyIdentifierType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("keyIdentifier", new TaggedType(ASN1Object.Context, 0, true, OctetStringType.getInstance()), true);
        seqType.add("authorityCertIssuer", new TaggedType(ASN1Object.Context, 1, true, get(map, "GeneralNames")), true);
        seqType.add("authorityCertSerialNumber", new TaggedType(ASN1Object.Context, 2, true, IntegerType.getInstance()), true);

        add(map, "AuthorityKeyIdentifier", seqType);
    }

    /**
     * Both bounds are optional GeneralizedTime values under [0] and [1].
     */
    private void addPrivateKeyUsagePeriodType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("notBefore", new TaggedType(ASN1Object.Context, 0, true, GeneralizedTimeType.getInstance()), true);
        seqType.add("notAfter", new TaggedType(ASN1Object.Context, 1, true, GeneralizedTimeType.getInstance()), true);

        add(map, "PrivateKeyUsagePeriod", seqType);
    }

    /**
     * Builds the certificate-policies tree and, in the same method, the qualifier value types
     * DisplayText, NoticeReference and UserNotice, which callers can fetch by name.
     */
    private void addCertificatePoliciesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("policyQualifierId", ObjectIdentifierType.getInstance());
        seqType.add("qualifier", AnyType.getInstance());
        add(map, "PolicyQualifierInfo", seqType);
        // Saved before seqType is reassigned. PolicyQualifierInfo is also read by the CAdES
        // builders.
        SequenceType policyQualifierInfo = seqType;

        seqType = new SequenceType();
        seqType.add("policyIdentifier", ObjectIdentifierType.getInstance());
        // policyQualifiers is optional but, when present, holds at least one qualifier.
        SequenceOfType seqofType = new SequenceOfType(policyQualifierInfo, 1);
        seqType.add("policyQualifiers", seqofType, true);
        add(map, "PolicyInformation", seqType);

        // CertificatePolicies is a non-empty list of PolicyInformation. SigningCertificate and
        // OtherSigningCertificate read PolicyInformation later.
        seqofType = new SequenceOfType(seqType, 1);
        add(map, "CertificatePolicies", seqofType);

        ChoiceType choiceType = new ChoiceType();
        choiceType.add("utf8String", UTF8StringType.getInstance());
        choiceType.add("bmpString", BMPStringType.getInstance());
        choiceType.add("visibleString", VisibleStringType.getInstance());
        choiceType.add("ia5String", IA5StringType.getInstance());
        add(map, "DisplayText", choiceType);

        seqType = new SequenceType();
        // organization and explicitText share the one DisplayText choice. noticeNumbers is a plain
        // SEQUENCE OF Integer with no minimum.
        seqType.add("organization", choiceType);
        seqofType = new SequenceOfType(IntegerType.getInstance());
        seqType.add("noticeNumbers", seqofType);
        add(map, "NoticeReference", seqType);
        SequenceType noticeReference = seqType;

        // Both UserNotice fields are optional.
        seqType = new SequenceType();
        seqType.add("noticeRef", noticeReference, true);
        seqType.add("explicitText", choiceType, true);
        add(map, "UserNotice", seqType);
    }

    /**
     * PolicyMappings is a non-empty list of issuer and subject policy OID pairs.
     */
    private void addPolicyMappingsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("issuerDomainPolicy", ObjectIdentifierType.getInstance());
        seqType.add("subjectDomainPolicy", ObjectIdentifierType.getInstance());
        add(map, "PolicyMapping", seqType);

        SequenceOfType seqofType = new SequenceOfType(seqType, 1);
        add(map, "PolicyMappings", seqofType);
    }

    private void addSubjectDirectoryAttributesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Reads Attribute, so addAttributeType must run first; the list must hold at least one
        // attribute.
        SequenceOfType seqofType = new SequenceOfType(get(map, "Attribute"), 1);
        add(map, "SubjectDirectoryAttributes", seqofType);
    }

    private void addBasicConstraintsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        // cA defaults to Boolean.False and pathLenConstraint is optional.
        seqType.add("cA", BooleanType.getInstance(), Boolean.False);
        seqType.add("pathLenConstraint", IntegerType.getInstance(), true);

        add(map, "BasicConstraints", seqType);
    }

    /**
     * Builds GeneralSubtree, the non-empty GeneralSubtrees list and NameConstraints, which uses
     * that one list instance in two differently tagged optional fields.
     */
    private void addNameConstraintsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("base", get(map, "GeneralName"));
        // minimum defaults to a [0] tagged 0; maximum has no default and is optional.
        seqType.add("minimum", new TaggedType(ASN1Object.Context, 0, true, IntegerType.getInstance()),
                new TaggedValue(ASN1Object.Context, 0, true, new Integer(0L)));
        seqType.add("maximum", new TaggedType(ASN1Object.Context, 1, true, IntegerType.getInstance()), true);
        add(map, "GeneralSubtree", seqType);

        SequenceOfType seqofType = new SequenceOfType(seqType, 1);
        add(map, "GeneralSubtrees", seqofType);

        seqType = new SequenceType();
        // permittedSubtrees and excludedSubtrees share the same GeneralSubtrees descriptor under
        // tags 0 and 1.
        seqType.add("permittedSubtrees", new TaggedType(ASN1Object.Context, 0, true, seqofType), true);
        seqType.add("excludedSubtrees", new TaggedType(ASN1Object.Context, 1, true, seqofType), true);
        add(map, "NameConstraints", seqType);
    }

    /**
     * Both fields are optional Integers under [0] and [1].
     */
    private void addPolicyConstraintsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("requireExplicitPolicy", new TaggedType(ASN1Object.Context, 0, true, IntegerType.getInstance()), true);
        seqType.add("inhibitPolicyMapping", new TaggedType(ASN1Object.Context, 1, true, IntegerType.getInstance()), true);

        add(map, "PolicyConstraints", seqType);
    }

    /**
     * DistributionPointName is registered on its own because addIssuingDistributionPointType reads
     * it again.
     */
    private void addCRLDistributionPointsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        ChoiceType choiceType = new ChoiceType();
        ASN1Type gns = get(map, "GeneralNames");
        // fullName and cRLIssuer both use GeneralNames; nameRelativeToCRLIssuer reuses
        // RelativeDistinguishedName from addNameType.
        choiceType.add("fullName", new TaggedType(ASN1Object.Context, 0, true, gns));
        choiceType.add("nameRelativeToCRLIssuer", new TaggedType(ASN1Object.Context, 1, true, get(map, "RelativeDistinguishedName")));
        add(map, "DistributionPointName", choiceType);

        SequenceType seqType = new SequenceType();
        // distributionPoint wraps a CHOICE and is the one field in this sequence with the false
        // flag.
        seqType.add("distributionPoint", new TaggedType(ASN1Object.Context, 0, false, choiceType), true);
        seqType.add("reasons", new TaggedType(ASN1Object.Context, 1, true, BitStringType.getInstance()), true);
        seqType.add("cRLIssuer", new TaggedType(ASN1Object.Context, 2, true, gns), true);
        add(map, "DistributionPoint", seqType);

        SequenceOfType seqofType = new SequenceOfType(seqType, 1);
        add(map, "CRLDistributionPoints", seqofType);
    }

    /**
     * A non-empty SEQUENCE OF key-purpose OIDs.
     */
    private void addExtKeyUsageSyntaxType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceOfType seqofType = new SequenceOfType(ObjectIdentifierType.getInstance(), 1);
        add(map, "ExtKeyUsageSyntax", seqofType);
    }

    /**
     * One AccessDescription list serves both access syntaxes.
     */
    private void addAuthorityInfoAccessSyntaxType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("accessMethod", ObjectIdentifierType.getInstance());
        seqType.add("accessLocation", get(map, "GeneralName"));
        add(map, "AccessDescription", seqType);

        SequenceOfType seqofType = new SequenceOfType(seqType, 1);
        add(map, "AuthorityInfoAccessSyntax", seqofType);

        // An alias of the same list object; OCSPServiceLocator reads the authority name.
        add(map, "SubjectInfoAccessSyntax", seqofType);
    }

    /**
     * Four Boolean flags default to Boolean.False, each default wrapped in the same tag as its
     * type; distributionPoint and onlySomeReasons are only optional.
     */
    private void addIssuingDistributionPointType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("distributionPoint", new TaggedType(ASN1Object.Context, 0, false, get(map, "DistributionPointName")), true);
        seqType.add("onlyContainsUserCerts", new TaggedType(ASN1Object.Context, 1, true, BooleanType.getInstance()), new TaggedValue(ASN1Object.Context, 1, true,
                Boolean.False));
        seqType.add("onlyContainsCACerts", new TaggedType(ASN1Object.Context, 2, true, BooleanType.getInstance()), new TaggedValue(ASN1Object.Context, 2, true,
                Boolean.False));
        seqType.add("onlySomeReasons", new TaggedType(ASN1Object.Context, 3, true, BitStringType.getInstance()), true);
        seqType.add("indirectCRL", new TaggedType(ASN1Object.Context, 4, true, BooleanType.getInstance()), new TaggedValue(ASN1Object.Context, 4, true,
                Boolean.False));
        seqType.add("onlyContainsAttributeCerts", new TaggedType(ASN1Object.Context, 5, true, BooleanType.getInstance()), new TaggedValue(ASN1Object.Context, 5,
                true, Boolean.False));
        add(map, "IssuingDistributionPoint", seqType);
    }

    private void addCertificationRequestType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("subject", get(map, "Name"));
        seqType.add("subjectPKInfo", get(map, "SubjectPublicKeyInfo"));
        // attributes is an optional [0] wrapper around the shared Attributes set; version is a
        // required untagged Integer.
        seqType.add("attributes", new TaggedType(ASN1Object.Context, 0, true, get(map, "Attributes")), true);
        add(map, "CertificationRequestInfo", seqType);
        SequenceType certificationRequestInfo = seqType;

        seqType = new SequenceType();
        // The saved CertificationRequestInfo becomes the first field of CertificationRequest,
        // followed by the outer algorithm and the signature.
        seqType.add("certificationRequestInfo", certificationRequestInfo);
        seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("signature", BitStringType.getInstance());
        add(map, "CertificationRequest", seqType);
    }

    /**
     * Three Integer domain parameters, registered under a hyphenated name. Hyphens pass through
     * get unchanged, because only dots are split.
     */
    private void addDssParmsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("p", IntegerType.getInstance());
        seqType.add("q", IntegerType.getInstance());
        seqType.add("g", IntegerType.getInstance());
        add(map, "Dss-Parms", seqType);
    }

    private void addDssSigValueType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("r", IntegerType.getInstance());
        seqType.add("s", IntegerType.getInstance());
        add(map, "Dss-Sig-Value", seqType);
        // One r and s Integer pair serves DSA and ECDSA signatures under two names.
        add(map, "ECDSA-Sig-Value", seqType);
    }

    private void addRSAPublicKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("modulus", IntegerType.getInstance());
        seqType.add("publicExponent", IntegerType.getInstance());

        add(map, "RSAPublicKey", seqType);
    }

    /**
     * Registers ValidationParms, then DomainParameters, in which j and validationParms are
     * optional.
     */
    private void addDomainParametersType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("seed", BitStringType.getInstance());
        seqType.add("pgenCounter", IntegerType.getInstance());
        add(map, "ValidationParms", seqType);
        // The ValidationParms sequence is reused as the optional validationParms field.
        SequenceType validationParms = seqType;

        seqType = new SequenceType();
        seqType.add("p", IntegerType.getInstance());
        seqType.add("g", IntegerType.getInstance());
        seqType.add("q", IntegerType.getInstance());
        seqType.add("j", IntegerType.getInstance(), true);
        seqType.add("validationParms", validationParms, true);
        add(map, "DomainParameters", seqType);
    }

    /**
     * Builds the parts of explicit curve parameters in dependency order, then EcpkParameters: a
     * choice among a named-curve OID, Null and the full ECParameters sequence.
     */
    private void addEcpkParametersType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("k1", IntegerType.getInstance());
        seqType.add("k2", IntegerType.getInstance());
        seqType.add("k3", IntegerType.getInstance());
        // Pentanomial is registered for lookup only; no other builder here embeds it.
        add(map, "Pentanomial", seqType);

        seqType = new SequenceType();
        seqType.add("a", OctetStringType.getInstance());
        seqType.add("b", OctetStringType.getInstance());
        seqType.add("seed", BitStringType.getInstance(), true);
        add(map, "Curve", seqType);
        SequenceType curve = seqType;

        seqType = new SequenceType();
        seqType.add("m", IntegerType.getInstance());
        seqType.add("basis", ObjectIdentifierType.getInstance());
        seqType.add("parameters", AnyType.getInstance());
        add(map, "Characteristic-two", seqType);

        seqType = new SequenceType();
        seqType.add("fieldType", ObjectIdentifierType.getInstance());
        seqType.add("parameters", AnyType.getInstance());
        add(map, "FieldID", seqType);
        // curve and fieldID are kept in locals because seqType is reassigned several times before
        // ECParameters is put together.
        SequenceType fieldID = seqType;

        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("fieldID", fieldID);
        seqType.add("curve", curve);
        seqType.add("base", OctetStringType.getInstance());
        seqType.add("order", IntegerType.getInstance());
        // cofactor is the only optional ECParameters field.
        seqType.add("cofactor", IntegerType.getInstance(), true);
        add(map, "ECParameters", seqType);

        ChoiceType choiceType = new ChoiceType();
        choiceType.add("namedCurve", ObjectIdentifierType.getInstance());
        choiceType.add("implicitlyCA", NullType.getInstance());
        choiceType.add("ecParameters", seqType);
        add(map, "EcpkParameters", choiceType);
    }

    /**
     * OtherPrimeInfos is a non-empty list. RSAPrivateKey carries it as an optional last field
     * after nine required Integers.
     */
    private void addRSAPrivateKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("prime", IntegerType.getInstance());
        seqType.add("exponent", IntegerType.getInstance());
        seqType.add("coefficient", IntegerType.getInstance());
        add(map, "OtherPrimeInfo", seqType);
        SequenceType otherPrimeInfo = seqType;

        SequenceOfType seqofType = new SequenceOfType(otherPrimeInfo, 1);
        add(map, "OtherPrimeInfos", seqofType);

        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("modulus", IntegerType.getInstance());
        seqType.add("publicExponent", IntegerType.getInstance());
        seqType.add("privateExponent", IntegerType.getInstance());
        seqType.add("prime1", IntegerType.getInstance());
        seqType.add("prime2", IntegerType.getInstance());
        seqType.add("exponent1", IntegerType.getInstance());
        seqType.add("exponent2", IntegerType.getInstance());
        seqType.add("coefficient", IntegerType.getInstance());
        seqType.add("otherPrimeInfos", seqofType, true);
        add(map, "RSAPrivateKey", seqType);
    }

    /**
     * Builds the default parameter values for RSAES-OAEP and RSASSA-PSS as concrete Sequence
     * values of the AlgorithmIdentifier type, then registers both parameter sequences with those
     * defaults.
     */
    private void addRSAParamType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // The cast needs AlgorithmIdentifier to be the SequenceType from
        // addAlgorithmIdentifierType; the X.509 group runs before this group in init.
        SequenceType algoIdType = (SequenceType) get(map, "AlgorithmIdentifier");

        // The hash default is an OID plus an explicit Null parameter.
        Sequence sha1 = new Sequence(algoIdType);
        sha1.add(new ObjectIdentifier("1.3.14.3.2.26"));
        sha1.add(Null.getInstance());

        // The mask-generation default nests the sha1 value as its parameter, so the same sha1
        // object appears both directly and inside mgf1SHA1.
        Sequence mgf1SHA1 = new Sequence(algoIdType);
        mgf1SHA1.add(new ObjectIdentifier("1.2.840.113549.1.1.8"));
        mgf1SHA1.add(sha1);

        // The label-source default carries an OctetString built from a zero-length byte array.
        Sequence pSpecifiedEmpty = new Sequence(algoIdType);
        pSpecifiedEmpty.add(new ObjectIdentifier("1.2.840.113549.1.1.9"));
        pSpecifiedEmpty.add(new OctetString(new byte[0]));

        SequenceType seqType = new SequenceType();
        // All three OAEP fields are [0] to [2] wrappers with the false flag. Each default is a
        // TaggedValue with the same class, number and flag as its type.
        seqType.add("hashAlgorithm", new TaggedType(ASN1Object.Context, 0, false, algoIdType), new TaggedValue(ASN1Object.Context, 0, false, sha1));
        seqType.add("maskGenAlgorithm", new TaggedType(ASN1Object.Context, 1, false, algoIdType), new TaggedValue(ASN1Object.Context, 1, false, mgf1SHA1));
        seqType.add("pSourceAlgorithm", new TaggedType(ASN1Object.Context, 2, false, algoIdType), new TaggedValue(ASN1Object.Context, 2, false, pSpecifiedEmpty));

        add(map, "RSAES-OAEP-params", seqType);

        // PSS reuses the very same sha1 and mgf1SHA1 default objects. Its own fields are
        // saltLength with default 20 and trailerField with default 1, both tagged Integers.
        seqType = new SequenceType();
        seqType.add("hashAlgorithm", new TaggedType(ASN1Object.Context, 0, false, algoIdType), new TaggedValue(ASN1Object.Context, 0, false, sha1));
        seqType.add("maskGenAlgorithm", new TaggedType(ASN1Object.Context, 1, false, algoIdType), new TaggedValue(ASN1Object.Context, 1, false, mgf1SHA1));
        seqType.add("saltLength", new TaggedType(ASN1Object.Context, 2, false, IntegerType.getInstance()), new TaggedValue(ASN1Object.Context, 2, false,
                new Integer(20L)));
        seqType.add("trailerField", new TaggedType(ASN1Object.Context, 3, false, IntegerType.getInstance()), new TaggedValue(ASN1Object.Context, 3, false,
                new Integer(1L)));

        add(map, "RSASSA-PSS-params", seqType);
    }

    private void addDHParameterType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("prime", IntegerType.getInstance());
        seqType.add("base", IntegerType.getInstance());
        // privateValueLength is optional.
        seqType.add("privateValueLength", IntegerType.getInstance(), true);

        add(map, "DHParameter", seqType);
    }

    /**
     * DigestInfo is an AlgorithmIdentifier plus an OctetString. A second registration below is a
     * non-empty SEQUENCE OF DigestInfo under its own name.
     */
    private void addDigestInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("digestAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("digest", OctetStringType.getInstance());
        add(map, "DigestInfo", seqType);

        SequenceOfType seqofType = new SequenceOfType(seqType, 1);
        add(map, "BelrerixPrevCertThumbPrint", seqofType);
    }

    /**
     * Called from addSMIMEAttributeType. The OCSP builder that reads "SMIMECapability" runs after
     * it, in init.
     */
    private void addSMIMECapabilitiesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // SMIMECapability has the same shape as AlgorithmIdentifier but is a separate descriptor
        // with its own field names, capabilityID and parameters.
        SequenceType seqType = new SequenceType();
        seqType.add("capabilityID", ObjectIdentifierType.getInstance());
        seqType.add("parameters", AnyType.getInstance(), true);
        add(map, "SMIMECapability", seqType);

        // SMIMECapabilities has no minimum size.
        SequenceOfType seqofType = new SequenceOfType(seqType);
        add(map, "SMIMECapabilities", seqofType);
    }

    /**
     * Builds the OCSP request chain from the bottom up: CertID, single request, optional signature
     * block, TBSRequest and finally OCSPRequest. Each piece is kept in a local for the next step.
     */
    private void addOCSPRequestType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("hashAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("issuerNameHash", OctetStringType.getInstance());
        seqType.add("issuerKeyHash", OctetStringType.getInstance());
        seqType.add("serialNumber", IntegerType.getInstance());
        // OCSPCertID is also read back by addBasicOCSPResponseType.
        add(map, "OCSPCertID", seqType);
        SequenceType certIDType = seqType;

        seqType = new SequenceType();
        seqType.add("reqCert", certIDType);
        // singleRequestExtensions and requestExtensions wrap Extensions under [0] and [2] with the
        // false flag.
        seqType.add("singleRequestExtensions", new TaggedType(ASN1Object.Context, 0, false, get(map, "Extensions")), true);
        add(map, "OCSPSingleRequest", seqType);
        SequenceType OCSPSingleRequestType = seqType;

        seqType = new SequenceType();
        seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("signature", BitStringType.getInstance());
        // certs is an optional [0] SEQUENCE OF Certificate, so addCertificateType must have run.
        SequenceOfType seqofType = new SequenceOfType(get(map, "Certificate"));
        seqType.add("certs", new TaggedType(ASN1Object.Context, 0, false, seqofType), true);
        add(map, "OCSPSignature", seqType);
        SequenceType OCSPSignatureType = seqType;

        seqType = new SequenceType();
        // The same [0] version default of 0 as in TBSCertificate, built as a separate descriptor.
        seqType.add("version", new TaggedType(ASN1Object.Context, 0, false, IntegerType.getInstance()), new TaggedValue(ASN1Object.Context, 0, false, new Integer(
                0L)));
        seqType.add("requestorName", new TaggedType(ASN1Object.Context, 1, false, get(map, "GeneralName")), true);
        seqofType = new SequenceOfType(OCSPSingleRequestType);
        seqType.add("requestList", seqofType);
        seqType.add("requestExtensions", new TaggedType(ASN1Object.Context, 2, false, get(map, "Extensions")), true);
        add(map, "OCSPTBSRequest", seqType);
        SequenceType OCSPTBSRequestType = seqType;

        seqType = new SequenceType();
        seqType.add("tbsRequest", OCSPTBSRequestType);
        // optionalSignature wraps the whole OCSPSignature sequence under [0].
        seqType.add("optionalSignature", new TaggedType(ASN1Object.Context, 0, false, OCSPSignatureType), true);
        add(map, "OCSPRequest", seqType);
    }

    /**
     * response is a plain OctetString. BasicOCSPResponse is registered separately by the next
     * builder, and responseBytes itself is optional.
     */
    private void addOCSPResponseType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("responseType", ObjectIdentifierType.getInstance());
        seqType.add("response", OctetStringType.getInstance());
        add(map, "OCSPResponseBytes", seqType);
        SequenceType OCSPResponseBytesType = seqType;

        seqType = new SequenceType();
        seqType.add("responseStatus", EnumeratedType.getInstance());
        seqType.add("responseBytes", new TaggedType(ASN1Object.Context, 0, false, OCSPResponseBytesType), true);
        add(map, "OCSPResponse", seqType);
    }

    /**
     * Builds the revoked info, the status choice, single responses, the responder ID and the
     * response data, then the signed BasicOCSPResponse.
     */
    private void addBasicOCSPResponseType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("revocationTime", GeneralizedTimeType.getInstance());
        seqType.add("revocationReason", new TaggedType(ASN1Object.Context, 0, false, EnumeratedType.getInstance()), true);
        add(map, "OCSPRevokedInfo", seqType);
        SequenceType OCSPRevokedInfoType = seqType;

        ChoiceType choiceType = new ChoiceType();
        // good and unknown are tagged Null alternatives that differ only in tag numbers 0 and 2;
        // revoked carries OCSPRevokedInfo under tag 1.
        choiceType.add("good", new TaggedType(ASN1Object.Context, 0, true, NullType.getInstance()));
        choiceType.add("revoked", new TaggedType(ASN1Object.Context, 1, true, OCSPRevokedInfoType));
        choiceType.add("unknown", new TaggedType(ASN1Object.Context, 2, true, NullType.getInstance()));
        add(map, "OCSPCertStatus", choiceType);
        ChoiceType OCSPCertStatusType = choiceType;

        seqType = new SequenceType();
        // Reads OCSPCertID registered by addOCSPRequestType.
        seqType.add("certID", get(map, "OCSPCertID"));
        seqType.add("certStatus", OCSPCertStatusType);
        seqType.add("thisUpdate", GeneralizedTimeType.getInstance());
        seqType.add("nextUpdate", new TaggedType(ASN1Object.Context, 0, false, GeneralizedTimeType.getInstance()), true);
        seqType.add("singleExtensions", new TaggedType(ASN1Object.Context, 1, false, get(map, "Extensions")), true);
        add(map, "OCSPSingleResponse", seqType);
        SequenceType OCSPSingleResponseType = seqType;

        choiceType = new ChoiceType();
        // byName and byKey use tags 1 and 2 with the false flag. OCSPResponderID is reused by the
        // CAdES OcspIdentifier.
        choiceType.add("byName", new TaggedType(ASN1Object.Context, 1, false, get(map, "Name")));
        choiceType.add("byKey", new TaggedType(ASN1Object.Context, 2, false, OctetStringType.getInstance()));
        add(map, "OCSPResponderID", choiceType);
        ChoiceType OCSPResponderID = choiceType;

        seqType = new SequenceType();
        seqType.add("version", new TaggedType(ASN1Object.Context, 0, false, IntegerType.getInstance()), new TaggedValue(ASN1Object.Context, 0, false, new Integer(
                0L)));
        seqType.add("responderID", OCSPResponderID);
        seqType.add("producedAt", GeneralizedTimeType.getInstance());
        // responses is an inline SEQUENCE OF OCSPSingleResponse with no minimum and no registered
        // name, so it is reachable only by path, for example OCSPResponseData.responses.0.
        seqType.add("responses", new SequenceOfType(OCSPSingleResponseType));
        seqType.add("responseExtensions", new TaggedType(ASN1Object.Context, 1, false, get(map, "Extensions")), true);
        add(map, "OCSPResponseData", seqType);
        SequenceType OCSPResponseDataType = seqType;

        seqType = new SequenceType();
        seqType.add("tbsResponseData", OCSPResponseDataType);
        seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("signature", BitStringType.getInstance());
        // certs wraps a new SEQUENCE OF Certificate descriptor, separate from the one inside
        // OCSPSignature.
        seqType.add("certs", new TaggedType(ASN1Object.Context, 0, false, new SequenceOfType(get(map, "Certificate"))), true);
        add(map, "BasicOCSPResponse", seqType);
    }

    /**
     * All three CRL reference fields are optional and use the false flag.
     */
    private void addOCSPCRLReferencesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("crlUrl", new TaggedType(ASN1Object.Context, 0, false, IA5StringType.getInstance()), true);
        seqType.add("crlNum", new TaggedType(ASN1Object.Context, 1, false, IntegerType.getInstance()), true);
        seqType.add("crlTime", new TaggedType(ASN1Object.Context, 2, false, GeneralizedTimeType.getInstance()), true);
        add(map, "OCSPCrlID", seqType);
    }

    private void addAcceptableResponsesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // A plain SEQUENCE OF response-type OIDs with no minimum size.
        add(map, "OCSPAcceptableResponses", new SequenceOfType(ObjectIdentifierType.getInstance()));
    }

    private void addOCSPServiceLocatorType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("issuer", get(map, "Name"));
        // locator reads AuthorityInfoAccessSyntax from the X.509 group and is optional.
        seqType.add("locator", get(map, "AuthorityInfoAccessSyntax"), true);
        add(map, "OCSPServiceLocator", seqType);
    }

    /**
     * sigIdentifier is required and pubKeyAlgIdentifier optional. The list of these preferences is
     * registered under the plural name with no minimum size.
     */
    private void addOCSPPreferredSignatureAlgorithmsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("sigIdentifier", get(map, "AlgorithmIdentifier"));
        seqType.add("pubKeyAlgIdentifier", get(map, "SMIMECapability"), true);
        add(map, "OCSPPreferredSignatureAlgorithm", seqType);

        add(map, "OCSPPreferredSignatureAlgorithms", new SequenceOfType(seqType));
    }

    /**
     * Pairs an issuer Name with a serial Integer. The CMS signer and recipient identifiers and the
     * S/MIME encryption-key preference read it by name.
     */
    private void addIssuerAndSerialNumberType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("issuer", get(map, "Name"));
        seqType.add("serialNumber", IntegerType.getInstance());
        add(map, "IssuerAndSerialNumber", seqType);
    }

    /**
     * SignerIdentifier chooses between IssuerAndSerialNumber and a [0] OctetString key identifier.
     * SignerInfo then lists seven fields, two of them optional attribute sets.
     */
    private void addSignerInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        ChoiceType choiceType = new ChoiceType();
        choiceType.add("issuerAndSerialNumber", get(map, "IssuerAndSerialNumber"));
        choiceType.add("subjectKeyIdentifier", new TaggedType(ASN1Object.Context, 0, true, OctetStringType.getInstance()));
        add(map, "SignerIdentifier", choiceType);

        SequenceType seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("sid", choiceType);
        seqType.add("digestAlgorithm", get(map, "AlgorithmIdentifier"));
        // signedAttrs and unsignedAttrs reuse the registered Attributes set under tags 0 and 1
        // with the true flag.
        seqType.add("signedAttrs", new TaggedType(ASN1Object.Context, 0, true, get(map, "Attributes")), true);
        seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("signature", OctetStringType.getInstance());
        seqType.add("unsignedAttrs", new TaggedType(ASN1Object.Context, 1, true, get(map, "Attributes")), true);
        add(map, "SignerInfo", seqType);

        // SignerInfos has no minimum size.
        SetOfType setofType = new SetOfType(seqType);
        add(map, "SignerInfos", setofType);
    }

    /**
     * OtherCertificateFormat is a SequenceWithAnyDefinedByType whose other field is AnyType.
     * CertificateChoices offers it among five alternatives, and CertificateSet is a SET OF those
     * choices.
     */
    private void addCertificateSetType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceWithAnyDefinedByType otherCertificateFormatType = new SequenceWithAnyDefinedByType();
        otherCertificateFormatType.add("other", AnyType.getInstance());
        add(map, "OtherCertificateFormat", otherCertificateFormatType);

        ChoiceType choiceType = new ChoiceType();
        choiceType.add("certificate", get(map, "Certificate"));
        // extendedCertificate and v1AttrCert stay AnyType under tags 0 and 1; only v2AttrCert is
        // typed, as AttributeCertificate.
        choiceType.add("extendedCertificate", new TaggedType(ASN1Object.Context, 0, true, AnyType.getInstance()));
        choiceType.add("v1AttrCert", new TaggedType(ASN1Object.Context, 1, true, AnyType.getInstance()));
        choiceType.add("v2AttrCert", new TaggedType(ASN1Object.Context, 2, true, get(map, "AttributeCertificate")));
        choiceType.add("other", new TaggedType(ASN1Object.Context, 3, true, otherCertificateFormatType));

        add(map, "CertificateChoices", choiceType);

        SetOfType setofType = new SetOfType(choiceType);
        add(map, "CertificateSet", setofType);
    }

    /**
     * RevocationInfoChoice chooses between the X.509 CRL, read under its alias, and an [1] other
     * format. RevocationInfoChoices is a SET OF it.
     */
    private void addRevocationInfoChoicesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceWithAnyDefinedByType otherRevocationInfoFormatType = new SequenceWithAnyDefinedByType();
        otherRevocationInfoFormatType.add("other", AnyType.getInstance());
        add(map, "OtherRevocationInfoFormat", otherRevocationInfoFormatType);

        ChoiceType choiceType = new ChoiceType();
        choiceType.add("crl", get(map, "CRL"));
        choiceType.add("other", new TaggedType(ASN1Object.Context, 1, true, otherRevocationInfoFormatType));
        add(map, "RevocationInfoChoice", choiceType);

        SetOfType setofType = new SetOfType(choiceType);
        add(map, "RevocationInfoChoices", setofType);
    }

    /**
     * Builds EncapsulatedContentInfo and then SignedData, which reads CertificateSet,
     * RevocationInfoChoices and SignerInfos registered by the earlier CMS builders.
     */
    private void addSignedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // eContent is typed as an unnamed inline choice of OctetString or AnyType inside a [0]
        // wrapper with the false flag.
        ChoiceType choiceType = new ChoiceType();
        choiceType.add("octetString", OctetStringType.getInstance());
        choiceType.add("other", AnyType.getInstance());

        SequenceType seqType = new SequenceType();
        seqType.add("eContentType", ObjectIdentifierType.getInstance());
        seqType.add("eContent", new TaggedType(ASN1Object.Context, 0, false, choiceType), true);
        add(map, "EncapsulatedContentInfo", seqType);

        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        // digestAlgorithms is an inline SET OF AlgorithmIdentifier with no minimum.
        seqType.add("digestAlgorithms", new SetOfType(get(map, "AlgorithmIdentifier")));
        // Registered just above and read back by name; DigestedData does the same later.
        seqType.add("encapContentInfo", get(map, "EncapsulatedContentInfo"));
        seqType.add("certificates", new TaggedType(ASN1Object.Context, 0, true, get(map, "CertificateSet")), true);
        seqType.add("crls", new TaggedType(ASN1Object.Context, 1, true, get(map, "RevocationInfoChoices")), true);
        seqType.add("signerInfos", get(map, "SignerInfos"));
        add(map, "SignedData", seqType);
    }

    /**
     * Builds every recipient-info variant and its identifiers, then the RecipientInfo choice and
     * the non-empty RecipientInfos set.
     */
    private void addRecipientInfosType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        ChoiceType choiceType = new ChoiceType();
        // RecipientIdentifier has the same alternatives as SignerIdentifier but is a separate
        // descriptor.
        choiceType.add("issuerAndSerialNumber", get(map, "IssuerAndSerialNumber"));
        choiceType.add("subjectKeyIdentifier", new TaggedType(ASN1Object.Context, 0, true, OctetStringType.getInstance()));
        add(map, "RecipientIdentifier", choiceType);

        SequenceType seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("rid", choiceType);
        seqType.add("keyEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("encryptedKey", OctetStringType.getInstance());
        add(map, "KeyTransRecipientInfo", seqType);

        seqType = new SequenceType();
        seqType.add("algorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("publicKey", BitStringType.getInstance());
        add(map, "OriginatorPublicKey", seqType);

        // OriginatorIdentifierOrKey adds a [1] originatorKey alternative holding
        // OriginatorPublicKey, the sequence built just above.
        choiceType = new ChoiceType();
        choiceType.add("issuerAndSerialNumber", get(map, "IssuerAndSerialNumber"));
        choiceType.add("subjectKeyIdentifier", new TaggedType(ASN1Object.Context, 0, true, OctetStringType.getInstance()));
        choiceType.add("originatorKey", new TaggedType(ASN1Object.Context, 1, true, seqType));
        add(map, "OriginatorIdentifierOrKey", choiceType);

        // Unlike the other SequenceWithAnyDefinedByType uses in this class, OtherKeyAttribute is
        // built with ObjectIdentifierType and true. The same instance is the optional other field
        // of both RecipientKeyIdentifier and KEKIdentifier.
        SequenceWithAnyDefinedByType otherKeyAttributeType = new SequenceWithAnyDefinedByType(ObjectIdentifierType.getInstance(), true);
        otherKeyAttributeType.add("other", AnyType.getInstance());
        add(map, "OtherKeyAttribute", otherKeyAttributeType);

        seqType = new SequenceType();
        seqType.add("subjectKeyIdentifier", OctetStringType.getInstance());
        seqType.add("date", GeneralizedTimeType.getInstance(), true);
        seqType.add("other", otherKeyAttributeType, true);
        add(map, "RecipientKeyIdentifier", seqType);

        // choiceType and seqType are reused once more: the RecipientKeyIdentifier just registered
        // becomes the [0] rKeyId alternative.
        choiceType = new ChoiceType();
        choiceType.add("issuerAndSerialNumber", get(map, "IssuerAndSerialNumber"));
        choiceType.add("rKeyId", new TaggedType(ASN1Object.Context, 0, true, seqType));
        add(map, "KeyAgreeRecipientIdentifier", choiceType);

        seqType = new SequenceType();
        seqType.add("rid", choiceType);
        seqType.add("encryptedKey", OctetStringType.getInstance());
        add(map, "RecipientEncryptedKey", seqType);

        // originator is required and wrapped in [0] with the false flag; ukm is an optional [1]
        // OctetString; recipientEncryptedKeys is an inline list of RecipientEncryptedKey.
        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("originator", new TaggedType(ASN1Object.Context, 0, false, get(map, "OriginatorIdentifierOrKey")));
        seqType.add("ukm", new TaggedType(ASN1Object.Context, 1, false, OctetStringType.getInstance()), true);
        seqType.add("keyEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("recipientEncryptedKeys", new SequenceOfType(get(map, "RecipientEncryptedKey")));
        add(map, "KeyAgreeRecipientInfo", seqType);

        // KEKIdentifier mirrors RecipientKeyIdentifier, with keyIdentifier in place of
        // subjectKeyIdentifier.
        seqType = new SequenceType();
        seqType.add("keyIdentifier", OctetStringType.getInstance());
        seqType.add("date", GeneralizedTimeType.getInstance(), true);
        seqType.add("other", otherKeyAttributeType, true);
        add(map, "KEKIdentifier", seqType);

        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("kekid", get(map, "KEKIdentifier"));
        seqType.add("keyEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("encryptedKey", OctetStringType.getInstance());
        add(map, "KEKRecipientInfo", seqType);

        // keyDerivationAlgorithm is the only optional PasswordRecipientInfo field.
        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("keyDerivationAlgorithm", new TaggedType(ASN1Object.Context, 0, true, get(map, "AlgorithmIdentifier")), true);
        seqType.add("keyEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("encryptedKey", OctetStringType.getInstance());
        add(map, "PasswordRecipientInfo", seqType);

        SequenceWithAnyDefinedByType otherRecipientInfoType = new SequenceWithAnyDefinedByType();
        otherRecipientInfoType.add("other", AnyType.getInstance());
        add(map, "OtherRecipientInfo", otherRecipientInfoType);

        // ktri is the untagged alternative; kari, kekri, pwri and ori use tags 1 to 4 with the
        // true flag.
        choiceType = new ChoiceType();
        choiceType.add("ktri", get(map, "KeyTransRecipientInfo"));
        choiceType.add("kari", new TaggedType(ASN1Object.Context, 1, true, get(map, "KeyAgreeRecipientInfo")));
        choiceType.add("kekri", new TaggedType(ASN1Object.Context, 2, true, get(map, "KEKRecipientInfo")));
        choiceType.add("pwri", new TaggedType(ASN1Object.Context, 3, true, get(map, "PasswordRecipientInfo")));
        choiceType.add("ori", new TaggedType(ASN1Object.Context, 4, true, otherRecipientInfoType));
        add(map, "RecipientInfo", choiceType);

        // RecipientInfos needs at least one element. EnvelopedData, AuthenticatedData and
        // AuthEnvelopedData all read it.
        SetOfType setofType = new SetOfType(choiceType, 1);
        add(map, "RecipientInfos", setofType);
    }

    /**
     * Registers OriginatorInfo and EncryptedContentInfo first, because EnvelopedData and the later
     * EncryptedData, AuthenticatedData and AuthEnvelopedData builders read them by name.
     */
    private void addEnvelopedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        // Both OriginatorInfo fields are optional.
        seqType.add("certs", new TaggedType(ASN1Object.Context, 0, true, get(map, "CertificateSet")), true);
        seqType.add("crls", new TaggedType(ASN1Object.Context, 1, true, get(map, "RevocationInfoChoices")), true);
        add(map, "OriginatorInfo", seqType);

        seqType = new SequenceType();
        seqType.add("contentType", ObjectIdentifierType.getInstance());
        seqType.add("contentEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
        // encryptedContent is optional and [0] tagged with the true flag.
        seqType.add("encryptedContent", new TaggedType(ASN1Object.Context, 0, true, OctetStringType.getInstance()), true);
        add(map, "EncryptedContentInfo", seqType);

        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("originatorInfo", new TaggedType(ASN1Object.Context, 0, true, get(map, "OriginatorInfo")), true);
        seqType.add("recipientInfos", get(map, "RecipientInfos"));
        seqType.add("encryptedContentInfo", get(map, "EncryptedContentInfo"));
        seqType.add("unprotectedAttrs", new TaggedType(ASN1Object.Context, 1, true, get(map, "Attributes")), true);
        add(map, "EnvelopedData", seqType);
    }

    /**
     * Reuses EncapsulatedContentInfo registered by addSignedDataType, so it must run after that
     * builder.
     */
    private void addDigestedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("digestAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("encapContentInfo", get(map, "EncapsulatedContentInfo"));
        seqType.add("digest", OctetStringType.getInstance());
        add(map, "DigestedData", seqType);
    }

    /**
     * Only version, the shared EncryptedContentInfo and optional [1] attributes; there are no
     * originator or recipient fields.
     */
    private void addEncryptedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("encryptedContentInfo", get(map, "EncryptedContentInfo"));
        seqType.add("unprotectedAttrs", new TaggedType(ASN1Object.Context, 1, true, get(map, "Attributes")), true);
        add(map, "EncryptedData", seqType);
    }

    private void addAuthenticatedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // An unnamed inline encapsulated-content sequence whose eContent is a [0] OctetString
        // directly, unlike the choice inside the registered EncapsulatedContentInfo.
        SequenceType encapContentInfoType = new SequenceType();
        encapContentInfoType.add("eContentType", ObjectIdentifierType.getInstance());
        encapContentInfoType.add("eContent", new TaggedType(ASN1Object.Context, 0, false, OctetStringType.getInstance()), true);

        SequenceType seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("originatorInfo", new TaggedType(ASN1Object.Context, 0, true, get(map, "OriginatorInfo")), true);
        seqType.add("recipientInfos", get(map, "RecipientInfos"));
        seqType.add("macAlgorithm", get(map, "AlgorithmIdentifier"));
        // The optional fields use tags 0 to 3 in order: originatorInfo, digestAlgorithm, authAttrs
        // and unauthAttrs.
        seqType.add("digestAlgorithm", new TaggedType(ASN1Object.Context, 1, true, get(map, "AlgorithmIdentifier")), true);
        seqType.add("encapContentInfo", encapContentInfoType);
        seqType.add("authAttrs", new TaggedType(ASN1Object.Context, 2, true, get(map, "Attributes")), true);
        seqType.add("mac", OctetStringType.getInstance());
        seqType.add("unauthAttrs", new TaggedType(ASN1Object.Context, 3, true, get(map, "Attributes")), true);
        add(map, "AuthenticatedData", seqType);
    }

    private void addAuthEnvelopedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("originatorInfo", new TaggedType(ASN1Object.Context, 0, true, get(map, "OriginatorInfo")), true);
        seqType.add("recipientInfos", get(map, "RecipientInfos"));
        // Embeds the shared EncryptedContentInfo as authEncryptedContentInfo; authAttrs and
        // unauthAttrs use tags 1 and 2, with mac between them.
        seqType.add("authEncryptedContentInfo", get(map, "EncryptedContentInfo"));

        seqType.add("authAttrs", new TaggedType(ASN1Object.Context, 1, true, get(map, "Attributes")), true);
        seqType.add("mac", OctetStringType.getInstance());
        seqType.add("unauthAttrs", new TaggedType(ASN1Object.Context, 2, true, get(map, "Attributes")), true);

        add(map, "AuthEnvelopedData", seqType);
    }

    /**
     * ContentInfo is an InstanceOfType keyed by content-type OIDs and mapped to the content
     * descriptors built above. It reads SignedData, EnvelopedData, DigestedData, EncryptedData,
     * AuthenticatedData and AuthEnvelopedData, so it runs after all of them.
     */
    private void addContentInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        InstanceOfType type = new InstanceOfType();
        // PKCS7 data
        type.add("1.2.840.113549.1.7.1", OctetStringType.getInstance());
        // PKCS7 signed-data
        type.add("1.2.840.113549.1.7.2", get(map, "SignedData"));
        // PKCS7 enveloped-data
        type.add("1.2.840.113549.1.7.3", get(map, "EnvelopedData"));
        // PKCS7 digested-data
        type.add("1.2.840.113549.1.7.5", get(map, "DigestedData"));
        // PKCS7 encrypted-data
        type.add("1.2.840.113549.1.7.6", get(map, "EncryptedData"));

        // PKCS9 authenticated-data
        type.add("1.2.840.113549.1.9.16.1.2", get(map, "AuthenticatedData"));
        // PKCS9 authenticated-enveloped-data
        type.add("1.2.840.113549.1.9.16.1.23", get(map, "AuthEnvelopedData"));

        // Two further OIDs map to SignedData and EnvelopedData.
        type.add("1.2.156.10197.6.1.4.2.2", get(map, "SignedData"));
        type.add("1.2.156.10197.6.1.4.2.3", get(map, "EnvelopedData"));
        type.add("1.2.156.10197.6.1.4.2.2", get(map, "SignedData"));
        // The key other maps to AnyType.
        type.add("other", AnyType.getInstance());

        // TimeStampResp embeds this ContentInfo as its timeStampToken.
        add(map, "ContentInfo", type);
    }

    private void addCCMParametersType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("aes-nonce", OctetStringType.getInstance());
        // aes-ICVlen has a default Integer of 12 instead of the optional flag.
        seqType.add("aes-ICVlen", IntegerType.getInstance(), new Integer(12L));

        add(map, "CCMParameters", seqType);

    }

    /**
     * The same two fields and default as CCMParameters, in a separate descriptor under its own
     * name.
     */
    private void addGCMParametersType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("aes-nonce", OctetStringType.getInstance());
        seqType.add("aes-ICVlen", IntegerType.getInstance(), new Integer(12L));

        add(map, "GCMParameters", seqType);

    }

    /**
     * Order inside the CMS group: identifiers, then sets and choices, then SignedData, recipient
     * infos, EnvelopedData and the remaining content types, then ContentInfo after every content
     * type it maps. The AES parameter sequences read nothing and come last.
     */
    private void addCMSType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        addIssuerAndSerialNumberType(map);
        addSignerInfoType(map);
        addCertificateSetType(map);
        addRevocationInfoChoicesType(map);
        addSignedDataType(map);
        addRecipientInfosType(map);
        addEnvelopedDataType(map);
        addDigestedDataType(map);
        addEncryptedDataType(map);
        addAuthenticatedDataType(map);
        addAuthEnvelopedDataType(map);
        addContentInfoType(map);
        addCCMParametersType(map);
        addGCMParametersType(map);
    }

    /**
     * Registers MessageImprint first; TimeStampReq and later TSTInfo both read it by name.
     */
    private void addTimeStampReqType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("hashAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("hashedMessage", OctetStringType.getInstance());
        add(map, "MessageImprint", seqType);

        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("messageImprint", get(map, "MessageImprint"));
        seqType.add("reqPolicy", ObjectIdentifierType.getInstance(), true);
        seqType.add("nonce", IntegerType.getInstance(), true);
        // certReq defaults to Boolean.False; reqPolicy and nonce are optional; extensions is an
        // optional [0] Extensions with the true flag.
        seqType.add("certReq", BooleanType.getInstance(), Boolean.False);
        seqType.add("extensions", new TaggedType(ASN1Object.Context, 0, true, get(map, "Extensions")), true);
        add(map, "TimeStampReq", seqType);
    }

    private void addTimeStampRespType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // PKIFreeText is a non-empty SEQUENCE OF UTF8String and is the optional statusString of
        // PKIStatusInfo.
        SequenceOfType seqofType = new SequenceOfType(UTF8StringType.getInstance(), 1);
        add(map, "PKIFreeText", seqofType);

        SequenceType seqType = new SequenceType();
        seqType.add("status", IntegerType.getInstance());
        seqType.add("statusString", seqofType, true);
        seqType.add("failInfo", BitStringType.getInstance(), true);
        add(map, "PKIStatusInfo", seqType);

        seqType = new SequenceType();
        seqType.add("status", get(map, "PKIStatusInfo"));
        // timeStampToken is optional, so a response may consist of the status alone.
        seqType.add("timeStampToken", get(map, "ContentInfo"), true);
        add(map, "TimeStampResp", seqType);

        // All three Accuracy parts are optional; seconds is untagged, while millis and micros use
        // tags 0 and 1.
        seqType = new SequenceType();
        seqType.add("seconds", IntegerType.getInstance(), true);
        seqType.add("millis", new TaggedType(ASN1Object.Context, 0, true, IntegerType.getInstance()), true);
        seqType.add("micros", new TaggedType(ASN1Object.Context, 1, true, IntegerType.getInstance()), true);
        add(map, "Accuracy", seqType);

        // TSTInfo reads MessageImprint and Accuracy registered above. ordering defaults to
        // Boolean.False, tsa is an optional [0] GeneralName with the false flag, and extensions is
        // an optional [1] with the true flag.
        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("policy", ObjectIdentifierType.getInstance());
        seqType.add("messageImprint", get(map, "MessageImprint"));
        seqType.add("serialNumber", IntegerType.getInstance());
        seqType.add("genTime", GeneralizedTimeType.getInstance());
        seqType.add("accuracy", get(map, "Accuracy"), true);
        seqType.add("ordering", BooleanType.getInstance(), Boolean.False);
        seqType.add("nonce", IntegerType.getInstance(), true);
        seqType.add("tsa", new TaggedType(ASN1Object.Context, 0, false, get(map, "GeneralName")), true);
        seqType.add("extensions", new TaggedType(ASN1Object.Context, 1, true, get(map, "Extensions")), true);
        add(map, "TSTInfo", seqType);
    }

    /**
     * The request builder runs before the response builder, since TSTInfo reads MessageImprint
     * from it.
     */
    private void addTSPType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        addTimeStampReqType(map);
        addTimeStampRespType(map);
    }

    //	AttributeCertificateInfo ::= SEQUENCE {
    //		version              AttCertVersion, -- version is v2
    //		holder               Holder,
    //		issuer               AttCertIssuer,
    //		signature            AlgorithmIdentifier,
    //		serialNumber         CertificateSerialNumber,
    //		attrCertValidityPeriod   AttCertValidityPeriod,
    //		attributes           SEQUENCE OF Attribute,
    //		issuerUniqueID       UniqueIdentifier OPTIONAL,
    //		extensions           Extensions OPTIONAL }
    //		
    //	AttributeCertificate ::= SEQUENCE {
    //		acinfo               AttributeCertificateInfo,
    //		signatureAlgorithm   AlgorithmIdentifier,
    //		signatureValue       BIT STRING }
    private void addAttributeCertificateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Builds the attribute-certificate family from the bottom up; each piece is registered
        // before the next one reads it by name. version is a plain required Integer here.
        SequenceType seqType = new SequenceType();
        seqType.add("notBeforeTime", GeneralizedTimeType.getInstance());
        seqType.add("notAfterTime", GeneralizedTimeType.getInstance());
        add(map, "AttCertValidityPeriod", seqType);

        //		IssuerSerial  ::=  SEQUENCE {
        //			 issuer         GeneralNames,
        //			 serial         CertificateSerialNumber,
        //			 issuerUID      UniqueIdentifier OPTIONAL
        //		}
        seqType = new SequenceType();
        // IssuerSerial is reused by V2Form, Holder and TargetCert.
        seqType.add("issuer", get(map, "GeneralNames"));
        seqType.add("serial", IntegerType.getInstance());
        seqType.add("issuerUID", BitStringType.getInstance(), true);
        add(map, "IssuerSerial", seqType);

        //		ObjectDigestInfo  ::=  SEQUENCE {
        //		    digestedObjectType  ENUMERATED {
        //		                                    publicKey            (0),
        //		                                    publicKeyCert        (1),
        //		                                    otherObjectTypes     (2) },
        //		                                    -- otherObjectTypes MUST NOT
        //		                                    -- MUST NOT be used in this
        //		                                    -- profile
        //		    otherObjectTypeID   OBJECT IDENTIFIER OPTIONAL,
        //		    digestAlgorithm     AlgorithmIdentifier,
        //		    objectDigest        BIT STRING
        //		}
        seqType = new SequenceType();
        // digestedObjectType is the bare Enumerated singleton; no list of permitted values is
        // given here.
        seqType.add("digestedObjectType", EnumeratedType.getInstance());
        seqType.add("otherObjectTypeID", ObjectIdentifierType.getInstance(), true);
        seqType.add("digestAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("objectDigest", BitStringType.getInstance());
        add(map, "ObjectDigestInfo", seqType);

        //		V2Form ::= SEQUENCE  {
        //		    issuerName            GeneralNames  OPTIONAL,
        //		    baseCertificateID     [0] IssuerSerial  OPTIONAL,
        //		    objectDigestInfo      [1] ObjectDigestInfo  OPTIONAL
        //		      -- issuerName MUST be present in this profile
        //		      -- baseCertificateID and objectDigestInfo MUST NOT
        //		      -- be present in this profile
        //		}
        seqType = new SequenceType();
        // issuerName is untagged and optional, while the other two V2Form fields use tags 0 and 1
        // with the true flag.
        seqType.add("issuerName", get(map, "GeneralNames"), true);
        seqType.add("baseCertificateID", new TaggedType(ASN1Object.Context, 0, true, get(map, "IssuerSerial")), true);
        seqType.add("objectDigestInfo", new TaggedType(ASN1Object.Context, 1, true, get(map, "ObjectDigestInfo")), true);
        add(map, "V2Form", seqType);

        //		AttCertIssuer ::= CHOICE {
        //		    v1Form   GeneralNames,  -- MUST NOT be used in this profile
        //		    v2Form   [0] V2Form     -- v2 only
        //		}
        ChoiceType choiceType = new ChoiceType();
        // v1Form is untagged GeneralNames, and v2Form is a [0] V2Form taken from the local seqType
        // before it is reused.
        choiceType.add("v1Form", get(map, "GeneralNames"));
        choiceType.add("v2Form", new TaggedType(ASN1Object.Context, 0, true, seqType));
        add(map, "AttCertIssuer", choiceType);

        //		Holder ::= SEQUENCE {
        //		    baseCertificateID   [0] IssuerSerial  OPTIONAL,
        //		        -- the issuer and serial number of
        //		        -- the holder's Public Key Certificate
        //		    entityName          [1] GeneralNames  OPTIONAL,
        //		        -- the name of the claimant or role
        //		    objectDigestInfo    [2] ObjectDigestInfo  OPTIONAL
        //		        -- used to directly authenticate the holder,
        //		        -- for example, an executable
        //		}
        seqType = new SequenceType();
        // Every Holder field is optional, tagged 0 to 2.
        seqType.add("baseCertificateID", new TaggedType(ASN1Object.Context, 0, true, get(map, "IssuerSerial")), true);
        seqType.add("entityName", new TaggedType(ASN1Object.Context, 1, true, get(map, "GeneralNames")), true);
        seqType.add("objectDigestInfo", new TaggedType(ASN1Object.Context, 2, true, get(map, "ObjectDigestInfo")), true);
        add(map, "Holder", seqType);

        //		AttributeCertificateInfo ::= SEQUENCE {
        //		    version        AttCertVersion -- version is v2,
        //		    holder         Holder,
        //		    issuer         AttCertIssuer,
        //		    signature      AlgorithmIdentifier,
        //		    serialNumber   CertificateSerialNumber,
        //		    attrCertValidityPeriod   AttCertValidityPeriod,
        //		    attributes     SEQUENCE OF Attribute,
        //		    issuerUniqueID UniqueIdentifier OPTIONAL,
        //		    extensions     Extensions OPTIONAL
        //		}
        seqType = new SequenceType();
        seqType.add("version", IntegerType.getInstance());
        seqType.add("holder", get(map, "Holder"));
        seqType.add("issuer", get(map, "AttCertIssuer"));
        seqType.add("signature", get(map, "AlgorithmIdentifier"));
        seqType.add("serialNumber", IntegerType.getInstance());
        seqType.add("attrCertValidityPeriod", get(map, "AttCertValidityPeriod"));
        // attributes is an inline SEQUENCE OF Attribute with no minimum.
        seqType.add("attributes", new SequenceOfType(get(map, "Attribute")));
        seqType.add("issuerUniqueID", BitStringType.getInstance(), true);
        // extensions is the untagged Extensions list and is optional.
        seqType.add("extensions", get(map, "Extensions"), true);
        add(map, "AttributeCertificateInfo", seqType);

        //		AttributeCertificate ::= SEQUENCE {
        //		   acinfo                 AttributeCertificateInfo,
        //		   signatureAlgorithm     AlgorithmIdentifier,
        //		   signatureValue         BIT STRING
        //		}
        seqType = new SequenceType();
        // AttributeCertificate wraps AttributeCertificateInfo with the outer algorithm and
        // signatureValue; CertificateChoices in the CMS group reads it.
        seqType.add("acinfo", get(map, "AttributeCertificateInfo"));
        seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("signatureValue", BitStringType.getInstance());
        add(map, "AttributeCertificate", seqType);
    }

    /**
     * Reads IssuerSerial and ObjectDigestInfo from addAttributeCertificateType and GeneralName
     * from addGeneralNamesType, then registers TargetCert, Target, Targets and ProxyInfo.
     */
    private void addTargetsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        //		Targets ::= SEQUENCE OF Target  -- alternative targets

        //		Target ::= CHOICE {
        //		      targetName          [0] GeneralName,
        //		      targetGroup         [1] GeneralName,
        //		      targetCert          [2] TargetCert
        //		}

        //		TargetCert ::= SEQUENCE {
        //	         targetCertificate    IssuerSerial,
        //	         targetName           GeneralName OPTIONAL,
        //	         certDigestInfo       ObjectDigestInfo OPTIONAL
        //	       }

        SequenceType seqType = new SequenceType();
        seqType.add("targetCertificate", get(map, "IssuerSerial"));
        seqType.add("targetName", get(map, "GeneralName"), true);
        seqType.add("certDigestInfo", get(map, "ObjectDigestInfo"), true);
        add(map, "TargetCert", seqType);

        ChoiceType choiceType = new ChoiceType();
        // targetName and targetGroup wrap the GeneralName choice with the false flag, while
        // targetCert wraps the TargetCert sequence with true.
        choiceType.add("targetName", new TaggedType(ASN1Object.Context, 0, false, get(map, "GeneralName")));
        choiceType.add("targetGroup", new TaggedType(ASN1Object.Context, 1, false, get(map, "GeneralName")));
        choiceType.add("targetCert", new TaggedType(ASN1Object.Context, 2, true, seqType));
        add(map, "Target", choiceType);

        SequenceOfType seqofType = new SequenceOfType(choiceType);
        add(map, "Targets", seqofType);

        //		ProxyInfo ::= SEQUENCE OF Targets
        seqofType = new SequenceOfType(get(map, "Targets"));
        // ProxyInfo is a SEQUENCE OF Targets, read back by name just after registration, so one
        // list is nested inside another.
        add(map, "ProxyInfo", seqofType);
    }

    /**
     * The Values choice and its list are inline and unnamed; only IetfAttrSyntax is registered.
     */
    private void addIetfAttrSyntaxType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        //		Values::= SEQUENCE OF CHOICE  {
        //			   octets   OCTET STRING,
        //			   oid      OBJECT IDENTIFIER,
        //			   string   UTF8String
        //		}
        ChoiceType choiceType = new ChoiceType();
        choiceType.add("octets", OctetStringType.getInstance());
        choiceType.add("oid", ObjectIdentifierType.getInstance());
        choiceType.add("string", UTF8StringType.getInstance());
        SequenceOfType seqofType = new SequenceOfType(choiceType);

        //		IetfAttrSyntax ::= SEQUENCE {
        //		    policyAuthority [0] GeneralNames    OPTIONAL,
        //		    values          Values
        //		}
        SequenceType seqType = new SequenceType();
        // policyAuthority is an optional [0] GeneralNames with the true flag; values is required.
        seqType.add("policyAuthority", new TaggedType(ASN1Object.Context, 0, true, get(map, "GeneralNames")), true);
        seqType.add("values", seqofType);
        add(map, "IetfAttrSyntax", seqType);
    }

    private void addSvceAuthInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        //		SvceAuthInfo ::= SEQUENCE {
        //		    service  GeneralName,
        //		    ident    GeneralName,
        //		    authInfo OCTET STRING OPTIONAL
        //		}
        SequenceType seqType = new SequenceType();
        // service and ident are both required GeneralName choices; authInfo is optional.
        seqType.add("service", get(map, "GeneralName"));
        seqType.add("ident", get(map, "GeneralName"));
        seqType.add("authInfo", OctetStringType.getInstance(), true);
        add(map, "SvceAuthInfo", seqType);
    }

    private void addRoleSyntaxType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        //		RoleSyntax ::= SEQUENCE {
        //		     roleAuthority   [0] GeneralNames OPTIONAL,
        //		     roleName        [1] GeneralName
        //		}
        SequenceType seqType = new SequenceType();
        // roleAuthority is optional [0] with the true flag; roleName is required [1] with the
        // false flag, as it wraps the GeneralName choice.
        seqType.add("roleAuthority", new TaggedType(ASN1Object.Context, 0, true, get(map, "GeneralNames")), true);
        seqType.add("roleName", new TaggedType(ASN1Object.Context, 1, false, get(map, "GeneralName")));
        add(map, "RoleSyntax", seqType);
    }

    //	Clearance ::= SEQUENCE {
    //		policyId        [0] OBJECT IDENTIFIER,
    //		classList       [1] ClassList DEFAULT {unclassified},
    //		securityCategories [2] SET SIZE (1..MAX) OF SecurityCategory OPTIONAL
    //	}

    //	     SecurityCategory ::= SEQUENCE {
    //	        type            [0] OBJECT IDENTIFIER,
    //	        value           [1] ANY DEFINED BY type
    //	     }

    private void addClearanceType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Registers two families: RFC3281SecurityCategory and RFC3281Clearance, with context tags
        // on every field, then SecurityCategory and Clearance, whose top-level Clearance fields
        // are untagged.
        SequenceType seqType = new SequenceType();
        seqType.add("type", new TaggedType(ASN1Object.Context, 0, true, ObjectIdentifierType.getInstance()));
        seqType.add("value", new TaggedType(ASN1Object.Context, 1, true, AnyType.getInstance()));
        add(map, "RFC3281SecurityCategory", seqType);

        seqType = new SequenceType();
        seqType.add("policyId", new TaggedType(ASN1Object.Context, 0, true, ObjectIdentifierType.getInstance()));

        // The class-list default is a BitString built from a six-element boolean array in which
        // only index 1 is true. The same content is rebuilt below for the untagged Clearance.
        boolean[] classList = new boolean[6];
        classList[1] = true;
        // The second field is registered under the name roleName. Its default TaggedValue repeats
        // the [1] tag and flag of its type, and an optional [2] SET OF RFC3281SecurityCategory
        // follows.
        seqType.add("roleName", new TaggedType(ASN1Object.Context, 1, true, BitStringType.getInstance()), new TaggedValue(ASN1Object.Context, 1, true,
                new BitString(classList)));

        //		securityCategories [2] SET SIZE (1..MAX) OF SecurityCategory OPTIONAL
        seqType.add("securityCategories", new TaggedType(ASN1Object.Context, 2, true, new SetOfType(get(map, "RFC3281SecurityCategory"))), true);
        add(map, "RFC3281Clearance", seqType);

        //	SecurityCategory ::= SEQUENCE {
        //		type            [0] OBJECT IDENTIFIER,
        //		value           [1] ANY DEFINED BY type
        //	}
        seqType = new SequenceType();
        // SecurityCategory differs from the RFC3281 form only in wrapping value with the false
        // flag instead of true.
        seqType.add("type", new TaggedType(ASN1Object.Context, 0, true, ObjectIdentifierType.getInstance()));
        seqType.add("value", new TaggedType(ASN1Object.Context, 1, false, AnyType.getInstance()));
        add(map, "SecurityCategory", seqType);

        //	Clearance ::= SEQUENCE {
        //		policyId        OBJECT IDENTIFIER,
        //		classList       ClassList DEFAULT {unclassified},
        //		securityCategories SET OF SecurityCategory OPTIONAL
        //	}

        seqType = new SequenceType();
        seqType.add("policyId", ObjectIdentifierType.getInstance());
        boolean[] untaggedClassList = new boolean[6];
        untaggedClassList[1] = true;
        // In the untagged form the default is a bare BitString rather than a TaggedValue, and
        // securityCategories is an untagged optional SET OF SecurityCategory.
        seqType.add("roleName", BitStringType.getInstance(), new BitString(untaggedClassList));
        seqType.add("securityCategories", new SetOfType(get(map, "SecurityCategory")), true);
        add(map, "Clearance", seqType);
    }

    //	ACClearAttrs ::= SEQUENCE {
    //		acIssuer            GeneralName,
    //		acSerial            INTEGER,
    //		attrs               SEQUENCE OF Attribute
    //	}

    private void addACClearAttrsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Reads GeneralName and Attribute; attrs is an inline SEQUENCE OF Attribute.
        SequenceType seqType = new SequenceType();
        seqType.add("acIssuer", get(map, "GeneralName"));
        seqType.add("acSerial", IntegerType.getInstance());
        seqType.add("attrs", new SequenceOfType(get(map, "Attribute")));
        add(map, "ACClearAttrs", seqType);
    }

    //	AAControls ::= SEQUENCE {
    //		pathLenConstraint       INTEGER (0..MAX) OPTIONAL,
    //		permittedAttrs          [0] AttrSpec OPTIONAL,
    //		excludedAttrs           [1] AttrSpec OPTIONAL,
    //		permitUnSpecified       BOOLEAN DEFAULT TRUE
    //	}

    //	AttrSpec ::= SEQUENCE OF OBJECT IDENTIFIER

    private void addAAControlsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // One AttrSpec instance serves both permittedAttrs and excludedAttrs, under tags 0 and 1.
        SequenceOfType seqofType = new SequenceOfType(ObjectIdentifierType.getInstance());
        add(map, "AttrSpec", seqofType);

        SequenceType seqType = new SequenceType();
        seqType.add("pathLenConstraint", IntegerType.getInstance(), true);
        seqType.add("permittedAttrs", new TaggedType(ASN1Object.Context, 0, true, seqofType), true);
        seqType.add("excludedAttrs", new TaggedType(ASN1Object.Context, 1, true, seqofType), true);
        // permitUnSpecified gets a DEFAULT of Boolean.True.
        seqType.add("permitUnSpecified", BooleanType.getInstance(), Boolean.True);
        add(map, "AAControls", seqType);
    }

    /**
     * Registers ESSCertID_IssuerSerial, a GeneralNames plus serial pair, and builds ESSCertID and
     * ESSCertIDv2 on it; the CAdES OtherCertID reads the same pair.
     */
    private void addESSCertIDType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("issuer", get(map, "GeneralNames"));
        seqType.add("serialNumber", IntegerType.getInstance());
        add(map, "ESSCertID_IssuerSerial", seqType);

        seqType = new SequenceType();
        seqType.add("certHash", OctetStringType.getInstance());
        seqType.add("issuerSerial", get(map, "ESSCertID_IssuerSerial"), true);
        add(map, "ESSCertID", seqType);

        // The v2 hashAlgorithm default is a Sequence of the AlgorithmIdentifier type holding only
        // a fixed OID with no parameter, which the optional parameters field allows.
        SequenceType algoType = (SequenceType) get(map, "AlgorithmIdentifier");
        Sequence seq = new Sequence(algoType);
        seq.add(new ObjectIdentifier("2.16.840.1.101.3.4.2.1"));
        seqType = new SequenceType();
        // Passing a Sequence value makes hashAlgorithm a defaulted field; certHash stays required
        // and issuerSerial optional.
        seqType.add("hashAlgorithm", algoType, seq);
        seqType.add("certHash", OctetStringType.getInstance());
        seqType.add("issuerSerial", get(map, "ESSCertID_IssuerSerial"), true);
        add(map, "ESSCertIDv2", seqType);
    }

    /**
     * SigningCertificate and SigningCertificateV2 differ only in their certs element type; both
     * take an optional SEQUENCE OF PolicyInformation.
     */
    private void addSigningCertificateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("certs", new SequenceOfType(get(map, "ESSCertID")));
        seqType.add("policies", new SequenceOfType(get(map, "PolicyInformation")), true);
        add(map, "SigningCertificate", seqType);

        seqType = new SequenceType();
        seqType.add("certs", new SequenceOfType(get(map, "ESSCertIDv2")));
        seqType.add("policies", new SequenceOfType(get(map, "PolicyInformation")), true);
        add(map, "SigningCertificateV2", seqType);
    }

    /**
     * Order matters here: SigningCertificate reads ESSCertID, which addESSCertIDType registers,
     * and the encryption-key preference reads CMS names registered earlier in init.
     */
    private void addSMIMEAttributeType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        addSMIMECapabilitiesType(map);
        addESSCertIDType(map);
        addSigningCertificateType(map);
        addSMIMEEncryptionKeyPreferenceType(map);
        addRC2_CBC_parameterType(map);
    }

    private void addSMIMEEncryptionKeyPreferenceType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        ChoiceType choiceType = new ChoiceType();
        // The alternatives are tagged 0 to 2 with the true flag; receipentKeyId wraps
        // RecipientKeyIdentifier from the CMS group.
        choiceType.add("issuerAndSerialNumber", new TaggedType(ASN1Object.Context, 0, true, get(map, "IssuerAndSerialNumber")));
        choiceType.add("receipentKeyId", new TaggedType(ASN1Object.Context, 1, true, get(map, "RecipientKeyIdentifier")));
        choiceType.add("subjectAltKeyIdentifier", new TaggedType(ASN1Object.Context, 2, true, OctetStringType.getInstance()));
        add(map, "SMIMEEncryptionKeyPreference", choiceType);
    }

    /**
     * rc2ParameterVersion is optional and iv is required.
     */
    private void addRC2_CBC_parameterType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("rc2ParameterVersion", IntegerType.getInstance(), true);
        seqType.add("iv", OctetStringType.getInstance());
        add(map, "RC2-CBC-parameter", seqType);
    }

    /**
     * SM2Cipher must come before SM2EnvelopedKey, which embeds it.
     */
    private void addSM2Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
        addSM2CipherType(map);
        addSM2SignatureType(map);
        addSM2EnvelopedKeyType(map);
    }

    /**
     * Four required fields: two Integer coordinates followed by two OctetStrings.
     */
    private void addSM2CipherType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("xCoordinate", IntegerType.getInstance());
        seqType.add("yCoordinate", IntegerType.getInstance());
        seqType.add("hash", OctetStringType.getInstance());
        seqType.add("cipherText", OctetStringType.getInstance());
        add(map, "SM2Cipher", seqType);
    }

    /**
     * The same r and s shape as Dss-Sig-Value, but a separate descriptor.
     */
    private void addSM2SignatureType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("r", IntegerType.getInstance());
        seqType.add("s", IntegerType.getInstance());
        add(map, "SM2Signature", seqType);
    }

    private void addSM2EnvelopedKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        // symAlgID is an AlgorithmIdentifier.
        seqType.add("symAlgID", get(map, "AlgorithmIdentifier"));
        // symEncryptedKey reads SM2Cipher registered by addSM2CipherType.
        seqType.add("symEncryptedKey", get(map, "SM2Cipher"));
        seqType.add("sm2PublicKey", BitStringType.getInstance());
        seqType.add("sm2EncryptedPrivateKey", BitStringType.getInstance());
        add(map, "SM2EnvelopedKey", seqType);
    }

    private void addBelrerixIdentificationItemsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Each item holds type and encode Integers and an OctetString value.
        SequenceType seqType = new SequenceType();
        seqType.add("type", IntegerType.getInstance());
        seqType.add("encode", IntegerType.getInstance());
        seqType.add("value", OctetStringType.getInstance());
        add(map, "BelrerixIdentificationItem", seqType);

        // BelrerixIdentificationItems requires at least one item.
        SequenceOfType seqofType = new SequenceOfType(seqType, 1);
        add(map, "BelrerixIdentificationItems", seqofType);

    }

    //	   CAdES类型
    //	   
    //	   OtherSigningCertificate ::=  SEQUENCE {
    //	       certs        SEQUENCE OF OtherCertID,
    //	       policies     SEQUENCE OF PolicyInformation OPTIONAL
    //	   }
    //	   
    //	   OtherHashAlgAndValue ::= SEQUENCE {
    //	        hashAlgorithm     AlgorithmIdentifier,
    //	        hashValue         OCTET STRING
    //	   }
    //	   
    //	   OtherHash ::= CHOICE {
    //	        sha1Hash          OCTET STRING,         -- This contains a SHA-1 hash
    //	        otherHash         OtherHashAlgAndValue
    //	   }
    //	   
    //	   OtherCertID ::= SEQUENCE {
    //	       otherCertHash      OtherHash,
    //	       issuerSerial       ESSCertID::IssuerSerial OPTIONAL
    //	   }

    private void addOtherSigningCertificateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Registers OtherHashAlgAndValue, the OtherHash choice and OtherCertID here, because
        // addSignaturePolicyIdentifierType and the reference builders below read them.
        SequenceType seqType = new SequenceType();
        seqType.add("hashAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("hashValue", OctetStringType.getInstance());
        add(map, "OtherHashAlgAndValue", seqType);

        // Both OtherHash alternatives are untagged: an OctetString and the OtherHashAlgAndValue
        // sequence.
        ChoiceType choiceType = new ChoiceType();
        choiceType.add("sha1Hash", OctetStringType.getInstance());
        choiceType.add("otherHash", seqType);
        add(map, "OtherHash", choiceType);

        seqType = new SequenceType();
        seqType.add("otherCertHash", choiceType);
        seqType.add("issuerSerial", get(map, "ESSCertID_IssuerSerial"), true);
        add(map, "OtherCertID", seqType);
        // The OtherCertID list is inline for OtherSigningCertificate; CompleteCertificateRefs
        // builds its own list from the registered name.
        SequenceOfType seqOfType = new SequenceOfType(seqType);

        seqType = new SequenceType();
        seqType.add("certs", seqOfType);
        seqType.add("policies", new SequenceOfType(get(map, "PolicyInformation")), true);
        add(map, "OtherSigningCertificate", seqType);
    }

    //	SignaturePolicyIdentifier ::= CHOICE {
    //		SignaturePolicyId      SignaturePolicyId,
    //		SignaturePolicyImplied SignaturePolicyImplied
    //	}
    //	
    //	SignaturePolicyId ::= SEQUENCE {
    //	       sigPolicyId           SigPolicyId,
    //	       sigPolicyHash         SigPolicyHash,
    //	       sigPolicyQualifiers   SEQUENCE SIZE (1..MAX) OF
    //	                               SigPolicyQualifierInfo OPTIONAL
    //	   }
    //	SigPolicyId ::= OBJECT IDENTIFIER
    //	
    //	SigPolicyHash ::= OtherHashAlgAndValue
    //	      
    //	SigPolicyQualifierInfo ::= SEQUENCE {
    //	           sigPolicyQualifierId  SigPolicyQualifierId,
    //	           sigQualifier          ANY DEFINED BY sigPolicyQualifierId }

    //	SignaturePolicyImplied ::= NULL

    private void addSignaturePolicyIdentifierType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("sigPolicyId", ObjectIdentifierType.getInstance());
        seqType.add("sigPolicyHash", get(map, "OtherHashAlgAndValue"));
        // sigPolicyQualifiers uses PolicyQualifierInfo from the certificate-policies builder as
        // its element type and must hold at least one entry when present.
        seqType.add("sigPolicyQualifiers", new SequenceOfType(get(map, "PolicyQualifierInfo"), 1), true);
        add(map, "SignaturePolicyId", seqType);

        // The choice offers an untagged sequence and an untagged Null.
        ChoiceType choiceType = new ChoiceType();
        choiceType.add("signaturePolicyId", seqType);
        choiceType.add("signaturePolicyImplied", NullType.getInstance());
        add(map, "SignaturePolicyIdentifier", choiceType);
    }

    //	CommitmentTypeIndication ::= SEQUENCE {
    //		commitmentTypeId   CommitmentTypeIdentifier,
    //		commitmentTypeQualifier   SEQUENCE SIZE (1..MAX) OF
    //		    CommitmentTypeQualifier OPTIONAL
    //	}
    //	
    //	CommitmentTypeIdentifier ::= OBJECT IDENTIFIER
    //	
    //	CommitmentTypeQualifier ::= SEQUENCE {
    //		commitmentTypeIdentifier  CommitmentTypeIdentifier,
    //		qualifier          ANY DEFINED BY commitmentTypeIdentifier OPTIONAL }

    private void addCommitmentTypeIndicationType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("commitmentTypeId", ObjectIdentifierType.getInstance());
        // commitmentTypeQualifier also uses PolicyQualifierInfo as its element type, with a
        // minimum of one.
        seqType.add("commitmentTypeQualifier", new SequenceOfType(get(map, "PolicyQualifierInfo"), 1), true);

        add(map, "CommitmentTypeIndication", seqType);
    }

    //	
    //	SignerLocation ::= SEQUENCE {
    //		countryName        [0] DirectoryString OPTIONAL,
    //		localityName       [1] DirectoryString OPTIONAL,
    //		postalAdddress     [2] PostalAddress OPTIONAL
    //	}
    //	  
    //	PostalAddress ::= SEQUENCE SIZE(1..6) OF DirectoryString
    private void addSignerLocationType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // PostalAddress uses both size arguments, allowing 1 to 6 DirectoryString entries.
        SequenceOfType seqofType = new SequenceOfType(get(map, "DirectoryString"), 1, 6);
        add(map, "PostalAddress", seqofType);

        SequenceType seqType = new SequenceType();
        // Each optional SignerLocation field wraps a CHOICE or a list with the false flag. Path
        // lookups must use the third field name, postalAdddress, exactly as written.
        seqType.add("countryName", new TaggedType(ASN1Object.Context, 0, false, get(map, "DirectoryString")), true);
        seqType.add("localityName", new TaggedType(ASN1Object.Context, 1, false, get(map, "DirectoryString")), true);
        seqType.add("postalAdddress", new TaggedType(ASN1Object.Context, 2, false, seqofType), true);
        add(map, "SignerLocation", seqType);
    }

    //	SignerAttribute ::= SEQUENCE OF CHOICE {
    //		claimedAttributes   [0] ClaimedAttributes,
    //		certifiedAttributes [1] CertifiedAttributes }
    //	
    //	ClaimedAttributes ::= SEQUENCE OF Attribute
    //	
    //	CertifiedAttributes ::= SEQUENCE OF AttributeCertificate

    private void addSignerAttributeType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Each alternative wraps a fresh inline SEQUENCE OF under [0] or [1] with the false flag;
        // only the choice and the outer list get names.
        ChoiceType choiceType = new ChoiceType();
        choiceType.add("claimedAttributes", new TaggedType(ASN1Object.Context, 0, false, new SequenceOfType(get(map, "Attribute"))));
        choiceType.add("certifiedAttributes", new TaggedType(ASN1Object.Context, 1, false, new SequenceOfType(get(map, "AttributeCertificate"))));
        add(map, "SignerAttributeItem", choiceType);

        SequenceOfType seqofType = new SequenceOfType(choiceType);
        add(map, "SignerAttribute", seqofType);
    }

    //	CompleteCertificateRefs ::= SEQUENCE OF OtherCertID
    //	AttributeCertificateRefs ::= SEQUENCE OF OtherCertID

    private void addCompleteCertificateRefsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Two names for one list of OtherCertID.
        SequenceOfType seqofType = new SequenceOfType(get(map, "OtherCertID"));
        add(map, "CompleteCertificateRefs", seqofType);
        add(map, "AttributeCertificateRefs", seqofType);
    }

    //	 *** CompleteRevocationRefs ::= SEQUENCE OF CrlOcspRef
    //	 *** AttributeRevocationRefs ::= SEQUENCE OF CrlOcspRef
    //	
    //	CrlOcspRef ::= SEQUENCE {
    //		crlids  [0] CRLListID OPTIONAL,
    //		ocspids [1] OcspListID OPTIONAL,
    //		     -- No important advantage in having option for
    //		 -- for several OcspContentIDs
    //	    otherRev      [2] OtherRevRefs OPTIONAL
    //	       -- Other forms of revocation information
    //	}
    //	
    //	CRLListID ::= SEQUENCE {
    //		crls  SEQUENCE OF CrlValidatedID}
    //	
    //	CrlValidatedID ::= SEQUENCE {
    //		crlHash OtherHash,
    //		crlIdentifier CrlIdentifier OPTIONAL}
    //	
    //	CrlIdentifier ::= SEQUENCE {
    //		crlissuer Name,
    //		crlIssuedTime UTCTime,
    //		crlNumber INTEGER OPTIONAL}
    //	
    //	OcspListID ::= SEQUENCE {
    //		ocspResponses SEQUENCE OF OcspResponsesID}
    //	
    //	OcspResponsesID ::= SEQUENCE {
    //		ocspIdentifier    OcspIdentifier,
    //		ocspRepHash       OtherHash OPTIONAL}
    //	
    //	OcspIdentifier ::= SEQUENCE {
    //		ocspResponderID ResponderID, -- As in OCSP response data
    //		producedAt GeneralizedTime   -- As in OCSP response data}
    //	
    //	OtherRevRefs ::= SEQUENCE {
    //		otherRevRefType OBJECT IDENTIFIER,
    //		otherRevRefs ANY DEFINED BY otherRevRefType}

    private void addCompleteRevocationRefsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Registers the leaf sequences first, then the lists and CrlOcspRef that read them by
        // name, and finally two names for the SEQUENCE OF CrlOcspRef.
        SequenceType seqType = new SequenceType();
        seqType.add("otherRevRefType", ObjectIdentifierType.getInstance());
        // Note that <any> varies for each possible OID 
        seqType.add("otherRevRefs", AnyType.getInstance());
        add(map, "OtherRevRefs", seqType);

        seqType = new SequenceType();
        // ocspResponderID reads OCSPResponderID from the OCSP group.
        seqType.add("ocspResponderID", get(map, "OCSPResponderID"));
        seqType.add("producedAt", GeneralizedTimeType.getInstance());
        add(map, "OcspIdentifier", seqType);

        seqType = new SequenceType();
        seqType.add("ocspIdentifier", get(map, "OcspIdentifier"));
        // ocspRepHash, and crlHash below, reuse OtherHash from addOtherSigningCertificateType.
        seqType.add("ocspRepHash", get(map, "OtherHash"), true);
        add(map, "OcspResponsesID", seqType);

        seqType = new SequenceType();
        seqType.add("ocspResponses", new SequenceOfType(get(map, "OcspResponsesID")));
        add(map, "OcspListID", seqType);

        seqType = new SequenceType();
        seqType.add("crlissuer", get(map, "Name"));
        seqType.add("crlIssuedTime", UTCTimeType.getInstance());
        seqType.add("crlNumber", IntegerType.getInstance(), true);
        add(map, "CrlIdentifier", seqType);

        seqType = new SequenceType();
        seqType.add("crlHash", get(map, "OtherHash"));
        seqType.add("crlIdentifier", get(map, "CrlIdentifier"), true);
        add(map, "CrlValidatedID", seqType);

        seqType = new SequenceType();
        seqType.add("crls", new SequenceOfType(get(map, "CrlValidatedID")));
        add(map, "CRLListID", seqType);

        // crlids, ocspids and otherRev are optional and use tags 0 to 2 with the false flag.
        seqType = new SequenceType();
        seqType.add("crlids", new TaggedType(ASN1Object.Context, 0, false, get(map, "CRLListID")), true);
        seqType.add("ocspids", new TaggedType(ASN1Object.Context, 1, false, get(map, "OcspListID")), true);
        seqType.add("otherRev", new TaggedType(ASN1Object.Context, 2, false, get(map, "OtherRevRefs")), true);
        add(map, "CrlOcspRef", seqType);

        SequenceOfType seqofType = new SequenceOfType(seqType);
        add(map, "CompleteRevocationRefs", seqofType);
        add(map, "AttributeRevocationRefs", seqofType);
    }

    //	*** CertificateValues ::= SEQUENCE OF Certificate

    private void addCertificateValuesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        // Reads Certificate from the X.509 group.
        SequenceOfType seqofType = new SequenceOfType(get(map, "Certificate"));
        add(map, "CertificateValues", seqofType);
    }

    //	*** RevocationValues ::= SEQUENCE {
    //		crlVals       [0] SEQUENCE OF CertificateList OPTIONAL,
    //		ocspVals      [1] SEQUENCE OF BasicOCSPResponse OPTIONAL,
    //		otherRevVals  [2] SEQUENCE OF OtherRevVals OPTIONAL}
    //
    //	OtherRevVals ::= SEQUENCE {
    //		otherRevValType OBJECT IDENTIFIER,
    //		otherRevVals    ANY DEFINED BY otherRevValType}

    private void addRevocationValuesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("otherRevValType", ObjectIdentifierType.getInstance());
        // Note that <any> varies for each possible OID 
        seqType.add("otherRevVals", AnyType.getInstance());
        add(map, "OtherRevVals", seqType);

        seqType = new SequenceType();
        // Each optional list wraps a fresh SEQUENCE OF under tags 0 to 2. crlVals and ocspVals
        // read CertificateList and BasicOCSPResponse registered in the X.509 and OCSP groups.
        seqType.add("crlVals", new TaggedType(ASN1Object.Context, 0, false, new SequenceOfType(get(map, "CertificateList"))), true);
        seqType.add("ocspVals", new TaggedType(ASN1Object.Context, 1, false, new SequenceOfType(get(map, "BasicOCSPResponse"))), true);
        seqType.add("otherRevVals", new TaggedType(ASN1Object.Context, 2, false, new SequenceOfType(get(map, "OtherRevVals"))), true);
        add(map, "RevocationValues", seqType);
    }

    /**
     * The default hashIndAlgorithm is an AlgorithmIdentifier value with a fixed OID and no
     * parameter, built the same way as in ESSCertIDv2.
     */
    private void addATSHashIndexType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType algoType = (SequenceType) get(map, "AlgorithmIdentifier");
        Sequence seq = new Sequence(algoType);
        seq.add(new ObjectIdentifier("2.16.840.1.101.3.4.2.1"));

        SequenceType seqType = new SequenceType();
        // The three hash-index lists are inline SEQUENCE OF OctetString descriptors with no
        // minimum.
        seqType.add("hashIndAlgorithm", algoType, seq);
        seqType.add("certificatesHashIndex", new SequenceOfType(OctetStringType.getInstance()));
        seqType.add("crlsHashIndex", new SequenceOfType(OctetStringType.getInstance()));
        seqType.add("unsignedAttrsHashIndex", new SequenceOfType(OctetStringType.getInstance()));
        add(map, "ATSHashIndex", seqType);
    }

    private void addATSHashIndexV3Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
        //	ATSHashIndexV3 ::= SEQUENCE {
        //	       hashIndAlgorithm  AlgorithmIdentifier,
        //	       certificatesHashIndex     SEQUENCE OF OCTET STRING,
        //	       crlsHashIndex             SEQUENCE OF OCTET STRING,
        //	       unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING
        //	}
        SequenceType seqType = new SequenceType();
        // Unlike ATSHashIndex, hashIndAlgorithm here is required with no default, and the last
        // list is named unsignedAttrValuesHashIndex.
        seqType.add("hashIndAlgorithm", get(map, "AlgorithmIdentifier"));
        seqType.add("certificatesHashIndex", new SequenceOfType(OctetStringType.getInstance()));
        seqType.add("crlsHashIndex", new SequenceOfType(OctetStringType.getInstance()));
        seqType.add("unsignedAttrValuesHashIndex", new SequenceOfType(OctetStringType.getInstance()));
        add(map, "ATSHashIndexV3", seqType);
    }

    /**
     * OtherSigningCertificate runs first because it registers OtherHashAlgAndValue, OtherHash and
     * OtherCertID for the builders after it; the rest read only those or earlier groups.
     */
    private void addCAdESType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        addOtherSigningCertificateType(map);
        addSignaturePolicyIdentifierType(map);
        addCommitmentTypeIndicationType(map);
        addSignerLocationType(map);
        addSignerAttributeType(map);
        addCompleteCertificateRefsType(map);
        addCompleteRevocationRefsType(map);
        addCertificateValuesType(map);
        addRevocationValuesType(map);
        addATSHashIndexType(map);
        addATSHashIndexV3Type(map);
    }

    /**
     * Both directions are optional [0] and [1] wrappers around Certificate with the false flag.
     */
    private void addCertificatePairType(HashMap<String, ASN1Type> map) throws ASN1Exception {
        SequenceType seqType = new SequenceType();
        seqType.add("issuedToThisCA", new TaggedType(ASN1Object.Context, 0, false, get(map, "Certificate")), true);
        seqType.add("issuedByThisCA", new TaggedType(ASN1Object.Context, 1, false, get(map, "Certificate")), true);
        add(map, "CertificatePair", seqType);
    }
}
