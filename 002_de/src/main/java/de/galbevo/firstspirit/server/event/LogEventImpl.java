/*
 * Immutable log event of type LOGGING, storing the level, source and message passed to the
 * constructor.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.LogLevel;

/**
 * Default implementation of {@link LogEvent}.
 */
public class LogEventImpl extends EventImpl implements LogEvent {

  private static final long serialVersionUID = 8133661416840234705L;
  private final String _message;
  private final LogLevel _level;
  private final String _source;

  public LogEventImpl(LogLevel level, String source, String message) {
    super(EventType.LOGGING);
    _message = message;
    _source = source;
    _level = level;
  }

  public String getSource() {
    return _source;
  }

  public String getMessage() {
    return _message;
  }

  public LogLevel getLevel() {
    return _level;
  }

  @Override
  public String toString() {
    // The message must be non-null, or length() throws.
    if (_message.length() == 0) {
      return super.toString() + "{}";
    }
    else {
      // The text shows the message minus its last character: for "disk full." the braces hold
      // "disk full".
      return super.toString() + '{' + _message.substring(0, _message.length() - 1) + '}';
    }
  }
}
