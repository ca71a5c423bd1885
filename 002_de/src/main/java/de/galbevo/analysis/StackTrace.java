package de.galbevo.analysis;

import de.galbevo.tda.FsVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed stack trace: exception, message, elements, skipped and hidden lines, and its cause.
 */
public class StackTrace {

  private final int _line;
  private final int _column;
  private final List<StackTraceElement> _elements = new ArrayList<StackTraceElement>();
  private final List<String> _skippedLines = new ArrayList<String>();
  private String _exception;
  private String _description;
  private StackTrace _cause;
  private int _hiddenLines;
  private FsVersion _fsVersion;
  /**
   * Starts at -1 so that a trace without a licence id can be told apart from one with id 0.
   */
  private long _fsLicenseId = -1L;

  public StackTrace(final int line, final int column) {
    _line = line;
    _column = column;
  }

  public int getLine() {
    return _line;
  }

  public int getColumn() {
    return _column;
  }

  public void add(final StackTraceElement element) {
    _elements.add(element);
  }

  public List<StackTraceElement> getElements() {
    return Collections.unmodifiableList(_elements);
  }

  public void addSkippedLine(final String line) {
    _skippedLines.add(line);
  }

  public List<String> getSkippedLines() {
    return Collections.unmodifiableList(_skippedLines);
  }

  public String getException() {
    return _exception;
  }

  public void setException(final String exception) {
    _exception = exception;
  }

  public String getDescription() {
    return _description;
  }

  public void setDescription(final String description) {
    _description = description;
  }

  public StackTrace getCause() {
    return _cause;
  }

  public void setCause(final StackTrace cause) {
    _cause = cause;
  }

  /** The number of lines left out ("... n more"). */
  public int getHiddenLines() {
    return _hiddenLines;
  }

  public void setHiddenLines(final int hiddenLines) {
    _hiddenLines = hiddenLines;
  }

  public FsVersion getFsVersion() {
    return _fsVersion;
  }

  public void setFsVersion(final FsVersion fsVersion) {
    _fsVersion = fsVersion;
  }

  /** The licence id from the version line, -1 if none was given. */
  public long getFsLicenseId() {
    return _fsLicenseId;
  }

  public void setFsLicenseId(final long fsLicenseId) {
    _fsLicenseId = fsLicenseId;
  }

  @Override
  public String toString() {
    // String.valueOf makes a trace whose exception was never set print "null" instead of throwing.
    final StringBuilder result = new StringBuilder(String.valueOf(_exception));
    if (_description != null) {
      result.append(": ").append(_description);
    }
    for (final StackTraceElement element : _elements) {
      result.append("\n\t").append(element);
    }
    // Only a positive count adds the "... n more" line; zero prints nothing.
    if (_hiddenLines > 0) {
      result.append("\n\t... ").append(_hiddenLines).append(" more");
    }
    // The cause prints through its own toString, giving one "Caused by:" block per level, so
    // setCause must never form a cycle.
    if (_cause != null) {
      result.append("\nCaused by: ").append(_cause);
    }
    return result.toString();
  }
}
