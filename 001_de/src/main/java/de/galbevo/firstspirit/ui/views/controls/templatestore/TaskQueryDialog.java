/*
 * Shows a modal search form for workflow tasks, prefilled from a TaskQuery, and writes the edited
 * criteria back into that same query when OK is pressed. The constructor reads the query's current
 * values and builds the controls, gathering login names from the project members and workflows and
 * their state uids from the template store. getTaskQuery packs, centres and shows the dialog, then
 * relies on setVisible blocking until actionPerformed has either filled the query (OK) or
 * discarded the input (any other button) and hidden the dialog. The date fields accept text only
 * from the calendar chooser or the clear buttons, so their contents always follow DATE_PATTERN.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectMembersAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.workflow.model.State;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * The workflow search dialog.
 */
public class TaskQueryDialog extends SelfDisposingDialog implements ActionListener {

    /**
     * Used both to show dates in the two date fields and to parse them back in actionPerformed, so
     * the round trip keeps only day, month, year, hour and minute; seconds in a stored date are
     * dropped.
     */
    private static final String DATE_PATTERN = "dd.MM.yyyy HH:mm";

    /**
     * Read in the constructor to prefill every control and changed in place on OK; getTaskQuery
     * returns this same instance, not a copy.
     */
    private final TaskQuery _taskQuery;
    /**
     * Set only in actionPerformed, true for OK and false for any other button; it starts false, so
     * if the dialog is closed without a button press getTaskQuery returns null on the first show.
     */
    private boolean _isOk;
    /**
     * Kept as a field because actionPerformed tells OK from Cancel by comparing the event source
     * against it by identity.
     */
    private JButton _okBtn;
    private JCheckBox _openTasksCB;
    private JCheckBox _closedTasksCB;
    private RestrictedTextField _resultCountTF;
    private RestrictedTextField _nodeIdTF;
    /**
     * Holds Workflow objects whose first entry is null, which stands for no workflow restriction
     * and is written back as id -1.
     */
    private JComboBox _workflowCB;
    /**
     * Editable, so a login name that is not in the list can also be typed; the empty entry clears
     * this filter.
     */
    private JComboBox _creatorCB;
    private JComboBox _stateNameCB;
    private JComboBox _stateCreatorCB;
    /**
     * Made non-editable below, so the text is either empty or produced by the shared date format.
     */
    private FsTextField _startDateTF;
    private FsTextField _endDateTF;

    /**
     * Creates a {@code TaskQueryDialog}.
     *
     * @param host      The GuiHost used to obtain other agents.
     * @param taskQuery The taskQuery the search parameters should be stored into.
     * @throws HeadlessException if {@code GraphicsEnvironment.isHeadless()} returns {@code true}
     */
    public TaskQueryDialog(final GuiHost host, final TaskQuery taskQuery) throws HeadlessException {
        // Wraps the host in a broker and hands on to the broker constructor, so both constructors
        // build the same dialog.
        this(GuiHostDelegatingSpecialistsBroker.from(host), taskQuery);
    }

    /**
     * Creates a {@code TaskQueryDialog}.
     *
     * @param broker    The SpecialistsBroker used to obtain other agents.
     * @param taskQuery The taskQuery the search parameters should be stored into.
     * @throws HeadlessException if {@code GraphicsEnvironment.isHeadless()} returns {@code true}
     */
    public TaskQueryDialog(final SpecialistsBroker broker, final TaskQuery taskQuery) {
        // The application window becomes the owner and the localized title is used; the trailing
        // true is what lets getTaskQuery block on setVisible until a button hides the dialog.
        super(
            broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow(),
            broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
                "fs-resource.fs.client.gui.workflow.SearchTasks"), true);

        // Stored before any control is built, because every control below reads its initial value
        // from this query.
        _taskQuery = taskQuery;

        final Container content = new BgrdPanel();
        setContentPane(content);
        content.setLayout(new BorderLayout());

