/*
 * Assembles an X.509 certificate from fields given through setters, then signs it. sign checks its
 * arguments, and buildTbs runs checkCompleteness before adding the fields in TBSCertificate order.
 * The DER bytes of that sequence go to the Signable, and the result is wrapped with the algorithm
 * and signature in a Certificate sequence. The version field holds the encoded number (0 for v1, 1
 * for v2, 2 for v3), and the setters for unique IDs and extensions check it when they are called.
 * Call setVersion first for that reason; checkCompleteness checks the same rules again in case the
 * version changed later.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * 创建v3,v2,v1格式的证书
 *
 */
public final class X509CertificateBuilder {

  /**
   * ASN.1 type definitions looked up by name once per class load; they give the layout of each
   * built sequence and the tag of each optional field.
   */
  private static final SequenceType tbsType = (SequenceType) ASN1TypeManager.getInstance().get("TBSCertificate");
  private static final SequenceType certType = (SequenceType) ASN1TypeManager.getInstance().get("Certificate");

  private static final TaggedType versionType = (TaggedType) ASN1TypeManager.getInstance().get("TBSCertificate.version");
  private static final SequenceType validityType = (SequenceType) ASN1TypeManager.getInstance().get("Validity");
  private static final TaggedType issuerIdType = (TaggedType) ASN1TypeManager.getInstance().get("TBSCertificate.issuerUniqueID");
  private static final TaggedType subjectIdType = (TaggedType) ASN1TypeManager.getInstance().get("TBSCertificate.subjectUniqueID");
  private static final TaggedType extsType = (TaggedType) ASN1TypeManager.getInstance().get("TBSCertificate.extensions");

  /**
   * 颁发者，自签时可以为null
   */
  private X509Certificate issuer;
  /**
   * Encoded version number; the constructors set 2, so a builder makes v3 certificates unless
   * setVersion is called.
   */
  private int version;
  private BigInteger serialNumber;
  private Date notBefore;
  private Date notAfter;
  private X500Name subject;
  private SubjectPublicKeyInfo pubkey;
  private BitString issuerId;
  private BitString subjectId;
  private Extensions exts;

  /**
   * No issuer certificate is kept, so buildTbs writes the subject name as the issuer name, giving
   * a self-issued certificate.
   */
  public X509CertificateBuilder() {
    version = 2;
    issuer = null;
  }

  /**
   * The issuer's subject name becomes the issuer name of every certificate this builder signs;
   * null is rejected so that case cannot fall back to self-issued by accident.
   */
  public X509CertificateBuilder(X509Certificate certificateIssuer) throws PkiException {
    version = 2;
    
    if (certificateIssuer == null) {
      throw new PkiException("issuer is null");
    }
    
    issuer = certificateIssuer;
  }

  public void setVersion(int ver) throws PkiException {
    // Only the three encoded values 0, 1 and 2 are accepted; passing 3 for "v3" throws.
    if (ver != 2 && ver != 0 && ver != 1) {
      throw new PkiException("bad version " + ver);
    }
    version = ver;
  }

  public void setSerialNumber(byte[] bytes) throws PkiException {
    if (bytes == null || bytes.length == 0) {
      throw new PkiException("serialNumber is null");
    }
    // Bytes are read as two's complement, so a leading byte of 0x80 or more gives a negative
    // serial, e.g. {0x80} becomes -128.
    serialNumber = new BigInteger(bytes);
  }

  public void setPositiveSerialNumber(byte[] bytes) throws PkiException {
    if (bytes == null || bytes.length == 0) {
      throw new PkiException("serialNumber is null");
    }
    // Signum 1 reads the bytes as unsigned, so {0x80} becomes 128 rather than -128.
    serialNumber = new BigInteger(1, bytes);
  }

  public void setNotBefore(Date time) throws PkiException {
    if (time == null) {
      throw new PkiException("notBefore is null");
    }
    notBefore = time;
  }

  public void setNotAfter(Date time) throws PkiException {
    if (time == null) {
      throw new PkiException("notAfter is null");
    }
    notAfter = time;
  }

  public void setSubject(X500Name name) throws PkiException {
    if (name == null) {
      throw new PkiException("subject is null");
    }
    subject = name;
  }

