package de.galbevo.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Configurable implementation {@link ThreadFactory} interface.
 *
 * @see java.util.concurrent.ThreadFactory
 */
public class ConfigurableThreadFactory implements ThreadFactory {

  private final String _threadName;
  private final boolean _daemon;
  private final ThreadGroup _threadGroup;
  private final AtomicInteger _numberGenerator;

  /**
   * Creates a thread factory based on the configured parameters.
   *
   * @param threadName thread namer factory without index postfix to identify thread instances in dump outputs.
   * @param daemon should the new thread be daemon or not.
   *
   * @return the newly created {@link ThreadFactory}.
   */
  public static ThreadFactory create(final String threadName, final boolean daemon) {
    // Delegates without numbering and with a null thread group, so Thread picks the group of the
    // security manager or of the creating thread.
    return create(threadName, daemon, null, false);
  }

  /**
   * Creates a thread factory based on the configured parameters.
   *
   * @param threadName thread namer factory without index postfix to identify thread instances in dump outputs.
   * @param daemon should the new thread be daemon or not.
   * @param threadGroup inner thread group of the thread factory.
   *
   * @return the newly created {@link ThreadFactory}.
   */
  public static ThreadFactory create(final String threadName, final boolean daemon, final ThreadGroup threadGroup) {
    return create(threadName, daemon, threadGroup, false);
  }

  /**
   * Creates a thread factory based on the configured parameters.
   *
   * @param threadName thread namer factory without index postfix to identify thread instances in dump outputs.
   * @param daemon should the new thread be daemon or not.
   * @param doNumberThreads should every thread get a sequence number postfix or not.
   *
   * @return the newly created {@link ThreadFactory}.
   */
  public static ThreadFactory create(final String threadName, final boolean daemon, final boolean doNumberThreads) {
    return new ConfigurableThreadFactory(threadName, daemon, null, doNumberThreads);
  }

  /**
   * Creates a thread factory based on the configured parameters.
   *
   * @param threadName thread namer factory without index postfix to identify thread instances in dump outputs.
   * @param daemon should the new thread be daemon or not.
   * @param threadGroup inner thread group of the thread factory.
   * @param doNumberThreads should every thread get a sequence number postfix or not.
   *
   * @return the newly created {@link ThreadFactory}.
   */
  public static ThreadFactory create(final String threadName, final boolean daemon, final ThreadGroup threadGroup, final boolean doNumberThreads) {
    return new ConfigurableThreadFactory(threadName, daemon,threadGroup, doNumberThreads);
  }

  /**
   * A null counter marks the unnumbered mode, so newThread needs no separate flag. Without
   * numbering every thread gets the same name and cannot be told apart in a dump.
   */
  private ConfigurableThreadFactory(final String threadName, final boolean daemon, final ThreadGroup threadGroup, final boolean doNumberThreads) {
    _threadName = threadName;
    _daemon = daemon;
    _threadGroup = threadGroup;
    if(doNumberThreads) {
      _numberGenerator = new AtomicInteger(0);
    } else {
      _numberGenerator = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Thread newThread(final Runnable r) {
    final String name;
    if(_numberGenerator != null) {
      // Numbers start at 0 and count per factory, so "worker" gives "worker-0", "worker-1" and so
      // on. getAndIncrement keeps them unique across concurrent callers.
      name = _threadName + '-' + _numberGenerator.getAndIncrement();
    } else {
      name = _threadName;
    }
    final Thread thread = new Thread(_threadGroup, r, name);
    // Daemon status is only set when requested. Otherwise the new thread inherits the daemon
    // status of the thread that calls newThread.
    if(_daemon) {
      thread.setDaemon(_daemon);
    }
    return thread;
  }

}
