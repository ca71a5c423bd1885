package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect type for scaling functionality of the picture preview widget.
 */
public interface Scalable {
  /**
   * Key used to register and look up the Scalable aspect of a picture application.
   */
  AspectType<Scalable> TYPE = new AspectType<Scalable>() {
  };

  /**
   * @return the current scale factor
   */
  float getScaleFactor();

  /**
   * Sets the current scale factor.
   * @param scaleFactor the scale factor to set
   */
  void setScaleFactor(final float scaleFactor);

  /**
   * @return the value of the auto fit state
   */
  boolean isAutoFitEnabled();

  /**
   * Sets the enabled state of the auto fit feature.
   * @param enabled true if the auto fit should be enabled
   */
  void setAutoFitEnabled(final boolean enabled);

  /**
   * Listeners are told when the scale factor changes automatically through auto fit.
   */
  void addScaleListener(final ScaleListener scaleListener);

  void removeScaleListener(final ScaleListener scaleListener);
}
