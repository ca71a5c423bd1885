/*
 * Registry and lifecycle controller for CMSManagers: each added manager is stored under its name
 * and its implementation class name, and lookups start an unstarted manager on the calling thread.
 * _startingManagers records which thread is starting which manager, so a thread that asks again
 * for a manager it is already starting is reported as a circular dependency, while other threads
 * wait for it. Managers are recorded in the order their start completes, and stopManagers stops
 * them in reverse. The lifecycle state decides whether a lookup may start a manager or must fail
 * because the server is shutting down.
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

public abstract class AbstractManagerHost implements ManagerHost {
  private final static Class<?> LOGGER = AbstractManagerHost.class;
  /**
   * Bounds a single wait call; the loop in waitForManagerStart re-checks afterwards, so the total
   * wait can be longer.
   */
  private static final long WAIT_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

  /**
   * Each manager gets two keys here, its name and its implementation class name, so lookups by
   * name and by class both resolve.
   */
  private final ConcurrentMap<String, CMSManager> _managerMap = new ConcurrentHashMap<String, CMSManager>();
  /**
   * Registration order, which startManagers walks.
   */
  private final Queue<CMSManager> _managers = new ConcurrentLinkedQueue<CMSManager>();
  /**
   * Completion order of starts. A dependency looked up from inside another manager's startManager
   * finishes first, so it lands ahead of the manager that needed it.
   */
  private final ConcurrentLinkedQueue<CMSManager> _managerStartOrder = new ConcurrentLinkedQueue<CMSManager>();
  /**
   * Maps a manager to the thread currently starting it, and doubles as the monitor for
   * wait/notifyAll between starting and waiting threads.
   */
  private final ConcurrentMap<CMSManager, Thread> _startingManagers = new ConcurrentHashMap<CMSManager, Thread>();
  private volatile boolean _initialized;
  private volatile ServerLifeCycleState _state = ServerLifeCycleState.NOT_STARTED;

  AbstractManagerHost() {
  }

  public String getClusterNodeName() {
    return null;
  }

  public boolean isClusterNode() {
    return false;
  }

  /**
   * Tries the class name first, which also starts the manager if needed. For an interface it then
   * tries its direct superinterfaces: if interface Foo extends Bar and a manager is registered
   * under Bar, that manager is returned, cast to Foo. The final call throws
   * ManagerNotFoundException when nothing matched.
   */
  public <T> T getManager(final Class<T> managerClass) throws ManagerNotFoundException {
    final Object manager = _getManager(managerClass.getName());
    if (manager != null) {
      return managerClass.cast(manager);
    }

    // supports lookup for interfaces
    if (managerClass.isInterface()) {
      final Class[] interfaces = managerClass.getInterfaces();
      if (interfaces.length > 0) {
        for (Class clazz : interfaces) {
          if (_managerMap.get(clazz.getName()) != null) {
            return managerClass.cast(getManager(clazz.getName()));
          }
        }
      }
    }
    return managerClass.cast(getManager(managerClass.getName()));
  }

  /**
   * The manager is not stopped here; it is only unlinked from the name key, its class key, the
   * start order and any pending start claim.
   */
  public void removeManager(final String name) {
    // deregister name
    _managerMap.remove(name);
    final Iterator<CMSManager> iterator = _managers.iterator();
    while (iterator.hasNext()) {
      final CMSManager manager = iterator.next();
      if (manager.getName().equals(name)) {
        iterator.remove();
        // deregister class
        _managerMap.remove(CMSManager.Util.getClassName(manager));
        // also remove from start order (the manager might be started in another thread...)
        _managerStartOrder.remove(manager);
        synchronized (_startingManagers) {
          _startingManagers.remove(manager);
        }
      }
    }
  }

  public void addManager(final CMSManager manager) {
    // Adding the very same instance again is allowed, which restart relies on; a different
    // instance under a taken name is rejected.
    final CMSManager oldManager = _managerMap.putIfAbsent(manager.getName(), manager);
    if (oldManager != null && manager != oldManager) {
      throw new IllegalArgumentException("A manager with the name '" + manager.getName() + "' is already registered!");
    }
    // register implementation class as well for dependency lookup (getManager(Class))
    _managerMap.put(CMSManager.Util.getClassName(manager), manager);
    // The host is handed to the manager before it can be started, so the manager's getHost and
    // getManager calls work during its start.
    manager.init(this);
    _managers.add(manager);
  }

  public Object getManager(String name) throws ManagerNotFoundException {
    Object manager = _getManager(name);
    if (manager == null) {
      throw new ManagerNotFoundException("invalid manager '" + name + '\'');
    }
    return manager;
  }

  /**
   * Returns null for an unknown name, so getManager(String) can turn that into
   * ManagerNotFoundException.
   */
  Object _getManager(String name) {
    final CMSManager manager = _managerMap.get(name);

    if (manager != null) {
      if (!manager.isStarted()) {
        final ServerLifeCycleState currentState = _state;
        switch (currentState) {
          case RUNNING:
          case NOT_STARTED:
          case STARTING:
            // While the server is running, not yet started or starting, the caller's thread starts
            // the manager on demand, which is how dependencies get started from inside another
            // manager's startManager.
            startManager(manager);
            break;
          case STOPPING:
            throw new ServerShuttingDownException("manager '" + name + "' not available, server is shutting down!");
          default:
            throw new IllegalStateException("unknown state " + currentState);
        }
      }
      // startManager only logs start failures, so a failed start surfaces to the caller here.
      if (!manager.isStarted()) {
        // status mismatch! start failed!
        throw new IllegalStateException("manager " + name + " not started");
      }
    }
    return manager;
  }

  private void waitForManagerStart(final CMSManager manager) throws ManagerNotFoundException {
    synchronized (_startingManagers) {
      try {
        // Leaves the loop once the manager is started or the starting thread has released its
        // claim in startManager's finally block, even if that start failed.
        while (!manager.isStarted() && _startingManagers.containsKey(manager)) {
          _startingManagers.wait(WAIT_TIMEOUT);
        }
      } catch (InterruptedException e) {
        // The interrupt flag is restored before the checked exception is thrown, so callers can
        // still see the interrupt.
        Thread.currentThread().interrupt();
        throw new ManagerNotFoundException("waiting for manager" + manager.getName() + " interrupted or timed out!", e);
      }
    }
  }

  public ClassLoader getClassLoader() {
    return this.<ModuleManager>getManager(ModuleManager.class).getServerClassLoader();
  }

  void restart() {
    // Snapshot taken before stop, because stopManagers clears the start order and stop clears the
    // name map.
    final List<CMSManager> registeredManagers = new ArrayList<CMSManager>(_managerStartOrder);
    stop();
    // register managers again in their previous start order
    for (final CMSManager manager : registeredManagers) {
      addManager(manager);
    }
    // mark ready
    setInitialized();
    // start managers again
    startManagers();
  }

  void stop() {
    if (!_initialized) {
      Logging.logInfo(getClass().getSimpleName() + " not running!", LOGGER);
      return;
    }
    // Cleared before stopping, so a second concurrent stop call returns early.
    _initialized = false;
    Logging.logInfo("", LOGGER);
    Logging.logInfo("", LOGGER);
    Logging.logInfo("Shutting down " + getClass().getSimpleName() + "...", LOGGER);
    Logging.logInfo("", LOGGER);
    stopManagers();
    // After clearing, name and class lookups fail until managers are added again.
    _managerMap.clear();
    Logging.logInfo("Shutdown successful.", LOGGER);
    Logging.logInfo("", LOGGER);
  }

  void startManager(final CMSManager manager) {
    // ensure all manager threads are in sync
    final Thread otherStartingThread = _startingManagers.putIfAbsent(manager, Thread.currentThread());
    if (otherStartingThread == Thread.currentThread()) {
      // The exception escapes into the start of the manager that made the lookup, where the catch
      // below logs it, so neither manager ends up started.
      throwCircularDependencyException(manager);
    } else if (otherStartingThread != null) {
      waitForManagerStart(manager);
    } else {
      try {
        // Re-checked after claiming, because another thread may have finished the start between
        // the caller's isStarted check and the claim.
        if (!manager.isStarted()) {
          final long startTime = System.currentTimeMillis();
          Logging.logInfo("Starting " + manager.getName() + " ...", LOGGER);
          manager.startManager();
          // Recorded only after startManager returned normally; a failed start is never added to
          // the stop order.
          managerStarted(manager);
          Logging.logInfo(manager.getName() + " started successfully in "
              + StringUtil.getHumanReadableDuration(System.currentTimeMillis() - startTime), LOGGER);
        }
      } catch (AbortException e) {
        Logging.logFatal("Server start aborted during start of manager " + manager.getName(), e, LOGGER);
        exitServer(-1);
      } catch (Throwable t) {
        Logging.logFatal("Cannot start manager " + manager.getName() + ": " + t.getMessage(), t, LOGGER);
      } finally {
        // Releasing the claim and notifying wakes every thread blocked in waitForManagerStart,
        // whether or not the start succeeded.
        synchronized (_startingManagers) {
          _startingManagers.remove(manager);
          _startingManagers.notifyAll();
        }
      }
    }
    // Only logs; callers such as _getManager decide whether a still-unstarted manager is an error.
    if (!manager.isStarted()) {
      Logging.logFatal("manager not started: '" + manager.getName() + "' (" + manager.getClass() + ')', LOGGER);
    }
  }

  private void throwCircularDependencyException(final CMSManager manager) throws IllegalStateException {
    final StringBuilder errorMessage = new StringBuilder("circular manager dependency: ");
    // Lists every manager currently claimed by any thread, in map iteration order, followed by the
    // one requested again.
    for (CMSManager m : _startingManagers.keySet()) {
      errorMessage.append(m.getName()).append(", ");
    }
    errorMessage.append(manager.getName());
    final IllegalStateException circularManagerDependencyException = new IllegalStateException(errorMessage.toString());
    Logging.logError(circularManagerDependencyException.getMessage(), circularManagerDependencyException, LOGGER);
    errorMessage.append("\n\n");
    ThreadDumper.INSTANCE.dumpStackTraces(errorMessage, true);
    Logging.logError(errorMessage.toString(), LOGGER);
    throw circularManagerDependencyException;
  }

  void managerStarted(final CMSManager manager) {
    _managerStartOrder.offer(manager);
  }

  /**
   * Must begin from NOT_STARTED. While the state is STARTING, lookups may start dependencies out
   * of registration order, and those managers are then skipped by the isStarted check inside
   * startManager.
   */
  synchronized void startManagers() {
    if (_state != ServerLifeCycleState.NOT_STARTED) {
      throw new IllegalStateException("server life cycle state is " + _state + ", should be '" + ServerLifeCycleState.NOT_STARTED + '\'');
    }
    Logging.logInfo("starting all registered managers...", LOGGER);
    _state = ServerLifeCycleState.STARTING;
    RunLevelHolder.advanceRunLevel(RunLevel.IN_PROGRESS);
    try {
      for (final CMSManager manager : _managers) {
        startManager(manager);
      }
      _state = ServerLifeCycleState.RUNNING;
      RunLevelHolder.advanceRunLevel(RunLevel.CORE_STARTED);
    } catch (Throwable e) {
      Logging.logFatal("Server start aborted!", e, LOGGER);
      _state = ServerLifeCycleState.NOT_STARTED;
      RunLevelHolder.reduceRunLevel(RunLevel.SHUTDOWN);
      exitServer(-1);
    }
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("managers started in order : " + _managerStartOrder, LOGGER);
    }
    Logging.logInfo("all registered managers started", LOGGER);
  }

  synchronized void stopManagers() {
    if (_state == ServerLifeCycleState.STOPPING) {
      throw new IllegalStateException("server is already stopping");
    }
    // Set first, so any lookup of an unstarted manager from here on throws
    // ServerShuttingDownException instead of starting it.
    _state = ServerLifeCycleState.STOPPING;
    // reduce the run level before stopping the managers
    RunLevelHolder.reduceRunLevel(RunLevel.IN_PROGRESS);

    // try to restart the slave servers
    if (!getServerType().isSlave() && _managerMap.containsKey("ClusterManager")) {
      try {
        this.getManager(ClusterManager.class).restartSlaves();
      } catch (final ManagerNotFoundException | IllegalStateException e) {
      }
    }

    // The pending interrupt is cleared so that manager stop code which blocks is not cut short;
    // the finally block restores it.
    final boolean wasInterrupted = Thread.interrupted(); // reset own interrupted state
    try {
      if (wasInterrupted) {
        Logging.logInfo("cleared interrupt state of " + Thread.currentThread() + " for shutdown", LOGGER);
      }
      final List<CMSManager> managers2stop = new ArrayList<CMSManager>(_managerStartOrder);
      // Reverse completion order stops dependents before their dependencies: if A's start looked
      // up B, the order is [B, A], so A stops first.
      Collections.reverse(managers2stop);
      for (final CMSManager manager : managers2stop) {
        if (manager.isStarted()) {
          try {
            Logging.logInfo("stopping manager " + manager.getName(), LOGGER);
            manager.stopManager();
          } catch (Throwable t) {
            Logging.logError("Cannot stop manager '" + manager.getName() + "': " + t, t, LOGGER);
          }
          if (SuspendableThread.interrupted()) {
            Logging.logWarning("cleared interrupt state after stopping manager " + manager.getName(), LOGGER);
          }
        }
      }
      _managerStartOrder.clear();
    } finally {
      // Always returns to NOT_STARTED, which is the precondition startManagers checks when restart
      // starts the managers again.
      _state = ServerLifeCycleState.NOT_STARTED;
      RunLevelHolder.reduceRunLevel(RunLevel.SHUTDOWN);
      if (wasInterrupted) {
        Thread.currentThread().interrupt(); // restore interrupted status
      }
    }
  }

  public void exitServer() {
    exitServer(0);
  }

  public abstract void exitServer(int exitCode);

  public boolean isInitialized() {
    return _initialized;
  }

  public void setInitialized() {
    _initialized = true;
  }

  public boolean isFirstStartAfterInstall() {
    return false;
  }

  protected ServerLifeCycleState getState() {
    return _state;
  }

  protected enum ServerLifeCycleState {
    NOT_STARTED,
    STARTING,
    RUNNING,
    STOPPING
  }

  public void signalStarting(final int waitHint) {
  }
}
