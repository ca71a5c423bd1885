package de.galbevo.analysis;

/**
 * One "at ..." line of a parsed stack trace.
 */
public class StackTraceElement {

  private final int _line;
  private final int _column;
  private final ClassPath _classPath;
  private final String _methodName;
  private final String _fileName;
  private final int _lineNumber;

  /**
   * @param lineNumber the source line, -1 if unknown, -2 for a native method
   */
  public StackTraceElement(final int line, final int column, final ClassPath classPath, final String methodName, final String fileName, final Integer lineNumber) {
    _line = line;
    _column = column;
    _classPath = classPath;
    _methodName = methodName;
    _fileName = fileName;
    // A null line number is stored as -1, the same as an unknown one.
    _lineNumber = lineNumber != null ? lineNumber.intValue() : -1;
  }

  public int getLine() {
    return _line;
  }

  public int getColumn() {
    return _column;
  }

  public ClassPath getClassPath() {
    return _classPath;
  }

  public String getMethodName() {
    return _methodName;
  }

  public String getFileName() {
    return _fileName;
  }

  public int getLineNumber() {
    return _lineNumber;
  }

  @Override
  public String toString() {
    // -2 wins over the file name, so a native frame prints "Native Method". A missing file prints
    // "Unknown Source" whatever the line number. Any other negative line number prints the file
    // name alone.
    final String source = _lineNumber == -2 ? "Native Method"
        : _fileName == null ? "Unknown Source" : _lineNumber >= 0 ? _fileName + ':' + _lineNumber : _fileName;
    return "at " + _classPath + '.' + _methodName + '(' + source + ')';
  }
}
