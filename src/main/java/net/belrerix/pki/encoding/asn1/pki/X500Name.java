/*
 * Wraps an X.500 distinguished name as an ordered list of RelativeDistinguishedName objects, built
 * either from a decoded DistinguishedName SEQUENCE OF or by calling add() on an empty instance.
 * getASN1Object turns the list back into ASN.1, and getLdapName renders it as an LDAP-style
 * string. Rendering reverses the RDN order, joins the attributes inside an RDN with '+', maps
 * known attribute OIDs to short labels and escapes special characters. Attribute types with no
 * label, and values that cannot be read as strings, are written as '#' followed by the hex of
 * their encoded value.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Map;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SetOf;

public final class X500Name {
	/**
	 * Looked up once by the type name "DistinguishedName" and used to check input in the
	 * constructor, to decode bytes in decode(), and to build a new SEQUENCE OF in getASN1Object.
	 */
	private static final SequenceOfType dnType = (SequenceOfType) ASN1TypeManager.getInstance().get("DistinguishedName");
	/**
	 * RDNs in encoding order: index 0 is the first element of the SEQUENCE OF.
	 */
	private ArrayList<RelativeDistinguishedName> list = new ArrayList<RelativeDistinguishedName>();
	/**
	 * Holds the decoded object when the instance was built from one, and stays null for the
	 * no-argument constructor. getASN1Object returns it unchanged once set, so RDNs passed to
	 * add() later show up in size(), get() and getLdapName but not in that returned object.
	 */
	private SequenceOf name;

	public static final String COMMONNAME_OID = "2.5.4.3";
	public static final String SURNAME_OID = "2.5.4.4";
	public static final String SERIALNUMBER_OID = "2.5.4.5";
	public static final String COUNTRYNAME_OID = "2.5.4.6";
	public static final String LOCALITYNAME_OID = "2.5.4.7";
	public static final String STATEORPROVINCENAME_OID = "2.5.4.8";
	public static final String STREETADDRESS_OID = "2.5.4.9";
	public static final String ORGANIZATIONNAME_OID = "2.5.4.10";
	public static final String ORGANIZATIONUNITNAME_OID = "2.5.4.11";
	public static final String TITLE_OID = "2.5.4.12";
	public static final String DESCRIPTION_OID = "2.5.4.13";
	public static final String SEARCHGUIDE_OID = "2.5.4.14";
	public static final String BUSINESSCATEGORY_OID = "2.5.4.15";
	public static final String POSTALADDRESS_OID = "2.5.4.16";
	public static final String POSTALCODE_OID = "2.5.4.17";
	public static final String POSTOFFICEBOX_OID = "2.5.4.18";
	public static final String PHYSICALDELIVEROFFICENAME_OID = "2.5.4.19";
	public static final String TELEPHONE_NUMBER_OID = "2.5.4.20";
	public static final String TELEX_NUMBER_OID = "2.5.4.21";
	public static final String FACSIMILE_TELEPHONE_NUMBER_OID = "2.5.4.23";
	public static final String X121ADDRESS_OID = "2.5.4.24";
	public static final String INTERNATIONAL_ISDN_NUMBER_OID = "2.5.4.25";
	public static final String REGISTERED_ADDRESS_OID = "2.5.4.26";
	public static final String DESTINATION_INDICATOR_OID = "2.5.4.27";
	public static final String PREFFERRED_DELIVERY_METHOD_OID = "2.5.4.28";
	public static final String PRESENTATION_ADDRESS_OID = "2.5.4.29";
	public static final String SUPPORTED_APPLICATION_CONTEXT_OID = "2.5.4.30";
	public static final String MEMBER_OID = "2.5.4.31";
	public static final String OWER_OID = "2.5.4.32";
	public static final String ROLE_OCCUPANT_OID = "2.5.4.33";
	public static final String SEEALSO_OID = "2.5.4.34";
	public static final String NAME_OID = "2.5.4.41";
	public static final String GIVEN_NAME_OID = "2.5.4.42";
	public static final String INITIALS_OID = "2.5.4.43";
	public static final String GENERATION_QUALIFIER_OID = "2.5.4.44";
	public static final String UNIQUE_IDENTIFIER_OID = "2.5.4.45";
	public static final String DNQUALIFIER_OID = "2.5.4.46";
	public static final String ENHANCED_SEARCHGUIDE_OID = "2.5.4.47";
	public static final String PROTOCOL_INFORMATION_OID = "2.5.4.48";
	public static final String DISTINGUISHED_NAME_OID = "2.5.4.49";
	public static final String UNIQUE_MEMBER_OID = "2.5.4.50";
	public static final String HOUSE_IDENTIFIER_OID = "2.5.4.51";
	public static final String DMDNAME_OID = "2.5.4.54";
	public static final String PSEUDONYM_OID = "2.5.4.65";
	public static final String UUIDPAIR_OID = "2.5.4.76";	
	public static final String EMAILADDRESS_OID = "1.2.840.113549.1.9.1";		
	public static final String DOMAIN_COMPONENT_OID = "0.9.2342.19200300.100.1.25";
	public static final String USERID_OID = "0.9.2342.19200300.100.1.1";
	
	/**
	 * Rejects anything that does not match the DistinguishedName type with PkiException. Each
	 * element is then cast to SetOf and wrapped as one RDN, in order.
	 */
	public X500Name(SequenceOf name) throws PkiException {
		if (!dnType.match(name)) {
			throw new PkiException("not X500Name");
		}
		
		int size = name.size();
		for (int i = 0; i < size; ++i) {
			ASN1Object rdn = name.get(i);
			add(new RelativeDistinguishedName((SetOf) rdn));
		}
		
		this.name = name;
	}
	
	/**
	 * Decodes the bytes against dnType, then runs the same type check and RDN wrapping as the
	 * constructor.
	 */
	public static X500Name decode(byte[] data) throws PkiException {
		SequenceOf name = (SequenceOf) ASN1Object.decode(
				data,
				dnType);
		return new X500Name(name);
	}
	
	/**
	 * Starts with no RDNs: getLdapName then returns "" and getASN1Object builds an empty SEQUENCE
	 * OF.
	 */
	public X500Name() {}
	
	public void add(RelativeDistinguishedName rdn) {
		list.add(rdn);
	}
	
	public int size() {
		return list.size();
	}
	
	public RelativeDistinguishedName get(int index) {
		return list.get(index);
	}
	
	/**
	 * Without a stored decoded object, each call builds a fresh SEQUENCE OF from the current list,
	 * asking each RDN for its own ASN.1 object.
	 */
	public SequenceOf getASN1Object() throws PkiException {
		if (name != null) {
			return name;
		}
		
		SequenceOf dn = new SequenceOf(dnType);
		
		int size = size();
		for (int i = 0; i < size; ++i) {
			dn.add(get(i).getASN1Object());
		}
		
		return dn;
	}
	
	public static SequenceOfType getASN1Type() {
		return dnType;
	}
	
	/**
	 * nameMap maps OID strings to labels and takes precedence over the built-in labels; a null map
	 * uses only the built-in ones.
	 */
	public String getLdapName(Map<String, String> nameMap) throws PkiException {
		StringBuilder builder = new StringBuilder();
		getLdapName(builder, nameMap);
		return builder.toString();
	}

	public String getLdapName() throws PkiException {
		return getLdapName(null);
	}
	
	/**
	 * Writes RDNs from last to first, separated by commas. For example, RDNs stored as [C=US,
	 * O=Org, CN=Bob] come out as "CN=Bob,O=Org,C=US".
	 */
	private void getLdapName(StringBuilder builder, Map<String, String> nameMap) throws PkiException {
		int count = size();
		if (count == 0) {
			return;
		}
		
		int i;
		// The loop stops at index 1, so after it i is 0 and the first RDN is appended without a
		// trailing comma.
		for (i = count - 1; i >= 1; --i) {
			getLdapName(builder, nameMap, get(i));
			builder.append(",");
		}
		
		getLdapName(builder, nameMap, get(i));
	}
	
	/**
	 * Attributes inside one RDN keep their stored order and are joined with '+', with the last one
	 * appended after the loop so no trailing '+' is written.
	 */
	private void getLdapName(StringBuilder builder, Map<String, String> nameMap, RelativeDistinguishedName rdn) throws PkiException {
		int size = rdn.size();
		int i;
		
		for (i = 0; i < size - 1; ++i) {
			getLdapName(builder, nameMap, rdn.get(i));
			builder.append("+");
		}
		
		getLdapName(builder, nameMap, rdn.get(i));
	}
	
	/**
	 * With no label for the OID, the output is the dotted OID, '=', '#' and the hex of the
	 * DER-encoded value. With a label, the value is read as a string and escaped; if reading it
	 * throws, the label is kept but the value falls back to the same '#' hex form.
	 */
	private void getLdapName(StringBuilder builder, Map<String, String> nameMap, AttributeTypeAndValue attr) throws PkiException {
		String oid = attr.getType();
		String name = getLdapOidName(nameMap, oid);
		if (name == null) {
			builder.append(oid);
			builder.append("=");
			byte[] valueEncode = attr.getValue().encode();
			builder.append("#");
			builder.append(Hex.encode(true, valueEncode));
		} else {
			builder.append(name);
			builder.append("=");
			String value = null;
			try {
				value = attr.getStringValue();
			} catch (Exception e) {
				byte[] valueEncode = attr.getValue().encode();
				builder.append("#");
				builder.append(Hex.encode(true, valueEncode));
				return;
			}
			getLdapAttrValue(builder, value);
		}
	}
	
	/**
	 * Returns null when neither the map nor the built-in list has a label, which sends the caller
	 * to the hex form.
	 */
	private String getLdapOidName(Map<String, String> nameMap, String oid) {
		if (nameMap != null) {
			String name = nameMap.get(oid);
			if (name != null) { return name; }
		}
		if (oid.equals(COUNTRYNAME_OID)) {
			return "C";
		}if (oid.equals(STATEORPROVINCENAME_OID)) {
			return "ST";
		} else if (oid.equals(LOCALITYNAME_OID)) {
			return "L";
		} else if (oid.equals(ORGANIZATIONNAME_OID)) {
			return "O";
		} else if (oid.equals(ORGANIZATIONUNITNAME_OID)) {
			return "OU";
		} else if (oid.equals(COMMONNAME_OID)) {
			return "CN";
		} else if (oid.equals(STREETADDRESS_OID)) {
			return "STREET";
		} else if (oid.equals(DOMAIN_COMPONENT_OID)) {
			return "DC";
		} else if (oid.equals(USERID_OID)) {
			return "UID";
		} else if (oid.equals(EMAILADDRESS_OID)) {
			return "E";
		}
		
		return null;
	}
	
	/**
	 * Escapes a value for the string form. Separators and quoting characters get a backslash, as
	 * do a leading '#' and a leading or trailing space, and NUL becomes \00. For example, " a,b "
	 * becomes "\ a\,b\ ". A single " " takes the trailing-space branch and also becomes "\ ".
	 */
	private void getLdapAttrValue(StringBuilder builder, String value) {
		char chs[] = value.toCharArray();
		final int length = chs.length;
		for (int i = 0; i < length; ++i) {
			// '#' is escaped only at position 0; anywhere else it passes through unchanged.
			if (chs[i] == '#' && i == 0) {
				builder.append("\\#");
			} else if (chs[i] == '\"' || chs[i] == '+' || chs[i] == ',' || 
					chs[i] == ';' || chs[i] == '<' || chs[i] == '=' || 
					chs[i] == '>' || chs[i] == '\\') {
				builder.append("\\");
				builder.append(chs[i]);
			} else if (chs[i] == ' ' && i == length - 1) {
				builder.append("\\ ");
			} else if (chs[i] == ' ' && i == 0) {
				builder.append("\\ ");
			} else if (chs[i] == '\0') {
				builder.append("\\00");
			} else {
				builder.append(chs[i]);
			}
		}
	}
}
