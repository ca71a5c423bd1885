/*
 * Keeps a registry of managers, starts them on demand or all at once, and stops them in reverse
 * start order. Each manager is stored under its name and under its interface or class name, and
 * every lookup goes through _getManager, which starts an unstarted manager unless the host is
 * stopping. startManager records the starting thread in _startingManagers, so a re-entrant start
 * is reported as a circular dependency while other threads wait on that map's monitor. Completed
 * starts are appended to _managerStartOrder, which stopManagers reverses and restart replays.
 * startManagers moves the state from NOT_STARTED to STARTING to RUNNING, and stopManagers moves it
 * to STOPPING and back to NOT_STARTED.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.SuspendableThread;
import de.galbevo.common.util.ThreadDumper;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.manager.ModuleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base class for all classes implementing ManagerHost.
 *
 */
abstract public class AbstractManagerHost implements ManagerHost {
  private static final Class<?> LOGGER = AbstractManagerHost.class;
  /**
   * Bounds a single wait in waitForManagerStart; the loop re-checks afterwards, so the total wait
   * is not limited.
   */
  private static final long WAIT_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

  /**
   * Each manager appears under two keys, its getName value and CMSManager.Util.getClassName, so it
   * can be looked up either way.
   */
  private final ConcurrentMap<String, CMSManager> _managerMap = new ConcurrentHashMap<>();
  /**
   * Registration order; startManagers starts managers in this order.
   */
  private final Queue<CMSManager> _managers = new ConcurrentLinkedQueue<>();
  /**
   * Holds only managers whose startManager returned normally, in completion order, so a dependency
   * started during another manager's start comes before it.
   */
  private final ConcurrentLinkedQueue<CMSManager> _managerStartOrder = new ConcurrentLinkedQueue<>();
  /**
   * Maps a manager to the thread currently starting it; its monitor is also used for waiting and
   * notifying.
   */
  private final ConcurrentMap<CMSManager, Thread> _startingManagers = new ConcurrentHashMap<>();
  private volatile boolean _initialized;
  private volatile ServerLifeCycleState _state = ServerLifeCycleState.NOT_STARTED;

  AbstractManagerHost() {
    // nothing to do
  }

  @SuppressWarnings("ThrowableInstanceNeverThrown")
  @Override
  public <T> T getManager(final Class<T> managerClass) throws ManagerNotFoundException {
    // Matches the interface or class name key written by addManager.
    Object manager = _getManager(managerClass.getName());

    if (manager != null) {
      return managerClass.cast(manager);
    }

    // For an interface that is not registered directly, a registered superinterface is used
    // instead: requesting B extends A where only A is registered returns A's manager. Class.cast
    // then throws ClassCastException if that manager is not a B.
    if (managerClass.isInterface()) {
      Class<?>[] interfaces = managerClass.getInterfaces();

      if (interfaces.length > 0) {
        for (Class<?> clazz : interfaces) {
          // interface is directly registered as manager
          if (_managerMap.get(clazz.getName()) != null) {
            return managerClass.cast(getManager(clazz.getName()));
          }
        }
      }
    }
    // Goes through the name lookup so an unknown class ends in ManagerNotFoundException.
    return managerClass.cast(getManager(managerClass.getName()));
  }

  /*
   * @see de.galbevo.firstspirit.server.ManagerHost#removeManager(java.lang.String)
   */
  @Override
  public void removeManager(final String name) {
    // Drops the name key; the loop then removes the class-name key and start bookkeeping for each
    // queued manager with that name.
    _managerMap.remove(name);

    for (Iterator<CMSManager> it = _managers.iterator(); it.hasNext(); ) {
      final CMSManager manager = it.next();
      if (manager.getName().equals(name)) {
        it.remove();
        _managerMap.remove(CMSManager.Util.getClassName(manager));
        _managerStartOrder.remove(manager);
        synchronized (_startingManagers) {
          _startingManagers.remove(manager);
        }
      }
    }
  }

