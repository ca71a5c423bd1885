package de.galbevo.firstspirit.store.localization;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.logging.LogListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base context of a localization which counts errors and warnings and forwards log messages
 * either to a {@link LogListener} or to the logging system.
 */
abstract class LocalizationBaseContext implements BaseContext {

  /**
   *  The logger.
   */
  private static final Class<?> LOGGER = LocalizationContextImpl.class;

  /**
   * The delegate context.
   */
  private final BaseContext _delegate;

  /**
   * The {@link de.galbevo.firstspirit.agency.SpecialistsBroker}.
   */
  private final SpecialistsBroker _broker;

  /**
   * Listener to receive log messages.
   */
  private final LogListener _logListener;

  /**
   * The error counter.
   */
  private final AtomicInteger _errorCounter = new AtomicInteger(0);

  /**
   * The warning counter.
   */
  private final AtomicInteger _warningCounter = new AtomicInteger(0);

  /**
   * Constructor.
   *
   * @param delegate delegate to take the specialists broker from
   * @param logListener listener to receive the log messages
   */
  public LocalizationBaseContext(BaseContext delegate, LogListener logListener) {
    // The delegate doubles as the broker, so both environment checks and specialist requests go
    // through it.
    _delegate = delegate;
    _broker = delegate;
    _logListener = logListener;
  }

  /**
   * Constructor.
   *
   * @param broker the specialists broker to request specialists from
   * @param logListener listener to receive the log messages
   */
  public LocalizationBaseContext(SpecialistsBroker broker, LogListener logListener) {
    // Without a delegate, is always answers false for every environment.
    _delegate = null;
    _broker = broker;
    _logListener = logListener;
  }

  /**
   * Returns the specialists broker.
   *
   * @return specialists broker
   */
  protected SpecialistsBroker getBroker() {
    return _broker;
  }

  @Override
  public boolean is(final Env pEnv) {
    // Short-circuits so a broker-only context never reports running in any environment.
    return _delegate != null && _delegate.is(pEnv);
  }

  @Override
  public void logDebug(final String pMessage) {
    if (_logListener == null) {
      Logging.logDebug(pMessage, LOGGER);
    } else {
      // With a listener, the logging system's debug level still gates the message, so listener
      // output follows the same threshold.
      if (Logging.isDebugEnabled(LOGGER)) {
        _logListener.addLogText(LogLevel.DEBUG, null, pMessage, Objects.EMPTY_STRING_ARRAY);
      }
    }
  }

  @Override
  public void logError(final String pMessage) {
    // Errors are counted before the output branch, so the count includes messages a listener
    // receives and ones logged directly.
    _errorCounter.incrementAndGet();
    if (_logListener == null) {
      Logging.logError(pMessage, LOGGER);
    } else {
      _logListener.addLogText(LogLevel.ERROR, null, pMessage, Objects.EMPTY_STRING_ARRAY);
    }
  }

  @Override
  public void logError(final String pMessage, final Throwable pThrowable) {
    _errorCounter.incrementAndGet();
    if (_logListener == null) {
      Logging.logError(pMessage, pThrowable, LOGGER);
    } else {
      final StringWriter stringWriter = new StringWriter();
      // The throwable must not be null on the listener path; with autoflush on, the whole trace
      // ends up in the writer.
      pThrowable.printStackTrace(new PrintWriter(stringWriter, true));
      // Each trace line becomes one listener detail entry, e.g. a three-line trace gives three
      // strings.
      final List<String> stackTrace = StringUtil.explode(stringWriter.toString(), "\n");

      _logListener.addLogText(LogLevel.ERROR, null, pMessage, stackTrace.toArray(new String[stackTrace.size()]));
    }
  }

  @Override
  public void logInfo(final String pMessage) {
    if (_logListener == null) {
      Logging.logInfo(pMessage, LOGGER);
    } else {
      if (Logging.isInfoEnabled(LOGGER)) {
        _logListener.addLogText(LogLevel.INFO, null, pMessage, Objects.EMPTY_STRING_ARRAY);
      }
    }
  }

  @Override
  public void logWarning(final String pMessage) {
    // Warnings are counted even when the warn level would suppress the listener message.
    _warningCounter.incrementAndGet();
    if (_logListener == null) {
      Logging.logWarning(pMessage, LOGGER);
    } else {
      if (Logging.isWarnEnabled(LOGGER)) {
        _logListener.addLogText(LogLevel.WARN, null, pMessage, Objects.EMPTY_STRING_ARRAY);
      }
    }
  }

  @Override
  public <S> S requestSpecialist(final SpecialistType<S> pType) {
    // Specialists come from the broker, which is the delegate when the first constructor was used.
    return _broker.requestSpecialist(pType);
  }

  @Override
  public <S> S requireSpecialist(final SpecialistType<S> pType) throws IllegalStateException {
    return _broker.requireSpecialist(pType);
  }

  /**
   * Returns the error count which occurred during localization.
   *
   * @return the error count
   */
  public int getErrorCount() {
    return _errorCounter.get();
  }

  /**
   * Returns the warning count which occurred during localization.
   *
   * @return the warning count
   */
  public int getWarningCount() {
    return _warningCounter.get();
  }

}
