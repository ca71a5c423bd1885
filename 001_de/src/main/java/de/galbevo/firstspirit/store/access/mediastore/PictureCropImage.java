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
import de.galbevo.firstspirit.manager.MediaManager;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.webedit.plugin.focus.FocusArea;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Contains all data and provides all functions for taking a full size picture
 * and storing a cropped version back to a server.
 *
 */
public class PictureCropImage {
    private final Media _media;
    private final Picture _picture;
    private final Resolution _resolution;

    private BufferedImage _image;
    private Rectangle2D _selection;
    private FocusArea _focusArea;
    private boolean _selectionBasedOnOriginalResolution;
    private double _selectionRatio = 0;
    private int _rotation;
    private boolean _flipped;
    private String _extension = "png";

    /**
     * Loads the image that the crop is drawn on and sets the selection ratio. Any crop data stored
     * earlier restores focus, selection, rotation and flip.
     */
    private PictureCropImage(Media media, Picture picture, Resolution resolution) throws UnsupportedImageTypeException {
        _media = media;
        _picture = picture;
        _resolution = resolution;

        try {
            final PictureResolution pictureResolution = picture.getPictureResolution(resolution);
            final PictureCropData pictureCropData = pictureResolution.getCropData();

            // use the original resolution for editing if there is crop data or no picture revision
            // the crop data information is relative to the original picture resolution!
            _selectionBasedOnOriginalResolution = pictureCropData != null || pictureResolution.getPictureRevision() == null || resolution.isOriginal();

            final Resolution originalResolution = media.getProject().getOriginalResolution();
            // Editing is done on the original image whenever the selection must be relative to it.
            // Otherwise the already stored image of the target resolution is used.
            final Resolution theResolution = _selectionBasedOnOriginalResolution ? originalResolution : resolution;
            
            final InputStream imageStream = picture.getInputStream(theResolution);
            if (imageStream == null) {
                throw new IllegalStateException("Could not get imageStream.");
            }

            MediaMetaData metaData = picture.getPictureMetaData(theResolution);
            
            // Without metadata the extension stays "png", which is also the format used when
            // storing.
            if(metaData != null) {
                String lastExtension = metaData.getExtension();
                _extension = FilenameCleaner.getExtensionTranslated(lastExtension);
            }

            BufferedImage image = null;
			try {
				image = ImageUtil.loadImageFromStream(imageStream);
			} catch (IoError e) {
				String typename = null;
				long size = -1;
				if (metaData != null) {
					typename = metaData.getExtension();
					size = metaData.getSize();
				}
				// The cause is preferred so the message and the chained exception show the
				// underlying loader error, not the wrapper.
				if (e.getCause() != null) {
					throw new UnsupportedImageTypeException("Unable to load image: " + e.getCause().getMessage(), typename, size, e.getCause());
				} else {
					throw new UnsupportedImageTypeException("Unable to load image: " + e.getMessage(), typename, size, e);
				}
			}
            if (image == null) {
                throw new IllegalStateException("Could not create BufferedImage.");
            }
            _image = image;

            // With both sides fixed, the ratio follows the target: 800x600 gives 1.333.
            if (resolution.getWidth() > 0 && resolution.getHeight() > 0) {
                setSelectionRatio((double) resolution.getWidth() / (double) resolution.getHeight());
            } else if (resolution.getKeepAspectRatio()) {
                if (_selectionBasedOnOriginalResolution) {
                    setSelectionRatio((double) _image.getWidth() / (double) _image.getHeight());
                } else {
                    metaData = picture.getPictureMetaData(originalResolution);
                    if (metaData != null) {
                        setSelectionRatio((double) metaData.getWidth() / (double) metaData.getHeight());
                    } else {
                        // A ratio of 0 means the selection is not tied to any ratio.
                        setSelectionRatio(0);
                    }
                }
            } else {
                setSelectionRatio(0);
            }

            // initialize settings with crop data
            if (pictureCropData != null) {
                setFocusArea(pictureCropData.getFocus());
                setSelection(pictureCropData.getSelection());
                setRotation(pictureCropData.getImageRotation());
                setFlipped(pictureCropData.isImageFlipped());
            }
        }
        catch (UnsupportedImageTypeException e) {
            // Passed on unchanged; every other IOException is wrapped in an unchecked IOError.
            throw e;
        } catch (IOException e) {
            throw new IOError(e);
        }
    }

