package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import javax.swing.Icon;

/**
 * A node inside a tree of {@link FacetValue} objects.
 */
public interface FacetTreeNode {
	/**
	 * Returns the icon associated with the {@link FacetValue} to which this
	 * {@link FacetTreeNode} is pointing.
	 */
	public Icon getIcon();

	/**
	 * Returns the unformatted text for this {@link FacetTreeNode}.
	 */
	public String getText();

	/**
	 * Returns the text representation of this {@link FacetTreeNode}.
	 */
	public String getAlternateText();

	/**
	 * Returns the {@link SpecialistsBroker} that was used to create this {@link FacetTreeNode}.
	 */
	public SpecialistsBroker getBroker();

}
