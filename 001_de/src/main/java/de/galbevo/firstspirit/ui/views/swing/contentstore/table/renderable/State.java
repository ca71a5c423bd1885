/*
 * Immutable holder for the background colour, icon and description that a state cell shows.
 * Nothing here checks for null.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import java.awt.Color;

import javax.swing.Icon;

public class State {

  private final Color _background;
  private final Icon _icon;
  private final String _description;

  public State(final Color background, final Icon icon, final String description) {
    _background = background;
    _icon = icon;
    _description = description;
  }

  public Color getBackground() {
    return _background;
  }

  public Icon getIcon() {
    return _icon;
  }

  public String getDescription() {
    return _description;
  }
}
