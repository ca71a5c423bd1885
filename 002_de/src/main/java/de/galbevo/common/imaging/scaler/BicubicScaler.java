/*
 * Scales by drawing the source onto a target of the scaled size through a Graphics2D that is
 * transformed by the scale factors and uses bicubic interpolation.
 */
package de.galbevo.common.imaging.scaler;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Bicubic image scaling.
 */
public class BicubicScaler extends AbstractScaler {
  @Override
  public BufferedImage scale(BufferedImage source, float scaleX, float scaleY) {
    BufferedImage result = createTargetImage(source, scaleX, scaleY);

    Graphics2D g = result.createGraphics();
    g.setComposite(AlphaComposite.SrcOver);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    // The transform maps source coordinates to target ones, so a 100-pixel-wide source drawn at
    // 0,0 with scaleX 0.5 covers 50 target pixels.
    g.scale(scaleX, scaleY);
    g.drawImage(source, 0, 0, null);
    g.dispose();
    source.flush();

    return result;
  }
}
