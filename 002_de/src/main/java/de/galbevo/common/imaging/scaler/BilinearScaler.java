/*
 * Scales by drawing the source onto a target of the scaled size through a Graphics2D that is
 * transformed by the scale factors and uses bilinear interpolation.
 */
package de.galbevo.common.imaging.scaler;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Bilinear image scaling.
 */
public class BilinearScaler extends AbstractScaler {
  @Override
  public BufferedImage scale(BufferedImage source, float scaleX, float scaleY) {
    BufferedImage result = createTargetImage(source, scaleX, scaleY);

    Graphics2D g = result.createGraphics();
    g.setComposite(AlphaComposite.SrcOver);
    // The hint has to be set before drawImage, because it decides how source pixels are resampled
    // under the scale transform that follows.
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.scale(scaleX, scaleY);
    g.drawImage(source, 0, 0, null);
    g.dispose();
    source.flush();

    return result;
  }
}
