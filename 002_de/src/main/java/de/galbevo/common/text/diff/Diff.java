package de.galbevo.common.text.diff;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.HashCodeBuilder;

/*
 * Diff model to be used with DIFF algorithm.
 */
/**
 * Model for reflecting the kind of operation (insertion, deletion, equal) and the text
 * fragment that is affected by the operation.
 *
 */
public class Diff {

  /**
   * Art des Diffs: Gelöscht, Eingefügt, Unverändert.
   */
  public enum Operation {
    DELETE, INSERT, EQUAL
  }

  private final Operation _operation;
  /**
   * Not final, because setText lets the package rewrite the fragment in place.
   */
  private String _text;

  /**
   * @param operation
   * @param text
   */
  public Diff(final Operation operation, final String text) {
    _operation = operation;
    _text = text;
  }

  /**
   * Kontstruktor (entfernt)
   *
   * @param text
   * @return Konstruktor
   */
  public static Diff deleted(final String text) {
    return new Diff(Operation.DELETE, text);
  }

  /**
   * Konstruktor (eingefügt)
   *
   * @param text
   * @return Konstruktor
   */
  public static Diff inserted(final String text) {
    return new Diff(Operation.INSERT, text);
  }

  /**
   * Konstruktor (unverändert)
   *
   * @param text
   * @return Konstruktor
   */
  public static Diff kept(final String text) {
    return new Diff(Operation.EQUAL, text);
  }

  /**
   * Art des Diffs
   */
  public Operation getOperation() {
    return _operation;
  }

  /**
   * Enthaltener Text
   */
  public String getText() {
    return _text;
  }

  /**
   * Neuer Text
   *
   * @param text
   *          Neuer Text
   */
  @HideJavaDoc
  void setText(@SuppressWarnings("hiding") String text) {
    _text = text;
  }

  /**
   * String-Darstellung
   *
   * @return text
   */
  @HideJavaDoc
  @Override
  public String toString() {
    // Newlines are shown as pilcrows so that toString stays on one line.
    String prettyText = _text.replace('\n', '¶');
    return "Diff(" + _operation + ",\"" + prettyText + "\")";
  }

  /**
   * Gleichheit
   *
   * @param d
   *          Text
   * @return boolean
   */
  @HideJavaDoc
  @Override
  public boolean equals(final Object d) {
    if (this == d) {
      return true;
    }
    if (d instanceof Diff) {
      // The text is compared by content; a null text throws here and in toString.
      return ((Diff) d)._operation == _operation && ((Diff) d)._text.equals(_text);
    }
    return false;
  }

  /**
   * HashCode
   *
   * @return int
   */
  @HideJavaDoc
  @Override
  public int hashCode() {
    return new HashCodeBuilder(49).append(_operation).append(_text).toHashCode();
  }
}
