package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

/**
 * List facet that displays the plain facet values without icons.
 */
public class DefaultGuiListFacet extends AbstractGuiListFacet{

//~--- constructors ---------------------------------------------------------

  /**
   * Creates a list facet.
   *
   * @param facet  the value facet to handle.
   * @param broker the value SpecialistsBroker.
   */
  public DefaultGuiListFacet(final Facet facet, final SpecialistsBroker broker) {
    super(facet, broker);
  }

  /**
   * Uses the raw facet value as its label, with no translation or icon.
   */
  @Override
  protected String getDisplayName(final FacetValue facetValue) {
    return facetValue.getValue();
  }

  @Override
  protected Icon getDisplayIcon(final FacetValue facetValue) {
    return null;
  }
}
