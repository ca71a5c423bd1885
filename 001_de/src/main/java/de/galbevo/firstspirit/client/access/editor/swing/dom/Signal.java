package de.galbevo.firstspirit.client.access.editor.swing.dom;

import de.galbevo.firstspirit.access.editor.value.Modification;

import java.awt.Color;

public enum Signal
{
  /**
   * Signals a warning, shown in the color of changed nodes.
   */
  WARN(Modification.CHANGED.getColor()),

  /**
   * Signals an error, shown in the color of deleted nodes.
   */
  ERROR(Modification.DELETED.getColor());

  private Signal(Color color)
  {
    _color = color;
  }

  private Color _color;

  public Color getColor()
  {
    return _color;
  }
}
