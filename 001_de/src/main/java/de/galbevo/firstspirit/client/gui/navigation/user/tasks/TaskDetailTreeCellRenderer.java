/*
 * Renders the expanded detail view of one task as a single reusable panel showing creation date,
 * workflow state, priority, due date, the state comment and a row of buttons for the transitions
 * the current user may perform. The constructor builds every label once in a GridBagLayout.
 * getTreeCellRendererComponent only rewrites their text and rebuilds the button row on each call,
 * then returns the same panel. Priority text comes from getPriority and the buttons from
 * getAllowedTransitions. Each button wraps a TransitionAction that asks the WorkflowClientAgent to
 * carry out its transition when clicked.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.tasks;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.WorkflowClientAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;
import org.apache.commons.lang.time.FastDateFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * This Class is used to render detailed information about a task.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
class TaskDetailTreeCellRenderer extends JPanel implements TreeCellRenderer
{

  /**
   * FastDateFormat instances are immutable and may be shared across threads, so one static
   * formatter serves every render of creation and due dates, using the medium style for both date
   * and time.
   */
  private static final FastDateFormat DATE_FORMAT = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM);

  /**
   * Fixed colour shared by the bold captions and their values in the priority, due, message and
   * actions rows; the date and state lines use the look-and-feel's inactive text colour instead.
   */
  private static final Color TEXT_FOREGROUND = new Color(0x66656b);

  /**
   * Kept to look up the display language, localizer and workflow agent during rendering, and
   * handed on to every TransitionAction.
   */
  private final SpecialistsBroker _broker;

  private final JLabel _date;

  private final JLabel _state;

  private final JLabel _priority;

  private final JLabel _deadline;

  private final JLabel _message;
  
  /**
   * Holds the transition buttons; it is emptied and refilled on each render of a TaskTreeNode, so
   * its content belongs to the task drawn last.
   */
  private final JPanel _actions;

  public TaskDetailTreeCellRenderer(SpecialistsBroker broker)
  {
    _broker = broker;

    // Used only here to fetch the three caption texts; getPriority looks the agent up again on
    // each call.
    final LocalizationAgent localizer = _broker.requireSpecialist(LocalizationAgent.TYPE);

    this.setLayout(new GridBagLayout());
    this.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    
    // One constraints object is reused for every add, so each row must reset what the previous row
    // changed (gridx, insets, weightx, fill, gridwidth); GridBagLayout copies the constraints when
    // a component is added, so later changes do not move components already placed.
    final GridBagConstraints c = new GridBagConstraints();
    
    // Rows 0 and 1 span the full width, stretch horizontally and are left aligned.
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;

    _date = new JLabel();
    // Date and state are small, muted header lines above the caption/value rows.
    _date.setFont(_date.getFont().deriveFont(9.0f));
    _date.setForeground(UIManager.getColor("textInactiveText"));
    add(_date, c);

    c.gridy++;

    _state = new JLabel();
    _state.setFont(_state.getFont().deriveFont(9.0f));
    _state.setForeground(UIManager.getColor("textInactiveText"));
    // The bottom gap separates the header lines from the priority row.
    _state.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    add(_state, c);

    // priority
    
    c.gridy++;
    // Caption column: no spare width and no fill, so the caption takes only the room its text
    // needs and the value column gets the rest.
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 1;
    
    JLabel priority = new JLabel(localizer.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLbl"));
    priority.setFont(priority.getFont().deriveFont(Font.BOLD));
    priority.setForeground(TEXT_FOREGROUND);
    
    add(priority, c);
    
    c.gridx++;
    // The value column absorbs the spare width, and the 20-pixel left inset keeps it apart from
    // the caption.
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 20, 0, 0);

    _priority = new JLabel();
    _priority.setForeground(TEXT_FOREGROUND);
    add(_priority, c);

    // deadline
    c.gridx = 0;
    
    c.gridy++;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    // Clears the inset left over from the priority value so the due caption sits flush left.
    c.insets = new Insets(0, 0, 0, 0);
    
    JLabel deadline = new JLabel(localizer.getMessage("de.galbevo.firstspirit.client.workflow.DueLbl"));
    deadline.setFont(deadline.getFont().deriveFont(Font.BOLD));
    deadline.setForeground(TEXT_FOREGROUND);
    
    add(deadline, c);
    
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 20, 0, 0);

    _deadline = new JLabel();
    _deadline.setForeground(TEXT_FOREGROUND);
    add(_deadline, c);

    // message - whole row incl. comment
    c.gridx = 0;
    // With gridx back at 0 and full width, the message inherits weightx 1 and horizontal fill from
    // the deadline value, so it stretches across the whole row.
    c.gridy++;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 0, 0);
    
    _message = new JLabel();
    _message.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    _message.setForeground(TEXT_FOREGROUND);
    add(_message, c);

    // actions
    c.insets = new Insets(10, 0, 0, 0);
    // The top inset of 10 on both caption and buttons spaces the action row from the message;
    // gridx is still 0 from the message row.
    c.gridy++;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 1;
    
    JLabel actions = new JLabel(localizer.getMessage("de.galbevo.firstspirit.client.workflow.ActionsLbl"));
    actions.setFont(actions.getFont().deriveFont(Font.BOLD));
    actions.setForeground(TEXT_FOREGROUND);
    
    add(actions, c);
    
    c.gridx++;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(10, 20, 0, 0);
    
    // The FlowLayout has zero gaps; spacing between buttons comes only from the struts added
    // during rendering.
    _actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    add(_actions, c);

  }

  @Override
  public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded,
                                                final boolean leaf, final int row, final boolean hasFocus)
  {
    // Any other value returns the panel unchanged, still showing whichever task was rendered
    // before.
    if (value instanceof TaskTreeNode)
    {
      final Task task = ((TaskTreeNode) value).getUserObject();

      final Date creationDate = task.getCreationDate();
      _date.setText(DATE_FORMAT.format(creationDate));
      
      final TaskState taskState = task.getTaskState();
      final State modelState = taskState.getModelState();
      // The state name is taken in the UI display language; when no display name is returned, the
      // state's uid is shown instead.
      final String displayName = modelState.getDisplayName(_broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage());
      if (displayName != null)
      {
        _state.setText(displayName);
      }
      else
      {
        _state.setText(modelState.getUid());
      }
      
      _priority.setText(getPriority(task));
      
      // A task without a due date shows a dash, the same placeholder used when no transition is
      // allowed.
      if (task.getDueDate() != null)
      {
      	_deadline.setText(DATE_FORMAT.format(task.getDueDate()));
      }
      else
      {
      	_deadline.setText("---");
      }
      
      // Tasks in NO_CONTEXT mode never show the comment in this view.
      if(task.getMode() == Task.Mode.NO_CONTEXT)
      {
      	_message.setVisible(false);
      }
      else
      {
	      String comment = taskState.getComment();
	
	      // An empty comment leaves the old text in place but hides the label, so another task's
	      // comment does not show.
	      if (!StringUtil.isEmpty(comment))
	      {
	        _message.setText(comment);
	      }
	      _message.setVisible(!StringUtil.isEmpty(comment));
      }
      
      // The panel is reused for every task, so the previous task's buttons must be removed first,
      // or they would pile up on each render.
      _actions.removeAll();
      final List<Transition> allowedTransitions = getAllowedTransitions(task);
      if (!allowedTransitions.isEmpty())
      {
        for (Transition transition : allowedTransitions)
        {
          final TransitionAction transitionAction = new TransitionAction(task, transition, _broker);

          final JButton transitionButton = new JButton(transitionAction);
          transitionButton.setFont(transitionButton.getFont().deriveFont(10.0f));
          
          // A 5-pixel strut goes only between buttons: three transitions give button, strut,
          // button, strut, button, five components.
          if (_actions.getComponentCount() > 0)
          {
          	_actions.add(Box.createHorizontalStrut(5));
          }
          _actions.add(transitionButton);
        }
      }
      else
      {
        _actions.add(new JLabel("---"));
      }
      
      // Label texts and the number of buttons changed, so the layout is marked invalid and
      // recomputed for the new sizes.
      invalidate();
    }

    return this;
  }
  
  /**
   * Maps the task's priority to a localized label from level 1 (VERY_LOW) to level 5 (VERY_HIGH);
   * for example HIGH yields the PriorityLevel4 message. Any value not listed, including the middle
   * level, falls through to PriorityLevel3.
   */
  private String getPriority(final Task task)
  {
  	LocalizationAgent localizer = _broker.requireSpecialist(LocalizationAgent.TYPE);
  	switch (task.getPriority())
    {
      case VERY_LOW:
      	return localizer.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel1");
      case LOW:
      	return localizer.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel2");
      case HIGH:
      	return localizer.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel4");
      case VERY_HIGH:
      	return localizer.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel5");
      default:
      	return localizer.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel3");
    }
  }

  /**
   * Collects the outgoing transitions of the task's current model state that the project's current
   * user may perform, keeping the model's order. A null task yields an empty list, which the
   * renderer shows as a dash. The permission check goes through the task as a ServerTask, together
   * with its project, its store element from TaskUtil and the user.
   */
  private static List<Transition> getAllowedTransitions(Task task)
  {
  	final List<Transition> allowedTransitions = new ArrayList<Transition>();
  	if (task != null)
    {
  		final TaskState state = task.getTaskState();
      final Project project = task.getProject();
      StoreElement element = TaskUtil.getStoreElement(task);
      final List<? extends Transition> transitions = state.getModelState().getTargetTransitions();

      // keep only the transitions the current user may perform
      for (Transition transition : transitions)
      {
        if (((ServerTask) task).isTransitionAllowed(project, element, transition, project.getUserService().getUser()))
        {
        	allowedTransitions.add(transition);
        }
      }
    }
    return allowedTransitions;
  }
  
  
  /**
   * Swing action behind one transition button; its label is fixed at construction in the UI
   * display language.
   */
  private static class TransitionAction extends AbstractAction
  {
    private final Task _task;

    private final Transition _transition;

    private final SpecialistsBroker _broker;

    public TransitionAction(Task task, Transition transition, SpecialistsBroker broker)
    {
      _task = task;
      _transition = transition;
      _broker = broker;

      final Language language = broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();

      String name = TaskUtil.getName(language, transition);
      // When the transition has no name, the button shows a marker symbol followed by the name
      // TaskUtil gives for the transition's target state.
      if (StringUtil.isEmpty(name))
      {
        name = "\u25BA " + TaskUtil.getName(language, transition.getTarget(), "");
      }

      this.putValue(NAME, name);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The transition is handed to GuiUtil.execute rather than run inline, and the workflow agent
      // is looked up only when the runnable runs.
      GuiUtil.execute(new Runnable()
      {
        @Override
        public void run()
        {
          final WorkflowClientAgent workflowAgent = _broker.requireSpecialist(WorkflowClientAgent.TYPE);
          workflowAgent.doTransition(_task, _transition);
        }
      });
    }
  }

}
