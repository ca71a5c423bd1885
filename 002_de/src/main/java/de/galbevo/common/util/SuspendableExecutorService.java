package de.galbevo.common.util;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Pausable view of an executor service; pausing reaches the wrapped service if that is pausable.
 */
public class SuspendableExecutorService extends AbstractExecutorService implements PausableExecutorService {

  private final ExecutorService _executorService;

  public SuspendableExecutorService(final ExecutorService executorService) {
    _executorService = executorService;
  }

  public ExecutorService getExecutorService() {
    return _executorService;
  }

  @Override
  public void execute(final Runnable command) {
    // The submit and invoke methods of AbstractExecutorService end up here, so every task runs on
    // the wrapped service.
    _executorService.execute(command);
  }

  @Override
  public void shutdown() {
    _executorService.shutdown();
  }

  @Override
  public List<Runnable> shutdownNow() {
    return _executorService.shutdownNow();
  }

  @Override
  public boolean isShutdown() {
    return _executorService.isShutdown();
  }

  @Override
  public boolean isTerminated() {
    return _executorService.isTerminated();
  }

  @Override
  public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
    return _executorService.awaitTermination(timeout, unit);
  }

  @Override
  public void pause() {
    // On a service that is not pausable, pause and unpause do nothing and tasks keep starting.
    if (_executorService instanceof PausableExecutorService) {
      ((PausableExecutorService) _executorService).pause();
    }
  }

  @Override
  public void unpause() {
    if (_executorService instanceof PausableExecutorService) {
      ((PausableExecutorService) _executorService).unpause();
    }
  }

  @Override
  public String dumpState() {
    // Otherwise the toString of the wrapped service is shown.
    return _executorService instanceof PausableExecutorService
        ? ((PausableExecutorService) _executorService).dumpState() : String.valueOf(_executorService);
  }
}
