package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.FacetValue;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Model for a facet value.
 *
 */
public abstract class FacetValueTreeNode extends DefaultMutableTreeNode implements FacetTreeNode, Filter<ResultEntryWrapper> {

	/**
	 * Selection is exclusive along a path: selecting a node deselects its ancestors and
	 * descendants, so a facet value and its refinement are never selected together.
	 */
	private boolean _selected;
	private final SpecialistsBroker _broker;
	private final String _facetName;

	public FacetValueTreeNode(final SpecialistsBroker broker, final String facetName, final FacetValue facetValue) {
		super(facetValue);
		_broker = broker;
		_facetName = facetName;
	}

	public String getFacetName() {
		return _facetName;
	}

	public FacetValue getFacetValue() {
		return (FacetValue)getUserObject();
	}

	public boolean isSelected() {
		return _selected;
	}

	@Override
	public String getAlternateText() {
		return getText();
	}

	@Override
	public String getText() {
		return getFacetValue().getValue();
	}

	public void setSelected(final boolean selected) {
		setSelected(selected, true);
	}

	/**
	 * Recursive calls pass propagate=false so that clearing neighbours does not set off another
	 * round of clearing.
	 */
	private void setSelected(final boolean selected, final boolean propagate) {
		_selected = selected;
		if (propagate) {
			// deselect all descendants
			for (Enumeration<?> e = breadthFirstEnumeration(); e.hasMoreElements(); ) {
				final Object node = e.nextElement();
				if (node != this) {
					((FacetValueTreeNode)node).setSelected(false, false);
				}
			}

			// if selected is true, deselect all parents
			if (_selected) {
				TreeNode parent = getParent();
				while (parent instanceof FacetValueTreeNode) {
					((FacetValueTreeNode)parent).setSelected(false, false);
					parent = parent.getParent();
				}
			}
		}
	}

	/**
	 * This method resolves a store element by the given result entry wrapper.
	 * Implementing classes must use this method to resolve a store element.
	 * The method search is performed by using the {@link ResultEntryWrapper#toStoreElement(SpecialistsBroker)}
	 * method. If the store element could not be resolved an {@link IllegalStateException}
	 * is thrown.
	 *
	 * This method directly resolves a store element and should not be confused with {@link #getUserObject()}.
	 *
	 * @see ResultEntryWrapper#toStoreElement(SpecialistsBroker)
	 * @see #getUserObject()
	 *
	 * @param resultEntryWrapper the result entry wrapper whose store element is to be resolved
	 * @return the resolved store element
	 */
	protected IDProvider getStoreElement(final ResultEntryWrapper resultEntryWrapper) {
		IDProvider idProvider = resultEntryWrapper.toStoreElement(_broker);
		if (idProvider == null) {
			throw new IllegalStateException("Error loading StoreElement. ID=" + resultEntryWrapper.getId());
		}
		return idProvider;
	}

	@Override
	public SpecialistsBroker getBroker() {
		return _broker;
	}

	/**
	 * Matches when the facet data is this value or a String array containing it; any other data
	 * type, or missing data, never matches.
	 */
	@Override
	public boolean accept(final ResultEntryWrapper element) {
		final Object data = element.getData(getFacetName());
		String value = getFacetValue().getValue();
		if (data instanceof String) {
			return data.equals(value);
		} else if (data instanceof String[]) {
			for (String s : (String[])data) {
				if (s.equals(value)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Searches the whole tree from its root, not only this node's subtree, and returns the first
	 * node whose user object equals the value, or null.
	 */
	public DefaultMutableTreeNode searchBreadthFirst(final FacetValue facetValue) {
		DefaultMutableTreeNode node;
		for (Enumeration<?> e = ((DefaultMutableTreeNode) getRoot()).breadthFirstEnumeration(); e.hasMoreElements(); ) {
			node = (DefaultMutableTreeNode) e.nextElement();
			if (facetValue.equals(node.getUserObject())) {
				return node;
			}
		}
		return null;
	}
}
