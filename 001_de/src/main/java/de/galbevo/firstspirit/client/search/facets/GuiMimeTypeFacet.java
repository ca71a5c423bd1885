/*
 * Shows mime type facet values as their raw mime type text and picks an icon for each by
 * translating the mime type to a file extension.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

public class GuiMimeTypeFacet extends DefaultGuiListFacet {
  public GuiMimeTypeFacet(final Facet facet, final SpecialistsBroker broker) {
    super(facet, broker);
  }

  @Override
  protected Icon getDisplayIcon(final FacetValue _facetValue) {
    final String mimeType = _facetValue.getValue();
    final String extensionForMimeType = MimeUtilFacade.getExtensionForMimeType(mimeType);

    // The extension is checked against the picture extensions from the broker's media constraints,
    // so every picture type shares one icon while other types get an icon chosen by their
    // extension.
    if (MediaConstraintsAgent.getPictureExtensions(getBroker()).contains(extensionForMimeType)) {
      return IconLibrary.MEDIASTORE_PICTURE_SIMPLE;
    } else {
      return IconLibrary.getExtensionBasedIcon(extensionForMimeType, true);
    }
  }

  @Override
  protected String getDisplayName(final FacetValue _facetValue) {
    return _facetValue.getValue();
  }

  @Override
  public String getDisplayName(final Object data) {
    if (data instanceof String) {
      // String data is already the mime type, so it is shown unchanged.
      return String.valueOf(data);
    }
    return super.getDisplayName(data);
  }
}
