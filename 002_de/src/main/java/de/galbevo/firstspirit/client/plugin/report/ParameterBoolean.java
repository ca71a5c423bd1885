package de.galbevo.firstspirit.client.plugin.report;

import com.google.common.annotations.GwtCompatible;

/**
 * Interface for a report parameter with adjustable label.
 */
@GwtCompatible
public interface ParameterBoolean extends Parameter<Boolean> {

  /**
   * Text shown next to the boolean control.
   */
  String getLabel();

}
