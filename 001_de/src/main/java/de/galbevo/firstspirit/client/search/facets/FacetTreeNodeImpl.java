/*
 * Turns a Facet's values into a Swing tree whose root holds the facet and whose children wrap each
 * value. Values are first collected by their value string in a LinkedHashMap, so a later duplicate
 * string replaces the earlier node. A second pass hangs each node under the node named by the part
 * before its last "/". Only names without "/" are recorded as top-level nodes.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

class FacetTreeNodeImpl extends DefaultMutableTreeNode implements FacetTreeNode {

	private final SpecialistsBroker _broker;
	private final List<FacetValueTreeNode> _topLevelNodes;

	FacetTreeNodeImpl(final SpecialistsBroker broker, final Facet facet) {
		super(facet);
		_broker = broker;

		_topLevelNodes = new ArrayList<FacetValueTreeNode>();

		// The map is filled completely before linking, so a parent is found even when it comes
		// after its child in facet.getValues().
		final Map<String, FacetValueTreeNode> nodes = new LinkedHashMap<String, FacetValueTreeNode>();

		final FacetValueTreeNodeFactory treeNodeFactory = new FacetValueTreeNodeFactory();

		for (FacetValue facetValue : facet.getValues()) {
			final FacetValueTreeNode valueTreeNode = treeNodeFactory.create(_broker, facet, facetValue);
			nodes.put(facetValue.getValue(), valueTreeNode);
		}

		final Iterator<Entry<String, FacetValueTreeNode>> iterator = nodes.entrySet().iterator();
		while (iterator.hasNext()) {
			final Entry<String, FacetValueTreeNode> entry = iterator.next();
			final FacetValueTreeNode valueTreeNode = entry.getValue();

			final String name = entry.getKey();
			if (name.contains("/")) {
				// Example: "a/b/c" looks up "a/b". If no value is named "a/b", the node is added
				// directly under the root but not to _topLevelNodes.
				String parentName = name.substring(0, name.lastIndexOf('/'));
				final FacetValueTreeNode parent = nodes.get(parentName);
				if (parent != null) {
					if (parent.getFacetValue().getCount() != valueTreeNode.getFacetValue().getCount()) {
						parent.add(valueTreeNode);
					} else {
						parent.add(valueTreeNode);
					}
				} else {
					add(valueTreeNode);
				}
			} else {
				_topLevelNodes.add(valueTreeNode);
				add(valueTreeNode);
			}
		}
	}

	protected List<FacetValueTreeNode> getTopLevelNodes() {
		return Collections.unmodifiableList(_topLevelNodes);
	}

	public Facet getFacet() {
		return (Facet) getUserObject();
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public String getText() {
		return getFacet().getName();
	}

	@Override
	public String getAlternateText() {
		return getText();
	}

	@Override
	public SpecialistsBroker getBroker() {
		return _broker;
	}

	/**
	 * Walks the whole tree from its root in breadth-first order and returns the first node whose
	 * user object equals facetValue, or null if there is none.
	 */
	public DefaultMutableTreeNode searchBreadthFirst(final FacetValue facetValue) {
		final Enumeration<?> breadthFirstEnumeration = ((DefaultMutableTreeNode) getRoot()).breadthFirstEnumeration();

		while (breadthFirstEnumeration.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) breadthFirstEnumeration.nextElement();
			if (facetValue.equals(node.getUserObject())) {
				return node;
			}
		}
		return null;
	}

}
