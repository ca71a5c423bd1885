package de.galbevo.firstspirit.access.store;

import java.io.Serializable;

/**
 * Common interface for frozen system properties for existing or deleted elements in a {@link Store}.
 *
 * @noimplement
 */
public interface BasicInfo extends Serializable {

  /**
   * Name of the referenced element.
   *
   * @return element name
   */
  public String getName();

  /**
   * Check if the referenced element exists.
   *
   * @return {@code true} if the element at the last time the info was retrieved was not deleted
   */
  public boolean isEntity();

}
