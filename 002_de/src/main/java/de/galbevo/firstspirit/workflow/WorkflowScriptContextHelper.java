/*
 * Static helpers for workflow scripts that work on the WorkflowScriptContext. They list the
 * transitions a user may take from an activity, record a chosen transition after a permission
 * check, and pick a transition by name. They also build an error record for sending a task to its
 * workflow's error state. Every permission check goes through ServerTask.isTransitionAllowed,
 * using the project, element and user taken from the context.
 */
package de.galbevo.firstspirit.workflow;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskErrorInfoImpl;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.List;

public class WorkflowScriptContextHelper
{
  /**
   * Shared zero-length result, so callers get an empty array instead of null when there is nothing
   * to list.
   */
  private static final Transition[] EMPTY_TRANSITION_ARRAY = new Transition[0];

  /**
   * Returns the activity's target transitions that have a target and that the context's user may
   * take, in the order the activity returns them.
   */
  public static Transition[] getTransitions( WorkflowScriptContext context, Workflow workflow, Activity activity )
  {
    if ( workflow == null || activity == null )
    {
      return EMPTY_TRANSITION_ARRAY;
    }
    else
    {
      final List<Transition> targetTransitions = new ArrayList<Transition>();
      // The context's task must be a ServerTask, or this cast throws ClassCastException.
      final ServerTask task = (ServerTask) context.getTask();
      for ( Transition transition : activity.getTargetTransitions() )
      {
        // Transitions without a target are skipped before the permission check.
        if ( transition.getTarget() != null && task.isTransitionAllowed( context.getProject(), context.getElement(), transition, context.getUser() ) )
        {
          targetTransitions.add( transition );
        }
      }
      return targetTransitions.toArray( new Transition[targetTransitions.size()] );
    }
  }


  /**
   * Records the transition in the context's transition parameters when the user is allowed to take
   * it; otherwise it throws IllegalAccessException and records nothing.
   */
  public static void doTransition( WorkflowScriptContext context, ServerTask task, Transition transition ) throws IllegalAccessException
  {
    if ( task.isTransitionAllowed( context.getProject(), context.getElement(), transition, context.getUser() ) )
    {
      context.getTransitionParameters().setTransition( transition );
    }
    else
    {
      throw new IllegalAccessException( "Transition '" + transition.getUid() + "' nor allowed for user '" + context.getUser().getLoginName() + "'!" );
    }
  }


  /**
   * Matches either the transition's uid or "->" plus its target's uid. For example, a transition
   * to a target with uid "release" matches "->release". A transition with no target yields just
   * "->". The first match is handed to context.doTransition. If nothing matches,
   * IllegalArgumentException is thrown.
   */
  public static void doTransition( WorkflowScriptContext context, String transitionName ) throws IllegalAccessException
  {
    for ( Transition transition : context.getTransitions() )
    {
      final WorkflowElement target = transition.getTarget();
      final String name1 = transition.getUid();
      final String name2 = "->" + (target != null ? target.getUid() : "");
      if ( name1.equals( transitionName ) || name2.equals( transitionName ) )
      {
        context.doTransition( transition );
        return;
      }
    }
    throw new IllegalArgumentException( "Transition '" + transitionName + "' not found!" );
  }


  /**
   * Builds a TaskErrorInfoImpl holding the comment, the throwable and, when given, the activity
   * and its id, and returns it to the caller. It throws IllegalStateException when TaskUtil
   * reports that the task has no error state.
   */
  public static TaskErrorInfoImpl goToErrorState( final User user, final Task task, Activity activity, String comment, Throwable exception )
  {
    if ( TaskUtil.hasErrorState( task ) )
    {
      TaskErrorInfoImpl taskErrorInfo = new TaskErrorInfoImpl();
      taskErrorInfo.setComment( comment );
      taskErrorInfo.setThrowable( exception );
      if ( activity != null )
      {
        taskErrorInfo.setErrorActivity( activity );
        taskErrorInfo.setErrorActivityId( activity.getID() );
      }
      // User login and real name are stored only when the task belongs to a project and a user is
      // given.
      if ( task.getProject() != null && user != null )
      {
        taskErrorInfo.setUser( user );
        taskErrorInfo.setUserLogin( user.getLoginName() );
        taskErrorInfo.setUserName( user.getRealname() );
      }
      return taskErrorInfo;
    }
    else
    {
      throw new IllegalStateException( "The workflow '" + task.getWorkflow().getUid() + "' has no error state!" );
    }
  }
}