  public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo info) throws PkiException {
    if (info == null) {
      throw new PkiException("pubkey is null");
    }
    pubkey = info;
  }

  public void setIssuerUniqueID(BitString id) throws PkiException {
    // Null is allowed at any version, so an ID can be cleared after a version change.
    if (id != null && version == 0) {
      throw new PkiException("v1 certificate has issuerUniqueID");
    }
    issuerId = id;
  }

  public void setSubjectUniqueID(BitString id) throws PkiException {
    if (id != null && version == 0) {
      throw new PkiException("v1 certificate has subjectUniqueID");
    }
    subjectId = id;
  }

  public void setExtensions(Extensions extensions) throws PkiException {
    // Extensions are allowed only for encoded version 2 (v3); null still clears them.
    if (extensions != null && (version == 0 || version == 1)) {
      throw new PkiException("v1 v2 certificate has extensions");
    }
    exts = extensions;
  }

  public X509Certificate sign(Signable signer, AlgorithmIdentifier signAlgo) throws PkiException {
    if (signer == null) {
      throw new PkiException("signer is null");
    }
    
    if (signAlgo == null) {
      throw new PkiException("signAlgo is null");
    }
    
    // Throws before anything is signed if a required field is missing or the version rules fail.
    Sequence tbs = buildTbs(signAlgo);
    byte[] tbsOcts = tbs.encode();
    byte[] signature = signer.sign(signAlgo, tbsOcts, 0, tbsOcts.length);
    Sequence cert = new Sequence(certType);
    cert.add(tbs);
    cert.add(signAlgo.getASN1Object());
    cert.add(new BitString(0, signature));
    return new X509Certificate(cert);
  }

  /**
   * Requires serial, both dates, subject and public key, and checks the version rules again, since
   * setVersion may have run after the setters did.
   */
  private void checkCompleteness() throws PkiException {
    if (serialNumber == null) {
      throw new PkiException("no serialNumber");
    }
    if (notBefore == null) {
      throw new PkiException("no notBefore");
    }
    if (notAfter == null) {
      throw new PkiException("no notAfter");
    }
    if (subject == null) {
      throw new PkiException("no subject");
    }
    if (pubkey == null) {
      throw new PkiException("no pubkey");
    }
    if (issuerId != null && version == 0) {
      throw new PkiException("v1 certificate has issuerUniqueID");
    }
    if (subjectId != null && version == 0) {
      throw new PkiException("v1 certificate has subjectUniqueID");
    }
    if (exts != null) {
      if (version == 0 || version == 1) {
        throw new PkiException("v1 v2 certificate has extensions");
      }
      int size = exts.size();
      for (int i = 0; i < size; i++) {
        String oid = exts.get(i).getOid();
        for (int j = 0; j < size; j++) {
          if (i != j && oid.equals(exts.get(j).getOid())) {
            throw new PkiException("certificate has duplicate extension" + oid);
          }
        }
      }
    }
  }

  private Sequence buildTbs(AlgorithmIdentifier signAlgo) throws PkiException {
    checkCompleteness();
    Sequence tbs = new Sequence(tbsType);
    // The explicitly tagged version is always written, even for value 0.
    tbs.add(new TaggedValue(versionType, new net.belrerix.pki.encoding.asn1.Integer(version)));
    tbs.add(new net.belrerix.pki.encoding.asn1.Integer(serialNumber));
    // The same AlgorithmIdentifier is written here and again in the outer Certificate, so both
    // copies match.
    tbs.add(signAlgo.getASN1Object());
    
    // Encoded once and reused for the subject field, and for the issuer field when self-issued.
    SequenceOf asn1Subject = subject.getASN1Object();
    
    // 针对自签情况
    if (issuer != null) {
      tbs.add(issuer.getSubject().getASN1Object());
    } else {
      tbs.add(asn1Subject);
    }
    
    tbs.add(buildValidity());
    tbs.add(asn1Subject); // subject
    tbs.add(pubkey.getASN1Object()); // subjectPublicKeyInfo;
    
    if (issuerId != null) {
      tbs.add(new TaggedValue(issuerIdType, issuerId));
    }
    if (subjectId != null) {
      tbs.add(new TaggedValue(subjectIdType, subjectId));
    }
    if (exts != null) {
      tbs.add(new TaggedValue(extsType, exts.getASN1Object()));
    }
    return tbs;
  }

  /**
   * notBefore comes first, then notAfter; their order in time is not checked.
   */
  private Sequence buildValidity() throws PkiException {
    Sequence validity = new Sequence(validityType);
    validity.add(new Time(notBefore).getASN1Object());
    validity.add(new Time(notAfter).getASN1Object());
    return validity;
  }
}
