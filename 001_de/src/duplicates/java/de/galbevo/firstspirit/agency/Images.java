package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A utility class for generating <code>javax.swing.Icon</code>s or data URLs.
 * Can be used with all {@link IDProvider}s that implement {@link PreviewImageProvider}.
 * <p>
 * Furthermore, generation of Icons is supported for {@link Image}s and {@link SnippetProvider}s.
 * </p>
 */
@SuppressWarnings("UnusedDeclaration")
public enum Images {
  /**
   * Enum with no constants, used only as a holder for static helpers; it can never be
   * instantiated.
   */
  ;

  /**
   * Used as the logging category for this class.
   */
  public final static Class<Images> LOGGER = Images.class;

  /**
   * Public and non-final, so any caller changing it alters the default thumbnail bound used by
   * every call that relies on it.
   */
  public static int DEFAULT_PREVIEW_IMAGE_MAX_SIZE = 30;


  /**
   * Returns the icon for the given {@link Image}.
   *
   * @param image    The image.
   * @param language The language.
   * @return The icon, or null if it cannot be generated.
   */
  public static Icon getIcon(final Image<?> image, final Language language) {
    if (image == null) {
      return null;
    }
    return image.supply(new Image.Consumer<Icon>() {
      @Override
      public Icon consume(final Icon icon) {
        return icon;
      }

      @Override
      public Icon consume(final Media media) {
        final java.awt.Image previewImage = getPreviewImageFromMedium(media, language);
        if (previewImage != null) {
          return new ImageIcon(previewImage);
        }
        return null;
      }

      @Override
      public Icon consume(final String url) {
        return createIconFromUrl(url);
      }
    });
  }


  /**
   * Returns the data URL for the given image.
   *
   * @param image    The image.
   * @param language The language.
   * @return The data URL, or null if no data URL can be computed.
   */
  public static String getUrl(final Image<?> image, final Language language) {
    if (image == null) {
      return null;
    }
    return image.supply(new Image.Consumer<String>() {
      @Override
      public String consume(final Icon icon) {
        // The icon is first turned into an image so its pixels can be encoded into a data URL.
        return ImageUtil.computeDataUrl(ImageUtil.iconToImage(icon));
      }

      @Override
      public String consume(final Media media) {
        return getUrl(media, language);
      }

      @Override
      public String consume(final String url) {
        return url;
      }
    });
  }


  /**
   * Computes a data URL from the preview image of the given media.
   *
   * @param media    The input media.
   * @param language The language, used only for language dependent media.
   * @return The data URL, or null if no preview image is available
   * or an error occurred while trying to retrieve the preview image.
   */
  private static String getUrl(final Media media, final Language language) {
    // Media the current user cannot read yield no URL, not an error.
    if (media.isPermissionSupported() && !media.getPermission().canRead()) {
      return null;
    }
    // Language-independent media are looked up with a null language.
    final Picture picture = media.getPicture(media.isLanguageDependent() ? language : null);
    if (picture != null) {
      final Project project = media.getProject();
      final Resolution originalResolution = project.getOriginalResolution();
      // The file extension of the original resolution decides the format named in the data URL.
      final PictureResolution pictureResolution = picture.getPictureResolution(originalResolution);
      try {
        final byte[] preview = picture.getPreviewImage();
        return preview == null ? null : ImageUtil.computeDataUrl(preview, pictureResolution.getExtension());
      } catch (IOException e) {
        // Read failures are logged and end in null, not an exception.
        Logging.logError("Failed loading preview image", e, LOGGER, false);
      }
    }
    return null;
  }


  /**
   * Returns the icon for the given {@link Image}, scaled to the given maximum dimensions.
   *
   * @param image     The image.
   * @param maxWidth  The maximum width.
   * @param maxHeight The maximum height.
   * @param language  The language.
   * @return The icon, or null if it cannot be generated.
   */
  public static Icon getIcon(final Image<?> image, final int maxWidth, final int maxHeight, final Language language) {
    if (image == null) {
      return null;
    }
    return image.supply(new Image.Consumer<Icon>() {
      @Override
      public Icon consume(final Icon icon) {
        return createImageIcon(ImageUtil.iconToImage(icon), maxWidth, maxHeight);
      }

      @Override
      public Icon consume(final Media media) {
        return createImageIcon(media, language, maxWidth, maxHeight);
      }

      @Override
      public Icon consume(final String url) {
        return createIconFromUrl(url, maxWidth, maxHeight);
      }
    });
  }


  /**
   * Returns the icon for the given {@link SnippetProvider}.
   *
   * @param snippetProvider The snippet provider.
   * @param language        The language.
   * @return The icon, or null if it cannot be generated.
   */
  public static Icon getIcon(final SnippetProvider snippetProvider, final Language language) {
    if (snippetProvider != null) {
      final Image<?> thumb = snippetProvider.getThumbnail(language);
      if (thumb != null) {
        // The thumbnail is bounded to the default maximum size in both directions, e.g. 30x30.
        final Icon icon = getIcon(thumb, DEFAULT_PREVIEW_IMAGE_MAX_SIZE, DEFAULT_PREVIEW_IMAGE_MAX_SIZE, language);
        if (icon != null) {
          return icon;
        }
      }
    }
    return null;
  }


