/*
 * Holds the task, workflow and workflowable of one workflow task, all captured once in the
 * constructor and exposed through getters that subclasses cannot override. The element is the
 * workflowable itself when that is an IDProvider, and null otherwise. A subclass only supplies the
 * broker, which both e-mail methods pass to TaskUtil together with the task.
 */
package de.galbevo.firstspirit.workflow;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.WorkflowContext;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;

public abstract class AbstractWorkflowContext implements WorkflowContext {

  private final ServerTask _task;
  private final IDProvider _element;
  private final Workflowable _workflowable;
  private final Workflow _workflow;

  /**
   * Der Logger für diese Klasse.
   */
  private static final Class<AbstractWorkflowContext> LOGGER = AbstractWorkflowContext.class;

  /**
   * taskBase must be a ServerTask, or the cast throws ClassCastException. If reading the
   * workflowable throws AccessSecurityException, the exception is only logged at debug level, so
   * the context is still built and both getWorkflowable and getElement return null.
   */
  public AbstractWorkflowContext(Task taskBase) {
    _task = (ServerTask) taskBase;
    _workflow = taskBase.getWorkflow();
    Workflowable workflowable = null;
    IDProvider element = null;
    try {
      workflowable = taskBase.getWorkflowable();
      // instanceof is false for null, so a null workflowable also leaves the element null.
      if (workflowable instanceof IDProvider) {
        element = (IDProvider) workflowable;
      } else {
        element = null;
      }
    } catch (AccessSecurityException e) {
      Logging.logDebug(e.getMessage(), LOGGER);
    }

    _workflowable = workflowable;
    _element = element;
  }

  @Override
  public final ServerTask getTask() {
    return _task;
  }

  @Override
  @SuppressWarnings("deprecation")
  public final StoreElement getStoreElement() {
    // Returns exactly the getElement value; no parent lookup is done for this context.
    return getElement();
  }

  @Override
  public final IDProvider getElement() {
    return _element;
  }

  @Override
  public final Workflowable getWorkflowable() {
    return _workflowable;
  }

  protected final Workflow getWorkflow() {
    return _workflow;
  }

  /**
   * Called on every sendEMail, so a subclass must have its broker ready before mail is sent.
   */
  abstract protected SpecialistsBroker getBroker();

  @Override
  public final void sendEMail(Transition transition) {
    TaskUtil.sendMail(getBroker(), getTask(), transition);
  }

  @Override
  public final void sendEMail(Activity checkActivity, State timedOutState) {
    TaskUtil.sendMail(getBroker(), getTask(), checkActivity, timedOutState);
  }

}
