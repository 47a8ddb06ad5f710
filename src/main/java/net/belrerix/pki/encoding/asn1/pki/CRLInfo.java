package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfoSource;

/**
 * A base CRL with the delta CRL that goes with it, as the path validator keeps them. CRLs that
 * each cover only some revocation reasons are gathered into one CRLInfo with {@link #add}.
 */
class CRLInfo {
	private X509CRL baseCrl;
	private X509CRL deltaCrl;
	/**
	 * Other CRLInfo objects joined by add. CRLInfo does not override equals, so contains compares
	 * them by identity.
	 */
	private ArrayList<CRLInfo> others = new ArrayList<CRLInfo>();

	/**
	 * @param deltaCrl null when there is none yet.
	 */
	CRLInfo(X509CRL baseCrl, X509CRL deltaCrl) {
		this.baseCrl = baseCrl;
		this.deltaCrl = deltaCrl;
	}

	X509CRL getBaseCRL() {
		return baseCrl;
	}

	X509CRL getDeltaCRL() {
		return deltaCrl;
	}

	void setDeltaCrl(X509CRL deltaCrl) {
		this.deltaCrl = deltaCrl;
	}

	/**
	 * Joins another CRLInfo of the same issuer; one already joined is not added again.
	 */
	void add(CRLInfo crl) {
		// Leaving out this object itself stops its own base CRL from being counted twice in
		// getReasonsMask and getRevokeInfoSource.
		if (crl != this && !others.contains(crl)) {
			others.add(crl);
		}
	}

	/**
	 * The reasons covered by the last status check of the base CRLs gathered here, OR-ed
	 * together (see {@link X509CRL#getReasonsMask()}); a CRL that cannot tell adds nothing.
	 */
	int getReasonsMask() {
		int mask = reasonsMask(baseCrl);
		for (CRLInfo crl : others) {
			// Only base CRLs add reasons; a delta CRL never widens the mask.
			mask |= reasonsMask(crl.baseCrl);
		}
		return mask;
	}

	private static int reasonsMask(X509CRL crl) {
		try {
			return crl.getReasonsMask();
		} catch (PkiException e) {
			// A CRL whose mask cannot be read counts as covering no reasons, so it cannot make
			// coverage look complete.
			return 0;
		}
	}

	/**
	 * Every CRL gathered here, base then delta, each as a type 1 source with its DER encoding.
	 */
	RevokeInfoSource[] getRevokeInfoSource() {
		ArrayList<RevokeInfoSource> list = new ArrayList<RevokeInfoSource>();
		addSources(list);
		for (CRLInfo crl : others) {
			crl.addSources(list);
		}
		return list.toArray(new RevokeInfoSource[0]);
	}

	private void addSources(ArrayList<RevokeInfoSource> list) {
		// The base CRL always comes before its delta in the list.
		list.add(new RevokeInfoSource(1, baseCrl.derEncode()));
		if (deltaCrl != null) {
			list.add(new RevokeInfoSource(1, deltaCrl.derEncode()));
		}
	}
}
