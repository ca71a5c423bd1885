package de.galbevo.firstspirit.ui.common.swing.snippet;

/**
 * Provides different feedback states for drag&drop operations.
 */
public enum DropIndicator {
  /**
   * indicates inserting a specific object before the target object
   */
  BEFORE,

  /**
   * indicates replacing the target object with another object
   */
  REPLACE,

  /**
   * indicates adding an object
   */
  AFTER,

  /**
   * indicates a non dropable state
   */
  NONE
}
