/*
 * A fixed-size Swing component that paints one element's thumbnail, with a store-colored
 * background when it is selected. The image comes from GuiUtil, and a generic unknown-thumbnail
 * icon is used when none is available. The image is scaled down to fit the thumbnail box, keeping
 * its aspect ratio, and is centered inside the insets.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

public class ThumbNailImageComponent extends JComponent
{
  private static final int THUMBNAIL_WIDTH = 85;
  private static final int THUMBNAIL_HEIGHT = 47;

  public final static int HORIZONTAL_INSETS = 6;
  public final static int VERTICAL_INSETS = 8;
  /**
   * Works out to 47 + 2·6 + 1 = 60 pixels. WIDTH below works out to 85 + 2·8 + 1 = 102.
   */
  public final static int HEIGHT = THUMBNAIL_HEIGHT + 2 * HORIZONTAL_INSETS + 1;
  public final static int WIDTH = THUMBNAIL_WIDTH + 2 * VERTICAL_INSETS + 1;

  private GuiHost _host;
  private IDProvider _element;
  private boolean _selected;

  public ThumbNailImageComponent(final GuiHost host, final IDProvider element)
  {
    _host = host;
    _element = element;
  }

  public void setSelected(final boolean selected)
  {
    _selected = selected;
  }

  /**
   * Always reports the fixed HEIGHT, whatever size the layout assigns.
   */
  @Override
  public int getHeight()
  {
    return HEIGHT;
  }

  @Override
  public Dimension getPreferredSize()
  {
    return new Dimension(WIDTH, HEIGHT);
  }

  @Override
  protected void paintComponent(final Graphics g)
  {
    if (_selected)
    {
      g.setColor(GUIResources.getColor(_element.getStore().getType(), "basic"));
      g.fillRect(0, 0, getWidth(), getHeight());
    }

    final Image image = loadImage();
    if (image != null)
    {
      int imgWidth = image.getWidth(null);
      int imgHeight = image.getHeight(null);
      // Worked example: a 170×47 image gives factor min(0.5, 1.0) = 0.5 and is drawn at 85×23. It
      // is placed at x = 8 + 0 and y = 6 + (47 − 23)/2 = 18. Images that already fit keep their
      // native size and are only centered.
      final float factor = Math.min(((float) THUMBNAIL_WIDTH) / imgWidth, ((float) THUMBNAIL_HEIGHT) / imgHeight);

      if (factor < 1f)
      {
        imgWidth = (int) (factor * imgWidth);
        imgHeight = (int) (factor * imgHeight);
      }

      g.drawImage(image, VERTICAL_INSETS + (THUMBNAIL_WIDTH - imgWidth) / 2, HORIZONTAL_INSETS + (THUMBNAIL_HEIGHT - imgHeight) / 2, imgWidth, imgHeight, null);
    }
  }

  private Image loadImage()
  {
    final Image image = GuiUtil.getImage(_host, _element, _host.getGuiLanguage());
    return image == null ? IconLibrary.thumbnailUNKNOWN.getImage() : image;
  }
}
