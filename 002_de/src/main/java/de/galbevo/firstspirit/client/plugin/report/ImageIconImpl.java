/*
 * Wraps a Swing Icon as an Image; get() returns exactly the Icon given to the constructor,
 * including null.
 */
package de.galbevo.firstspirit.client.plugin.report;

import javax.swing.Icon;

/**
 * A single image.
 */
public class ImageIconImpl implements Image<Icon> {

  private final Icon _icon;

  public ImageIconImpl(Icon icon) {
    _icon = icon;
  }

  @Override
  public Icon get() {
    return _icon;
  }

}
