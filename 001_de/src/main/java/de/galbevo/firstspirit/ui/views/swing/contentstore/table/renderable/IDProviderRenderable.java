/*
 * Shows a store element in a table cell: for media elements prepare, which runs off the UI thread,
 * loads a preview icon and scales it to the row height, while any element without a prepared icon
 * is handed to the renderer together with an optional label factory. Persistency language and row
 * height are copied from the context at construction, and callers such as the dataset container
 * factory set the label factory afterwards.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.IDProviderRenderer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A {@link Renderable} for elements implementing {@link IDProvider}.
 * <p>
 * There are special implementations for {@link Media} elements.
 */
public class IDProviderRenderable extends AbstractDelayedRenderable<IDProviderRenderer> {

  private final IDProvider _element;
  private final Language _persistencyLanguage;
  /**
   * Target height in pixels for preview icons; taller previews are scaled down to it.
   */
  private final int _rowHeight;
  private Icon _previewImage;
  /**
   * Optional; when unset, render passes null along with the element.
   */
  private LabelFactory<? extends Label> _labelFactory;

  public IDProviderRenderable(final IDProvider element, final RenderContext context, final boolean isDefault) {
    super(IDProviderRenderer.class, isDefault);
    _element = element;
    _persistencyLanguage = context.getPersistencyLanguage();
    _rowHeight = context.getRowHeight();
  }

  @Override
  public void prepare() {
    if (_element instanceof Media) {
      _previewImage = getPreviewImage((Media) _element, _persistencyLanguage, _rowHeight);
    }
  }

  @Override
  public void render(final IDProviderRenderer renderer) {
    // For media this shows whatever prepare produced, either the preview or the extension-based
    // fallback icon; render before prepare takes the setElement path.
    if (_previewImage != null) {
      renderer.setIcon(_previewImage);
    } else {
      renderer.setElement(_element, _labelFactory);
    }
  }

  private static ImageIcon getPreviewImage(final Media media, final Language persistencyLanguage, final int rowHeight) {
    // Without read permission no preview bytes are fetched and the extension-based icon is used.
    if (media.getPermission().canRead()) {
      try {
        // type 1: picture, otherwise file
        if (media.getType() == Media.PICTURE) {
          final Picture picture = media.getPicture(persistencyLanguage);
          if (picture != null) {
            final byte[] previewImage = picture.getPreviewImage();
            if (previewImage != null && previewImage.length > 0) {
              return toIcon(previewImage, rowHeight);
            }
          }
        } else {
          final File file = media.getFile(persistencyLanguage);
          if (file != null) {
            final byte[] previewImage = file.getPreviewImage();
            if (previewImage != null && previewImage.length > 0) {
              return toIcon(previewImage, rowHeight);
            }
          }
        }
      } catch (final IOException e) {
        // ignore and fall back to an icon
      }
    }
    // Also reached when a preview is missing or empty, or when reading it throws IOException.
    return StoreElementIcons.getExtensionBasedIcon(media, persistencyLanguage, true);
  }

  private static ImageIcon toIcon(final byte[] bytes, final int targetHeight) {
    final Image image = Toolkit.getDefaultToolkit().createImage(bytes);
    final ImageIcon icon = new ImageIcon(image);
    final int imageHeight = icon.getIconHeight();
    // Only downscales, keeping the aspect ratio with integer math: a 200x100 preview and a row
    // height of 20 give a width of 200*20/100 = 40; smaller images keep their size.
    if (imageHeight > targetHeight) {
      final int newWidth = icon.getIconWidth() * targetHeight / imageHeight;
      icon.setImage(scale(image, newWidth, targetHeight));
    }
    return icon;
  }

  private static BufferedImage scale(final Image image, final int width, final int height) {
    final BufferedImage scaledImage = ImageUtil.createCompatibleTranslucentImage(width, height);
    final Graphics2D g = scaledImage.createGraphics();
    // Bilinear interpolation smooths the downscaled preview.
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, 0, 0,
        width,
        height, null);
    g.dispose();
    // The source image is flushed to free its resources, since the icon keeps only the scaled
    // copy.
    image.flush();
    return scaledImage;
  }

  public void setLabelFactory(final LabelFactory<? extends Label> labelFactory) {
    this._labelFactory = labelFactory;
  }
}
