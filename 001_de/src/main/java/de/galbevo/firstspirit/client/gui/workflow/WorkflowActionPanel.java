/*
 * Builds a Swing panel in which the user picks the next workflow transition for a task and sets
 * its editors, priority, due date, comment and, where the task carries custom data, a validated
 * form. The constructor assembles everything up front: an info bar for the store element with
 * jump, compare and preview buttons, a tabbed pane (common settings, custom-data form, history,
 * help) and a button row holding one button per transition the current user may fire from the
 * given transition's target activity, plus cancel. actionPerformed then dispatches on the event
 * source. Fields such as the selected date, the selected editor names, the form view and the
 * shared TransitionParameters hold state between clicks. A transition click validates the form,
 * fills the parameters and hands them to the callback, while cancel or Escape hands it null.
 */
package de.galbevo.firstspirit.client.gui.workflow;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.VisualComparisonHelper;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.GroupAndUserChooser;
import de.galbevo.firstspirit.client.gui.SwingFormView;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.Previewable;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.client.workflow.TransitionEditors;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsEditorPane;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.server.taskmanagement.TransitionParametersImpl;
import de.galbevo.firstspirit.storage.HistoryProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Dialog f&uuml;r Arbeitsschritte.
 *
 */
public class WorkflowActionPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 2L;

	/**
	 * The class object serves as the logging category passed to Logging.logError when the jump
	 * before a preview fails.
	 */
	private static final Class<WorkflowActionPanel> LOGGER = WorkflowActionPanel.class;

	private GuiHost _host;

    private Task          _task;
	private IDProvider    _storeElement;
	/**
	 * The task's custom data, shared by reference with the form view: a transition click stores
	 * the form into it and passes the same object on as the transition's custom data.
	 */
	private Data          _data;

	/**
	 * Maps each transition button to the transition it fires; keys are the buttons themselves, so
	 * actionPerformed can look up e.getSource() directly and a miss means the source was some
	 * other control.
	 */
	private Map<Object, Transition> _actionButtons;

	/**
	 * Created once in the constructor and reused, so every transition click mutates and resends
	 * the same instance; being transient, it is left out if the panel is serialized.
	 */
	private transient TransitionParameters _transitionParameters;

    /**
     * Currently chosen due date, where null means none; written by the date and clear buttons and
     * read back through getDueDate when a transition fires.
     */
    private Date _selectedDate;

    private FsTextField            _editorTF;
    private JButton                _chooseEditor;
    private TransitionEditors      _editors;
    /**
     * User logins and group names currently selected as next editors; they start from the
     * TransitionEditors preselection, are replaced by the chooser, shown by updateEditorTF and
     * resolved to principals in getEditors.
     */
    private List<String>           _selectedUsersData;
    private List<String>           _selectedGroupsData;
    /**
     * Five priority levels in a fixed order; the constructor selects by the task priority's
     * ordinal and getPriority maps the index back.
     */
    private JComboBox              _priorityBox;
    private FsTextField            _dueTf;
    private JButton                _dueBtn, _dueClearBtn;
    private FsTextArea             _commentTa;

    private JButton _previewBtn;
    private JButton _jumpIdBtn;
    private JButton _compareBtn;

    /**
     * Stays null when the task has no custom data; in that case the GUI tab is an empty panel and
     * no validation runs before a transition.
     */
    private SwingFormView _formView;

    private SpecialistsBroker _broker;

    /**
     * Rule set derived from the task's workflow, set only together with the form view; the same
     * rules configure the form and validate it before a transition fires.
     */
    private Collection<Rule> _ruleset;

    /**
     * Receives the filled parameters when a transition button is used, or null on cancel and on
     * Escape; the panel itself never closes a window.
     */
    private final UnaryProcedure<TransitionParameters> _callback;

    /**
     * Dialog f&uuml;r Arbeitsschritte
     *
     * @param broker         the specialists broker to use
     * @param task           the task
     * @param storeElement   store element
     * @param transition     Aktion
     * @param callback       erh&auml;lt die {@link TransitionParameters} oder <b>null</b>
     */
    public WorkflowActionPanel(final SpecialistsBroker broker, final GuiHost host, final Task task, final IDProvider storeElement, final Transition transition,
                               final UnaryProcedure<TransitionParameters> callback
    ) {
        // The given transition is not fired itself; its target decides which follow-up transition
        // buttons appear. The store element may be null, which disables jump, compare and preview.
        super(new BorderLayout(15, 15));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		_actionButtons = new HashMap<Object, Transition>();


		_storeElement = storeElement;
        _host = host;
        _broker = broker;
        _task = task;

        // Seeds the parameters with the task's due date, priority, custom data and editors; before
        // the callback sees them, all six values are overwritten by the setters in
        // actionPerformed.
        _transitionParameters = new TransitionParametersImpl(null, task.getDueDate(), task.getPriority(), task.getCustomData(), null, task.getEditors());

        _callback = callback;

        final LocalizationAgent localizationAgent = getLocalizationAgent();
        final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);

        final JTabbedPane mainPanel = new JTabbedPane();

        final JPanel lastEditor = new JPanel();
        final JPanel actionButtons = new JPanel(new BorderLayout());
        lastEditor.setOpaque(false);
        actionButtons.setOpaque(false);

        final GridBagLayout gbl = new GridBagLayout();
        final GridBagConstraints gbc = new GridBagConstraints();

        final JPanel common = new JPanel();
        common.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        common.setLayout(gbl);
        common.setOpaque(false);

        // One medium date-time format in the CMS locale is used for the state summary, the history
        // text and the initial due date text.
        final DateFormat df = DateFormat.getDateTimeInstance(
          DateFormat.MEDIUM, DateFormat.MEDIUM,
          CMSResourceBundle.getLocale()
        );

        lastEditor.setBorder(new TitledBorder(localizationAgent.getMessage(
          "de.galbevo.firstspirit.client.workflow.LastState"
        )));
        lastEditor.setLayout(new BorderLayout());
        // Builds an HTML summary of the task's current state: creation date, creator login,
        // automatic or manual execution, the activity name if there is one, the state name and,
        // where present, the comment.
        StringBuilder buffer = new StringBuilder();
		TaskState state = task.getTaskState();
        buffer.append("<font size=\"-1\">");
        buffer.append(df.format(state.getCreationDate()));
        buffer.append(" - ");
		buffer.append(TaskUtil.getCreatorLoginName(state));
        buffer.append(", ");
		buffer.append(state.isAutomatic() ? localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Automatic")
				: localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Manual"));
        buffer.append("<br/>");
		Activity activity = state.getModelActivity();
        if (activity != null) {
            buffer.append(localizationAgent.getMessage(
              "de.galbevo.firstspirit.workflow.control.actions.NewActivityAction.InitName"));
            buffer.append(": ");
			buffer.append(TaskUtil.getName(uiAgent.getDisplayLanguage(), activity));
            buffer.append("<br/>");
        }
        buffer.append(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.StateLbl"));
        buffer.append(": ");
		buffer.append(TaskUtil.getName(uiAgent.getDisplayLanguage(), state.getModelState()));
        buffer.append("</font><br/>");

        if (state.getComment() != null) {
			// The trimmed raw comment passes through getRevisionComment, and the comment line is
			// skipped when the result is empty.
			final String comment = localizationAgent.getRevisionComment(state.getComment().trim());
            if (!StringUtil.isEmpty(comment)) {
                buffer.append(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CommentLbl"));
                buffer.append(": ");
                // The comment is HTML-escaped here because the buffer is rendered as HTML; the
                // plain-text history below appends comments unescaped.
                buffer.append(StringEscapeUtils.escapeHtml(comment));
                buffer.append("<br/>");
            }
        }

        final JEditorPane ta = new FsEditorPane();
        ta.setContentType("text/html");
        ta.setPreferredSize(new Dimension(160, 40));
        ta.setEditable(false);
        ta.setText(buffer.toString());

        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;


        // TransitionEditors supplies the allowed and the preselected editors for this element,
        // task and transition; the preselection is copied into new ArrayLists so the chooser can
        // later swap them out.
        _editors = new TransitionEditors(_storeElement, task, transition);
        _selectedGroupsData = new ArrayList<>(_editors.getSelectedGroupNames());
        _selectedUsersData = new ArrayList<>(_editors.getSelectedUserLogins());


        // TAB "Common"
        JLabel label = new JLabel(localizationAgent.getMessage(
          "de.galbevo.firstspirit.workflow.gui.dialogs.StatePropertyDialog.TabLabel.NextEditors"));

        // The single GridBagConstraints object is reused for every cell, so each row resets only
        // the fields it changes and all others carry over. Column 0 holds labels, columns 1 and 2
        // the fields and column 3 the buttons.
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbl.setConstraints(label, gbc);
        common.add(label);

        _editorTF = new FsTextField(20);
        _editorTF.setEditable(false);
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbl.setConstraints(_editorTF, gbc);
        common.add(_editorTF);
        _chooseEditor = new StoreHoverButton(IconLibrary.usersIcon);
        _chooseEditor.addActionListener(this);
        // The editor chooser is enabled only when the task's editor mode is MANUAL; otherwise the
        // read-only field just shows the preselection.
        _chooseEditor.setEnabled(task.getEditorMode() == Task.EditorMode.MANUAL);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 3;
        gbc.gridwidth = 1;
        gbl.setConstraints(_chooseEditor, gbc);
        common.add(_chooseEditor);
        // Fills the editor field from the preselected names before any chooser is opened.
        updateEditorTF();

        // WorkflowPriority
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy++;
        JLabel lbl = new JLabel(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLbl"));
        gbl.setConstraints(lbl, gbc);
        common.add(lbl);

        gbc.weightx = 1;
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER lets the combo box span the rest of the row, up to column 3.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        String[] comboStrings = new String[]{
                localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel1"),
                localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel2"),
                localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel3"),
                localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel4"),
                localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel5")
        };
        _priorityBox = new JComboBox<>(comboStrings);
        // Preselects by the ordinal of the task's priority, while getPriority maps back by
        // explicit cases: index 0 is VERY_LOW, 1 LOW, 3 HIGH, 4 VERY_HIGH, and 2 or any other
        // index is NORMAL.
        _priorityBox.setSelectedIndex(task.getPriority().ordinal());
        gbl.setConstraints(_priorityBox, gbc);
        common.add(_priorityBox);

        // Due date
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        lbl = new JLabel(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.DueLbl"));
        gbl.setConstraints(lbl, gbc);
        common.add(lbl);

        gbc.weightx = 1;
        gbc.gridx++;
        // Read-only, so the due date can only change through the date and clear buttons, which
        // keep this text and _selectedDate in step.
        _dueTf = new FsTextField(8);
        _dueTf.setEditable(false);
        gbl.setConstraints(_dueTf, gbc);
        common.add(_dueTf);

        gbc.weightx = 0;
        gbc.gridx++;
        _dueBtn = new StoreHoverButton(IconLibrary.dateIcon);
        _dueBtn.addActionListener(this);
        _dueBtn.setToolTipText(localizationAgent.getMessage("global_ChangeDate"));
        gbl.setConstraints(_dueBtn, gbc);
        common.add(_dueBtn);

        gbc.gridx++;
        _dueClearBtn = new StoreHoverButton(IconLibrary.clearField);
        _dueClearBtn.addActionListener(this);
        gbl.setConstraints(_dueClearBtn, gbc);
        common.add(_dueClearBtn);

        lbl = new JLabel(localizationAgent.getMessage("de.galbevo.firstspirit.client_CommentMsg"));
        gbc.weightx = 0;
        // weighty 1 on this last row gives the comment area all the extra vertical space; the rows
        // above were added with weighty 0.
        gbc.weighty = 1;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 1;
        gbl.setConstraints(lbl, gbc);
        common.add(lbl);

        // The text typed here becomes the transition comment; an empty area is passed on as an
        // empty string.
        _commentTa = new FsTextArea(3, 5);
        _commentTa.setLineWrap(true);
        final JScrollPane sp = new JScrollPane(_commentTa);
        sp.setBorder(BorderFactory.createEtchedBorder());
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(sp, gbc);
        common.add(sp);

		// With custom data present, a form view is built on the data's GOM provider and loaded
		// through a DataWrappingFormData wrapper, so that edits can later be stored back into the
		// same data object.
		_data = task.getCustomData();
        if (_data != null) {
			_ruleset = Rules.from(task.getWorkflow());

            final SwingFormView.Builder builder = SwingFormView.Builder.on(_broker, _data.getGomProvider(), EditorValue.SOLE_LANGUAGE, Store.Type.GLOBALSTORE);
            builder.editable(true);
            builder.modifiable(true);
            // The release flag is copied from the data, while editable and modifiable are always
            // on.
            builder.release(_data.isRelease());
            builder.ruleset(_ruleset);
            _formView = builder.toView();
            _formView.setDisplayLanguage(broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage());
            _formView.load(new DataWrappingFormData(_data));
        }

        // History
        final JPanel history = new JPanel(new BorderLayout());
        history.setOpaque(false);
        final FsTextArea text = new FsTextArea(3, 5);
        text.setEditable(false);

		// Renders every history state as plain text with the same fields as the summary, one per
		// line, and a blank line between states.
		final List<TaskState> oldStates = task.getHistory();
        buffer = new StringBuilder();
        for (Object o : oldStates) {
			// Reuses the state variable from the summary; after the loop it no longer holds the
			// current state.
			state = (TaskState) o;
            buffer.append(df.format(state.getCreationDate()));
            buffer.append(" - ");
			buffer.append(TaskUtil.getCreatorLoginName(state));
            buffer.append(", ");
			buffer.append(state.isAutomatic() ? localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Automatic")
					: localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Manual"));
            buffer.append('\n');
			activity = state.getModelActivity();
            if (activity != null) {
                buffer.append(localizationAgent.getMessage(
                  "de.galbevo.firstspirit.workflow.control.actions.NewActivityAction.InitName"));
                buffer.append(": ");
				buffer.append(TaskUtil.getName(uiAgent.getDisplayLanguage(), activity));
                buffer.append("\n");
            }
            buffer.append(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.StateLbl"));
            buffer.append(": ");
			buffer.append(TaskUtil.getName(uiAgent.getDisplayLanguage(), state.getModelState()));
            buffer.append('\n');
			if (state.getComment() != null) {
				final String comment = localizationAgent.getRevisionComment(state.getComment().trim());
				if (!StringUtil.isEmpty(comment)) {
					buffer.append(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CommentLbl"));
					buffer.append(": ");
					buffer.append(comment);
					buffer.append('\n');
				}
			}
			buffer.append('\n');
		}
        text.setText(buffer.toString());
        final JScrollPane sp2 = new JScrollPane(text);
        sp2.setBorder(null);
        history.add(sp2, BorderLayout.CENTER);

        double preferred = TableLayout.PREFERRED;
        double fill = TableLayout.FILL;
        final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();

        // Help
		final JComponent help;
		// Only an Activity target yields transition buttons. For any other target the list stays
		// empty, the help panel gets nulls and the button row holds just cancel.
		final WorkflowElement target = transition.getTarget();
		final List<Transition> targetTransitions = new ArrayList<Transition>();

		final Project project = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.SITESTORE).getProject();
		final UserAgent userAgent = _broker.requireSpecialist(UserAgent.TYPE);

		if (target instanceof Activity) {
			activity = (Activity) target;

			for (Transition t : activity.getTargetTransitions()) {
				// Transitions without a target are skipped, as are those the server task says the
				// current user may not fire on this element in this project.
				if (t.getTarget() == null) {
					continue;
				}
				// The task is cast to ServerTask here, so a task of any other class fails with a
				// ClassCastException once the target is an Activity.
				if (!((ServerTask) _task).isTransitionAllowed(project, _storeElement, t, userAgent.getUser())) {
					continue;
				}

				targetTransitions.add(t);
			}

			final TaskHelpPanel helpPanel = new TaskHelpPanel(_host, task.getWorkflow(), activity, targetTransitions);

			help = helpPanel.getComponent();
		} else {
			final TaskHelpPanel helpPanel = new TaskHelpPanel(_host, task.getWorkflow(), null, null);

			help = helpPanel.getComponent();
		}
		help.setOpaque(false);
		help.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Create Tabs

        mainPanel.addTab(
                localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CommonTab"),
                common
        );


        // The GUI tab is always added, which keeps the tab order the same whether or not custom
        // data exists.
        if (_formView != null) {
            mainPanel.addTab(
                    localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.GuiTab"),
                    _formView.getComponent()
            );
        } else {
            JPanel gui = new JPanel();
            gui.setOpaque(false);
            mainPanel.addTab(
                    localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.GuiTab"),
                    gui
            );
        }


        mainPanel.addTab(
                localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.HistoryTab"),
                history
        );

        mainPanel.addTab(
	        localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.HelpTab"),
	        help
        );



        // Copying the task's due date into _selectedDate means a user who never touches the date
        // controls passes the existing due date on unchanged.
        if (task.getDueDate() != null) {
            _selectedDate = task.getDueDate();
            _dueTf.setText(df.format(task.getDueDate()));
        }

        // Info bar layout: a filling column for the rendered store element followed by three
        // preferred-width columns for the jump, compare and preview buttons, in that order.
        TableLayout tl = new TableLayout(new double[]{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}, new double[]{TableLayout.PREFERRED});
        tl.setHGap(5);
        tl.setVGap(5);

        JPanel infoPanel = new JPanel(tl);
        infoPanel.setOpaque(false);

	    RenderableField<IDProvider> renderableField = new RenderableField<IDProvider>(IDProviderFieldRenderer.employing(uiAgent));
	    renderableField.setValue(storeElement);

        infoPanel.add(renderableField, cb.at(0, 0));

        _previewBtn = new StoreHoverButton(IconLibrary.CST_viewpreviewpage_normal);
        _previewBtn.setToolTipText(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PreviewLbl"));
        _jumpIdBtn = new StoreHoverButton(IconLibrary.goToMediaStore);
        _jumpIdBtn.setToolTipText(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.JumpToIdLbl"));
        _compareBtn = new StoreHoverButton(IconLibrary.compareVersions);
        _compareBtn.setToolTipText(localizationAgent.getMessage("fs-resource.global_Compare"));
        _previewBtn.addActionListener(this);
        _jumpIdBtn.addActionListener(this);
        _compareBtn.addActionListener(this);

	    // All three buttons start disabled. A non-null element enables jump and compare, and
	    // preview only for a Page, a PageRef, or a Dataset whose table template has a preview page
	    // reference.
	    _previewBtn.setEnabled(false);
	    _jumpIdBtn.setEnabled(false);
	    _compareBtn.setEnabled(false);
	    if (_storeElement != null) {
		    _jumpIdBtn.setEnabled(true);
		    _compareBtn.setEnabled(true);

			if (_storeElement instanceof Page || _storeElement instanceof PageRef || _storeElement instanceof Dataset) {
				boolean enabled = true;
				if (_storeElement instanceof Dataset) {
					// check if a preview is defined
					Dataset dataset = (Dataset) _storeElement;
					TableTemplate template = dataset.getTableTemplate();
					enabled = template.getPreviewPageRef() != null;
				}
				_previewBtn.setEnabled(enabled);
		    }
		}
        // Adding toolbar buttons
        infoPanel.add(_jumpIdBtn, cb.at(1, 0));
        infoPanel.add(_compareBtn, cb.at(2, 0));
        infoPanel.add(_previewBtn, cb.at(3, 0));

        // When the current state has a non-empty comment, two rows are inserted under the info
        // bar: a bold label of preferred height and a filling read-only text row, both spanning
        // columns 0 to 3.
        String comment = task.getTaskState().getComment();
        if (!StringUtil.isEmpty(comment)) {
            tl.insertRow(1, preferred);
            JLabel commentLabel = new JLabel(localizationAgent.getMessage("de.galbevo.firstspirit.client_CommentMsg"));
            commentLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
            commentLabel.setFont(commentLabel.getFont().deriveFont(Font.BOLD));
            infoPanel.add(commentLabel, cb.at(0, 1, 3, 1));

            tl.insertRow(2, fill);
            FsTextArea commentArea = new FsTextArea(comment);
            commentArea.setLineWrap(true);
            commentArea.setEditable(false);
            // Alpha 0 makes the comment area's background fully transparent, so the panel shows
            // through behind the text.
            commentArea.setBackground(new Color(255, 255, 255, 0));
            commentArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
            infoPanel.add(commentArea, cb.at(0, 2, 3, 2));
        }


        // Buttons
        final JPanel actionCenter = new JPanel();
        actionCenter.setOpaque(false);


        actionButtons.add(actionCenter, BorderLayout.CENTER);

        // Adds one button per allowed transition. The label is the transition's name or, if that
        // is null or empty, "►" plus the target's name. The description becomes the tooltip only
        // when it is non-empty.
        for (Transition t : targetTransitions) {
			String name = TaskUtil.getName(uiAgent.getDisplayLanguage(), t);
            if ((name == null) || (name.length() == 0)) {
				name = "\u25ba" + TaskUtil.getName(uiAgent.getDisplayLanguage(), t.getTarget(), "");
            }
            final JButton button = new FsButton(name);
            button.setOpaque(false);
            button.addActionListener(this);
			final String description = TaskUtil.getDescription(uiAgent.getDisplayLanguage(), t);
            if ((description != null) && (description.length() > 0)) {
                button.setToolTipText(description);
            }
            _actionButtons.put(button, t);
            actionCenter.add(button);
        }

        // The same listener serves the cancel button and the Escape key, and both send null to the
        // callback.
        final ActionListener cancelAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _callback.invoke(null);
            }
        };

        final JButton cancelBtn = new FsButton(localizationAgent.getMessage("global_Cancel"));
            cancelBtn.setToolTipText(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.CancelDescription"));
            cancelBtn.addActionListener(cancelAction);
            cancelBtn.setOpaque(false);
            actionCenter.add(cancelBtn);

        JButton helpButton = new StoreHoverButton(IconLibrary.helpOverlayIcon);
        helpButton.setToolTipText(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.HelpTooltip"));
        // The help icon does not open anything; it switches the tabbed pane to the help tab
        // through TabSelector.
        helpButton.addActionListener(new TabSelector(mainPanel, help));
        actionButtons.add(helpButton, BorderLayout.EAST);

        add(infoPanel, BorderLayout.NORTH);
        // Fixes the tabbed pane's preferred height at 250 so the panel's size does not depend on
        // how long the history grows.
        GuiUtil.setPreferredHeight(mainPanel, 250);
        add(mainPanel, BorderLayout.CENTER);
        add(actionButtons, BorderLayout.SOUTH);

        // Escape triggers cancel whenever focus is on this panel or any component inside it.
        registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Looks the agent up from the broker on every call instead of caching it.
     */
    private LocalizationAgent getLocalizationAgent() {
        return _broker.requireSpecialist(LocalizationAgent.TYPE);
    }

    @Override
	public void actionPerformed(ActionEvent e) {

		_task.getWorkflowable();

        // Dispatch order matters: the date, clear, jump and preview sources are handled first, and
        // only the remaining branch fetches the project, which compare, validation and transitions
        // need.
        if (e.getSource() == _dueBtn) {
            JCalendar chooser = new JCalendar(1);
            if (_selectedDate != null) {
                chooser.setDate(_selectedDate);
            }

            final LocalizationAgent localizationAgent = getLocalizationAgent();
            final int value = chooser.showDialog(this, localizationAgent.getMessage("de.galbevo.firstspirit.client_DialogText"));
            // Only when showDialog returns 2 is the selection applied; any other result leaves
            // both _selectedDate and the text field unchanged.
            if (value == 2) {
                Calendar c = chooser.getUserSelectedCalendar();
                if (c != null) {
                    // A date in the past is rejected with an error and also clears any earlier
                    // selection, while a null calendar keeps the previous date.
                    if (c.getTimeInMillis() < System.currentTimeMillis()) {
                        CMSDialog.showErrorDialog(this, localizationAgent.getMessage(
                                "fs-resource.fs.admin.gui.WorkflowActionDialog_DueDatePastError"));
		                _selectedDate = null;
                    } else {
                        _selectedDate = c.getTime();
                    }
                }

                // The text is redrawn from _selectedDate, so a rejected past date leaves the field
                // empty.
                if (_selectedDate != null) {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, CMSResourceBundle.getLocale());
                    _dueTf.setText(df.format(_selectedDate));
                } else {
                    _dueTf.setText("");
                }
            }
        } else if (e.getSource() == _dueClearBtn) {
            // Clearing sets the date to null, which a later transition passes on as the due date.
            _selectedDate = null;
            _dueTf.setText("");
        } else {
            if (e.getSource() == _jumpIdBtn && _storeElement != null) {
                ClientUtil.show(_storeElement).execute();
            } else if (e.getSource() == _previewBtn && _storeElement != null) {

	            // The GUI element is looked up before navigating. After the jump completes it is
	            // previewed if it is Previewable, using the click's modifier keys. A failed jump
	            // is only logged.
	            final GuiStoreElement guiStoreElement = _host.getGuiStoreElement(_storeElement);

	            ClientUtil.show(_storeElement).callBack(new DoneCallback() {
		            @Override
		            public void onDone() {
			            if (guiStoreElement instanceof Previewable) {
				            ((Previewable) guiStoreElement).preview(e.getModifiers());
			            }
		            }

		            @Override
		            public void onFailure(Throwable cause) {
                        Logging.logError("could not jump to " + _storeElement, LOGGER);
		            }
	            }).execute();
            } else {
                final Project project = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.SITESTORE).getProject();
                assert project != null;
                if (e.getSource() == _compareBtn && _storeElement != null) {
	                IDProvider element = _storeElement;

	                // The right side is the current revision. The left side is the release
	                // revision when the project uses release and the element is in the release
	                // store; otherwise it is the second of at most two history entries between the
	                // right revision's commit time and EVER_SINCE, or the right revision itself if
	                // fewer than two are found.
	                final Revision rightRevision = element.getRevision();
	                final Revision leftRevision;

	                if (project.useRelease() && element.isInReleaseStore()) {
		                leftRevision = element.getReleaseRevision();
	                } else {
		                final List<Revision> history = element.getHistory(new Date(rightRevision.getCommitOrCreationTime()), HistoryProvider.EVER_SINCE, 2, null);
		                if (history.size() > 1) {
			                leftRevision = history.get(1);
		                } else {
			                leftRevision = rightRevision;
		                }
	                }

	                // Non-folder DataProviders get a form comparison, and every other element gets
	                // a file comparison.
	                if (element instanceof DataProvider && !element.isFolder()) {
		                VisualComparisonHelper.showFormsDialog(_host, _broker, this, (DataProvider) element, leftRevision, rightRevision, false, false);
	                } else {
		                VisualComparisonHelper.showFilesDialog(_host, _broker, this, element, leftRevision, rightRevision);
	                }
                } else if (_actionButtons.containsKey(e.getSource())) {
                    final Transition targetTransition = _actionButtons.get(e.getSource());

	                // The form content is written into _data before validation, so both the rules
	                // and the callback see the edits. When validation fails, an error dialog
	                // appears and the method returns without calling the callback, leaving the
	                // panel open.
	                if (_formView != null) {
		                _formView.store(new DataWrappingFormData(_data));

		                // validate fsForm
		                final Workflow workflow = _task.getWorkflow();
						final MultiFormValidationReport reports = Rules.validate(workflow, workflow.getStore().getType(), _ruleset, _data, ContainerType.NONE, true, Rule.Scope.SAVE, project.getLanguages(), _broker);
		                if (!reports.isValid()) {
			                String message = getLocalizationAgent().getMessage("fs-resource.fs.client.gui.tree.store.pagestore.GomModuleView_OpenIssues");
			                CMSDialog.showErrorDialog(this, message);
			                return;
		                }
	                }

                    // Every parameter is taken from the current UI state at click time; for
                    // example, a cleared due field yields a null due date even if the task had
                    // one.
                    _transitionParameters.setComment(_commentTa.getText());
                    _transitionParameters.setCustomData(_data);
                    _transitionParameters.setDueDate(getDueDate());
                    _transitionParameters.setEditors(getEditors());
                    _transitionParameters.setPriority(getPriority());
                    _transitionParameters.setTransition(targetTransition);

                    _callback.invoke(_transitionParameters);
                } else if (e.getSource() == _chooseEditor) {
                    // The chooser needs the owning Frame or Dialog, passed through the matching
                    // constructor. Its selections replace the current lists only when the result
                    // is true, but the field is refreshed either way.
                    Window window = GuiUtil.getWindow(this);
                    GroupAndUserChooser chooser;
                    if (window instanceof Frame) {
                        chooser = new GroupAndUserChooser((Frame) window, _editors.getAllowedGroupsArray(), _editors.getAllowedUsersArray(), _selectedGroupsData, _selectedUsersData);
                    } else {
                        chooser = new GroupAndUserChooser((Dialog) window, _editors.getAllowedGroupsArray(), _editors.getAllowedUsersArray(), _selectedGroupsData, _selectedUsersData);
                    }

	                final boolean ok = chooser.getResult();
	                if (ok) {
		                _selectedUsersData = chooser.getSelectedUserNames();
		                _selectedGroupsData = chooser.getSelectedGroupNames();
	                }
	                updateEditorTF();
                }
            }
        }


    }

    /**
     * Returns null when no due date is selected or after it was cleared.
     */
    private Date getDueDate() {
        return _selectedDate;
    }

    /**
     * Starts at NORMAL so index 2, or any index outside the listed cases, falls through to it.
     */
    private Task.Priority getPriority() {
        Task.Priority result = Task.Priority.NORMAL;
        if (_priorityBox.getSelectedIndex() == 0) {
            result = Task.Priority.VERY_LOW;
        } else if (_priorityBox.getSelectedIndex() == 1) {
            result = Task.Priority.LOW;
        } else if (_priorityBox.getSelectedIndex() == 3) {
            result = Task.Priority.HIGH;
        } else if (_priorityBox.getSelectedIndex() == 4) {
            result = Task.Priority.VERY_HIGH;
        }

        return result;
    }

    /**
     * Resolves the selected group names and user logins to principals in the site store's project,
     * with groups listed first and users after them.
     */
    private List<Principal> getEditors() {
        final Project project = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.SITESTORE).getProject();
        List<Principal> result = new ArrayList<Principal>();
        result.addAll(TaskUtil.getGroups(project, _selectedGroupsData));
        result.addAll(TaskUtil.getUsers(project, _selectedUsersData));

        return result;
    }

    /**
     * Joins users first and then groups with ", ", putting the delimiter before every name but the
     * first; for example, user a and group g give "a, g", and empty lists give "".
     */
    private void updateEditorTF(){
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for (String name : _selectedUsersData) {
            sb.append(delim);
            sb.append(name);
            delim = ", ";
        }
        for (String name : _selectedGroupsData) {
            sb.append(delim);
            sb.append(name);
            delim = ", ";
        }

        _editorTF.setText(sb.toString());
    }

	/**
	 * Action listener that brings one fixed component to the front of a tabbed pane; the component
	 * must already be a tab of that pane, as the help component is here.
	 */
	public static class TabSelector implements ActionListener {
		private final JTabbedPane _tabbedPane;
		private final Component _component;

		public TabSelector(JTabbedPane tabbedPane, Component component) {
			_tabbedPane = tabbedPane;
			_component = component;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_tabbedPane.setSelectedComponent(_component);
		}
	}

}
