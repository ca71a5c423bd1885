package de.galbevo.firstspirit.client.ui;

import java.awt.Color;

/**
 * A tree node that tells the color it is drawn with.
 */
public interface ColorProviding {

  /**
   * @return the color of this node, or {@code null} for the default
   */
  Color getColor();
}
