/*
 * Shows one media's picture as a grid with one cell per project resolution, each cell showing a
 * thumbnail, the resolution name, the original size with its scale percent, and a status icon.
 * getComponent builds the grid and scroll pane lazily, then calls refresh. Thumbnails live in a
 * synchronized map keyed by resolution that the renderer and the loaders share. A missing key
 * makes the renderer start a load and store a null placeholder, a null value means a load is
 * running, and a stored producer is drawn. refresh and fireResolutionChanged hand a PreviewLoader
 * to GuiUtil.execute; it removes entries and repaints the grid, so the next paint reloads them.
 */
package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.ThumbnailProducer;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.JGrid;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * UI component to show different versions of one media.
 */
public class PicturePreviewGridView {
  private static final int BORDER = 10;
  private static final int LABEL_CONTAINER_HEIGHT = 39;
  private static final int CELL_SPACING = 15;

  private static final Dimension MAXSIZE_IMAGE = new Dimension(180, 135);
  /**
   * The cell adds the border on both sides of the image box, plus the label strip below it: 180 +
   * 2*10 = 200 wide and 135 + 2*10 + 39 = 194 high.
   */
  private static final Dimension MAXSIZE_COMPONENT = new Dimension(MAXSIZE_IMAGE.width + 2 * BORDER, MAXSIZE_IMAGE.height + 2 * BORDER + LABEL_CONTAINER_HEIGHT);
  /**
   * Passed as the category argument to Logging.logWarning.
   */
  private static final Class<PicturePreviewGridView> LOGGER = PicturePreviewGridView.class;

  private final Media _media;
  private final Language _language;
  /**
   * Thumbnail state per resolution. The renderer reads and writes it, and the loaders started
   * through GuiUtil.execute write it, so it is synchronized. A key mapped to null marks a load
   * that is still running.
   */
  private final Map<Resolution, ThumbnailProducer> _cache;

  /**
   * Null until getComponent first runs; _grid is created at the same time.
   */
  private WheelingScrollPane _component;
  private JGrid _grid;

  public PicturePreviewGridView(final Media media, final Language language) {
    _media = media;
    _language = language;
    _cache = Collections.synchronizedMap(new HashMap<Resolution, ThumbnailProducer>());
  }

