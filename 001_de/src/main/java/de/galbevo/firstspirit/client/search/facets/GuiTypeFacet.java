/*
 * Shows store element type facet values with a localized type name and the matching store element
 * icon. Unknown types, signalled by a NoSuchElementException from the icon or feature lookup, fall
 * back to an unknown file type icon and to the raw type string, so the list still shows them.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.util.NoSuchElementException;

import javax.swing.Icon;

public class GuiTypeFacet extends DefaultGuiListFacet {
  public GuiTypeFacet(final Facet facet, final SpecialistsBroker broker) {
    super(facet, broker);
  }


  @Override
  protected Icon getDisplayIcon(final FacetValue _facetValue) {
    final String typeString = _facetValue.getValue();

    final Icon simpleIcon;
    try {
      simpleIcon = StoreElementIcons.getSimpleIcon(typeString);
    } catch (final NoSuchElementException ignore) {
      return IconLibrary.thumbnailFileTypeSmallUnknown;
    }

    return simpleIcon;
  }

  @Override
  protected String getDisplayName(final FacetValue _facetValue) {
    final String typeString = _facetValue.getValue();
    return getDisplayName(typeString);
  }

  @Override
  public String getDisplayName(final Object data) {
    if (data instanceof String) {
      return getDisplayName(String.valueOf(data));
    }
    return super.getDisplayName(data);
  }

  /**
   * Being private, this mapping is reached from outside only through the Object overload with
   * String data. The type string is turned into features whose resource key is looked up in the
   * broker's localization agent.
   */
  private String getDisplayName(final String typeString) {
    try {
      StoreElements.Features features = StoreElements.guessFeatures(typeString);
      final String key = features.getResourceKey();
      final LocalizationAgent locale = getBroker().requireSpecialist(LocalizationAgent.TYPE);
      return locale.getMessage(key);
    } catch (final NoSuchElementException e) {
      return typeString;
    }
  }

}
