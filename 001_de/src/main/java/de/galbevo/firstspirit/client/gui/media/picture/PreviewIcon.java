/*
 * Wraps an image as an icon whose reported size and painted size both follow a scale factor, so a
 * label holding it lays out at the zoomed size. The natural width and height are read once, in the
 * constructor. setScaleFactor only stores the factor; callers revalidate and repaint themselves.
 */
package de.galbevo.firstspirit.client.gui.media.picture;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class PreviewIcon extends ImageIcon {

  private final Image _image;
  private final int _imgWidth;
  private final int _imgHeight;
  private float _scaleFactor = 1.0f;

  public PreviewIcon(final Image image) {
    super(image);
    _image = image;
    _imgWidth = image.getWidth(getImageObserver());
    _imgHeight = image.getHeight(getImageObserver());
  }

  @Override
  public int getIconWidth() {
    if (_scaleFactor != 1.0f) {
      // Example: a 1000-pixel-wide image at factor 0.5 reports 500. The cast truncates any
      // fraction.
      return (int) (_imgWidth * _scaleFactor);
    }
    return _imgWidth;
  }

  @Override
  public int getIconHeight() {
    if (_scaleFactor != 1.0f) {
      return (int) (_imgHeight * _scaleFactor);
    }
    return _imgHeight;
  }

  @Override
  public synchronized void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    g.drawImage(_image, x, y, getIconWidth(), getIconHeight(), getImageObserver());
  }

  public void setScaleFactor(final float scaleFactor) {
    _scaleFactor = scaleFactor;
  }

}
