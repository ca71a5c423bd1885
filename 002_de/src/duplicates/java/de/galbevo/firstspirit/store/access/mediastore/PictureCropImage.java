package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.imaging.UnsupportedImageTypeException;
import de.galbevo.common.io.IoError;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureCropData;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.IOError;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encapsulates the operations necessary to crop and edit pictures.
 *
 */
public class PictureCropImage {

  private final Media _media;
  private final Picture _picture;
  private final Resolution _resolution;
  private BufferedImage _image;
  private Rectangle2D _selection;
  private boolean _selectionBasedOnOriginalResolution;
  private double _selectionRatio = 0;
  private int _rotation;
  private boolean _flipped;
  private String _extension = "png";

  /**
   * Creates a new {@link PictureCropImage}.
   *
   * @param media the picture medium
   * @param picture the picture asset
   * @param resolution the crop picture resolution
   * @throws UnsupportedImageTypeException if the image could not be loaded.
   */
  private PictureCropImage(final Media media, final Picture picture, final Resolution resolution) throws UnsupportedImageTypeException {
    _media = media;
    _picture = picture;
    _resolution = resolution;

    try {
      // check whether selection is based on original or on target resolution
      final PictureResolution pictureResolution = picture.getPictureResolution(resolution);
      final PictureCropData pictureCropData = pictureResolution.getCropData();
      // A selection refers to the original image when crop data exists, when the resolution has no
      // revision yet, or when the resolution is the original one; otherwise it refers to the
      // already cropped target image.
      _selectionBasedOnOriginalResolution = pictureCropData != null || pictureResolution.getPictureRevision() == null || resolution.isOriginal();

      // get data from original or crop-to resolution
      final Resolution originalResolution = media.getProject().getOriginalResolution();
      // Pixels are loaded from the same resolution the selection refers to, so selection
      // coordinates match the loaded image.
      final Resolution sourceResolution = _selectionBasedOnOriginalResolution ? originalResolution : resolution;

      final InputStream imageStream = picture.getInputStream(sourceResolution);
      if (imageStream == null) {
        throw new IllegalStateException("Could not get imageStream.");
      }

      MediaMetaData metaData = picture.getPictureMetaData(sourceResolution);
      if (metaData != null) {
        final String cropTo = metaData.getExtension();
        // The output format follows the source extension; without metadata it stays "png".
        _extension = FilenameCleaner.getExtensionTranslated(cropTo);
      }

      final BufferedImage img;
      try {
        img = ImageUtil.loadImageFromStream(imageStream);
      } catch (IoError e) {
        String extension = null;
        long size = -1;
        if (metaData != null) {
          extension = metaData.getExtension();
          size = metaData.getSize();
        }

        // Reports the underlying cause when one exists, so the message names the real decoding
        // error instead of the wrapper.
        if(e.getCause() != null) {
          throw new UnsupportedImageTypeException("Unable to load image: " + e.getCause().getMessage(), extension, size, e.getCause());
        }
        else {
          throw new UnsupportedImageTypeException("Unable to load image: " + e.getMessage(), extension, size, e);
        }
      }
      if (img == null) {
        throw new IllegalStateException("Could not create BufferedImage.");
      }

      _image = img;

      // determine selection ratio
      if (resolution.getWidth() > 0 && resolution.getHeight() > 0) {
        setSelectionRatio((double) resolution.getWidth() / (double) resolution.getHeight());
      }
      else if (resolution.getKeepAspectRatio()) {
        if (_selectionBasedOnOriginalResolution) {
          // The loaded image here is the original, so its own size gives the ratio.
          setSelectionRatio((double) _image.getWidth() / (double) _image.getHeight());
        }
        else {
          // The loaded image is the cropped target, so the ratio has to come from the original's
          // metadata instead.
          metaData = picture.getPictureMetaData(originalResolution);
          if (metaData != null) {
            setSelectionRatio((double) metaData.getWidth() / (double) metaData.getHeight());
          }
          else {
            setSelectionRatio(0);
          }
        }
      }
      else {
        setSelectionRatio(0);
      }

      // Restores an earlier crop so that editing resumes from the stored selection, rotation and
      // flip.
      if (pictureCropData != null) {
        // use old information
        setSelection(pictureCropData.getSelection());
        setRotation(pictureCropData.getImageRotation());
        setFlipped(pictureCropData.isImageFlipped());
      }
    } catch(UnsupportedImageTypeException e) {
      throw e;
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  /**
   * Returns the picture's medium
   *
   * @return the medium of this picture
   */
  public Media getMedia() {
    return _media;
  }

  /**
   * Returns the picture asset
   *
   * @return the picture asset
   */
  public Picture getPicture() {
    return _picture;
  }

  /**
   * Returns this image's resolution.
   *
   * @return the resolution of this image
   */
  public Resolution getResolution() {
    return _resolution;
  }

  /**
   * Determines whether the selection data is relative to the original resolution of the picture.
   *
   * @return <code>true</code> if the selection is relative to the original resolution of the picture; <code>false</code> if it is relative to the target resolution
   */
  public boolean isSelectionBasedOnOriginalResolution() {
    return _selectionBasedOnOriginalResolution;
  }

  /**
   * Returns the {@link BufferedImage} of this {@link PictureCropImage}.
   *
   * @return the {@link BufferedImage} of this {@link PictureCropImage}
   */
  public BufferedImage getImage() {
    return _image;
  }

  /**
   * Returns file extension of this {@link PictureCropImage}.
   *
   * @return the extension of this {@link PictureCropImage}
   */
  public String getExtension() {
    return _extension;
  }

  /**
   * Returns the selection ratio.
   *
   * @return the selection ratio
   */
  public double getSelectionRatio() {
    return _selectionRatio;
  }

  private void setSelectionRatio(double selectionRatio) {
    _selectionRatio = selectionRatio;
  }

  /**
   * Returns the selection in the image coordinate system.
   *
   * @return the selection in the image coordinate system
   */
  public Rectangle2D getSelection() {
    return _selection;
  }

  /**
   * Sets the selection in the image coordinate system.
   *
   * @param rectangle a rectangle that defines the selection
   */
  public void setSelection(final Rectangle2D rectangle) {
    _selection = rectangle;
  }

  /**
   * Returns the rotation.
   *
   * @return the rotation
   */
  public int getRotation() {
    return _rotation;
  }

  /**
   * Sets the rotation.
   *
   * @param rotation the rotation
   */
  public void setRotation(int rotation) {
    this._rotation = rotation;
  }

  /**
   * Returns whether the selection is flipped.
   *
   * @return <code>true</code> if the selection is flipped; <code>false</code> otherwise
   */
  public boolean isFlipped() {
    return _flipped;
  }

  /**
   * Sets whether the selection is flipped.
   *
   * @param flipped whether the selection is flipped
   */
  public void setFlipped(boolean flipped) {
    _flipped = flipped;
  }

  /**
   * Returns the target resolution specified in the {@link Resolution}.
   *
   * @return the target resolution
   */
  public Dimension getTargetResolution() {
    return new Dimension(_resolution.getWidth(), _resolution.getHeight());
  }

  /**
   * Returns the target resolution specified by the {@link Resolution} adjusted to fit the selection ratio.
   *
   * @return the adjusted target resolution
   */
  public Dimension getAdjustedTargetResolution() {
    return getAdjustedSelection(_resolution.getWidth(), _resolution.getHeight());
  }

  /**
   * Adjusts sizes to match selection ratio.
   *
   * @param w the base width
   * @param h the base height
   * @return adjusted size
   */
  public Dimension getAdjustedSelection(int w, int h) {
    // The w and h arguments serve only as a fallback or as the source ratio; the target
    // resolution's width and height win whenever they are set.
    int width = getTargetResolution().width;
    int height = getTargetResolution().height;

    if (width == 0 && height == 0) {
      // neither width nor height specified -> no adjustment
      return new Dimension(w, h);
    }

    // Always true here, because the case where both are zero has already returned above.
    if (getTargetResolution().width != 0 || getTargetResolution().height != 0) {
      if (getKeepAspectRatio()) {
        // aspect ratio is kept -> adjust either w or h to match the aspect ratio of the source image
        final BufferedImage image = getImage();
        final double imageRatio = (double) image.getWidth() / (double) image.getHeight();

        if (width != 0 && height != 0) {
          // only one of the two dimensions is free for adjustment
          final double currentTargetRatio = (double) width / (double) height;
          // Both sides fixed: shrink one side to fit the selection ratio. For example, 800x400
          // with ratio 1.5 gives width 400*1.5=600, so 600x400.
          if (currentTargetRatio > getSelectionRatio()) {
            // target ratio is to big; width is not matching the indented selection ratio
            width = (int) ((double) height * getSelectionRatio());
          }
          else if (currentTargetRatio < getSelectionRatio()) {
            // height is not adjusted to match the indented selection ratio
            height = (int) ((double) width / getSelectionRatio());
          }
        }
        else {
          // adjust either width or height
          if (width == 0) {
            // Only height fixed: width follows the image ratio, for example height 300 and ratio
            // 2.0 give width 600.
            width = (int) ((double) height * imageRatio);
          }
          if (height == 0) {
            height = (int) ((double) width / imageRatio);
          }
        }
      }
      else {
        // aspect ratio can be distorted -> calculate the other dimension if preset by current selection ratio
        if (width == 0 && h > 0) {
          width = (int) (((double) height / (double) h) * (double) w);
        }

        if (height == 0 && w > 0) {
          height = (int) (((double) width / (double) w) * (double) h);
        }
      }
    }

    return new Dimension(width, height);
  }

  /**
   * Stores the current selection to the underlying {@link Picture}.
   *
   * @param selection the selection to be stored
   * @param imageProcessing the {@link ImageProcessing} to be applied
   * @throws MediaConstraintsException if any constraints defined by the target resolution or the project configuration are violated
   * @throws IOException if any I/O error occurs
   */
  public void store(Rectangle2D selection, final ImageProcessing imageProcessing) throws MediaConstraintsException, IOException {
    final BufferedImage image = getImage();

    // Rotating and flipping first draws the whole image into a new canvas, so the selection is
    // read in rotated and flipped coordinates.
    final AffineTransform at = new AffineTransform();
    final Dimension imageDimension =
            applyAffineTransform(at, imageProcessing, image.getWidth(), image.getHeight());

    final BufferedImage tmpImage
            = new BufferedImage((int) imageDimension.getWidth(), (int) imageDimension.getHeight(),
            BufferedImage.TYPE_4BYTE_ABGR);


    final Graphics2D g2 = tmpImage.createGraphics();
    g2.drawRenderedImage(image, at);

    // getSubimage throws if the truncated selection extends beyond the transformed canvas.
    final BufferedImage subImage = tmpImage.getSubimage((int) selection.getX(), (int) selection.getY(),
            (int) selection.getWidth(), (int) selection.getHeight());

    // The scale factors map the selection size to the final output size, for example a 400-wide
    // selection with a 200 target gives 0.5.
    final Dimension adjustedSelection = getAdjustedSelection((int) selection.getWidth(), (int) selection.getHeight());

    final double scaleFactorW = adjustedSelection.getWidth() / selection.getWidth();
    final double scaleFactorH = adjustedSelection.getHeight() / selection.getHeight();

    int imgWidth = (int) adjustedSelection.getWidth();
    int imgHeight = (int) adjustedSelection.getHeight();

    final BufferedImage croppedImage
            = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_4BYTE_ABGR);

    final Graphics2D g3 = croppedImage.createGraphics();
    g3.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);

    final BufferedImage img = ImageUtil.scaleImage(subImage,(float) scaleFactorW,
            (float) scaleFactorH);

    g3.drawImage(img, 0, 0, null);

    final byte[] data = ImageUtil.saveImageToByteArray(croppedImage, getExtension());
    // Crop state is updated only after encoding succeeds, so a failed conversion leaves the
    // picture untouched.
    if (data != null) {
      setSelection(selection);
      setRotation(imageProcessing.getDegree());
      setFlipped(imageProcessing.isFlipped());

      final Picture picture = getPicture();
      final Resolution resolution = getResolution();

      final PictureResolution pictureResolution = picture.getPictureResolution(resolution);
      // Crop data is kept only when it refers to the original image and the target is a derived
      // resolution, so the crop can be recreated from the original later.
      if (isSelectionBasedOnOriginalResolution() && !resolution.isOriginal()) {
        final PictureCropData data2 = new PictureCropData();
        data2.setSelection(getSelection());
        data2.setImageRotation(getRotation());
        data2.setImageFlipped(isFlipped());
        pictureResolution.setCropData(data2);
      }
      else {
        pictureResolution.setCropData(null);
      }

      picture.setPicture(resolution, data.length, new ByteArrayInputStream(data), getExtension());
      pictureResolution.setExtension(getExtension());
    }
    else {
      throw new IOException("Failed to convert image data!");
    }
  }

