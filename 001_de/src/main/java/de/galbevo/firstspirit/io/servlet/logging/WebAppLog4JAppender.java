/*
 * Turns each Log4j event on the root logger into a LogRecordImpl, filters it by the configured
 * web-app level and the reporting switch, and queues it on a WebAppLogPublisher created for this
 * web app. It is also the JDK handler's delegate, whose records enter through dispatch. With the
 * feature switch on, every event is also copied to registered LogListeners, apart from the level
 * filter.
 */
package de.galbevo.firstspirit.io.servlet.logging;

import de.galbevo.common.LogLevel;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.logging.LogListenerRegistry;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.ReportUtil;
import de.galbevo.firstspirit.server.logging.FSAppender;

import java.util.Collection;

import javax.servlet.ServletContext;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

class WebAppLog4JAppender extends AppenderSkeleton implements WebAppLogDispatcher
{
  private static final String NAME = "WebAppLog4JAppender";

  private final ServletContext _servletContext;
  private final WebAppLogPublisher _publisher;
  private final WebAppInfo _webAppInfo;
  private final int _logLevel;


  WebAppLog4JAppender(RemoteLoggingDispatcher remoteLoggingDispatcher)
  {

    setName(NAME);
    final String logLevelProp = remoteLoggingDispatcher.getManager(ServerManager.class).getProperty("WEBAPP_LOG_LEVEL");
    // Same threshold source as the JDK handler: WEBAPP_LOG_LEVEL, with unset or unknown names
    // rating 900.
    _logLevel = LogRecordImpl.toJdkLevelInt(logLevelProp);
    _servletContext = remoteLoggingDispatcher.getServletContext();
    _webAppInfo = new WebAppInfo(remoteLoggingDispatcher);
    _publisher = new WebAppLogPublisher(_webAppInfo.getWebAppDisplayName(), remoteLoggingDispatcher);

    // Attached only after all fields are set, so events arriving right after attachment find the
    // publisher ready.
    Logger.getRootLogger().addAppender(this);
  }

  @Override
  public void dispatch(WebAppLogDispatcher.LogRecord logRecord)
  {
    if (!isLoggable(logRecord)) {
      return;
    }
    _publisher.queue(logRecord);
  }

  public boolean isLoggable(LogRecord logRecord)
  {
    return logRecord.getJdkLevelInt() >= _logLevel && ReportUtil.shouldReport();
  }

  @Override
  protected void append(LoggingEvent loggingEvent)
  {
    final Level level = loggingEvent.getLevel();
    final String loggerName = loggingEvent.getLoggerName();
    // String.valueOf turns a null message object into the text "null" instead of failing.
    final String message = String.valueOf(loggingEvent.getMessage());
    final ThrowableInformation throwableInformation = loggingEvent.getThrowableInformation();
    Throwable throwable = null;
    if (throwableInformation != null) {
      throwable = throwableInformation.getThrowable();
    }
    // The timestamp is taken at append time, not read from the event.
    final LogRecord logRecord = new LogRecordImpl(loggerName, level.toString(), message, throwable, System.currentTimeMillis(), _webAppInfo);
    dispatch(logRecord);

    if (TsFeatures.CORE_11175.isEnabled()) {
      final Collection<LogListener> listeners = LogListenerRegistry.getLogListeners();
      if (!listeners.isEmpty()) {
        // Listeners get the rendered message and Log4j's string form of the throwable, not the
        // record built above.
        final String messageString = String.valueOf(loggingEvent.getRenderedMessage());
        final LogLevel logLevel = FSAppender.fromPriority(level.toInt());
        for (final LogListener listener : listeners) {
          listener.addLogText(logLevel, loggingEvent.getLoggerName(), messageString, loggingEvent.getThrowableStrRep());
        }
      }
    }
  }

  @Override
  public boolean requiresLayout()
  {
    return false;
  }

  @Override
  public void close()
  {
    // Detached before the publisher stops, so later events no longer reach it.
    Logger.getRootLogger().removeAppender(this);
    _publisher.stop();
  }

  @Override
  public String toString()
  {
    return "WebAppLog4JAppender{" +
        "_servletContext=" + _servletContext +
        ", _publisher=" + _publisher +
        ", _webAppInfo=" + _webAppInfo +
        ", _logLevel=" + _logLevel +
        '}';
  }
}
