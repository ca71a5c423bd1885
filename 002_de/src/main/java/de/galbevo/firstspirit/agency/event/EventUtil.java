/*
 * Static helpers for the event classes. They unregister listeners while logging and continuing
 * past failures, test whether a revision is closed or two event infos match, and create and shut
 * down a thread pool. Closeables are attached to a server connection through a weak reference.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.event.EventInfo;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;
import de.galbevo.storage.Revision;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class EventUtil
{
  private static final Class<?> LOGGER = EventUtil.class;

  private static final Duration EXECUTOR_SHUTDOWN_TIMEOUT = Duration.ofSeconds(5L);

  public static void addCloseable(final Connection connection, final Closeable closeable)
  {
    // For other connection types nothing is registered.
    if (connection instanceof AbstractServerConnection)
    {
      ((AbstractServerConnection) connection).addClosable(new WeakCloseable(closeable));
    }
  }

  public static void safeUnregister(final EventManager eventManager, final EventListener<?>... listeners)
  {
    for (final EventListener<?> listener : listeners)
    {
      // Each listener is tried even if removing an earlier one failed.
      try
      {
        eventManager.removeEventListener(listener);
      }
      catch (RuntimeException e)
      {
        Logging.logDebug("Unable to unregister event listener '" + listener + "' - " + e, e, LOGGER);
      }
    }
  }

  public static boolean isClosed(final Revision revision)
  {
    // Every state other than UNCOMMITTED counts as closed.
    return revision.getState() != Revision.State.UNCOMMITTED;
  }

  public static boolean isSame(final EventInfo event1, final EventInfo event2)
  {
    // Two infos match when event type, node id and release flag all agree; addOpenEvent merges
    // matching infos.
    return event1.getEventType() == event2.getEventType()
            && event1.getNodeId() == event2.getNodeId()
            && event1.isRelease() == event2.isRelease();
  }

  public static ThreadPoolExecutor createThreadPoolExecutor(final String threadName)
  {
    final ThreadFactory threadFactory = ConfigurableThreadFactory.create(threadName, true, null, true);

    // With a SynchronousQueue, each task goes to an idle thread or starts a new one, with no upper
    // limit. Idle threads, the core thread included, end after 90 seconds.
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 90L, TimeUnit.SECONDS, new SynchronousQueue<>(), threadFactory);
    executor.allowCoreThreadTimeOut(true);

    return executor;
  }

  public static void shutdown(final ExecutorService executor)
  {
    try
    {
      executor.shutdown();
      // Waits at most five seconds; tasks still running afterwards are left alone.
      executor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
    }
    catch (RuntimeException | InterruptedException e)
    {
      Logging.logDebug("Executor shutdown interrupted '" + executor + "' - " + e, e, LOGGER);
    }
  }

  /**
   * Holds the closeable weakly, so the connection does not keep it reachable.
   */
  private static class WeakCloseable extends WeakReference<Closeable> implements Closeable
  {
    WeakCloseable(final Closeable closeable)
    {
      super(closeable);
    }

    @Override
    public void close()
    {
      // If the referent was already collected, close does nothing.
      final Closeable closeable = get();

      if (closeable != null)
      {
        try
        {
          closeable.close();
        }
        catch (RuntimeException | IOException e)
        {
          Logging.logDebug("Error closing '" + closeable + "' - " + e, e, LOGGER);
        }
        finally
        {
          // Clearing the reference makes a second close a no-op.
          clear();
        }
      }
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + '[' + get() + ']';
    }
  }
}
