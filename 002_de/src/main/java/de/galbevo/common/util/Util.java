/*
 * Caches a debug switch read once from system properties, reads properties inside a privileged
 * action, and attaches a caller stack to the innermost cause of a throwable.
 */
package de.galbevo.common.util;

import de.galbevo.common.base.control.CallerStack;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Util class for debug mode handling and system properties.
 *
 */
public class Util {

  /**
   * The value 9 means the properties have not been read yet.
   */
  private final static int DEBUG_MODE_UNKNOWN = 9;
  private final static int DEBUG_MODE_ON      = 1;
  private final static int DEBUG_MODE_OFF     = 0;

  private volatile static int _debugMode = DEBUG_MODE_UNKNOWN;

  public static boolean isDebugMode() {
    if (_debugMode == DEBUG_MODE_UNKNOWN) {
      for (final String propertyName : new String[]{"debug", "DEBUG", "Debug"}) {
        final String value = getSystemProperty(propertyName);
        // "1", or "yes" or "true" in any case, enables debug mode; other values fall through to
        // the next spelling.
        if (value != null && ("1".equals(value) || "yes".equalsIgnoreCase(value) || Boolean.valueOf(value))) {
          _debugMode = DEBUG_MODE_ON;
          return true;
        }
      }

      // The result stays cached until setDebugMode changes it.
      _debugMode = DEBUG_MODE_OFF;
      return false;
    } else {
      return _debugMode == DEBUG_MODE_ON;
    }
  }

  public static String getSystemProperty(final String name) {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      @Override
      public String run() {
        return System.getProperty(name);
      }
    });
  }

  public static void setDebugMode(boolean value) {
    for (final String propertyName : new String[]{"debug", "DEBUG", "Debug"}) {
      // All three spellings are cleared before "debug" is written as "1" or "0", so a fresh read
      // of the properties would agree with the cached mode.
      System.clearProperty(propertyName);
    }
    _debugMode = value ? DEBUG_MODE_ON : DEBUG_MODE_OFF;
    System.setProperty("debug", Integer.toString(_debugMode));
  }

  /**
   * Initializes caller Stack as cause of the innermost cause of the given throwable
   */
  public static void initCallerStack(Throwable throwable, CallerStack callerStack) {
    Throwable lastCause = throwable;
    // Follows getCause down to the last throwable in the chain that has no cause.
    while (lastCause.getCause() != null) {
      lastCause = lastCause.getCause();
    }

    try {
      // initCause throws IllegalStateException when the cause was already set, even to null by a
      // constructor; the throwable is then left unchanged.
      lastCause.initCause(callerStack);
    } catch (IllegalStateException e) {
      // ignore
    }
  }


}
