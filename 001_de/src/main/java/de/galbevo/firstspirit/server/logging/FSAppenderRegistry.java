/*
 * Passes each FSAppender to one static host on its first log event; without a host set, nothing
 * happens.
 */
package de.galbevo.firstspirit.server.logging;

/**
 * Host delegate for the FSAppender instance.
 */
public class FSAppenderRegistry {
  private static FSAppenderHost _host;

  static void register(FSAppender appender) {
    if (_host != null) {
      _host.register(appender);
    }
  }

  public static void setHost(FSAppenderHost host) {
    _host = host;
  }
}
