package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * This interface marks a {@link TemplateStoreElement} which is able to provide
 * a understandable description.
 *
 *
 */
public interface ViewScriptProvider extends IDProvider
{
  /**
   * True if view script should be always evaluated e.g. within template chooser.
   *
   * @return true / false
   */
  boolean isAlwaysActive();

  /**
   * Sets if view script should be always evaluated e.g. within template chooser.
   *
   * @param alwaysActive
   *          true / false
   */
  void setAlwaysActive(boolean alwaysActive);

  /**
   * Dynamically creates a description that can be used to better recognize this
   * element within the user interface.
   *
   * @return the dynamic description or null if no description exists
   */
  String getViewScript();

  /**
   * Returns the executable representation of the view script of this element.
   *
   * @return the view script as an executable or null if no view script exists.
   */
  Executable getViewScriptExecutable();

  /**
   * Sets the new view script for this component.
   *
   * @param viewScript
   *          The view script (null is allowed).
   */
  void setViewScript(String viewScript);
}