  /**
   * Returns the icon for the given {@link IDProvider}, if it is a media or has a preview image provider ({@link PreviewImageProvider}).
   * The image is scaled to the maximum dimensions of the preview image.
   *
   * @param element  The {@link IDProvider}.
   * @param language The language.
   * @return The icon, or null if the element is neither a media nor a preview image provider, or no icon can be generated.
   */
  public static Icon getIcon(final IDProvider element, final Language language) {
    // Media are checked first, so media that also provide a preview image take the media path.
    if (element instanceof Media) {
      return createImageIcon((Media) element, language, DEFAULT_PREVIEW_IMAGE_MAX_SIZE, DEFAULT_PREVIEW_IMAGE_MAX_SIZE);
    }
    if (element instanceof PreviewImageProvider) {
      try {
        final byte[] previewImage = ((PreviewImageProvider) element).getPreviewImage();
        if (previewImage == null) {
          return null;
        }
        final BufferedImage image = ImageUtil.loadImageFromByteArray(previewImage);
        return createImageIcon(image, DEFAULT_PREVIEW_IMAGE_MAX_SIZE, DEFAULT_PREVIEW_IMAGE_MAX_SIZE);
      } catch (RuntimeException | IOException e) {
        Logging.logDebug("cannot generate thumbnail for " + element, e, LOGGER);
        return null;
      }
    }
    return null;
  }


  /**
   * Returns the icon for the given {@link Media}, scaled to the given maximum dimensions.
   *
   * @param media     The media.
   * @param language  The language.
   * @param maxWidth  The maximum width.
   * @param maxHeight The maximum height.
   * @return The icon, or null if it cannot be generated.
   */
  public static ImageIcon createImageIcon(final Media media, final Language language, final int maxWidth, final int maxHeight) {
    return createImageIcon(getPreviewImageFromMedium(media, language),
        maxWidth, maxHeight);
  }


  /**
   * Returns the icon for the given {@link java.awt.Image}, scaled to the given maximum dimensions.
   *
   * @param image     The image.
   * @param maxWidth  The maximum width.
   * @param maxHeight The maximum height.
   * @return The icon, or null if it cannot be generated.
   */
  public static ImageIcon createImageIcon(final java.awt.Image image, final int maxWidth, final int maxHeight) {
    if (image == null) {
      return null;
    }
    // Scales the image to fit the bounds; a null result from scaling gives a null icon.
    final java.awt.Image fittingImage = ImageUtil.computeFittingImage(image,
        maxWidth,
        maxHeight);
    return fittingImage != null ? new ImageIcon(fittingImage) : null;
  }


  /**
   * Loads the image at the given URL and creates an icon, scaled to the given maximum dimensions.
   *
   * @param url The URL.
   * @return The icon, or null if the image cannot be loaded.
   */
  public static Icon createIconFromUrl(final String url, final int maxWidth, final int maxHeight) {
    final Icon icon = createIconFromUrl(url);
    if (icon != null) {
      return IconUtil.scaleIcon(icon, maxWidth, maxHeight);
    }
    return null;
  }


  /**
   * Loads the image at the given URL and creates an icon.
   *
   * @param url The URL.
   * @return The icon, or null if the URL is malformed.
   */
  public static Icon createIconFromUrl(final String url) {
    try {
      // Only a malformed URL is caught here; ImageIcon loads the image itself and does not throw
      // when loading fails.
      return new ImageIcon(new URL(url));
    } catch (MalformedURLException ignore) {
    }
    return null;
  }


  /**
   * Returns the preview image (*! Java.awt.Image !*) for the given {@link Media}.
   *
   * @param medium   The media.
   * @param language The language.
   * @return The preview image, or null if it cannot be retrieved.
   */
  public static java.awt.Image getPreviewImageFromMedium(final Media medium, final Language language) {
    if (medium != null) {
      if (!medium.isPermissionSupported() || medium.getPermission().canRead()) {
        // Type 1 is taken as a picture and type 0 as a file; any other type falls through to null.
        if (medium.getType() == 1) { // picture
          final Picture picture = medium.getPicture(language);
          if (picture != null) {
            try {
              final byte[] previewImage = picture.getPreviewImage();
              // An empty byte array counts as missing and is not decoded.
              return (previewImage != null && previewImage.length > 0) ? ImageUtil.loadImageFromByteArray(previewImage) : null;
            } catch (SecurityException | IOException e) {
              Logging.logError("Failed loading preview image.", e, LOGGER);
              return null;
            }
          }
        } else if (medium.getType() == 0) { // file
          final File file = medium.getFile(language);
          if (file != null) {
            try {
              final byte[] previewImage = file.getPreviewImage();
              return (previewImage != null && previewImage.length > 0) ? ImageUtil.loadImageFromByteArray(previewImage) : null;
            } catch (SecurityException | IOException e) {
              Logging.logError("Failed loading preview image.", e, LOGGER);
              return null;
            }
          }
        }
      }
    }
    return null;
  }

}
