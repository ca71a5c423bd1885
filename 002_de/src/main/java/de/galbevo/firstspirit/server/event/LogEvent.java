/*
 * Log event that adds message, source and level to an event.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.LogLevel;

public interface LogEvent extends Event {
  String getMessage();

  String getSource();

  LogLevel getLevel();
}
