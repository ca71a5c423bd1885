/*
 * Runs action events and component registrations through one FIFO queue and drains it one process
 * at a time from a task on the supplied Scheduler. A process holds the processing slot from
 * startProcessing until its done callback calls onProcessDone, so a process that completes
 * asynchronously still blocks the next one. An event process asks the grantors of its type, runs
 * the handlers, notifies listeners of the models it marked changed, and then re-checks grants for
 * the action types it marked dirty so state listeners are enabled or disabled. A registration
 * process files a component into the grantor, handler, model owner, listener and registry maps for
 * each interface it implements, then runs the same notification steps. The queue's monitor guards
 * the queue, the slot counter and the scheduled-task field, and the read-only accessors behind the
 * SysBean take it too.
 */
package de.galbevo.common.base.control;

import de.galbevo.common.base.Logger.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.sysbean.GetterOperation;
import de.galbevo.common.base.sysbean.ReadOnlyAttribute;
import de.galbevo.common.base.sysbean.ReadWriteAttribute;
import de.galbevo.common.base.sysbean.SetterOperation;
import de.galbevo.common.base.sysbean.SysBean;
import de.galbevo.common.base.util.Ring;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base ActionProcessor implementation.<br>
 * All processing tasks will be run asynchronously.
 *
 */
public abstract class AbstractActionProcessor implements ActionProcessor {

  /**
   * Logging category key; it is passed as the logger class to every Logging call made through
   * log().
   */
  private static final Class<AbstractActionProcessor> LOGGER = AbstractActionProcessor.class;

  /**
   * Maps an entry type to the single registry for that type; registerRegistry throws on a second
   * registry for the same key.
   */
  private final Map<Class<? extends RegistryEntry>, Registry<? extends RegistryEntry>> _registries;
  /**
   * Keeps every registered entry for each type even when no registry exists yet, so a registry
   * registered later can be filled from here.
   */
  private final Map<Class<? extends RegistryEntry>, Collection<RegistryEntry>> _registryEntries;


  /**
   * When false, log() returns at once for every level, including ERROR, and traceLog() is false;
   * the SysBean attribute loggingActive toggles it.
   */
  protected boolean _loggingActive = true;
  /**
   * When true, enqueueProcess attaches the process's caller trace to its TRACE message; the
   * constructor's debug flag and a SysBean attribute set it.
   */
  protected boolean _logCallerStack = false;
  /**
   * When false, _process drops events without notice; register and unregister still enqueue
   * because they call enqueueProcess directly.
   */
  protected boolean _enqueueAllowed = true;

  /**
   * One owner per model type; registerOwner rejects a second owner for a type that is already
   * taken.
   */
  private Map<ModelType, ModelOwner> _models;
  /**
   * Sets per model type, so registering the same listener twice for a type keeps one entry;
   * unregistering removes a type's key once its set is empty.
   */
  private Map<ModelType, Set<ModelChangeListener>> _modelListeners;
  /**
   * Grantors consulted by ActionProcessDelegate.grant for each action type; a grantor listed for
   * several types appears in several sets.
   */
  private Map<ActionEventType, HashSet<ActionGrantor>> _grantors;
  /**
   * Handlers run by ActionProcessDelegate.handle for each action type; empty sets are removed on
   * unregister.
   */
  private Map<ActionEventType, HashSet<ActionHandler>> _handlers;
  /**
   * State listeners per action type, told onEnable or onDisable when a dirty type is re-granted in
   * checkDirtyGrants.
   */
  private Map<ActionEventType, Set<StateChangeListener>> _stateListeners;

  /**
   * Pending processes in arrival order. Its monitor also guards _processing, _processingTask and
   * the increment of _processed.
   */
  private final LinkedList<AbstractActionProcess> _actionQueue;
  /**
   * Guarded by its own monitor; listeners hear processStarted for each process taken from the
   * queue and processFinished when the slot count drops back to zero.
   */
  private final List<ProcessListener> _processListeners;
  /**
   * Target for grants and handles whose key is not LOCAL, REQUIRE or ASYNC.
   */
  private final RemoteProcessor _remoteProcessor;
  /**
   * Runs the drain command with delay 0 through scheduleOnDemand; tearDown shuts it down.
   */
  private final Scheduler _repeater;

  /**
   * Count of processes started but not yet released; startProcessing refuses to start another
   * while it is above zero.
   */
  private int _processing;
  /**
   * Non-null while a drain is scheduled but has not begun, so scheduleOnDemand does not schedule a
   * second one.
   */
  private Scheduler.Task _processingTask;
  /**
   * Incremented once per onProcessDone; doProcess compares a snapshot of it to tell whether a
   * throwing process already released its slot.
   */
  private long _processed;


  /**
   * Same as the three-argument constructor with caller-stack logging off.
   */
  public AbstractActionProcessor(final Scheduler repeater, final RemoteProcessor remoteProcessor) {
    this(repeater, remoteProcessor, false);
  }

  /**
   * The sets and maps are created before the first register call, because register enqueues a
   * process that may be drained as soon as the scheduler runs it.
   */
  public AbstractActionProcessor(final Scheduler repeater, final RemoteProcessor remoteProcessor, final boolean debug) {
    _logCallerStack = debug;
    _repeater = repeater;
    _remoteProcessor = remoteProcessor;

    _models = new HashMap<ModelType, ModelOwner>();
    _modelListeners = new HashMap<ModelType, Set<ModelChangeListener>>();
    _grantors = new HashMap<ActionEventType, HashSet<ActionGrantor>>();
    _handlers = new HashMap<ActionEventType, HashSet<ActionHandler>>();
    _stateListeners = new HashMap<ActionEventType, Set<StateChangeListener>>();

    _registries = new HashMap<Class<? extends RegistryEntry>, Registry<? extends RegistryEntry>>();
    _registryEntries = new HashMap<Class<? extends RegistryEntry>, Collection<RegistryEntry>>();
    _processListeners = new ArrayList<ProcessListener>();

    _actionQueue = new LinkedList<AbstractActionProcess>();

    // Registered through the queue like any other component, so it lands under the SysBean
    // registry type returned by its getRegistryTypes.
    this.register(new ActionProcessorSysBean());

    // The remote processor is queued as a component as well when it implements
    // ActionProcessingComponent, so it is indexed by whatever grantor, handler or listener
    // interfaces it has.
    if (remoteProcessor instanceof ActionProcessingComponent) {
      this.register((ActionProcessingComponent) remoteProcessor);
    }
  }

  /**
   * With no callback, a failure is thrown to the caller instead of being reported.
   */
  @Override
  public void register(final ActionProcessingComponent task) throws RegistrationRejectedException, RegistrationFailedException {
    this.register(task, null);
  }

  /**
   * Only failures raised while enqueuing and scheduling reach these catch blocks; if the scheduler
   * runs the drain inline, an exception that doProcess rethrows arrives here too. Each branch
   * queues an unregister of the task to undo a partial registration, then throws or calls
   * callback.onFailure. A RegistrationRejectedException is rethrown unchanged, while other
   * RuntimeExceptions and Errors are logged and wrapped in RegistrationFailedException.
   */
  @Override
  public void register(final ActionProcessingComponent task, final DoneCallback callback) {
    if (task == null) return;
    try {
      this.enqueueProcess(new RegisterProcess(true, task, callback));
    } catch (RegistrationRejectedException e) {
      this.unregister(task);
      if (callback == null) throw e;
      else callback.onFailure(e);
    } catch (RuntimeException t) {
      this.log(LogLevel.ERROR, "Failed registering task object '" + task + '\'', t);
      this.unregister(task);
      if (callback == null) throw new RegistrationFailedException("Failed registering task object '" + task + '\'', t);
      else callback.onFailure(t);
    } catch (Error e) {
      this.log(LogLevel.ERROR, "Failed registering task object '" + task + '\'', e);
      this.unregister(task);
      if (callback == null) throw new RegistrationFailedException("Failed registering task object '" + task + '\'', e);
      else callback.onFailure(e);
    }
  }

