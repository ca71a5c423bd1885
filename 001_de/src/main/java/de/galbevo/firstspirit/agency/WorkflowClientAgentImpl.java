/*
 * Starts workflows and fires workflow transitions from the desktop client, mediating between the
 * user (confirmation and error dialogs), element locks and workflow tasks. Each start or
 * transition path takes or checks element locks, compares revision ids to detect outdated
 * elements, creates or locks the task, runs the transition, saves the task only if it changed and
 * unlocks it in a finally block. Failures become localized dialogs, and unexpected ones also push
 * the task into its workflow error state through gotoErrorState. canStartWorkflow and
 * canDoTransition answer permission questions, with workflow license answers cached per workflow
 * uid in a static map shared by all instances.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskSecurityException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.gui.workflow.GuiHostWorkflowContext;
import de.galbevo.firstspirit.client.gui.workflow.MultiWorkflowActionDialog;
import de.galbevo.firstspirit.client.gui.workflow.MultiWorkflowStartDialog;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.impl.access.GuiWorkflowScriptContextImpl;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.server.storemanagement.ReleaseFailedException;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;
import de.galbevo.or.ConcurrentChangeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** <p>
 * Implementation des Workflow Spezialisten-Agent
 * innerhalb des JavaClients.
 * </p>
 */
public class WorkflowClientAgentImpl implements WorkflowClientAgent {

  /**
   * Logging category passed to every Logging call in this class.
   */
  private static final Class<?> LOGGER = WorkflowClientAgentImpl.class;
  /**
   * Maps a workflow uid to its license answer; static and thread-safe, so all instances and
   * threads share it, and no shown code removes entries, so an answer once fetched is kept.
   */
  private static final Map<String, Boolean> LICENSED_CACHE = CollectionUtil.createThreadSafeMap();

  /**
   * Supplies the LocalizationAgent specialist and is handed to every GuiHostWorkflowContext
   * created here.
   */
  private final SpecialistsBroker _broker;
  /**
   * Source of the user service, the master frame for dialogs, the current project and localized
   * messages.
   */
  private final GuiHost _guiHost;

  // ---------------------------------------------------------------------------------------------- Constrcutors

  /**
   * Erstellt einen neuen {@link WorkflowClientAgentImpl} auf Basis des übergebenen
   * {@link SpecialistsBroker} und {@link GuiHost}.
   *
   * @param broker  der {@link SpecialistsBroker}
   * @param guiHost der {@link de.galbevo.firstspirit.access.GuiHost}
   */
  public WorkflowClientAgentImpl(final SpecialistsBroker broker,
                                 final GuiHost guiHost) {
    // Both values are stored as given, without null checks.
    _broker = broker;
    _guiHost = guiHost;
  }

  // ---------------------------------------------------------------------------------------------- Broker Methods

  public SpecialistsBroker getBroker() {
    return _broker;
  }

  // ---------------------------------------------------------------------------------------------- Implementation of WorkflowClientAgent Interface

  public GuiHost getHost() {
    return _guiHost;
  }

  @Override
  public Task startWorkflow(final Workflow workflow) {
    // Context-free start: NO_CONTEXT mode with no element and no workflowable, so the private
    // start never locks anything and creates the task with a null element.
    return startWorkflow(Task.Mode.NO_CONTEXT, null, null, workflow);
  }

  @Override
  public Task startWorkflow(final IDProvider storeElement, final Workflow workflow) {
    // A Dataset goes through ENTITY mode with itself as element and workflowable, so the private
    // start uses the createTask overload that takes a workflowable; every other element uses
    // STORE_ELEMENT mode, which locks it.
    if (storeElement instanceof Dataset) {
      return startWorkflow(Task.Mode.ENTITY, storeElement, storeElement, workflow);
    } else {
      return startWorkflow(Task.Mode.STORE_ELEMENT, storeElement, storeElement, workflow);
    }
  }

