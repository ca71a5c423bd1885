package de.galbevo.firstspirit.client.io;

import java.util.Collection;
import java.util.List;

/**
 * Statistic of the traffic of a server connection: the bytes sent and received (while counting is on) and, in capture mode,
 * the manager calls with their times, which are also handed to the registered {@link TraceListener}s.
 */
public interface IoStatistic {

  /**
   * Told of each manager call made while capture mode is on.
   */
  interface TraceListener {
    void managerCalled(String managerName, String methodName, Object[] args, Object result, long duration);
  }

  /**
   * Gives the statistic of its connection, or {@code null} if the connection keeps none.
   */
  interface IoStatisticProvider {
    IoStatistic getIoStatistic();
  }

  long getSendBytes();

  long getReceivedBytes();

  /**
   * True while at least one setCounting(true) has not yet been matched by a setCounting(false).
   */
  boolean isCounting();

  /**
   * Switches counting on ({@code true}) or off ({@code false}); counting stays on until it is switched off as often as on.
   */
  void setCounting(boolean update);

  void resetIoStatistic();

  void resetCalls();

  long getCalls();

  List<CallStatistic> getCallStatistic();

  boolean isCaptureCallMode();

  /**
   * Capture mode decides whether calls are recorded and passed to the trace listeners; byte
   * counting is switched separately.
   */
  void setCaptureCallMode(boolean value);

  void addTraceListener(TraceListener listener);

  void removeTraceListener(TraceListener listener);

  Collection<TraceListener> getTraceListeners();
}
