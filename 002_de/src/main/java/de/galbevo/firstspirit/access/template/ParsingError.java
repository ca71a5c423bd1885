/*
 * Unchecked parsing error that records a line, a column and a detail text, and builds its message
 * from them. The position suffix is added only for positive lines, and setMessage can later
 * replace the whole message.
 */
package de.galbevo.firstspirit.access.template;

import de.galbevo.common.HideJavaDoc;

import java.util.regex.Pattern;

/**
 * Gets thrown when there are any parsing errors in a script, template, template expression etc.
 */
public class ParsingError extends RuntimeException {
  private static final long serialVersionUID = 2553327319576540615L;


  private final int _line;
  private final int _col;

  private final String _failure;

  private String _message;

  private String _pattern;

  public ParsingError(final String aDetail, final int line, final int column) {
    super();
    _line = line;
    _col = column;
    _failure = aDetail;

    if (_line > 0) {
      this._message = aDetail + " (at line " + this._line + ", column " + this._col + ')';
    } else {
      this._message = aDetail;
    }

  }

  public ParsingError(final String detail, final int line, final int column, final Throwable cause) {
    this(detail, line, column);
    initCause(cause);
  }

  @HideJavaDoc
  public void setPattern(String s) {
    this._pattern = s;
  }

  @HideJavaDoc
  public void setDetail(String s) {
    // Stores the detail as a literal regex through Pattern.quote, in the same field that
    // setPattern writes.
    this._pattern = Pattern.quote(s);
  }

  @HideJavaDoc
  public String getPattern() {
    return _pattern;
  }

  public String getFailure() {
    return _failure;
  }

  public void setMessage(String message) {
    this._message = message;
  }

  @Override
  public String getMessage() {
    return this._message;
  }

  public final int getLine() {
    return _line;
  }

  public final int getColumn() {
    return _col;
  }
}
