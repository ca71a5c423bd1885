/*
 * Provides the admin panel for workflow tasks: a toolbar of edit, close, search and show-all
 * buttons above a task table filtered by the current TaskQuery. The Swing component is built
 * lazily on the first getComponent call, and only server or project admins get the toolbar and
 * table; other users get an empty panel. Selection changes from the table are stored in
 * _selectedTasks and re-evaluate the button states, while query changes and closed tasks refresh
 * the table through refreshTasks. The query is created lazily by getTaskQuery and, once cleared to
 * null, is replaced by a new one on the next read.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.TaskAgent;
import de.galbevo.firstspirit.agency.TasksViewSettingsAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.TaskWindow;
import de.galbevo.firstspirit.client.TasksDisplayComponent;
import de.galbevo.firstspirit.client.TasksListener;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.ControllableView;
import de.galbevo.firstspirit.ui.views.swing.ViewListener;
import de.galbevo.firstspirit.ui.views.swing.ViewListenerMediator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Admin section view to administrate workflows.
 */
public class WorkflowsAdministrationView implements ControllableView {

    /**
     * Source of every agent this view uses; only the localization agent is looked up once in the
     * constructor, all others are requested again on each use.
     */
    private final ViewContext _viewContext;
    private final LocalizationAgent _localizationAgent;
    private final ViewListenerMediator _viewListenerMediator;

    /**
     * Latest selection reported by the task table, null until the first selection event; read by
     * the button enablement check and by the edit and close actions.
     */
    private List<Task> _selectedTasks;
    /**
     * Current filter for the task table; null is allowed and means getTaskQuery creates a fresh
     * query on its next call.
     */
    private TaskQuery _taskQuery;

    /**
     * Built once by getComponent; _tasksPanel and _taskToolbar stay null for non-admin users,
     * which is why refreshTasks and updateViewStates check them before use.
     */
    private JComponent _component;
    private TasksDisplayComponent _tasksPanel;
    private ButtonBarImpl _taskToolbar;


    public WorkflowsAdministrationView(final ViewContext viewContext) {
        _viewContext =  viewContext;
        _localizationAgent = viewContext.requireSpecialist(LocalizationAgent.TYPE);
        _viewListenerMediator = new ViewListenerMediator();
    }

