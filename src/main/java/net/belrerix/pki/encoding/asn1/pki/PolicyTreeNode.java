/*
 * A policy tree node holds the policy it stands for, the policies it expects in the next
 * certificate, its qualifiers and its children. The no-argument form is the anyPolicy root, which
 * expects only anyPolicy. The other constructors start the expected set with the node's own
 * policy. PolicyTree reads and replaces these fields directly.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;

class PolicyTreeNode {
	String valid_policy;
	ArrayList<String> expected_policy_set;
	ArrayList<PolicyQualifierInfo> qualifier_set;
	ArrayList<PolicyTreeNode> childList;

	PolicyTreeNode() {
		valid_policy = "2.5.29.32.0";

		expected_policy_set = new ArrayList<String>();
		expected_policy_set.add("2.5.29.32.0");

		qualifier_set = new ArrayList<PolicyQualifierInfo>();
		childList = new ArrayList<PolicyTreeNode>();
	}

	PolicyTreeNode(String p, PolicyQualifiers pqs) throws PkiException {
		valid_policy = p;

		expected_policy_set = new ArrayList<String>();
		expected_policy_set.add(p);

		qualifier_set = new ArrayList<PolicyQualifierInfo>();
		// A null pqs leaves the qualifier list empty.
		if (pqs != null) {
			int count = pqs.size();

			for (int i = 0; i < count; i++) {
				PolicyQualifierInfo pqi = pqs.get(i);
				qualifier_set.add(pqi);
			}
		}

		childList = new ArrayList<PolicyTreeNode>();
	}

	/**
	 * Keeps the given qualifier list by reference, so a node built this way shares that list with
	 * the node it came from.
	 */
	PolicyTreeNode(String p, ArrayList<PolicyQualifierInfo> qualifier_set) {
		valid_policy = p;

		expected_policy_set = new ArrayList<String>();
		expected_policy_set.add(valid_policy);

		this.qualifier_set = qualifier_set;
		childList = new ArrayList<PolicyTreeNode>();
	}

	boolean isExpectedPolicy(String issuer_policy) {
		int count = expected_policy_set.size();

		for (int i = 0; i < count; i++) {
			String s = expected_policy_set.get(i);

			if (issuer_policy.equals(s)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares only the children's valid_policy and ignores their expected sets.
	 */
	boolean isInChild(String specify_expected) {
		int count = childList.size();

		for (int i = 0; i < count; i++) {
			PolicyTreeNode iChild = childList.get(i);

			if (specify_expected.equals(iChild.valid_policy) == true) {
				return true;
			}
		}

		return false;
	}

	void addChild(PolicyTreeNode new_child_node) {
		childList.add(new_child_node);
	}

	/**
	 * Keeps subjects by reference, so every node updated with the same list shares it.
	 */
	void update(String issuer_policy, ArrayList<String> subjects) {
		valid_policy = issuer_policy;
		expected_policy_set = subjects;
	}

	PolicyInformation toPolicyInformation() throws PkiException {
		String policy_identifier;
		PolicyQualifiers policyQualifiers;

		policy_identifier = valid_policy;

		int count = qualifier_set.size();

		// An empty qualifier list becomes null PolicyQualifiers rather than an empty container.
		if (count != 0) {
			policyQualifiers = new PolicyQualifiers();

			for (int i = 0; i < count; i++) {
				policyQualifiers.add(qualifier_set.get(i));
			}
		} else {
			policyQualifiers = null;
		}

		return new PolicyInformation(policy_identifier, policyQualifiers);
	}
}
