package de.galbevo.common.imaging.scaler;

import java.awt.image.BufferedImage;

/**
 * Interface used for image scaling.
 */
public interface Scaler {

  /**
   * The maximum scaled dimension used for image scaling to
   * prevent out of memory exceptions.
   */
  int MAXIMUM_IMAGE_DIMENSION = 65500;

  /**
   * Scales an image.
   * Implementations will commonly preserve the type of color model of the original image, but this behavior is
   * not guaranteed.
   * Implementations are allowed to re-use the original image as result.
   *
   * @param source the image to scale
   * @param scaleX the scale factor used to scale the images width (e.g. scaleX=1 is the original size, scaleX=0.5 is half the size)
   * @param scaleY the scale factor used to scale the images height (e.g. scaleY=1 is the original size, scaleY=0.5 is half the size)
   * @return the scaled image
   */
  BufferedImage scale(BufferedImage source, float scaleX, float scaleY);
}
