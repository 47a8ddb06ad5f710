package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

/**
 * The SignerInfos of a SignedData. Each SignerInfo is wrapped once and kept, so what a verify
 * call records in it (the signer certificate, time-stamp times) stays readable through get.
 */
public final class SignerInfos {
	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("SignerInfos");
	private SetOf set;
	private ArrayList<SignerInfo> infos = new ArrayList<SignerInfo>();

	public SignerInfos() {
		set = new SetOf(type, true);
	}

	public SignerInfos(SetOf set) throws PkiException {
		if (!type.match(set)) {
			throw new PkiException("not SignerInfos");
		}
		this.set = set;
		// Each element is wrapped once here, so infos and set stay in step index by index.
		for (int i = 0; i < set.size(); i++) {
			infos.add(new SignerInfo((Sequence) set.get(i)));
		}
	}

	/**
	 * The set and the list are appended together, so index i of each refers to the same
	 * SignerInfo.
	 */
	public void add(SignerInfo info) throws PkiException {
		set.add(info.getASN1Object());
		infos.add(info);
	}

	public int size() {
		return infos.size();
	}

	/**
	 * Returns the kept wrapper, not a new one, so what verify recorded in it is still there.
	 */
	public SignerInfo get(int index) {
		return infos.get(index);
	}

	/**
	 * Pending changes to each SignerInfo's unsigned attributes are written into the set first.
	 */
	public SetOf getASN1Object() throws PkiException {
		for (int i = 0; i < infos.size(); i++) {
			// The return value is ignored. The call makes each SignerInfo write its pending
			// changes into its sequence in the set.
			infos.get(i).getASN1Object();
		}
		return set;
	}
}
