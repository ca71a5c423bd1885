package de.galbevo.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The dotted name of a class (package segments and class name) as found in a stack trace.
 */
public class ClassPath {

  private final int _line;
  private final int _column;
  private final List<String> _segments = new ArrayList<String>();

  public ClassPath(final int line, final int column) {
    _line = line;
    _column = column;
  }

  /**
   * Segments are kept in the order added, and toString joins them with dots, so "java", "lang",
   * "String" gives "java.lang.String".
   */
  public void add(final String segment) {
    _segments.add(segment);
  }

  public List<String> getSegments() {
    return Collections.unmodifiableList(_segments);
  }

  public int getLine() {
    return _line;
  }

  public int getColumn() {
    return _column;
  }

  @Override
  public String toString() {
    return String.join(".", _segments);
  }
}