  public JComponent getComponent() {
    if (_component == null) {
      final Project project = _media.getProject();

      _grid = new JGrid(project.getResolutions());
      _grid.setCellSpacing(CELL_SPACING);
      _grid.setSingleSelectionMode(true);
      _grid.setCellRenderer(new PreviewRenderer(_media, _language));

      // One row is the cell height plus the spacing, 194 + 15 = 209 pixels. It is used both as the
      // scroll unit and as the preferred height, so one scroll step moves exactly one row.
      final int previewComponentHeight = MAXSIZE_COMPONENT.height + _grid.getCellSpacing();
      _component = new WheelingScrollPane(_grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      _component.setBorder(BorderFactory.createEmptyBorder());
      _component.getVerticalScrollBar().setUnitIncrement(previewComponentHeight);
      GuiUtil.setPreferredHeight(_component, previewComponentHeight);

      // Clears the cached thumbnails, so the first paint starts a load for each resolution it
      // renders.
      refresh();
    }
    return _component;
  }

  public void refresh() {
    refresh(null);
  }

  /**
   * A null resolution tells PreviewLoader to clear every resolution rather than just one.
   */
  private void refresh(Resolution resolution) {
    final PreviewLoader loader = new PreviewLoader(resolution);
    GuiUtil.execute(loader, "PreviewLoader");
  }

  public void fireResolutionChanged(final Resolution resolution) {
    refresh(resolution);
  }

  /**
   * Builds the component on demand, so callers get the grid even before getComponent has been
   * called.
   */
  public JGrid getGrid() {
    if (_grid == null) {
      getComponent();
    }
    return _grid;
  }

  /**
   * Only drops cached thumbnails. A load that is still running puts its producer back when it
   * finishes.
   */
  public void tearDown() {
    _cache.clear();
  }

  /**
   * A single instance paints every cell. Each call therefore sets the opacity, background, texts,
   * icons and colours it shows.
   */
  private class PreviewRenderer extends JPanel implements TableCellRenderer {
    private final Media _media;
    private final LoadingIndicator _loadingIndicator;
    private Language _language;
    private final ImageLabel _image;
    private final JLabel _name;
    private final JLabel _size;
    private final JLabel _icon;
    private final JPanel _labelContainer;
    /**
     * The label colour used for resolutions that have an edited revision; the others use the
     * inactive text colour.
     */
    private final Color _defaultForeground;

    PreviewRenderer(final Media media, final Language language) {
      super(new BorderLayout());
      setOpaque(false);
      setName("thumbNail");
      _media = media;
      _language = language;
      _image = new ImageLabel();
      _image.setAlignmentX(JLabel.CENTER_ALIGNMENT);
      _image.setAlignmentY(JLabel.CENTER_ALIGNMENT);
      _image.setOpaque(false);
      add(_image, BorderLayout.CENTER);
      _name = new JLabel(" ");
      _defaultForeground = _name.getForeground();
      _name.setOpaque(false);
      _size = new JLabel(" ");
      _size.setOpaque(false);
      _icon = new JLabel(" ");
      _icon.setOpaque(false);

      // Containing component for the label and icon
      _labelContainer = new JPanel(new BorderLayout(BORDER, 0));
      _labelContainer.setBackground(GUIResources.getColor(Store.Type.MEDIASTORE, "basic"));
      _labelContainer.setBorder(new CustomLineBorder(1, 0, 0, 0));
      _labelContainer.add(_name, BorderLayout.NORTH);
      _labelContainer.add(_size, BorderLayout.WEST);
      _labelContainer.add(_icon, BorderLayout.CENTER);
      GuiUtil.setPreferredHeight(_labelContainer, LABEL_CONTAINER_HEIGHT);
      _labelContainer.setOpaque(false);
      add(_labelContainer, BorderLayout.SOUTH);
      _loadingIndicator = new LoadingIndicator(-1);
    }

    /**
     * Every cell reports the fixed size of 200x194, whatever its content, so the grid gets uniform
     * cells.
     */
    @Override
    public Dimension getPreferredSize() {
      return MAXSIZE_COMPONENT;
    }

    /**
     * For a language-dependent media with no language given, falls back to the project's master
     * language and keeps it in the field. Otherwise the given language, which may be null, is
     * returned unchanged.
     */
    public Language getLanguage() {
      if (_media.isLanguageDependent() && _language == null) {
        _language = _media.getProject().getMasterLanguage();
      }
      return _language;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      // The cell is opaque only when selected, so unselected cells let the table show through.
      setOpaque(isSelected);
      _labelContainer.setOpaque(isSelected);

      if (isSelected) {
        setBackground(GUIResources.getColor(Store.Type.MEDIASTORE, "basic"));
      } else {
        setBackground(UIManager.getColor("List.background"));
      }

      if (value instanceof Resolution) {
        final Resolution resolution = (Resolution) value;
        final Picture picture = _media.getPicture(getLanguage());
        final PictureResolution pictureResolution = picture != null ? picture.getPictureResolution(resolution) : null;
        // A resolution counts as edited when its picture resolution has a revision. Unedited
        // previews are painted faded and their labels greyed.
        final boolean edited = pictureResolution != null && pictureResolution.getPictureRevision() != null;
        _image.setEdited(edited);

        // The map has three states: a producer means loaded, a key mapped to null means loading,
        // and no key means no load has been requested yet.
        final ThumbnailProducer thumbnailProducer = _cache.get(resolution);
        if (thumbnailProducer != null) {
          final BufferedImage thumbnail = thumbnailProducer.getThumbnail();
          // A producer is stored even when loading failed. If it has no thumbnail, the size text
          // shows "? x ?".
          _image.setPreferredSize(thumbnailProducer.getThumbnailSize());

          if (thumbnail != null) {
            _image.setIcon(new ImageIcon(thumbnail));
            _image.setSize(thumbnailProducer.getThumbnailSize());

            final Dimension size = thumbnailProducer.getOriginalSize();
            final String width = size != null ? String.valueOf(size.width) : "?";
            final String height = size != null ? String.valueOf(size.height) : "?";
            // Example: a 1000x800 original with a thumbnail scale of 0.18 shows "1000 x 800
            // (18%)". The cast truncates the percentage, so 0.189 also shows 18%.
            _size.setText(width + " x " + height + " (" + (int) (thumbnailProducer.getScaleFactorThumbnail() * 100) + "%)");
          } else {
            _image.setIcon(null);
            _size.setText("? x ?");
          }
        } else {
          // The key exists with a null value, so a load is already running. The loading icon is
          // shown, with the table as its image observer so the table repaints as the icon
          // animates.
          if (_cache.containsKey(resolution)) {
            _loadingIndicator.setImageObserver(table);
            _image.setIcon(_loadingIndicator.getIcon());
            _size.setText("");
          } else {
            // The placeholder is stored before the load starts, so repaints of this cell in the
            // meantime do not start a second load.
            _cache.put(resolution, null);
            GuiUtil.execute(new Runnable() {
              @Override
              public void run() {
                try {
                  loadResolution(picture, resolution);
                } finally {
                  // Once loading ends, whether it worked or not, only this cell is repainted on
                  // the event thread, so the next render finds the producer.
                  EventDispatchThreadHelper.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                      final Rectangle cellRect = table.getCellRect(row, column, true);
                      table.repaint(cellRect);
                    }
                  });
                }
              }
            });

            _image.setIcon(null);
            _size.setText("");
          }
        }

        final GuiHost host = LookUp.getNotNull(GuiHost.class);
        _name.setText(AccessImplUtil.getResulutionName(host, resolution));
        final Color foreground = edited ? _defaultForeground : UIManager.getColor("textInactiveText");
        _name.setForeground(foreground);
        _size.setForeground(foreground);
        // The icon is computed on every render, so a cell reused from another resolution never
        // keeps a stale icon.
        _icon.setIcon(getWarningIcon(resolution, pictureResolution));
      }

