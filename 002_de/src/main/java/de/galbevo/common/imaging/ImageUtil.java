package de.galbevo.common.imaging;

import de.galbevo.common.imaging.scaler.AreaAveragingScaler;
import de.galbevo.common.imaging.scaler.BilinearScaler;
import de.galbevo.common.io.IoError;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Loading, saving, scaling and converting images.
 */
public final class ImageUtil {

  /** File extensions (lower case) of the picture formats handled as pictures. */
  public static final Set<String> PICTURE_EXTENSIONS = Collections.unmodifiableSet(new LinkedHashSet<String>(
      java.util.Arrays.asList("jpg", "jpeg", "jpe", "gif", "png", "bmp", "tif", "tiff", "wbmp")));

  /** Size of the thumbnails made from text. */
  private static final int TEXT_THUMBNAIL_SIZE = 200;

  /**
   * Exists only as the owner a MediaTracker requires; it is never shown.
   */
  private static final Component TRACKER_COMPONENT = new Component() {
    private static final long serialVersionUID = 1L;
  };


  private ImageUtil() {
  }


  public static Collection<String> getPictureExtensions() {
    return PICTURE_EXTENSIONS;
  }


  // ---- loading

  /** Reads an image from the stream (which is closed); throws IoError when reading fails. */
  public static BufferedImage loadImageFromStream(final InputStream in) {
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The whole stream is read into memory before decoding; it is closed even when reading
      // fails.
      final byte[] buffer = new byte[16384];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      return loadImageFromByteArray(out.toByteArray());
    } catch (IOException e) {
      // The IOException becomes the unchecked IoError, keeping the cause.
      throw new IoError("Error loading image - " + e, e);
    } finally {
      try {
        in.close();
      } catch (IOException ignored) {
      }
    }
  }


  public static BufferedImage loadImageFromFile(final File file) {
    try {
      return loadImageFromByteArray(Files.readAllBytes(file.toPath()));
    } catch (IOException e) {
      throw new IoError("Error loading image " + file + " - " + e, e);
    }
  }


  public static BufferedImage loadImageFromByteArray(final byte[] bytes) {
    return ImageIOUtil.loadImageFromByteArray(bytes);
  }


  /** Loads the image and scales it to the target size. */
  public static BufferedImage loadImageFromByteArray(final byte[] bytes, final Dimension targetSize) {
    final BufferedImage image = loadImageFromByteArray(bytes);
    // A null image or no target size returns the image unscaled.
    if (image == null || targetSize == null) {
      return image;
    }
    // Each axis is scaled on its own, so proportions are not kept: 400x200 to 100x100 uses 0.25
    // and 0.5.
    return scaleImage(image, (float) targetSize.width / image.getWidth(), (float) targetSize.height / image.getHeight());
  }


  /** Waits until an (asynchronously loaded) AWT image is complete. */
  public static void waitForImage(final Image image) {
    final MediaTracker tracker = new MediaTracker(TRACKER_COMPONENT);
    tracker.addImage(image, 0);
    try {
      // An interrupt ends the wait early with the image maybe incomplete; the interrupt flag is
      // restored.
      tracker.waitForID(0);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      tracker.removeImage(image, 0);
    }
  }


  // ---- saving

  public static byte[] saveImageToByteArray(final BufferedImage image, final String type) {
    return ImageIOUtil.saveImageToByteArray(image, type);
  }


  /**
   * Encodes the image in the given type (extension); the parameters (may be null) tune the writer,
   * e.g. compression.
   */
  public static byte[] saveImageToByteArray(final BufferedImage image, final String type, final Map<String, String> imageWriteParams) {
    // Without parameters the plain writer path is used.
    if (imageWriteParams == null || imageWriteParams.isEmpty()) {
      return saveImageToByteArray(image, type);
    }
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      saveImage(image, out, type, imageWriteParams);
    } catch (IOException e) {
      throw new IoError("Could not save image - " + e, e);
    }
    return out.toByteArray();
  }


  public static void saveImage(final BufferedImage image, final OutputStream out, final String type) throws IOException {
    saveImage(image, out, type, null);
  }


  public static void saveImage(final BufferedImage image, final OutputStream out, final String type, final Map<String, String> imageWriteParams) throws IOException {
    if (imageWriteParams == null || imageWriteParams.isEmpty()) {
      final byte[] bytes = saveImageToByteArray(image, type);
      if (bytes == null) {
        throw new IOException("Could not save image as " + type);
      }
      out.write(bytes);
      return;
    }
    // No type means JPEG; "jpeg" becomes "jpg" because writers are looked up by suffix.
    String suffix = type == null ? "jpg" : type.toLowerCase(Locale.ENGLISH);
    if ("jpeg".equals(suffix)) {
      suffix = "jpg";
    }
    final Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(suffix);
    if (!writers.hasNext()) {
      throw new IOException("No image writer for " + type);
    }
    // The first writer found for the suffix is used.
    final ImageWriter writer = writers.next();
    final ImageWriteParam param = writer.getDefaultWriteParam();
    ImageWriteParamUtil.updateWriteParameters(suffix, param, imageWriteParams);
    // JPEG has no alpha channel, so translucent images are flattened onto white first.
    final BufferedImage target = "jpg".equals(suffix) ? toOpaque(image) : image;
    final ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
    writer.setOutput(imageOut);
    try {
      writer.write(null, new IIOImage(target, null, null), param);
    } finally {
      // Writer and image stream are released even when writing fails.
      writer.dispose();
      imageOut.close();
    }
  }


  /** The image as "data:" URL holding a PNG. */
  public static String computeDataUrl(final Image image) {
    return computeDataUrl(saveImageToByteArray(toBufferedImage(image), "png"), "image/png");
  }


  /**
   * The bytes as "data:" URL.
   *
   * @param mimeTypeOrExtension a mime type like "image/png" or a file extension like "png"
   */
  public static String computeDataUrl(final byte[] bytes, final String mimeTypeOrExtension) {
    // Null means PNG; a bare extension becomes image/<ext> with jpg and jpe mapped to jpeg and tif
    // to tiff, e.g. "JPG" gives image/jpeg.
    String mimeType = mimeTypeOrExtension == null ? "image/png" : mimeTypeOrExtension.toLowerCase(Locale.ENGLISH);
    if (mimeType.indexOf('/') < 0) {
      mimeType = "image/" + ("jpg".equals(mimeType) || "jpe".equals(mimeType) ? "jpeg" : "tif".equals(mimeType) ? "tiff" : mimeType);
    }
    return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
  }


  // ---- creating and converting

  /** A translucent image suited for the screen (or ARGB when there is none). */
  public static BufferedImage createCompatibleTranslucentImage(final int width, final int height) {
    if (!GraphicsEnvironment.isHeadless()) {
      // Sizes below 1 are raised to 1, since an image with zero width or height cannot be created.
      return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
          .createCompatibleImage(Math.max(1, width), Math.max(1, height), Transparency.TRANSLUCENT);
    }
    return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
  }


  /** A copy of the image held in an off-heap buffer (see {@link ByteNIOBufferedImage}). */
  public static BufferedImage createNIOBufferedImage(final BufferedImage image) {
    // An image already held off-heap is returned as it is, not copied.
    return image instanceof ByteNIOBufferedImage ? image : new ByteNIOBufferedImage(image);
  }


  public static Image iconToImage(final Icon icon) {
    // An ImageIcon hands out its own image; any other icon is painted into a new translucent image
    // of its size.
    if (icon instanceof ImageIcon && ((ImageIcon) icon).getImage() != null) {
      return ((ImageIcon) icon).getImage();
    }
    final BufferedImage image = createCompatibleTranslucentImage(icon.getIconWidth(), icon.getIconHeight());
    final Graphics2D g = image.createGraphics();
    try {
      // No component is passed, so the icon must paint without one.
      icon.paintIcon(null, g, 0, 0);
    } finally {
      g.dispose();
    }
    return image;
  }


  /** Paints the component (at its current or preferred size) into an image. */
  public static BufferedImage createComponentImage(final JComponent component) {
    Dimension size = component.getSize();
    // An unsized component is given its preferred size and laid out; that size is not reset
    // afterwards.
    if (size.width <= 0 || size.height <= 0) {
      size = component.getPreferredSize();
      component.setSize(size);
      component.doLayout();
    }
    final BufferedImage image = createCompatibleTranslucentImage(size.width, size.height);
    final Graphics2D g = image.createGraphics();
    try {
      component.paint(g);
    } finally {
      g.dispose();
    }
    return image;
  }


  /** A gray version of the image; {@code percent} (0-100) brightens it. */
  public static Image createGrayImage(final Image image, final int percent) {
    // percent is clamped to 0..100 before filtering.
    return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new GrayFilter(true, Math.max(0, Math.min(100, percent)))));
  }


  /** The image as shown for disabled components. */
  public static Image createDisabledImage(final Image image) {
    return GrayFilter.createDisabledImage(image);
  }


  // ---- scaling

  /** Scales the image by the factors (smooth). */
  public static BufferedImage scaleImage(final BufferedImage image, final float scaleX, final float scaleY) {
    // Factor 1 on both axes returns the same instance, not a copy.
    if (scaleX == 1f && scaleY == 1f) {
      return image;
    }
    return new BilinearScaler().scale(image, scaleX, scaleY);
  }


  /** A thumbnail: the image scaled by the factor with area averaging. */
  public static BufferedImage getThumbnail(final BufferedImage image, final float factor) {
    if (factor == 1f) {
      return image;
    }
    return new AreaAveragingScaler().scale(image, factor, factor);
  }


  /** The image scaled with kept proportions to fit into width x height; smaller images stay. */
  public static BufferedImage createProportionalThumbnail(final BufferedImage image, final int width, final int height) {
    // The smaller factor keeps proportions: 800x400 into 200x200 gives min(0.25, 0.5) = 0.25, i.e.
    // 200x100. Factors of 1 or more return the original, so images are never enlarged.
    final float factor = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
    return factor >= 1f ? image : getThumbnail(image, factor);
  }


  /** The image scaled with kept proportions to fit into maxWidth x maxHeight; smaller images stay. */
  public static Image computeFittingImage(final Image image, final int maxWidth, final int maxHeight) {
    // An AWT image reports -1 as size until loaded, so the load is awaited; unknown sizes return
    // the image unchanged.
    waitForImage(image);
    final int width = image.getWidth(null);
    final int height = image.getHeight(null);
    if (width <= 0 || height <= 0 || width <= maxWidth && height <= maxHeight) {
      return image;
    }
    final float factor = Math.min((float) maxWidth / width, (float) maxHeight / height);
    return getThumbnail(toBufferedImage(image), factor);
  }


  // ---- text

  /** An image of the (start of the) text. */
  public static Icon stringToThumbnail(final String text) {
    final JTextArea area = new JTextArea();
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    return stringToThumbnail(text, area);
  }


  /** An image of the (start of the) text, drawn by the given text component. */
  public static Icon stringToThumbnail(final String text, final JTextComponent renderer) {
    // Only the first 2000 characters are rendered.
    renderer.setText(text != null && text.length() > 2000 ? text.substring(0, 2000) : text);
    renderer.setBackground(Color.WHITE);
    // A very tall size makes the preferred height follow word wrapping at the thumbnail width; the
    // height is then capped at the thumbnail size and kept at least 1.
    renderer.setSize(TEXT_THUMBNAIL_SIZE, Short.MAX_VALUE);
    final Dimension preferred = renderer.getPreferredSize();
    renderer.setSize(TEXT_THUMBNAIL_SIZE, Math.max(1, Math.min(preferred.height, TEXT_THUMBNAIL_SIZE)));
    return new ImageIcon(createComponentImage(renderer));
  }


  private static BufferedImage toBufferedImage(final Image image) {
    if (image instanceof BufferedImage) {
      return (BufferedImage) image;
    }
    waitForImage(image);
    // An unknown size (-1) becomes 1 so that creating the image does not fail.
    final BufferedImage result = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = result.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(image, 0, 0, null);
    } finally {
      g.dispose();
    }
    return result;
  }


  private static BufferedImage toOpaque(final BufferedImage image) {
    if (!image.getColorModel().hasAlpha()) {
      return image;
    }
    final BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    final Graphics2D g = result.createGraphics();
    try {
      // Transparent pixels are blended over white.
      g.drawImage(image, 0, 0, Color.WHITE, null);
    } finally {
      g.dispose();
    }
    return result;
  }
}
