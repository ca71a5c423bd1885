package de.galbevo.firstspirit.launcher.utils;

import de.galbevo.firstspirit.launcher.logging.Logging;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;

/**
 * Contains commonly used application images.
 *
 */
public enum Images {

  /**
   * Application logo with dimensions 16 x 16.
   *
   */
  ICON_16x16("fs_logo_16x16.png"),

  /**
   * Application logo with dimensions 32 x 32.
   *
   */
  ICON_32x32("fs_logo_32x32.png"),

  /**
   * Application logo with dimensions 64 x 64.
   *
   */
  ICON_64x64("fs_logo_64x64.png"),

  /**
   * Application logo with dimensions 128 x 128.
   *
   */
  ICON_128x128("fs_logo_128x128.png"),

  /**
   * The loading animation with dimensions 16 x 16.
   *
   */
  UI_LOADING_16x16("de/galbevo/firstspirit/launcher/ui/icons/loading_16x16.gif");


  private BufferedImage _image;
  private Icon _icon;


  Images(@NotNull final String path) {
    try {
      // Resources are looked up from the class loader root, so each path is given relative to the
      // root and carries no leading slash.
      final URL resource = getClass().getClassLoader().getResource(path);
      if (resource == null) {
        Logging.warn("Icon '" + path + "' not found!", Images.class);
        return;
      }
      _image = ImageIO.read(resource);
      _icon = new ImageIcon(resource);
    } catch (Exception e) {
      Logging.warn("Failed to load icon '" + path + "'!", e, Images.class);
    }
  }


  /**
   * @return the icon as a {@link BufferedImage}.
   */
  @NotNull
  public BufferedImage getImage() {
    return _image;
  }

  /**
   * @return the icon as an {@link Icon}.
   */
  @NotNull
  public Icon getIcon() {
    return _icon;
  }

}
