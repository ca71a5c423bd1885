/*
 * Builds the tooltip for a cell of the media folder grid. For media it returns an HTML block
 * headed by the element's full display path and the display language. Below that come the
 * description and a table of extension, size and MIME type, with width and height added for
 * pictures. Other elements get their plain display name, cells without an element get the
 * component's own tooltip, and any failure is logged and shown as the exception text.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import org.apache.commons.lang.StringEscapeUtils;

import java.awt.event.MouseEvent;
import java.io.Serializable;

class MediaFolderElementToolTip implements Serializable {
  private static final long serialVersionUID = 0L;

  static String getToolTipText(MediaFolderElementsView mediaFolderElementsView,
                               SpecialistsBroker context, MouseEvent event) {
    // The element is read from the cell under the mouse; when that cell holds no data, the grid
    // component's own tooltip text is returned.
    int row = mediaFolderElementsView.rowAtPoint(event.getPoint());
    int column = mediaFolderElementsView.columnAtPoint(event.getPoint());
    IDProvider element = (IDProvider) mediaFolderElementsView.getDataAt(row, column);
    if (element != null) {
      return getToolTipText(context, element);
    }
    return mediaFolderElementsView.getComponent().getToolTipText();
  }

  private static String getToolTipText(SpecialistsBroker context, IDProvider element) {
    try {
      UIAgent uiAgent = context.requireSpecialist(UIAgent.TYPE);
      final Language displayLanguage = uiAgent.getDisplayLanguage();
      // The display language's name is appended in square brackets after the path.
      String langInfo = " [" + uiAgent.getDisplayName(displayLanguage) + ']';
      // The path is built leaf first by prepending each ancestor's display name and a slash; for a
      // picture "logo" in folder "images" under "Media" it reads "Media/images/logo".
      StringBuilder path = new StringBuilder(uiAgent.getDisplayName(element));

      IDProvider parent = element.getParent();
      while (parent != null) {
        path.insert(0, uiAgent.getDisplayName(parent) + '/');
        parent = parent.getParent();
      }

      // Path and language are HTML-escaped before they go into the grey bold heading.
      String type = "<b>" + "<font color='" + FsColors.toHexString(FsColors.Font.GREY) + "' size='13pt'>"
          + StringEscapeUtils.escapeHtml(path + langInfo)
          + "</font></b>";
      LocalizationAgent localizationAgent = context.requireSpecialist(LocalizationAgent.TYPE);

      if (element instanceof Media) {
        Media media = (Media) element;
        if (media.getType() == Media.FILE) {
          // Content is read for the UI's display language, and its description is added only when
          // it is non-empty.
          File file = (File) media.getMediaContent(displayLanguage);
          String description = file.getDescription();
          if (description != null && !description.isEmpty()) {
            type += "<br><p>" + description + "<p>";
          }

          type += "<table>";
          type += "<tr><td><font color='#a3a3a3'>"
              + localizationAgent
              .getMessage("fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_extension")
              + "</font></td><td>" + file.getExtension() + "</td></tr>";
          type += "<tr><td><font color='#a3a3a3'>"
              + localizationAgent
              .getMessage("fs-resource.fs.common.gui.MediaPreviewPanel_FileSize")
              + "</font></td><td>" + MediaFolderList.getHumanReadableSize(file.getSize()) + "</td></tr>";
          final MimeType mimeType = file.getMimeType();
          // The MIME type row is left out when the type is null.
          if (mimeType != null) {
            type += "<tr><td><font color='#a3a3a3'>"
                + localizationAgent
                .getMessage("fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_mimetype")
                + "</font></td><td>" + mimeType + "</td></tr>";
          }
          type += "</table>";
        } else if (media.getType() == Media.PICTURE) {
          Picture picture = (Picture) media.getMediaContent(displayLanguage);
          String description = picture.getDescription();
          if (description != null && !description.isEmpty()) {
            type += "<br><p>" + description;
          }

          // Dimensions, extension, size and MIME type of a picture come from its resolution
          // matching the project's original resolution.
          Resolution originalRes = media.getStore().getProject().getOriginalResolution();
          PictureResolution res = picture.getPictureResolution(originalRes);

          type += "<p><table>";
          type += "<tr><td><font color='#a3a3a3'>"
              + localizationAgent.getMessage("de.galbevo.firstspirit.client_WidthMsg")
              + "</font></td><td><font color='#666666'>" + res.getWidth()
              + "px</font></td></tr>";
          type += "<tr><td><font color='#a3a3a3'>"
              + localizationAgent.getMessage("de.galbevo.firstspirit.client_HeightMsg")
              + "</font></td><td><font color='#666666'>" + res.getHeight()
              + "px</font></td></tr>";

          type += "<tr><td><font color='#a3a3a3'>"
              + localizationAgent
              .getMessage("fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_extension")
              + "</font></td><td><font color='#666666'>" + res.getExtension() + "</font></td></tr>";
          type += "<tr><td><font color='#a3a3a3'>"
              + localizationAgent.getMessage("fs-resource.fs.common.gui.MediaPreviewPanel_FileSize")
              + "</font></td><td><font color='#666666'>" + MediaFolderList.getHumanReadableSize(res.getSize())
              + "</font></td></tr>";
          final MimeType mimeType = res.getMimeType();
          if (mimeType != null) {
            type += "<tr><td><font color='#a3a3a3'>"
                + localizationAgent
                .getMessage("fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_mimetype")
                + "</font></td><td><font color='#666666'>" + mimeType + "</font></td></tr>";
          }
          type += "</table>";

        }

        // The collected fragments are wrapped in an HTML document with a 300px body width.
        final String thumbnailText = "<html><body width='300px'><font family='Arial'>"
            + type + "</font></html>";
        return thumbnailText;
      } else {
        // Elements that are not media get only their plain display name, without HTML.
        return uiAgent.getDisplayName(element);
      }
    } catch (Exception e) {
      Logging.logError("error constructing thumbnail tooltip", e, MediaFolderGrid.class);
      return e + ": " + e.getMessage();
    }
  }
}