  @Override
  public void addManager(final CMSManager manager) {
    // Re-adding the same instance is accepted, but a different instance under a taken name is
    // rejected. The class-name key is overwritten unconditionally.
    CMSManager oldManager = _managerMap.putIfAbsent(manager.getName(), manager);
    if (oldManager != null && manager != oldManager) {
      throw new IllegalArgumentException("A manager with the name '" + manager.getName() + "' is already registered!");
    }

    _managerMap.put(CMSManager.Util.getClassName(manager), manager);
    // The manager is already reachable through the map when init runs, before it is queued for
    // startManagers.
    manager.init(this);
    _managers.add(manager);
  }

  @SuppressWarnings("ThrowableInstanceNeverThrown")
  @Override
  public Object getManager(final String name) throws ManagerNotFoundException {
    Object manager = _getManager(name);

    if (manager == null) {
      throw new ManagerNotFoundException("invalid manager '" + name + '\'');
    }

    return manager;
  }

  @SuppressWarnings("ThrowableInstanceNeverThrown")
  Object _getManager(final String name) {
    final CMSManager manager = _managerMap.get(name);

    if (manager != null) {
      if (!manager.isStarted()) {
        final ServerLifeCycleState currentState = _state;
        switch (currentState) {
          case STARTING:
          case RUNNING:
          case NOT_STARTED: {
            startManager(manager);
            break;
          }
          case STOPPING: {
            throw new ServerShuttingDownException("manager '" + name + "' not available, server is shutting down!");
          }

          default: {
            throw new IllegalStateException("unknown state " + currentState);
          }
        }
      }

      // startManager only logs start failures, so this turns an unstarted manager into an
      // exception for the caller.
      if (!manager.isStarted()) {
        throw new IllegalStateException("manager " + name + " not started");
      }
    }

    return manager;
  }

