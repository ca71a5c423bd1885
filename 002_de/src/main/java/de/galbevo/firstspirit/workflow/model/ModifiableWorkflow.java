/*
 * Editing contract for a workflow. It covers renaming, choosing the start, error and end states,
 * inserting and removing activities, states and transitions, linking transitions to their ends,
 * setting element properties and initialising.
 */
package de.galbevo.firstspirit.workflow.model;


public interface ModifiableWorkflow
extends
    Workflow
{

  void setName( String name );

  void setStartState( State state );

  void setErrorState( State state );

  void addEndState( State state );

  void removeEndState( State state );

  void setProperty( WorkflowElement state, String key, Object propertyKeyName );

  State insertState( State state );

  Activity insertActivity( Activity activity );

  Transition insertTransition( Transition transition );

  boolean removeActivity( Activity activity );

  boolean removeState( State state );

  boolean removeTransition( Transition transition );

  /**
   * Links both ends at once; the two methods below link one end each.
   */
  void linkTransition( Transition transition, WorkflowElement source, WorkflowElement target );

  void linkTransitionToSource( Transition transition, WorkflowElement source );

  void linkTransitionToTarget( Transition transition, WorkflowElement target );

  void init();
}