      return this;
    }

    /**
     * Always stores a producer for the resolution, even when the picture or its stream is missing
     * or reading fails. This moves the cell out of the loading state. Only IOException is caught
     * and logged.
     */
    private void loadResolution(final Picture picture, final Resolution resolution) {
      final ThumbnailProducer producer = new ThumbnailProducer(MAXSIZE_IMAGE, false);
      InputStream in = null;
      try {
        if (picture != null) {
          in = picture.getInputStream(resolution);
          if (in != null) {
            producer.load(in);
          }
        }
      } catch (IOException e) {
        Logging.logWarning("Failure retrieving input stream for resolution '" + resolution.getUid() + "'", e, LOGGER);
      } finally {
        // Stored in finally, so any other exception still replaces the null placeholder before it
        // propagates.
        _cache.put(resolution, producer);
        IoUtil.safeClose(in);
      }
    }

    /**
     * Returns the warning icon for a deprecated resolution, the error icon when the picture's size
     * misses the resolution's targets, and the ok flag otherwise. Returns null for the original
     * resolution or when there is no picture resolution.
     */
    private Icon getWarningIcon(final Resolution resolution, final PictureResolution pictureResolution) {
      if (!resolution.isOriginal() && pictureResolution != null) {
        if (pictureResolution.isDeprecated()) {
          return IconLibrary.warning;
        } else if (!isDimensionValid(_media.getPicture(getLanguage()), resolution)) {
          return IconLibrary.error;
        }
        return IconLibrary.ok_flag;
      }

      // no icon for the original resolution or a missing picture resolution
      return null;
    }

    /**
     * Checks the picture resolution's actual size against the resolution's target width and
     * height. A target of zero or less is not checked. A resolution without a revision, or a media
     * without a project, counts as valid.
     */
    private boolean isDimensionValid(final Picture picture, final Resolution resolution) {
      final Project project = _media.getProject();
      if (project != null) {
        final Resolution origResolution = project.getOriginalResolution();

        final int origHeight = origResolution.getHeight();
        final int oridWidth = origResolution.getWidth();
        final int height = resolution.getHeight();
        final int width = resolution.getWidth();

        final PictureResolution picRes = picture.getPictureResolution(resolution);
        if (picRes.getPictureRevision() != null) {
          if (resolution.getKeepAspectRatio() && height > 0 && width > 0) {
            // Keeping the aspect ratio means the result must match the original ratio up to one
            // pixel of rounding on the computed side, and at least one side must hit its target.
            // With a 1000x800 original, a 500x400 result matches exactly.
            final long ratioDiff = Math.abs((long) picRes.getHeight() * oridWidth - (long) picRes.getWidth() * origHeight);
            // The allowed difference is the larger original side, and the long casts keep the
            // products from overflowing. For a 1000x800 original, a 500x401 result gives |401*1000
            // - 500*800| = 1000, which passes because it is within 1000.
            return ratioDiff <= Math.max(origHeight, oridWidth) && (height == picRes.getHeight() || width == picRes.getWidth());
          } else if (height > 0 && width > 0) {
            // Without keeping the aspect ratio, both given sides must match exactly. With only one
            // side set, only that side is compared.
            return height == picRes.getHeight() && width == picRes.getWidth();
          } else if (height > 0) {
            return height == picRes.getHeight();
          } else if (width > 0) {
            return width == picRes.getWidth();
          }
        }
      }
      return true;
    }

    /**
     * Image label that paints faded unless the resolution has been edited.
     */
    private class ImageLabel extends JLabel {
      private boolean _edited;

      ImageLabel() {
        super(IconLibrary.loaderProgress);
      }

      private void setEdited(final boolean edited) {
        _edited = edited;
      }

      /**
       * Sets an alpha composite on the graphics before delegating, so the icon paints fully opaque
       * when edited and at 0.3 opacity otherwise.
       */
      @Override
      protected void paintComponent(final Graphics g) {
        ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _edited ? 1 : 0.3f));
        super.paintComponent(g);
      }
    }
  }

  /**
   * Removes cached thumbnails and repaints the grid, so the renderer starts new loads. With a
   * resolution it removes only that one; with null it removes the original and every non-original
   * resolution of the project.
   */
  private class PreviewLoader implements Runnable {
    private final Resolution _resolution;

    PreviewLoader(final Resolution resolution) {
      _resolution = resolution;
    }

    @Override
    public void run() {
      if (_resolution != null) {
        _cache.remove(_resolution);
      } else {
        final Project project = _media.getProject();

        final Resolution originalResolution = project.getOriginalResolution();
        _cache.remove(originalResolution);

        for (Resolution resolution : project.getResolutions()) {
          if (!resolution.isOriginal()) {
            _cache.remove(resolution);
          }
        }
      }

      // The repaint makes the renderer see the missing keys and start loading them again.
      _grid.repaint();
    }
  }
}
