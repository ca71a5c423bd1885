package de.galbevo.firstspirit.workflow.model;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A workflow that represents the data structure workflows are built of: states, activities
 * and transitions.
 */
public interface Workflow extends Serializable {

  /**
   * Returns this workflow's name.
   *
   * @return the name.
   */
  public String getName();

  /**
   * Returns the state where this workflow begins.
   *
   * @return the start state.
   */
  public State getStartState();

  /**
   * Returns the state which is reached in case of an error.
   *
   * @return the error state.
   */
  public State getErrorState();

  /**
   * Returns an iterator over the end states of this workflow.
   *
   * @return an iterator over end states.
   */
  public Iterator<? extends WorkflowElement> endStates();

  /**
   * Returns an iterator over the activities contained in this workflow.
   *
   * @return an iterator over activities.
   *
   * @see ModifiableWorkflow#insertActivity(Activity)
   * @see ModifiableWorkflow#removeActivity(Activity)
   */
  public Iterator<? extends Activity> activities();

  /**
   * Returns an iterator over the states contained in this workflow.
   *
   * @return an iterator over states.
   *
   * @see ModifiableWorkflow#insertState(State)
   * @see ModifiableWorkflow#removeState(State)
   */
  public Iterator<? extends State> states();

  /**
   * Returns an iterator over the transitions contained in this workflow.
   *
   * @return an iterator over transitions.
   *
   * @see ModifiableWorkflow#insertTransition(Transition)
   * @see ModifiableWorkflow#removeTransition(Transition)
   */
  public Iterator<? extends Transition> transitions();

  /**
   * Indicates whether this workflow contains no elements.
   *
   * @return <code>true</code> if this workflow contains no elements, otherwise <code>false</code>.
   */
  boolean isEmpty();

}
