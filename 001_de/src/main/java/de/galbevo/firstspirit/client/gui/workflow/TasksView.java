/*
 * Builds a Swing panel with two task tabs (unfinished tasks the current user can move on, and
 * unfinished tasks the user created), a row of show, refresh and close buttons, and an actions
 * panel holding one button per workflow transition. getComponent builds the panel lazily and must
 * run before update, refresh or the button methods, because they use the tabs and panels it
 * creates. Selection changes in either table, tab switches and setSelctedTasks all lead to
 * updateButtons. updateButtons rebuilds the transition buttons for the state the selected tasks
 * share and then enables them. Clicks run a transition, show an element or close tasks, and then
 * refresh the lists; a per-task state cache is cleared on each update so the filter reads fresh
 * states.
 */
package de.galbevo.firstspirit.client.gui.workflow;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.ContentWorkflowable;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TaskAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.agency.WorkflowClientAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.TasksDisplayComponent;
import de.galbevo.firstspirit.client.TasksListener;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsHelpButton;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A gui component for viewing and editing tasks.
 */
public class TasksView implements ActionListener, ChangeListener, TasksListener {

    /**
     * A class object passed to Logging as the log category, not a logger instance.
     */
    private static final Class<?> LOGGER = TasksView.class;

	private final SpecialistsBroker          _broker;
	private final TaskQuery                  _query;
    /**
     * Maps each transition button currently in the actions panel to the transition it performs;
     * updateActionButtons rebuilds it, and actionPerformed looks a click up here to tell
     * transition clicks from show and refresh.
     */
    private final Map<JButton, Transition>   _actionButtons;
    private final UIAgent                    _uiAgent;

    /**
     * Task id to workflow model state, filled lazily by getCurrentState for the open-tasks filter;
     * it stays null until the first filter call and is cleared whenever the lists reload or a task
     * changes.
     */
    private Map<Long,State> _stateCache;

    /**
     * Open-tasks tab, filtered to unfinished tasks on which the user may perform at least one
     * transition.
     */
    private TasksDisplayComponent _taskTab1;
    /**
     * Started-tasks tab, filtered to unfinished tasks whose creator is the current user.
     */
    private TasksDisplayComponent _taskTab2;
    private JPanel                _component;
    private JTabbedPane           _tabs;

    private JButton                   _btnShow;
    private JPanel                    _actionPanel;
    private JButton                   _btnRefresh;
    private LocalizationAgent         _localizationAgent;

    private JButton                   _btnClose;

	/**
	 * Creates a new tasks view.
	 */
	public TasksView(SpecialistsBroker broker, TaskQuery taskQuery) {
		_broker  = broker;
        // Both agents are fetched here because toString and all labels need localization, and
        // toString can be called before getComponent builds anything.
        _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
        _uiAgent = broker.requireSpecialist(UIAgent.TYPE);
		_query   = taskQuery;

        _actionButtons = new HashMap<JButton, Transition>();
	}

