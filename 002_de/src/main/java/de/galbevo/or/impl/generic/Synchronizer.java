package de.galbevo.or.impl.generic;

/**
 * Synchronizer der generischen Implementierung.
 */
public interface Synchronizer {

  /**
   * Liefert Objekt zum Validieren von Identifier (z.B. Tabellen- oder Spaltennamen).
   * @return Objekt zum Validieren von Identifier (z.B. Tabellen- oder Spaltennamen)
   */
  IdentifierValidator getIdentifierValidator();
}