    /**
     * Returns the media whose picture is being cropped.
     * @return the media whose picture is being cropped
     */
    public Media getMedia() {
        return _media;
    }

    /**
     * Returns the picture that is being cropped.
     * @return the picture that is being cropped
     */
    public Picture getPicture() {
        return _picture;
    }

    /**
     * Returns the resolution for which the image is cropped.
     * @return the resolution for which the image is cropped
     */
    public Resolution getResolution() {
        return _resolution;
    }

    /**
     * Checks whether the selection rectangle set in the 
     * {@code PictureCropImage} is based on the current resolution or the original resolution.
     * 
     * @return {@code true} if the selection is based on the original resolution
     */
    public boolean isSelectionBasedOnOriginalResolution() {
        return _selectionBasedOnOriginalResolution;
    }

    /**
     * Returns the buffered image to work with.
     * @return the buffered image to work with
     */
    public BufferedImage getImage() {
        return _image;
    }

    /**
     * Returns the extension of the image in the 
     * {@link #getResolution() resolution} that is being cropped.
     * @return the extension of the image in the resolution
     */
    public String getExtension() {
        return _extension;
    }

    /**
     * Returns the ratio set for the selection.
     * @return the ratio set for the selection
     */
    public double getSelectionRatio() {
        return _selectionRatio;
    }

    /**
     * Sets the ratio for the selection.
     * @param ratio the ratio to set for the selection.
     */
    private void setSelectionRatio(double ratio) {
        _selectionRatio = ratio;
    }

    /**
     * Returns the focus area which indicates a point of interest in the media.
     * @return the focus area which indicates a point of interest in the media
     */
    public FocusArea getFocusArea() {
        return _focusArea;
    }

    /**
     * Sets the focus area for the media.
     * @param focusArea the focus area to set
     */
    public void setFocusArea(FocusArea focusArea) {
        _focusArea = focusArea;
    }

    /**
     * Returns the rectangle that indicates certain areas of the media.
     * @return the rectangle that indicates certain areas of the media
     */
    public Rectangle2D getSelection() {
        return _selection;
    }

    /**
     * Sets the rectangle for indicating certain areas of the media.
     * @param selection the rectangle to set
     */
    public void setSelection(Rectangle2D selection) {
        _selection = selection;
    }

    /**
     * Returns the rotation of the media in degrees.
     * @return the rotation of the media in degrees
     */
    public int getRotation() {
        return _rotation;
    }

    /**
     * Sets the rotation of the media in degrees.
     * @param rotation the rotation of the media in degrees.
     */
    public void setRotation(int rotation) {
        _rotation = rotation;
    }

    /**
     * Checks whether the media is flipped or not.
     * @return {@code true} if the media is flipped
     */
    public boolean isFlipped() {
        return _flipped;
    }

    /**
     * Sets the media as flipped or not.
     * @param flipped whether the media is flipped
     */
    public void setFlipped(boolean flipped) {
        _flipped = flipped;
    }

    /**
     * Returns the width and height of the target resolution.
     * @return the width and height of the target resolution
     */
    public Dimension getTargetResolution() {
        return new Dimension(_resolution.getWidth(), _resolution.getHeight());
    }

    /**
     * Returns the scaled dimension of the media by its {@link PictureCropImage#getAdjustedSelection(int, int) selection}
     * @return the scaled dimension of the media by its {@link PictureCropImage#getAdjustedSelection(int, int) selection}
     * on the server in case one of the sides is not given
     */
    public Dimension getAdjustedTargetResolution() {
        return getAdjustedSelection(_resolution.getWidth(), _resolution.getHeight());
    }