	/**
	 * The panel is built on the first call only, but update reloads both task lists on every call,
	 * so repeated calls return the same panel with fresh data.
	 */
	public JComponent getComponent() {
		if(_component == null) {
            _component = new BgrdPanel(new BorderLayout(0, 20));
			_component.setBorder(new EmptyBorder(10, 10, 10, 10));
            _component.setBackground(GUIResources.getColor("tree-background"));

			_tabs = new JTabbedPane();
			_component.add(BorderLayout.CENTER, _tabs);
            _tabs.setBackground(GUIResources.getColor("tree-background"));

			// The user is read once and captured by both filters, so every later filtering
			// compares against this user.
			User user = _broker.requireSpecialist(UserAgent.TYPE).getUser();

			// unfinished tasks
            _taskTab1 = new TasksDisplayComponent(_broker);

            _tabs.add(_localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.OpenTasks"), _taskTab1.getComponent());

			_taskTab1.addTasksListener(this);
			// Keeps an unfinished task only when its current state has an outgoing transition the
			// user may perform on the task's store element. Tasks with no store element, or whose
			// lookup throws IllegalStateException or AccessSecurityException, are kept so they
			// stay visible. Tasks with no resolvable state, or whose state fails to load, are
			// dropped.
			_taskTab1.setTaskFilter(new Filter<Task>() {
				@Override
				public boolean accept(Task task) {
					try {
						if (task.isFinished()) {
							return false;
						}

						// Goes through the cache, so the state is loaded from the task only once
						// per list reload.
						final State state = getCurrentState(task);
						if(null != state) {
							try {
								// filter tasks where user can perform transitions for
								final StoreElement elem = TaskUtil.getStoreElement(task.getWorkflowable());
								if (elem != null) {
									final List<? extends Transition> transitions = state.getTargetTransitions();
									for (final Transition transition : transitions) {
										if (_broker.requireSpecialist(TaskAgent.TYPE).isTransitionAllowed(task, elem, transition, user)) {
											return true;
										}
									}
								} else {
									return true;
								}
							} catch (IllegalStateException e) {
								Logging.logWarning("Task workflowable not found - " + e, LOGGER);
								return true;
							} catch (AccessSecurityException e) {
								Logging.logDebug(e.getMessage(), LOGGER);
								return true;
							}
						}
					} catch (IllegalStateException e) {
						Logging.logError("Error loading task - " + e, e, LOGGER);
                    }
					return false;
				}
			});
            _taskTab2 = new TasksDisplayComponent(_broker);
            String tabLabel = _localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.StartedTasks");
            _tabs.add(tabLabel, _taskTab2.getComponent());
			_taskTab2.addTasksListener(this);
			_taskTab2.setTaskFilter(new Filter<Task>() {
				@Override
				public boolean accept(Task task) {
					try {
						// A task whose creator fails to load is logged and dropped.
						return !task.isFinished() && task.getCreator().equals(user);
					} catch (IllegalStateException e) {
						Logging.logWarning(e.getMessage(), LOGGER);
					}
					return false;
				}
			});

			// One row of three equal cells for show, refresh and close.
			final JPanel buttons = new JPanel(new GridLayout(1, 3, 2, 2));
            buttons.setOpaque(false);

            _btnShow = new FsButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ShowNodeMsg"));
            _btnShow.setOpaque(false);
            buttons.add(_btnShow);
			_btnShow.addActionListener(this);

            _btnRefresh = new FsButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UpdateListMsg"));
            _btnRefresh.setOpaque(false);
            buttons.add(_btnRefresh);
			_btnRefresh.addActionListener(this);

            _btnClose = new FsButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CloseTask"));
            _btnClose.setOpaque(false);
            // Starts disabled; the selection listener below enables it only when tasks are
            // selected and the user is a project admin.
            _btnClose.setEnabled(false);
            buttons.add(_btnClose);
            _btnClose.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Acts on whatever is selected in the visible tab at click time.
                    closeTasks(getSelectedTasks());
                }
            });

			_component.add(BorderLayout.NORTH, buttons);

