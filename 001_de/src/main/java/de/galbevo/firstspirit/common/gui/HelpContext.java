package de.galbevo.firstspirit.common.gui;

/**
 * This interface should be implemented by all classes which have additional
 * help context specific information. This information is used by the context
 * sensitive help, see {@link HelpAction}.
 */
public interface HelpContext {

  /**
   * Returns the help context of this component or null if no help context is
   * available.
   *
   * @return the help context
   */
  public String getContext();
}
