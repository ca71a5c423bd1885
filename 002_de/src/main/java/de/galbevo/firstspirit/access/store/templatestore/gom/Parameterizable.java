package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.Map;

/**
 * Indicates this form field optionally supports parameters.
 */
public interface Parameterizable {

  /**
   * Set additional parameters for the GOM element.
   *
   * @param value a map with additional parameters needed for some form elements, containing a key-value set.
   */
  void setParameters(Map<String, String> value);

}
