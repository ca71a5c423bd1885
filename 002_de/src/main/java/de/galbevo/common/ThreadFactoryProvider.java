/*
 * Picks one ThreadFactory for the whole process when the class loads: the factory registered in
 * FactoryRegistry, or, if that lookup throws IllegalArgumentException, a built-in factory. The
 * built-in factory makes daemon threads named thread-0, thread-1 and so on, and wraps each task so
 * its thread records itself in a shared set while it runs. shutdown() acts only on a factory that
 * implements Closeable. For the built-in one it sets a flag that blocks new threads and unstarted
 * tasks, then interrupts the recorded threads.
 */
package de.galbevo.common;

import de.galbevo.common.io.IoUtil;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Provides the registered {@link ThreadFactory} or a default daemon thread factory.
 */
public class ThreadFactoryProvider
{
  /**
   * Fixed once in the static initializer, so every caller of getThreadFactory gets this same
   * instance.
   */
  private static final ThreadFactory THREAD_FACTORY;

  static
  {
    ThreadFactory threadFactory;
    try
    {
      // Only IllegalArgumentException triggers the fallback. Any other exception here fails class
      // initialisation.
      threadFactory = FactoryRegistry.getFactory(ThreadFactory.class);
    }
    catch (IllegalArgumentException e)
    {
      threadFactory = new ThreadFactoryImpl();
    }

    THREAD_FACTORY = threadFactory;
  }


  /**
   * {@link ThreadFactory} creates threads without any context information.
   * 
   * @return The {@link ThreadFactory}.
   */
  public static ThreadFactory getThreadFactory()
  {
    return THREAD_FACTORY;
  }


  /**
   * Stops all running threads of this factory if thread factory supports
   * 'shutdown()' otherwise ignore.
   */
  public static void shutdown()
  {
    if (THREAD_FACTORY instanceof Closeable)
    {
      // For the built-in factory, close() runs its shutdown().
      IoUtil.safeClose((Closeable) THREAD_FACTORY);
    }
    else
    {
      de.galbevo.common.base.Logging.logWarning("thread factory '" + THREAD_FACTORY.getClass() + "' supports no shutdown", ThreadFactoryProvider.class);
    }
  }


  /**
   * Default factory creating daemon threads that are tracked while running.
   */
  private static class ThreadFactoryImpl implements ThreadFactory, Closeable
  {
    /**
     * A concurrent set lets worker threads add and remove themselves while shutdown iterates over
     * it.
     */
    private final Set<Thread> _runningThreads = Collections.newSetFromMap(new ConcurrentHashMap<Thread, Boolean>());

    private final AtomicInteger _threadCounter = new AtomicInteger(0);

    private final AtomicBoolean _shutdown = new AtomicBoolean();


    ThreadFactoryImpl()
    {
      super();
    }


    @Override
    public Thread newThread(Runnable r)
    {
      if (_shutdown.get())
      {
        throw new IllegalStateException("thread factory has been shut down");
      }

      final WrappedRunnable runnable = new WrappedRunnable(r);
      // The counter starts at 0, so the first name is thread-0. getAndIncrement keeps names unique
      // when callers run concurrently.
      final Thread thread = new Thread(runnable, "thread-" + _threadCounter.getAndIncrement());
      // The wrapper must know its thread before it starts, so that run() can tell whether it is
      // executing on that thread.
      runnable.setThread(thread);
      thread.setDaemon(true);
      return thread;
    }


    @Override
    public void close()
    {
      shutdown();
    }


    /**
     * Try gracefully interrupt all active threads.
     */
    public void shutdown()
    {
      // Set first, so that newThread throws from now on and threads that start later skip their
      // task.
      _shutdown.set(true);

      // interrupt once
      for (Thread thread : _runningThreads)
      {
        thread.interrupt();
      }

      for (Thread thread : _runningThreads)
      {
        // Up to 10 rounds of interrupt plus a 100 ms pause, about one second per thread, before a
        // warning is logged.
        for (int i = 0; i < 10 && thread.isAlive(); i++)
        {
          thread.interrupt();
          LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
        }

        if (thread.isAlive())
        {
          de.galbevo.common.base.Logging.logWarning("cannot terminate thread '" + thread.getName() + '\'', ThreadFactoryProvider.class);
        }
      }
    }


    private void registerCurrentThread()
    {
      _runningThreads.add(Thread.currentThread());
    }


    private void unregisterCurrentThread()
    {
      _runningThreads.remove(Thread.currentThread());
    }


    /**
     * Registers the executing thread while the wrapped runnable runs.
     */
    private class WrappedRunnable implements Runnable
    {
      private final Runnable _runnable;

      private WeakReference<Thread> _thread;


      WrappedRunnable(Runnable runnable)
      {
        super();
        _runnable = runnable;
      }


      void setThread(Thread thread)
      {
        _thread = new WeakReference<Thread>(thread);
      }


      Thread getThread()
      {
        final WeakReference<Thread> reference = _thread;
        if (reference == null)
        {
          return null;
        }

        return reference.get();
      }


      @Override
      public void run()
      {
        // Only the thread created for this wrapper registers itself. If another thread calls run()
        // directly, it is never tracked or interrupted.
        final boolean register = Thread.currentThread() == getThread();
        if (register)
        {
          registerCurrentThread();
          // weak ref can be clear
          _thread.clear();
        }

        try
        {
          // A thread started after shutdown ends without running its task.
          if (!_shutdown.get())
          {
            _runnable.run();
          }
        }
        finally
        {
          if (register)
          {
            // Runs in finally, so a task that throws still leaves the running set.
            unregisterCurrentThread();
          }
        }
      }
    }

  }

}
