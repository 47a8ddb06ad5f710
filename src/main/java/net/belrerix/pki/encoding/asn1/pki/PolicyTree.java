/*
 * Builds and prunes a certificate-policy tree, one depth at a time, then reports which policies
 * survive. tree holds one list of nodes per depth and starts with a single anyPolicy root at depth
 * 0. procCertificatePolicies appends a depth for each certificate, procPolicyMappings and
 * procLastPolicyMappings rewrite or drop nodes at the deepest depth, and intersection trims the
 * tree against a caller's policy set into valid_policy_node_set. Nodes are linked both through the
 * per-depth lists and through each node's childList, and deleteNode unlinks a node from both.
 * getPolicySet reads the result from the deepest depth, or from children of anyPolicy nodes when
 * the deepest depth has no anyPolicy node.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.belrerix.pki.PkiException;

class PolicyTree {
	/**
	 * The index is the depth, and each inner list holds the nodes at that depth. The constructor
	 * creates depth 0, so size() - 1 is never negative.
	 */
	ArrayList<ArrayList<PolicyTreeNode>> tree;
	/**
	 * Set only by intersection(String[]) and null before that; getRemPolicy reads it, so
	 * updateAnyPolicy must run inside an intersection pass.
	 */
	ArrayList<PolicyTreeNode> valid_policy_node_set;

	PolicyTree() {
		tree = new ArrayList<ArrayList<PolicyTreeNode>>();
		PolicyTreeNode root = new PolicyTreeNode();
		ArrayList<PolicyTreeNode> list = new ArrayList<PolicyTreeNode>();
		list.add(root);
		tree.add(list);
	}

	/**
	 * Every policy in cp is offered to the current deepest depth, and new children are collected
	 * in one shared list. The new depth is appended only if at least one policy attached, so a
	 * certificate that matches nothing leaves the depth count unchanged and returns false.
	 */
	boolean procCertificatePolicies(CertificatePolicies cp, boolean inhibit_any_policy) throws PkiException {
		int count = cp.size();
		boolean at_least_one_ok = false;

		int last = tree.size() - 1;
		ArrayList<PolicyTreeNode> last_node_list = tree.get(last);
		ArrayList<PolicyTreeNode> new_node_list = new ArrayList<PolicyTreeNode>();

		for (int i = 0; i < count; i++) {
			boolean ok = procPolicyInformation(last_node_list, new_node_list, cp.get(i), inhibit_any_policy);

			if (ok == true) {
				at_least_one_ok = true;
			}
		}

		if (at_least_one_ok == true) {
			tree.add(new_node_list);
		}

		return at_least_one_ok;
	}

	boolean procPolicyInformation(ArrayList<PolicyTreeNode> last_node_list, ArrayList<PolicyTreeNode> new_node_list, PolicyInformation pi, boolean inhibit_any_policy)
			throws PkiException {
		String p = pi.getPolicyIdentifier();

		// One node is built for this policy and shared: the same object goes under every parent
		// that expects p, and is appended to new_node_list once for each such parent.
		if (!p.equals("2.5.29.32.0")) {
			PolicyTreeNode new_child_node = new PolicyTreeNode(p, pi.getPolicyQualifiers());
			int parent_count = last_node_list.size();
			boolean at_least_one_ok = false;

			for (int j = 0; j < parent_count; j++) {
				PolicyTreeNode jNode = last_node_list.get(j);

				if (jNode.isExpectedPolicy(p) == true) {
					jNode.addChild(new_child_node);
					new_node_list.add(new_child_node);
					at_least_one_ok = true;
				}
			}

			if (at_least_one_ok == true) {
			} else {
				// A policy that no expected set matches is attached under the anyPolicy parents
				// (RFC 5280 6.1.3 (d)(1)(ii)), whether or not anyPolicy is inhibited.
				for (int j = 0; j < parent_count; j++) {
					PolicyTreeNode jNode = last_node_list.get(j);

					if (jNode.valid_policy.equals("2.5.29.32.0")) {
						jNode.addChild(new_child_node);
						new_node_list.add(new_child_node);
						at_least_one_ok = true;
					}
				}
			}

			return at_least_one_ok;
		} else { // anyPolicy
			// An inhibited anyPolicy adds nothing and returns false, so on its own it cannot make
			// the new depth count as matched.
			if (inhibit_any_policy == true) {
				return false;
			}

			int parent_count = last_node_list.size();
			boolean at_least_one_ok = false;

			for (int i = 0; i < parent_count; i++) {
				PolicyTreeNode iNode = last_node_list.get(i);

				int expected_count = iNode.expected_policy_set.size();

				// Each parent gains a child for every expected policy not already held by one of
				// its children, and the child carries this anyPolicy entry's qualifiers. Example:
				// a parent expecting {A, B} that already has child A gains only B.
				for (int j = 0; j < expected_count; j++) {
					String specify_expected = iNode.expected_policy_set.get(j);

					if (iNode.isInChild(specify_expected) == false) {
						PolicyTreeNode new_child_node = new PolicyTreeNode(specify_expected, pi.getPolicyQualifiers());
						iNode.addChild(new_child_node);
						new_node_list.add(new_child_node);
						at_least_one_ok = true;
					}
				}
			}

			return at_least_one_ok;
		}
	}

	/**
	 * Each issuer policy rewrites the deepest-level nodes that already carry it; an issuer policy
	 * that matched no node takes the anyPolicy fallback (RFC 5280 6.1.4 (b)(1)).
	 */
	void procPolicyMappings(PolicyMappingsExtension pme) throws PkiException {
		int last = tree.size() - 1;
		ArrayList<PolicyTreeNode> last_nodes = tree.get(last);

		// The mappings are grouped so that each issuer policy is handled once with all of its
		// subject policies. HashMap iteration gives no fixed order across issuer policies.
		HashMap<String, ArrayList<String>> pmi = toPolicyMappingInfo(pme);

		Set<String> keyset = pmi.keySet();
		Iterator<String> itr = keyset.iterator();

		while (itr.hasNext()) {
			String issuer_policy = itr.next();
			ArrayList<String> subjects = pmi.get(issuer_policy);

			boolean mapping_ok = procPolicyMapping(last_nodes, issuer_policy, subjects);

			if (mapping_ok == false) {
				procAnyPolicyMapping(last_nodes, issuer_policy, subjects);
			}
		}
	}

	/**
	 * Duplicate pairs are kept, so a subject can appear twice in one list. Example: (A→X), (A→Y),
	 * (B→X) gives A→[X, Y] and B→[X].
	 */
	HashMap<String, ArrayList<String>> toPolicyMappingInfo(PolicyMappingsExtension pme) throws PkiException {
		HashMap<String, ArrayList<String>> pmi = new HashMap<String, ArrayList<String>>();

		int count = pme.size();

		for (int i = 0; i < count; i++) {
			PolicyMapping pm = pme.get(i);

			String issuer_policy = pm.getIssuerDomainPolicy();
			String subject_policy = pm.getSubjectDomainPolicy();

			ArrayList<String> subjects = pmi.get(issuer_policy);

			if (subjects == null) {
				subjects = new ArrayList<String>();
				subjects.add(subject_policy);
				pmi.put(issuer_policy, subjects);
			} else {
				subjects.add(subject_policy);
			}
		}

		return pmi;
	}

	/**
	 * Every given node whose valid_policy equals issuer_policy takes subject_policies as its
	 * expected set. All such nodes share that one list object.
	 */
	boolean procPolicyMapping(ArrayList<PolicyTreeNode> nodes, String issuer_policy, ArrayList<String> subject_policies) throws PkiException {
		int count = nodes.size();
		boolean mapping_ok = false;

		for (int i = 0; i < count; i++) {
			PolicyTreeNode iNode = nodes.get(i);

			if (iNode.valid_policy.equals(issuer_policy)) {
				mapping_ok = true;
				iNode.update(issuer_policy, subject_policies);
			}
		}

		return mapping_ok;
	}

	/**
	 * Uses the first anyPolicy node at the deepest depth, and the mapping is dropped if there is
	 * none. The new node takes that node's qualifier list by reference and subject_policies as its
	 * expected set. It is linked under the anyPolicy node's parent, which is found by identity one
	 * depth up, and then appended to the deepest depth.
	 */
	void procAnyPolicyMapping(ArrayList<PolicyTreeNode> nodes, String issuer_policy, ArrayList<String> subject_policies) throws PkiException {
		int count = nodes.size();
		PolicyTreeNode anyPolicyNode = null;
		boolean found_anyPolicy = false;

		for (int i = 0; i < count; i++) {
			anyPolicyNode = nodes.get(i);

			if (anyPolicyNode.valid_policy.equals("2.5.29.32.0")) {
				found_anyPolicy = true;
				break;
			}
		}

		if (found_anyPolicy == false) {
			return;
		}

		PolicyTreeNode child = new PolicyTreeNode(issuer_policy, anyPolicyNode.qualifier_set);
		child.expected_policy_set = subject_policies;

		// Requires at least two depths: with only the root this index is -1 and get throws.
		int last = tree.size() - 2;
		ArrayList<PolicyTreeNode> maybe_parent_nodes = tree.get(last);
		count = maybe_parent_nodes.size();
		boolean added = false;

		for (int i = 0; i < count; i++) {
			PolicyTreeNode iNode = maybe_parent_nodes.get(i);

			int iChildCount = iNode.childList.size();

			for (int j = 0; j < iChildCount; j++) {
				PolicyTreeNode jNode = iNode.childList.get(j);

				if (jNode == anyPolicyNode) {
					iNode.childList.add(child);
					added = true;
					break;
				}
			}

			if (added == true) {
				break;
			}
		}

		// If no parent one depth up holds the anyPolicy node, the new node is attached nowhere.
		if (added == false) {
			return;
		}

		last = tree.size() - 1;
		nodes = tree.get(last);

		nodes.add(child);
	}

	/**
	 * Removes every deepest-depth node whose policy is the issuer side of any mapping, then
	 * reports whether that depth still has nodes. Only the depth list is edited; parents'
	 * childList entries stay as they are.
	 */
	boolean procLastPolicyMappings(PolicyMappingsExtension pme) throws PkiException {
		int last = tree.size() - 1;
		ArrayList<PolicyTreeNode> last_nodes = tree.get(last);

		int count = pme.size();

		for (int i = 0; i < count; i++) {
			PolicyMapping pm = pme.get(i);

			String issuer_policy = pm.getIssuerDomainPolicy();
			String subject_policy = pm.getSubjectDomainPolicy();

			procLastPolicyMapping(last_nodes, issuer_policy, subject_policy);
		}

		if (last_nodes.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

	void procLastPolicyMapping(ArrayList<PolicyTreeNode> nodes, String issuer_policy, String subject_policy) throws PkiException {
		int count = nodes.size();

		// Walking backwards keeps the indexes of entries not yet visited valid after remove.
		for (int i = count - 1; i >= 0; i--) {
			PolicyTreeNode iNode = nodes.get(i);

			if (iNode.valid_policy.equals(issuer_policy)) {
				nodes.remove(i);
			}
		}
	}

	/**
	 * Resets the result and starts at depth 1, so the root itself is never tested. A tree that has
	 * only the root makes tree.get(1) throw.
	 */
	void intersection(String[] user_initial_policy_set) throws PkiException {
		valid_policy_node_set = new ArrayList<PolicyTreeNode>();

		ArrayList<PolicyTreeNode> l1 = tree.get(1);
		int count = l1.size();

		// Iterates backwards because the recursion may delete entries from l1.
		for (int i = count - 1; i >= 0; i--) {
			PolicyTreeNode iNode = l1.get(i);

			intersection(user_initial_policy_set, 1, iNode);
		}
	}

	/**
	 * A node that is in the user set and reaches the deepest depth is kept, and its subtree is not
	 * walked further. An anyPolicy node is passed through to its children, or at the deepest depth
	 * is replaced by the user policies still missing. Any other node is deleted together with its
	 * subtree.
	 */
	void intersection(String[] user_initial_policy_set, int level, PolicyTreeNode node) throws PkiException {
		if (isInUserInitialPolicySet(user_initial_policy_set, node.valid_policy) && isValidNode(node, level)) {
			valid_policy_node_set.add(node);
		} else if (node.valid_policy.equals("2.5.29.32.0")) {
			int count = tree.size();

			if (level == count - 1) {
				updateAnyPolicy(user_initial_policy_set, level, node);
			} else {
				int iChildCount = node.childList.size();

				// Backwards, because the recursive calls can remove children from this list.
				for (int i = iChildCount - 1; i >= 0; i--) {
					PolicyTreeNode iChild = node.childList.get(i);
					intersection(user_initial_policy_set, level + 1, iChild);
				}
			}
		} else {
			deleteNode(level, node);
		}
	}

	/**
	 * Replaces a deepest-depth anyPolicy node with one node for each user policy not yet in
	 * valid_policy_node_set. The parent is found by identity one depth up, the node is unlinked
	 * from it and from its own depth list, and the new nodes are added under that parent, into the
	 * depth and into the result. Each new node shares the removed node's childList. Example: user
	 * set {A, B} with A already found yields one new node B.
	 */
	private void updateAnyPolicy(String[] user_initial_policy_set, int level, PolicyTreeNode node) {
		ArrayList<String> rem_user_initial_policy_set = getRemPolicy(user_initial_policy_set);
		PolicyTreeNode last_node = null;

		ArrayList<PolicyTreeNode> nodes = tree.get(level - 1);
		int lastNodesCount = nodes.size();
		PolicyTreeNode last_Match_node = null;
		boolean isFather = false;
		for (int i = lastNodesCount - 1; i >= 0; i--) {
			last_node = nodes.get(i);

			for (int j = last_node.childList.size() - 1; j >= 0; j--) {
				last_Match_node = last_node.childList.get(j);

				if (node == last_Match_node) {
					isFather = true;

					last_node.childList.remove(j);

					if (rem_user_initial_policy_set.size() == 0) {
						deleteNode(level, node);
					}

					break;
				}
			}

			if (isFather == true) {
				break;
			}
		}

		nodes = tree.get(level);
		deleteNode(nodes, node);

		// When no parent is found, the node is still removed from its depth but gets no
		// replacements.
		if (!isFather) {
			return;
		}

		int count = rem_user_initial_policy_set.size();

		for (int i = 0; i < count; i++) {
			String s = rem_user_initial_policy_set.get(i);

			PolicyTreeNode new_added = new PolicyTreeNode(s, node.qualifier_set);

			new_added.childList = node.childList;

			last_node.childList.add(new_added);
			nodes.add(new_added);
			valid_policy_node_set.add(new_added);
		}
	}

	/**
	 * Keeps the user set's order. A duplicate entry in the user set is returned once for each time
	 * it appears, if it is not found.
	 */
	private ArrayList<String> getRemPolicy(String[] user_initial_policy_set) {
		ArrayList<String> rem_user_initial_policy_set = new ArrayList<String>();

		int candidateCount = valid_policy_node_set.size();

		for (int i = 0; i < user_initial_policy_set.length; i++) {
			boolean found = false;

			for (int j = 0; j < candidateCount; j++) {
				PolicyTreeNode jNode = valid_policy_node_set.get(j);

				if (jNode.valid_policy.equals(user_initial_policy_set[i])) {
					found = true;
					break;
				}
			}

			if (found == false) {
				rem_user_initial_policy_set.add(user_initial_policy_set[i]);
			}
		}

		return rem_user_initial_policy_set;
	}

	private boolean isInUserInitialPolicySet(String[] user_initial_policy_set, String policy) {
		for (int i = 0; i < user_initial_policy_set.length; i++) {
			if (policy.equals(user_initial_policy_set[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Deletes the node's subtree first unless the node is at the deepest depth, then unlinks the
	 * node from every parent one depth up and from its own depth list, all by identity. level must
	 * be at least 1.
	 */
	private void deleteNode(int level, PolicyTreeNode node) {
		int count = tree.size();

		if (level != count - 1) {
			int iChildCount = node.childList.size();

			for (int i = iChildCount - 1; i >= 0; i--) {
				PolicyTreeNode iChild = node.childList.get(i);
				deleteNode(level + 1, iChild);
			}
		}

		ArrayList<PolicyTreeNode> l1 = tree.get(level - 1);
		int last_count = l1.size();

		for (int i = last_count - 1; i >= 0; i--) {
			PolicyTreeNode iParent = l1.get(i);

			deleteNode(iParent.childList, node);
		}

		ArrayList<PolicyTreeNode> l2 = tree.get(level);

		deleteNode(l2, node);
	}

	/**
	 * Removes every occurrence by reference, so a node listed more than once is fully removed.
	 */
	private void deleteNode(ArrayList<PolicyTreeNode> al, PolicyTreeNode node) {
		int count = al.size();

		for (int i = count - 1; i >= 0; i--) {
			PolicyTreeNode iNode = al.get(i);

			if (node == iNode) {
				al.remove(i);
			}
		}
	}

	/**
	 * Returns null rather than an empty list when no policy survives.
	 */
	ArrayList<PolicyInformation> getPolicySet() throws PkiException {
		int count = tree.size();

		return getPolicySet(count - 1);
	}

	private ArrayList<PolicyInformation> getPolicySet(int level) throws PkiException {
		if (tree.size() < level + 1) {
			return null;
		}

		ArrayList<PolicyTreeNode> nodes = tree.get(level);

		PolicyTreeNode node = getAnyPolicyNode(nodes);

		ArrayList<PolicyInformation> ret = new ArrayList<PolicyInformation>();

		// An anyPolicy node at the deepest depth makes the whole result that single anyPolicy
		// entry.
		if (node != null) {
			ret.add(node.toPolicyInformation());
		} else {
			// Otherwise it collects each non-anyPolicy child of an anyPolicy node at any shallower
			// depth, as long as the child still reaches the deepest depth.
			for (int i = 0; i < level; i++) {
				nodes = tree.get(i);

				int count = nodes.size();

				for (int j = 0; j < count; j++) {
					node = nodes.get(j);

					if (node.valid_policy.equals("2.5.29.32.0")) {
						if (node.childList == null) {
							continue;
						}

						for (int k = 0; k < node.childList.size(); k++) {
							PolicyTreeNode jChild = node.childList.get(k);

							if (jChild.valid_policy.equals("2.5.29.32.0") == false) {
								if (isValidNode(jChild, i + 1) == true) {
									ret.add(jChild.toPolicyInformation());
								}
							}
						}
					}
				}
			}
		}

		if (ret.size() == 0) {
			return null;
		} else {
			return ret;
		}
	}

	private PolicyTreeNode getAnyPolicyNode(ArrayList<PolicyTreeNode> nodes) {
		int count = nodes.size();

		for (int i = 0; i < count; i++) {
			PolicyTreeNode node = nodes.get(i);

			if (node.valid_policy.equals("2.5.29.32.0")) {
				return node;
			}
		}

		return null;
	}

	/**
	 * True when the node is at the deepest depth or some descendant is, checked depth-first.
	 * currentLevel must be the node's real depth. Example: with depths 0 to 3, a depth-1 node is
	 * valid only if a chain of descendants reaches depth 3.
	 */
	private boolean isValidNode(PolicyTreeNode node, int currentLevel) {
		int count = tree.size();

		if (currentLevel == count - 1) {
			return true;
		}

		if (node.childList == null) {
			return false;
		}

		for (int i = 0; i < node.childList.size(); i++) {
			PolicyTreeNode iChild = node.childList.get(i);

			if (isValidNode(iChild, currentLevel + 1) == true) {
				return true;
			}
		}

		return false;
	}
}
