/*
 * Runs workflow transitions without a user interface by handing each transition to a separate
 * thread and letting the caller steer the manual activity it reaches. process() starts a
 * TransitionRunnable and waits on one Blocker until either the transition's operation agent calls
 * perform() or the thread ends. perform() then publishes an ActivityWorkflowProcessContextImpl and
 * parks the transition thread until the caller picks a transition or the error state on that
 * context. The caller's doTransition or gotoErrorState wakes the transition thread and then waits
 * on a second Blocker, which the runnable releases at the end of its run. When no manual activity
 * is reached, the caller gets a WorkflowProcessContextImpl that reports the step as already
 * finished.
 */
package de.galbevo.firstspirit.workflow;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.ThreadFactoryProvider;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskErrorInfo;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.WorkflowContext;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskErrorInfoImpl;
import de.galbevo.firstspirit.server.taskmanagement.TaskImpl;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.server.taskmanagement.TransitionParametersImpl;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class WorkflowAgentImpl implements WorkflowAgent
{

  /**
   * Class object used as the logging category for every Logging call in this file.
   */
  private static final Class<WorkflowAgentImpl> LOGGER = WorkflowAgentImpl.class;

  private final Project _project;
  private final UserService _userService;
  private final SpecialistsBroker _broker;
  /**
   * Optional; when null, executeTransition starts a plain thread from ThreadFactoryProvider
   * instead. Only the three-argument constructor sets it.
   */
  private ConnectionDelegatingSpecialistsBroker.Executor _executor;

  /**
   * How long perform() keeps the transition thread waiting for the caller's decision, in
   * milliseconds; the default is 300 s, i.e. 300000.
   */
  private int _blockTimeoutMilliSeconds = 300 * 1000;

  public WorkflowAgentImpl(UserService userService, SpecialistsBroker broker)
  {
    _project = userService.getProject();
    _userService = userService;
    _broker = broker;

    if (_project instanceof PublicAccess)
    {
      // The server property is given in seconds and converted here: a value of 60 gives 60 * 1000
      // = 60000 ms, and the fallback 300 gives 300000 ms. Projects that are not PublicAccess keep
      // the field default.
      _blockTimeoutMilliSeconds =
          ((PublicAccess) _project).getManagerProvider().getManager(ServerManager.class)
              .getIntProperty("workflow.api.timeout", 300) * 1000;
    }
  }

  public WorkflowAgentImpl(UserService userService, SpecialistsBroker broker,
      ConnectionDelegatingSpecialistsBroker.Executor executor)
  {
    this(userService, broker);
    _executor = executor;
  }

  @Override
  public WorkflowProcessContext startWorkflow(Workflow workflow)
  {
    _checkWorkflow(workflow);

    // No element is involved, so no element lock is taken; LockException and
    // ElementDeletedException are therefore treated as impossible and turned into an
    // IllegalStateException.
    try
    {
      return _startWorkflow(Task.Mode.NO_CONTEXT, null, null, workflow);
    }
    catch (LockException | ElementDeletedException e)
    {
      throw new IllegalStateException("unexpected locking during NO_CONTEXT workflow");
    }
  }

  @Override
  public WorkflowProcessContext startWorkflow(final Workflow workflow,
      IDProvider element) throws LockException, ElementDeletedException
  {

    if (workflow == null)
    {
      throw new IllegalArgumentException("workflow is null");
    }

    _checkWorkflow(workflow);

    // A null element passes this check but then takes the STORE_ELEMENT branch below, where
    // _startWorkflow rejects it with IllegalArgumentException.
    if (element != null && !element.getProject().equals(_project))
    {
      throw new IllegalArgumentException("element '" + element + "' doesn't belongs to project '" + _project.getName()
          + '\'');
    }

    // A dataset is not locked itself; the workflow runs in ENTITY mode on the Workflowable that
    // its parent Content2 provides for the dataset's entity, and a dataset without a parent is
    // rejected.
    if (element instanceof Dataset)
    {
      final Dataset dataset = (Dataset) element;

      Content2 content2 = dataset.getParent();
      if (content2 != null)
      {
        Workflowable workflowable = content2.getWorkflowable(dataset.getEntity());
        return _startWorkflow(Task.Mode.ENTITY, dataset, workflowable, workflow);
      }
      else
      {
        throw new IllegalArgumentException("dataset has no content view");
      }

    }
    else
    {
      return _startWorkflow(Task.Mode.STORE_ELEMENT, element, element, workflow);
    }
  }

  /**
   * Creates and locks a new task for the workflow, then runs its first transition through
   * process(). Only STORE_ELEMENT mode locks the element: it stays locked while the task is
   * created and is released right after task.lock(), or in the finally block if anything fails
   * before that point.
   */
  private WorkflowProcessContext _startWorkflow(Task.Mode mode, IDProvider element, Workflowable workflowable,
      Workflow workflow) throws LockException, ElementDeletedException
  {
    boolean unlockNode = true;

    try
    {
      if (mode == Task.Mode.STORE_ELEMENT)
      {
        if (element == null)
        {
          throw new IllegalArgumentException("element shouldn't be null in mode STORE_ELEMENT");
        }

        if (Logging.isDebugEnabled(LOGGER))
        {
          Logging.logDebug("Creating workflow '" + workflow.getName() + "' for element '" + AccessImplUtil
              .getElementLogString(element) + "'.", LOGGER);
        }

        // Comparing the revision id before and after setLock detects an element whose server state
        // moved on since this copy was loaded; for example revision 41 before and 42 after aborts
        // the start with IllegalStateException, and the finally block then drops the lock.
        String oldVersion = Long.toString(element.getRevision().getId());
        element.setLock(true, false);
        String newVersion = Long.toString(element.getRevision().getId());
        if (!oldVersion.equals(newVersion))
        {
          throw new IllegalStateException("element '" + AccessImplUtil.getElementLogString(element)
              + "' has been changed on server");
        }
      }
      else
      {
        if (Logging.isDebugEnabled(LOGGER))
        {
          Logging.logDebug("Creating workflow '" + workflow.getName() + "'.", LOGGER);
        }

        // NO_CONTEXT and ENTITY modes take no element lock, so the finally block has nothing to
        // release.
        unlockNode = false;
      }

      Task task;

      if (mode == Task.Mode.STORE_ELEMENT)
      {
        task = getUserService().createTask(element, workflow, "");
      }
      else if (mode == Task.Mode.ENTITY)
      {
        task = getUserService().createTask(element, workflowable, workflow, "");
      }
      else
      {
        // NO_CONTEXT mode: element is null here, so the task is created without a store element.
        task = getUserService().createTask(element, workflow, "");
      }

      // This task lock is released by TransitionRunnable.run() in its finally block, on the
      // transition thread.
      task.lock();

      if (unlockNode)
      {
        element.setLock(false, false);
        // Cleared so the finally block does not unlock the element a second time.
        unlockNode = false;
      }

      State state = task.getTaskState().getModelState();
      // The first outgoing transition of the task's start state starts the run, so that state
      // needs at least one outgoing transition.
      Transition transition = state.getTargetTransitions().get(0);

      return process(task, transition, element);
    }
    finally
    {
      // unlockNode is still true here only when STORE_ELEMENT mode failed between locking the
      // element and task.lock(); unlock failures are swallowed so the original exception
      // propagates.
      if (unlockNode && element != null)
      {
        if (element.isLocked())
        {
          try
          {
            element.setLock(false, false);
          }
          catch (LockException | ElementDeletedException ignored)
          {
          }
        }
      }
    }
  }

  /**
   * Continues an existing task along a transition chosen by the caller, which must be one of the
   * outgoing transitions of the task's current model state. The task is locked here and unlocked
   * by TransitionRunnable when the transition ends.
   */
  @Override
  public WorkflowProcessContext process(Task task, Transition transition) throws LockException
  {
    _checkWorkflow(task.getWorkflow());

    final State modelState = task.getTaskState().getModelState();
    if (!modelState.getTargetTransitions().contains(transition))
    {
      throw new IllegalArgumentException("transition '" + transition
          + "' isn't allowed as next step for task state '" + modelState.getUid() + '\'');
    }

    @SuppressWarnings("MisusedFormattingAbbreviation")
    final IDProvider element = TaskUtil.getStoreElement(task);
    task.lock();
    return process(task, transition, element);
  }

  /**
   * Workflows passed to this agent must belong to the project it was created for; a workflow from
   * another project raises IllegalArgumentException.
   */
  private void _checkWorkflow(Workflow workflow)
  {
    if (!workflow.getProject().equals(_project))
    {
      throw new IllegalArgumentException("workflow '" + workflow
          + "' doesn't belongs to project '" + _project.getName() + '\'');
    }
  }

  /**
   * Runs one transition on another thread and returns once the caller can act. awaitManualActivity
   * is released either by perform() when a manual activity is reached, leaving the transition
   * thread parked, or by TransitionRunnable when the thread finishes. apiBlocker goes to both
   * sides so that a later doTransition or gotoErrorState on the returned context waits for the
   * rest of the transition.
   */
  private WorkflowProcessContext process(Task task, Transition transition,
                                         @SuppressWarnings("TypeMayBeWeakened") IDProvider element)
  {
    // Filled by perform() on the transition thread; stays null when no manual activity asks for an
    // API decision.
    final AtomicReference<WorkflowProcessContext> processContextRef = new AtomicReference<WorkflowProcessContext>();

    final Blocker awaitManualActivity = new Blocker();
    final Blocker apiBlocker = new Blocker();

    final ApiTransitionConfigurationOperationImpl transConfigOp =
        createApiTransitionConfigurationOperation(_blockTimeoutMilliSeconds, awaitManualActivity, apiBlocker,
            processContextRef, _project, element);

    // The context's broker answers OperationAgent requests with an agent backed by transConfigOp,
    // which is how the transition thread reaches perform().
    final SpecialistsBroker broker = getTransitionOperationBroker(transConfigOp);
    final WorkflowContext context = createWorkflowContext(task, broker);

    traceLog("workflow agent -> start workflow process thread #doTransition ");

    final Runnable transitionRunnable = new TransitionRunnable(task, context, transition,
        getUserService(), awaitManualActivity, apiBlocker);

    //noinspection MisusedFormattingAbbreviation
    executeTransition(transitionRunnable, "workflow api executor[p=" + _project.getId() + ", wf="
        + task.getWorkflow().getUid() + ", trans=" + transition.getUid()
        + (element != null ? AccessImplUtil.getElementLogString(element) : "") + ']');

    traceLog("workflow agent -> waiting for manual activity call back");
    awaitManualActivity.block(); // wait until the manual activity calls back (or the transition thread ends)
    traceLog("workflow agent -> return workflow process -> api callback");

    WorkflowProcessContext processContext = processContextRef.get();
    // Null means the transition thread finished without reaching a manual activity, so a finished
    // context is returned whose actions throw UnsupportedOperationException.
    if (processContext == null)
    {
      processContext = new WorkflowProcessContextImpl(_broker, task, element);
    }

    return processContext;
  }

  protected Project getProject()
  {
    return _project;
  }

  /**
   * Runs transitionRunnable asynchronously; the name labels the executor job or the thread.
   * Without an executor a new thread from ThreadFactoryProvider is started for every transition.
   */
  protected void executeTransition(Runnable transitionRunnable, String taskTransitionExecutorName)
  {
    if (_executor != null)
    {
      _executor.execute(transitionRunnable, taskTransitionExecutorName);
    }
    else
    {
      Logging.logDebug("workflow agent without special executor - you should pass executionmanager ...", LOGGER);
      final Thread thread = ThreadFactoryProvider.getThreadFactory().newThread(transitionRunnable);
      thread.setName(taskTransitionExecutorName);
      thread.start();
    }
  }

  /**
   * Overridable hook; the default wraps the task and the delegating broker in a
   * HeadlessWorkflowContext.
   */
  protected WorkflowContext createWorkflowContext(Task task, SpecialistsBroker broker)
  {
    return new HeadlessWorkflowContext(broker, task);
  }

  /**
   * Builds a broker that answers only OperationAgent locally, with one TasksOperationAgent created
   * on first request and reused by this broker; any other type returns null from this method. Each
   * time that agent asks for the transition configuration operation, the shared _transConfigOp
   * gets the requesting broker set and is returned, so perform() builds its context on that
   * broker.
   */
  private SpecialistsBroker getTransitionOperationBroker(
      final ApiTransitionConfigurationOperationImpl _transConfigOp)
  {
    return new DelegatingSpecialistBroker(_broker)
    {
      TasksOperationAgent _operationAgent;

      @Override
      public <S> S requestLocalSpecialist(SpecialistType<S> type)
      {
        if (OperationAgent.TYPE.equals(type))
        {
          if (_operationAgent == null)
          {
            final OperationAgent delegateOperationAgent = WorkflowAgentImpl.this._broker.requestSpecialist(OperationAgent.TYPE);
            _operationAgent = new TasksOperationAgent(this, delegateOperationAgent,
                new UnaryFunction<TransitionConfigurationOperation, SpecialistsBroker>()
                {
                  @Override
                  public TransitionConfigurationOperation invoke(SpecialistsBroker broker)
                  {
                    _transConfigOp.setBroker(broker);
                    return _transConfigOp;
                  }
                });
          }
          return type.cast(_operationAgent);
        }
        return null;
      }

    };
  }

  private UserService getUserService()
  {
    return _userService;
  }

  private static void traceLog(final String msg)
  {
    if (Logging.isTraceEnabled(LOGGER))
    {
      Logging.logTrace(msg, LOGGER);
    }
  }

  /**
   * Public factory hook; subclasses can return their own ApiTransitionConfigurationOperationImpl,
   * for instance one that overrides createActivityWorkflowProcessContext.
   */
  public ApiTransitionConfigurationOperationImpl createApiTransitionConfigurationOperation(final int blockTimeoutMillis,
      final Blocker awaitManualActivity, final Blocker apiBlocker,
      final AtomicReference<WorkflowProcessContext> processContextRef,
      final Project project, final IDProvider element)
  {
    return new ApiTransitionConfigurationOperationImpl(blockTimeoutMillis, awaitManualActivity, apiBlocker, processContextRef, project, element);
  }


  /**
   * One-shot gate: once unblock() sets _done, later block() calls return at once. block() checks
   * _done again under the lock and waits in a loop, so an unblock() that runs concurrently always
   * releases it.
   */
  protected static final class Blocker
  {
    private final ReentrantLock _lock;
    private final Condition _block;
    private boolean _done = false;

    Blocker()
    {
      _lock = new ReentrantLock();
      _block = _lock.newCondition();
    }

    public void block()
    {
      block(0);
    }

    /**
     * A timeout of 0 or less waits without limit. A positive timeout is converted to nanoseconds
     * (300000 ms gives 300000000000 ns) and counted down by awaitNanos, so spurious wakeups do not
     * extend the total wait; once nothing remains the agent's TimeoutException is thrown.
     */
    public void block(int timeout) throws TimeoutException
    {
      if (!_done)
      {
        _lock.lock();
        try
        {
          long remaining = TimeUnit.MILLISECONDS.toNanos(timeout);
          while (!_done)
          {
            if (timeout > 0)
            {
              if (remaining <= 0)
              {
                throw new TimeoutException("Block timed out (" + timeout + " milliseconds).");
              }
              remaining = _block.awaitNanos(remaining);
            }
            else
            {
              _block.await();
            }
          }
        }
        catch (InterruptedException e)
        {
          Thread.interrupted();
          // Interruption is rethrown as the unchecked InterruptedError wrapping the original
          // exception.
          throw new InterruptedError(e);
        }
        finally
        {
          _lock.unlock();
        }
      }
    }

    /**
     * Sets _done under the lock and wakes every waiter; further calls change nothing.
     */
    void unblock()
    {
      _lock.lock();
      try
      {
        _done = true;
        _block.signalAll();
      }
      finally
      {
        _lock.unlock();
      }
    }

  }

  /**
   * The transition configuration operation that the transition thread calls when it reaches a
   * manual activity. One instance serves one process() call and shares that call's two Blockers
   * and processContextRef.
   */
  protected static class ApiTransitionConfigurationOperationImpl implements TransitionConfigurationOperation
  {
    private final int _blockTimeoutMillis;
    private final Blocker _startBlocker;
    protected final Blocker _apiBlocker;
    private final AtomicReference<WorkflowProcessContext> _processContextRef;
    protected final Project _project;
    protected final IDProvider _element;

    /**
     * Set through setBroker by the delegating broker's operation agent before perform() runs; used
     * to build the activity context.
     */
    protected SpecialistsBroker _broker;

    protected ApiTransitionConfigurationOperationImpl(int blockTimeoutMillis,
        Blocker startBlocker,
        Blocker apiBlocker,
        AtomicReference<WorkflowProcessContext> processContextRef,
        Project project,
        IDProvider element)
    {
      _blockTimeoutMillis = blockTimeoutMillis;
      _startBlocker = startBlocker;
      _apiBlocker = apiBlocker;
      _processContextRef = processContextRef;
      _project = project;
      _element = element;
    }

    /**
     * Runs on the transition thread. It publishes a new activity context, releases the caller
     * waiting in process(), then parks this thread for at most _blockTimeoutMillis until the
     * caller decides through doTransition or gotoErrorState.
     */
    @Override
    public final TransitionParameters perform(final Task task, final Transition transition)
    {
      traceLog("workflow agent:transition op -> manual activity callback - create api process context");

      final Blocker workflowProcessBlocker = new Blocker();
      final AtomicReference<TaskErrorInfo> errorRef = new AtomicReference<TaskErrorInfo>();

      final ActivityWorkflowProcessContextImpl context =
          createActivityWorkflowProcessContext(task, transition, workflowProcessBlocker, errorRef);

      // Must be set before unblocking, otherwise process() could read null and return a finished
      // context instead of this one.
      _processContextRef.set(context);

      traceLog("workflow agent:transition op -> unBlock doTransition - ");
      _startBlocker.unblock(); // release the thread that started doTransition (now api)

      traceLog("workflow agent:transition op -> block process -> await api call back");

      try
      {
        // With the default 300000 ms, a caller that does nothing for five minutes makes this
        // throw; the context is marked timed out so its later calls fail, and the exception is
        // rethrown to end the transition, where TransitionRunnable ignores it.
        workflowProcessBlocker.block(_blockTimeoutMillis);
      }
      catch (WorkflowAgent.TimeoutException e)
      {
        //noinspection ThrowableResultOfMethodCallIgnored
        context.setTimedOut(_blockTimeoutMillis);
        throw e;
      }

      // Set by gotoErrorState on the context; the marker exception is then thrown instead of
      // returning transition parameters.
      final TaskErrorInfo taskErrorInfo = errorRef.get();
      if (taskErrorInfo != null)
      {
        throw new TaskImpl.GoToErrorStateMarkerException(taskErrorInfo);
      }

      final TransitionParameters transitionParameters = context.getTransitionParameters();
      traceLog("workflow agent:transition op -> api process finished -> continue with transition '" + transitionParameters
          .getTransition());
      return transitionParameters;
    }

    protected ActivityWorkflowProcessContextImpl createActivityWorkflowProcessContext(
        Task task,
        Transition transition,
        Blocker workflowProcessBlocker,
        AtomicReference<TaskErrorInfo> errorRef)
    {
      return new ActivityWorkflowProcessContextImpl(_broker, workflowProcessBlocker, _apiBlocker,
          task, errorRef, transition, _project, _element);
    }

    public final void setBroker(SpecialistsBroker broker)
    {
      _broker = broker;
    }
  }

  /**
   * Context for a step that has already ended: it reports the activity as processed, offers no
   * transitions, and rejects every action with UnsupportedOperationException. Only the task, the
   * element and the broker are kept.
   */
  private static class WorkflowProcessContextImpl
      extends BaseContextImpl
      implements WorkflowProcessContext
  {
    private final Task _task;
    private final IDProvider _element;

    private WorkflowProcessContextImpl(SpecialistsBroker broker, Task task, @SuppressWarnings("TypeMayBeWeakened") IDProvider element)
    {
      super(broker);
      _task = task;
      _element = element;
    }

    @Override
    public boolean isActivityProcessed()
    {
      return true;
    }

    @Override
    public IDProvider getElement()
    {
      return _element;
    }

    @Override
    public void doTransition(Transition targetTransition)
    {
      throw new UnsupportedOperationException("task process step already finished");
    }

    @Override
    public List<Transition> getTransitions()
    {
      //noinspection ReturnOfCollectionOrArrayField
      return Collections.emptyList();
    }

    @Override
    public TransitionParameters getTransitionParameters()
    {
      throw new UnsupportedOperationException("task process step already finished");
    }

    @Override
    public FormData getFormData()
    {
      throw new UnsupportedOperationException("task process step already finished");
    }

    @Override
    public Transition showActionDialog()
    {
      throw new UnsupportedOperationException("task process step already finished");
    }

    @Override
    public void gotoErrorState(String comment, Throwable throwable) throws IllegalStateException
    {
      throw new UnsupportedOperationException("task process step already finished");
    }

    @Override
    public TaskErrorInfo getErrorInfo()
    {
      throw new UnsupportedOperationException("task process step already finished");
    }

    @Override
    public Task getTask()
    {
      return _task;
    }

  }

  /**
   * Context handed to the caller while the transition thread waits in perform(). Only one of
   * doTransition or gotoErrorState can succeed; either marks the context finished, wakes the
   * transition thread through _workflowProcessBlocker and then waits on _apiBlocker until the
   * transition run has ended.
   */
  protected static class ActivityWorkflowProcessContextImpl
      extends WorkflowProcessContextImpl
      implements WorkflowProcessContext
  {
    private final Blocker _workflowProcessBlocker;
    private final Blocker _apiBlocker;

    protected final Task _task;
    protected final Transition _transition;
    private final Project _project;
    private final IDProvider _element;

    private List<Transition> _targetTransitions;
    private boolean _processFinished;
    protected TransitionParameters _transitionParameters;
    protected FormData _customFormData;
    private final AtomicReference<TaskErrorInfo> _errorRef;
    /**
     * -1 until setTimedOut stores the timeout that elapsed; any positive value makes checkFinished
     * throw.
     */
    private long _timeOut = -1;

    protected ActivityWorkflowProcessContextImpl(SpecialistsBroker broker,
        Blocker workflowProcessBlocker,
        Blocker apiBlocker,
        Task task,
        AtomicReference<TaskErrorInfo> errorRef,
        Transition transition,
        Project project,
        IDProvider element)
    {
      super(broker, task, element);

      _workflowProcessBlocker = workflowProcessBlocker;
      _apiBlocker = apiBlocker;
      _task = task;
      _transition = transition;
      _project = project;
      _element = element;
      _errorRef = errorRef;

      // Starts from the task's current due date, priority, custom data and editors with no
      // transition; doTransition fills in the transition, and perform() returns this object to the
      // task.
      _transitionParameters =
          new TransitionParametersImpl(null, task.getDueDate(), task.getPriority(),
              task.getCustomData(), null, task.getEditors());
    }


    @Override
    public boolean isActivityProcessed()
    {
      return _processFinished;
    }

    @Override
    public final IDProvider getElement()
    {
      return _element;
    }

    /**
     * A null target skips validation and is stored as is. The call returns only once
     * TransitionRunnable releases _apiBlocker at the end of its run.
     */
    @Override
    public void doTransition(Transition targetTransition)
    {
      if (targetTransition != null)
      {
        final List<Transition> targetTransitions = getTransitions();
        if (!targetTransitions.contains(targetTransition))
        {
          throw new IllegalArgumentException("transition '" + targetTransition + "' isn't valid for this process");
        }
      }

      // Marked finished before waking the transition thread, so a second call on this context
      // fails with IllegalStateException.
      checkAndMarkFinished();
      _transitionParameters.setTransition(targetTransition);

      traceLog("workflow agent -> api user called #doTransition(" + targetTransition
          + ") -> unblock workflow process to apply this transition");
      _workflowProcessBlocker.unblock(); // unblock process -> apply transition

      traceLog("workflow agent -> block api call WorkflowProcessContext#doTransition until workflow process is finished");
      _apiBlocker.block();
    }

    private void checkAndMarkFinished()
    {
      checkFinished();
      _processFinished = true;
    }

    protected void checkFinished()
    {
      if (_processFinished)
      {
        throw new IllegalStateException("task process step already finished");
      }

      // After perform() timed out the transition thread no longer waits, so any late decision is
      // refused with the agent's TimeoutException.
      if (_timeOut > 0)
      {
        throw new TimeoutException("timed out - api answer doesn't occur within '" + _timeOut + "' milliseconds");
      }
    }

    void setTimedOut(long timeout)
    {
      _timeOut = timeout;
    }

    /**
     * Computed once and cached: if the transition being executed leads to an Activity, its
     * outgoing transitions that have a target and that the current user may take per
     * ServerTask.isTransitionAllowed; otherwise an empty list. For example, an activity with
     * transitions to A, to B and one without target, where the user may take only A, yields [A].
     */
    @Override
    public final List<Transition> getTransitions()
    {
      if (_targetTransitions == null)
      {
        final WorkflowElement target = _transition.getTarget();
        final UserAgent userAgent = requireSpecialist(UserAgent.TYPE);
        final List<Transition> targetTransitions = new ArrayList<Transition>();

        if (target instanceof Activity)
        {
          final Activity activity = (Activity) target;
          for (Transition t : activity.getTargetTransitions())
          {
            if (t.getTarget() != null &&
                ((ServerTask) _task).isTransitionAllowed(_project, _element, t, userAgent.getUser()))
            {
              targetTransitions.add(t);
            }
          }
        }

        _targetTransitions = targetTransitions;
      }

      return _targetTransitions;
    }

    @Override
    public final TransitionParameters getTransitionParameters()
    {
      return _transitionParameters;
    }

    @Override
    public final FormData getFormData()
    {
      // Read from the transition parameters on each call and kept in _customFormData.
      _customFormData = _transitionParameters.getCustomFormData();
      return _customFormData;
    }

    @Override
    public Transition showActionDialog()
    {
      throw new UnsupportedOperationException("workflow in headless mode - no action dialog supported");
    }

    /**
     * Requires the workflow to have an error state. The error info is built at once for the
     * current user and the activity being entered, stored in _errorRef, and perform() turns it
     * into a GoToErrorStateMarkerException once woken.
     */
    @Override
    public final void gotoErrorState(String comment, Throwable throwable) throws IllegalStateException
    {
      checkAndMarkFinished();

      if (!TaskUtil.hasErrorState(_task))
      {
        throw new IllegalStateException("The workflow '" + _task.getWorkflow().getUid() + "' has no error state!");
      }

      final User user = requireSpecialist(UserAgent.TYPE).getUser();
      final TaskErrorInfoImpl taskErrorInfo = WorkflowScriptContextHelper.goToErrorState(user, _task, (Activity) _transition.getTarget(), comment, throwable);
      _errorRef.set(taskErrorInfo);

      traceLog("workflow agent -> api user called #goToErrorState(" + comment
          + ") -> unblock workflow process to apply this error state");
      _workflowProcessBlocker.unblock(); // unblock process -> apply error state

      traceLog("workflow agent -> block api call WorkflowProcessContext#goToErrorState until workflow process is finished");
      _apiBlocker.block();
    }

    @Override
    public final TaskErrorInfo getErrorInfo()
    {
      return _errorRef.get();
    }

    @Override
    public final Task getTask()
    {
      return _task;
    }
  }


  /**
   * Body of the transition thread: performs the transition, then saves and unlocks the task and
   * releases both Blockers so that neither the caller of process() nor a caller of doTransition or
   * gotoErrorState keeps waiting.
   */
  private static class TransitionRunnable implements Runnable
  {
    private final Task _task;
    private final WorkflowContext _context;
    private final Transition _transition;
    private final UserService _userService;
    private final WorkflowAgentImpl.Blocker _awaitManualActivity;
    private final WorkflowAgentImpl.Blocker _apiBlocker;

    private TransitionRunnable(Task task, WorkflowContext context, Transition transition,
        UserService userService, Blocker awaitManualActivity, Blocker apiBlocker)
    {
      _task = task;
      _context = context;
      _transition = transition;
      _userService = userService;
      _awaitManualActivity = awaitManualActivity;
      _apiBlocker = apiBlocker;
    }

    @Override
    public void run()
    {
      try
      {
        // Blocks inside perform() while a manual activity waits for the API caller.
        _task.doTransition(_context, _transition);
      }
      catch (LockException e)
      {
        // Lock and deletion failures are only logged; the caller then receives whichever context
        // was published, or the finished one.
        Logging.logWarning("element with ID '" + e.getObjectId()
            + "' locked by '" + e.getUserLoginName() + "' - " + e, e, LOGGER);
      }
      catch (ElementDeletedException e)
      {
        Logging.logWarning("element already deleted '" + e.getStoreElementUid()
            + "' (ID=" + e.getStoreElementId() + ", store=" + e.getStore() + ") - " + e, e, LOGGER);
      }
      catch (TimeoutException e)
      {
        // ignored, the api process context has already been marked as timed out
      }
      catch (RuntimeException e)
      {
        // Any other runtime failure sends the task to the error state when the workflow defines
        // one, and is rethrown either way.
        if (TaskUtil.hasErrorState(_task))
        {
          gotoErrorState(e);
        }
        throw e;
      }
      finally
      {
        // The nested finally unlocks the task even when save() throws.
        try
        {
          if (_task.isChanged())
          {
            _task.save();
          }
        }
        finally
        {
          _task.unlock();
        }

        // A task whose history holds exactly one entry after the run is closed through
        // TaskUtil.safeCloseTask.
        if (_task.getHistory().size() == 1)
        {
          TaskUtil.safeCloseTask(_userService, _task);
        }

        traceLog("workflow agent -> fallback unblock await manual activity");
        _awaitManualActivity.unblock(); // fallback in case no manual activity called back

        traceLog("workflow agent -> unblock api call WorkflowProcessContext#doTransition");
        _apiBlocker.unblock(); // unblock api call -> doTransition
      }
    }

    /**
     * The error comment is the context's target transition comment if one is set, else the
     * exception text, else null. Failures are logged rather than thrown so the original exception
     * from run() still propagates.
     */
    private void gotoErrorState(Throwable throwable)
    {
      try
      {
        final String comment;
        if (_context.getTargetTransition() != null)
        {
          comment = _context.getTargetTransition().getComment();
        }
        else if (throwable != null)
        {
          comment = throwable.toString();
        }
        else
        {
          comment = null;
        }

        _task.gotoErrorState(_context, (Activity) _transition.getTarget(), comment, throwable);
      }
      catch (Exception e)
      {
        Logging.logError("Unable to set task to error state - " + e, e, LOGGER);
      }
    }
  }
}
