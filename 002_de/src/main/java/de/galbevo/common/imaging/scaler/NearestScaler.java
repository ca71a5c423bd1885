package de.galbevo.common.imaging.scaler;

import java.awt.Image;

/**
 * Nearest neighbour image scaling.
 */
public class NearestScaler extends AwtImageScaler {
  /**
   * Constructor
   */
  public NearestScaler() {
    // SCALE_FAST is passed to AWT as the nearest neighbour hint.
    super(Image.SCALE_FAST);
  }
}