    /**
     * Returns the scaled dimension of the media selection on the server in case one of the sides is not given.<br><br/>
     * This method calculates the scaled dimension of the media selection on the server, in case one of the sides are not given.
     * The parameters {@code selectionWidth} and {@code selectionHeight} are the (cropped but unscaled) dimensions of the cropped images on the
     * server.
     *
     * @param selectionWidth the width of the unscaled cropped image, should be (targetWidth | 0)
     * @param selectionHeight the height of the unscaled cropped image, should be (0 | targetHeight)
     *
     * @return the scaled dimension of the picture on the server, depending on {@code selectionWidth} and {@code selectionHeight}
     * @see PictureCropImage#store(Rectangle2D, ImageOrientation)
     * @see PictureCropImage#store(Rectangle2D, ImageOrientation, FocusArea)
     */
    public Dimension getAdjustedSelection(final int selectionWidth, final int selectionHeight) {
        // Computes the size of the stored image from the target resolution. When both target sides
        // are 0, the unscaled selection size is returned as is.
        final Dimension targetResolution = getTargetResolution();
        int width = targetResolution.width;
        int height = targetResolution.height;

        if (width == 0 && height == 0){
            return new Dimension(selectionWidth, selectionHeight);
        } else if (targetResolution.width == 0 && targetResolution.height == 0){
            // do not do anything
        } else {
            // Keeping the aspect ratio: a missing side follows the loaded image's ratio. Example:
            // target 0x1000 on a 2000x1000 image gives 2000x1000. With both sides set, the side
            // that exceeds the selection ratio shrinks. Example: target 1000x1000 with ratio 1.5
            // gives 1000x666.
            if (getKeepAspectRatio()) {
                final BufferedImage image = getImage();
                final double imageRatio = (double) image.getWidth() / (double) image.getHeight();
                if (width == 0 || height == 0) {
                    if (width == 0) {    // 0x1000
                        width = (int) (height * imageRatio);
                    }
                    if (height == 0) { // 1000x0
                        height = (int) (width / imageRatio);
                    }
                } else {
                    final double currentTargetRatio = (double) width / height;
                    if (currentTargetRatio > getSelectionRatio()) {
                        // width is too big, so we scale down the width
                        width = (int) (height * getSelectionRatio());
                    } else if (currentTargetRatio < getSelectionRatio()) {
                        // height is too big, so we scale down the height
                        height = (int) (width / getSelectionRatio());
                    }
                }
            } else {
                // Without a kept ratio, the missing side scales with the selection. Example:
                // target 0x500 and selection 400x200 give a factor of 2.5 and a width of 1000. The
                // selectionHeight > 0 and selectionWidth > 0 guards avoid division by zero.
                if (width == 0 && selectionHeight > 0) {
                    final double ratio = (double) height / selectionHeight;
                    width = (int) (selectionWidth * ratio);
                }
                if (height == 0 && selectionWidth > 0) {
                    final double ratio = (double) width / selectionWidth;
                    height = (int) (selectionHeight * ratio);
                }
            }
        }

        return new Dimension(width, height);
    }

    /**
     * Stores the cropped image corresponding to {@code rectangle} to the picture resolution.
     * @param rectangle a {@code Rectangle2D} determining the specific section of the full size image
     * that is to be cropped and saved.
     * @param imageOrientation the desired (flipped/rotated) image orientation on the server
     * @throws IOException if saving the image to an output stream failed
     * @see #getAdjustedSelection(int, int)
     */
    public void store(Rectangle2D rectangle, ImageOrientation imageOrientation) throws MediaConstraintsException, IOException {
        store(rectangle, imageOrientation, null);
    }

