package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.Map;

/**
 * Only for FS3 default values; avoid relying on it in new code.
 */
@Deprecated
public interface FS3DefaultProvider extends GomFormElement {

  /**
   * Returns the FS3 default values.
   *
   * @return the defaults
   */
  Map<String, ?> getDefaultsFS3();
}
