/*
 * Collects signers, certificates, CRLs, OCSP responses, content and options through setters, then
 * assembles a SignedData. sign() has each signer sign the same content bytes, while the two
 * setSignatureValue overloads accept a signature made elsewhere for exactly one signer. Every
 * build path then does the same work: it builds the encapsulated content info, picks the version,
 * gathers the distinct digest algorithms from the signer infos, optionally adds signer
 * certificates, and converts the certificates and revocation data into sets, which are null when
 * empty. Building mutates the builder: signer certificates are appended to certs, and Q7 may
 * rewrite contentType, so a later build sees both changes.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;

public class SignedDataBuilder
{
	private ArrayList<Signer> signers = new ArrayList<Signer>();
	/**
	 * When true, the content info carries only the content type, with no content.
	 */
	private boolean isDetached = false;
	/**
	 * When true, each signer's certificate is added at build time unless an equal one is already
	 * listed.
	 */
	private boolean includeSignCert = true;
	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
	private ArrayList<X509CRL> crls = new ArrayList<X509CRL>();
	private ArrayList<OCSPResponse> ocsps = new ArrayList<OCSPResponse>();
	
	/**
	 * Default content type. It is the OID that getVersion and the Q7 rewrite compare against.
	 */
	private String contentType = "1.2.840.113549.1.7.1";
	private boolean usePKCS7 = false;
	
	private byte[] tbs;
	/**
	 * When set, this object takes precedence over tbs in both getTbs and
	 * getEncapsulatedContentInfo.
	 */
	private ASN1Object content;
	
	/**
	 * checkCompleteness refuses a signed build if any signer reports
	 * hasSignedAttribute(contentType) and this is null.
	 */
	private Hashable hasher;
	
	/**
	 * Requested Q7 mode. sign() keeps it only if every certificate already in certs is SM2, and
	 * that check runs before the signer certificates are added.
	 */
	private boolean isQ7 = false;
	
	
	public SignedDataBuilder()
	{
		
	}
	
	public void setDetached(boolean value)
	{
		this.isDetached = value;
	}
	
	public void setIncludeSignCert(boolean value)
	{
		this.includeSignCert = value;
	}
	
	public void addX509PublicKeyCertificate(X509Certificate cert) throws PkiException
	{
		this.certs.add(cert);
	}
	
	public void addCRL(X509CRL crl) throws PkiException
	{
		this.crls.add(crl);
	}
	
	public void addOCSP(OCSPResponse ocsp) throws PkiException
	{
		ocsps.add(ocsp);
	}
	
	public void addSigner(Signer signer) throws PkiException
	{
		this.signers.add(signer);
	}
	
	public void setContentType(String oid) throws PkiException
	{
		this.contentType = oid;
	}
	
	/**
	 * Stores the caller's array itself, unlike the offset overload, which copies.
	 */
	public void setContent(byte[] content) throws PkiException
	{
		this.tbs = content;
	}
	
	public void setContent(byte[] content, int offset, int length) throws PkiException
	{
		this.tbs = new byte[length];
		// The copy keeps later edits to the caller's array out of the content. An out-of-range
		// offset or length throws from System.arraycopy.
		System.arraycopy(content, offset, this.tbs, 0, length);
	}
	
	public void setContentObject(ASN1Object content) throws PkiException
	{
		this.content = content;
	}
	
	public void setUsePKCS7(boolean value)
	{
		this.usePKCS7 = value;
	}
	
	public void setSM2Q7(boolean isQ7)
	{
		this.isQ7 = isQ7;
	}
	
	public void setHasher(Hashable hasher)
	{
		this.hasher = hasher;
	}
	
	public SignedData sign() throws PkiException
	{
		checkCompleteness();
		// The downgrade must happen before the content info is built, because the content type is
		// rewritten only while isQ7 is still true.
		this.isQ7 = this.isQ7&&isAllSm2Cert();
		
		// This runs before getVersion, so a Q7 rewrite of the data OID makes the version 3 unless
		// OCSP data or a signer's version 3 decides it first.
		EncapsulatedContentInfo contentInfo = getEncapsulatedContentInfo();
		SignerInfos signerInfos = new SignerInfos();
		
		int version = getVersion();
		
		Signer signer;
		byte[] tbs;
		SignerInfo signerInfo;
		
		int size = this.signers.size();
		// With no signers, the content bytes are never computed. The result then has empty signer
		// infos and digest algorithms and carries only certificates or revocation data.
		if(size > 0)
		{
			tbs = getTbs();
			for(int i = 0; i < size; i++)
			{
				signer = this.signers.get(i);
				// Every signer receives the same bytes, hasher and Q7 flag.
				signerInfo = signer.sign(contentType, tbs, hasher, isQ7);
				signerInfos.add(signerInfo);
			}
		}
		
		AlgorithmIdentifiers hashAlgos = getDigestAlgorithmIdentifiers(signerInfos);
		
		X509Certificate cert;
		if(this.includeSignCert)
		{
			for(int i = 0; i < size; i++)
			{
				signer = this.signers.get(i);
				cert = signer.getCert();
				if(!hasX509PublicKeyCert(cert))
				{
					this.addX509PublicKeyCertificate(cert);
				}
			}
		}
		
		CertificateSet certs = toCerts();
		RevocationInfoChoices crls = toCrls();
		
		return new SignedData(version, hashAlgos, contentInfo, certs, crls, signerInfos, isQ7);
	}
	
	public SignedData setSignatureValue(byte[] contentHash, byte[] signatureValue) throws PkiException
	{			
		EncapsulatedContentInfo contentInfo = getEncapsulatedContentInfo();
		SignerInfos signerInfos = new SignerInfos();
			
		int version = getVersion();
		
		Signer signer;
		SignerInfo signerInfo;
			
		int size = this.signers.size();
		// Exactly one signer is required, and zero or several throw before anything is built.
		// Unlike sign(), this path runs neither checkCompleteness nor the SM2 certificate check,
		// so isQ7 is used as it was set.
		if(size != 1)
		{
			throw new PkiException("signer count must be one");
		}

		signer = this.signers.get(0);
		signerInfo = signer.setSignatureValue(isQ7, contentType, contentHash, signatureValue);
		signerInfos.add(signerInfo);
		
		AlgorithmIdentifiers hashAlgos = getDigestAlgorithmIdentifiers(signerInfos);

		X509Certificate cert;
		if(this.includeSignCert)
		{
			for(int i = 0; i < size; i++)
			{
				signer = this.signers.get(i);
				cert = signer.getCert();
				if(!hasX509PublicKeyCert(cert))
				{
					this.addX509PublicKeyCertificate(cert);
				}
			}
		}
		
		CertificateSet certs = toCerts();
		RevocationInfoChoices crls = toCrls();
		return new SignedData(version, hashAlgos, contentInfo, certs, crls, signerInfos);
	}
	
	public SignedData setSignatureValue(byte[] signatureValue) throws PkiException
	{			
		EncapsulatedContentInfo contentInfo = getEncapsulatedContentInfo();
		SignerInfos signerInfos = new SignerInfos();
			
		int version = getVersion();
		
		Signer signer;
		SignerInfo signerInfo;
			
		int size = this.signers.size();
		if(size != 1)
		{
			throw new PkiException("signer count must be one");
		}

		signer = this.signers.get(0);
		// This overload passes only the signature, leaving the rest of the SignerInfo to the
		// signer.
		signerInfo = signer.setSignatureValue(isQ7, signatureValue);
		signerInfos.add(signerInfo);
		
		AlgorithmIdentifiers hashAlgos = getDigestAlgorithmIdentifiers(signerInfos);

		X509Certificate cert;
		if(this.includeSignCert)
		{
			for(int i = 0; i < size; i++)
			{
				signer = this.signers.get(i);
				cert = signer.getCert();
				if(!hasX509PublicKeyCert(cert))
				{
					this.addX509PublicKeyCertificate(cert);
				}
			}
		}
		
		CertificateSet certs = toCerts();
		RevocationInfoChoices crls = toCrls();
		
		return new SignedData(version, hashAlgos, contentInfo, certs, crls, signerInfos);
	}
	

	private RevocationInfoChoices toCrls() throws PkiException
	{
		int crlCount = this.crls.size();
		int ocspCount = this.ocsps.size();
		// Returns null when there are neither CRLs nor OCSP responses. Otherwise CRLs come first,
		// then each OCSP response wrapped as an other-revocation-info entry.
		if(crlCount == 0 && ocspCount == 0)
		{
			return null;
		}
		
		RevocationInfoChoices infos = new RevocationInfoChoices();
		int i;
		for(i = 0; i < crlCount; i++)
		{
			infos.add(new RevocationInfoChoice(this.crls.get(i)));
		}
		
		for(i = 0; i < ocspCount; i++)
		{
			infos.add(new RevocationInfoChoice(OtherRevocationInfoFormat.NewOCSPResponse(this.ocsps.get(i))));
		}
		
		return infos;
	}

	private CertificateSet toCerts() throws PkiException
	{
		int size = this.certs.size();
		// Returns null rather than an empty set when no certificates were added.
		if(size == 0)
		{
			return null;
		}
	
		CertificateSet certSet = new CertificateSet();
		for(int i = 0; i < size; i ++)
		{
			certSet.add(new CertificateChoices(this.certs.get(i)));
		}
		
		return certSet;
	}
	
	private boolean hasX509PublicKeyCert(X509Certificate cert) throws PkiException
	{
		for(int i = 0; i < this.certs.size(); i++)
		{
			// Duplicates are detected with X509Certificate.equals.
			if(this.certs.get(i).equals(cert))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private AlgorithmIdentifiers getDigestAlgorithmIdentifiers(SignerInfos infos) throws PkiException
	{
		AlgorithmIdentifiers algos = new AlgorithmIdentifiers();		
		AlgorithmIdentifier algo;
		
		SignerInfo info;
		int size = infos.size();
		for(int i = 0; i < size; i++)
		{
			info = infos.get(i);	
			algo = info.getDigestAlgorithm();
			
			// Duplicates are detected by OID alone, so the first algorithm seen for an OID is
			// kept. For example, two signers that both use one digest OID give a single entry.
			if(!hasDigestAlgorithmIdentifier(algos, algo))
			{
				algos.add(algo);
			}
		}
		
		return algos;
	}
	
	private boolean hasDigestAlgorithmIdentifier(AlgorithmIdentifiers algos, AlgorithmIdentifier algo) throws PkiException
	{
		for(int i = 0; i < algos.size(); i++)
		{
			if(algos.get(i).getOid().equals(algo.getOid()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private byte[] getTbs() throws PkiException
	{
		// The content object wins over raw bytes. With usePKCS7 the signed bytes come from the
		// type's encodeContent; otherwise they come from the object's full encode().
		if(this.content != null)
		{
			if(this.usePKCS7)
			{
				return content.getASN1Type().encodeContent(content);
			}
			
			return content.encode();
		}
		
		return this.tbs;
	}
	
	private void checkCompleteness() throws PkiException
	{
		// With no signers, a build needs at least one certificate or CRL. OCSP responses alone do
		// not count.
		if(this.signers.size() == 0)
		{
			if(this.certs.size() == 0 && this.crls.size() == 0)
			{
				throw new PkiException("no certs and crls");
			}
			else
			{
				return;
			}
		}
		
		
		// Content is required only when there are signers.
		if(this.tbs == null && this.content == null)
		{
			throw new PkiException("no content");
		}
		
		for(int i = 0; i < this.signers.size(); i++)
		{
			if(this.signers.get(i).hasSignedAttribute(contentType) && this.hasher == null)
			{
				throw new PkiException("no hasher");
			}
		}
	}
	
	private EncapsulatedContentInfo getEncapsulatedContentInfo() throws PkiException
	{
		// Q7 output replaces the plain data content type with the SM2 one
		if(isQ7)
		{
			// Only the default data OID is replaced. The new value stays in the field for later
			// builds.
			if(contentType.equals("1.2.840.113549.1.7.1"))
			{
				contentType = "1.2.156.10197.6.1.4.2.1";
			}
		}
		
		// Detached mode is checked after the rewrite, so a detached Q7 build still carries the
		// replaced content type.
		if(this.isDetached)
		{
			return new EncapsulatedContentInfo(contentType);
		}

		if(this.content != null)
		{
			if(this.usePKCS7)
			{
				return new EncapsulatedContentInfo(contentType, this.content);
			}
			
			return new EncapsulatedContentInfo(contentType, this.content.encode());
		}
		else
		{
			return new EncapsulatedContentInfo(contentType, this.tbs);
		}
	}
	
	private int getVersion() throws PkiException 
	{
		// The checks run in a fixed order: any OCSP response gives 5, then any signer of version 3
		// gives 3, then usePKCS7 gives 1, then a non-data content type gives 3. For example,
		// usePKCS7 with a custom content type yields 1.
		if(this.ocsps.size() > 0)
		{
			return 5;
		}
		
		for(int i = 0; i < this.signers.size(); i++)
		{
			if(this.signers.get(i).getVersion() == 3)
			{
				return 3;
			}
		}
		if(this.usePKCS7)
		{
			return 1;
		}
		if(!contentType.equals("1.2.840.113549.1.7.1"))
		{
			return 3;
		}
		
		return 1;
	}
	
	private boolean isAllSm2Cert()
	{
		// Returns true for an empty certificate list.
		X509Certificate cert;
		for(int i = 0; i < this.certs.size(); i++)
		{
			cert = this.certs.get(i);
			if(!cert.isSM2())
			{
				return false;
			}
		}
		
		return true;
	}
}
