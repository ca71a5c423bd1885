/*
 * Shows one resolution of a media picture in a scroll pane at an adjustable zoom, and exposes that
 * zoom through the Scalable aspect. Decoded images sit in a soft-valued loading cache keyed by
 * resolution. When a picture, stream or decode yields nothing, a one-pixel placeholder is cached
 * and never shown. updateIcon gets the current resolution's image through GuiUtil.execute, then on
 * the event thread installs a fresh PreviewIcon and auto-fits it. Auto-fit shrinks large images to
 * the viewport but never enlarges them, and each change it makes is reported to the
 * ScaleListeners.
 */
package de.galbevo.firstspirit.client.gui.media.picture;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ViewApplication extends AbstractPictureApplication implements Scalable {
  /**
   * Factory that creates this application for a given picture accessor.
   */
  public static final PictureApplicationType<ViewApplication> TYPE = new PictureApplicationType<ViewApplication>() {
    @Override
    public ViewApplication create(PictureAccessor accessor) {
      return new ViewApplication(accessor);
    }
  };

  /**
   * Marker for a missing image, because a cache loader may not return null. updateIcon skips it by
   * identity.
   */
  private static final Image NO_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

  private static final Class<ViewApplication> LOGGER = ViewApplication.class;

  /**
   * Soft values let the garbage collector drop decoded images under memory pressure; they are
   * reloaded on the next get.
   */
  private final LoadingCache<Resolution, Image> _cache;

  private PictureAccessor _accessor;
  private WheelingScrollPane _component;
  private PreviewIcon _previewIcon;
  private float _scaleFactor = 1.0f;
  private boolean _autoFit = true;

  private ConcurrentLinkedQueue<ScaleListener> _scaleListeners;

  public ViewApplication(final PictureAccessor accessor) {
    _accessor = accessor;

    // register this picture application as a "scalable"
    addAspect(Scalable.TYPE, this);

    // Each cache miss runs ResolutionImageCacheLoader, which reads _accessor as it is at load
    // time.
    _cache = CacheBuilder.newBuilder().softValues().build(new ResolutionImageCacheLoader());

    // The original resolution is loaded eagerly; if that fails, the failure is only logged.
    try {
      // load the original resolution into the cache
      _cache.get(_accessor.getMedia().getProject().getOriginalResolution());
    } catch (ExecutionException e) {
      Logging.logWarning("Failed loading resolution", e, LOGGER);
    }

  }

  @Override
  public void load(final PictureAccessor accessor) {
    // The accessor must be replaced before the cache is cleared and reloaded, because the cache
    // loader reads it.
    _accessor = accessor;

    // clean the cache and update the icon
    _cache.invalidateAll();
    updateIcon();
  }

  // load the image of the current resolution and show it
  private void updateIcon() {
    GuiUtil.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The resolution is read when the task runs, so a later accessor change decides what
          // this task shows.
          final Image image = _cache.get(_accessor.getResolution());

          // For the placeholder nothing is installed, and the current view stays as it is.
          if (image == null || image == NO_IMAGE) {
            return;
          }

          // switch to EDT thread
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              final PreviewIcon icon = new PreviewIcon(image);
              // Published before autoFit runs, because autoFit and setScaleFactor act on this
              // field.
              _previewIcon = icon;
              // The new icon starts at the current zoom, and autoFit may then change it.
              icon.setScaleFactor(_scaleFactor);
              final JLabel label = new JLabel(icon);
              label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
              label.setAlignmentY(JLabel.CENTER_ALIGNMENT);

              // Uses _component, which only getComponent creates.
              _component.setViewportView(label);
              autoFit();
            }
          });
        } catch (ExecutionException e) {
          Logging.logWarning("Failed loading resolution", e, LOGGER);
        }
      }
    });
  }

  @Override
  public JComponent getComponent() {
    if (_component == null) {
      // The viewport starts empty; updateIcon sets its view once an image is loaded.
      _component = new WheelingScrollPane(null, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

      // make the scroll bars more sensitive
      _component.getHorizontalScrollBar().setUnitIncrement(15);
      _component.getVerticalScrollBar().setUnitIncrement(15);
      _component.setWheelScrollingEnabled(false);

      _component.setBorder(BorderFactory.createEmptyBorder());


      // register a component listener to change the zoom on resize
      _component.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          autoFit();
        }
      });

      updateIcon();

      // Runs autoFit again after the events already queued, so the pane's first real size is taken
      // into account.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          autoFit();
        }
      });
    }
    return _component;
  }

  /**
   * Acts only while auto-fit is on and an icon exists. The icon is read into a local once, so the
   * rest of the method uses the same icon.
   */
  private void autoFit() {
    final PreviewIcon icon = _previewIcon;
    if (_autoFit && icon != null) {
      final Image image = icon.getImage();
      // Example: with a 508x408 viewport and a 1000x800 image, both factors are 0.5, so the zoom
      // becomes 0.5. A 200x100 image gives factors above 1 and stays at 1.
      final float fitFactor = getFitFactor(image.getWidth(null), image.getHeight(null));

      final float autoFitFactor = fitFactor < 1.0f ? fitFactor : 1.0f;
      // Listeners are told only when the factor actually changes, so resizes that give the same
      // factor fire nothing.
      if (autoFitFactor != _scaleFactor) {
        setScaleFactor(autoFitFactor);
        fireScaleFactorChanged();
      }
    }
  }

  private float getFitFactor(final int imgWidth, final int imgHeight) {
    final Dimension viewSize = _component.getViewport().getSize();

    // Subtracts 8 pixels from each viewport side, then divides by the image size. The smaller of
    // the two ratios fits the whole image.
    final float xFactor = (float) (viewSize.width - 8) / imgWidth;
    final float yFactor = (float) (viewSize.height - 8) / imgHeight;

    return Math.min(xFactor, yFactor);
  }

  @Override
  public void tearDown() {
    // With the icon cleared, autoFit and setScaleFactor leave the view alone until updateIcon
    // installs a new one.
    _component.removeAll();
    _previewIcon = null;
  }

  @Override
  public float getScaleFactor() {
    return _scaleFactor;
  }

  @Override
  public void setScaleFactor(final float factor) {
    // Stores the factor at once and updates the icon on the event thread, followed by revalidate
    // so the scroll pane picks up the new size. Listeners are not notified here; only autoFit
    // fires them.
    _scaleFactor = factor;

    final PreviewIcon icon = _previewIcon;
    if (icon != null) {
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          icon.setScaleFactor(factor);
          _component.revalidate();
          _component.repaint();
        }
      });
    }
  }

  @Override
  public boolean isAutoFitEnabled() {
    return _autoFit;
  }

  @Override
  public void setAutoFitEnabled(final boolean value) {
    // Switching auto-fit on refits right away; switching it off keeps the current factor.
    _autoFit = value;
    autoFit();
  }

  @Override
  public void addScaleListener(final ScaleListener listener) {
    // Created on first registration. The concurrent queue can be iterated by
    // fireScaleFactorChanged while listeners are added or removed.
    if (_scaleListeners == null) {
      _scaleListeners = new ConcurrentLinkedQueue<ScaleListener>();
    }
    _scaleListeners.add(listener);
  }

  @Override
  public void removeScaleListener(final ScaleListener listener) {
    if (_scaleListeners != null) {
      _scaleListeners.remove(listener);
    }
  }

  private void fireScaleFactorChanged() {
    if (_scaleListeners != null) {
      for (final ScaleListener scaleListener : _scaleListeners) {
        scaleListener.onScaleFactorChanged(_scaleFactor);
      }
    }
  }

  /**
   * Used by the cache to load the images lazily.
   */
  private class ResolutionImageCacheLoader extends CacheLoader<Resolution, Image> {
    @Override
    public Image load(final Resolution resolution) throws Exception {
      final Media media = _accessor.getMedia();
      final Picture picture = media.getPicture(_accessor.getLanguage());

      if (picture != null) {
        final InputStream inputStream = picture.getInputStream(resolution);
        if (inputStream != null) {
          final BufferedImage image = ImageUtil.loadImageFromStream(inputStream);
          if (image != null) {
            return image;
          }
        }
      }
      return NO_IMAGE;
    }
  }
}
