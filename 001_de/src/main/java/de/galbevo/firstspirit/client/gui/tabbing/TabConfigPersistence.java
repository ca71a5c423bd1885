package de.galbevo.firstspirit.client.gui.tabbing;

import java.util.Map;

/**
 * An instance of this class represents the persistent data of a given tab configuration.
 *
 */
public interface TabConfigPersistence {


  /**
   * Fills the given string builder with information to be persisted.
   *
   * @param s the string builder to build the string into
   */
  @Deprecated
  void write(StringBuilder s);

  /**
   * Returns the type of this configuration.
   *
   * @return tab configuration type
   */
  String getType();

  /**
   * Marks the tab that was created using this configuration as selected or unselected.
   *
   * @param selected true if the tab was selected, false otherwise
   */
  void setSelected(boolean selected);

  /**
   * Tells whether the tab that was created using this configuration has been selected.
   *
   * @return true if tab creation was based on a selected tab
   */
  boolean isSelected();

  /**
   * Sets persistent properties.
   *
   * @param properties properties to be persisted
   */
  void setProperties(Map<Object, Object> properties);

  /**
   * Returns properties to be persisted.
   *
   * @return properties
   */
  Map<Object, Object> getProperties();

}
