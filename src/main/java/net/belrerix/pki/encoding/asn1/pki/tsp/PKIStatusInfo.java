package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.PKIFreeText;

public final class PKIStatusInfo {
	private final static SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("PKIStatusInfo");
	private Sequence seq;
	
	/**
	 * Status codes stored as the first INTEGER of the sequence; the constructor writes the given
	 * int without checking it against these values.
	 */
	public static final int GRANTED = 0;
	public static final int GRANTEDWITHMODS = 1;
	public static final int REJECTION = 2;
	public static final int WAITING = 3;
	public static final int REVOCATION_WARNING = 4;
	public static final int REVOCATION_NOTIFICATION = 5;
	
	/**
	 * create the PKIStatusInfo
	 * @param seq the ASN1Object
	 * @throws PkiException if type is not PKIStatusInfo
	 */
	public PKIStatusInfo(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("not PKIStatusInfo");
		}
		this.seq = seq;
	}
	/**
	 * create the PKIStatusInfo with DER format ASN.1 encode bytes
	 * @param sequenceBytes the DER format ASN.1 encode bytes
	 * @throws PkiException when the format of sequenceBytes is not the PKIStatusInfo asn.1 sequence struct
	 */
	private PKIStatusInfo(byte[] sequenceBytes) throws PkiException {
		// Decoding is checked against the PKIStatusInfo type; the result is cast to Sequence
		// because the type is a SequenceType.
		this.seq = (Sequence)ASN1Object.decode(sequenceBytes, type);
	}
	/**
	 * decode the DER format ASN.1 encode bytes to PKIStatusInfo
	 * @param data the encode bytes
	 * @return the PKIStatusInfo
	 * @throws PkiException when the format of data is not the PKIStatusInfo asn.1 sequence struct
	 */
	public static PKIStatusInfo decode(byte[] data) throws PkiException {
		return new PKIStatusInfo(data);
	}
	/**
	 * create a PKIStatusInfo
	 * @param status	- 0~5
	 * @param statusString - return message,can be null
	 * @param failInfo - bit string, can be null
	 * @throws PkiException - if parameter error
	 */
	public PKIStatusInfo(int status, PKIFreeText statusString, BitString failInfo) throws PkiException {
		this.seq = new Sequence(type);
		// status is always element 0; the optional fields follow in this order, so getStatus can
		// read position 0.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(status));
		if(statusString != null) {
			seq.add(statusString.getASN1Object());
		}
		if(failInfo != null) {
			seq.add(failInfo);
		}
	}
	
	public int getStatus() throws PkiException {
		// Reads position 0, which every constructor fills with the status INTEGER.
		return ((net.belrerix.pki.encoding.asn1.Integer)(seq.get(0))).getIntegerValue();
	}
	
	public PKIFreeText getStatusString() throws PkiException {
		// Optional fields are fetched by name, not index, because failInfo sits at 1 or 2
		// depending on whether statusString is present.
		ASN1Object obj = seq.get("statusString");
		if(obj == null) return null;
		return new PKIFreeText((SequenceOf)obj);
	}
	
	public BitString getFailInfo() throws PkiException {
		ASN1Object obj = seq.get("failInfo");
		if(obj == null) return null;
		return (BitString)obj;
	}
	
	public Sequence getASN1Object() {
		return seq;
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
}