    /**
     * Stores the cropped image corresponding to {@code rectangle} to the picture resolution.
     * @param rectangle a {@code Rectangle2D} determining the specific section of the full size image
     * that is to be cropped and saved.
     * @param imageOrientation the desired (flipped/rotated) image orientation on the server
     * @param focusArea the focus area in the new selection
     * @throws IOException if saving the image to an output stream failed
     * @see #getAdjustedSelection(int, int)
     */
    public void store(Rectangle2D rectangle, ImageOrientation imageOrientation, FocusArea focusArea) throws MediaConstraintsException, IOException {
        final BufferedImage image = getImage();
        final AffineTransform loadImageTansform = new AffineTransform();
        // The rectangle is read in the coordinates of the rotated and flipped image. It must lie
        // inside rotatedImageDimension, or getSubimage throws a RasterFormatException.
        final Dimension rotatedImageDimension = applyAffineTransform(loadImageTansform, imageOrientation, image.getWidth(), image.getHeight());

        /**
         *     G2Image created with
         *     rotatedImageDimension
         */
        final BufferedImage g2Image = new BufferedImage((int) rotatedImageDimension.getWidth(),
                (int) rotatedImageDimension.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

        Graphics2D g2Graphics = g2Image.createGraphics();
        g2Graphics.drawRenderedImage(image, loadImageTansform);
        final BufferedImage imageSection = g2Image.getSubimage((int) rectangle.getX(), (int) rectangle.getY(),
                (int) rectangle.getWidth(), (int) rectangle.getHeight());

        // Passing the rectangle's own size makes a missing target side scale relative to the
        // selection.
        final Dimension dimension = getAdjustedSelection((int) rectangle.getWidth(), (int) rectangle.getHeight());

        // Example: a 400 pixel wide rectangle stored at width 200 gives a scale factor of 0.5.
        final double scaleFactorW = dimension.getWidth() / rectangle.getWidth();
        final double scaleFactorH = dimension.getHeight() / rectangle.getHeight();

        final int imgWidth = (int) dimension.getWidth();
        final int imgHeight = (int) dimension.getHeight();

        final BufferedImage rv = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_4BYTE_ABGR);
        g2Graphics = rv.createGraphics();
        g2Graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        final BufferedImage scaledImageSection = ImageUtil.scaleImage(imageSection, (float) scaleFactorW, (float) scaleFactorH);
        g2Graphics.drawImage(scaledImageSection, 0, 0, null);

        final byte[] pictureData;
        final Media media = getMedia();
        final Picture picture = getPicture();
        final Resolution res = getResolution();

        final MediaManager mng = ((AbstractStoreElement) media).getConnection().getManager(MediaManager.class);
        final Map<String, String> imageWriteParams = mng.getImageWriteParams(media.getProject().getId(), null, MediaManager.getResolutionImageWriteParamKey(res));
        pictureData = ImageUtil.saveImageToByteArray(rv, getExtension(), imageWriteParams);

        // This check comes before any field or picture is changed, so a failed conversion leaves
        // this object and the stored picture untouched.
        if (pictureData == null) {
            throw new IOException("Failed to convert image data!");
        }

        // Fields are updated first because the crop data below is built from the getters.
        setFocusArea(focusArea);
        setSelection(rectangle);
        setRotation(imageOrientation.getDegree());
        setFlipped(imageOrientation.isFlipped());

        final PictureResolution pictureResolution = picture.getPictureResolution(res);

        // only update cropdata when cropping a specific resolution (if the cropping is based on the original resolution anyway)
        if (isSelectionBasedOnOriginalResolution() && !res.isOriginal()) {
            final PictureCropData pictureCropData = new PictureCropData();
            pictureCropData.setFocus(getFocusArea());
            pictureCropData.setSelection(getSelection());
            pictureCropData.setImageRotation(getRotation());
            pictureCropData.setImageFlipped(isFlipped());
            pictureResolution.setCropData(pictureCropData);
        } else {
            pictureResolution.setCropData(null);
        }
        // The extension is set on the resolution after the data is written, using the same
        // extension the bytes were encoded with.
        picture.setPicture(res, pictureData.length, new ByteArrayInputStream(pictureData), getExtension());
        pictureResolution.setExtension(getExtension());
    }

    /**
     * Returns whether the aspect ratio of the media has to be preserved.
     * @return whether the aspect ratio of the media has to be preserved
     */
    public boolean getKeepAspectRatio() {
        return _resolution.getKeepAspectRatio();
    }

    /**
     * Scales uniformly. When flipped, x is negated, which mirrors left to right. The translation
     * by the scaled width moves the mirrored image back to x >= 0.
     */
    private static AffineTransform scale(ImageOrientation imageOrientation, double scale, double gwidth,
                                         double gheight) {
        final AffineTransform scaleTransform = new AffineTransform();
        // The translation is applied after the mirror, because it is concatenated onto the
        // translate transform.
        if (imageOrientation.isFlipped()) {
            // 1. flip image vertically
            scaleTransform.setToScale(-1 * scale, scale);
            // 2. translate the flipped image to fit into the rotation dimensions (taken the result rotation into account)
            final AffineTransform translateVertical = new AffineTransform();
            translateVertical.setToTranslation(scale * gwidth, 0);
            translateVertical.concatenate(scaleTransform);

            return translateVertical;
        } else {

            scaleTransform.setToScale(scale, scale);
            return scaleTransform;
        }
    }


