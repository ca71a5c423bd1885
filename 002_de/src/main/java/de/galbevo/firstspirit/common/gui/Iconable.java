package de.galbevo.firstspirit.common.gui;

import javax.swing.Icon;

/**
 * An Iconable is able to store an icon.
 *
 *
 */
public interface Iconable {

  /**
   * Returns the icon currently stored in this object. May be {@code null}.
   *
   * @return the icon, if available. Otherwise {@code null}
   */
  Icon getIcon();

  /**
   * Set the icon of this object.
   * <p>If {@code null} is passed, no icon is stored.</p>
   *
   * @param icon the icon to set, may be {@code null}
   */
  void setIcon(final Icon icon);

}
