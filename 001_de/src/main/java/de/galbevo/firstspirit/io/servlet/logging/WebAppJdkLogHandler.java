/*
 * Handles java.util.logging output on the root logger, turning SEVERE records into LogRecordImpl
 * entries. It filters them against the configured web-app level and hands the rest to the Log4j
 * appender, which filters again and queues them for publishing.
 */
package de.galbevo.firstspirit.io.servlet.logging;

import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.ReportUtil;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;

import javax.servlet.ServletContext;

class WebAppJdkLogHandler extends Handler implements WebAppLogDispatcher
{
  private final ServletContext _servletContext;
  private final WebAppInfo _webAppInfo;
  private final WebAppLog4JAppender _delegate;

  private final int _logLevel;

  @findbugs.SuppressWarnings("LG_LOST_LOGGER_DUE_TO_WEAK_REFERENCE")
  WebAppJdkLogHandler(RemoteLoggingDispatcher remoteLoggingDispatcher, WebAppLog4JAppender delegate)
  {
    _delegate = delegate;
    final String logLevelProp = remoteLoggingDispatcher.getManager(ServerManager.class).getProperty("WEBAPP_LOG_LEVEL");
    // Threshold comes from the server property WEBAPP_LOG_LEVEL; an unset or unknown value yields
    // 900.
    _logLevel = LogRecordImpl.toJdkLevelInt(logLevelProp);
    _servletContext = remoteLoggingDispatcher.getServletContext();
    _webAppInfo = new WebAppInfo(remoteLoggingDispatcher);

    // Registering in the constructor means the handler receives records from the moment it exists
    // until close removes it.
    LogManager.getLogManager().getLogger("").addHandler(this);

  }


  @Override
  public void dispatch(WebAppLogDispatcher.LogRecord logRecord)
  {
    if (!isLoggable(logRecord)) {
      return;
    }
    _delegate.dispatch(logRecord);
  }

  public boolean isLoggable(LogRecord logRecord)
  {
    // Both the level threshold and ReportUtil.shouldReport must allow the record.
    return logRecord.getJdkLevelInt() >= _logLevel && ReportUtil.shouldReport();
  }

  @Override
  public void publish(java.util.logging.LogRecord record)
  {
    // nur SEVERE-Meldungen werden weitergeleitet
    if ( ! record.getLevel().equals(Level.SEVERE)) {
      return;
    }
    final Level level = record.getLevel();
    final String loggerName = record.getLoggerName();
    final String message = record.getMessage();
    final Throwable throwable = record.getThrown();
    final long millis = record.getMillis();
    // The level string here is SEVERE, which toJdkLevelInt does not list, so these records rate
    // 900 and pass only thresholds of 900 or lower.
    final LogRecord dispatchLogRecord = new LogRecordImpl(loggerName, level.toString(), message, throwable, millis, _webAppInfo);
    dispatch(dispatchLogRecord);
  }

  @Override
  public void flush()
  {
    // do nothing
  }

  @Override
  public void close() throws SecurityException
  {
    LogManager.getLogManager().getLogger("").removeHandler(this);
  }

  @Override
  public String toString()
  {
    return "WebAppJdkLogHandler{" +
        "_servletContext=" + _servletContext +
        ", _webAppInfo=" + _webAppInfo +
        ", _delegate=" + _delegate +
        ", _logLevel=" + _logLevel +
        '}';
  }
}
