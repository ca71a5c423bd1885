package de.galbevo.firstspirit.common.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * File chooser accessory that shows a thumbnail of the selected image file.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener
{
  private static final long serialVersionUID = 0L;

  private static final int SIZE = 100;
  private static final int GAP = 5;

  private ImageIcon _thumbnail;
  private File _file;

  public ImagePreview(final JFileChooser fileChooser)
  {
    // Width fits a 100 px thumbnail with a 5 px gap on each side.
    setPreferredSize(new Dimension(SIZE + 2 * GAP, 50));
    fileChooser.addPropertyChangeListener(this);
  }

  private void loadImage()
  {
    _thumbnail = null;
    if (_file != null)
    {
      final ImageIcon icon = new ImageIcon(_file.getPath());
      // A width of 0 or less means the file could not be loaded as an image, so no thumbnail is
      // shown.
      if (icon.getIconWidth() > 0)
      {
        // scale down to the preview size, keeping the aspect ratio
        if (icon.getIconWidth() > SIZE || icon.getIconHeight() > SIZE)
        {
          final boolean landscape = icon.getIconWidth() >= icon.getIconHeight();
          // -1 keeps the aspect ratio on the other side. Example: 400×200 becomes 100×50, and
          // 200×400 becomes 50×100.
          _thumbnail = new ImageIcon(icon.getImage().getScaledInstance(landscape ? SIZE : -1, landscape ? -1 : SIZE, Image.SCALE_DEFAULT));
        }
        else
        {
          _thumbnail = icon;
        }
      }
    }
  }

  @Override
  public void propertyChange(final PropertyChangeEvent e)
  {
    final String property = e.getPropertyName();
    boolean update = false;
    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(property))
    {
      _file = null;
      update = true;
    }
    else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(property))
    {
      _file = (File) e.getNewValue();
      update = true;
    }

    if (update)
    {
      // The old thumbnail is dropped at once. While hidden, the new one is loaded on the next
      // paint instead.
      _thumbnail = null;
      if (isShowing())
      {
        loadImage();
        repaint();
      }
    }
  }

  @Override
  protected void paintComponent(final Graphics g)
  {
    if (_thumbnail == null)
    {
      // Loaded lazily. A file that yields no thumbnail is tried again on each paint.
      loadImage();
    }
    if (_thumbnail != null)
    {
      // centered
      final int x = Math.max(GAP, getWidth() / 2 - _thumbnail.getIconWidth() / 2);
      final int y = Math.max(0, getHeight() / 2 - _thumbnail.getIconHeight() / 2);
      _thumbnail.paintIcon(this, g, x, y);
    }
  }
}
