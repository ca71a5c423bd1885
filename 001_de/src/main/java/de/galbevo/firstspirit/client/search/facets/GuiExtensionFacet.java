/*
 * A list facet for file extensions: each value shows the raw extension as its name. The icon is
 * the picture icon when the broker's picture extensions include the value, and otherwise an icon
 * looked up from the extension.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

public class GuiExtensionFacet extends DefaultGuiListFacet {

  public GuiExtensionFacet(Facet facet, SpecialistsBroker broker) {
    super(facet, broker);
  }

  @Override
  protected Icon getDisplayIcon(FacetValue facetValue) {
    final String extension = facetValue.getValue();
    // Picture extensions share one icon; all other extensions are looked up in IconLibrary.
    if (MediaConstraintsAgent.getPictureExtensions(getBroker()).contains(extension)) {
      return IconLibrary.MEDIASTORE_PICTURE_SIMPLE;
    }
    return IconLibrary.getExtensionBasedIcon(extension, true);
  }

  @Override
  protected String getDisplayName(FacetValue facetValue) {
    return facetValue.getValue();
  }

  @Override
  public String getDisplayName(Object data) {
    if(data instanceof String) {
      final String extension = String.valueOf(data);
      // The extension itself serves as the display name.
      return extension;
    }
    // Non-String data falls back to the inherited display name.
    return super.getDisplayName(data);
  }
}
