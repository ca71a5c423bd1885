package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.firstspirit.report.ExceptionCollector;

import java.util.List;

/**
 *
 * The exception collector of the client.<br>
 * This Interface is relevant for the {@link ExceptionCollectorCounter} within the status bar.
 *
 */
public interface ClientExceptionCollector  extends ExceptionCollector
{
  /**
   * Notifies the applied listeners about a situation according to the {@link LogEntry}.
   *
   * @param exceptionId {@link String} , the messages key within a properties file.
   * @param logLevel {@link LogEntry.LogLevel} of the notification.
   * @param status boolean status flag.
   *
   */
  void notify(String exceptionId, LogEntry.LogLevel logLevel, boolean status);

  /**
   *
   * @return the entire history of occurred exceptions by current user (client).
   */
  ClientExceptionHistory getHistory();

  /**
   *
   * @return a list of all occurred exceptions by the current user (client).
   */
  List<LogEntry> getEntries();
}
