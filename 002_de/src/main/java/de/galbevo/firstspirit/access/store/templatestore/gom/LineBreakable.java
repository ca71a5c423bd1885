package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Form entries that may be followed by a line break.
 * This interface provides a unified getter for that setting.
 */
public interface LineBreakable {

  /**
   * @return Whether to place the following FormElement at the start of the following line.
   */
  boolean breaks();

}
