/*
 * Pairs a contrast object with its Modification as one immutable entry of a difference result;
 * both are set in the constructor and only read afterwards.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.value.Modification;

/**
 * Container zur Aufnahme von einer Differenz innerhalb einer DiffList
 */
public final class Difference {
  private final Object _contrast;
  private final Modification _modification;

  public Difference(final Object contrast, final Modification modification) {
    _modification = modification;
    _contrast = contrast;
  }

  public Object getContrast() {
    return _contrast;
  }

  public Modification getModification() {
    return _modification;
  }
}