  /**
   * Returns whether the aspect ratio should be kept.
   *
   * @return whether aspect ratio should be kept.
   */
  public boolean getKeepAspectRatio() {
    return _resolution.getKeepAspectRatio();
  }

  /**
   * Flipping mirrors the x axis, then shifts right by the scaled width so the mirrored image lands
   * back at non-negative coordinates.
   */
  private static AffineTransform scale(final ImageProcessing imageProcessing,
                                       final double scale,
                                       final double imageWidth,
                                       final double imageHeight) {
    final AffineTransform scaling = new AffineTransform();
    if (imageProcessing.isFlipped()) {
      scaling.setToScale(-1 * scale, scale);
      final AffineTransform realign = new AffineTransform();
      realign.setToTranslation(scale * imageWidth, 0);
      realign.concatenate(scaling);

      return realign;
    }

    scaling.setToScale(scale, scale);

    return scaling;
  }

  /**
   * Each rotation step is followed by a translation that moves the rotated image back into the
   * positive quadrant. For example, 90 degrees shifts it by the scaled height. Other angles get no
   * shift.
   */
  private static AffineTransform rotate(final ImageProcessing imageProcessing,
                                        final double scale,
                                        final double imageWidth,
                                        final double imageHeight) {
    final AffineTransform rot = new AffineTransform();
    rot.setToRotation(Math.toRadians(imageProcessing.getDegree()));

    final AffineTransform tc = new AffineTransform();
    final double w = scale * imageWidth;
    final double h = scale * imageHeight;
    if (imageProcessing.getDegree() == 90) {
      tc.setToTranslation(h, 0);
    }
    else if (imageProcessing.getDegree() == 180) {
      tc.setToTranslation(w, h);
    }
    else if (imageProcessing.getDegree() == 270) {
      tc.setToTranslation(0, w);
    }

    rot.preConcatenate(tc);
    return rot;
  }

