package de.galbevo.firstspirit.ui.gadgets.swing;

/**
 * Defines some different view modes for form gadgets.
 */
public enum SwingFormViewMode {

  /**
   * Default form gadgets embedded in form.
   */
  DEFAULT,

  /**
   * Form gadgets are embedded in a toolbar.
   */
  TOOLBAR
}