  /**
   * For each type the entry declares, appends it to that type's list (a LinkedList, so registering
   * twice stores it twice) and adds it to the registry for the type if one exists.
   */
  @SuppressWarnings("unchecked")
  private void registerRegistryEntry(final RegistryEntry entry) {

    for (final Class<? extends RegistryEntry> type : entry.getRegistryTypes()) {
      Collection<RegistryEntry> entries = _registryEntries.get(type);
      if (entries == null) {
        entries = new LinkedList<RegistryEntry>();
        _registryEntries.put(type, entries);
      }

      entries.add(entry);

      final Registry<RegistryEntry> registry = this.getRegistry(type);
      if (registry != null) {
        registry.add(entry);
      }

    }
  }

  /**
   * The put happens before the replay, so getRegistry returns r itself. Any entries recorded under
   * the type before r arrived are then added to it one by one.
   */
  private <T extends RegistryEntry> void registerRegistry(final Registry<T> r) {
    if (_registries.containsKey(r.getRegistryType())) {
      throw new IllegalArgumentException("registry " + r.getRegistryType() + " already exists!");
    }

    _registries.put(r.getRegistryType(), r);

    final Collection<T> entries = this.getRegistryEntries(r);
    if (entries != null) {
      final Registry<T> registry = getRegistry(r.getRegistryType());

      for (final T entry : entries) {
        registry.add(entry);
      }
    }
  }

  /**
   * The unchecked cast holds because _registryEntries only stores entries under the types they
   * declare.
   */
  @SuppressWarnings("unchecked")
  private <T extends RegistryEntry> Collection<T> getRegistryEntries(final Registry<T> registry) {
    return (Collection<T>) _registryEntries.get(registry.getRegistryType());
  }

  /**
   * Returns null when no registry exists for the type; callers check for that.
   */
  @SuppressWarnings("unchecked")
  private <T extends RegistryEntry> Registry<T> getRegistry(final Class<? extends T> type) {
    return (Registry<T>) _registries.get(type);
  }

  /**
   * A state listener watches exactly one action type, taken from getActionType.
   */
  private void registerStateListener(final StateChangeListener listener) {
    final ActionEventType type = listener.getActionType();
    Set<StateChangeListener> listeners = _stateListeners.get(type);
    if (listeners == null) {
      listeners = new HashSet<StateChangeListener>();
      _stateListeners.put(type, listeners);
    }
    listeners.add(listener);
  }

  /**
   * Protected so subclasses can call it directly; registration through the queue reaches it from
   * RegisterProcess.register.
   */
  protected void registerHandler(final ActionHandler handler) {
    for (final ActionEventType type : handler.getHandleTypes()) {
      HashSet<ActionHandler> handlers = _handlers.get(type);
      if (handlers == null) {
        handlers = new HashSet<ActionHandler>();
        _handlers.put(type, handlers);
      }
      handlers.add(handler);
    }
  }

  private void registerGrantor(final ActionGrantor grantor) {
    for (final ActionEventType type : grantor.getGrantTypes()) {
      HashSet<ActionGrantor> grantors = _grantors.get(type);
      if (grantors == null) {
        grantors = new HashSet<ActionGrantor>();
        _grantors.put(type, grantors);
      }
      grantors.add(grantor);
    }
  }

  /**
   * Returns the listener so RegisterProcess can keep it and send it the current models afterwards.
   */
  protected ModelChangeListener registerModelListener(final ModelChangeListener listener) {
    for (final ModelType type : listener.getModelTypes()) {
      Set<ModelChangeListener> listeners = _modelListeners.get(type);
      if (listeners == null) {
        listeners = new HashSet<ModelChangeListener>();
        _modelListeners.put(type, listeners);
      }
      listeners.add(listener);
    }
    return listener;
  }

  /**
   * The exception propagates out of RegisterProcess.register into the catch in start, which queues
   * an unregister and reports the failure.
   */
  private void registerOwner(final ModelOwner owner) throws RegistrationRejectedException {
    final ModelType type = owner.getModelType();

    if (_models.get(type) != null) {
      throw new RegistrationRejectedException("model owner for type '" + type + "' already registered!");
    }

    _models.put(type, owner);
  }

  /**
   * Unregistering goes through the queue too, so it runs after every process queued before it.
   */
  @Override
  public void unregister(final ActionProcessingComponent task) {
    if (task == null) return;
    this.enqueueProcess(new RegisterProcess(false, task, null));
  }

  /**
   * Collection.remove on the LinkedList drops one occurrence per call, matching one
   * registerRegistryEntry call.
   */
  private void unregisterRegistryEntry(final RegistryEntry entry) {
    for (final Class<? extends RegistryEntry> type : entry.getRegistryTypes()) {
      final Collection<RegistryEntry> entries = _registryEntries.get(type);
      if (entries != null) {
        entries.remove(entry);

        final Registry<RegistryEntry> registry = this.getRegistry(type);
        if (registry != null) {
          registry.remove(entry);
        }
      }
    }
  }

  /**
   * Removes whichever registry is currently stored for r's type, looked up by type rather than
   * taken from r, and then takes every recorded entry of that type out of it. The recorded entries
   * stay in _registryEntries, so a later registry for the same type is filled again.
   */
  private <T extends RegistryEntry> void unregisterRegistry(final Registry<T> r) {
    final Registry<T> reg = getRegistry(r.getRegistryType());
    _registries.remove(r.getRegistryType());

    final Collection<T> entries = this.getRegistryEntries(reg);
    if (entries != null) {
      for (final T entry : entries) {
        reg.remove(entry);
      }
    }
  }

  /**
   * Removing the empty set keeps the key set limited to types with live listeners.
   */
  private void unregisterStateListener(final StateChangeListener listener) {
    final Set<StateChangeListener> listeners = _stateListeners.get(listener.getActionType());
    if (listeners != null) {
      listeners.remove(listener);
      if (listeners.isEmpty()) {
        _stateListeners.remove(listener.getActionType());
      }
    }
  }

  /**
   * Mirrors registerHandler; a type's key disappears once its last handler is gone.
   */
  protected void unregisterHandler(final ActionHandler handler) {
    for (final ActionEventType type : handler.getHandleTypes()) {
      final Set<ActionHandler> handlers = _handlers.get(type);
      if (handlers != null) {
        handlers.remove(handler);
        if (handlers.isEmpty()) {
          _handlers.remove(type);
        }
      }
    }
  }

  /**
   * Mirrors registerGrantor; RegisterProcess.unregister then marks these types dirty.
   */
  private void unregisterGrantor(final ActionGrantor grantor) {
    for (final ActionEventType type : grantor.getGrantTypes()) {
      final Set<ActionGrantor> grantors = _grantors.get(type);
      if (grantors != null) {
        grantors.remove(grantor);
        if (grantors.isEmpty()) {
          _grantors.remove(type);
        }
      }
    }
  }

