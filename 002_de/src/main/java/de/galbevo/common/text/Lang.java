package de.galbevo.common.text;

public interface Lang {

  /**
   * Dieser String wird in einem lang-Resource aneinander gehaengt. Er erleichert die vereinheitlichte
   * Suche. Er sollte nie in einem Wert vorkommen ;-)
   */
  public final static String SOLE = "\u00A7"; // Paragraph-Symbol

  // emphasize fallback resources
  public final static String FALLBACK = "*";
}