    /**
     * Rotates about the origin and then translates back into the positive quadrant. Only 90, 180
     * and 270 get a shift; any other angle is left unshifted.
     */
    private static AffineTransform rotate(ImageOrientation imageOrientation, double scale, double gwidth,
                                          double gheight) {
        final AffineTransform rotateTransform = new AffineTransform();
        // rotate image
        rotateTransform.setToRotation(Math.toRadians(imageOrientation.getDegree()));
        final AffineTransform translateForRotation = new AffineTransform();

        // shift the rotated image back into the positive quadrant
        final double xShift = scale * gwidth;
        final double yShift = scale * gheight;
        // Example: at 90 degrees a 400x300 image lands at x in [-300, 0], so it is shifted right
        // by the scaled height, 300.
        if (imageOrientation.getDegree() == 90) {
            translateForRotation.setToTranslation(yShift, 0);
        } else if (imageOrientation.getDegree() == 180) {
            translateForRotation.setToTranslation(xShift, yShift);
        } else if (imageOrientation.getDegree() == 270) {
            translateForRotation.setToTranslation(0, xShift);
        }

        // preConcatenate makes the translation happen after the rotation.
        rotateTransform.preConcatenate(translateForRotation);

        return rotateTransform;
    }

    /**
     * Applies the graphical transformation due to scale and rotation into the given {@link AffineTransform}
     * and returns the according dimensions.
     * @param transform - the transformation that all drawing operations should be transformed with
     * @param imageOrientation - the desired (flipped and rotated) result image orientation
     * @param scale - the desired scaling factor due to upscale or downscale
     * @param gwidth  - the given source image`s width
     * @param gheight - the given source image`s height
     * @return the dimension of the result image`s dimensions to be placed according to given scale and rotation. A corresponding
     * image with the given dimension and ARGB color and buffer will fully fit the rotated image,
     * even if the image is rotated by 180*.
     * @see #applyAffineTransform(java.awt.geom.AffineTransform, ImageOrientation, double, double)
     */
    public static Dimension applyAffineTransform(AffineTransform transform, ImageOrientation imageOrientation, double scale, double gwidth, double gheight) {

        // Example: at 90 or 270 degrees a 400x300 source gives a 300x400 canvas; at 0 or 180 it
        // stays 400x300.
        final Dimension g2Size = new Dimension();

        // when rotated by 90 or 270 degrees, width and height are swapped
        g2Size.setSize(scale * (imageOrientation.getDegree() % 180 == 0 ? gwidth : gheight), scale * (imageOrientation.getDegree() % 180 == 0 ? gheight : gwidth));


        AffineTransform concatTransform = null;
        final AffineTransform scaleTransform = scale(imageOrientation, scale, gwidth, gheight);

        // The order is scale and flip first, then rotation with its shift. The flip is therefore
        // done in unrotated coordinates.
        if (imageOrientation.getDegree() > 0) { // only if rotation is attended
            final AffineTransform rotateTransform = rotate(imageOrientation, scale, gwidth, gheight);
            concatTransform = scaleTransform;
            concatTransform.preConcatenate(rotateTransform);
        }

        // Concatenated onto the caller's transform, so any transform already in it is applied
        // after this one to the drawn coordinates.
        transform.concatenate(concatTransform == null ? scaleTransform : concatTransform);

        return g2Size;
    }

    /**
     * Same as {@link #applyAffineTransform(java.awt.geom.AffineTransform, ImageOrientation, double, double, double)} except
     * that no scaling is applied.
     * @see #applyAffineTransform(java.awt.geom.AffineTransform, ImageOrientation, double, double, double)
     */
    public static Dimension applyAffineTransform(AffineTransform transform, ImageOrientation imageOrientation, double gwidth, double gheight) {
        // A scale of 1 leaves the canvas at the source size, swapped for 90 and 270 degrees.
        return applyAffineTransform(transform, imageOrientation, 1, gwidth, gheight);
    }

    /**
     * Creates a new instance of {@code PictureCropImage} based on the given resolution.
     * @param media the media whose picture should be cropped
     * @param picture the picture that should be cropped
     * @param resolution the resolution of the picture that should be cropped
     * @return a {@code PictureCropImage} instance which contains the given information
     * @throws UnsupportedImageTypeException if the imagetype is not supported
     */
    public static PictureCropImage of(Media media, Picture picture, Resolution resolution) throws UnsupportedImageTypeException {
        // The constructor already loads the image, so creating an instance reads the picture data
        // and can fail with the exceptions above.
        return new PictureCropImage(media, picture, resolution);
    }
}
