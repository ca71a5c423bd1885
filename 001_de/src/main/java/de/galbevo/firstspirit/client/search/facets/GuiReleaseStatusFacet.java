/*
 * Turns release state facet values, which arrive as numeric strings, into localized labels and
 * status icons. Each string is parsed to an Integer and matched against the IDProvider release
 * constants. Both display name paths, from a FacetValue and from String data, end in the Integer
 * overload, which holds the label mapping.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

public class GuiReleaseStatusFacet extends DefaultGuiListFacet {
  public GuiReleaseStatusFacet(final Facet facet, final SpecialistsBroker broker) {
    super(facet, broker);
  }

  @Override
  protected Icon getDisplayIcon(final FacetValue _facetValue) {
    final Integer releaseState = Integer.valueOf(_facetValue.getValue());
    // Released elements get the released icon, while changed and never released elements share the
    // not released icon; any other number yields no icon.
    switch (releaseState) {
      case IDProvider.RELEASED:
        return IconLibrary.statusBarElementReleased;
      case IDProvider.CHANGED:
        return IconLibrary.statusBarElementNotReleased;
      case IDProvider.NEVER_RELEASED:
        return IconLibrary.statusBarElementNotReleased;
    }
    return null;
  }

  @Override
  protected String getDisplayName(final FacetValue _facetValue) {
    final Integer releaseState = Integer.valueOf(_facetValue.getValue());
    final String result = getDisplayName(releaseState);
    return result != null ? result : _facetValue.getValue();
  }

  @Override
  public String getDisplayName(final Object data) {
    if (data instanceof String) {
      // String data is parsed the same way as a facet value, so a string and a FacetValue holding
      // the same number get the same label.
      return getDisplayName(Integer.valueOf(Integer.parseInt(String.valueOf(data))));
    }
    return super.getDisplayName(data);
  }

  public String getDisplayName(final Integer releaseState) {
    final String result;
    switch (releaseState) {
      case IDProvider.RELEASED:
        result = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.ElementTabConfiguration_Status_Released");
        break;
      case IDProvider.CHANGED:
        result = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.ElementTabConfiguration_Status_Changed");
        break;
      case IDProvider.NEVER_RELEASED:
        result = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.ElementTabConfiguration_Status_Workflow");
        break;
      // Any state other than the three known ones gets an empty label.
      default:
        result = "";
        break;
    }
    return result;
  }
}
