/*
 * Difference flags for DOM nodes, each carrying a display color; NONE carries no color, so
 * getColor returns null for it.
 */
package de.galbevo.firstspirit.access.editor.value;

import java.awt.Color;

/**
 * Flags indicating specific differences to another <i>DomNode</i>.
 *
 * @exclude
 */
public enum Modification {
  NONE(null),
  INSERTED(new Color(12316617)),
  DELETED(new Color(16763071)),
  CHANGED(new Color(16706991));

  private Color _color;

  Modification(final Color color) {
    _color = color;
  }

  public Color getColor() {
    return _color;
  }
}
