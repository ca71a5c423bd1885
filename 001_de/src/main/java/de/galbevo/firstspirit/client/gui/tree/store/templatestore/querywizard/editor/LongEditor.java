/*
 * Edits a Long by reusing IntEditor's text field, integer-only format and read-once behavior,
 * changing only the type passed to the base class and how parsed numbers are converted.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

/**
 * Editor for 'java.lang.Long'.
 */
public class LongEditor
  extends IntEditor
{
  //---------------------------------------------------------------------------
  // constants
  // -------------------------------------------------------------------------
  private static final Class TYPE = Long.class;

  // -------------------------------------------------------------------------
  // constructors
  // -------------------------------------------------------------------------
  public LongEditor() {
    // Both constructors pass false for simple mode.
    super(false, TYPE, true);
  }

  public LongEditor(boolean useOperators) {
    super(false, TYPE, useOperators);
  }

  // -------------------------------------------------------------------------
  // methods
  // -------------------------------------------------------------------------
  Number convert(Number number) {
    // parse already returns a Long for whole numbers in range, so no narrowing happens:
    // "3000000000" stays 3000000000.
    if (number instanceof Long) {
      return number;
    }

    return number.longValue();
  }
}
