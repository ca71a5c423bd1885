/*
 * Turns a missing message key into a debug log entry for the reporting class. When
 * LogSupport.findOrigin locates a call site outside the ignored classes, that frame is appended to
 * the entry.
 */
package de.galbevo.common.locale;

import de.galbevo.common.base.LogSupport;
import de.galbevo.common.base.Logging;

import java.util.List;

/**
 * A {@link MissingLocalizationHandler} that logs missing localizations using {@link Logging#logDebug(String, Class)}.
 */
public class LoggingMissingLocalizationHandler implements MissingLocalizationHandler
{

  private final Class<?> _reportingClass;
  private final List<String> _classesToIgnore;

  public LoggingMissingLocalizationHandler(final Class<?> reportingClass, final List<String> classesToIgnore) {
    _reportingClass = reportingClass;
    _classesToIgnore = classesToIgnore;
  }

  @Override
  public void report(final String key) {
    // Testing the debug level first avoids building the message and scanning the stack when
    // nothing would be logged.
    if (Logging.isDebugEnabled(_reportingClass)) {
      String message = MISSING_RESOURCE_KEY_IDENTIFIER + key;
      final StackTraceElement origin = LogSupport.findOrigin(_reportingClass, _classesToIgnore);
      // With no origin, only the prefixed key is logged.
      if (origin != null) {
        message = message + "\n\tat " + origin;
      }
      Logging.logDebug(message, _reportingClass);
    }
  }

}
