/*
 * A modal dialog that lets the user choose one next transition for a whole list of workflow tasks,
 * plus a priority, an optional due date, a comment and optional workflow form data. init builds
 * three tabs: the common fields, a form built from the first task's workflow, and help. It also
 * adds one action button for each outgoing transition that every task allows. getResult sizes and
 * shows the dialog and blocks until actionPerformed hides it; a transition button records its
 * transition, while Cancel, Escape or closing the window clears it. Afterwards the caller calls
 * getTransitionParameters once per task, combining the shared choices with that task's selected
 * editors.
 */
package de.galbevo.firstspirit.client.gui.workflow;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.SwingFormView;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.client.workflow.TransitionEditors;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.server.taskmanagement.TransitionParametersImpl;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DataXMLParser;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Element;

@SuppressWarnings("javadoc")
public class MultiWorkflowStartDialog extends SelfDisposingDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized. _data stays null when the workflow defines no form, and the form view writes
	 * its values back into this same object.
	 */
	private transient GuiHost _host;
	private transient Data _data;

	/**
	 * Maps each action button to its transition; actionPerformed recognises a transition choice by
	 * finding the event source here. The Cancel, due and clear buttons are never put in this map.
	 */
	private Map<Object, Transition> _actionButtons;
	/**
	 * The transition passed in by the caller; after construction it is used only to resolve each
	 * task's editors in getTransitionParameters.
	 */
	private Transition _sourceTransition;
	/**
	 * Set only by a transition button and reset to null by Cancel. Its null state decides what
	 * getResult returns and whether getTransitionParameters builds anything.
	 */
	private Transition _targetTransition;
	/**
	 * Null means no due date. A date earlier than the current time is never stored here.
	 */
	private Date _selectedDate;

	private JComboBox _priorityBox;
	private FsTextField _dueTf;
	private JButton _dueBtn;
	private JButton _dueClearBtn;
	private FsTextArea _commentTa;
	private JButton _cancelBtn;
	private SwingFormView _formView;

	/**
	 * Picks the constructor from the parent's runtime type, so the parent must be a Dialog or a
	 * Frame; any other Window fails the cast.
	 */
	public static MultiWorkflowStartDialog create(final Window parent, final GuiHost host, final List<Task> tasks, final Transition source)
	{
		if (parent instanceof Dialog)
		{
			return new MultiWorkflowStartDialog((Dialog) parent, host, tasks, source);
		} else
		{
			return new MultiWorkflowStartDialog((Frame) parent, host, tasks, source);
		}
	}

	private MultiWorkflowStartDialog(final Dialog parent, final GuiHost host, final List<Task> tasks, final Transition source)
	{
		super(parent);
		init(host, tasks, source);
	}

	private MultiWorkflowStartDialog(final Frame parent, final GuiHost host, final List<Task> tasks, final Transition source)
	{
		super(parent);
		init(host, tasks, source);
	}

	/**
	 * Expects a non-empty task list because tasks.get(0) supplies the workflow. source.getTarget()
	 * names the title and decides which transitions are offered.
	 */
	private void init(final GuiHost host, final List<Task> tasks, final Transition source)
	{
		this._actionButtons = new HashMap<Object, Transition>();
		this._sourceTransition = source;
		this._host = host;

		this.setTitle(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.WorkflowActionPopup") +
				" (" + TaskUtil.getName(host, source.getTarget(), "") + ")");
		final Container content = new BgrdPanel(new BorderLayout(2, 2));
		this.setContentPane(content);

		JTabbedPane mainPanel = new JTabbedPane();
		mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
		mainPanel.setBackground(new Color(243, 243, 243));

		JPanel sichtPanel = new JPanel();
		JPanel aktionsPanel = new JPanel(new BorderLayout());
		sichtPanel.setOpaque(false);
		aktionsPanel.setOpaque(false);

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		int row = 0;
		JPanel common = new JPanel();
		common.setLayout(gbl);
		common.setOpaque(false);

		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		row++;

		gbc.weighty = 1;
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		JLabel lbl = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.PriorityLbl"));
		gbl.setConstraints(lbl, gbc);
		common.add(lbl);
		gbc.weightx = 100;
		gbc.gridx = 1;
		gbc.gridy = row;
		// The order of these five entries must match the index mapping in getPriority. getPriority
		// reads index 2, and any index it does not map, as NORMAL, so the preselected ordinal has
		// to agree with that.
		String[] comboStrings = new String[5];
		comboStrings[0] = _host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.PriorityLevel1");
		comboStrings[1] = _host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.PriorityLevel2");
		comboStrings[2] = _host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.PriorityLevel3");
		comboStrings[3] = _host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.PriorityLevel4");
		comboStrings[4] = _host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.PriorityLevel5");
		_priorityBox = new JComboBox<String>(comboStrings);
		_priorityBox.setSelectedIndex(Task.Priority.NORMAL.ordinal());
		gbl.setConstraints(_priorityBox, gbc);
		common.add(_priorityBox);

		gbc.weightx = 1;
		gbc.gridx = 2;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		lbl = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.DueLbl"));
		gbl.setConstraints(lbl, gbc);
		common.add(lbl);
		gbc.weightx = 120;
		gbc.gridx = 3;
		gbc.gridy = row;
		_dueTf = new FsTextField(14);
		// Read-only: only the date chooser and the clear button change its text, so _selectedDate
		// and the shown text stay in step.
		_dueTf.setEditable(false);
		_dueTf.setBackground(new Color(243, 243, 243));
		gbl.setConstraints(_dueTf, gbc);
		common.add(_dueTf);
		gbc.weightx = 1;
		gbc.gridx = 4;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		_dueBtn = new StoreHoverButton(IconLibrary.dateIcon);
		_dueBtn.addActionListener(this);
		_dueBtn.setToolTipText(host.getResourceBundle().getString("global_ChangeDate"));
		gbl.setConstraints(_dueBtn, gbc);
		common.add(_dueBtn);
		gbc.weightx = 1;
		gbc.gridx = 5;
		gbc.gridy = row;
		_dueClearBtn = new StoreHoverButton(IconLibrary.clearField);
		_dueClearBtn.addActionListener(this);
		gbl.setConstraints(_dueClearBtn, gbc);
		common.add(_dueClearBtn);

		row++;
		JPanel commentPanel = new JPanel();
		commentPanel.setOpaque(false);
		commentPanel.setBorder(new TitledBorder(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_CommentMsg")));
		commentPanel.setLayout(new BorderLayout());
		_commentTa = new FsTextArea(3, 5);
		JScrollPane sp = new JScrollPane(_commentTa);
		sp.setBorder(BorderFactory.createEtchedBorder());
		commentPanel.add(sp, BorderLayout.CENTER);
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.weightx = 100;
		// A vertical weight of 1000 against the first row's 1 gives nearly all spare height to the
		// comment area.
		gbc.weighty = 1000;
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(commentPanel, gbc);
		common.add(commentPanel);

		// Only the first task's workflow is consulted, both for the form definition here and for
		// the help panel below.
		final Workflow workflow = tasks.get(0).getWorkflow();
		final String gomSource = workflow.getGomSource();
		final Element guiElem;
		// A null or empty form source leaves _data and _formView null. A GUI tab is still added
		// below, but as an empty panel.
		if ((gomSource == null) || (gomSource.length() <= 0))
		{
			_data = null;
		}
		else
		{
			guiElem = XmlUtilities.nparse(gomSource).getDocumentElement();
			_data = DataXMLParser.parseDataXML(null, host.getUserService(), guiElem, false);
		}

		if (_data != null)
		{
			// The view loads a copy of _data through DataWrappingFormData. actionPerformed stores
			// it back when a transition is chosen; Cancel never does.
			final SwingFormView.Builder builder = SwingFormView.Builder.on(GuiHostDelegatingSpecialistsBroker.from(host), _data.getGomProvider(),
					EditorValue.SOLE_LANGUAGE, Store.Type.GLOBALSTORE);

			builder.editable(true);
			builder.modifiable(true);
			builder.release(_data.isRelease());
			builder.ruleset(Rules.from(workflow));

			_formView = builder.toView();
			_formView.load(new DataWrappingFormData(_data));
		}
		else
		{
			_formView = null;
		}

		mainPanel.addTab(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.CommonTab"), common);

		if (_formView != null)
		{
			mainPanel.addTab(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.GuiTab"), _formView.getComponent());
		}
		else
		{
			final JPanel gui = new JPanel();
			gui.setOpaque(false);
			mainPanel.addTab(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.GuiTab"), gui);
		}

		sichtPanel.setBorder(new TitledBorder(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.ViewLbl")));
		final WorkflowElement target = source.getTarget();
		final List<Transition> targetTransitions = new ArrayList<Transition>();
		final JComponent help;
		// A transition is offered only if every task allows it for the current user and it has a
		// target; one refusal drops it for all tasks. For example, with two tasks where only the
		// first allows t, t gets no button. If the target is not an Activity, the list stays empty
		// and only Cancel is shown.
		if (target instanceof Activity)
		{
			final Activity activity = (Activity) target;
			for (Transition t : activity.getTargetTransitions())
			{
				boolean transitionAllowed = true;
				for (Task task : tasks)
				{
					if (!((ServerTask) task).isTransitionAllowed(host.getProject(),
									TaskUtil.getStoreElement(task.getWorkflowable()), t,
									host.getUserService().getUser()))
					{
						transitionAllowed = false;
						break;
					}
				}
				if (transitionAllowed && t.getTarget() != null)
				{
					targetTransitions.add(t);
				}
			}

			final TaskHelpPanel helpPanel = new TaskHelpPanel(host, tasks.get(0).getWorkflow(), activity, targetTransitions);
			help = helpPanel.getComponent();
		}
		else
		{
			// Null activity and transitions make TaskHelpPanel return an empty panel.
			final TaskHelpPanel helpPanel = new TaskHelpPanel(host, tasks.get(0).getWorkflow(), null, null);
			help = helpPanel.getComponent();
		}
		help.setOpaque(false);
		help.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		aktionsPanel.setBorder(new TitledBorder(host.getResourceBundle().getString("de.galbevo.firstspirit.client.workflow.ActionsLbl")));
		JPanel actionCenter = new JPanel();
		actionCenter.setOpaque(false);
		aktionsPanel.add(actionCenter, BorderLayout.CENTER);

		for (Transition targetTransition : targetTransitions)
		{
			String name = TaskUtil.getName(host, targetTransition);
			// An unnamed transition is labelled with a ► followed by its target's name.
			if (name == null || name.length() == 0)
			{
				name = "\u25BA" + TaskUtil.getName(host, targetTransition.getTarget(), "");
			}
			JButton button = new FsButton(name);
			button.setOpaque(false);
			button.addActionListener(this);

			String description = TaskUtil.getDescription(host, targetTransition);
			if (description != null && description.length() > 0)
			{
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
		helpButton.addActionListener(new WorkflowActionPanel.TabSelector(mainPanel, help));
		aktionsPanel.add(helpButton, BorderLayout.EAST);

		mainPanel.addTab(host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.HelpTab"), help);

		content.add(mainPanel, BorderLayout.CENTER);
		content.add(aktionsPanel, BorderLayout.SOUTH);

		// Escape reaches actionPerformed as though Cancel were pressed, so no transition is kept.
		_cancelBtn.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setModal(true);

		// Closing the window goes through Cancel, so getResult returns false and no form data is
		// stored.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				_cancelBtn.doClick();
			}
		});
	}

	/**
	 * The width is the preferred width plus 50, capped at the screen width: for example, 700
	 * becomes 750, and on a 1280-wide screen 1300 becomes 1280. The height is fixed at 360 and the
	 * dialog is centred. Because the dialog is modal, setVisible does not return until
	 * actionPerformed hides it; the result is true only when a transition button closed it.
	 */
	public boolean getResult()
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int width = getPreferredSize().width + 50;
		if (width > d.getWidth())
		{
			width = (int) d.getWidth();
		}
		this.setSize(new Dimension(width, 360));
		this.setLocation(d.width / 2 - getSize().width / 2, d.height / 2 - getSize().height / 2);
		_commentTa.requestFocus();
		setVisible(true);
		return _targetTransition != null;
	}

	private Transition getTransition()
	{
		return _targetTransition;
	}

	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == _cancelBtn)
		{
			_targetTransition = null;
			setVisible(false);
		}
		else if (ae.getSource() == _dueBtn)
		{
			// A chooser result other than 2 changes neither the stored date nor the field.
			JCalendar chooser = new JCalendar(1);
			if (_selectedDate != null)
			{
				chooser.setDate(_selectedDate);
			}
			if (chooser.showDialog(this, _host.getResourceBundle().getString("de.galbevo.firstspirit.client_DialogText")) == 2)
			{
				Calendar c = chooser.getUserSelectedCalendar();
				// A null calendar leaves the previous date in place and simply shows it again.
				if (c != null)
				{
					// Choosing a past time shows an error and also discards any earlier valid
					// date, so the field ends up empty.
					if (c.getTimeInMillis() < System.currentTimeMillis())
					{
						CMSDialog.showErrorDialog(
								this,
								_host.getResourceBundle().getString(
										"fs-resource.fs.admin.gui.WorkflowActionDialog_DueDatePastError"));
						_selectedDate = null;
					}
					else
					{
						_selectedDate = c.getTime();
					}
				}
				if (_selectedDate != null)
				{
					DateFormat df = DateFormat.getDateTimeInstance(
							DateFormat.MEDIUM, DateFormat.MEDIUM, CMSResourceBundle.getLocale());
					_dueTf.setText(df.format(_selectedDate));
				}
				else
				{
					_dueTf.setText("");
				}
			}
		}
		else if (ae.getSource() == _dueClearBtn)
		{
			_selectedDate = null;
			_dueTf.setText("");
		}
		else if (_actionButtons.containsKey(ae.getSource()))
		{
			_targetTransition = _actionButtons.get(ae.getSource());
			if (_formView != null)
			{
				// The form is written into _data before the dialog is hidden, so the code after
				// getResult sees the edited values through getCustomData.
				_formView.store(new DataWrappingFormData(_data));
			}
			setVisible(false);
		}
	}

	private Date getDueDate()
	{
		return _selectedDate;
	}

	/**
	 * Reads the index mapping that matches the order of the five combo entries. Index 2, or -1
	 * when nothing is selected, falls through to NORMAL.
	 */
	private Task.Priority getPriority()
	{
		Task.Priority priority = Task.Priority.NORMAL;
		if (_priorityBox.getSelectedIndex() == 0)
		{
			priority = Task.Priority.VERY_LOW;
		}
		else if (_priorityBox.getSelectedIndex() == 1)
		{
			priority = Task.Priority.LOW;
		}
		else if (_priorityBox.getSelectedIndex() == 3)
		{
			priority = Task.Priority.HIGH;
		}
		else if (_priorityBox.getSelectedIndex() == 4)
		{
			priority = Task.Priority.VERY_HIGH;
		}
		return priority;
	}

	private Data getCustomData()
	{
		return _data;
	}

	private String getComment()
	{
		return _commentTa.getText();
	}

	/**
	 * Returns null after Cancel. Otherwise the transition, due date, priority, comment and the
	 * same Data instance are shared by every task. Only the principals differ: they are the
	 * groups, then the users, that TransitionEditors selects for this task's store element and the
	 * source transition.
	 */
	public TransitionParameters getTransitionParameters(final Task task)
	{
		if (_targetTransition != null)
		{
			final TransitionEditors editors = new TransitionEditors(TaskUtil.getStoreElement(task.getWorkflowable()), task, _sourceTransition);
			final List<Principal> principals = new ArrayList<Principal>();
			principals.addAll(editors.getSelectedGroups());
			principals.addAll(editors.getSelectedUsers());
			return new TransitionParametersImpl(getTransition(), getDueDate(), this.getPriority(), this.getCustomData(), this.getComment(), principals);
		}
		else
		{
			return null;
		}
	}
}
