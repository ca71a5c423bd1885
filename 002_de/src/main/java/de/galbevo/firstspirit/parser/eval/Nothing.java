/*
 * Singleton empty value: prints as an empty string, reports itself empty and null, and counts as
 * equal to null or any Nothing.
 */
package de.galbevo.firstspirit.parser.eval;

public class Nothing {
  public static final Nothing INSTANCE = new Nothing();

  private Nothing() {
  }

  @Override
  public String toString() {
    return "";
  }

  public boolean isEmpty() {
    return true;
  }

  /**
   * Always returns true.
   * @return true
   */
  public boolean isNull() {
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    return obj == null || obj instanceof Nothing;
  }

  @Override
  public int hashCode() {
    return 1415;
  }
}
