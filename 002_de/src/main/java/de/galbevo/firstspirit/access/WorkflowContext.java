package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;

/**
 * The context in which a {@link de.galbevo.firstspirit.access.store.templatestore.Script} is executed when invoked by the workflow engine or project script manager.<br>
 * The Jython or Beanshell script context object uses some variables to access the workflow context.<br>
 * These properties are:
 * <dl>
 * <dt>
 * <code>workflowContext</code>
 * </dt>
 * <dd>
 * The instance of this object for the workflow context.
 * </dd>
 * <dt>
 * <code>element</code>
 * </dt>
 * <dd>
 * The {@link de.galbevo.firstspirit.access.store.IDProvider} that is bound to this {@link WorkflowContext}.
 * </dd>
 * <dt>
 * <code>project</code>
 * </dt>
 * <dd>
 * The {@link de.galbevo.firstspirit.access.project.Project} that is bound to the project for which the script is executed.
 * </dd>
 * </dl>
 *
 *
 * @see de.galbevo.firstspirit.access.store.templatestore.WorkflowScript
 * @see de.galbevo.firstspirit.access.store.templatestore.ProjectScript
 */
@SuppressWarnings("deprecation")
public interface WorkflowContext {

  /**
   * Returns the task related to this context.
   *
   * @return The task related to this context.
   */
  Task getTask();

  /**
   * Returns the existing {@link de.galbevo.firstspirit.access.store.templatestore.DocumentInstance} or {@link de.galbevo.firstspirit.access.store.templatestore.Template} related to this context.
   *
   * @return The document instance related to this context.
   * @deprecated The workflow context can now be used with all elements. Please use {@link WorkflowContext#getElement()}
   */
  @Deprecated
  StoreElement getStoreElement();

  /**
   * Returns the {@link de.galbevo.firstspirit.access.store.IDProvider} this context was created for. E.g. a <code>Task</code>, a
   * {@link de.galbevo.firstspirit.access.store.sitestore.page.Page} ({@link de.galbevo.firstspirit.access.store.sitestore.page.PageRef}) or
   * {@link de.galbevo.firstspirit.access.store.sitestore.Section}.
   *
   * @return The {@link de.galbevo.firstspirit.access.store.IDProvider} this context was created for.
   */
  IDProvider getElement();

  /**
   * Returns the workflowable that is related to this context.
   *
   * @return the workflowable that is related to this context.
   */
  Workflowable getWorkflowable();

  /**
   * Returns the user connected to a script is executed.<BR>
   * Can be {@code null} to indicate the script is executed not in context of a user.
   *
   * @return the user
   */
  User getUser();

  /**
   * Creates a WorkflowScriptContext using the context object this kit is bound to.
   *
   * @param script
   *          the script intended to be executed.
   * @param sourceTransition
   *          the source transition corresponding to the script, or {@code null} for standalone scripts.
   * @param targetActivity
   *          the target activity corresponding to the script, or {@code null} for standalone scripts.
   * @param mode
   *          the mode ({@link de.galbevo.firstspirit.access.TaskState.Mode#EASY} / {@link de.galbevo.firstspirit.access.TaskState.Mode#EXPERT}) or null.
   * @param   formData
   *           the {@link de.galbevo.firstspirit.access.store.Data} of the form or null if the current state in the workflow has no form.
   * @return base object for WorkflowScriptContext for any kind of scripts supported by kit.
   * @deprecated The forms now use the {@link de.galbevo.firstspirit.forms.FormData}. 
   * @see #createWorkflowScriptContext(de.galbevo.firstspirit.access.store.templatestore.Script, Transition, Activity, de.galbevo.firstspirit.access.TaskState.Mode, de.galbevo.firstspirit.forms.FormData) counterpart with the new forms API.
   */
  @Deprecated
  WorkflowScriptContext createWorkflowScriptContext(final Script script, final Transition sourceTransition, final Activity targetActivity, final TaskState.Mode mode, final Data formData);

  /**
   * Creates a {@link WorkflowScriptContext} using the context object this kit is bound to.
   *
   * @param script
   *          the script intended to be executed.
   * @param sourceTransition
   *          the source transition corresponding to the script, or {@code null} for standalone scripts.
   * @param targetActivity
   *          the target activity corresponding to the script, or {@code null} for standalone scripts.
   * @param mode
   *          the mode ({@link de.galbevo.firstspirit.access.TaskState.Mode#EASY} / {@link de.galbevo.firstspirit.access.TaskState.Mode#EXPERT}) or {@code null}.
   * @param   formData
   *           the {@link FormData} of the form or {@code null} if the current state in the workflow has no form.
   * @return base object for WorkflowScriptContext for any kind of scripts supported by kit.
   * @see #createWorkflowScriptContext(de.galbevo.firstspirit.access.store.templatestore.Script, Transition, Activity, de.galbevo.firstspirit.access.TaskState.Mode, de.galbevo.firstspirit.access.store.Data) deprecated counterpart with the legacy forms API.
   */
  WorkflowScriptContext createWorkflowScriptContext(final Script script, final Transition sourceTransition, final Activity targetActivity, final TaskState.Mode mode, final FormData formData);

  /**
   * Selects and executes the mirrored manual transition of the transition given.<br>
   * <br>
   * A mirrored manual transition is the transition leading in the opposite direction.<br>
   * This transition may be null! (e.g. the 'remove' label)<br>
   * <br>
   * This method may be called inside a script.<br>
   * <br>
   * This is only possible if the transition given has a target state that is resolvable.<br>
   * If the context of the <code>StoreElement</code> isn't the one of the executing
   * script element or the target state isn't the source state of the workflow, a
   * {@link java.lang.UnsupportedOperationException} occurs.<br>
   * If the mirrored transition is automatic, a {@link de.galbevo.firstspirit.access.WorkflowServiceException} occurs.
   *
   * @param  transition the transition whose mirrored manual transition is selected
   * @return the  {@link de.galbevo.firstspirit.access.TransitionParameters} that were used to run the transition. <i>null</i> if no manual transition exists.
   * @throws UnsupportedOperationException if the state defined by the target transition is not the source of the current workflow state.
   */
  TransitionParameters selectManualTransition(final Transition transition);

  /**
   * Sends an email according to the target transition.
   *
   * @param transition
   * 		the transition to send the mail with
   */
  void sendEMail(final Transition transition);

  /**
   * Sends an email according to the target transition's target activity's target state.
   *
   * @param activity
   * 		the activity containing the target state
   * @param state
   *    the state to send the mail with
   */
  void sendEMail(final Activity activity, final State state);

  /**
   * Returns the parameters of the target transition.
   *
   * @see #selectManualTransition(Transition)
   * @return the target transition's parameters
   */
  TransitionParameters getTargetTransition();

}
