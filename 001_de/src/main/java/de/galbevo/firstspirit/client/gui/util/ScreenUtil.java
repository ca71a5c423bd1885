package de.galbevo.firstspirit.client.gui.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Screen and image helpers.
 */
public final class ScreenUtil {

  private ScreenUtil() {
  }

  /**
   * @return the bounds of the default screen
   */
  public static Rectangle getDefaultScreenBounds() {
    // Headless, no screen device can be queried, so an empty rectangle is returned.
    if (GraphicsEnvironment.isHeadless()) {
      return new Rectangle();
    }
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
  }

  /**
   * @param alpha the opacity from 0 (transparent) to 1 (opaque)
   * @return a composite drawing over what is there with the given opacity
   */
  public static AlphaComposite makeComposite(final float alpha) {
    return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
  }

  /**
   * @return the image itself if it is a buffered image, else a buffered copy of it (after loading it completely)
   */
  public static BufferedImage toBufferedImage(final Image image) {
    // Returned as is, not copied: drawing on the result changes the caller's image.
    if (image instanceof BufferedImage) {
      return (BufferedImage) image;
    }
    final Image loaded = new ImageIcon(image).getImage();
    // Width or height stay -1 if the image could not be loaded; the minimum of 1 avoids an
    // exception and gives a 1x1 transparent image.
    final BufferedImage result = new BufferedImage(Math.max(1, loaded.getWidth(null)), Math.max(1, loaded.getHeight(null)),
                                                   BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = result.createGraphics();
    g.drawImage(loaded, 0, 0, null);
    g.dispose();
    return result;
  }
}
