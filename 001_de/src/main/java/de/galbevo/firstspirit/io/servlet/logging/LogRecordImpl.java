/*
 * Immutable value holder for one web-app log entry, created by the JDK handler and the Log4j
 * appender and passed through their dispatch methods. It also converts level names to numeric
 * levels used for threshold checks.
 */
package de.galbevo.firstspirit.io.servlet.logging;

class LogRecordImpl implements WebAppLogDispatcher.LogRecord
{
  private final String _loggerName;
  private final String _level;
  private final String _message;
  private final Throwable _throwable;
  private final long _millis;
  private final WebAppInfo _webAppInfo;

  LogRecordImpl(String loggerName,
                String level,
                String message,
                Throwable throwable,
                long millis, WebAppInfo webAppInfo)
  {
    _loggerName = loggerName;
    _level = level;
    _message = message;
    _throwable = throwable;
    _millis = millis;
    _webAppInfo = webAppInfo;
  }

  public String getLoggerName()
  {
    return _loggerName;
  }

  public String getLevel()
  {
    return _level;
  }

  public String getMessage()
  {
    return _message;
  }

  public Throwable getThrowable()
  {
    return _throwable;
  }

  public long getMillis()
  {
    return _millis;
  }

  public WebAppInfo getWebAppInfo()
  {
    return _webAppInfo;
  }


  public int getJdkLevelInt()
  {
    return toJdkLevelInt(_level);
  }

  /**
   * Matches case-insensitively: TRACE gives 300, DEBUG 500, INFO 800 and ERROR 1000, the
   * java.util.logging values of FINEST, FINE, INFO and SEVERE. Anything else, including WARN,
   * FATAL, SEVERE and null, gives 900.
   */
  public static int toJdkLevelInt(final String level)
  {
    if ("TRACE".equalsIgnoreCase(level)) {
      return 300;
    }
    if ("DEBUG".equalsIgnoreCase(level)) {
      return 500;
    }
    if ("INFO".equalsIgnoreCase(level)) {
      return 800;
    }
    if ("ERROR".equalsIgnoreCase(level)) {
      return 1000;
    }
    // WARN and default
    return 900;
  }

  @Override
  public String toString()
  {
    return "LogRecordImpl{" +
        "_loggerName='" + _loggerName + '\'' +
        ", _level='" + _level + '\'' +
        ", _message='" + _message + '\'' +
        ", _throwable=" + _throwable +
        ", _millis=" + _millis +
        ", _webAppInfo=" + _webAppInfo +
        '}';
  }
}
