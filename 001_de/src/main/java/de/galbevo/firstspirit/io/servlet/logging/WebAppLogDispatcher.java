/*
 * Contract shared by the JDK handler and Log4j appender: isLoggable filters, dispatch passes on,
 * and LogRecord carries one entry.
 */
package de.galbevo.firstspirit.io.servlet.logging;

public interface WebAppLogDispatcher
{
  void dispatch(LogRecord logRecord);

  boolean isLoggable(WebAppLogDispatcher.LogRecord logRecord);

  interface LogRecord
  {
    String getLoggerName();

    String getLevel();

    int getJdkLevelInt();

    String getMessage();

    Throwable getThrowable();

    long getMillis();

    WebAppInfo getWebAppInfo();
  }
}
