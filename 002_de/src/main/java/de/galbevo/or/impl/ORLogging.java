/*
 * Gives subclasses logging helpers that pass each call to the static Logging methods together with
 * getClass(), so messages are filed under the runtime subclass rather than under ORLogging. All
 * helpers are final, so every subclass logs the same way.
 */
package de.galbevo.or.impl;

import de.galbevo.common.base.Logging;

/**
 * Abstract super class with convenience logging methods.
 */
public abstract class ORLogging {
  /**
   * The is*Enabled checks let callers skip building a message string when the level is off, as
   * PersistentContext.objectChanged does before tracing.
   */
  public final boolean isTraceEnabled() {
    return Logging.isTraceEnabled(getClass());
  }

  public final boolean isDebugEnabled() {
    return Logging.isDebugEnabled(getClass());
  }

  public final boolean isInfoEnabled() {
    return Logging.isInfoEnabled(getClass());
  }

  public final void trace(String message) {
    Logging.logTrace(message, getClass());
  }

  public final void trace(String message, Throwable t) {
    Logging.logTrace(message, t, getClass());
  }

  public final void debug(String message) {
    Logging.logDebug(message, getClass());
  }

  public final void info(String message) {
    Logging.logInfo(message, getClass());
  }

  public final void warning(String message) {
    Logging.logWarning(message, getClass());
  }

  public final void warning(String message, Throwable throwable) {
    Logging.logWarning(message, throwable, getClass());
  }

  public final void error(String message) {
    Logging.logError(message, getClass());
  }

  public final void error(String message, Throwable throwable) {
    Logging.logError(message, throwable, getClass());
  }

  public final void fatal(String message, Throwable throwable) {
    Logging.logFatal(message, throwable, getClass());
  }
}
