package de.galbevo.firstspirit.client.plugin.report;

import com.google.common.annotations.GwtCompatible;

/**
 * Interface for a report parameter with placeholder value.
 */
@GwtCompatible
public interface ParameterText extends Parameter<String> {

  /**
   * Hint text shown while the field is empty.
   */
  String getPlaceholder();

}