  /**
   * Returns once the manager is started or its starter has removed the claim, as the finally block
   * in startManager does after a failed start.
   */
  private void waitForManagerStart(final CMSManager manager) throws ManagerNotFoundException {
    synchronized (_startingManagers) {
      try {
        //noinspection ObjectEquality
        while (!manager.isStarted() && _startingManagers.containsKey(manager)) {
          _startingManagers.wait(WAIT_TIMEOUT);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ManagerNotFoundException("waiting for manager" + manager.getName() + " interrupted or timed out!", e);
      }
    }
  }

  @Override
  public ClassLoader getClassLoader() {
    return getManager(ModuleManager.class).getServerClassLoader();
  }


  void restart() {
    // Snapshot taken before stop clears the start order, so managers are re-added in the order
    // they last started.
    List<CMSManager> registeredManagers = new ArrayList<>(_managerStartOrder);

    stop();

    for (final CMSManager manager : registeredManagers) {
      addManager(manager);
    }

    setInitialized();

    startManagers();
  }

  /**
   * Does nothing but log unless setInitialized was called before.
   */
  void stop() {
    if (!_initialized) {
      Logging.logInfo(getClass().getSimpleName() + " not running!", LOGGER);
      return;
    }

    _initialized = false;

    Logging.logInfo("", LOGGER);
    Logging.logInfo("", LOGGER);
    Logging.logInfo("Shutting down " + getClass().getSimpleName() + "...", LOGGER);
    Logging.logInfo("", LOGGER);

    stopManagers();
    // Clearing the map makes later lookups fail until managers are added again.
    _managerMap.clear();

    Logging.logInfo("Shutdown successful.", LOGGER);
    Logging.logInfo("", LOGGER);
  }

  @SuppressWarnings("ThrowableInstanceNeverThrown")
  void startManager(final CMSManager manager) {
    //noinspection ObjectEquality
    Thread managerStartThread = _startingManagers.putIfAbsent(manager, Thread.currentThread());
    // The same thread claiming again means the manager's start requested itself, directly or
    // through other managers.
    if (managerStartThread == Thread.currentThread()) {
      throwCircularDependencyException(manager);
    } else if (managerStartThread != null) {
      waitForManagerStart(manager);
    } else {
      try {
        // Re-checked because the manager may have finished starting between the caller's check and
        // this claim.
        if (!manager.isStarted()) {
          final long startTime = System.currentTimeMillis();
          Logging.logInfo("Starting " + manager.getName() + " ...", LOGGER);

          manager.startManager();
          managerStarted(manager);
          Logging.logInfo(manager.getName() + " started successfully in " + StringUtil.getHumanReadableDuration(System.currentTimeMillis() - startTime), LOGGER);
        }
      } catch (final AbortException e) {
        Logging.logFatal("Server start aborted during start of manager " + manager.getName(), e, LOGGER);
        // AbortException ends the server with -1; any other Throwable is only logged, leaving the
        // manager unstarted.
        exitServer(-1);
      } catch (final Throwable t) {
        Logging.logFatal("Cannot start manager " + manager.getName() + ": " + t.getMessage(), t, LOGGER);
      } finally {
        // Runs even on failure so waiting threads wake up and see the claim gone instead of
        // waiting out the timeout.
        synchronized (_startingManagers) {
          _startingManagers.remove(manager);
          _startingManagers.notifyAll();
        }
      }
    }
    if (!manager.isStarted()) {
      Logging.logFatal("manager not started: '" + manager.getName() + "' (" + manager.getClass() + ')', LOGGER);
    }
  }


  @SuppressWarnings("ThrowableInstanceNeverThrown")
  private void throwCircularDependencyException(final CMSManager manager) throws IllegalStateException {
    final StringBuilder errorMessage = new StringBuilder("circular manager dependency: ");
    // Lists every manager currently being started by any thread, in map iteration order, not
    // necessarily the dependency chain.
    for (final CMSManager m : _startingManagers.keySet()) {
      errorMessage.append(m.getName()).append(", ");
    }
    errorMessage.append(manager.getName());

    final IllegalStateException circularManagerDependencyException = new IllegalStateException(errorMessage.toString());
    Logging.logError(circularManagerDependencyException.getMessage(), circularManagerDependencyException, LOGGER);

    {
      errorMessage.append("\n\n");
      // Appended after the exception was built, so only the logged text carries the thread dump.
      ThreadDumper.INSTANCE.dumpStackTraces(errorMessage, true);
      Logging.logError(errorMessage.toString(), LOGGER);
    }
    throw circularManagerDependencyException;
  }

  void managerStarted(final CMSManager manager) {
    _managerStartOrder.offer(manager);
  }

  /**
   * Runs only from NOT_STARTED; a second call while starting or running throws.
   */
  synchronized void startManagers() {
    if (_state != ServerLifeCycleState.NOT_STARTED) {
      throw new IllegalStateException("server life cycle state is " + _state + ", should be '" + ServerLifeCycleState.NOT_STARTED + '\'');
    }

    Logging.logInfo("starting all registered managers...", LOGGER);

    _state = ServerLifeCycleState.STARTING;
    RunLevelHolder.advanceRunLevel(RunLevel.IN_PROGRESS);

    try {
      // Managers already started on demand are skipped by the isStarted check inside startManager.
      for (final CMSManager manager : _managers) {
        startManager(manager);
      }

      _state = ServerLifeCycleState.RUNNING;
      RunLevelHolder.advanceRunLevel(RunLevel.CORE_STARTED);
    } catch (final Throwable e) { // NOPMD catch Throwable
      Logging.logFatal("Server start aborted!", e, LOGGER); // NOT OK! SHUTTING DOWN !!! :-o
      _state = ServerLifeCycleState.NOT_STARTED;
      RunLevelHolder.reduceRunLevel(RunLevel.SHUTDOWN);
      exitServer(-1);
    }

    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("managers started in order : " + _managerStartOrder, LOGGER);
    }

    Logging.logInfo("all registered managers started", LOGGER);
  }

