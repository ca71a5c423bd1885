package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.text.diff.Diff;

import java.util.List;

/**
 * internal
 * Container zur Aufnahme eines eigens berechneten Ersatzes fuer differenzen innerhalb einer DiffList
 * Dies ist noetig, da bestimmte Differenzen wie zum Beispiel bei PreviewValues fuer den Endanwender nicht Stringbasiert erkennbar sind.
 * Fuer user-friendly zwecke kann also diese Hilfsklasse herhalten.
 */
public class DiffContrast {

  /**
   * Holds the diff list together with the value it was computed against.
   */
  private final List<Diff> _diffs;
  private final Object _reference;

  public DiffContrast(final List<Diff> diffs, final Object reference) {
    _diffs = diffs;
    _reference = reference;
  }

  public List<Diff> getDiffs() {
    return _diffs;
  }

  public Object getReference() {
    return _reference;
  }
}