  /**
   * Mirrors registerModelListener for every model type the listener declares.
   */
  protected void unregisterModelListener(final ModelChangeListener listener) {
    for (final ModelType type : listener.getModelTypes()) {
      final Set<ModelChangeListener> listeners = _modelListeners.get(type);
      if (listeners != null) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
          _modelListeners.remove(type);
        }
      }
    }
  }

  /**
   * The owner is removed only if it is the one stored for its type. After registerOwner rejects a
   * duplicate, the undoing unregister therefore leaves the original owner in place.
   */
  private void unregisterModel(final ModelOwner owner) {
    if (_models.get(owner.getModelType()) == owner) {
      _models.remove(owner.getModelType());
    }
  }

  /**
   * Carries the current model of the registered owner, or null when no owner exists for the type,
   * for example after the owner was unregistered.
   */
  ModelChangeEvent createModelChangeEvent(final ModelType type) {
    final ModelOwner owner = _models.get(type);
    return new DefaultModelChangeEvent(type, owner != null ? owner.getModel() : null);
  }

  /**
   * Fire-and-forget form: a failure is logged with the caller's stack instead of being reported.
   */
  @Override
  public void process(final ActionEvent event) {
    this._process(event, null);
  }

  @Override
  public void process(final ActionEvent event, final DoneCallback callback) {
    this._process(event, callback);
  }

  /**
   * The wrapper releases the processing slot in finally, even if the caller's callback throws. The
   * CallerStack is created here on the calling thread, so a failure that has no callback can be
   * logged with the point where process was called appended to its cause chain.
   */
  private void _process(final ActionEvent event, final DoneCallback callback) {
    if (event == null || !_enqueueAllowed) return;

    final CallerStack callerStack = new CallerStack();
    final InnerActionProcess process = new InnerActionProcess(event, new DoneCallback() {
      @Override
      public void onDone() {
        try {
          if (callback != null) callback.onDone();
        } finally {
          onProcessDone();
        }
      }

      @Override
      public void onFailure(final Throwable cause) {
        try {
          if (callback != null) {
            callback.onFailure(cause);
          } else {
            initCallerStack(cause, callerStack);
            log(LogLevel.ERROR, "exception occured processing '" + event + "'!", cause);
          }
        } finally {
          onProcessDone();
        }
      }
    });

    this.enqueueProcess(process);
  }

  // synchronize all actions processed by this ActionProcessor together!
  private void enqueueProcess(final AbstractActionProcess process) {
    // The log happens before the add so it shows the order in which processes were scheduled.
    if (this.traceLog()) {
      if (_logCallerStack)
        this.log(LogLevel.TRACE, "Scheduling: " + process, process.getCallerTrace());
      else
        this.log(LogLevel.TRACE, "Scheduling: " + process);
    }
    // Only the add needs the lock; scheduleOnDemand takes the same monitor itself.
    synchronized (_actionQueue) {
      _actionQueue.add(process);
    }
    this.scheduleOnDemand();
  }

  @Override
  public void addProcessListener(final ProcessListener listener) {
    synchronized (_processListeners) {
      _processListeners.add(listener);
    }
  }

  /**
   * Called from startProcessing while the queue lock is held, so listener code runs holding both
   * monitors.
   */
  private void fireProcessStarted(final ProcessInfo info) {
    synchronized (_processListeners) {
      for (ProcessListener listener : _processListeners) {
        listener.processStarted(info);
      }
    }
  }


  /**
   * Called only from onProcessDone when the slot count returns to zero.
   */
  private void fireProcessFinished() {
    synchronized (_processListeners) {
      for (ProcessListener listener : _processListeners) {
        listener.processFinished();
      }
    }
  }

  @Override
  public void removeProcessListener(final ProcessListener listener) {
    synchronized (_processListeners) {
      _processListeners.remove(listener);
    }
  }

  @Override
  public void tearDown() {
    // Only the scheduler is shut down; the queue and registrations are left as they are.
    _repeater.shutDown();
  }

  /**
   * Drains on the scheduler's thread. Each turn takes the next process only if the previous one
   * already released its slot. If queue is [A, B] and A finishes synchronously, B starts in the
   * same loop. If A waits on a remote grant, startProcessing returns null and the loop ends; A's
   * later onProcessDone schedules a new drain that starts B.
   */
  private void doProcess() {
    AbstractActionProcess process = this.startProcessing();
    if (process != null) {
      do {
        // Snapshot taken before start so the catch can see whether start reached onProcessDone
        // before it threw.
        final long processed = _processed;
        try {
          if (this.traceLog()) this.log(LogLevel.TRACE, "Processing: " + process);
          process.start();
        } catch (RuntimeException | Error e) {
          // Appends the trace of where the process was created to the exception's cause chain
          // before logging it.
          initCallerStack(process, e);
          this.log(LogLevel.ERROR, "exception occured processing action event: " + e.getMessage(), e);
          // A process that throws never reaches its own done callback, so the slot is released
          // here before rethrowing; otherwise _processing would stay above zero and the queue
          // would stall. A process that released its slot before throwing is not released again.
          synchronized (_actionQueue) {
            if (_processed == processed) this.onProcessDone();
          }
          throw e;
        }
      } while ((process = this.startProcessing()) != null);
    }
  }

  private void initCallerStack(final AbstractActionProcess process, final Throwable e) {
    // The trace was created in the process constructor, on the thread that enqueued it.
    final Throwable callerStack = process.getCallerTrace();
    initCallerStack(e, callerStack);
  }

  private void initCallerStack(final Throwable e, final Throwable callerStack) {
    // Walks to the deepest cause of e and sets callerStack as that cause. If e has no cause,
    // nothing is attached. If the root's cause was already initialised, initCause throws
    // IllegalStateException and the trace is dropped.
    Throwable lastCause = e.getCause();
    if (lastCause != null) {
      while (lastCause.getCause() != null) {
        lastCause = lastCause.getCause();
      }

      try {
        lastCause.initCause(callerStack);
      } catch (IllegalStateException ignored) {
      }
    }
  }

  public String getLogPrefix() {
    // Prepended to every message that log() writes; subclasses can override it.
    return "";
  }

  protected boolean traceLog() {
    // Lets callers skip building TRACE strings when nothing would be written.
    return _loggingActive && Logging.isTraceEnabled(LOGGER);
  }

  protected void log(final LogLevel level, final String message) {
    this.log(level, message, null);
  }

  protected void log(final LogLevel level, final String message, final Throwable throwable) {
    this.log(level, message, throwable, LOGGER);
  }

  protected void log(final LogLevel level, final String message, final Throwable throwable, final Class<?> logger) {
    // ERROR is written whenever logging is active, without a level check; every other level first
    // asks Logging whether it is enabled for the given logger.
    if (!_loggingActive) return;

    switch (level) {
      case DEBUG:
        if (Logging.isDebugEnabled(logger)) {
          if (throwable != null) {
            Logging.logDebug(this.getLogPrefix() + message, throwable, logger);
          } else {
            Logging.logDebug(this.getLogPrefix() + message, logger);
          }
        }
        break;
      case INFO:
        if (Logging.isInfoEnabled(logger)) {
          if (throwable != null) {
            Logging.logInfo(this.getLogPrefix() + message, throwable, logger);
          } else {
            Logging.logInfo(this.getLogPrefix() + message, logger);
          }
        }
        break;
      case ERROR:
        if (throwable != null) {
          Logging.logError(this.getLogPrefix() + message, throwable, logger);
        } else {
          Logging.logError(this.getLogPrefix() + message, logger);
        }
        break;
      case WARN:
        if (Logging.isWarnEnabled(logger)) {
          if (throwable != null) {
            Logging.logWarning(this.getLogPrefix() + message, throwable, logger);
          } else {
            Logging.logWarning(this.getLogPrefix() + message, logger);
          }
        }
        break;
      case TRACE:
        if (Logging.isTraceEnabled(logger)) {
          if (throwable != null) {
            Logging.logTrace(this.getLogPrefix() + message, throwable, logger);
          } else {
            Logging.logTrace(this.getLogPrefix() + message, logger);
          }
        }
        break;
    }
  }

  public boolean logCallerStack() {
    // Exposes _logCallerStack to callers outside this class.
    return _logCallerStack;
  }

  // ActionProcesses are only processed single-threaded: no new process starts while one is running
  private AbstractActionProcess startProcessing() {
    // A non-empty queue is left untouched while another process holds the slot, so at most one
    // process runs at a time.
    synchronized (_actionQueue) {
      if (_processing > 0 || _actionQueue.isEmpty()) {
        return null;
      }
      // The slot is taken and the started event fired under the same lock as the dequeue, so a
      // concurrent drain cannot start a second process.
      _processing++;
      final AbstractActionProcess process = _actionQueue.removeFirst();
      this.fireProcessStarted(process);
      return process;
    }
  }

  private void onProcessDone() {
    synchronized (_actionQueue) {
      // Counts the release before the slot is freed, so doProcess's snapshot comparison sees it.
      _processed++;
      if (--_processing == 0) {
        this.fireProcessFinished();
      }
      // Schedules a drain if work is waiting; the command finds the slot free because it was just
      // released.
      this.scheduleOnDemand();
    }
  }

  private void scheduleOnDemand() {
    synchronized (_actionQueue) {
      // At most one drain is pending at a time, and none is scheduled for an empty queue.
      if (_processingTask == null && !_actionQueue.isEmpty()) {
        _processingTask = _repeater.schedule(0, new Scheduler.Command() {
          @Override
          public void execute() {
            synchronized (_actionQueue) {
              // Cleared before draining so that a process enqueued during the drain can schedule
              // another drain; that drain returns at once if the slot is still held.
              _processingTask = null;
            }
            doProcess();
          }
        });
      }
    }
  }

  // -- accessors --

  public int getProcessingQueueSize() {
    // Counts processes waiting, not the one currently running.
    synchronized (_actionQueue) {
      return _actionQueue.size();
    }
  }

  public boolean isProcessing() {
    synchronized (_actionQueue) {
      // True from startProcessing until the matching onProcessDone.
      return _processing != 0;
    }
  }

  public long getProcessedTasks() {
    // Increments once per released process, including registration processes.
    return _processed;
  }

  public int getGrantorCount() {
    synchronized (_actionQueue) {
      // A grantor registered for three types counts three.
      return this.count(_grantors.values());
    }
  }

  public int getHandlerCount() {
    synchronized (_actionQueue) {
      // A handler registered for several types counts once per type.
      return this.count(_handlers.values());
    }
  }

  /**
   * @return registered action handlers
   */
  protected String[] getHandlers(final String actionTypeName) {
    // Finds the type by comparing names. An unknown name leaves type null, HashMap.get(null)
    // returns null, and the result is an empty array. Handlers are listed by their toString,
    // sorted.
    final List<String> handlerForType = new ArrayList<String>();

    synchronized (_actionQueue) {
      ActionEventType type = null;
      for (final ActionEventType actionEventType : _handlers.keySet()) {
        if (actionEventType.getName().equals(actionTypeName)) {
          type = actionEventType;
          break;
        }
      }

      final HashSet<ActionHandler> handlers = _handlers.get(type);
      if (handlers != null) {
        for (final ActionHandler handler : handlers) {
          handlerForType.add(String.valueOf(handler));
        }
      }
    }
    Collections.sort(handlerForType);

    return handlerForType.toArray(new String[handlerForType.size()]);
  }

  protected String[] getActionType2HandlerCount() {
    // Each entry reads type name, then the handler count in brackets, e.g. a type with two
    // handlers gives "name[2]"; the list is sorted by that text.
    final List<String> actionStrings = new ArrayList<String>();

    synchronized (_actionQueue) {
      for (final Map.Entry<ActionEventType, HashSet<ActionHandler>> type2HandlersEntry : _handlers.entrySet()) {
        final StringBuilder buf = new StringBuilder();
        buf.append(type2HandlersEntry.getKey().getName());
        buf.append('[').append(type2HandlersEntry.getValue().size());
        buf.append(']');
        actionStrings.add(buf.toString());
      }
    }
    Collections.sort(actionStrings);

    return actionStrings.toArray(new String[actionStrings.size()]);
  }

  public int getModelCount() {
    synchronized (_actionQueue) {
      return _models.size();
    }
  }

  protected String[] getModels() {
    // Names of model types that have a registered owner, sorted.
    final List<String> actionStrings = new ArrayList<String>();

    synchronized (_actionQueue) {
      for (final ModelType modelType : _models.keySet()) {
        actionStrings.add(modelType.getName());
      }
    }
    Collections.sort(actionStrings);

    return actionStrings.toArray(new String[actionStrings.size()]);
  }

  protected String[] getModel2ListenerCount() {
    // Same "name[count]" form as getActionType2HandlerCount, counting model change listeners per
    // model type.
    final List<String> actionStrings = new ArrayList<String>();

    synchronized (_actionQueue) {
      for (final Map.Entry<ModelType, Set<ModelChangeListener>> modelTypeSetEntry : _modelListeners.entrySet()) {
        final StringBuilder buf = new StringBuilder();
        buf.append(modelTypeSetEntry.getKey().getName());
        buf.append('[').append(modelTypeSetEntry.getValue().size());
        buf.append(']');
        actionStrings.add(buf.toString());
      }
    }
    Collections.sort(actionStrings);

    return actionStrings.toArray(new String[actionStrings.size()]);
  }

  /**
   * @return registered model change listeners
   */
  protected String[] getModelListener(final String modelTypeName) {
    // Same lookup as getHandlers: an unknown model type name yields an empty array.
    final List<String> listenerForType = new ArrayList<String>();

    synchronized (_actionQueue) {
      ModelType type = null;
      for (final ModelType modelType : _modelListeners.keySet()) {
        if (modelType.getName().equals(modelTypeName)) {
          type = modelType;
          break;
        }
      }

      final Set<ModelChangeListener> listeners = _modelListeners.get(type);
      if (listeners != null) {
        for (final ModelChangeListener listener : listeners) {
          listenerForType.add(String.valueOf(listener));
        }
      }
    }
    Collections.sort(listenerForType);

    return listenerForType.toArray(new String[listenerForType.size()]);
  }

  public int getModelChangeListenerCount() {
    synchronized (_actionQueue) {
      // A listener watching several model types counts once per type.
      return this.count(_modelListeners.values());
    }
  }

  public int getStateChangeListenerCount() {
    synchronized (_actionQueue) {
      // Each state listener watches one type, so this equals the number of registered state
      // listeners.
      return this.count(_stateListeners.values());
    }
  }

  private <T extends Collection<?>> int count(final Iterable<T> collections) {
    // Sums the sizes of the given collections; an empty map gives 0.
    int count = 0;
    for (final Collection<?> handlers : collections) {
      count += handlers.size();
    }
    return count;
  }

  // ------------------------------------------------------------------

  private class ActionProcessorSysBean implements SysBean {

    /**
     * Management view of this processor. Its attributes and operations read and change the
     * enclosing instance's counters and flags.
     */
    @Override
    public String getName() {
      return "ActionProcessor";
    }

    @Override
    public Collection<Attribute<?>> getSysBeanAttributes() {
      return Arrays.asList(//
        new ReadOnlyAttribute<Integer>("grantorCount", Integer.class, "Number of registered grantors, whereas grantors for several types count multiple.") {
          @Override
          public Integer getValue() {
            return getGrantorCount();
          }
        },

        new ReadOnlyAttribute<Integer>("handlerCount", Integer.class, "Number of registered handlers, whereas handlers for several types count multiple.") {
          @Override
          public Integer getValue() {
            return getHandlerCount();
          }
        },

        new ReadOnlyAttribute<String[]>("handlerActionTypes", String[].class, "Action types of registered handlers.") {
          @Override
          public String[] getValue() {
            return getActionType2HandlerCount();
          }
        },

        new ReadOnlyAttribute<Integer>("modelCount", Integer.class, "Number of registered model owners.") {
          @Override
          public Integer getValue() {
            return getModelCount();
          }
        },

        new ReadOnlyAttribute<String[]>("models", String[].class, "Names of registered models.") {
          @Override
          public String[] getValue() {
            return getModels();
          }
        },

        new ReadOnlyAttribute<String[]>("modelToListenerCount", String[].class, "Model types to registered listener count.") {
          @Override
          public String[] getValue() {
            return getModel2ListenerCount();
          }
        },

        new ReadOnlyAttribute<Integer>("modelChangeListenerCount", Integer.class, "Number of registered model change listener.") {
          @Override
          public Integer getValue() {
            return getModelChangeListenerCount();
          }
        },

        new ReadOnlyAttribute<Integer>("stateChangeListenerCount", Integer.class, "Number of registered state change listener.") {
          @Override
          public Integer getValue() {
            return getStateChangeListenerCount();
          }
        },

        new ReadOnlyAttribute<Boolean>("processing", Boolean.class, "Is action processor is currently active.") {
          @Override
          public Boolean getValue() {
            return isProcessing();
          }
        },

        new ReadOnlyAttribute<Integer>("processingQueueSize", Integer.class, "Number of tasks waiting to be processed.") {
          @Override
          public Integer getValue() {
            return getProcessingQueueSize();
          }
        },

        new ReadOnlyAttribute<Long>("processedTasks", Long.class, "Total number of processed tasks.") {
          @Override
          public Long getValue() {
            return getProcessedTasks();
          }
        },

        new ReadOnlyAttribute<Long>("processingRate", Long.class, "Latest processed tasks.") {
          // Each read adds the number of tasks processed since the previous read to the Ring and
          // returns the Ring's total. With last starting at 0, reads at 10 and then 15 processed
          // tasks add 10 and then 5.
          private final Ring ring = new Ring(9);
          private long last;

          @Override
          public Long getValue() {
            ring.add(getProcessedTasks() - last);
            last = getProcessedTasks();
            return ring.total();
          }
        },

        new ReadWriteAttribute<Boolean>("loggingActive", Boolean.class, "Activates/deactivates logging") {
          @Override
          public Boolean getValue() {
            // Reads the outer _loggingActive, so changes through setValue take effect on the next
            // log call.
            return _loggingActive;
          }

          @Override
          public void setValue(final Boolean value) throws UnsupportedOperationException {
            // Also switches off ERROR logging, since log() checks this flag first.
            _loggingActive = value;
          }
        },

        new ReadWriteAttribute<Boolean>("logCallerStack", Boolean.class, "Activates/Deactivates caller stack logging.") {
          @Override
          public Boolean getValue() {
            return _logCallerStack;
          }

          @Override
          public void setValue(final Boolean value) throws UnsupportedOperationException {
            // Only affects TRACE scheduling messages in enqueueProcess.
            _logCallerStack = value;
          }
        }

      );
    }

    @Override
    public Collection<Operation> getSysBeanOperations() {
      return Arrays.asList( //
        new SetterOperation<Boolean>("enqueueProcessAllowed", "Allows/Denies to enqueue new processes", Boolean.class) {
          @Override
          protected void set(final Boolean value) {
            _enqueueAllowed = value;
          }
        },

        new GetterOperation<String[], String>("getHandlersForType", "Get registered handlers for a specific type", String[].class, String.class) {
          @Override
          protected String[] get(final String type) {
            // Delegates to getHandlers, which takes the queue lock.
            return getHandlers(type);
          }
        },

        new GetterOperation<String[], String>("getModelListenerForType", "Get registered model listener for a specific type", String[].class, String.class) {
          @Override
          protected String[] get(final String type) {
            // Delegates to getModelListener, which takes the queue lock.
            return getModelListener(type);
          }
        }
      );
    }

    @Override
    public Collection<Class<? extends RegistryEntry>> getRegistryTypes() {
      // Files this bean under the SysBean registry type when it is registered.
      return Collections.<Class<? extends RegistryEntry>>singleton(SysBean.class);
    }
  }

  /**
   * @return is action processor used in development mode (more verbose logging)
   */
  protected boolean isDevMode() {
    // When true, ActionProcessDelegate.handle logs events with no handlers at WARN instead of
    // TRACE.
    return false;
  }

  // ------------------------------------------------------------------

  class ActionProcessDelegate {

    /**
     * The process this delegate works for; its grant cache, change set and dirty set are read and
     * written by every method here.
     */
    final AbstractActionProcess _process;

    ActionProcessDelegate(final AbstractActionProcess abstractActionProcess) {
      _process = abstractActionProcess;
    }

    /**
     * Reuses a decision already cached in the process. With no grantors the type is granted and
     * cached. Otherwise the type is cached as granted first, so a nested grant for the same type
     * returns at once. Then every grantor is asked, and the counter tracks outstanding answers.
     * Three grantors that all grant count 3, 2, 1, 0, and onGrant fires. Grant then reject sets
     * the counter to 0 and calls onReject, and a later answer is ignored.
     */
    public void grant(final ActionEvent event, final GrantCallback callback) {
      final ActionEventType type = event.getType();
      if (_process.hasGrant(type)) {
        final boolean result = _process.isGranted(type);
        if (result) {
          callback.onGrant();
        } else {
          callback.onReject();
        }
        return;
      }

      final Set<ActionGrantor> grantors = _grantors.get(event.getType());
      if (grantors == null || grantors.isEmpty()) {
        _process.putGrant(type, true);
        callback.onGrant();
      } else {
        _process.putGrant(type, true);

        // A one-element array, so the anonymous callbacks can change the shared count.
        final int[] counter = {grantors.size()};
        try {
          for (final ActionGrantor grantor : grantors) {
            // Stops asking further grantors once an earlier answer, delivered synchronously,
            // already rejected or failed.
            if (counter[0] == 0) break; // fail-fast!
            if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "grant: " + event + " (" + grantor + ")");
            final Grant<?> grant = grantor.getGrant(_process, event);
            final GrantCallback handleCallback = new GrantCallback() {
              @Override
              public void onGrant() {
                this.handleGrantResult(true);
              }

              @Override
              public void onReject() {
                this.handleGrantResult(false);
              }

              // A failure ends the count, so later answers from other grantors are ignored.
              @Override
              public void onFailure(final Throwable cause) {
                counter[0] = 0;
                callback.onFailure(cause);
              }

              public void handleGrantResult(final boolean granted) {
                if (counter[0] == 0) return; // fail-fast!
                counter[0]--;
                if (!granted) {
                  counter[0] = 0;
                  callback.onReject();
                } else if (counter[0] == 0) {
                  _process.putGrant(type, true);
                  callback.onGrant();
                }
              }
            };

            requestGrant(grant, handleCallback);
          }
        } catch (RuntimeException e) {
          // An exception from getGrant or requestGrant ends the loop and reports the failure to
          // the caller's callback.
          callback.onFailure(e);
        } catch (Error e) {
          callback.onFailure(e);
        }
      }
    }

    /**
     * Dispatches on the grant's key and turns the result into grantCallback.onGrant or onReject
     * through the boolean returned by grant.getCallback(). LOCAL calls that callback with a null
     * result. REQUIRE first grants each required event in this process. ASYNC lets the grant's
     * async callback answer directly. Any other key is sent to the remote processor as Kind.GRANT.
     */
    private <R extends Serializable> void requestGrant(final Grant<R> grant, final GrantCallback grantCallback) {
      final ResultCallback<RemoteProcessResult<R>> requestCallback = new ResultCallback<RemoteProcessResult<R>>() {
        @Override
        public void onFailure(final Throwable caught) {
          this.handleGrantResult(grant.getCallback().onFailure(caught));
        }

        @Override
        public void onSuccess(final RemoteProcessResult<R> result) {
          this.handleGrantResult(grant.getCallback().onSuccess(result != null ? result.getResult() : null));
        }

        public void handleGrantResult(final boolean granted) {
          if (granted) {
            grantCallback.onGrant();
          } else {
            grantCallback.onReject();
          }
        }
      };

      if (Grant.Key.LOCAL.equals(grant.getKey())) {
        requestCallback.onSuccess(null); // was ausgefuehrt wird ist bereits 'grant.getCallback()'
      } else if (Grant.Key.REQUIRE.equals(grant.getKey())) {
        // Types are removed one at a time, so a required type listed twice must be granted twice
        // before the list is empty.
        final List<ActionEventType> remaining = new ArrayList<ActionEventType>();
        for (final ActionEvent requiredEvent : grant.getEvents()) {
          remaining.add(requiredEvent.getType());
        }

        for (final ActionEvent requiredEvent : grant.getEvents()) {
          this.grant(requiredEvent, new GrantCallback() {
            @Override
            public void onGrant() {
              if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "got grant: " + requiredEvent);
              // Cached so that a later handle of the required event in this process passes its
              // hasGrant check.
              _process.putGrant(requiredEvent.getType(), true);

              remaining.remove(requiredEvent.getType());
              if (remaining.isEmpty()) {
                requestCallback.onSuccess(null); // was ausgefuehrt wird ist bereits 'grant.getCallback()'
              }
            }

            @Override
            public void onReject() {
              // A rejection becomes a failure with a null cause, so
              // grant.getCallback().onFailure(null) decides the outcome.
              this.onFailure(null);
            }

            @Override
            public void onFailure(final Throwable cause) {
              // Caches the rejection so a later grant of this type in the same process returns
              // onReject without asking grantors again.
              _process.putGrant(requiredEvent.getType(), false);
              requestCallback.onFailure(cause);
            }
          });
        }
      } else if (Grant.Key.ASYNC.equals(grant.getKey())) {
        // The async callback receives grantCallback directly, so its answer bypasses
        // grant.getCallback().
        grant.getAsyncCallback().getGrant(grantCallback);
      } else {
        if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "process remote grant: " + grant.getKey());
        // The remote result is unwrapped in requestCallback.onSuccess; a null result reaches the
        // grant's callback as null.
        _remoteProcessor.process(Kind.GRANT, grant.getKey(), grant.getRequest(), requestCallback);
      }
    }

    /**
     * Needs a grant for the type already cached in this process, otherwise it throws
     * NotGrantedException. With no handlers it completes at once. Otherwise every handler runs and
     * the caller hears once when all have finished, with the last recorded failure if any. Two
     * handlers where the first fails with X and the second succeeds count 1, then 0, and report
     * onFailure(X).
     */
    public void handle(final ActionEvent event, final HandleCallback callback) {
      final ActionEventType type = event.getType();
      if (!_process.hasGrant(type)) {
        final NotGrantedException e = new NotGrantedException(type);
        AbstractActionProcessor.this.log(LogLevel.WARN, "ActionEvent not granted: " + event);
        throw e;
      }

      final HashSet<ActionHandler> handlers = _handlers.get(type);
      if (handlers == null || handlers.isEmpty()) {
        if (AbstractActionProcessor.this.isDevMode()) {
          AbstractActionProcessor.this.log(LogLevel.WARN, "no handlers found: " + event);
        } else {
          if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "no handlers found: " + event);
        }
        callback.onHandled();
      } else {
        // Counted down once per handler, whether it succeeded or failed.
        final int[] counter = {handlers.size()};
        final LinkedList<Throwable> failures = new LinkedList<Throwable>();

        for (final ActionHandler handler : handlers) {
          if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "handle: " + event + " (" + handler + ")");
          final HandleCallback handleCallback = new HandleCallback() {
            @Override
            public void onHandled() {
              this.handleDone();
            }

            @Override
            public void onFailure(final Throwable cause) {
              failures.add(cause);
              this.handleDone();
            }

            private void handleDone() {
              counter[0]--;
              if (counter[0] == 0) {
                if (failures.isEmpty()) {
                  callback.onHandled();
                } else {
                  callback.onFailure(failures.getLast());
                }
              }
            }
          };

          try {
            final Handle<?> handle = handler.getHandle(_process, event);
            this.requestHandle(handle, handleCallback);
          } catch (NotGrantedException e) {
            handleCallback.onFailure(e);
          } catch (RuntimeException e) {
            // Other exceptions get the process's caller trace attached and are logged before being
            // recorded as the handler's failure.
            initCallerStack(_process, e);
            AbstractActionProcessor.this.log(LogLevel.ERROR, "Handle failed [" + event + "]!", e);
            handleCallback.onFailure(e);
          } catch (Error e) {
            initCallerStack(_process, e);
            AbstractActionProcessor.this.log(LogLevel.ERROR, "Handle failed [" + event + "]!", e);
            handleCallback.onFailure(e);
          }
        }
      }
    }

    /**
     * Unlike requestGrant, a remote failure goes only to the handle's own callback and the handler
     * is still counted as handled, so it never reaches the failures list in handle. LOCAL calls
     * the handle's callback with a null result. ASYNC passes the counting callback straight to the
     * async handle, and other keys go to the remote processor as Kind.HANDLE.
     */
    private <R extends Serializable> void requestHandle(final Handle<R> handle, final HandleCallback handleCallback) {
      final ResultCallback<RemoteProcessResult<R>> requestCallback = new ResultCallback<RemoteProcessResult<R>>() {
        @Override
        public void onFailure(final Throwable caught) {
          handle.getCallback().onFailure(caught);
          handleCallback.onHandled();
        }

        @Override
        public void onSuccess(final RemoteProcessResult<R> result) {
          handle.getCallback().onSuccess(result != null ? result.getResult() : null);
          handleCallback.onHandled();
        }
      };

      if (Handle.Key.LOCAL.equals(handle.getKey())) {
        requestCallback.onSuccess(null);
      } else if (Handle.Key.REQUIRE.equals(handle.getKey())) {
        // Required events are handled one after another. A failure is seen only if it is reported
        // before this.handle returns, and the first one stops the loop. A required event without a
        // cached grant makes this.handle throw NotGrantedException, which the catch in handle
        // records.
        for (final ActionEvent requiredEvent : handle.getEvents()) {
          final Throwable[] failure = new Throwable[1];
          this.handle(requiredEvent, new HandleCallback() {
            @Override
            public void onHandled() {
            }

            @Override
            public void onFailure(final Throwable cause) {
              failure[0] = cause;
            }
          });
          if (failure[0] != null) {
            requestCallback.onFailure(failure[0]);
            return;
          }
        }
        requestCallback.onSuccess(null);
      } else if (Handle.Key.ASYNC.equals(handle.getKey())) {
        handle.getAsyncCallback().getHandle(handleCallback);
      } else {
        if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "process remote handle: " + handle.getKey());
        // The remote result is unwrapped in requestCallback.onSuccess, and the handler then counts
        // as handled.
        _remoteProcessor.process(Kind.HANDLE, handle.getKey(), handle.getRequest(), requestCallback);
      }
    }

    /**
     * Repeats because listeners may mark further models changed. Each type is notified at most
     * once per call, and a type changed again is logged at INFO and dropped. If A changes and its
     * listener marks B, a second round notifies B. If B's listener then marks A, a third round
     * drops A and the loop ends with no changes left.
     */
    public void notifyAllModelListeners() {
      if (_process.getChanges().isEmpty()) return;

      final Set<ModelType> alreadyNotified = new HashSet<ModelType>();
      do {
        final Set<ModelType> changedTypes = new HashSet<ModelType>(_process.getChanges());
        // Cleared before the listeners run, so the changes they mark are gathered for the next
        // round.
        _process.getChanges().clear();

        for (final ModelType type : changedTypes) {
          if (alreadyNotified.add(type)) {
            if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "notify for model: " + type);

            final ModelChangeEvent event = createModelChangeEvent(type);
            final Set<ModelChangeListener> listeners = _modelListeners.get(type);
            if (listeners != null) {
              // Iterates a copy, so a listener set changed during a listener call does not disturb
              // the loop.
              final Collection<ModelChangeListener> copy = new ArrayList<ModelChangeListener>(listeners);
              for (final ModelChangeListener listener : copy) {
                try {
                  listener.onModelChange(_process, event);
                } catch (RuntimeException e) {
                  AbstractActionProcessor.this.log(LogLevel.ERROR, "unhandled exception in listener " + listener, e);
                } catch (Error e) {
                  AbstractActionProcessor.this.log(LogLevel.ERROR, "unhandled exception in listener " + listener, e);
                }
              }
            }
          } else {
            AbstractActionProcessor.this.log(LogLevel.INFO, "Circular model dependencies detected, ignore further changes of model-type: " + type);
          }
        }
      } while (!_process.getChanges().isEmpty());
    }

    /**
     * Clears the grant cache so each dirty type is asked of its grantors again. Each type is
     * granted with a stub event that has a null payload, its state listeners are told the result,
     * and the callback fires onDone after every type has answered, or onFailure once on the first
     * failure. An empty dirty set calls onDone at once.
     */
    public void checkDirtyGrants(final DoneCallback callback) {
      _process.clearGrants();

      final Set<ActionEventType> dirtyStates = _process.getDirtyStates();
      if (dirtyStates.isEmpty()) {
        callback.onDone();
        return;
      }

      final int[] counter = {dirtyStates.size()};
      // From here on isHandleGrant returns false for this process, and the process is what
      // grantors receive in getGrant.
      _process.setHandleGrant(false); // don't allow to handle while grant checks

      for (final ActionEventType type : dirtyStates) {
        final ActionEvent stubEvent = new DefaultActionEvent(type, null) {
          @Override
          public String toString() {
            return "CheckDirtyGrantStubEvent[" + this.getType() + ']';
          }
        };
        this.grant(stubEvent, new GrantCallback() {
          @Override
          public void onGrant() {
            this.handleGrantResult(true);
          }

          @Override
          public void onReject() {
            this.handleGrantResult(false);
          }

          @Override
          public void onFailure(final Throwable cause) {
            // State listeners are disabled for a failed type even after the outcome was already
            // reported.
            notifyStateListeners(type, false);
            if (counter[0] == 0) return;
            counter[0] = 0;
            callback.onFailure(cause);
          }

          private void handleGrantResult(final boolean granted) {
            notifyStateListeners(type, granted);
            // Once a failure has zeroed the counter, later answers still reach the listeners but
            // no longer touch the callback.
            if (counter[0] == 0) return;
            counter[0]--;
            if (counter[0] == 0) {
              callback.onDone();
            }
          }
        });
      }
    }

    void notifyStateListeners(final ActionEventType type, final boolean granted) {
      // Caches the result for the rest of the process before telling the listeners.
      _process.putGrant(type, granted);
      final Set<StateChangeListener> listeners = _stateListeners.get(type);
      if (listeners != null) {
        for (final StateChangeListener listener : listeners) {
          if (granted) {
            listener.onEnable();
          } else {
            listener.onDisable();
          }
        }
      }
    }
  }

  /**
   * State of one queued unit of work: grant decisions made so far, model types marked changed,
   * action types marked dirty, and the delegate that runs grants and handles against the
   * processor's maps. The CallerStack is created on the thread that constructs the process.
   */
  abstract class AbstractActionProcess implements ActionProcess {

    /**
     * The presence of a key means the type was decided. A null value counts as granted in
     * isGranted.
     */
    final Map<ActionEventType, Boolean> _carryGrants;
    /**
     * Filled by markChanged and drained by notifyAllModelListeners.
     */
    final Set<ModelType> _changes;
    /**
     * Filled by markDirty and read by checkDirtyGrants to choose which types to re-grant.
     */
    final Set<ActionEventType> _dirtyStates;
    final ActionProcessDelegate _delegate;

    private final CallerStack _callerTrace;
    private boolean _isHandleGrant = true;

    AbstractActionProcess() {
      _carryGrants = new HashMap<ActionEventType, Boolean>();
      _changes = new HashSet<ModelType>();
      _dirtyStates = new HashSet<ActionEventType>();
      _delegate = new ActionProcessDelegate(this);
      _callerTrace = new CallerStack();
    }

    public CallerStack getCallerTrace() {
      return _callerTrace;
    }

    public void grant(final ActionEvent event, final GrantCallback callback) {
      _delegate.grant(event, callback);
    }

    public void handle(final ActionEvent event, final HandleCallback callback) {
      _delegate.handle(event, callback);
    }

    @Override
    public void markChanged(final ModelOwner owner) {
      final ModelType type = owner.getModelType();
      // Only the owner registered for its type can mark the model changed; calls from any other
      // owner are ignored.
      if (owner == _models.get(type)) {
        _changes.add(type);
        if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "model changed: " + type);
      }
    }

    @Override
    public void markDirty(final ActionEventType... types) {
      this.markDirty(Arrays.asList(types));
    }

    @Override
    public void markDirty(final Collection<ActionEventType> types) {
      // A set, so marking a type twice re-checks it once.
      _dirtyStates.addAll(types);
      if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "actions dirty: " + types);
    }

    public void notifyModelListeners() {
      _delegate.notifyAllModelListeners();
    }

    public void notifyStateListeners(final DoneCallback callback) {
      _delegate.checkDirtyGrants(callback);
    }

    public void clearGrants() {
      _carryGrants.clear();
    }

    public Set<ModelType> getChanges() {
      return _changes;
    }

    public Set<ActionEventType> getDirtyStates() {
      return _dirtyStates;
    }

    public boolean hasGrant(final ActionEventType type) {
      return _carryGrants.containsKey(type);
    }

    public boolean isGranted(final ActionEventType type) {
      final Boolean grant = _carryGrants.get(type);
      // An absent type gives false, a null value gives true, and TRUE or FALSE give themselves.
      return this.hasGrant(type) && (grant == null || grant);
    }

    public void putGrant(final ActionEventType type, final Boolean given) {
      // A null value is stored as decided and later read as granted.
      _carryGrants.put(type, given);
    }

    public void setHandleGrant(final boolean isDirtStateGrant) {
      // False while checkDirtyGrants is re-granting dirty types.
      _isHandleGrant = isDirtStateGrant;
    }

    @Override
    public boolean isHandleGrant() {
      return _isHandleGrant;
    }
  }

  // ------------------------------------------------------------------

  class RegisterProcess extends AbstractActionProcess {
    /**
     * True to add the component, false to remove it.
     */
    private final boolean _register;
    private final ActionProcessingComponent _task;
    private final DoneCallback _registerCallback;
    /**
     * The listener registered by this process, remembered so start can send it the current models.
     */
    private ModelChangeListener _modelListener;
    /**
     * The state listener registered by this process, set through introduce so start can mark its
     * type dirty.
     */
    private StateChangeListener _stateListener;

    RegisterProcess(final boolean register, final ActionProcessingComponent task, final DoneCallback registerCallback) {
      _register = register;
      _task = task;
      _registerCallback = registerCallback;
    }

    @Override
    public void start() {
      // Other exceptions from register escape start; doProcess then releases the slot and
      // rethrows.
      if (_register) {
        try {
          this.register();
        } catch (RegistrationRejectedException e) {
          AbstractActionProcessor.this.log(LogLevel.ERROR, "Failure during task registration!", e);
          // The undo is queued as a separate unregister process, so it runs after this one.
          AbstractActionProcessor.this.unregister(_task);
          try {
            if (_registerCallback != null) {
              _registerCallback.onFailure(e);
            }
          } finally {
            // start returns here without the listener steps, so the slot must be released on this
            // path.
            onProcessDone();
          }
          return;
        }
      }
      else this.unregister();

      // A new model listener receives an event for each type it watches that already has an owner.
      // Types in this process's change set are skipped because notifyModelListeners delivers them
      // next. For a listener on A and B where only A has an owner, it gets one event for A.
      if (_modelListener != null) {
        final HashSet<ModelType> modelTypes = new HashSet<ModelType>(_modelListener.getModelTypes());
        modelTypes.removeAll(this.getChanges());
        for (final ModelType modelType : modelTypes) {
          if (_models.containsKey(modelType)) {
            _modelListener.onModelChange(this, createModelChangeEvent(modelType));
          }
        }
      }

      this.notifyModelListeners();

      if (_stateListener != null) {
        // Marking the type dirty makes checkDirtyGrants grant it and tell the new listener whether
        // it starts enabled or disabled.
        this.markDirty(_stateListener.getActionType());
      }

      final DoneCallback callBack = new DoneCallback() {
        @Override
        public void onDone() {
          try {
            if (_registerCallback != null) {
              _registerCallback.onDone();
            }

            if (_task instanceof RegistrationListener) {
              // The component learns of its registration only after the grant checks finish.
              if (_register) ((RegistrationListener) _task).registered(AbstractActionProcessor.this);
              else ((RegistrationListener) _task).unregistered(AbstractActionProcessor.this);
            }
          } finally {
            onProcessDone();
          }
        }

        @Override
        public void onFailure(final Throwable cause) {
          AbstractActionProcessor.this.log(LogLevel.ERROR, "Failure during task registration!", cause);

          // On failure onDone is never called, so this path frees the slot and reports the failure.
          try {
            if (_registerCallback != null) {
              _registerCallback.onFailure(cause);
            }
          } finally {
            onProcessDone();
          }
        }
      };
      // If every grant check completes synchronously, the callback has already released the
      // processing slot here.
      this.notifyStateListeners(callBack);
    }

    @SuppressWarnings("unchecked")
    private void unregister() {
      // Follows the same order as register, removing the component from each role it implements.
      if (_task instanceof Registries) {
        final Registries registries = (Registries) _task;
        for (final Class<? extends RegistryEntry> type : registries.getRegistryTypes()) {
          unregisterRegistry(registries.getRegistry(type));
        }
      }

      if (_task instanceof Registry<?>) {
        unregisterRegistry((Registry<RegistryEntry>) _task);
      }

      if (_task instanceof RegistryEntry) {
        unregisterRegistryEntry((RegistryEntry) _task);
      }

      if (_task instanceof ModelOwner) {
        final ModelOwner owner = (ModelOwner) _task;
        // Marked changed while still the owner, so listeners of the type are told the model is gone.
        markChanged(owner);
        unregisterModel(owner);
      }

      if (_task instanceof ModelChangeListener) {
        final ModelChangeListener listener = (ModelChangeListener) _task;
        unregisterModelListener(listener);
      }

      if (_task instanceof ActionGrantor) {
        final ActionGrantor grantor = (ActionGrantor) _task;
        unregisterGrantor(grantor);
        // Types that lost this grantor are re-granted in this process, so state listeners see the
        // new outcome.
        for (final ActionEventType type : grantor.getGrantTypes()) {
          this.markDirty(type);
        }
      }

      if (_task instanceof ActionHandler) {
        unregisterHandler((ActionHandler) _task);
      }

      if (_task instanceof StateChangeListener) {
        unregisterStateListener((StateChangeListener) _task);
      }
    }

    @SuppressWarnings("unchecked")
    private void register() {
      // Registries are set up before entries, so a component that is both a registry and an entry
      // of its own type is added to itself.
      if (_task instanceof Registries) {
        final Registries registries = (Registries) _task;
        for (final Class<? extends RegistryEntry> type : registries.getRegistryTypes()) {
          registerRegistry(registries.getRegistry(type));
        }
      }

      if (_task instanceof Registry<?>) {
        registerRegistry((Registry<RegistryEntry>) _task);
      }

      if (_task instanceof RegistryEntry) {
        registerRegistryEntry((RegistryEntry) _task);
      }

      if (_task instanceof ModelOwner) {
        final ModelOwner owner = (ModelOwner) _task;
        // May throw RegistrationRejectedException after the registry steps above already ran;
        // start's catch queues an unregister to undo them.
        registerOwner(owner);
        markChanged(owner);
      }

      if (_task instanceof ModelChangeListener) {
        final ModelChangeListener listener = (ModelChangeListener) _task;
        _modelListener = registerModelListener(listener);
      }

      if (_task instanceof ActionGrantor) {
        final ActionGrantor grantor = (ActionGrantor) _task;
        registerGrantor(grantor);
        this.markDirty(grantor.getGrantTypes()); // mark all grants for state change listeners to be introduced!
      }

      if (_task instanceof ActionHandler) {
        registerHandler((ActionHandler) _task);
      }

      if (_task instanceof StateChangeListener) {
        final StateChangeListener listener = (StateChangeListener) _task;
        registerStateListener(listener);
        this.introduce(listener); // registered state listeners must be introduced to enable 'dirty' state!
      }
    }

    /**
     * Introduces the given state change listener.
     *
     * @param listener to be introduced. Must have been or is registered.
     */
    public void introduce(final StateChangeListener listener) {
      // A process remembers one state listener, and a later call replaces it.
      _stateListener = listener;
    }

    @Override
    public String getName() {
      // Gives "register:" or "unregister:" followed by the task's class name, '@' and its identity
      // hash in hex.
      return (!_register ? "un" : "") + "register:" + this.taskToString();
    }

    @Override
    public String toString() {
      return (!_register ? "Un" : "") + "RegisterProcess[" + this.taskToString() + "]@" + this.hashCode();
    }

    private String taskToString() {
      if (_task == null) {
        return "null";
      } else {
        // Uses the identity hash rather than toString, so the name does not depend on the task's
        // own methods.
        return _task.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(_task));
      }
    }
  }

  /**
   * Handles one event: grant, then handle, then model listeners, then the dirty-grant check, then
   * the done callback. A rejected grant finishes with onDone without running any handler, and a
   * grant or handle failure finishes with onFailure.
   */
  class InnerActionProcess extends AbstractActionProcess {
    final ActionEvent _event;
    /**
     * The wrapper built in _process, which releases the processing slot when either of its methods
     * runs.
     */
    private final DoneCallback _actionCallback;

    InnerActionProcess(final ActionEvent event, final DoneCallback actionCallback) {
      _event = event;
      _actionCallback = actionCallback;
    }

    @Override
    public void start() {
      // Everything after the grant runs from callbacks, so start may return before the process has
      // finished.
      this.grant(_actionCallback);
    }

    private void grant(final DoneCallback callback) {
      this.grant(_event, new GrantCallback() {
        @Override
        public void onGrant() {
          if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "got grant: " + _event);
          // The grant is now cached in this process, so handle's hasGrant check passes.
          handle(callback);
        }

        @Override
        public void onReject() {
          if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "grant rejected: " + _event);
          callback.onDone();
        }

        @Override
        public void onFailure(final Throwable cause) {
          if (traceLog()) AbstractActionProcessor.this.log(LogLevel.TRACE, "grant failed: " + _event, cause);
          callback.onFailure(cause);
        }
      });
    }

    protected void handle(final DoneCallback callback) {
      this.handle(_event, new HandleCallback() {
        @Override
        public void onHandled() {
          // Model listeners run first, then the dirty-grant check ends the process through the
          // callback.
          notifyListeners(callback);

        }

        @Override
        public void onFailure(final Throwable cause) {
          callback.onFailure(cause);
        }
      });
    }

    protected void notifyListeners(final DoneCallback callback) {
      this.notifyModelListeners();
      // The dirty-grant check calls the callback, so the slot is released only when that check
      // completes.
      this.notifyStateListeners(callback);
    }

    @Override
    public String getName() {
      // For example, an event whose type is named "save" gives "process:save".
      return "process:" + _event.getType().getName();
    }

    @Override
    public String toString() {
      return "InnerActionProcess[" + _event + "]@" + this.hashCode();
    }
  }

  // ------------------------------------------------------------------

  private static class DefaultModelChangeEvent implements ModelChangeEvent {

    /**
     * Type of the changed model, copied from the argument.
     */
    private final ModelType _type;
    /**
     * Current model of the type's owner at creation, or null when the type has no owner.
     */
    private final Object _model;

    private DefaultModelChangeEvent(final ModelType type, final Object model) {
      _type = type;
      _model = model;
    }

    @Override
    public ModelType getType() {
      return _type;
    }

    @Override
    public Object getModel() {
      return _model;
    }

    @Override
    public String toString() {
      return "ModelChangeEvent[type=" + _type + ",model=" + _model + ']';
    }
  }
}