  /**
   * Applies image processing to the given transform.
   *
   * @param at the transform to apply image processing to
   * @param imageProcessing the image processing to apply
   * @param scale the scale to apply
   * @param imageWidth the image width
   * @param imageHeight the image height
   * @return the dimension of the transformed image
   */
  public static Dimension applyAffineTransform(final AffineTransform at,
                                               final ImageProcessing imageProcessing,
                                               final double scale,
                                               final double imageWidth,
                                               final double imageHeight) {
    final Dimension imageDimension = new Dimension();
    // At 90 or 270 degrees width and height swap, for example 400x300 rotated 90 degrees becomes
    // 300x400.
    imageDimension.setSize(scale * (imageProcessing.getDegree() % 180 == 0 ? imageWidth : imageHeight),
            scale * (imageProcessing.getDegree() % 180 == 0 ? imageHeight : imageWidth));

    final AffineTransform scaling = scale(imageProcessing, scale, imageWidth, imageHeight);
    if (imageProcessing.getDegree() > 0) {
      final AffineTransform rotation = rotate(imageProcessing, scale, imageWidth, imageHeight);
      // Scaling and flipping happen first and rotation after, because preConcatenate applies the
      // rotation after the scaling.
      scaling.preConcatenate(rotation);
    }

    // Appended to the caller's transform, so any transform already in it is kept.
    at.concatenate(scaling);

    return imageDimension;
  }

  /**
   * Applies image processing to the given transform.
   *
   * @param at the transform to apply image processing to
   * @param imageProcessing the image processing to apply
   * @param imageWidth the image width
   * @param imageHeight the image height
   * @return the dimension of the transformed image
   */
  public static Dimension applyAffineTransform(final AffineTransform at,
                                               final ImageProcessing imageProcessing,
                                               final double imageWidth,
                                               final double imageHeight) {
    return applyAffineTransform(at, imageProcessing, 1d, imageWidth, imageHeight);
  }

  /**
   * Creates a new {@link PictureCropImage}.
   *
   * @param media the picture medium
   * @param picture the picture asset
   * @param resolution the crop picture resolution
   * @return a new {@link PictureCropImage}
   * @throws UnsupportedImageTypeException if the image could not be loaded.
   */
  public static PictureCropImage of(final Media media, final Picture picture, final Resolution resolution) throws UnsupportedImageTypeException {
    return new PictureCropImage(media, picture, resolution);
  }

}
