/*
 * Shows the current project's workflow tasks in a sortable, multi-select Swing table, with a
 * read-only panel below it that gives the history and editors of a single selected task. Tasks
 * come from the search service in pages, highest id first: load fills or extends the table by
 * asking for tasks below a given id, while update drops rows the current filter rejects and pulls
 * in newer tasks above the highest id it kept. A selection change reloads the chosen tasks from
 * the task agent, notifies registered TasksListener objects and redraws the info panel, and a
 * double click asks the listeners to show a task. getComponent builds the widgets lazily and must
 * run before any method that touches the table, the model or the More button. Verification results
 * are cached per task id for row colouring and are cleared on each load.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.contentstore.ContentWorkflowable;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.GroupsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TaskAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.IndeterminateProgressBarDialog;
import de.galbevo.firstspirit.server.taskmanagement.TaskImpl;
import de.galbevo.firstspirit.server.taskmanagement.TaskImplComparator;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.workflow.model.Activity;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

    /**
     * Panel holding the task table and the details area. Its public methods change the model on
     * the event dispatch thread, and the sorter, renderer and comparator read the column constants
     * below.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public class TasksDisplayComponent extends JPanel {

        // Column indexes in model order. getColumnCount reports all eight, and getValueAt returns
        // the Task itself for every column except PRIORITY_COL, so the renderer picks the text for
        // each column from the task.
        private static final int WORKFLOW_COL = 0;
        private static final int STATUS_COL = 1;
        private static final int PRIORITY_COL = 2;
        private static final int INITIATOR_COL = 3;
        private static final int START_COL = 4;
        private static final int CONTEXT_COL = 5;
        private static final int ID_COL = 6;
        private static final int EXPIRE_COL = 7;

        // Date-and-time pattern for the start and due date cells, applied with the locale from
        // CMSResourceBundle.
        private static final String DATE_FORMAT_STRING  = "dd.MM.yyyy HH:mm";
        // Fallback number of tasks per page, used by getPageSize when no query is stored or the
        // query asks for zero or fewer results.
        private static final int PAGESIZE = 25;
        // Number of tasks the table is meant to hold. It starts at PAGESIZE and grows by one page
        // for each click on the More button. update lowers it by each row the filter drops and
        // raises it by each new task it adds. refresh passes it to load when the count is not
        // reset.
        private int _resultCount;

        // Column headings resolved once in the constructor; getColumnName returns _commentHeading
        // for WORKFLOW_COL.
        private final String _commentHeading;
        private final String _statusHeading;
        private final String _initiatorHeading;
        private final String _startHeading;
        private final String _expireHeading;
        private final String _priorityHeading;
        private final String _contextHeading;

        private final SpecialistsBroker _broker;
        // Receivers of selection and double-click events; addTasksListener keeps this list free of
        // duplicates.
        private final List<TasksListener> _listeners;
        // Wraps _tableModel, so view rows may differ from model indexes and must be converted with
        // viewIndex when moving between them.
        private TableSorter _sorter;
        private TypeTableModel _tableModel;
        private JTable _table;
        private FsTextArea _txtComment;
        private FsTextField _txtEditors;
        // Set by the first getComponent call so the widgets are built only once.
        private boolean _initialized;

        // True while setSelectedTasks changes the selection itself. The selection listener then
        // does not treat the change as a user choice and does not reload tasks.
        private volatile boolean _selectionAdjusting;
        private JSplitPane _split;
        // Optional filter, where null accepts every task. load and update both skip tasks it
        // rejects, and update also removes rows already shown that it now rejects.
        private Filter<Task> _taskFilter;
        // Last query passed to load or update. getPageSize reads its resultCount and the More
        // button reloads with it. Searches run on a clone, so the bounds set for paging never land
        // on this object.
        private TaskQuery _query;

        // Asks for the next page of older tasks; load enables it only when its latest run added at
        // least one task.
        private JButton _moreButton;

        // Cache of Task.verify() results keyed by task id, filled by TaskRenderer.verify so each
        // task is verified once per load rather than on every repaint. load clears it and update
        // does not, so rows that update keeps also keep their cached result.
        private final Map<Long, List<Task.VerifyError>> _verifiedTasks = new HashMap<Long, List<Task.VerifyError>>();

        /**
         * <p>Constructor for TasksDisplayComponent.</p>
         *
         * @param broker a {@link de.galbevo.firstspirit.agency.SpecialistsBroker} object.
         */
        public TasksDisplayComponent(final SpecialistsBroker broker) {
            // Headings are looked up here, so the broker must already supply a LocalizationAgent;
            // the table and text widgets are not created until getComponent.
            _resultCount = PAGESIZE;
            _listeners = new ArrayList<TasksListener>();
            _broker = broker;
            _initialized = false;
            LocalizationAgent localizationAgent = getLocalizationAgent();
            _commentHeading         = localizationAgent.getMessage("de.galbevo.firstspirit.client_CommentHeading");
            _statusHeading          = localizationAgent.getMessage("de.galbevo.firstspirit.client_StatusHeading");
            _initiatorHeading       = localizationAgent.getMessage("de.galbevo.firstspirit.client_InitiatorHeading");
            _startHeading           = localizationAgent.getMessage("de.galbevo.firstspirit.client_OpeningHeading");
            _expireHeading          = localizationAgent.getMessage("de.galbevo.firstspirit.client_ExpireHeadingMsg");
            _priorityHeading        = localizationAgent.getMessage("de.galbevo.firstspirit.client_PriorityHeadingMsg");
            _contextHeading         = localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.TaskContext");
        }

        private LocalizationAgent getLocalizationAgent() {
            // Looked up anew on each call instead of being kept in a field.
            return _broker.requireSpecialist(LocalizationAgent.TYPE);
        }

        /**
         * <p>setTaskFilter.</p>
         *
         * @param filter a {@link de.galbevo.common.util.Filter} object.
         */
        public void setTaskFilter(Filter<Task> filter) {
            // Takes effect at the next load or update; rows already shown are not checked against
            // it until update runs.
            _taskFilter = filter;
        }

        /**
         * <p>Getter for the field <code>_table</code>.</p>
         *
         * @return a {@link javax.swing.JTable} object.
         */
        public JTable getTable() {
            return _table;
        }

        /**
         * <p>setSelectedTasks.</p>
         *
         * @param tasks a {@link java.util.List} object.
         */
        public void setSelectedTasks(final List<Task> tasks) {
            // Does nothing before getComponent has built the table.
            if (_table != null) {
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the selection listener quiet for the programmatic changes below;
                        // the finally block resets the flag even if a lookup throws.
                        _selectionAdjusting = true;
                        try {
                            _table.getSelectionModel().clearSelection();
                            // An empty list leaves the table with no selection at all.
                            if (!tasks.isEmpty()) {
                                int index;
                                final List<Integer> selections = new ArrayList<Integer>();
                                for (final Task task : tasks) {
                                    // indexOf uses List.indexOf, so a task matches a shown row by
                                    // equals; tasks that are not shown give -1 and are skipped.
                                    index = _tableModel.indexOf(task);
                                    if (index != -1) {
                                        selections.add(index);

                                        //replace the stored instance with the given one
                                        _tableModel.set(index, task);
                                    }
                                }

                                // Model indexes are converted to view rows because the sorter may
                                // show rows in another order. For example, model index 0 may sit
                                // at view row 5 after sorting, and selecting view row 0 would then
                                // mark the wrong task.
                                int tableIndex;
                                for (final Integer i : selections) {
                                    tableIndex = _sorter.viewIndex(i);
                                    _table.getSelectionModel().addSelectionInterval(tableIndex, tableIndex);
                                }
                            }
                        } finally {
                            _selectionAdjusting = false;
                        }
                    }
                };
                // Runs at once on the event dispatch thread and is otherwise queued there, because
                // Swing selection and model changes belong on that thread.
                if (SwingUtilities.isEventDispatchThread()) {
                    runner.run();
                } else {
                    SwingUtilities.invokeLater(runner);
                }
            }
        }

        /**
         * <p>getSelectedTasks.</p>
         *
         * @return a {@link java.util.List} object.
         */
        public List<Task> getSelectedTasks() {
            // Rows come from the view, and _table.getValueAt goes through the sorter, so tasks
            // come back in on-screen order. EXPIRE_COL is read only because it yields the Task
            // object, as every column but PRIORITY_COL does.
            final List<Task> tasks = new ArrayList<Task>();
            final int[] rows = _table.getSelectedRows();
            for (final int row : rows) {
                tasks.add((Task) _table.getValueAt(row, EXPIRE_COL));
            }

            return tasks;
        }

        /**
         * <p>clearTasks.</p>
         */
        public void clearTasks() {
            final Runnable runner = new Runnable() {
                @Override
                public void run() {
                    // The model fires a data-changed event on clear, so the table repaints empty
                    // before the selection is dropped.
                    _tableModel.clear();
                    _table.clearSelection();
                }
            };

            if (SwingUtilities.isEventDispatchThread()) {
                runner.run();
            } else {
                SwingUtilities.invokeLater(runner);
            }
        }

        /**
         * <p>addTask.</p>
         *
         * @param task a {@link de.galbevo.firstspirit.access.Task} object.
         */
        public void addTask(final Task task) {
           // TypeTableModel.add ignores a task that is already shown, so adding it again changes
           // nothing.
           final Runnable runner = new Runnable() {
                @Override
                public void run() {
                    _tableModel.add(task);
                }
            };

            if (SwingUtilities.isEventDispatchThread()) {
                runner.run();
            } else {
                SwingUtilities.invokeLater(runner);
            }
        }

        /**
         * <p>removeTask.</p>
         *
         * @param task a {@link de.galbevo.firstspirit.access.Task} object.
         */
        public void removeTask(final Task task) {
            // Queued through EventDispatchThreadHelper rather than through the
            // isEventDispatchThread check the other mutators use; a task that is not in the model
            // is ignored.
            EventDispatchThreadHelper.invokeLater(new Runnable(){
                @Override
                public void run(){
                    _tableModel.remove(task);
                }
            });

        }

        /**
         * <p>addTasksListener.</p>
         *
         * @param listener a {@link de.galbevo.firstspirit.client.TasksListener} object.
         */
        public void addTasksListener(final TasksListener listener) {
            // Compared by equals, so registering the same listener twice has no effect.
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }

        // A task counts as the current user's when its editor list holds the user directly or any
        // group that GroupsAgent reports for that user; the renderer draws such rows in red or
        // yellow text.
        private boolean isEditor(final Task task) {
            //check whether current user is affected
            final User user = _broker.requireSpecialist(UserAgent.TYPE).getUser();
            final List<Principal> editors = task.getEditors();

            if (editors.contains(user)) {
                return true;
            }

            // Groups are checked only after the direct match fails, and the method returns on the
            // first matching group.
            for (Group g : _broker.requireSpecialist(GroupsAgent.TYPE).getUserGroups(user)) {
                if (editors.contains(g)) {
                    return true;
                }
            }

            return false;
        }

        private void updateInfoPanel(final List<Task> tasks) {
            // Anything but exactly one task (null, none or several) blanks both fields with a
            // single space.
            if (tasks == null || tasks.size() != 1) {
                _txtComment.setText(" ");
                _txtEditors.setText(" ");
            } else if (tasks.size() == 1) {
                final LocalizationAgent localizationAgent = getLocalizationAgent();
                try {
                    // The history uses the long date style without a time, unlike the table cells,
                    // which show date and time.
                    final DateFormat sdf = DateFormat.getDateInstance(DateFormat.LONG, CMSResourceBundle.getLocale());
                    final List<TaskState> oldStates = tasks.get(0).getHistory();
                    StringBuffer sb = new StringBuffer();

                    // One paragraph per history state, in the order getHistory returns them: date,
                    // creator login and whether the step ran automatically or manually, then the
                    // activity name if there is one, the state name, the comment if one remains,
                    // and a blank line.
                    for (final TaskState oldState : oldStates) {
                        synchronized (sdf) {
                            sb.append(sdf.format(oldState.getCreationDate()));
                            sb.append(" - ");
                            sb.append(oldState.getCreator().getLoginName());
                            sb.append(", ");
                            sb.append(oldState.isAutomatic() ?
                                    localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Automatic")
                                        : localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.ActivityPropertyDialog.Exec.Manual"));
                            sb.append("\n");
                        }
                        final Activity activity = oldState.getModelActivity();
                        if (activity != null) {
                            sb.append(localizationAgent.getMessage("de.galbevo.firstspirit.workflow.control.actions.NewActivityAction.InitName"));
                            sb.append(": ");
                            sb.append(getUiAgent().getDisplayName(activity));
                            sb.append("\n");
                        }
                        sb.append(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.StateLbl"));
                        sb.append(": ");
                        sb.append(getUiAgent().getDisplayName(oldState.getModelState()));
                        sb.append("\n");
                        if (oldState.getComment() != null) {
                            // The trimmed comment is passed through getRevisionComment, and the
                            // comment line is left out when that yields no characters.
                            String revisionComment = localizationAgent.getRevisionComment(oldState.getComment().trim());
                            if (revisionComment.length() > 0) {
                                sb.append(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CommentLbl"));
                                sb.append(": ");
                                sb.append(revisionComment);
                                sb.append("\n");
                            }
                        }
                        sb.append("\n");
                    }
                    _txtComment.setText(sb.toString());

                    // The second field lists the editors joined by ", ", with users shown by login
                    // name and other principals by name; a null editor list leaves only the label.
                    sb = new StringBuffer();
                    sb.append(localizationAgent.getMessage("de.galbevo.firstspirit.workflow.gui.dialogs.StatePropertyDialog.TabLabel.Editors"));
                    sb.append(": ");
                    String delim = "";
                    if (tasks.get(0).getEditors() != null) {
                        for (final Principal p : tasks.get(0).getEditors()) {
                            sb.append(delim);
                            if (p instanceof User) {
                                sb.append(((User)p).getLoginName());
                            } else {
                                sb.append(p.getName());
                            }
                            delim = ", ";
                        }
                    }
                    _txtEditors.setText(sb.toString());
                } catch (IllegalStateException e) {
                    _txtEditors.setText(" ");
                    _txtComment.setText(e.getMessage());
                }
            }

            // Puts the caret at the start so the scroll pane shows the top of the text rather than
            // its end after setText.
            _txtComment.setCaretPosition(0);
        }

        private UIAgent getUiAgent() {
            return _broker.requireSpecialist(UIAgent.TYPE);
        }

        /**
         * <p>getComponent.</p>
         *
         * @return a {@link javax.swing.JComponent} object.
         */
        public JComponent getComponent() {
            // Builds the panel on the first call; later calls just return it. Every method that
            // uses _table, _tableModel, _sorter, _txtComment or _moreButton depends on this having
            // run.
            if (!_initialized) {
                _initialized = true;
                setBorder(new EmptyBorder(2, 2, 2, 2));
                setLayout(new GridLayout(1, 1, 2, 2));
                final LocalizationAgent localizationAgent = getLocalizationAgent();

                _tableModel = new TypeTableModel();
                // Every sort request, from a header click or from the call at the end of this
                // method, runs as the action of a modal progress dialog. Inside the anonymous
                // Runnable, super would refer to the Runnable's own superclass, so doSort gives
                // access to the inherited setSortingStatus.
                _sorter =   new TableSorter(_tableModel) {
                    @Override
                    public void setSortingStatus(final int column, final int status) {
                        final Runnable action = new Runnable() {

                            @Override
                            public void run() {
                                doSort(column, status);
                            }
                        };

                        // The dialog is shown here and the sort runs as its action.
                        new IndeterminateProgressBarDialog(getApplicationFrame(),
                            localizationAgent.getMessage("fs-resource.fs.client.TasksDisplayComponent_LoadingTasks"),
                            action,
                            null, true, 300)
                                .setVisible(true);

                    }

                    public void doSort(final int column, final int status) {
                        super.setSortingStatus(column, status);
                    }
                };

                // Columns whose class is Task are ordered by TaskComparator, which reads the
                // current sort state back from this same sorter.
                _sorter.setColumnComparator(Task.class, new TaskComparator(_sorter));

                _table = new JTable(_sorter);
                // One renderer instance serves both the Task columns and the Integer priority
                // column, so any property it sets on itself carries over to the next cell unless
                // that cell sets it again.
                final TaskRenderer taskRenderer = new TaskRenderer();
                _table.setDefaultRenderer(Task.class,  taskRenderer);
                _table.setDefaultRenderer(Integer.class, taskRenderer);
                // With reordering off, view column indexes equal the model column constants that
                // the renderer and comparator switch on.
                _table.getTableHeader().setReorderingAllowed(false);
                _sorter.setTableHeader(this._table.getTableHeader());
                _table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(final ListSelectionEvent e) {
                        // Skips intermediate events while the user drags and the events caused by
                        // setSelectedTasks. The work is queued with invokeLater so it runs after
                        // the selection change has completed.
                        if (!e.getValueIsAdjusting() && !_selectionAdjusting) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    selectedTasksChanged(getSelectedTasks());
                                }
                            });
                        }
                    }
                });

                _table.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        // A double click selects only the clicked row and hands its task to each
                        // listener's showTask; rowAtPoint gives -1 below the last row, and that
                        // case is ignored.
                        if (e.getClickCount() == 2) {
                            final int row = _table.rowAtPoint(e.getPoint());
                            if (row > -1) {
                                _table.setRowSelectionInterval(row, row);
                                final Task task = (Task) _table.getValueAt(row, EXPIRE_COL);
                                for (final TasksListener listener : _listeners) {
                                    listener.showTask(task);
                                }
                            }
                        }
                    }
                });

                // The table, with the More button beneath it, fills the upper half of a vertical
                // split; the editors line and the read-only history area fill the lower half.
                final JScrollPane jsp = new JScrollPane(_table);
                jsp.setPreferredSize(new Dimension(150, 150));
                final JPanel tableWrapper = new JPanel(new BorderLayout(0, 0));
                tableWrapper.add(jsp, BorderLayout.CENTER);

                final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
                _moreButton = new JButton(localizationAgent.getMessage("fs-resource.fs.client.TasksDisplayComponent_DisplayPriorTasks"));
                _moreButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // Widens the target by one page and loads one page of tasks older than the
                        // lowest id shown, without clearing. For example, with no query count set,
                        // _resultCount goes from 25 to 50 and load fetches 25 more.
                        _resultCount = _resultCount + getPageSize();
                        load(_query, false, getPageSize());
                    }
                });
                buttonPanel.add(_moreButton);
                tableWrapper.add(buttonPanel, BorderLayout.SOUTH);

                final JPanel jp2 = new JPanel(new BorderLayout());
                _txtComment = new FsTextArea();
                _txtComment.setEditable(false);
                final JScrollPane jsp2 = new JScrollPane(_txtComment);
                jsp2.setPreferredSize(new Dimension(100, 100));
                jp2.add(jsp2, BorderLayout.CENTER);

                _txtEditors = new FsTextField(" ");
                _txtEditors.setEditable(false);
                jp2.add(_txtEditors, BorderLayout.NORTH);

                _split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableWrapper, jp2);
                _split.setBorder(null);
                // The divider starts at half the pane's height.
                _split.setDividerLocation(.5d);
                add(_split);

                // Initial sort by priority with status 1. It goes through the overridden
                // setSortingStatus, so a progress dialog appears while the panel is being built.
                _sorter.setSortingStatus(PRIORITY_COL, 1);
            }

            return this;
        }

        private Frame getApplicationFrame() {
            // Owner frame for the modal sorting dialog, taken from the UI agent's application
            // window.
            return  GuiUtil.getOwnerFrame(getUiAgent().getApplicationWindow());
        }

        private void selectedTasksChanged(final List<Task> selectedTasks) {
            // Each selected task is reloaded by id from the TaskAgent, and the fresh values are
            // copied into the shown instance so listeners and the info panel see current data. The
            // cast expects TaskImpl rows. Any failure is logged, and the tasks are still passed on
            // without the update.
            if (!selectedTasks.isEmpty()) {
                try {
                    for (final Task task : selectedTasks) {
                        final Task update = _broker.requireSpecialist(TaskAgent.TYPE).getTask(task.getId());
                        if (update != null) {
                            ((TaskImpl) task).updateValues(update);
                        }
                    }
                } catch (final Exception e1) {
                    Logging.logError("Error reading tasks - " + e1, e1, TasksDisplayComponent.class);
                }
            }

            // Listeners are told even when the selection is empty.
            for (final TasksListener listener : _listeners) {
                listener.selectedTasksChanged(selectedTasks);
            }

            updateInfoPanel(selectedTasks);
        }

        /**
         * <p>Getter for the field <code>_split</code>.</p>
         *
         * @return a {@link javax.swing.JSplitPane} object.
         */
        public JSplitPane getSplitPane() {
            return _split;
        }


        // Table model over a plain list of tasks kept in insertion order, with sorting left to the
        // TableSorter on top. Each row is one task, and add, remove, set and clear each fire the
        // matching event so the sorter and the table stay in step.
        private class TypeTableModel extends AbstractTableModel {

            private static final long serialVersionUID = 0L;
            /**
             * Scanned directly by load and update to find the lowest and highest ids shown.
             */
            private final transient List<Task> _tasks = new ArrayList<Task>();

            /**
             * <p>Constructor for TypeTableModel.</p>
             */
            public TypeTableModel() {}

            /** {@inheritDoc} */
            @Override
            public int getRowCount() {
                if (null == _tasks) {
                    return 0;
                }

                return _tasks.size();
            }

            /** {@inheritDoc} */
            @Override
            public String getColumnName(final int col) {
                switch (col) {
                    case WORKFLOW_COL:
                        return _commentHeading;
                    case STATUS_COL:
                        return _statusHeading;
                    case PRIORITY_COL:
                        return _priorityHeading;
                    case INITIATOR_COL:
                        return _initiatorHeading;
                    case START_COL:
                        return _startHeading;
                    case CONTEXT_COL:
                        return _contextHeading;
                    case ID_COL:
                        return "ID";
                    case EXPIRE_COL:
                        return _expireHeading;
                    default:
                        return "???";
                }
            }

            /** {@inheritDoc} */
            @Override
            public Class<?> getColumnClass(final int c) {
                // Priority reports Integer, so it gets the sorter's default ordering and the
                // priority branch of the renderer. The other columns report Task while rows exist,
                // so they use TaskComparator and TaskRenderer, and they report String when the
                // table is empty.
                if (c == PRIORITY_COL) {
                    return Integer.class;
                }

                return _tasks.size() > 0 ? Task.class : String.class;
            }

            /** {@inheritDoc} */
            @Override
            public int getColumnCount() {
                // Matches the eight column constants.
                return 8;
            }

            /** {@inheritDoc} */
            @Override
            public Object getValueAt(final int row, final int column) {
                // Priority yields the enum ordinal, which the renderer maps back through
                // Task.Priority.values(); every other column returns the task itself.
                if (column == PRIORITY_COL) {
                    if (null == _tasks) {
                        return 0;
                    }
                    return _tasks.get(row).getPriority().ordinal();
                }

                if (null == _tasks) {
                    return null;
                }

                return _tasks.get(row);
            }

            /**
             * <p>clear.</p>
             */
            public void clear() {
                _tasks.clear();
                fireTableDataChanged();
            }

            /**
             * <p>add.</p>
             *
             * @param task a {@link de.galbevo.firstspirit.access.Task} object.
             */
            public void add(final Task task) {
                // Duplicates by equals are rejected, and a new task is appended as the last model
                // row.
                if (indexOf(task) == -1) {
                    _tasks.add(task);
                    final int index = _tasks.size() - 1;
                    fireTableRowsInserted(index, index);
                }
            }

            /**
             * <p>remove.</p>
             *
             * @param task a {@link de.galbevo.firstspirit.access.Task} object.
             */
            public void remove(final Task task) {
                // The index is taken before removal so the deleted-row event names the row the
                // task held.
                final int index = indexOf(task);
                if (index != -1) {
                    _tasks.remove(task);
                    fireTableRowsDeleted(index, index);
                }
            }

            /**
             * <p>indexOf.</p>
             *
             * @param task a {@link de.galbevo.firstspirit.access.Task} object.
             * @return a int.
             */
            public int indexOf(final Task task) {
                return _tasks.indexOf(task);
            }

            /**
             * <p>set.</p>
             *
             * @param index a int.
             * @param task a {@link de.galbevo.firstspirit.access.Task} object.
             */
            public void set(final int index, final Task task) {
                // Puts the new instance at the same model index, so its position is kept, and
                // repaints that row.
                _tasks.set(index, task);
                fireTableRowsUpdated(index, index);
            }
        }

        // Draws each Task and priority cell as a label. It chooses the text by column, then sets
        // colours and tooltip from the task's verification result and whether the current user is
        // one of its editors. The same label is returned for every cell.
        private class TaskRenderer extends JLabel implements TableCellRenderer {
            private final SimpleDateFormat _dateFormat;

            /**
             * Constructs a new instance.
             */
            TaskRenderer() {
                setOpaque(true);
                // SimpleDateFormat keeps internal state while formatting, which is why the due
                // date formatting below synchronizes on this instance.
                _dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING, CMSResourceBundle.getLocale());
            }

            @Override
            public Component getTableCellRendererComponent(final JTable table,
                                                           final Object o, final boolean isSelected,
                                                           final boolean hasFocus, final int row,
                                                           final int column) {
                final LocalizationAgent localizationAgent = getLocalizationAgent();
                Task task = null;
                if (o instanceof Task) {
                    try {
                        task = (Task) o;
                        final TaskState state = task.getTaskState();
                        switch (column) {
                            case CONTEXT_COL:
                                // The context cell shows a localized store name when the
                                // workflowable resolves to a store root, the UI display name for
                                // other IDProvider elements, the plain name otherwise, and no text
                                // when no element is found. Store roots are tested before
                                // IDProvider so they get the store name. Tasks in ENTITY mode get
                                // a suffix label.
                                final StoreElement element = TaskUtil.getStoreElement(task.getWorkflowable());
                                String text;
                                if (element != null) {
                                    if (element instanceof PageStoreRoot) {
                                        text = localizationAgent.getMessage("fs-resource.fs.stores_pageStore");
                                    } else if (element instanceof SiteStoreRoot) {
                                        text = localizationAgent.getMessage("fs-resource.fs.stores_siteStore");
                                    } else if (element instanceof MediaStoreRoot) {
                                        text = localizationAgent.getMessage("fs-resource.fs.stores_mediaStore");
                                    } else if (element instanceof ContentStoreRoot) {
                                        text = localizationAgent.getMessage("fs-resource.fs.stores_contentStore");
                                    } else if (element instanceof TemplateStoreRoot) {
                                        text = localizationAgent.getMessage("fs-resource.fs.stores_templateStore");
                                    } else if (element instanceof GlobalStoreRoot) {
                                        text = localizationAgent.getMessage("fs-resource.fs.stores_globalStore");
                                    } else if (element instanceof IDProvider) {
                                        text = getUiAgent().getDisplayName((IDProvider) element);
                                    } else {
                                        text = element.getName();
                                    }
                                    if (task.getMode() == Task.Mode.ENTITY) {
                                        text = text + ' ' + localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.link.ContentLink.PersistentObject");
                                    }
                                } else {
                                    text = "";
                                }
                                setText(text);
                                break;
                            case EXPIRE_COL:
                                if (task.getDueDate() != null) {
                                    synchronized (_dateFormat) {
                                        setText(_dateFormat.format(task.getDueDate()));
                                    }
                                } else {
                                    setText("");
                                }
                                break;
                            case ID_COL:
                                // For ENTITY tasks the ID cell shows the entity's key values
                                // joined with spaces; otherwise it shows the element id when the
                                // element is an IDProvider, and no text when it is not.
                                if (task.getMode() == Task.Mode.ENTITY) {
                                    final ContentWorkflowable cWorkflowable = (ContentWorkflowable) task.getWorkflowable();
                                    setText(StringUtil.toString(" ", cWorkflowable.getEntity().getKeyValue().getValues()));
                                } else {
                                    final StoreElement e = TaskUtil.getStoreElement(task.getWorkflowable());
                                    setText(e != null && e instanceof IDProvider ? String.valueOf(((IDProvider)e).getId()) : "");
                                }
                                break;
                            case INITIATOR_COL:
                                setHorizontalAlignment(LEFT);
                                setText(task.getCreator().getLoginName());
                                break;
                            case START_COL:
                                setHorizontalAlignment(LEFT);
                                setText(_dateFormat.format(task.getCreationDate()));
                                break;
                            case STATUS_COL:
                                setHorizontalAlignment(LEFT);
                                setText(getUiAgent().getDisplayName(state.getModelState()));
                                break;
                            case WORKFLOW_COL:
                                setHorizontalAlignment(LEFT);
                            final Workflow workflow = task.getWorkflow();

                                setText(getUiAgent().getDisplayName(workflow));
                                break;
                            default:
                        }
                    } catch (IllegalStateException e) {
                        // When task data cannot be read, the cell shows the verification messages
                        // joined by ", " instead of its value.
                        List<Task.VerifyError> verifyErrors = verify(task);
                        final StringBuilder toolTip = new StringBuilder();
                        for (Iterator<Task.VerifyError> i = verifyErrors.iterator(); i.hasNext();) {
                            Task.VerifyError error = i.next();
                            toolTip.append(error.getLocalizedMessage());
                            if (i.hasNext()) {
                                toolTip.append(", ");
                            }
                        }
                        setText(toolTip.toString());
                    } catch (AccessSecurityException e) {
                        // Without read permission the cell shows the UI agent's no-access label,
                        // with the entity suffix for ENTITY tasks.
                        if (task.getMode() == Task.Mode.ENTITY) {
                            setText(getUiAgent().getNoAccessLabel() + ' ' + localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.link.ContentLink.PersistentObject"));
                        } else {
                            setText(getUiAgent().getNoAccessLabel());
                        }
                    } catch (Throwable e) {
                        // Any other failure is logged, the cell is left blank and the task is
                        // refreshed.
                        Logging.logError("Error reading task properties - " + e, e, TasksDisplayComponent.class);
                        setText("");
                        task.refresh();
                    }
                } else if (o instanceof Integer) {
                    setHorizontalAlignment(SwingConstants.CENTER);
                    // Maps the ordinal back to the enum; the middle level, and any level not
                    // listed here, gets the PriorityLevel3 text.
                    switch (Task.Priority.values()[(Integer)o]) {
                        case VERY_LOW:
                            setText(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel1"));
                            break;
                        case LOW:
                            setText(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel2"));
                            break;
                        case HIGH:
                            setText(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel4"));
                            break;
                        case VERY_HIGH:
                            setText(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel5"));
                            break;
                        default:
                            setText(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel3"));
                    }
                }

                // Priority cells arrive as an Integer, so the task used for colouring is fetched
                // from the same view row through the table; EXPIRE_COL is used only because it
                // returns the Task.
                if (task == null) {
                    task = (Task) _table.getValueAt(row, EXPIRE_COL);
                }
                // Read from the per-id cache, so each task is verified once until the next load
                // however often it repaints.
                List<Task.VerifyError> verifyErrors = verify(task);

                // Invalid tasks get a red background with white text when unselected, or the
                // selection background with red text when selected. The HTML tooltip puts each
                // message on its own line, with "- " bullets when there are two or more.
                if (!verifyErrors.isEmpty()) {
                    setBackground(isSelected ? table.getSelectionBackground() : Color.red);
                    setForeground(isSelected ? Color.red : Color.white);
                    final String prefix = verifyErrors.size() > 1 ? "- " : "";

                    final StringBuilder toolTip  = new StringBuilder("<html>");
                    for (final Task.VerifyError error : verifyErrors) {
                        toolTip.append(prefix).append(error.getLocalizedMessage()).append("<br>");
                    }
                    toolTip.append("</html>");
                    setToolTipText(toolTip.toString());
                } else {
                    // Tasks the user edits get red text. When such a row is selected and the
                    // label's background equals the look-and-feel selection colour, the text is
                    // yellow instead.
                    if(isEditor(task)){
                        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                        setForeground(isSelected && UIManager.getColor("Table.selectionBackground").equals(getBackground()) ? Color.yellow : Color.red);
                        setToolTipText(null);
                    } else {
                        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                        setToolTipText(null);
                    }
                }

                // The font is reset to plain on every cell because the label is shared.
                setFont(getFont().deriveFont(Font.PLAIN));
                return this;
            }

            private List<Task.VerifyError> verify(final Task task) {
                // Keyed by task id, so a different instance of the same task, such as one placed
                // by setSelectedTasks, reuses the cached list.
                List<Task.VerifyError> verifyErrors = _verifiedTasks.get(task.getId());
                if (verifyErrors == null) {
                    verifyErrors = task.verify();
                    _verifiedTasks.put(task.getId(), verifyErrors);
                }
                return verifyErrors;
            }
        }



        // Orders Task cells for the sorter. The two-argument form finds the sort column itself by
        // scanning for the first column with status 1 or -1, and uses column 0 when none is set.
        // The three-argument form compares by the given column and falls back to task ids.
        private static class TaskComparator implements TableSorter.TableColumnComparator<Task> {

            private final TableSorter _sorter;

            TaskComparator(final TableSorter tableSorter) {
                _sorter = tableSorter;
            }

            @Override
            public int compare(final Task o1, final Task o2) {
                int column = 0;
                for (int i = 0; i < _sorter.getTableModel().getColumnCount(); i++) {
                    if (_sorter.getSortingStatus(i) == 1 || _sorter.getSortingStatus(i) == -1) {
                        column = i;
                        break;
                    }
                }
                return compare(column, o1, o2);
            }

            @Override
            public int compare(final int column, final Task a, final Task b) {
                final Object a1;
                final Object b1;
                final Object o1 = a;
                final Object o2 = b;

                // Any column not listed here, including PRIORITY_COL, and any task that throws
                // IllegalStateException or AccessSecurityException while being read, falls through
                // to the id comparison below; for example ids 5 and 9 give -1.
                try {
                    switch (column) {
                        case STATUS_COL:
                            // Status is ordered by the UID of the model state, ignoring case, not
                            // by the name shown in the cell.
                            a1 = a.getTaskState().getModelState().getUid();
                            b1 = b.getTaskState().getModelState().getUid();
                            return ((String) a1).compareToIgnoreCase((String) b1);
                        case WORKFLOW_COL:
                            a1 = a.getWorkflow().getName();
                            b1 = b.getWorkflow().getName();
                            return ((String) a1).compareToIgnoreCase((String) b1);
                        case EXPIRE_COL:
                            // A missing due date counts as time 0, so it sorts before any real
                            // date; comparing a task without a due date to one with a date gives
                            // -1.
                            long t1 = 0;
                            if (a.getDueDate() != null) {
                                t1 = a.getDueDate().getTime();
                            }
                            long t2 = 0;
                            if (b.getDueDate() != null) {
                                t2 = b.getDueDate().getTime();
                            }

                            return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
                        case CONTEXT_COL:
                            // The remaining columns delegate to TaskImplComparator, which expects
                            // TaskImpl instances.
                            return TaskImplComparator.compare(TaskImplComparator.Mode.NODE_NAME, (TaskImpl) o1, (TaskImpl) o2);
                        case ID_COL:
                            return TaskImplComparator.compare(TaskImplComparator.Mode.NODE_ID, (TaskImpl) o1, (TaskImpl) o2);
                        case INITIATOR_COL:
                            return TaskImplComparator.compare(TaskImplComparator.Mode.CREATOR_NAME, (TaskImpl) o1, (TaskImpl) o2);
                        case START_COL:
                            return TaskImplComparator.compare(TaskImplComparator.Mode.CREATION_TIME, (TaskImpl) o1, (TaskImpl) o2);
                    }
                } catch (final IllegalStateException e) {
                    //ignore
                } catch (final AccessSecurityException e) {
                    //ignore
                }

                //otherwise compare via id
                return a.getId() < b.getId() ? -1 : a.getId() == b.getId() ? 0 : 1;
            }
        }

    private int getPageSize() {
        // A query count of 10 gives pages of 10; a null query, or a count of zero or less, gives
        // 25.
        return (_query != null && _query.resultCount() > 0) ? _query.resultCount() : PAGESIZE;
    }

    /**
     * <p>refresh.</p>
     *
     * @param query a {@link de.galbevo.firstspirit.access.search.TaskQuery} object.
     * @param resetResultCount a boolean.
     */
    public void refresh(TaskQuery query, boolean resetResultCount) {
        // Resetting sets the target back to one page and writes it into the query passed in, so
        // that query is changed. Without a reset, the count grown by More clicks is reloaded, so
        // as many rows come back as before.
        if (resetResultCount) {
            _resultCount = getPageSize();
            query.resultCount(_resultCount);
        }
        load(query, true, _resultCount);
    }

    /**
     * <p>update.</p>
     *
     * @param query a {@link de.galbevo.firstspirit.access.search.TaskQuery} object.
     */
    public void update(TaskQuery query) {
        // On the first call no query is stored yet, so a full clearing load is started before the
        // incremental pass is queued.
        if (_query == null) {
            load(query, true, _resultCount);
        }
        _query = query;
        // The clone takes the per-round maxTaskId and resultCount, so the stored _query keeps its
        // own settings.
        final TaskQuery clonedQuery = _query.clone();
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                final SearchService searchService = _broker.requireSpecialist(ServicesBroker.TYPE).getService(SearchService.class);
                // Remembered so the same tasks can be selected again after rows are removed and
                // added.
                final List<Task> selected = getSelectedTasks();

                // minTaskId ends as the highest id among kept rows, or 0 if none are kept, and
                // only tasks above it are new. lastTaskId starts at Long.MAX_VALUE, so the first
                // round searches below MAX_VALUE - 1.
                long lastTaskId = Long.MAX_VALUE;
                long minTaskId = 0;
                final List<Task> toRemove = new ArrayList<Task>();
                // Rejected rows are collected first and removed afterwards, because removing from
                // _tasks while iterating over it would throw ConcurrentModificationException.
                for (final Task task : _tableModel._tasks) {
                    if (_taskFilter != null && !_taskFilter.accept(task)) {
                        toRemove.add(task);
                    } else {
                        minTaskId = Math.max(minTaskId, task.getId());
                    }
                }
                // Keeps the target count equal to the rows that remain, so a later refresh without
                // a reset reloads that many.
                _resultCount = _resultCount - toRemove.size();
                for (final Task task : toRemove) {
                    removeTask(task);
                }

                // insert new tasks without a gap
                // One task is requested per round, newest first; rounds continue until an id
                // already shown is reached or the search returns nothing.
                clonedQuery.resultCount(1);
                final long projectId = _broker.requireSpecialist(ProjectAgent.TYPE).getId();
                // Example: kept ids reach 40 and tasks 42 and 41 are new. The rounds bounded by
                // MAX_VALUE - 1, 41 and 40 return 42, 41 and 40. The first two are added, and 40
                // is not above 40, so the loop ends. When nothing is kept, minTaskId is 0 and
                // every task the query matches is fetched one at a time.
                while (lastTaskId > minTaskId) {
                    clonedQuery.maxTaskId(lastTaskId - 1);
                    final Iterator<de.galbevo.firstspirit.access.Task> taskIterator = searchService.searchTasks(projectId, clonedQuery).iterator();
                    if (!taskIterator.hasNext()) {
                        break;
                    }
                    while (taskIterator.hasNext()) {
                        de.galbevo.firstspirit.access.Task task = taskIterator.next();
                        lastTaskId = task.getId();
                        // A task the filter rejects still moves lastTaskId down, so the next round
                        // searches below it.
                        if (_taskFilter == null || _taskFilter.accept(task)) {
                            if (lastTaskId <= minTaskId) {
                                break;
                            }
                            addTask(task);
                            _resultCount += 1;
                        }
                    }
                }
                // Reselects the remembered tasks that are still in the model.
                setSelectedTasks(selected);
            }
        });
    }

    private void load(final TaskQuery query, final boolean clear, final int resultCount) {
        // The cache is cleared and the query stored straight away; the search itself runs on a
        // clone inside the queued Runnable.
        _verifiedTasks.clear();
        _query = query;
            final TaskQuery clonedQuery = _query.clone();
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final SearchService searchService = _broker.requireSpecialist(ServicesBroker.TYPE).getService(SearchService.class);
                    final List<Task> selected = new ArrayList<Task>();

                    // A clearing load remembers the selection so it can be restored on the
                    // reloaded rows. A paging load keeps the rows and continues below the lowest
                    // id shown.
                    if (clear) {
                        selected.addAll(getSelectedTasks());
                        clearTasks();
                    }
                    long lastTaskId = Long.MAX_VALUE;
                    if (!clear) {
                        for (final Task task : _tableModel._tasks) {
                            lastTaskId = Math.min(lastTaskId,task.getId());
                        }
                    }
                    int currentTaskCount = 0;
                    // Each round asks for one more task than is still needed, below the last id
                    // seen. With resultCount 25 and no filter, the first round asks for 26, adds
                    // 25 and stops on the 26th; 25 consumed differs from 26 requested, so the
                    // outer loop ends. If the filter rejects 6 of the 26, all 26 are consumed and
                    // 20 added, so a second round asks for 6 below the last id.
                    while (currentTaskCount < resultCount) {
                        int count =resultCount - currentTaskCount + 1;
                        clonedQuery.maxTaskId(lastTaskId - 1);
                        clonedQuery.resultCount(count);
                        final long projectId = _broker.requireSpecialist(ProjectAgent.TYPE).getId();
                        final Iterator<de.galbevo.firstspirit.access.Task> taskIterator = searchService.searchTasks(projectId, clonedQuery).iterator();
                        // An empty result means no older tasks remain.
                        if (!taskIterator.hasNext()) {
                            break;
                        }
                        int i = 0;
                        while (taskIterator.hasNext()) {
                            de.galbevo.firstspirit.access.Task task = taskIterator.next();
                            lastTaskId = task.getId();
                            if (_taskFilter == null || _taskFilter.accept(task)) {
                                if (currentTaskCount >= resultCount) {
                                    break;
                                }
                                addTask(task);
                                currentTaskCount += 1;
                            }
                            if (currentTaskCount == resultCount + 1) {
                                break;
                            }
                            i++;
                        }
                        // Consuming fewer than were requested means the search ran out or the
                        // target was reached, so no further round is needed.
                        if (i != count) {
                            break;
                        }
                    }
                    // The button stays enabled only if this run added tasks, so a paging load that
                    // finds nothing older disables it.
                    _moreButton.setEnabled(currentTaskCount > 0);
                    // For a paging load selected is empty, so this call leaves no row selected.
                    setSelectedTasks(selected);
                }
            });

    }
}