            // One listener serves both tables, so a selection change in either re-checks the close
            // button.
            ListSelectionListener closeBtnUpdater = new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    updateCloseTaskButton(_btnClose, true);
                }
            };
            _taskTab1.getTable().getSelectionModel().addListSelectionListener(closeBtnUpdater);
            _taskTab2.getTable().getSelectionModel().addListSelectionListener(closeBtnUpdater);

			// Switching tabs changes which table getSelectedTasks reads, so stateChanged rebuilds
			// the action buttons for the new tab.
			_tabs.addChangeListener(this);

            JPanel southPanel = new JPanel();
            southPanel.setOpaque(false);
            southPanel.setLayout(new BorderLayout());
            _actionPanel = new JPanel();
            _actionPanel.setOpaque(false);
            // Filled by updateActionButtons with transition buttons, or with a repair or close
            // button for a single faulty task.
            _actionPanel.setBorder(new TitledBorder(_localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.ActionsLbl")));
            southPanel.add(_actionPanel, BorderLayout.CENTER);

            JPanel helpPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            helpPanel.setOpaque(false);
            JButton helpButton = new FsHelpButton(_broker, "task");
            helpPanel.add(helpButton);

            southPanel.add(helpPanel, BorderLayout.SOUTH);
			_component.add(BorderLayout.SOUTH, southPanel);
		}

		// Runs on every call, not only the first, so each call reloads both lists.
		update();
		return _component;
	}

    private List<Task> getSelectedTasks() {
        // The selected tab component is cast to the task display type; with no tab selected an
        // empty list is returned, and callers treat that as no selection.
        final TasksDisplayComponent tab = (TasksDisplayComponent) _tabs.getSelectedComponent();
        if(null != tab) {
            return tab.getSelectedTasks();
        }
        return Collections.emptyList();
    }

	/**
	 * Updates the task lists.
	 */
	public void update() {
		// Clearing the cache first makes the open-tasks filter read fresh states during the
		// reload.
		if (_stateCache != null) {
			_stateCache.clear();
		}
		_taskTab1.update(_query);
		_taskTab2.update(_query);
	}

	/**
	 * Refreshes the task lists.
	 */
	public void refresh(boolean resetResultCount) {
		// With resetResultCount true, both lists are fully updated and then refreshed with reset;
		// with false only the refresh runs, as after a transition or a close.
		if (_stateCache != null) {
			_stateCache.clear();
		}
		if (resetResultCount) {
			update();
		}
		_taskTab1.refresh(_query, resetResultCount);
		_taskTab2.refresh(_query, resetResultCount);
	}

	/**
	 * Called to enable/disable appropriate buttons.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
        updateButtons();
	}

	/**
	 * Handles the button events.
	 *
	 * @param ae the triggered action event
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		// The selection is read before any action so the transition applies to the tasks
		// highlighted at click time.
		final List<Task> selectedTasks = getSelectedTasks();
		// toggle transition for all selected tasks
		if(!selectedTasks.isEmpty()) {
			// Only the first selected task is shown, and an element that is not an IDProvider is
			// skipped silently.
			if(ae.getSource() == _btnShow) {
				try {
					final StoreElement elem = TaskUtil.getStoreElement(selectedTasks.get(0));
					if (elem instanceof IDProvider) {
						ClientUtil.show((IDProvider) elem).openInBackground(false).execute();
					}
				} catch (AccessSecurityException e) {
					Logging.logDebug(e.getMessage(), LOGGER);
				}
			} else { // transition button
				// Besides show and refresh, only the transition buttons in the map are registered
				// with this listener, so a map hit marks a transition click; the refresh button
				// falls through here and does nothing.
				if (_actionButtons.containsKey(ae.getSource())) {
					final Transition transition = _actionButtons.get(ae.getSource());
					_broker.requireSpecialist(WorkflowClientAgent.TYPE).doTransition(selectedTasks, transition);
                    if(_stateCache != null) {
                        _stateCache.clear();
                    }
				}
			}
		}

		// Every click ends in a refresh, even with nothing selected, but only the refresh button
		// resets the result count.
		refresh(ae.getSource() == _btnRefresh);

		_component.requestFocus();
	}

    /**
     * Asks a yes/no question and returns unless yes is chosen; if no request operation is
     * available, the tasks are closed without asking. Each task is then closed through the task
     * agent, the cache is cleared and the lists are refreshed without resetting the result count.
     */
    private void closeTasks(List<Task> tasks) {
        final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
        final RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
        if (requestOperation != null) {
            requestOperation.setKind(RequestOperation.Kind.QUESTION);
            requestOperation.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CloseTasks"));
            final RequestOperation.Answer yes = requestOperation.addYes();
            requestOperation.addNo();
            final RequestOperation.Answer answer = requestOperation.perform(_localizationAgent.getMessage("fs-resource.fs.client.gui.workflow.CloseTasksYesNo"));
            // Comparing against the yes answer means that any other way of leaving the dialog
            // counts as no.
            if (!yes.equals(answer)) {
                return;
            }
        }

        for (Task task : tasks) {
            _broker.requireSpecialist(TaskAgent.TYPE).close(task);
        }
        if(_stateCache != null) {
            _stateCache.clear();
        }
        refresh(false);
    }

    /**
	 * Returns the component name for use in a tabbed pane.
	 */
	@Override
	public String toString() {
		return _localizationAgent.getMessage("de.galbevo.firstspirit.client_TaskListMsg2");
	}

    @Override
    public void selectedTasksChanged(List<Task> tasks) {
        updateButtons();
    }

    /**
     * Applies the same selection to both tabs, then rebuilds the buttons from the visible tab's
     * selection.
     */
    public void setSelctedTasks(List<Task> tasks) {
        _taskTab1.setSelectedTasks(tasks);
        _taskTab2.setSelectedTasks(tasks);
        updateButtons();
    }

	/** {@inheritDoc} */
	@Override
	public void showTask(final Task task) {
		// Ignores the given task and clicks the show button, which shows the first selected task
		// in the visible tab, so it relies on that task being selected already.
		_btnShow.doClick();
	}

    /**
     * Show is enabled only for exactly one selected task that verifies without errors. Transition
     * buttons are enabled from the allowed set only when something is selected; with an empty
     * selection there is no common state, so updateActionButtons has already removed them.
     */
    private void enableButtons() {
        final List<Task> selectedTasks = getSelectedTasks();
        if(selectedTasks.size() == 1) {
            final Task selectedTask = selectedTasks.get(0);
            List<Task.VerifyError> verifyErrors = selectedTask.verify();
            _btnShow.setEnabled(verifyErrors.isEmpty());
        } else {
            _btnShow.setEnabled(false);
        }
        if (!selectedTasks.isEmpty()) {
            final Set<Transition> allowedTransitions = getAllowedTransitions();
            for (final Map.Entry<JButton, Transition> entry : _actionButtons.entrySet()) {
                final JButton button = entry.getKey();
                final Transition transition = entry.getValue();
                button.setEnabled(allowedTransitions.contains(transition));
            }
        }
        // Recomputed last so it reflects the current selection and admin rights.
        updateCloseTaskButton(_btnClose, true);
    }

    /**
     * With checkTaskSize false the button depends on admin rights alone, which suits the per-task
     * close button built for one known task; with true at least one selected task is also
     * required.
     */
    private void updateCloseTaskButton(JButton button, boolean checkTaskSize) {
        boolean sizeCheckValid = !checkTaskSize || !getSelectedTasks().isEmpty();
        User user = _broker.requireSpecialist(UserAgent.TYPE).getUser();
        button.setEnabled(sizeCheckValid && _broker.requireSpecialist(ProjectAgent.TYPE).isAdmin(user));
    }

    /**
     * Updates the available actions.
     */
    public void updateButtons() {
        // Rebuilding must come before enabling, because enableButtons walks the map that
        // updateActionButtons fills.
        updateActionButtons();
        enableButtons();
    }

    /**
     * Keeps a transition only if every selected task allows it for the current user; the inner
     * loop stops at the first task that refuses or fails. Example: with three tasks where the
     * second refuses T, T is dropped and the third is never checked. With no common state the set
     * is empty.
     */
    private Set<Transition> getAllowedTransitions() {
        final Set<Transition> allowedTransitions = new HashSet<Transition>();
        final State state = getCommonTaskState();
        if(null != state) {
            final List<? extends Transition> transitions = state.getTargetTransitions();
            for (final Transition transition : transitions) {
                boolean allowed = true;
                for (final Task task : getSelectedTasks()) {
                    try {
                        final User user = _broker.requireSpecialist(UserAgent.TYPE).getUser();
                        if (_broker.requireSpecialist(TaskAgent.TYPE).isTransitionAllowed(task, TaskUtil.getStoreElement(task.getWorkflowable()), transition, user)) {
                            // continue skips the break so the next task is checked; reaching the
                            // break means this task refused or failed.
                            continue;
                        }
                        allowed = false;
                    } catch (IllegalStateException e) {
                        Logging.logWarning("Task workflowable not found - " + e, LOGGER);
                        allowed = false;
                    } catch (AccessSecurityException e) {
                        Logging.logDebug(e.getMessage(), LOGGER);
                        allowed = false;
                    }
                    break;
                }
                if (allowed) {
                    allowedTransitions.add(transition);
                }
            }
        }
        return allowedTransitions;
    }

    /**
     * Returns the state shared by all selected tasks, or null for an empty selection or differing
     * states: A, A gives A, while A, B, A gives null at the second task. On a load failure it logs
     * and returns the state found so far.
     */
    private State getCommonTaskState() {
        State state = null;
        try {
            for(final Task task : getSelectedTasks()) {
                final State s = task.getTaskState().getModelState();
                if (state != null && !state.equals(s)) {
                    state = null; // different states => no common state
                    break;
                } else {
                    state = s;
                }
            }
        } catch (IllegalStateException e) {
            Logging.logError("Error loading task - " + e, e, LOGGER);
        }
        return state;
    }

	/**
	 * Rebuilds the action panel from scratch: old transition buttons are detached from this
	 * listener and forgotten, then new ones are added for the common state. Repair and close
	 * buttons have their own listeners and are not in the map, so removeAll alone discards them.
	 */
	private void updateActionButtons() {
		for (final JButton button : _actionButtons.keySet()) {
			button.removeActionListener(this);
		}
		_actionButtons.clear();
		_actionPanel.removeAll();

		// disable transitions when states are not equal for any selected task
        final State state = getCommonTaskState();
        if(null != state) {
            final List<Task> selectedTasks = getSelectedTasks();

			// Transition buttons are offered unless exactly one task is selected and it fails
			// verification; in that case a repair or close button is offered instead.
			boolean checkTasks = true;
            if (selectedTasks.size() == 1) {
                final Task selectedTask = selectedTasks.get(0);
                List<Task.VerifyError> verifyErrors = selectedTask.verify();
                final boolean erroneous = !verifyErrors.isEmpty();
                checkTasks = !erroneous;
                if (erroneous) {
                    boolean repairable = false;
                    for (final Task.VerifyError error : verifyErrors) {
                        final Task.ErrorCode errorCode = error.getErrorCode();
                        // The first reference error found decides: the task is repairable only
                        // when its workflowable has no task at present, which repairTask can then
                        // relink.
                        if (errorCode == Task.ErrorCode.STORE_ELEMENT_TASK_NOT_REFERENCED || errorCode == Task.ErrorCode.ENTITY_TASK_NOT_REFERENCED) {
                            repairable = !selectedTask.getWorkflowable().hasTask();
                            break;
                        }
                    }
                    if (repairable) {
                        final JButton repairButton = new JButton(_localizationAgent.getMessage("fs-resource.fs.client.gui.TasksView_RepairTask"));
                        repairButton.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                // After a successful repair the lists are refreshed before the
                                // confirmation dialog appears.
                                if (repairTask(selectedTask)) {
                                    refresh(false);
                                    CMSDialog.showInfoDialog(_localizationAgent.getMessage("fs-resource.fs.client.gui.TasksView_TaskRepaired"));
                                }
                            }
                        });
                        _actionPanel.add(repairButton);
                    } else {
                        final JButton closeTaskButton = new FsButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.CloseTask"));
                        closeTaskButton.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                closeTasks(Collections.singletonList(selectedTask));
                            }
                        });
                        // false because exactly one task is already known, so only admin rights
                        // decide.
                        updateCloseTaskButton(closeTaskButton, false);
                        _actionPanel.add(closeTaskButton);
                    }
                }
            }

			if (checkTasks) {
				// Same all-tasks check as getAllowedTransitions, used here to decide which buttons
				// exist at all; enableButtons later applies it again to enable them.
				final List<? extends Transition> transitions = state.getTargetTransitions();
				for (final Transition transition : transitions) {
					boolean allowed = true;
					for (final Task task : selectedTasks) {
						try {
							final User user = _broker.requireSpecialist(UserAgent.TYPE).getUser();
							if (_broker.requireSpecialist(TaskAgent.TYPE).isTransitionAllowed(task, TaskUtil.getStoreElement(task.getWorkflowable()), transition, user)) {
								continue;
							}
							allowed = false;
						} catch (IllegalStateException e) {
							Logging.logWarning("Task workflowable not found - " + e, LOGGER);
							allowed = false;
						} catch (AccessSecurityException e) {
							Logging.logDebug(e.getMessage(), LOGGER);
							allowed = false;
						}
						break;
					}
					if (allowed) {
						String name = _uiAgent.getDisplayName(transition);
						// Without a display name the label becomes a pointer symbol followed by
						// the target's display name, or the symbol alone when the transition has
						// no target; an unnamed transition to a state shown as Review gets the
						// symbol plus Review.
						if (name == null || name.length() == 0) {
							final WorkflowElement target = transition.getTarget();
							name = '\u25ba' + (target == null ? "" : _uiAgent.getDisplayName(target));
						}
						final JButton button = new FsButton(name);
						button.addActionListener(this);
						button.setOpaque(false);

						String description = _uiAgent.getDescription(transition);
						if (description != null && description.length() > 0) {
							button.setToolTipText(description);
						}

						_actionButtons.put(button, transition);
						_actionPanel.add(button);
					}
				}
				// When no transition is allowed, or the state has none, a disabled no-access
				// button shows why the panel is otherwise empty.
				if (_actionButtons.isEmpty()) {
					final FsButton button = new FsButton(_uiAgent.getNoAccessLabel());
					button.setEnabled(false);
					_actionPanel.add(button);
				}
			}
		}
		// Needed after removeAll and add so the new buttons are laid out and drawn.
		_component.validate();
		_component.repaint();
	}

    /**
     * Walks the verify errors and relinks the task for the first reference error it can act on:
     * the store element case links the task to the element, the entity case to the workflowable.
     * Returns true after a successful relink. It returns false if the element was deleted, the
     * task lock fails, the workflowable is missing or no error could be handled.
     */
    private boolean repairTask(Task task) {
        for (Task.VerifyError verifyError : task.verify()) {
            final Task.ErrorCode errorCode = verifyError.getErrorCode();
            if (errorCode == Task.ErrorCode.STORE_ELEMENT_TASK_NOT_REFERENCED) {
                final IDProvider storeElement = TaskUtil.getStoreElement(task.getWorkflowable());
                // An element that already has a task is left alone, and the loop moves on to the
                // next error.
                if(storeElement != null && storeElement.getTask() == null) {
                    final boolean wasLocked = storeElement.isLocked();
                    try {
                        // Locks only if the element was not locked before, and the finally unlocks
                        // only in that case, so a lock held earlier survives the repair.
                        if (!wasLocked) {
                            storeElement.setLock(true, false);
                        }
                        // The same comment, including the workflow uid, is used for setTask and
                        // for save.
                        final String comment = "task repair$workflow=" + task.getWorkflow().getUid();
                        TaskUtil.setTask(storeElement, task, comment);
                        // color store element according to the flow state
                        final State modelState = task.getTaskState().getModelState();
                        // Color and write lock are taken from the task's current model state, so
                        // the element matches its workflow state.
                        storeElement.setColor(modelState.getColor());
                        storeElement.setWriteLock(modelState.getStoreElementLock());
                        storeElement.save(comment);
                        return true;
                    } catch (LockException e) {
                        final String name = _uiAgent.getDisplayName(storeElement);
                        final String nodeMsg = name + " (ID=" + storeElement.getId() + ')';
                        final String msg = _localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg",
                                nodeMsg, e.getUserLoginName());
                        // Reports which element is locked and by which login; no value is returned
                        // here, so the loop goes on to the next verify error.
                        CMSDialog.showInfoDialog(getComponent(), _localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockErrorMsg")+ '\n'+ msg);
                    } catch (ElementDeletedException e) {
                        CMSDialog.showInfoDialog(getComponent(), _localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeWasDeleted"));
                        return false;
                    } finally {
                        // Unlock failures are swallowed so they cannot replace the result or an
                        // exception from the try block.
                        if (!wasLocked && storeElement.isLocked()) {
                            try {
                                storeElement.setLock(false, false);
                            } catch (Exception e) {
                                // unlocking is best effort
                            }
                        }
                    }
                }
            } else if (errorCode == Task.ErrorCode.ENTITY_TASK_NOT_REFERENCED) {
                try {
                    // The task is locked before any change and saved only if it was modified; the
                    // inner finally unlocks it even when the save throws.
                    task.lock();
                    try {
                        final Workflowable workflowable = task.getWorkflowable();
                        if (workflowable == null) {
                            return false;
                        }
                        final String comment = "task repair$workflow=" + task.getWorkflow().getUid();
                        if (workflowable instanceof ContentWorkflowable) {
                            ((ContentWorkflowable) workflowable).getEntity().getSession().refresh();
                        }
                        // The color is set before the task link, and both use the same comment.
                        TaskUtil.setColor(workflowable, task.getTaskState().getModelState().getColor(), comment);
                        TaskUtil.setTask(workflowable, task, comment);
                        return true;
                    } finally {
                        try {
                            if (task.isChanged()) {
                                task.save();
                            }
                        } finally {
                            task.unlock();
                        }
                    }
                } catch (LockException e) {
                    // A task lock failure is reported with the exception's localized message and
                    // ends the repair.
                    CMSDialog.showInfoDialog(_localizationAgent.getLocalizedMessage(e));
                    return false;
                }
            }
        }
        return false;
    }

    /**
	 * Returns the current state of the given task, uses a cache.
	 */
	private State getCurrentState(Task task) {
		// Creates the cache on first use and stores states by task id; a null state is stored but
		// reads back like a miss, so it is loaded again on every call.
		if (_stateCache == null) {
			_stateCache = new HashMap<Long, State>();
		}
		State result = _stateCache.get(task.getId());
		if (result == null) {
			result = task.getTaskState().getModelState();
			_stateCache.put(task.getId(), result);
		}
		return result;
	}
}
