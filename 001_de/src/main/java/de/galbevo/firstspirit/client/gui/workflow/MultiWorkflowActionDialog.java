/*
 * Modal dialog that lets the user pick one onward transition and type one comment, then applies
 * them to several tasks at once. The create factory picks a Dialog or Frame owner, and both
 * constructors run init. init offers a button only for transitions out of the source transition's
 * target activity that every given task allows. getResult shows the dialog and returns once a
 * button hides it. After that, getTransitionParameters builds parameters for each task from the
 * chosen transition, that task's own due date, priority and custom data, the shared comment, and
 * the principals selected for it.
 */
package de.galbevo.firstspirit.client.gui.workflow;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.client.workflow.TransitionEditors;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.server.taskmanagement.TransitionParametersImpl;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Dialog for execution a transition from a workflow element on multiple tasks at once.
 */
public class MultiWorkflowActionDialog extends SelfDisposingDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys are the generated action buttons; actionPerformed looks up the event source here. The
	 * cancel button is not a key.
	 */
	private Map<Object, Transition> _actionButtons;

	/**
	 * Its target names the dialog and supplies the offered transitions, and it is also passed to
	 * TransitionEditors when principals are collected.
	 */
	private Transition _sourceTransition;

	/**
	 * Null until an action button is pressed and reset to null by cancel; both getResult and
	 * getTransitionParameters read it.
	 */
	private Transition _targetTransition;

	private FsTextArea _commentTa;

	private JButton _cancelBtn;


	/**
	 * The parent must be a Dialog or a Frame, because any other Window is cast to Frame.
	 */
	public static MultiWorkflowActionDialog create(Window parent, GuiHost host, List<Task> tasks, Transition sourceTransition) {
		if (parent instanceof Dialog) {
			return new MultiWorkflowActionDialog((Dialog) parent, host, tasks, sourceTransition);
		} else {
			return new MultiWorkflowActionDialog((Frame) parent, host, tasks, sourceTransition);
		}
	}

	private MultiWorkflowActionDialog(Dialog parent, GuiHost host, List<Task> tasks, Transition sourceTransition) {
		super(parent);
		init(host, tasks, sourceTransition);
	}

	private MultiWorkflowActionDialog(Frame parent, GuiHost host, List<Task> tasks, Transition sourceTransition) {
		super(parent);
		init(host, tasks, sourceTransition);
	}

	private void init(GuiHost host, List<Task> tasks, Transition sourceTransition) {
		_actionButtons = new HashMap<Object, Transition>();
		_sourceTransition = sourceTransition;
		setTitle(host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.WorkflowActionPopup") + " (" +
				TaskUtil.getName(host, sourceTransition.getTarget(), "") + ")");

		Container content = new BgrdPanel(new BorderLayout(2, 2));
		setContentPane(content);

		JTabbedPane mainPanel = new JTabbedPane();
		mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
		mainPanel.setBackground(new Color(243, 243, 243));

		JPanel actionButtons = new JPanel(new BorderLayout());
		actionButtons.setOpaque(false);

		JPanel commentPanel = new JPanel();
		commentPanel.setOpaque(false);
		commentPanel.setLayout(new BorderLayout());
		_commentTa = new FsTextArea(3, 5);
		JScrollPane sp = new JScrollPane(_commentTa);
		sp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory
				.createEtchedBorder()));
		commentPanel.add(sp, BorderLayout.CENTER);

		WorkflowElement target = sourceTransition.getTarget();

		JComponent help;
		List<Transition> targetTransitions = new ArrayList<Transition>();
		// If the target is not an Activity, targetTransitions stays empty and only Cancel and the
		// help button are shown.
		if (target instanceof Activity) {
			Activity activity = (Activity) target;

			// A transition is kept only if every task allows it for the current user and project.
			// As soon as one task refuses it, the break skips the remaining tasks. Each task must
			// also be a ServerTask for the cast to succeed.
			for (Transition t : activity.getTargetTransitions()) {
				boolean allowed = true;
				for (Task task : tasks) {
					if (!((ServerTask) task).isTransitionAllowed(host.getProject(),
							TaskUtil.getStoreElement(task.getWorkflowable()), t, host.getUserService().getUser())) {
						allowed = false;
						break;
					}
				}
				if (allowed) {
					// Allowed transitions that have no target are still left out.
					if (t.getTarget() != null) {
						targetTransitions.add(t);
					}
				}
			}
			// The tasks list must be non-empty. The first task's workflow is used for the help
			// panel of all tasks.
			TaskHelpPanel helpPanel = new TaskHelpPanel(host, tasks.get(0).getWorkflow(), activity, targetTransitions);
			help = helpPanel.getComponent();
		} else {
			TaskHelpPanel helpPanel = new TaskHelpPanel(host, tasks.get(0).getWorkflow(), null, null);
			help = helpPanel.getComponent();
		}
		help.setOpaque(false);
		help.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		actionButtons.setBorder(new TitledBorder(host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.ActionsLbl")));
		JPanel actionCenter = new JPanel();
		actionCenter.setOpaque(false);
		actionButtons.add(actionCenter, BorderLayout.CENTER);

		for (Transition targetTransition : targetTransitions) {
			String name = TaskUtil.getName(host, targetTransition);
			// If a transition has no name, the button shows an arrow followed by the name of its
			// target instead.
			if (name == null || name.length() == 0) {
				name = "\u25BA" + TaskUtil.getName(host, targetTransition.getTarget(), "");
			}
			JButton button = new FsButton(name);
			button.setOpaque(false);
			button.addActionListener(this);
			String description = TaskUtil.getDescription(host, targetTransition);
			if ((description != null) && (description.length() > 0)) {
				button.setToolTipText(description);
			}
			_actionButtons.put(button, targetTransition);
			actionCenter.add(button);
		}
		_cancelBtn = new FsButton(host.getResourceBundle().getString("global_Cancel"));
		_cancelBtn.setToolTipText(host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.CancelDescription"));
		_cancelBtn.addActionListener(this);
		_cancelBtn.setOpaque(false);
		actionCenter.add(_cancelBtn);

		JButton helpButton = new StoreHoverButton(IconLibrary.helpOverlayIcon);
		helpButton.setToolTipText(host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.HelpTooltip"));
		// The help button is handed the tabbed pane and the help component, which the pane also
		// holds as its second tab.
		helpButton.addActionListener(new WorkflowActionPanel.TabSelector(mainPanel, help));
		actionButtons.add(helpButton, BorderLayout.EAST);

		mainPanel.addTab(host.getResourceBundle().getString("de.galbevo.firstspirit.client_CommentMsg"), commentPanel);
		mainPanel.addTab(host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.HelpTab"), help);

		content.add(mainPanel, BorderLayout.CENTER);
		content.add(actionButtons, BorderLayout.SOUTH);
		// Escape fires actionPerformed with _cancelBtn as the source, so it behaves like clicking
		// Cancel.
		_cancelBtn.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent
				.WHEN_IN_FOCUSED_WINDOW);

		setModal(true);

		// Closing the window goes through the cancel path, which clears _targetTransition, so
		// getResult returns false.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				_cancelBtn.doClick();
			}
		});
	}

	/**
	 * The width is the preferred width plus 50, capped at the screen width, and the height is
	 * fixed at 360. For example, a preferred width of 500 on a 1280x1024 screen gives a 550x360
	 * dialog at (365, 332). The method returns true only if an action button was used.
	 */
	public boolean getResult() {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int width = getPreferredSize().width + 50;
		if (width > d.getWidth()) {
			width = (int) d.getWidth();
		}
		this.setSize(new Dimension(width, 360));
		this.setLocation(d.width / 2 - this.getSize().width / 2, d.height / 2 - this.getSize().height / 2);
		_commentTa.requestFocus();
		setVisible(true);
		return (_targetTransition != null);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == _cancelBtn) {
			_targetTransition = null;
			setVisible(false);
		} else {
			// Events from sources that are neither Cancel nor a mapped button leave the dialog
			// open.
			if (_actionButtons.containsKey(e.getSource())) {
				_targetTransition = _actionButtons.get(e.getSource());
				setVisible(false);
			}
		}
	}

	/**
	 * Return transition parameters for the given task.
	 *
	 * @param task the task to create parameters for
	 * @return the transition parameters
	 */
	public TransitionParameters getTransitionParameters(Task task) {
		// Returns null after a cancel; otherwise it builds a new parameters object on each call.
		if (_targetTransition != null) {
			// The principals are whatever TransitionEditors reports as selected groups and users
			// for this task's store element and the source transition, with groups added first.
			TransitionEditors editors = new TransitionEditors(TaskUtil.getStoreElement(task.getWorkflowable()), task, _sourceTransition);
			List<Principal> principals = new ArrayList<Principal>();
			principals.addAll(editors.getSelectedGroups());
			principals.addAll(editors.getSelectedUsers());
			// Only the chosen transition and the comment are shared; due date, priority and custom
			// data are taken from each task unchanged.
			return new TransitionParametersImpl(_targetTransition, task.getDueDate(), task.getPriority(), task.getCustomData(),
					_commentTa.getText(), principals);
		}
		return null;
	}

}
