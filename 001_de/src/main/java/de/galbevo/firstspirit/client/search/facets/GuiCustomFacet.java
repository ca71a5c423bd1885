/*
 * A list facet for custom fields: it is always a default facet, its title is the CustomFacet field
 * name and every display name is HTML-escaped.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.CustomFacet;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;
import org.apache.commons.lang.StringEscapeUtils;

public class GuiCustomFacet extends DefaultGuiListFacet {

  public GuiCustomFacet(Facet facet, SpecialistsBroker broker) {
    super(facet, broker);
  }

  @Override
  public boolean isDefault() {
    return true;
  }

  @Override
  protected String getDisplayName(FacetValue facetValue) {
    // Escapes HTML special characters in the inherited name, so "a & b" becomes "a &amp; b".
    return StringEscapeUtils.escapeHtml(super.getDisplayName(facetValue));
  }

  @Override
  public String getDisplayName(Object data) {
    return StringEscapeUtils.escapeHtml(super.getDisplayName(data));
  }

  @Override
  public String getTitle() {
    // getFacet must hold a CustomFacet here; any other Facet type causes a ClassCastException.
    final CustomFacet customFacet = (CustomFacet) getFacet();
    return customFacet.getFieldName();
  }
}
