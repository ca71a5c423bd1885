/*
 * Provides the dashboard report for workflow tasks. The title and icon come from localization and
 * the icon library, results come from a new HomepageReportTasksProvider, rows are drawn by
 * HomepageReportTasksRenderer, and no transfer handler is offered. A click on a task opens a popup
 * menu with a jump entry for the task's store element, when there is one, and one TransitionAction
 * for each transition the current user may take from the task's state. The broker given to the
 * constructor serves every specialist lookup here and is passed on to the renderer and the
 * actions.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.WorkflowClientAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.gui.navigation.user.tasks.TasksNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * {@link HomepageReportModel} für Aufgaben in der Workflowliste
 */
public class HomepageReportTasks implements HomepageReportModel<Task> {

  // --- Variable ---------------------------------------------------------

  private final SpecialistsBroker _broker;

  // --- Konstruktor ------------------------------------------------------

  /**
   * Erzeugt ein Model.
   *
   * @param broker Kontext
   */
  public HomepageReportTasks(SpecialistsBroker broker) {
    _broker = broker;
  }

  // --- HomepageReportModel ----------------------------------------------

  @Override
  public String getIdentifier() {
    // The class name is used as the report ID, so every instance of this class reports the same
    // ID.
    return getClass().getName();
  }

  @Override
  public Icon getIcon() {
    return IconLibrary.homepageReportTasks;
  }

  @Override
  public String getTitle() {
    LocalizationAgent localization = _broker.requireSpecialist(LocalizationAgent.TYPE);
    // The localization specialist is looked up on each call and is not cached.
    return localization.getMessage("fs-resource.fs.client.gui.navigation.homepage.ReportTitleTasks");
  }

  @Override
  public HomepageReportTransferHandler<Task> createTransferHandler() {
    // Keine Drag-Games möglich.
    return null;
  }

  @Override
  public HomepageReportProvider<Task> createProvider() {
    // Each call returns a new provider, which holds no search until start(context) is called on
    // it.
    return new HomepageReportTasksProvider();
  }

  @Override
  public HomepageReportRenderer<Task> createRenderer(HomepageReportList<Task> list) {
    // The list argument is not used; the renderer only receives the broker.
    return new HomepageReportTasksRenderer(_broker);
  }

  @Override
  public ClickProcedure<Task> createClickProcedure() {
    return new ClickProcedure<Task>() {

      public void onClick(final Task task, MouseEvent e) {
        // Allowed transitions are worked out at click time, so the menu reflects the task's state
        // and the user's rights at that moment.
        List<Transition> allowedTransitions = getAllowedTransitions(task);
        List<Action> actions = new ArrayList<Action>();
        if (!allowedTransitions.isEmpty()) {
          for (Transition allowedTransition : allowedTransitions) {
            actions.add(new TransitionAction(task, allowedTransition, _broker));
          }
        }

        // Springen wenn StoreElement der Task gesetzt ist.
        IDProvider element = TaskUtil.getStoreElement(task);
        // The jump entry is added first; the transition entries follow after a separator.
        JPopupMenu popup = new JPopupMenu();
        if (element != null) {
          popup.add(new AbstractAction(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.workflow.JumpToIdLbl")) {
            private static final long serialVersionUID = 0L;

            public void actionPerformed(ActionEvent e) {
              // The show call is configured from this action event before it is executed.
              ClientUtil.show(element).configureFrom(e).execute();
            }
          });
        }

        // Erlaubte Transitionen.
        if (!actions.isEmpty()) {
          popup.addSeparator();
          for (Action action : actions) {
            popup.add(action);
          }
        }

        // The menu is shown only if it has at least one entry, so a task with no store element and
        // no allowed transitions opens nothing; the menu appears at the click point, in the
        // clicked component's coordinates.
        if (popup.getComponentCount() > 0) {
          popup.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    };
  }

  /**
   * Returns an empty list for a null task. Otherwise it keeps each target transition of the task's
   * model state that the task, cast to ServerTask, allows for its project, its store element and
   * the project's current user.
   */
  private static List<Transition> getAllowedTransitions(Task task) {
    List<Transition> allowedTransitions = new ArrayList<Transition>();
    if (task != null) {
      TaskState taskState = task.getTaskState();
      Project project = task.getProject();
      StoreElement ste = TaskUtil.getStoreElement(task);
      List<? extends Transition> transitions = taskState.getModelState().getTargetTransitions();
      for (Transition transition : transitions) {
        if (((ServerTask) task).isTransitionAllowed(project, ste, transition, project.getUserService().getUser())) {
          allowedTransitions.add(transition);
        }
      }
    }
    return allowedTransitions;
  }

  @Override
  public void open() {
    // Dispatches an application event that opens the tasks navigation card; no source is passed.
    ActionEventsAgent agent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
    Class<TasksNavigationCardConfiguration> target = TasksNavigationCardConfiguration.class;
    de.galbevo.common.base.control.ActionEvent event = ApplicationEvents.openNavigationCardContext(target);
    agent.process(event, null);
  }

  // --- Inner-Classes --------------------------------------------------

  /**
   * Aktion fuer das Ausloesen einer Transition.
   */
  private static class TransitionAction extends AbstractAction {

    private final Task _task;
    private final Transition _transition;
    private final SpecialistsBroker _broker;

    TransitionAction(Task task, Transition transition, SpecialistsBroker broker) {
      _task = task;
      _transition = transition;
      _broker = broker;
      // The label uses the UI display language. If the transition has no name of its own, the
      // label is a triangle marker followed by the target state's name, with an empty string as
      // the fallback.
      Language language = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
      String name = TaskUtil.getName(language, transition);
      if (StringUtil.isEmpty(name)) {
        name = "\u25ba " + TaskUtil.getName(language, transition.getTarget(), "");
      }
      putValue(Action.NAME, name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The transition itself is performed by the WorkflowClientAgent, run through
      // GuiUtil.execute.
      GuiUtil.execute(new Runnable() {

        public void run() {
          _broker.requireSpecialist(WorkflowClientAgent.TYPE).doTransition(_task, _transition);
        }
      });
    }
  }
}