  /**
   * Shuts down all the started managers in the reverse order they have been started.
   */
  @SuppressWarnings({"ThrowableInstanceNeverThrown"})
  synchronized void stopManagers() {
    // Prevents re-entering shutdown, for instance from a manager's stopManager.
    if (_state == ServerLifeCycleState.STOPPING) {
      throw new IllegalStateException("server is already stopping");
    }

    _state = ServerLifeCycleState.STOPPING;
    RunLevelHolder.reduceRunLevel(RunLevel.IN_PROGRESS);

    // Runs while the state is already STOPPING, so an unstarted cluster manager is not started
    // here.
    if (!getServerType().isSlave() && _managerMap.containsKey("ClusterManager")) {
      try {
        getManager(ClusterManager.class).restartSlaves();
      } catch (ManagerNotFoundException | IllegalStateException e) {
        // probably not started
      }
    }

    // clear a pending interrupt so that ALL managers get stopped properly; it is restored afterwards.
    boolean wasInterrupted = Thread.interrupted();
    // Thread.interrupted above cleared the flag; it is restored in the finally block.
    try {

      if (wasInterrupted) {
        Logging.logInfo("cleared interrupt state of " + Thread.currentThread() + " for shutdown", LOGGER);
      }

      // Reversed copy: the last manager started is stopped first, so dependents stop before what
      // they used.
      final List<CMSManager> managers2stop = new ArrayList<>(_managerStartOrder);
      Collections.reverse(managers2stop);
      for (final CMSManager manager : managers2stop) {
        if (manager.isStarted()) {
          try {
            Logging.logInfo("stopping manager " + manager.getName(), LOGGER);
            // A failing stop is logged and the loop continues with the next manager.
            manager.stopManager();
          } catch (final Throwable t) {
            Logging.logError("Cannot stop manager '" + manager.getName() + "': " + t, t, LOGGER);
          }

          // clean up interrupt anyway:
          if (SuspendableThread.interrupted()) {
            Logging.logWarning("cleared interrupt state after stopping manager " + manager.getName(), LOGGER);
          }
        }
      }
      // Reached only when the loop completes; restart snapshots this list before calling stop.
      _managerStartOrder.clear();
    } finally {
      // Resetting to NOT_STARTED lets startManagers run again, as restart does.
      _state = ServerLifeCycleState.NOT_STARTED;
      RunLevelHolder.reduceRunLevel(RunLevel.SHUTDOWN);

      if (wasInterrupted) {
        Thread.currentThread().interrupt();
      }

    }
  }


  /**
   * Server API method to stop/exit the server. The server will
   * exit with exit code 0, which is not an error condition.
   *
   * @see #exitServer(int)
   */
  @SuppressWarnings("WeakerAccess")
  public void exitServer() {
    // Exit code 0 marks a normal, non-error exit.
    exitServer(0);
  }

  /**
   * Server API method to stop/exit the server. The server will
   * exit with the specified exit code. Note that exit code 0
   * should *not* be used to indicate a deliberate shutdown
   * in the case of an error condition.
   *
   * @param exitCode the exit code to give to the system; use 0
   *                 to indicate no error has occurred
   * @see #exitServer()
   */

  abstract public void exitServer(int exitCode);

  public boolean isInitialized() {
    return _initialized;
  }

  /**
   * stop does nothing until this is called; restart calls it before startManagers.
   */
  public void setInitialized() {
    _initialized = true;
  }


  @Override
  public String getClusterNodeName() {
    return null;
  }


  @Override
  public boolean isClusterNode() {
    return false;
  }

  @Override
  public void signalStarting(int waitHint) {
    // ignored
  }

  /**
   * Returns {@code true} if this is the first start after an installation, {@code false} otherwise (always)
   */
  @Override
  public boolean isFirstStartAfterInstall() {
    return false;
  }

  /**
   * Only startManagers and stopManagers change this state; _getManager reads it to decide whether
   * to start a manager.
   */
  private enum ServerLifeCycleState {
    /** server is not started */
    NOT_STARTED,
    /** server is in start phase */
    STARTING,
    /** server is in running phase */
    RUNNING,
    /** server is in shutdown phase */
    STOPPING
  }
}
