package de.galbevo.common.imaging.scaler;

import java.awt.Image;

/**
 * Area average image scaling.
 */
public class AreaAveragingScaler extends AwtImageScaler {
  /**
   * Constructor
   */
  public AreaAveragingScaler() {
    // This only selects the AWT area averaging hint. All scaling logic is in AwtImageScaler.
    super(Image.SCALE_AREA_AVERAGING);
  }
}