    @Override
    public View.Identifier getIdentifier() {
        return _viewContext.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.ADMIN_WORKFLOWS);
    }

    @Override
    public <T> T getAspect(AspectType<T> aspectType) {
        return null;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return getIdentifier().toString();
    }

    @Override
    public void addViewListener(ViewListener listener) {
        _viewListenerMediator.add(listener);
    }

    @Override
    public JComponent getComponent() {
        // The first call also fills the table and sets the button states; later calls return the
        // same instance without refreshing.
        if (_component == null) {
            _component = createComponent();
            refreshTasks();
            updateViewStates();
        }
        return _component;
    }

    /**
     * Reloads the table with the current query and then updates the buttons; before the component
     * exists, or for a non-admin panel, both steps do nothing because they skip null parts.
     */
    public void refresh() {
        refreshTasks();
        updateViewStates();
    }

    private void updateViewStates() {
        if (_taskToolbar != null) {
            _taskToolbar.update();
        }
        if (_tasksPanel != null) {
            _tasksPanel.setEnabled(true);
        }
    }

    private JComponent createComponent() {
        JComponent component;
        final User user = _viewContext.requireSpecialist(UserAgent.TYPE).getUser();
        ProjectAgent projectAgent = _viewContext.requireSpecialist(ProjectAgent.TYPE);
        // Users who are neither server admins nor admins of this project get an empty panel,
        // leaving the toolbar and task panel null.
        if (!user.isAdmin() && !projectAgent.isAdmin(user)) {
            component = new JPanel();
        } else {
            ViewPanel panel = GridBag.panel(_viewContext);
            _taskToolbar = ButtonBarImpl.create(Store.Type.TEMPLATESTORE);
            appendToolbar(_taskToolbar);
            // The toolbar takes the rest of its row without stretching, anchored to the line end,
            // while the task panel added below gets the expanding cell.
            panel.add(_taskToolbar.getComponent(), GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());

            _tasksPanel = new TasksDisplayComponent(_viewContext);
            _tasksPanel.addTasksListener(new TasksListener() {
                @Override
                public void selectedTasksChanged(List<Task> tasks) {
                    onSelectedTasksChanged(tasks);
                }

                @Override
                public void showTask(Task task) {
                    onShowTask(task);
                }
            });
            panel.add(_tasksPanel.getComponent(), GridBag.forExpansionCell().getConstraints());
            GuiUtil.setStoreType(Store.Type.TEMPLATESTORE, _tasksPanel.getTable());

            final TasksViewSettingsAgent taskSettings = _viewContext.requireSpecialist(TasksViewSettingsAgent.TYPE);
            // A stored divider location of -1 means none has been saved, so the split pane keeps
            // its default; every later divider move is written back to the settings agent, so the
            // next view opens with the same split.
            int parentDividerLocation = taskSettings.getDividerLocation();
            JSplitPane splitPane = _tasksPanel.getSplitPane();
            if (parentDividerLocation != -1) {
                splitPane.setDividerLocation(parentDividerLocation);
            }
            splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    taskSettings.setDividerLocation((Integer) evt.getNewValue());
                }
            });

            WheelingScrollPane scrollpane = new WheelingScrollPane(panel);
            scrollpane.setBorder(BorderFactory.createEmptyBorder()); //remove the evil white line
            // Both the scroll pane and its viewport are made non-opaque so the panel's background
            // shows through.
            scrollpane.setOpaque(false);
            scrollpane.getViewport().setOpaque(false);
            component = scrollpane;
        }
        return component;
    }

    /**
     * Adds, in this order, edit and close buttons, a separator, then search and show-all buttons.
     * Edit and close are enabled only while hasUnfinishedTasksSelectedOnly holds; search and
     * show-all are always enabled.
     */
    private void appendToolbar(final ButtonBarImpl _taskToolbar) {
        _taskToolbar.addButton(new ButtonBar.Button.UpdatableModel() {
            @Override
            public void setTool(ButtonBar.Button button) {
                button.setIcon(IconLibrary.workflowEditIcon);
                button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.EditTasks"));
                button.setGuiTestIdentifier("WorkflowsAdministration.editTasks");
            }

            @Override
            public void update(ButtonBar.Button tool) {
                tool.setEnabled(hasUnfinishedTasksSelectedOnly());
            }

            @Override
            public void onActivation(ExecutionContext executionContext) {
                // The task window is created with the current query; refreshing the table, showing
                // the window and handing it the selection are deferred to the event queue, so they
                // run after this activation handler has returned.
                final TaskWindow taskWindow = new TaskWindow(_viewContext, getTaskQuery());
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        refreshTasks();
                        taskWindow.setVisible(true);
                        taskWindow.setSelectedTasks(_selectedTasks);
                    }
                });
            }

        });
        _taskToolbar.addButton(new ButtonBar.Button.UpdatableModel() {
            @Override
            public void setTool(ButtonBar.Button button) {
                button.setIcon(IconLibrary.workflowCloseIcon);
                button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CloseTasks"));
                button.setGuiTestIdentifier("WorkflowsAdministration.closeTasks");
            }

            @Override
            public void update(ButtonBar.Button button) {
                button.setEnabled(hasUnfinishedTasksSelectedOnly());
            }

            @Override
            public void onActivation(ExecutionContext executionContext) {
                // The selection list is captured at activation, so the loop below closes the tasks
                // selected when the button was pressed.
                final List<Task> tasks = _selectedTasks;
                final RequestOperation requestOperation = _viewContext.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
                // Without a request operation nothing happens. Tasks are closed only after an
                // explicit yes answer, each one through TaskAgent.close, and the table refresh is
                // then queued on the event thread.
                if (requestOperation != null) {
                    requestOperation.setKind(RequestOperation.Kind.QUESTION);
                    requestOperation.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CloseTasks"));
                    final RequestOperation.Answer yes = requestOperation.addYes();
                    requestOperation.addNo();
                    final RequestOperation.Answer answer = requestOperation.perform(_localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.CloseTasksYesNo"));
                    if (yes.equals(answer)) {
                        for (Task task : tasks) {
                            _viewContext.requireSpecialist(TaskAgent.TYPE).close(task);
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                refreshTasks();
                            }
                        });
                    }

                }
            }

        });
        _taskToolbar.addSeparator();
        _taskToolbar.addButton(new ButtonBar.Button.UpdatableModel() {
            @Override
            public void setTool(ButtonBar.Button button) {
                button.setIcon(IconLibrary.workflowSearchIcon);
                button.setToolTipText(_localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.SearchTasks"));
                button.setGuiTestIdentifier("WorkflowsAdministration.searchTasks");
            }

            @Override
            public void update(ButtonBar.Button button) {
                button.setEnabled(true);
            }

            @Override
            public void onActivation(ExecutionContext executionContext) {
                // A null query from the dialog leaves the current filter unchanged; any other
                // query replaces it and refreshes the table at once.
                final TaskQueryDialog dialog = new TaskQueryDialog(_viewContext, getTaskQuery());
                final TaskQuery query = dialog.getTaskQuery();
                if (query != null) {
                    setTaskQuery(query);
                }
            }

        });

        _taskToolbar.addButton(new ButtonBar.Button.UpdatableModel() {
            @Override
            public void setTool(ButtonBar.Button button) {
                button.setIcon(IconLibrary.workflowStopSearchIcon);
                button.setToolTipText(_localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.ShowAllTasks"));
                button.setGuiTestIdentifier("WorkflowsAdministration.clearTaskQuery");
            }

            @Override
            public void update(ButtonBar.Button button) {
                button.setEnabled(true);
            }

            @Override
            public void onActivation(ExecutionContext executionContext) {
                // Clearing the query makes getTaskQuery create a new one during the refresh that
                // setTaskQuery triggers.
                setTaskQuery(null);
            }

        });
    }


    /**
     * Returns false for a null or empty selection and stops at the first finished task. Example:
     * three selected tasks where the second is finished give false at the second; three unfinished
     * tasks give true.
     */
    private boolean hasUnfinishedTasksSelectedOnly() {
        boolean onlyUnfinished = _selectedTasks != null && !_selectedTasks.isEmpty();
        if (onlyUnfinished) {
            for (Task task : _selectedTasks) {
                if (task.isFinished()) {
                    onlyUnfinished = false;
                    break;
                }
            }
        }
        return onlyUnfinished;
    }


    private void refreshTasks() {
        if (_tasksPanel != null) {
            // Reads the query through getTaskQuery, so a cleared query is recreated before the
            // table is loaded.
            _tasksPanel.refresh(getTaskQuery(), true);
        }

    }

    private void onShowTask(Task task) {
        // Opens the store element the task points to; tasks without an element, or a missing
        // display operation, are ignored. An OperationSetupException is reported through an error
        // request, which requireNonNull demands must be available.
        final IDProvider storeElement = TaskUtil.getStoreElement(task);
        final OperationAgent operationAgent = _viewContext.requireSpecialist(OperationAgent.TYPE);
        final DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);
        if (storeElement != null && operation != null) {
            try {
                operation.perform(storeElement);
            } catch (final OperationSetupException e) {
                final RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
                request.setKind(RequestOperation.Kind.ERROR);
                request.perform(e.getLocalizedMessage());
            }
        }

    }

    /**
     * Reached only from the table listener, which exists only once the admin component has built
     * the toolbar, so _taskToolbar is non-null here.
     */
    private void onSelectedTasksChanged(List<Task> tasks) {
        _selectedTasks = tasks;
        _taskToolbar.update();
    }

    /**
     * Public so callers see the same lazily created query object that the table and the dialogs
     * use.
     */
    public TaskQuery getTaskQuery() {
        if (_taskQuery == null) {
            _taskQuery = TaskQuery.create();
        }
        return _taskQuery;
    }

    private void setTaskQuery(TaskQuery taskQuery) {
        _taskQuery = taskQuery;
        refreshTasks();
    }

}