        // Column 0 holds labels, column 1 takes the remaining width, and columns 2 and 3 hold only
        // the date select and clear buttons; all other rows span columns 1 to 3.
        double[] columnSize = new double[]{TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED};
        // One row per criterion, ten in all, from the open-tasks checkbox in row 0 to the end date
        // in row 9.
        double[] rowSize =
            new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                TableLayout.PREFERRED, TableLayout.PREFERRED};

        TableLayout tableLayout = new TableLayout(columnSize, rowSize);
        tableLayout.setHGap(2);
        tableLayout.setVGap(2);

        final JPanel centerPanel = new JPanel(tableLayout);
        centerPanel.setOpaque(false);
        centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));

        // A TreeSet sorts the login names and drops duplicates, and the same sorted array feeds
        // both the creator and the state creator combos.
        TreeSet<String> users = new TreeSet<String>();
        for (final User user : broker.requireSpecialist(ProjectMembersAgent.TYPE).getUsers()) {
            users.add(user.getLoginName());
        }

        List<Workflow> workflows = new ArrayList<Workflow>();
        TreeSet<String> allStates = new TreeSet<String>();

        // Placeholder for no workflow filter; the comparator below keeps it in first place.
        workflows.add(null);

        final Store templateStore = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
        // State uids of all workflows are merged into one TreeSet, so a uid used by two workflows
        // is offered only once in the state combo.
        for (final Workflow workflow : templateStore.getChildren(Workflow.class, true)) {
            workflows.add(workflow);

            Iterator<? extends State> states = workflow.getWorkflowModel().states();
            while (states.hasNext()) {
                allStates.add(states.next().getUid());
            }
        }

        // The empty string sorts before every non-empty string, so it becomes the first, blank
        // entry of the user and state combos and lets the user clear those filters.
        users.add("");
        allStates.add("");
        final UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);

        // sort by workflow displayname
        Collections.sort(workflows, new Comparator<Workflow>() {
            public int compare(Workflow w1, Workflow w2) {
                // check workflow display names
                if (w1 != null && w2 != null) {
                    String n1 = uiAgent.getDisplayName(w1);
                    if (n1 == null) {
                        n1 = w1.getUid();
                    }
                    String n2 = uiAgent.getDisplayName(w2);
                    if (n2 == null) {
                        n2 = w2.getUid();
                    }
                    return n1.compareTo(n2);
                }

                // the null workflow sorts first
                if (w1 != null) {
                    return 1;
                }
                if (w2 != null) {
                    return -1;
                }

                return 0;
            }
        });

        // One formatter shared by both date buttons for formatting the chosen date and parsing the
        // current text back into the chooser.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryOpen")), "0,0");
        _openTasksCB = new JCheckBox();
        _openTasksCB.setOpaque(false);
        _openTasksCB.setSelected(_taskQuery.includeOpen());
        // "1,0,3,0" spans the checkbox from column 1 to column 3 of row 0; the other full-width
        // controls use the same pattern.
        centerPanel.add(_openTasksCB, "1,0,3,0");

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryClosed")), "0,1");
        _closedTasksCB = new JCheckBox();
        _closedTasksCB.setOpaque(false);
        _closedTasksCB.setSelected(_taskQuery.includeClosed());
        centerPanel.add(_closedTasksCB, "1,1,3,1");

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryResultCount")), "0,2");
        _resultCountTF = new RestrictedTextField(7, "0123456789");
        // Only a positive count is shown, so a stored 0 starts as an empty field, and
        // actionPerformed turns an empty field back into 0.
        if (_taskQuery.resultCount() > 0) {
            _resultCountTF.setText(String.valueOf(_taskQuery.resultCount()));
        }
        centerPanel.add(_resultCountTF, "1,2,3,2");

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryNodeId")), "0,3");
        _nodeIdTF = new RestrictedTextField(7, "0123456789");
        // A missing node id leaves the field empty, which actionPerformed writes back as -1.
        if (_taskQuery.nodeId() != null) {
            _nodeIdTF.setText(_taskQuery.nodeId().toString());
        }
        centerPanel.add(_nodeIdTF, "1,3,3,3");

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryWorkflow")), "0,4");
        _workflowCB = new JComboBox(workflows.toArray(new Workflow[workflows.size()]));
        _workflowCB.setEditable(false);
        // Shows a workflow's display name or, failing that, its uid; the null entry is shown as a
        // single space.
        _workflowCB.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String name = " ";
                if (value != null) {
                    name = uiAgent.getDisplayName(((Workflow) value));
                    if (name == null) {
                        name = ((Workflow) value).getUid();
                    }
                }
                return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
            }
        });
        // The stored id is looked up in the template store and selected only if found; otherwise
        // the combo stays on its first, null entry.
        if (_taskQuery.workflowId() != null) {
            Workflow w = (Workflow) templateStore.getStoreElement(_taskQuery.workflowId());
            if (w != null) {
                _workflowCB.setSelectedItem(w);
            }
        }
        centerPanel.add(_workflowCB, "1,4,3,4");

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryCreatorName")), "0,5");
        _creatorCB = new JComboBox(users.toArray(new String[users.size()]));
        _creatorCB.setEditable(true);
        if (_taskQuery.creatorUserName() != null) {
            // Because the combo is editable, a stored name that is not among the project members
            // is still shown as the selection.
            _creatorCB.setSelectedItem(_taskQuery.creatorUserName());
        }
        centerPanel.add(_creatorCB, "1,5,3,5");

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryStateName")), "0,6");
        // Offers the state uids gathered above, plus the empty entry, and can also take a typed
        // state name.
        _stateNameCB = new JComboBox(allStates.toArray(new String[allStates.size()]));
        _stateNameCB.setEditable(true);
        if (_taskQuery.stateName() != null) {
            _stateNameCB.setSelectedItem(_taskQuery.stateName());
        }
        centerPanel.add(_stateNameCB, "1,6,3,6");

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryStateCreatorName")), "0,7");
        _stateCreatorCB = new JComboBox(users.toArray(new String[users.size()]));
        _stateCreatorCB.setEditable(true);
        if (_taskQuery.stateUserName() != null) {
            _stateCreatorCB.setSelectedItem(_taskQuery.stateUserName());
        }
        centerPanel.add(_stateCreatorCB, "1,7,3,7");

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryCreationDateBegin")), "0,8");
        // Non-editable, so the only ways to change it are the calendar button and the clear button
        // next to it.
        _startDateTF = new FsTextField(17);
        _startDateTF.setEditable(false);
        if (_taskQuery.startCreationDate() != null) {
            _startDateTF.setText(sdf.format(_taskQuery.startCreationDate()));
        }
        // "1,8,f,c" fills column 1 horizontally and centres the field vertically, leaving columns
        // 2 and 3 for the two buttons.
        centerPanel.add(_startDateTF, "1,8,f,c");
        JButton startDateSelectBtn = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.dateIcon);
        // Opens a calendar preset to the field's current date; the text always comes from the same
        // format, so a parse failure is rethrown as an IllegalStateException rather than ignored.
        startDateSelectBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCalendar chooser = new JCalendar(0);
                if (_startDateTF.getText().length() > 0) {
                    try {
                        chooser.setDate(sdf.parse(_startDateTF.getText()));
                    } catch (ParseException e1) {
                        throw new IllegalStateException("Date parse error - " + e1, e1);
                    }
                }
                int res = chooser.showDialog(TaskQueryDialog.this, localizationAgent.getMessage("de.galbevo.firstspirit.client_DialogText"));
                // Only a result of 2 writes the chosen date back; any other result leaves the
                // field unchanged.
                if (res == 2) {
                    Calendar cal = chooser.getUserSelectedCalendar();
                    _startDateTF.setText(sdf.format(cal.getTime()));
                }
            }
        });
        centerPanel.add(startDateSelectBtn, "2,8");
        JButton startDateClearBtn = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.clearField);
        startDateClearBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An empty field is written back as a null start bound in actionPerformed.
                _startDateTF.setText("");
            }
        });
        centerPanel.add(startDateClearBtn, "3,8");

        centerPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.QueryCreationDateEnd")), "0,9");
        _endDateTF = new FsTextField(17);
        _endDateTF.setEditable(false);
        if (_taskQuery.endCreationDate() != null) {
            _endDateTF.setText(sdf.format(_taskQuery.endCreationDate()));
        }
        centerPanel.add(_endDateTF, "1,9,f,c");
        JButton endDateSelectBtn = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.dateIcon);
        // Same as the start-date button, but for the end bound in row 9.
        endDateSelectBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCalendar chooser = new JCalendar(0);
                if (_endDateTF.getText().length() > 0) {
                    try {
                        chooser.setDate(sdf.parse(_endDateTF.getText()));
                    } catch (ParseException e1) {
                        throw new IllegalStateException("Date parse error - " + e1, e1);
                    }
                }
                int res = chooser.showDialog(TaskQueryDialog.this, localizationAgent.getMessage("de.galbevo.firstspirit.client_DialogText"));
                if (res == 2) {
                    Calendar cal = chooser.getUserSelectedCalendar();
                    _endDateTF.setText(sdf.format(cal.getTime()));
                }
            }
        });
        centerPanel.add(endDateSelectBtn, "2,9");
        JButton endDateCleartBtn = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.clearField);
        endDateCleartBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An empty field is written back as a null end bound.
                _endDateTF.setText("");
            }
        });
        centerPanel.add(endDateCleartBtn, "3,9");

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        // OK and Cancel both report to this dialog's actionPerformed, which tells them apart by
        // the source.
        _okBtn = new FsButton(localizationAgent.getMessage("global_OK"));
        _okBtn.setOpaque(false);
        _okBtn.addActionListener(this);
        buttons.add(_okBtn);
        JButton cancelBtn = new FsButton(localizationAgent.getMessage("global_Cancel"));
        cancelBtn.setOpaque(false);
        cancelBtn.addActionListener(this);
        buttons.add(cancelBtn);

        content.add(centerPanel, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
    }

    /**
     * On OK copies every control into the query, mapping an empty entry to that criterion's
     * "unset" value (0, -1 or null); any other source only records a cancel. In both cases the
     * dialog is hidden, which lets getTaskQuery continue.
     */
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == _okBtn) {
            _taskQuery.includeOpen(_openTasksCB.isSelected());
            _taskQuery.includeClosed(_closedTasksCB.isSelected());

            // Trimmed text is parsed as an int; an empty field becomes 0, so "25" yields
            // resultCount 25 and "" yields 0.
            String resultCount = _resultCountTF.getText().trim();
            if (resultCount.length() > 0) {
                _taskQuery.resultCount(Integer.parseInt(resultCount));
            } else {
                _taskQuery.resultCount(0);
            }

            // An empty field becomes -1, so "" clears the node filter and "1042" sets node id
            // 1042.
            String nodeId = _nodeIdTF.getText().trim();
            if (nodeId.length() > 0) {
                _taskQuery.nodeId(Long.parseLong(nodeId));
            } else {
                _taskQuery.nodeId(-1L);
            }

            // The null placeholder entry is written as workflow id -1.
            Workflow workflow = (Workflow) _workflowCB.getSelectedItem();
            if (workflow != null) {
                _taskQuery.workflowId(workflow.getId());
            } else {
                _taskQuery.workflowId(-1L);
            }

            // For an editable combo this is the typed or chosen text; null or "" clears the filter
            // by writing null.
            String creator = (String) _creatorCB.getSelectedItem();
            if (creator != null && creator.length() > 0) {
                _taskQuery.creatorUserName(creator);
            } else {
                _taskQuery.creatorUserName(null);
            }

            String stateName = (String) _stateNameCB.getSelectedItem();
            if (stateName != null && stateName.length() > 0) {
                _taskQuery.stateName(stateName);
            } else {
                _taskQuery.stateName(null);
            }

            String stateCreator = (String) _stateCreatorCB.getSelectedItem();
            if (stateCreator != null && stateCreator.length() > 0) {
                _taskQuery.stateUserName(stateCreator);
            } else {
                _taskQuery.stateUserName(null);
            }

            // Both bounds are set in one call, each null when its field is empty; the text comes
            // from the same pattern, so a parse error is treated as an illegal state.
            final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
            String startDate = _startDateTF.getText().trim();
            String endDate = _endDateTF.getText().trim();
            try {
                _taskQuery.creationDate(
                    (startDate.length() > 0) ? sdf.parse(startDate) : null,
                    (endDate.length() > 0) ? sdf.parse(endDate) : null
                );
            }
            catch (ParseException e1) {
                throw new IllegalStateException("Date parse error - " + e1, e1);
            }

            // Set only after every criterion has been written, so getTaskQuery never reports OK
            // for a partly filled query.
            _isOk = true;
        } else {
            _isOk = false;
        }
        // Hiding the modal dialog releases the setVisible(true) call that getTaskQuery is waiting
        // in.
        setVisible(false);
    }

    /**
     * Returns the workflow query filled with selected parameters.
     *
     * @return The modified workflow query.
     */
    public TaskQuery getTaskQuery() {
        // Sizes, centres and shows the dialog, blocking until a button hides it; returns the same
        // query filled in on OK and null otherwise.
        pack();
        GuiUtil.centerComponent(this);
        setVisible(true);
        if (_isOk) {
            return _taskQuery;
        }
        return null;
    }

}
