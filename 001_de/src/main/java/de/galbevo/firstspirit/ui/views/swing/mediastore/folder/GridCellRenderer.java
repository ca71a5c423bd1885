/*
 * Renders each cell of a media folder grid as a fixed-size thumbnail area, with a preview triangle
 * overlaid in its top-right corner, above a label showing a type icon and a display name. One
 * renderer instance serves every cell, so getTableCellRendererComponent resets thumbnail, label,
 * font, border and preview button for each value. Thumbnails come through a LazyLoader keyed by
 * element id: ThumbnailProvider supplies a progress icon and loads the real icon, and TableCell
 * lets the loader repaint just that cell. The rollover cell and preview language are set from
 * outside and read while painting. clearCache drops loaded thumbnails.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.views.swing.common.LazyLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer for the grid view of a media folder, rendering one element per cell
 * as a thumbnail with a label below it.
 */
public class GridCellRenderer extends JPanel implements TableCellRenderer, MediaFolderTableRenderer
{
  private final static int THUMBNAIL_SIZE  = 100;
  private final static int THUMBNAIL_BORDER_X = 6; // space on each side of the thumbnail
  private final static int THUMBNAIL_BORDER_Y = 10; // space on top and bottom of the thumbnail

  private final static int LABEL_HEIGHT = 18; // height of the label for each element
  /**
   * Worked numbers: the width is 100 + 2*6 = 112 and the height is 100 + 2*10 = 120.
   */
  private final static int CONTAINER_WIDTH = THUMBNAIL_SIZE+THUMBNAIL_BORDER_X*2;
  private final static int CONTAINER_HEIGHT = THUMBNAIL_SIZE+THUMBNAIL_BORDER_Y*2;

  private static final Dimension CONTAINER_DIMENSION = new Dimension(CONTAINER_WIDTH, CONTAINER_HEIGHT);

  private final static Color DEFAULT_BACKGROUND = Color.white;
  private final static Color DEFAULT_FOREGROUND = FsColors.Font.DEEPGREY;
  private final static Border DEFAULT_BORDER = BorderFactory.createMatteBorder(1,1,1,1, UIManager.getColor("activeCaptionBorder"));

  private final static Color ROLLOVER_BACKGROUND = GUIResources.getColor(Store.Type.MEDIASTORE, "basic");
  private final static Border ROLLOVER_BORDER = BorderFactory.createMatteBorder(1,1,1,1,
          FsColors.Generic.MEDIASTORE_COLOR);

  private final static Color SELECTED_BACKGROUND = FsColors.Background.THUMBNAIL_SELECTION;
  private final static Color SELECTED_FOREGROUND = Color.white;
  private final static Border SELECTED_BORDER = BorderFactory.createMatteBorder(1,1,1,1, SELECTED_BACKGROUND);


  private final static Icon PREVIEW_ICON = IconLibrary.MEDIASTORE_TRIANGLE_PREVIEW_ENABLED;
  private final static Icon ROLLOVER_PREVIEW_ICON = IconLibrary.MEDIASTORE_TRIANGLE_PREVIEW_HOVER;
  /**
   * The size is measured from the normal-state icon and returned by getPreviewIconSize.
   */
  private static final Dimension PREVIEW_ICON_SIZE  = new Dimension(PREVIEW_ICON.getIconWidth(),  PREVIEW_ICON.getIconHeight());

  private final SpecialistsBroker _broker;
  private final JLabel _thumbnail;
  private final JLabel _label;
  private final JLabel _previewButton;
  private final LazyLoader<Icon, IDProvider> _thumbnailLoader;

  /**
   * A value of -1 means there is no rollover cell; getRolloverCell then returns null.
   */
  private int _rolloverRow = -1;
  private int _rolloverColumn = -1;
  /**
   * Null means the master language from LanguageAgent is used; see getPreviewLanguage.
   */
  private Language _previewLanguage;

