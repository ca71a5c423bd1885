/*
 * Provides a shortcut action bound to one Workflow that either advances the open tasks of the
 * selected store nodes or starts the workflow on them. actionPerformed first gathers open tasks
 * through WorkflowUtil. If any exist, it acts only when all of them belong to this workflow and
 * exactly one manual, permitted transition leaves the first task's state. If there are no open
 * tasks, it starts the workflow once WorkflowUtil allows the start.
 */
package de.galbevo.firstspirit.client.action;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.server.taskmanagement.TaskImpl;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

/**
 * Starts all workflows of a given type for a given element
 */
public class StartWorkflowAction extends ShortcutAction<Workflow>
{
  private StartWorkflowAction(GuiHost host, Shortcut shortcut, Workflow workflow, ActionManager.ActionScope scope)
  {
    super(host, shortcut, workflow, scope);
  }

  /**
   * Creates and sets up a separate instance for each scope in SCOPES, all sharing the same host,
   * shortcut and workflow.
   */
  public static void register(GuiHost host, Shortcut shortcut, Workflow workflow)
  {
    for (ActionManager.ActionScope scope : SCOPES)
    {
      (new StartWorkflowAction(host, shortcut, workflow, scope)).setUp();
    }
  }

  protected boolean calculateEnabled()
  {
    // Enabled only while at least one store node is selected.
    return getStoreNodes().length > 0;
  }

  public void actionPerformed(ActionEvent e)
  {
    track(e);

    List<GuiStoreElement> guiElements = Arrays.asList(getStoreNodes());
    List<Task> tasks = WorkflowUtil.getOpenTasks(guiElements);

    if (!tasks.isEmpty())
    {
      for (Task task : tasks) // if any task is for another workflow than this, don't try a transition, but just do nothing
      {
        if (!getStoreElement().equals(task.getWorkflow()))
        {
          return;
        }
      }

      State state = tasks.get(0).getTaskState().getModelState();
      List<? extends Transition> transitions = state.getTargetTransitions();
      
      Transition transition = null;
      // Counts permitted manual transitions, and the loop stops at two because the choice is then
      // ambiguous and nothing is done. Example: targets A (manual, allowed), B (automatic) and C
      // (manual, allowed) give own 2 and no transition; with only A, own is 1 and A runs.
      int own = 0;
      
      for (Transition t : transitions)
      {
        Activity activity = (Activity) t.getTarget();
        if (activity != null)
        {
          if (! activity.isAutomatic())
          {
            // Permission is checked against the first task only, while doTransition receives all
            // tasks.
            if (((TaskImpl)tasks.get(0)).isTransitionAllowed(getHost().getProject(), getStoreElement(), t, getHost().getConnection().getUser()))
            {
              transition = t;
              own++;
              if (own == 2)
              {
                break;
              }
            }
          }
        }
      }

      if (own == 1)
      {
        WorkflowUtil.doTransition(getHost(), transition, tasks, guiElements);
      }

    }
    else if (WorkflowUtil.isWorkflowStartAllowed(getHost(), getStoreElement(), guiElements))
    {
      WorkflowUtil.startWorkflow(getHost(), getStoreElement(), guiElements);
    }
  }


}
