package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.GuiScriptContext;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskErrorInfo;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.WorkflowContext;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Map;

/**
 * This is the script context for workflow scripts. It may used
 * to query or set properties of this workflow and the current transition 
 * that was made.
 * <p>
 * Every script that was assigned with a workflow model (transitions and 
 * states) will get this script context as ".". Via the getParent method
 * and the macro "$PARENT" the same object will be referenced. Therefore the
 * workflow script context uses the convenience method
 * {@link de.galbevo.firstspirit.access.ScriptContext#getParameter}
 * in order to get the current used context values.
 * 
 *
 * @see GuiScriptContext
 * @see de.galbevo.firstspirit.workflow.model.Transition
 */
public interface WorkflowScriptContext
  extends GuiScriptContext
{
  /**
   * Return the current element of this script. This is the element that
   * is controlled by this workflow.
   * Macro name is 'ELEMENT'.
   *
   * @return the current element.
   * @deprecated No longer supported.
   */
  @Override
  @Deprecated
  StoreElement getStoreElement();

  /**
   * Shows a dialog for selecting one of the possible transitions.
   *
   * @return the selected transition or null.
   */
  Transition showActionDialog();

  /**
   * Switches to the specific state that is defined by this transition,
   * if the workflow is in the appropriate start state.
   *
   * @param transition the refkey of transition that is good to be switched.
   * @throws IllegalAccessException if user is not allowed.
   */
  void doTransition(String transition) throws IllegalAccessException;

  /**
   * Switches to the specific state that is defined by this transition,
   * if the workflow is in the appropriate start state.
   *
   * @param transition	the transition that is good to be switched.
   * @throws IllegalAccessException if user is not allowed.
   */
  void doTransition(Transition transition) throws IllegalAccessException;

  /**
   * Returns the current data of the concerning form.
   * Macro name is 'DATA'.
   * @deprecated use {@link #getFormData}
   */
  @Deprecated
  Data getData();

  /**
   * Returns the current data of the concerning form.
   * Macro name is 'DATA'.
   */
  FormData getFormData();

  /**
   * Gets all Transition which is currently possible. This can be used 
   * to select the right transition(s) inside a FirstSpirit script. 
   * You can also use {@link #showActionDialog} for allowing a 
   * selection by the user.
   *
   * @return all possible transitions that can be executed.
   */
  Transition[] getTransitions();

  /**
   * Gets the mode (type) of current running script.
   * @return mode (type) of current running script.
   */
  TaskState.Mode getCallMode();

  /**
   * Utility to send a notification e-mail.
   *
   * @param to the recipient's e-mail address.
   * @param subject the subject of the mail.
   * @param body the contents of the mail.
   */
  void sendEMail(String to, String subject, String body);

  /**
   * Gets a map of objects (the "session") that is non null for
   * all workflow scripts that are invoked as result of one transition.
   * <p>
   * The session allows you to pass information from one workflow script
   * to another.
   * <p>
   * There is no implicit synchronization inside this session map. If your
   * used transition may be executed from more than one thread (in the same
   * user context) you should use the java package
   * <code>java.util.concurrent</code>.
   *
   * @return a non-null map.
   */
  Map<Object, Object> getSession();
  /**
   * Returns the element the workflow runs on. The transition parameters below are the ones set
   * before Workflowable.commute was called on it.
   */
  Workflowable getWorkflowable();
  /**
   * The transition being executed now, as opposed to getTransitions, which lists the transitions
   * currently possible.
   */
  Transition getTransition();

  /**
   * Gets a set of current transition parameters.
   *
   * @return the set of parameters that were set by user before calling
   * {@link Workflowable#commute}.
   */
  TransitionParameters getTransitionParameters();
  /**
   * IllegalStateException is unchecked, so the throws clause documents it but does not force
   * callers to catch it.
   */
  void gotoErrorState(String errorMessage, Throwable cause) throws IllegalStateException;
  /**
   * Error details are read through their own accessor, separate from the message and cause passed
   * to gotoErrorState.
   */
  TaskErrorInfo getErrorInfo();
  /**
   * Returns the task of this context. Its TaskState.Mode is reported by getCallMode.
   */
  Task getTask();
  /**
   * The int constants MANUAL and AUTOMATIC below are separate from the TaskState.Mode returned by
   * getCallMode.
   */
  WorkflowContext getWorkflowContext();

  /**
   * Manual call of a workflow script.
   */
  public static final int MANUAL    = 0;
  /**
   * Automatic call of a workflow script.
   */
  public static final int AUTOMATIC = 1;
}
