package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.HashMap;

/**
 * Signals an incomplete configuration of a GOM element; carries the localization error code, the
 * detail and context values the parser hands on to its parsing error.
 */
public class ConfigurationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String _errorCode;
  private String _detail;
  /**
   * Created on the first putContext, so getContext stays null until then.
   */
  private HashMap<String, String> _context;

  public ConfigurationException(final String message, final String errorCode) {
    super(message);
    _errorCode = errorCode;
  }

  public String getErrorCode() {
    return _errorCode;
  }

  public String getDetail() {
    return _detail;
  }

  public void setDetail(final String detail) {
    _detail = detail;
  }

  public void putContext(final String key, final String value) {
    if (_context == null) {
      _context = new HashMap<String, String>();
    }
    // A later value for the same key replaces the earlier one.
    _context.put(key, value);
  }

  /**
   * @return the context values, null if none were put
   */
  public HashMap<String, String> getContext() {
    // The map itself is returned, so changes made by the caller are visible here.
    return _context;
  }
}
