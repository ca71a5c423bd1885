/*
 * Lists the CRC computing variants. Each constant carries how many leading lines of the cleaned
 * trace are hashed, a starting line handed to RemovingPackagesCleanup, and a field name that
 * getFieldByName finds by constant name.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

public enum ComputingType {
  /**
   * A line count of Integer.MAX_VALUE lets the whole cleaned trace into the checksum.
   */
  UNTOUCHED(Integer.MAX_VALUE, 0, "crcUntouched"),
  IDENTITY(Integer.MAX_VALUE, 0, "crcIdentity"),
  SIMILARITY(Integer.MAX_VALUE, 0, "crcSimilarity"),
  SIMILARITY_1(1, 1, "crc1"),
  SIMILARITY_2(2, 1, "crc2"),
  SIMILARITY_3(3, 1, "crc3"),
  SIMILARITY_4(4, 1, "crc4"),
  SIMILARITY_5(5, 1, "crc5"),
  SIMILARITY_10(10, 1, "crc10");

  private final int _crcLines;
  private final int _cleanupStartingLine;
  private final String _field;

  ComputingType(int crcLines, int cleanupStartingLine, String field) {
    _crcLines = crcLines;
    _cleanupStartingLine = cleanupStartingLine;
    _field = field;
  }

  public int getCrcLines() {
    return _crcLines;
  }

  public int getCleanupStartingLine() {
    return _cleanupStartingLine;
  }

  /**
   * Compares exactly with the constant name, so "SIMILARITY_3" gives "crc3", while "similarity_3"
   * or null falls back to "crcUntouched".
   */
  public static String getFieldByName(String name) {
    for ( ComputingType crcField : values() ) {
      if ( crcField.name().equals( name ) ) {
        return crcField._field;
      }
    }
    return UNTOUCHED._field;
  }


  @Override
  public String toString() {
    return "ComputingType{" +
        "_crcLines=" + _crcLines +
        ", _cleanupStartingLine=" + _cleanupStartingLine +
        '}';
  }
}
