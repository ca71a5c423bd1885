package de.galbevo.firstspirit.client.gui.media.picture;

import java.util.EventListener;

/**
 * Listener interface for scaling functionality.
 */
public interface ScaleListener extends EventListener {
  /**
   * Called when the scale factor was changed.
   * @param factor the new scale factor.
   */
  void onScaleFactorChanged(final float factor);
}