  @Override
  public List<Task> startWorkflow(final Collection<? extends IDProvider> elements, final Workflow workflow) {
    // An empty collection falls back to the context-free start; the single list entry is whatever
    // that start returns, which may be null when it fails.
    if (elements.isEmpty()) {
      return Collections.singletonList(startWorkflow(workflow));
    }
    // One element takes the single-element path, so its dialogs apply instead of
    // MultiWorkflowStartDialog.
    if (elements.size() == 1) {
      return Collections.singletonList(startWorkflow(elements.iterator().next(), workflow));
    }

    final List<Task> tasks = new ArrayList<>();

    // Holds only the elements this method locked itself; the finally block releases just these, so
    // locks held before the call are never released here.
    Set<IDProvider> unlockElements = new HashSet<>();
    // task, context and storeElement live outside the try so the catch blocks can report or repair
    // the item that was being processed when the failure occurred.
    Task task = null;
    GuiHostWorkflowContext context = null;
    IDProvider storeElement = null;
    ((AbstractStoreElement) workflow).requestPrivilegedAccess();
    LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);

    try {
      Transition transition = null;
      for (IDProvider idProvider : elements) {
        storeElement = idProvider;
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("Create workflow '" + workflow.getName() + "' for StoreElement '" + storeElement.getName() + "'.", LOGGER);
        }
        // The revision id is read before locking; if it differs after setLock, the element is
        // treated as outdated and the whole start is abandoned.
        String oldVersion = Long.toString(storeElement.getRevision().getId());
        // Elements locked before the call are skipped here and stay out of unlockElements.
        if (!storeElement.isLocked()) {
          storeElement.setLock(true, false);
          final String newVersion = Long.toString(storeElement.getRevision().getId());
          if (!oldVersion.equals(newVersion)) {
            CMSDialog.showErrorDialog(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.OutdateMsg"));
            storeElement.setLock(false, false);
            // Returns an empty list; the current element is unlocked directly because it was never
            // added to unlockElements, and elements locked earlier in the loop are released by the
            // finally block.
            return tasks;
          } else {
            unlockElements.add(storeElement);
          }
        }
      }

      // A size mismatch means at least one element was already locked, e.g. three elements with
      // one locked beforehand give a set of two versus three, so the user must confirm; a
      // duplicate in elements also counts, since its second occurrence finds the lock taken by the
      // first.
      if (unlockElements.size() != elements.size()) {

        final int i = CMSDialog.showYesNoDialog(
                localizationAgent.getMessage("global_Warning"),
                localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.LockedElementsMsg")
        );

        if (i != CMSDialog.YES) {
          // Declining returns the empty list; the finally block still releases the locks taken
          // above.
          return tasks;
        }
      }

      // Overwritten for every Activity target of every task's start state, so the value used below
      // comes from the last such target of the last task.
      boolean firstActivityIsAutomatic = false;
      for (IDProvider idProvider : elements) {
        storeElement = idProvider;
        Task t = getHost().getUserService().createTask(storeElement, workflow, "");
        tasks.add(t);
        for (Transition transitionOfFirstState : t.getTaskState().getModelState().getTargetTransitions()) {
          if (transitionOfFirstState.getTarget() instanceof Activity) {
            Activity firstActivity = (Activity) transitionOfFirstState.getTarget();
            firstActivityIsAutomatic = firstActivity.isAutomatic();
          }
        }
        final State state = t.getTaskState().getModelState();
        // The first target transition of the start state; after the loop the variable holds the
        // one of the last task, and that transition is run for every task below.
        transition = state.getTargetTransitions().get(0);
        // The lock taken in the first loop is released as soon as this element's task exists,
        // before any transition runs.
        if (unlockElements.contains(storeElement)) {
          storeElement.setLock(false, false);
        }
      }
      MultiWorkflowStartDialog dialog;
      // short circuit: don't show dialog when first Activity is automatic
      if (firstActivityIsAutomatic) {
        dialog = null;
      } else {
        // The dialog collects per-task transition parameters that are read back by
        // getTransitionParameters below.
        dialog = MultiWorkflowStartDialog.create(GuiUtil.getActiveWindow(getHost().getMasterFrame()), getHost(), tasks, transition);
      }

      // With an automatic first activity no dialog is shown and the transition runs with a context
      // without parameters.
      if ((firstActivityIsAutomatic) || (dialog.getResult())) {
        for (Task t : tasks) {
          task = t;
          // Each task is locked, transitioned, saved only if changed and unlocked; the nested
          // finally ensures the unlock happens even when save throws.
          task.lock();
          try {
            if (firstActivityIsAutomatic) {
              context = new GuiHostWorkflowContext(getHost(), getBroker(), task);
            } else {
              context = new GuiHostWorkflowContext(getHost(), getBroker(), task, dialog.getTransitionParameters(task));
            }
            task.doTransition(context, transition);
          } finally {
            try {
              if (task.isChanged()) {
                task.save();
              }
            } finally {
              task.unlock();
            }
          }
        }
      } else {
        // Cancelling the dialog closes every created task through TaskUtil.safeCloseTask.
        for (Task t : tasks) {
          TaskUtil.safeCloseTask(getHost().getUserService(), t);
        }
      }
    } catch (WorkflowLockException | TaskSecurityException ex) {
      // Lock and security problems only show an info dialog and never move a task into its error
      // state.
      String msg = getHost().getLocalizedMessage(ex);
      CMSDialog.showInfoDialog(msg);
    } catch (LockException ex) {
      Logging.logInfo(ex.getMessage(), ex, LOGGER);

      // The node text names the last element touched by the loops; the ID is appended only for
      // DefaultStoreElement instances.
      String user = ex.getUserLoginName();
      String nodemsg = "";
      if (storeElement != null) {
        nodemsg = storeElement.getName();
        if (storeElement instanceof DefaultStoreElement) {
          nodemsg += " (ID=" + storeElement.getId() + ')';
        }
      }

      String msg = localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg, user);
      CMSDialog.showInfoDialog(localizationAgent.getMessage("de.galbevo.firstspirit.client_WorkflowLockErrorMsg") + '\n' + msg);
    } catch (Exception ex) {
      Logging.logWarning("Error creating task - " + ex, ex, LOGGER);

      // The error state is entered only when a task and context exist, i.e. the failure happened
      // in the transition phase; the activity comes from the last history entry, or is null for an
      // empty history.
      if (task != null && context != null) {
        final List<de.galbevo.firstspirit.access.TaskState> history = task.getHistory();
        final de.galbevo.firstspirit.access.TaskState lastState;
        if (history.size() > 0) {
          lastState = task.getHistory().get(history.size() - 1);
        } else {
          lastState = null;
        }
        WorkflowClientAgentImpl.gotoErrorState(context, task, lastState != null ? lastState.getModelActivity() : null, ex);
      }

      String message;
      // Message choice: the localized cause of an AccessRuntimeException, else the localized
      // exception itself, else plain text with the exception's string form.
      if (ex instanceof AccessRuntimeException && ex.getCause() instanceof LocalizableError) {
        message = getHost().getLocalizedMessage((LocalizableError) ex.getCause());
      } else if (ex instanceof LocalizableError) {
        message = getHost().getLocalizedMessage((LocalizableError) ex);
      } else {
        message = "Error creating task - " + ex;
      }

      CMSDialog.showErrorDialog(getHost().getMasterFrame(), message, ex);
    } finally {

      // Releases the locks taken by this method; a failure while unlocking is swallowed so the
      // remaining cleanup still runs.
      for (IDProvider element : unlockElements) {
        if (element.isLocked()) {
          try {
            element.setLock(false, false);
          } catch (Exception ex) {
          }
        }
      }

      // A task whose history still has exactly one entry is closed; tasks with a longer history
      // are kept.
      for (Task t : tasks) {
        if (t.getHistory().size() == 1) {
          TaskUtil.safeCloseTask(getHost().getUserService(), t);
        }
      }
      ((AbstractStoreElement) workflow).returnPrivilegedAccess();
    }
    // The returned list also contains tasks that were closed in the finally block.
    return tasks;
  }

  /**
   * ENTITY mode with a separate element and workflowable, so the task is created through the
   * workflowable overload of createTask.
   */
  public Task startWorkflow(final IDProvider storeElement, final Workflowable workflowable, final Workflow workflow) {
    return startWorkflow(Task.Mode.ENTITY, storeElement, workflowable, workflow);
  }

  /**
   * Führt eine Aktivierung für verschiedene Tasks {@code tasks}
   * durch.
   *
   * @param tasks      die auszulösenden Tasks
   * @param transition der auszulösende Transitionen
   */
  @Override
  public void doTransition(final List<Task> tasks, final Transition transition) {
    // A single task takes the single-task path, which adds the revision check and a per-element
    // lock question.
    if (tasks.size() == 1) {
      doTransition(tasks.get(0), transition);
      return;
    }
    // Collects every task locked in the loop so the finally block unlocks them again whatever
    // happens.
    final Set<Task> unlockTasks = new HashSet<>();
    Task task = null;
    GuiHostWorkflowContext context = null;
    // Makes the locked-element warning appear at most once per call; after one YES, later locked
    // elements go on without asking.
    boolean lockWarningOk = false;
    LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);

    try {
      final MultiWorkflowActionDialog dialog = MultiWorkflowActionDialog.create(GuiUtil.getActiveWindow(getHost().getMasterFrame()), getHost(), tasks, transition);
      // Cancelling the dialog does nothing; no task is locked or changed.
      if (dialog.getResult()) {
        for (Task t : tasks) {
          task = t;
          task.lock();
          try {
            unlockTasks.add(task);
            context = new GuiHostWorkflowContext(getHost(), getBroker(), task, dialog.getTransitionParameters(task));

            StoreElement storeElement = context.getStoreElement();
            if (storeElement != null && !lockWarningOk && storeElement.isLocked()) {

              final int i = CMSDialog.showYesNoDialog(
                      getHost().getResourceBundle().getString("global_Warning"),
                      getHost().getResourceBundle().getString("fs-resource.fs.client.gui.workflow.LockedElementsMsg")
              );

              if (i != CMSDialog.YES) {
                // Returning here still runs the inner finally (save if changed, unlock) and the
                // outer finally; tasks transitioned earlier in the loop keep their new state.
                return;
              }
              lockWarningOk = true;
            }

            task.doTransition(context, transition);
          } finally {
            try {
              if (task.isChanged()) {
                task.save();
              }
            } finally {
              task.unlock();
            }
          }
        }
      }
    } catch (WorkflowLockException | TaskSecurityException ex) {
      String msg = getHost().getLocalizedMessage(ex);
      CMSDialog.showInfoDialog(msg);
    } catch (LockException ex) {
      Logging.logInfo(ex.getMessage(), ex, LOGGER);

      String user = ex.getUserLoginName();
      String nodemsg = "";
      // The node text uses the task's workflowable when it is an IDProvider, and the ID is always
      // appended here.
      if (task.getWorkflowable() instanceof IDProvider) {
        final IDProvider element = (IDProvider) task.getWorkflowable();
        nodemsg = element.getName();
        nodemsg += " (ID=" + element.getId() + ')';
      }

      String msg = localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg, user);
      CMSDialog.showInfoDialog(localizationAgent.getMessage("de.galbevo.firstspirit.client_WorkflowLockErrorMsg") + '\n' + msg);
    } catch (ElementDeletedException ex) {
      // A deleted element only shows an info dialog; no error state is set.
      CMSDialog.showInfoDialog(getHost().getMasterFrame(), localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeWasDeleted"));
    } catch (ConcurrentChangeException | de.galbevo.firstspirit.access.ConcurrentChangeException ex) {
      CMSDialog.showErrorDialog(getHost().getMasterFrame(),
              localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.OutdateMsg"), ex);
    } catch (Throwable t) {
      // The transition target is cast to Activity and passed as the activity whose failure is
      // recorded in the task's error state.
      WorkflowClientAgentImpl.gotoErrorState(context, task, (Activity) transition.getTarget(), t);

      String message;
      if (t instanceof AccessRuntimeException && t.getCause() instanceof LocalizableError) {
        message = getHost().getLocalizedMessage((LocalizableError) t.getCause());
      } else if (t instanceof LocalizableError) {
        message = getHost().getLocalizedMessage((LocalizableError) t);
      } else {
        message = "Unable to activate transition!\n" + t.getMessage();
        Logging.logWarning("Unable to activate transition - " + t, t, LOGGER);
      }

      CMSDialog.showErrorDialog(getHost().getMasterFrame(), message, t);
    } finally {
      for (Task t : unlockTasks) {
        t.unlock();
      }
    }
  }

  @Override
  public void doTransition(final Task task, final Transition transition) {
    // A context without transition parameters, since this path shows no multi-task dialog.
    final GuiHostWorkflowContext context = new GuiHostWorkflowContext(getHost(), getBroker(), task);
    LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
    try {

      // check Lock before
      final StoreElement storeElement = context.getStoreElement();
      // A locked element asks for confirmation; an unlocked IDProvider is instead checked for a
      // newer revision on the server.
      if (storeElement != null) {
        if (storeElement.isLocked()) {

          final int i = CMSDialog.showYesNoDialog(
                  localizationAgent.getMessage("global_Warning"),
                  localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.LockedElementsMsg")
          );

          if (i != CMSDialog.YES) {
            return;
          }
        } else if (storeElement instanceof IDProvider) {

          final IDProvider provider = (IDProvider) storeElement;
          // The revision is read before refresh and compared after it; a difference means the
          // element changed elsewhere, and only an explicit NO aborts, whereas the lock question
          // above aborts on anything but YES.
          final Revision revision = provider.getRevision();
          provider.refresh();
          if (!(revision.equals(provider.getRevision()))) {
            int result = CMSDialog.showYesNoDialog(
                    GuiUtil.getActiveWindow(null),
                    localizationAgent.getMessage("global_Hint"),
                    localizationAgent.getMessage("fs-resource.fs.client.action.WorkflowAction_ElementOutdated",
                            AccessImplUtil.getDisplayName(getHost(), provider), String.valueOf(provider.getId())));
            if (result == CMSDialog.NO) {
              return;
            }
          }
        }
      }
      // Same lock, transition, save-if-changed and unlock order as the other paths; the nested
      // finally guarantees the unlock.
      task.lock();
      try {
        task.doTransition(context, transition);
      } finally {
        try {
          if (task.isChanged()) {
            task.save();
          }
        } finally {
          task.unlock();
        }
      }
    } catch (WorkflowLockException | TaskSecurityException ex) {
      String msg = getHost().getLocalizedMessage(ex);
      CMSDialog.showInfoDialog(msg);
    } catch (LockException ex) {
      Logging.logInfo(ex.getMessage(), ex, LOGGER);

      String user = ex.getUserLoginName();
      String nodemsg = "";
      if (task.getWorkflowable() instanceof IDProvider) {
        final IDProvider element = (IDProvider) task.getWorkflowable();
        nodemsg = element.getName();
        nodemsg += " (ID=" + element.getId() + ')';
      }

      String msg = localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg, user);
      // Unlike the other paths, the heading comes from the host's resource bundle rather than the
      // localization agent.
      CMSDialog.showInfoDialog(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_WorkflowLockErrorMsg") + '\n' + msg);
    } catch (ElementDeletedException ex) {
      CMSDialog.showInfoDialog(getHost().getMasterFrame(), localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeWasDeleted"));
    } catch (de.galbevo.or.ConcurrentChangeException ex) {
      CMSDialog.showErrorDialog(getHost().getMasterFrame(),
              localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.OutdateMsg"), ex);
    } catch (de.galbevo.firstspirit.access.ConcurrentChangeException ex) {
      // Reloads the element and notifies store listeners before the message, so views show the
      // current state.
      refresh(context.getStoreElement());
      CMSDialog.showErrorDialog(getHost().getMasterFrame(),
              localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.OutdateMsg"), ex);
    } catch (final AccessRuntimeException e) {
      // A ReleaseFailedException of any type other than RELEASE_FAILED moves the task to its error
      // state and shows the release-specific localized message without logging a warning.
      final Throwable cause = e.getCause();
      if (cause instanceof ReleaseFailedException && ((ReleaseFailedException) cause).getFailedType() != ReleaseFailedException.FailedType.RELEASE_FAILED) {
        WorkflowClientAgentImpl.gotoErrorState(context, task, (Activity) transition.getTarget(), e);
        CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().getLocalizedMessage((ReleaseFailedException) cause));
      } else {
        // A localizable cause is unwrapped so the dialog shows its localized text instead of the
        // wrapper's message.
        if (cause instanceof LocalizableError) {
          handleFailedActivation(task, transition, context, cause);
        } else {
          handleFailedActivation(task, transition, context, e);
        }
      }
    } catch (Throwable t) {
      handleFailedActivation(task, transition, context, t);
    }
  }

  /**
   * Shared failure handling: logs a warning, records the failure in the task's error state using
   * the transition target as activity, then shows a localized or generic message.
   */
  private void handleFailedActivation(Task task, Transition transition, GuiHostWorkflowContext context, Throwable t) {
    Logging.logWarning("Unable to activate transition - " + t, t, LOGGER);

    WorkflowClientAgentImpl.gotoErrorState(context, task, (Activity) transition.getTarget(), t);

    String message;
    if (t instanceof LocalizableError) {
      message = getHost().getLocalizedMessage((LocalizableError) t);
    } else {
      message = "Unable to activate transition!\n" + t.getMessage();
    }

    CMSDialog.showErrorDialog(getHost().getMasterFrame(), message, t);
  }

  /**
   * Core single start: the mode decides whether the element is locked and which createTask
   * overload is used.
   */
  private Task startWorkflow(final Task.Mode mode, final IDProvider storeElement, final Workflowable workflowable, final Workflow workflow) {
    Task task = null;
    GuiHostWorkflowContext context = null;
    // True while this method owns the element lock and must release it; cleared once released,
    // when the lock was held before, or for modes other than STORE_ELEMENT.
    boolean unlockNode = true;
    LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);

    try {
      ((AbstractStoreElement) workflow).requestPrivilegedAccess();
      // Until createTask runs, task is the workflowable's current task, which is what the early
      // returns below hand back.
      if (workflowable != null) {
        task = workflowable.getTask();
      }

      // Only STORE_ELEMENT mode locks the element and checks its revision.
      if (mode == Task.Mode.STORE_ELEMENT) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("Create workflow '" + workflow.getName() + "' for StoreElement '" + storeElement.getName() + "'.", LOGGER);
        }

        String oldVersion = Long.toString(storeElement.getRevision().getId());
        if (storeElement.isLocked()) {
          final int i = CMSDialog.showYesNoDialog(
                  localizationAgent.getMessage("global_Warning"),
                  localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.LockedElementsMsg")
          );

          // The element was locked beforehand, so that lock must not be released here, whether
          // the user goes on or not.
          unlockNode = false;
          if (i != CMSDialog.YES) {
            return task;
          }
        } else {
          // when workflow ok, lock them
          storeElement.setLock(true, false);
          // when the nodes be changed by other users since this action yet, show the error message
          final String newVersion = Long.toString(storeElement.getRevision().getId());
          // A changed revision id after locking means the element is outdated: the lock just taken
          // is released and the start is abandoned.
          if (!oldVersion.equals(newVersion)) {
            CMSDialog.showErrorDialog(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.OutdateMsg"));
            storeElement.setLock(false, false);
            return task;
          }
        }
      } else {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("Create workflow '" + workflow.getName() + "'.", LOGGER);
        }
        // NO_CONTEXT and ENTITY starts never lock the element, so there is nothing to release.
        unlockNode = false;
      }

      // ENTITY uses the overload with the workflowable; STORE_ELEMENT and NO_CONTEXT share the
      // three-argument call, NO_CONTEXT with a null element.
      if (mode == Task.Mode.STORE_ELEMENT) {
        task = getHost().getUserService().createTask(storeElement, workflow, "");
      } else if (mode == Task.Mode.ENTITY) {
        task = getHost().getUserService().createTask(storeElement, workflowable, workflow, "");
      } else {
        task = getHost().getUserService().createTask(storeElement, workflow, "");
      }

      // The task is locked first, and only then is the element lock released, so the element is
      // free before the first transition runs.
      task.lock();
      try {
        if (unlockNode) {
          storeElement.setLock(false, false);
          // Cleared so the finally block does not try to release the lock a second time.
          unlockNode = false;
        }

        final State state = task.getTaskState().getModelState();
        // The start transition is the first target transition of the start state; an empty list
        // throws and ends in the generic Exception handler.
        final Transition transition = state.getTargetTransitions().get(0);
        context = new GuiHostWorkflowContext(getHost(), getBroker(), task);
        task.doTransition(context, transition);
      } finally {
        try {
          if (task.isChanged()) {
            task.save();
          }
        } finally {
          task.unlock();
        }
      }
    } catch (WorkflowLockException | TaskSecurityException ex) {
      String msg = getHost().getLocalizedMessage(ex);
      CMSDialog.showInfoDialog(msg);
    } catch (LockException ex) {
      Logging.logInfo(ex.getMessage(), ex, LOGGER);

      String user = ex.getUserLoginName();
      String nodemsg = "";
      // storeElement is null for a context-free start, leaving the node text empty.
      if (storeElement != null) {
        nodemsg = storeElement.getName();
        if (storeElement instanceof DefaultStoreElement) {
          nodemsg += " (ID=" + storeElement.getId() + ')';
        }
      }

      String msg = localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg, user);
      CMSDialog.showInfoDialog(localizationAgent.getMessage("de.galbevo.firstspirit.client_WorkflowLockErrorMsg") + '\n' + msg);
    } catch (ConcurrentChangeException ex) {
      CMSDialog.showErrorDialog(getHost().getMasterFrame(),
              localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.OutdateMsg"), ex);
    } catch (de.galbevo.firstspirit.access.ConcurrentChangeException ex) {
      // Reloads the element and notifies store listeners before the outdated message, as in the
      // single-task transition.
      refresh(storeElement);
      CMSDialog.showErrorDialog(getHost().getMasterFrame(),
              localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.OutdateMsg"), ex);
    } catch (Exception ex) {
      Logging.logWarning("Error creating task - " + ex, ex, LOGGER);

      // The error state is only tried once a context exists, i.e. after the task was created and
      // the transition started.
      if (task != null && context != null) {
        final List<de.galbevo.firstspirit.access.TaskState> history = task.getHistory();
        final de.galbevo.firstspirit.access.TaskState lastState;
        if (history.size() > 0) {
          lastState = task.getHistory().get(history.size() - 1);
        } else {
          lastState = null;
        }
        WorkflowClientAgentImpl.gotoErrorState(context, task, lastState != null ? lastState.getModelActivity() : null, ex);
      }

      String message;
      if (ex instanceof AccessRuntimeException && ex.getCause() instanceof LocalizableError) {
        message = getHost().getLocalizedMessage((LocalizableError) ex.getCause());
      } else if (ex instanceof LocalizableError) {
        message = getHost().getLocalizedMessage((LocalizableError) ex);
      } else {
        message = "Error creating task - " + ex;
      }

      CMSDialog.showErrorDialog(getHost().getMasterFrame(), message, ex);
    } finally {
      // Releases the element only while this method still owns its lock; lock and deletion errors
      // during release are ignored.
      if (unlockNode && storeElement != null && storeElement.isLocked()) {
        try {
          storeElement.setLock(false, false);
        } catch (LockException | ElementDeletedException ex) {
          // ignore
        }
      }

      // A created task whose history has exactly one entry is closed again; the same rule as the
      // multi-element start.
      if (task != null && task.getHistory().size() == 1) {
        TaskUtil.safeCloseTask(getHost().getUserService(), task);
      }
      ((AbstractStoreElement) workflow).returnPrivilegedAccess();
    }
    return task;
  }

  /**
   * Reloads the element and, for a DefaultStoreRoot store, marks it changed and informs listeners;
   * a null element is ignored.
   */
  private void refresh(final StoreElement storeElement) {
    if (storeElement != null) {
      storeElement.refresh();
      final Store store = storeElement.getStore();
      if (store instanceof DefaultStoreRoot) {
        final DefaultStoreRoot dsr = (DefaultStoreRoot) store;
        dsr.elementChanged(storeElement);
        dsr.informListeners();
      }
    }
  }

  /**
   * Returns false when the task has no error state or when anything fails (logged); true once the
   * error state was entered and saved. The comment comes from the context's target transition,
   * else from the throwable's text.
   */
  private static boolean gotoErrorState(final GuiHostWorkflowContext context, final Task task, final Activity activity, final Throwable throwable) {
    try {
      if (!TaskUtil.hasErrorState(task)) {
        return false;
      }

      String comment;
      if (context.getTargetTransition() != null) {
        comment = context.getTargetTransition().getComment();
      } else if (throwable != null) {
        comment = throwable.toString();
      } else {
        comment = null;
      }

      // The task is locked here on its own; save always runs, and the unlock sits in a finally
      // block.
      task.lock();

      try {
        task.gotoErrorState(context, activity, comment, throwable);

        task.save();
      } finally {
        task.unlock();
      }

      return true;
    } catch (Exception ex) {
      Logging.logError("Unable to set task to error state - " + ex, ex, LOGGER);
    }

    return false;
  }

  @Override
  public boolean canStartWorkflow(final Workflow workflow, final Collection<? extends IDProvider> elements) throws IllegalArgumentException {
    // A workflow from another project is a caller error rather than a negative answer.
    if (!workflow.getProject().equals(getProject())) {
      throw new IllegalArgumentException("workflow '" + workflow + "' doesn't belongs to project '" + getProject().getName() + '\'');
    }

    if (!isWorkflowLicensed(workflow)) {
      return false;
    }

    // With no elements, only a context-free workflow can be started.
    if (elements.isEmpty()) {
      return workflow.isContextFree();
    }

    final User user = getHost().getUserService().getUser();
    // Every element must allow workflows in general or this one, and the workflow must be visible
    // for it; the first element failing either test makes the answer false.
    for (IDProvider element : elements) {
      // TODO workflow == null, can be compile as context free workflow
      if ((element.isWorkflowAllowed(null, user) || element.isWorkflowAllowed(workflow, user)) && isVisible(workflow, element)) {
        continue;
      }
      return false;
    }

    return true;
  }

  @Override
  public boolean canDoTransition(final Transition transition, final Task task, final IDProvider element) {
    // Transitions to automatic activities are never offered for manual use, and only ServerTask
    // instances can be checked; any other task yields false.
    final WorkflowElement target = transition.getTarget();
    if (target instanceof Activity && ((Activity) target).isAutomatic()) {
      return false;
    }
    //noinspection SimplifiableIfStatement
    if (task instanceof ServerTask) {
      return ((ServerTask) task).isTransitionAllowed(getProject(), element, transition, getHost().getUserService().getUser());
    }

    return false;
  }

  /**
   * Checks whether the given {@code workflow} is visible for the given {@code element}.
   *
   * @param workflow the workflow
   * @param element  the element
   * @return {@code true} iff the workflow is visible, and {@code false} otherwise
   */
  private boolean isVisible(final Workflow workflow, final IDProvider element) {
    // special handling for Content2 elements
    if (element instanceof Content2) {
      // A Content2 element is never visible, so canStartWorkflow is false for any collection
      // containing one.
      return false;
    }
    // The script context is passed through a Generator, leaving its creation to
    // evaluateVisibility.
    return ScriptUtil.evaluateVisibility(workflow, new Generator<ScriptContext>() {
      @Override
      public ScriptContext invoke() {
        return GuiWorkflowScriptContextImpl.createContext(getHost(), workflow, element, element);
      }
    });
  }

  /**
   * Cached information about a workflow's license.
   *
   * @param workflow the workflow in question
   * @return {@code true} if the workflow is licensed
   */
  private boolean isWorkflowLicensed(final Workflow workflow) {
    // The containsKey check and put are not atomic, so concurrent first calls for the same uid may
    // each compute the answer before one put wins.
    final String uid = workflow.getUid();
    if (!LICENSED_CACHE.containsKey(uid)) {
      // Any project that is not a PublicAccess counts as licensed without asking the server.
      final boolean licensed =
              // If it's not a public access -- we cannot ask the server and therefore assume that all workflows are licensed:
              !(getProject() instanceof PublicAccess)
                      // Otherwise ask the server manager whether the workflows are licensed on the server side:
                      || ((PublicAccess) getProject()).getManagerProvider().getManager(TaskManager.class)
                      .isWorkflowLicensed(uid);

      LICENSED_CACHE.put(uid, licensed);
    }

    // Unboxes the cached answer stored above for this uid.
    return LICENSED_CACHE.get(uid);
  }

  /**
   * Read from the host on each call, so the current project of the host is used.
   */
  private Project getProject() {
    return getHost().getProject();
  }
}
