/*
 * Gives every scaler two shared helpers: one computes a target size from scale factors, and one
 * allocates a blank target image whose pixel layout keeps or drops alpha to match the source.
 * Subclasses call createTargetImage with the scale factors, which runs getScaledSize and then the
 * allocation.
 */
package de.galbevo.common.imaging.scaler;

import de.galbevo.common.base.Logging;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Base class of all {@link Scaler} implementations.
 */
public abstract class AbstractScaler implements Scaler {
  Dimension getScaledSize(BufferedImage source, float scaleX, float scaleY) {
    // Sizes are rounded to the nearest pixel, so a 3-pixel width at scale 0.1 gives round(0.3) =
    // 0, and the check below raises it to 1 so the image never gets a zero side.
    int wn = Math.round(source.getWidth() * scaleX);
    int hn = Math.round(source.getHeight() * scaleY);
    if (wn == 0) {
      wn = 1;
    }
    if (hn == 0) {
      hn = 1;
    }
    // Width and height are clamped to MAXIMUM_IMAGE_DIMENSION separately, so when only one side is
    // limited the aspect ratio of the result changes.
    if (wn > MAXIMUM_IMAGE_DIMENSION) {
      Logging.logWarning("Illegal scaled image size: width=" + wn + " height=" + hn + ", limiting width to " + MAXIMUM_IMAGE_DIMENSION, getClass());
      wn = MAXIMUM_IMAGE_DIMENSION;
    }
    if (hn > MAXIMUM_IMAGE_DIMENSION) {
      Logging.logWarning("Illegal scaled image size: width=" + wn + " height=" + hn + ", limiting height to " + MAXIMUM_IMAGE_DIMENSION, getClass());
      hn = MAXIMUM_IMAGE_DIMENSION;
    }
    return new Dimension(wn, hn);
  }

  BufferedImage createTargetImage(BufferedImage source, Dimension size) {
    BufferedImage result;
    // Sources with alpha get a 4-byte ABGR target so transparency survives drawing, while all
    // others get 3-byte BGR.
    if (source.getColorModel().hasAlpha()) {
      result = new BufferedImage(size.width, size.height, BufferedImage.TYPE_4BYTE_ABGR);
    } else {
      result = new BufferedImage(size.width, size.height, BufferedImage.TYPE_3BYTE_BGR);
    }
    return result;
  }

  BufferedImage createTargetImage(BufferedImage source, float scaleX, float scaleY) {
    return createTargetImage(source, getScaledSize(source, scaleX, scaleY));
  }
}
