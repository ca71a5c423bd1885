/*
 * Renders each table cell as a panel that shows a store element's thumbnail above a small name
 * label, with a tooltip. getTableCellRendererComponent passes the cell value through setLabelText,
 * setThumbNail, constructToolTip and setSelected, so one shared panel is reconfigured for every
 * cell it paints. Thumbnails come from the icon agent, pictures are shrunk to fit 70x50, and
 * results are cached by the element's long ID so later repaints skip the lookup and scaling.
 */
package de.galbevo.firstspirit.client.datatransfer.ui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.ScreenUtil;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class DropZoneThumbNailRenderer extends JPanel implements TableCellRenderer {
  /**
   * A 5-pixel empty margin with a light gray line frame inside it; every cell gets this border
   * whether selected or not.
   */
  private final static Border NOT_SELECTED_BORDER =
      new CompoundBorder(new EmptyBorder(5, 5, 5, 5),
                         BorderFactory.createLineBorder(new Color(216, 220, 228)));
  private final SpecialistsBroker _broker;

  private JLabel _label;
  private JLabel _thumbNail;
  /**
   * Keyed by IDProvider.getLongID(); only getIcon writes to it and only setThumbNail reads from
   * it.
   */
  private final Cache<Long, Icon> _iconCache;

  /**
   * The broker must be able to supply UIAgent and IconAgent, because they are required again on
   * every render.
   */
  protected DropZoneThumbNailRenderer(SpecialistsBroker broker) {
    _broker = broker;
    _iconCache = Cache.Factory.create(64, false);
    initUI();
  }

  /**
   * The label goes at SOUTH and the thumbnail at CENTER, so the thumbnail takes whatever space the
   * label leaves.
   */
  public void initUI() {
    setLayout(new BorderLayout());
    setBorder(NOT_SELECTED_BORDER);
    setOpaque(true);
    setBackground(Color.WHITE);
    add(getLabel(), BorderLayout.SOUTH);
    add(getThumbNailLabel(), BorderLayout.CENTER);
  }

  /**
   * Created lazily with a 9pt font derived from the panel's font; a top-only line separates it
   * from the thumbnail above.
   */
  public JLabel getLabel() {
    if (_label == null) {
      _label = new JLabel();
      _label.setBorder(new CustomLineBorder(1, 0, 0, 0));
      _label.setFont(getFont().deriveFont(9.0f));
    }
    return _label;
  }

  public JLabel getThumbNailLabel() {
    if (_thumbNail == null) {
      _thumbNail = new JLabel();
      _thumbNail.setHorizontalAlignment(SwingConstants.CENTER);
      _thumbNail.setVerticalAlignment(SwingConstants.CENTER);
    }
    return _thumbNail;
  }

  /**
   * The same panel is returned for every cell, so each call must overwrite all visible state. For
   * a null value nothing is reset, and the panel keeps whatever the previous cell set. A non-null
   * value that is not an IDProvider makes the cast throw ClassCastException.
   */
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (value != null) {
      IDProvider element = (IDProvider) value;
      setLabelText(element);
      setThumbNail(element);
      setToolTipText(constructToolTip(element));
      setSelected(isSelected);
    }
    return this;
  }

  /**
   * Selection shows only on the name label: it becomes opaque with the selection color when
   * selected, and transparent otherwise so the white panel background shows through.
   */
  private void setSelected(boolean selected) {
    if (selected) {
      getLabel().setOpaque(true);
      getLabel().setBackground(getSelectionColor());
    } else {
      getLabel().setOpaque(false);
    }
  }

  private void setThumbNail(IDProvider element) {
    // On a cache miss, getIcon builds the icon and also stores it, so the next render for this ID
    // hits the cache.
    Icon icon = _iconCache.get(element.getLongID());
    if(null == icon) {
      icon = getIcon(element);
    }
    getThumbNailLabel().setIcon(icon);
  }

  private void setLabelText(IDProvider element) {
    if (element != null) {
      getLabel().setForeground(Color.BLACK);
      // The style flags combine: a locked element that also has a write lock gets BOLD|ITALIC, and
      // one with neither stays plain (0).
      int style = 0;
      if (element.isLocked()) {
        style |= Font.BOLD;
      }
      if (element.getWriteLock()) {
        style |= Font.ITALIC;
      }
      getLabel().setFont(getLabel().getFont().deriveFont(style));

      if (element.getColor() != null) { // an explicitly set color takes precedence over the release status
        getLabel().setForeground(element.getColor());
      } else {
        // if color is not set, check the release status
        if (element.isReleaseSupported()) {
          if (element.getReleaseStatus() != IDProvider.RELEASED) {
            getLabel().setForeground(GUIResources.getColor("changed")); //$NON-NLS-1$
          } else {
            getLabel().setForeground(Color.BLACK);
          }
        } else {
          getLabel().setForeground(Color.BLACK);
        }
      }
    }
    // This runs even for a null element, in which case getDisplayName gives an empty string.
    getLabel().setText(getDisplayName(element));
  }

  /**
   * IDProviders get the UI agent's display name and other store elements get their raw name. A
   * null element or a null name yields "", so the label never receives null.
   */
  private String getDisplayName(StoreElement storeElement) {
    String mediaName = null;
    if (storeElement != null) {
      if (storeElement instanceof IDProvider) {
        mediaName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName((IDProvider) storeElement);
      } else {
        mediaName = storeElement.getName();
      }
    }
    if (mediaName != null) {
      return mediaName;
    } else {
      return "";
    }
  }

  @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
  private String constructToolTip(IDProvider idProvider) {
    try {
      Language language = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
      final String langInfo = language != null ? (" [" + language.getName() + ']') : "";

      String type = getDisplayName(idProvider);
      // Walks up the ancestors but stops before the root, which is the element with no parent, so
      // the root never appears in the path. For example, "logo" in folder "images" under the root
      // gives "images/logo", and " [" + language name + "]" is appended when a display language
      // exists.
      for (StoreElement parent = idProvider.getParent(); parent != null && parent.getParent() != null; parent = parent.getParent()) {
        type = getDisplayName(parent) + '/' + type;
      }
      type = type + langInfo;

      // Only media get an HTML tooltip, with extension and byte size added as separate paragraphs.
      // Files read the content for the display language; pictures use the resolution matching the
      // project's original resolution. Other elements get their plain display name.
      if (idProvider instanceof Media) {
        Media media = (Media) idProvider;
        if (media.getType() == Media.FILE) {
          final File file = (File) media.getMediaContent(language);
          if (file != null) {
            type += ("<p>" + file.getExtension() + "<p>" + file.getSize() + " Bytes");
          }
        } else if (media.getType() == Media.PICTURE) {
          final Picture picture = (Picture) media.getMediaContent(language);
          final Resolution originalRes = media.getStore().getProject().getOriginalResolution();
          if (picture != null) {
            final PictureResolution res = picture.getPictureResolution(originalRes);
            if (res != null) {
              type += ("<p>" + res.getExtension() + "<p>" + res.getSize() + " Bytes");
            }
          }
        }

        return "<html><center><font family='Arial'>" + type + "</font></center></html>";
      } else {
        return getDisplayName(idProvider);
      }
    } catch (Exception e) {
      Logging.logError("error constructing thumbnail tooltip", e, DropZoneThumbNailRenderer.class);
      return e + ": " + e.getMessage();
    }
  }

  /**
   * Falls back to the generic unknown thumbnail when the icon agent returns no icon, or an icon
   * with no image.
   */
  protected ImageIcon getIcon(IDProvider idProvider) {
    Language language = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
    ImageIcon elementIcon = _broker.requireSpecialist(IconAgent.TYPE).getIcon(idProvider, language);

    Image image = null == elementIcon ? null : elementIcon.getImage();
    if (null == image) {
      image = IconLibrary.thumbnailUNKNOWN.getImage();
    }

    // pictures are scaled down to fit into a 70x50 thumbnail
    if (idProvider instanceof Media && ((Media) idProvider).getType() == Media.PICTURE) {
      int imgWidth = image.getWidth(null);
      int imgHeight = image.getHeight(null);

      // The smaller axis factor wins, which keeps the aspect ratio. For example, 140x100 gives 0.5
      // and 0.5, so it becomes 70x50; 280x50 gives 0.25 and 1.0, so it becomes 70x12.5.
      float factorX = 70.0f / (float) imgWidth;
      float factorY = 50.0f / (float) imgHeight;

      float scaleFactor = factorX < factorY ? factorX : factorY;

      // Images are only ever shrunk: one already within 70x50 gets a factor of 1 or more and is
      // left as is. An image whose size is still unknown reports -1, which gives a negative factor
      // and is also left unscaled.
      if (scaleFactor > 0 && scaleFactor < 1) {
        BufferedImage bufferedImage = ScreenUtil.toBufferedImage(image);
        image = ImageUtil.getThumbnail(bufferedImage, scaleFactor);
      }
    }

    ImageIcon icon = new ImageIcon(image);
    // Stored under the element's long ID so setThumbNail finds it on the next render; the icon
    // just built is returned either way.
    _iconCache.setIfAbsent(idProvider.getLongID(), icon);
    return icon;
  }

  /**
   * Every element uses the media store's basic color for selection, whatever store it belongs to.
   */
  protected static Color getSelectionColor() {
    return GUIResources.getColor(Store.Type.MEDIASTORE, "basic");
  }

  protected static Color getBackgroundColor(IDProvider element) {
    return GUIResources.getColor(element.getStore().getType(), "basic");
  }
}
