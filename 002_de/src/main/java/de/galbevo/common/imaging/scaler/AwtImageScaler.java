/*
 * Scales with Image.getScaledInstance using the AWT scaling hint chosen by the subclass. Unless
 * the returned image already is a BufferedImage, it is then drawn onto a target sized by
 * getScaledSize.
 */
package de.galbevo.common.imaging.scaler;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * {@link java.awt.Image} base implementation of the {@link Scaler} interface.
 *
 * @hide
 */
public abstract class AwtImageScaler extends AbstractScaler {
  private int _hints = Image.SCALE_DEFAULT;

  /**
   * Constructor
   *
   * @param hints one of Image.SCALE_*
   */
  public AwtImageScaler(int hints) {
    _hints = hints;
  }

  @Override
  public BufferedImage scale(BufferedImage source, float scaleX, float scaleY) {
    Dimension size = getScaledSize(source, scaleX, scaleY);
    // getScaledInstance may return an Image that is not a BufferedImage; such an image is copied
    // onto a newly allocated target below.
    Image scaledImage = source.getScaledInstance(size.width, size.height, _hints);

    if (scaledImage instanceof BufferedImage) {
      // The source is flushed on both paths, which releases its cached resources once the scaled
      // copy exists.
      source.flush();
      return (BufferedImage) scaledImage;
    }

    BufferedImage result = createTargetImage(source, size);
    Graphics2D g = result.createGraphics();
    g.setComposite(AlphaComposite.SrcOver);
    g.drawImage(scaledImage, 0, 0, null);
    g.dispose();
    source.flush();
    return result;
  }
}
