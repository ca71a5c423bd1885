/*
 * Tree node that shows a facet value's raw string as its text and has no icon; construction passes
 * straight through to FacetValueTreeNode.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

/**
 * Default FacetValueTreeNode logic.
 */
@SuppressWarnings({
    "UnusedDeclaration"
})
public class DefaultFacetValueTreeNode extends FacetValueTreeNode {
  public DefaultFacetValueTreeNode(final SpecialistsBroker broker, final String facetName, final FacetValue facetValue) {
    super(broker, facetName, facetValue);
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public String getText() {
    return getFacetValue().getValue();
  }

}
