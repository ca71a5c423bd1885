/*
 * Describes server work: a Callable producing the result, with name, progress, running state,
 * start and finish times and cleanup.
 */
package de.galbevo.firstspirit.server.action;

import de.galbevo.firstspirit.access.ActionProgress;

import java.util.concurrent.Callable;

public interface ServerAction<T extends ActionProgress, R> {
  String getActionName();
  Callable<R> getCallable();
  T getProgress();
  boolean isRunning();
  long getStartTime();
  long getFinishedTime();
  void cleanUp();
}