  GridCellRenderer(SpecialistsBroker broker)
  {
    super(new BorderLayout(0, 0));
    _broker = broker;
    ThumbnailProvider thumbnailProvider = new ThumbnailProvider(_broker.requireSpecialist(IconAgent.TYPE));
    _thumbnailLoader = new LazyLoader<Icon, IDProvider>(thumbnailProvider);

    setName("thumbNail");
    setBorder(DEFAULT_BORDER);

    // Thumbnail section based on a JLabel
    _thumbnail = new JLabel();
    _thumbnail.setHorizontalAlignment(SwingConstants.CENTER);
    _thumbnail.setVerticalAlignment(SwingConstants.CENTER);
    _thumbnail.setOpaque(true);
    _thumbnail.setBackground(DEFAULT_BACKGROUND);
    _thumbnail.setBounds(0, 0, CONTAINER_WIDTH, CONTAINER_HEIGHT);

    // triangle preview button
    _previewButton = new JLabel(PREVIEW_ICON);
    _previewButton.setHorizontalAlignment(SwingConstants.RIGHT);
    _previewButton.setVerticalAlignment(SwingConstants.TOP);
    // This covers the same area as the thumbnail minus one pixel of height. With top-right
    // alignment, the triangle sits in the upper right corner.
    _previewButton.setBounds(0, 0, CONTAINER_WIDTH, CONTAINER_HEIGHT - 1);

    // Collect the swing components in a panel with null layout
    JPanel thumbnailWrapper = new JPanel(null);
    thumbnailWrapper.setMinimumSize(CONTAINER_DIMENSION);
    thumbnailWrapper.setPreferredSize(CONTAINER_DIMENSION);
    thumbnailWrapper.setMaximumSize(CONTAINER_DIMENSION);

    thumbnailWrapper.add(_thumbnail);
    thumbnailWrapper.add(_previewButton);
    // Z-order 0 is painted last, so the preview triangle is drawn over the thumbnail.
    thumbnailWrapper.setComponentZOrder(_thumbnail, 1);
    thumbnailWrapper.setComponentZOrder(_previewButton, 0);
    add(thumbnailWrapper, BorderLayout.NORTH);

    // Label section based on a JLabel
    _label = new JLabel(" ");
    _label.setAlignmentX(0.5f);
    // In BorderLayout.SOUTH the width is stretched to the panel, so only the height of 18 takes
    // effect.
    _label.setPreferredSize(new Dimension(30, LABEL_HEIGHT));
    _label.setFont(_label.getFont().deriveFont(10f));
    _label.setHorizontalAlignment(SwingConstants.CENTER);
    _label.setOpaque(true);
    _label.setBackground(DEFAULT_BACKGROUND);
    _label.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("activeCaptionBorder")),
      BorderFactory.createEmptyBorder(0, 5, 0, 5))
    );
    add(_label, BorderLayout.SOUTH);
  }


  /**
   * Fills the thumbnail, label and preview button of this cell from the given value.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // Rollover needs both row and column to match the stored cell.
    final boolean isRollover = row == _rolloverRow && column == _rolloverColumn;
    _label.setBackground(getBackground(isSelected, isRollover));
    _label.setForeground(value instanceof IDProvider ? getForeground((IDProvider) value, isSelected) : DEFAULT_FOREGROUND);

    setBorder(getBorder(isSelected, isRollover));

    int fontStyle = Font.PLAIN;
    if(value instanceof IDProvider)
    {
      IDProvider element = (IDProvider) value;
      // The cell is identified by element id for the loader's cache and keeps its row and column
      // so it can be repainted after loading.
      final TableCell cell = new TableCell(table, element.getId(), row, column);
      _thumbnail.setIcon(_thumbnailLoader.get(table, cell, element));
      // set the right object icon
      _label.setIcon(element instanceof Media ? getTypeIcon((Media) element, getPreviewLanguage()) : null);

      // set the right text for the element
      _label.setText(_broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element));
      // The styles combine: a locked element that also has a write lock gets
      // Font.BOLD|Font.ITALIC.
      if(element.isLocked()) fontStyle |= Font.BOLD;
      if(element.getWriteLock()) fontStyle |= Font.ITALIC;
    }
    else
    {
      _thumbnail.setIcon(null);
      _label.setIcon(null);
      _label.setText(" ");
    }

    // fontStyle starts at PLAIN on each call, so a style from a previous cell never carries over;
    // deriveFont(int) keeps the 10pt size.
    _label.setFont(_label.getFont().deriveFont(fontStyle));

    // display preview button where available
    final boolean previewButtonVisible = value instanceof Media && ClientUtil.isProbablyInlinePreview(_broker, (Media)value);
    if(previewButtonVisible)
    {
      // The icon is only reassigned when the button is shown; a hidden button keeps its last icon.
      _previewButton.setIcon(_rolloverRow == row && _rolloverColumn == column ? ROLLOVER_PREVIEW_ICON : PREVIEW_ICON);
    }
    _previewButton.setVisible(previewButtonVisible);

    return this;
  }

  /**
   * Selection takes precedence over rollover, and getBorder applies the same order.
   */
  private static Color getBackground(boolean isSelected, boolean isRollover)
  {
    if(isSelected)
    {
      return SELECTED_BACKGROUND;
    }
    else if(isRollover)
    {
      return ROLLOVER_BACKGROUND;
    }
    return DEFAULT_BACKGROUND;
  }

  /**
   * Precedence is an explicit element color first, then the "changed" color for unreleased
   * elements that support release, then white for selected cells. For example, a selected
   * unreleased element shows the "changed" color, not white.
   */
  private static Color getForeground(IDProvider element, boolean isSelected)
  {
    if(element.getColor() != null)
    {
      return element.getColor();
    }
    else if(element.isReleaseSupported() &&
            element.getReleaseStatus() != IDProvider.RELEASED)
    {
      return GUIResources.getColor("changed");
    }
    else if(isSelected)
    {
      return SELECTED_FOREGROUND;
    }
    return DEFAULT_FOREGROUND;
  }

  private static Border getBorder(boolean isSelected, boolean isRollover)
  {
    if(isSelected)
    {
      return SELECTED_BORDER;
    }
    else if(isRollover)
    {
      return ROLLOVER_BORDER;
    }
    return DEFAULT_BORDER;
  }

  /**
   * For FILE media with a preview image, this returns the extension-based tiny icon, overlaid when
   * the media is language dependent. All other cases, including an IOException, use the general
   * path below.
   */
  private static Icon getTypeIcon(Media media, Language previewLanguage)
  {
    // media type 0: file
    if(media.getType() == Media.FILE)
    {
      File file = media.getFile(previewLanguage);
      if(file != null)
      {
        try
        {
          if(file.getPreviewImage() != null)
          {
            ImageIcon typeIcon = StoreElementIcons.getExtensionBasedTinyIcon(media, previewLanguage);
            if(media.isLanguageDependent())
            {
              typeIcon = StoreElementIcons.getLanguageOverlayTinyIcon(typeIcon);
            }
            return typeIcon; 
          }
        }
        catch(IOException e)
        {
          // The failure is only logged, and the method falls through to the general icon path.
          Logging.logWarning("Unable to load preview image - " + e, GridCellRenderer.class);
        }
      }
    }

    ImageIcon typeIcon = StoreElementIcons.getExtensionBasedTinyIcon(media, previewLanguage);
    if(media.isLanguageDependent())
    {
      // A language-dependent media with no extension icon still gets the generic overlay icon. A
      // media that is not language dependent can yield null here.
      typeIcon = typeIcon == null ? IconLibrary.thumbnailFileTypeTinyLanguageOverlay : StoreElementIcons.getLanguageOverlayTinyIcon(typeIcon);
    }
    return typeIcon;
  }

  public Dimension getPreviewIconSize()
  {
    return PREVIEW_ICON_SIZE;
  }

  private Language getPreviewLanguage()
  {
    return _previewLanguage == null ? _broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage() : _previewLanguage;
  }

  /**
   * Returns null unless both coordinates are non-negative.
   */
  public Pair<Integer, Integer> getRolloverCell()
  {
    if(_rolloverRow > -1 && _rolloverColumn > -1)
    {
      return Pair.create(_rolloverRow, _rolloverColumn);
    }
    return null;
  }

  /**
   * Values are stored without checks; passing -1 for either one clears the rollover for
   * getRolloverCell.
   */
  public void setRolloverCell(int row, int col)
  {
    _rolloverRow = row;
    _rolloverColumn = col;
  }

  @Override
  public void setPreviewLanguage(Language language)
  {
    _previewLanguage = language;
  }

  public void clearCache()
  {
    _thumbnailLoader.clearCache();
  }

  private static class TableCell implements LazyLoader.Fragment
  {
    private final JTable _table;
    private final int _row;
    private final int _column;
    private final long _providerId;

    TableCell(JTable table, long providerId, int row, int column)
    {
      _table = table;
      _providerId = providerId;
      _row = row;
      _column = column;
    }

    public Object getIdentifier()
    {
      return _providerId;
    }
    
    public void repaint()
    {
      // includeSpacing true repaints the full cell rectangle, including the grid spacing.
      Rectangle rect = _table.getCellRect(_row, _column, true);
      _table.repaint(rect);
    }
  }

  private class ThumbnailProvider implements LazyLoader.DataProvider<Icon, IDProvider>
  {
    private final IconAgent _iconAgent;

    ThumbnailProvider(IconAgent iconAgent)
    {
      _iconAgent = iconAgent;
    }

    /**
     * Each call returns a fresh ImageIcon of the progress image. Its observer keeps requesting
     * updates while the thumbnail label shows loaderProgress24x24. Otherwise it detaches itself
     * and returns false, which tells AWT that no further updates are needed.
     */
    public Icon createLoader(JComponent component)
    {
      final ImageIcon icon;
      icon = new ImageIcon(IconLibrary.loaderProgress.getImage());
      icon.setImageObserver(new ImageObserver() {
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
        {
          boolean update = _thumbnail.getIcon() == IconLibrary.loaderProgress24x24;
          if(!update)
          {
            icon.setImageObserver(null);
          }
          return update;
        }
      });
      return icon;
    }

    public Icon load(IDProvider object)
    {
      // The preview language is resolved when the load runs, not when the request was made.
      return _iconAgent.getIcon(object, getPreviewLanguage());
    }
  }
}
