/*
 * Parsing error that can build its message from a resource bundle, using a settable error code as
 * the key, and that carries a map of string context entries. The constructors fill that map with
 * the line and column as strings, and putContext adds further entries.
 * getLocalizedMessage(ResourceBundle) looks up the code and falls back to the plain message when
 * the code or its entry is missing. When the line is positive it then appends a position phrase
 * taken from the bundle.
 */
package de.galbevo.firstspirit.access.template;

import de.galbevo.common.LocalizableError;
import de.galbevo.firstspirit.common.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Extended Version of the ParsingError to allow localized parsing/error messages.
 */
public class LocalizableParsingError extends ParsingError implements LocalizableError {
  private static final long serialVersionUID = 2491955232311479889L;

  private String _errorCode;
  private HashMap<String, Object> _context;


  public LocalizableParsingError(final String aDetail, final int line, final int column) {
    super(aDetail, line, column);
    initContext();
  }

  public LocalizableParsingError(final String aDetail, final int line, final int column, final Throwable cause) {
    super(aDetail, line, column, cause);
    initContext();
  }

  private void initContext() {
    putContext("line", Integer.toString(getLine()));
    putContext("column", Integer.toString(getColumn()));
  }

  public void setErrorCode(final String aErrorCode) {
    this._errorCode = aErrorCode;
  }

  @Override
  public String getErrorCode() {
    return this._errorCode;
  }

  @Override
  public String getLocalizedMessage(final ResourceBundle resourceBundle) {
    // The error code serves as the bundle key; without it, or without a matching entry, the plain
    // message is used. getString, not containsKey: some bundles cannot list their keys.
    String ret = null;
    try {
      ret = getErrorCode() != null ? resourceBundle.getString(getErrorCode()) : null;
    } catch (MissingResourceException e) {
      // no entry for the code
    }
    if (ret == null) {
      ret = getLocalizedMessage();
    }

    if (getLine() > 0) {
      String s = resourceBundle.getString("fs-resource.fs.access.store.templatestore.gom.GomParser_AtLineColumn");
      s = StringUtil.replaceInString(s, "${line}", Integer.toString(getLine()));
      s = StringUtil.replaceInString(s, "${column}", Integer.toString(getColumn()));
      ret = ret + ' ' + s;
    }

    return (ret != null) ? ret : toString();
  }

  public void putContext(final String key, final String value) {
    // The map is created on first use, and because initContext runs in both constructors it is
    // non-null once construction finishes.
    if (_context == null) {
      _context = new HashMap<String, Object>();
    }
    _context.put(key, value);
  }

  @Override
  public Map<String, Object> getContext() {
    return _context;
  }

  @Override
  public boolean isInfoOnly() {
    return false;
  }

}
