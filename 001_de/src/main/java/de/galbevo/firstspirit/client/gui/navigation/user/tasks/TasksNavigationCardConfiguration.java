/*
 * Shows the user's open workflow tasks as a flat tree in a scroll pane, which is built lazily on
 * the first getComponent call. While that component is on screen with a non-zero size, a scheduled
 * TaskLoader queries the project's open tasks off the event thread and merges them into the tree
 * model on the event dispatch thread. A wrapping specialists broker hands out its own workflow and
 * operation agents, so configuring a transition opens a flyout anchored at the selected task row.
 * The flyout operation holds its calling thread until the flyout window closes, then returns
 * whatever parameters the action panel passed back.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.tasks;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.Tasks;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.WorkflowClientAgent;
import de.galbevo.firstspirit.agency.WorkflowClientAgentImpl;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.gui.workflow.WorkflowActionPanel;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.workflow.TasksOperationAgent;
import de.galbevo.firstspirit.workflow.TransitionConfigurationOperation;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * navigation card configuration containing a list of user-defined tasks.
 *
 */
public class TasksNavigationCardConfiguration extends AbstractNavigationCardConfiguration {

	private final GuiHost _host;
	/**
	 * Stays null until getComponent first runs; the flyout operation also uses it as the popup
	 * owner and as the source of the context width.
	 */
	private JComponent _component;
	/**
	 * A single shared loader, so polling that is cancelled and later rescheduled keeps its
	 * creation-time high-water mark.
	 */
	private TaskLoader _taskLoader;

	private JTree _tree;

	public TasksNavigationCardConfiguration(final GuiHost host) {
		_host = host;
	}

	@Override
	public Icon getIcon(final boolean selected) {
		return selected ? IconLibrary.navigationCardUserDefinedTasksActive : IconLibrary.navigationCardUserDefinedTasks;
	}

	@Override
	public String getText() {
		return _host.getResourceBundle().getString("de.galbevo.firstspirit.client_TaskListMsg");
	}

	/**
	 * Built once; later calls return the same scroll pane. The renderer and the editor are
	 * separate TaskTreeCellRenderer instances sharing one broker, and the tree is editable so the
	 * editor can take over a cell.
	 */
	@Override
	public JComponent getComponent() {
		if (_component == null) {
			final SpecialistsBroker broker = new TasksSpecialistBroker(GuiHostDelegatingSpecialistsBroker.from(_host));
			final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
			final DefaultTreeModel treeModel = new DefaultTreeModel(root);


			_tree = new UpdatableTree(treeModel);
			_tree.setCellRenderer(new TaskTreeCellRenderer(broker, _host));
			_tree.setCellEditor(new TaskTreeCellRenderer(broker, _host));
			_tree.setUI(new FlatTreeUI());
			_tree.setEditable(true);
			// A left double-click opens the store element of the selected top-level task row.
			_tree.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
						final TreePath selectionPath = _tree.getSelectionPath();
						if (selectionPath == null) {
							// no item selected
							return;
						}
						if (selectionPath.getPathCount() > 2) {
							// more than 2 elements in path (root node + task items)
							// so it cannot be a (user) task, we want to ignore it
							return;
						}
						final Object last = selectionPath.getLastPathComponent();
						if (last instanceof TaskTreeNode) {
							final TaskTreeNode node = (TaskTreeNode)last;
							final Task task = node.getUserObject();
							// Only IDProvider results are opened; any other element, or null,
							// fails the instanceof check and is ignored.
							final StoreElement storeElement = TaskUtil.getStoreElement(task);
							if (storeElement instanceof IDProvider) {
								ClientUtil.show((IDProvider)storeElement).configureFrom(e).execute();
							}
						}
					}

				}
			});
			final JScrollPane scrollPane = new JScrollPane(_tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			_component = scrollPane;

			// One handler receives both ancestor and resize events, so polling starts when the
			// card is shown and stops when it is removed or shrunk to zero size.
			final SchedulerHandler schedulerHandler = new SchedulerHandler(broker, _tree);
			_component.addAncestorListener(schedulerHandler);
			_component.addComponentListener(schedulerHandler);


		}
		return _component;
	}


	private TaskLoader getTaskLoader(final SpecialistsBroker broker, final JTree tree) {
		if (_taskLoader == null) {
			_taskLoader = new TaskLoader(broker, tree);
		}
		return _taskLoader;
	}

	private class TaskLoader implements Runnable {
		private final SpecialistsBroker _broker;
		private final JTree _tree;
		private final DefaultTreeModel _model;
		/**
		 * Highest task creation time seen so far; tasks created at or before it count as already
		 * known. Starting at 0 makes the first pass treat every allowed task as new.
		 */
		private long _latestModification = 0;

		public TaskLoader(final SpecialistsBroker broker, final JTree tree) {
			_broker = broker;
			_tree = tree;
			_model = (DefaultTreeModel)tree.getModel();
		}

		@Override
		public void run() {
			// Runs on the scheduler thread, so the search happens there; only the model update is
			// handed to the event dispatch thread, where Swing models are changed.
			final SearchService searchService = _broker.requireSpecialist(ServicesBroker.TYPE).getService(SearchService.class);
			final long projectId = _broker.requireSpecialist(ProjectAgent.TYPE).getId();

			final TaskQuery query = TaskQuery.create();
			query.includeOpen(true);
			query.includeClosed(false);
			final Iterable<Task> tasks = searchService.searchTasks(projectId, query);
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateTreeModel(tasks);
				}
			});

		}

		/**
		 * Merges by first mapping every current child node to its task. Each returned task is then
		 * taken out of the map, either kept or replaced, or it is inserted as new. Nodes still
		 * left in the map are removed at the end. Example: the tree holds A (created 5) and B
		 * (created 7) with mark 7, and the search returns B and C (created 9). B is old and is
		 * kept, C is inserted at index 0, A stays in the map and is removed, and the mark becomes
		 * 9.
		 */
		private void updateTreeModel(final Iterable<Task> tasks) {
			final DefaultMutableTreeNode root = (DefaultMutableTreeNode)_model.getRoot();
			final Map<Task, TaskTreeNode> nodes = new HashMap<Task, TaskTreeNode>();
			for (int i = 0; i < root.getChildCount(); i++) {
				// The cast relies on every child of the root being a TaskTreeNode, which holds
				// because this method is the only one inserting children.
				final TaskTreeNode treeNode = (TaskTreeNode)root.getChildAt(i);
				nodes.put(treeNode.getUserObject(), treeNode);
			}

			boolean anythingAdded = false;
			// New tasks are inserted from the front in search order, so they appear above nodes
			// kept from earlier passes.
			int insertIndex = 0;
			// A local maximum, so the check below compares every task against the previous pass's
			// mark rather than one raised partway through this loop.
			long latestModification = _latestModification;
			for (final Task task : tasks) {
				if (!Tasks.isAllowed(task, _broker)) {
					nodes.remove(task);
					continue;
				}
				final TaskState taskState = task.getTaskState();
				final long modified = taskState.getCreationDate().getTime();
				latestModification = Math.max(latestModification, modified);

				if (modified <= _latestModification) {
					// the task is not new, nothing to do here
					nodes.remove(task);
					continue;
				}

				if (nodes.containsKey(task)) {
					// the task is in the tree, we replace it with a new tree node
					final TaskTreeNode treeNode = nodes.remove(task);
					_model.removeNodeFromParent(treeNode);
				}

				// add a node for the task
				final TaskTreeNode treeNode = new TaskTreeNode(task);
				// insertNodeInto fires treeNodesInserted, which UpdatableTree uses to expand the
				// parent path.
				_model.insertNodeInto(treeNode, root, insertIndex++);
				anythingAdded = true;
			}
			_latestModification = latestModification;

			for (final TaskTreeNode treeNode : nodes.values()) {
				_model.removeNodeFromParent(treeNode);
			}
			if (anythingAdded) {
				_tree.expandRow(0);
			}
		}
	}


	/**
	 * Replaces the default model listener so that each insertion expands the path receiving the
	 * new nodes, which keeps them visible.
	 */
	private static class UpdatableTree extends JTree {

		public UpdatableTree(final DefaultTreeModel treeModel) {
			super(treeModel);
		}

		@Override
		protected TreeModelListener createTreeModelListener() {
			return new UpdatingTreeModelListener();
		}

		private class UpdatingTreeModelListener extends TreeModelHandler {
			@Override
			public void treeNodesInserted(TreeModelEvent e) {
				UpdatableTree.this.expandPath(e.getTreePath());
			}
		}

	}

	/**
	 * _future is non-null exactly while a polling schedule is active, so repeated show or resize
	 * events do not stack schedules.
	 */
	private class SchedulerHandler extends ComponentAdapter implements AncestorListener {
		private ScheduledFuture<?> _future;
		private final SpecialistsBroker _broker;
		private final JTree _tree;

		public SchedulerHandler(final SpecialistsBroker broker, final JTree tree) {
			_broker = broker;
			_tree = tree;
		}

		@Override
		public void componentResized(final ComponentEvent e) {
			final Dimension size = e.getComponent().getSize();
			// A zero width or height means the card is collapsed, so polling stops until it gets
			// space again.
			if (size.height > 0 && size.width > 0) {
				scheduleUpdate();
			} else {
				cancelUpdate();
			}
		}

		@Override
		public void ancestorAdded(AncestorEvent event) {
			scheduleUpdate();
		}

		@Override
		public void ancestorRemoved(AncestorEvent event) {
			cancelUpdate();
		}

		@Override
		public void ancestorMoved(AncestorEvent event) {
			// nothing to do
		}

		private void scheduleUpdate() {
			if (_future == null) {
				// The initial delay of 0 loads at once, then repeats with a fixed delay of 10000
				// using the shared loader.
				_future = GuiUtil.scheduleWithFixedDelay(getTaskLoader(_broker, _tree), 0, 10000);
			}
		}

		private void cancelUpdate() {
			// Cancels with false so a load already running finishes, then clears the field so the
			// next scheduleUpdate creates a fresh schedule.
			final ScheduledFuture<?> future = _future;
			if (future != null) {
				future.cancel(false);
			}
			_future = null;
		}
	}

	/**
	 * Intercepts the workflow client and operation agent types, creating each lazily once and
	 * passing itself in so those agents resolve further specialists through this broker; every
	 * other type goes to the delegate.
	 */
	private class TasksSpecialistBroker extends AbstractSpecialistsBroker {

		private final SpecialistsBroker _delegate;
		private WorkflowClientAgentImpl _workflowAgent;
		private TasksOperationAgent _operationAgent;

		public TasksSpecialistBroker(final SpecialistsBroker delegate) {
			_delegate = delegate;
		}

		@Override
		public <S> S requestSpecialist(final SpecialistType<S> type) {
			if (WorkflowClientAgent.TYPE.equals(type)) {
				if (_workflowAgent == null) {
					_workflowAgent = new WorkflowClientAgentImpl(this, _host);
				}
				return type.cast(_workflowAgent);
			}
			if (OperationAgent.TYPE.equals(type)) {
				if (_operationAgent == null) {
					final OperationAgent delegateOperationAgent = _delegate.requestSpecialist(OperationAgent.TYPE);
					_operationAgent = new TasksOperationAgent(this, delegateOperationAgent, new UnaryFunction<TransitionConfigurationOperation, SpecialistsBroker>() {
						@Override
						public TransitionConfigurationOperation invoke(final SpecialistsBroker broker) {
							// TasksOperationAgent gets transition configuration from this factory,
							// which yields the flyout variant.
							return new FlyoutTransitionConfigurationOperation(broker);
						}
					});
				}
				return type.cast(_operationAgent);
			}
			return _delegate.requestSpecialist(type);
		}
	}

	/**
	 * The caller's thread waits in perform until the flyout window closes, while the flyout itself
	 * is built and shown on the event dispatch thread.
	 */
	private class FlyoutTransitionConfigurationOperation implements TransitionConfigurationOperation {

		private final SpecialistsBroker _broker;
		private final ReentrantLock _lock;
		private final Condition _condition;

		private FlyoutTransitionConfigurationOperation(final SpecialistsBroker broker) {
			_broker = broker;
			// A fair lock whose single condition carries only the window-closed signal.
			_lock = new ReentrantLock(true);
			_condition = _lock.newCondition();

		}

		@Override
		public TransitionParameters perform(final Task task, final Transition transition) {
			final TooltipWindowManager instance = TooltipWindowManager.createInstance(_component, false, false);
			final IDProvider storeElement = TaskUtil.getStoreElement(task);
			final AtomicReference<TransitionParameters> reference = new AtomicReference<TransitionParameters>();
			// The panel reports its parameters here; if the window closes without this callback,
			// the reference stays null and perform returns null.
			final UnaryProcedure<TransitionParameters> callback = new UnaryProcedure<TransitionParameters>() {
				@Override
				public void invoke(final TransitionParameters parameter) {
					reference.set(parameter);
					if (instance.getWindow().isVisible()) {
						instance.setVisible(false);
					}
				}
			};

			instance.enableKeyEvents(true);
			// Closing the window by any route wakes the thread waiting in perform.
			instance.getWindow().addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(final WindowEvent e) {
					signalAnswer();
				}
			});

			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					TreePath path = _tree.getSelectionPath();
					// A path count of 3 is a child row under a task, so the flyout is anchored at
					// the parent task row instead.
					if (path != null && path.getPathCount() == 3) {
						path = path.getParentPath();
					}
					// With no selection, the flyout is anchored to an empty rectangle at the
					// origin.
					final Rectangle pathBounds = path != null ? _tree.getPathBounds(path) : new Rectangle();
					// Grows the area by one pixel above and below and spans the full component
					// width, so it covers the whole row.
					pathBounds.y--;
					pathBounds.width = _component.getWidth();
					pathBounds.height += 2;
					instance.contextArea(pathBounds);
					instance.offset(8);
					final WorkflowActionPanel actionPanel = new WorkflowActionPanel(_broker, _host, task, storeElement, transition, callback);
					instance.component(actionPanel);
					instance.setVisible(true);

				}
			});

			waitForAnswer();

			return reference.get();
		}

		/**
		 * An interrupt is logged and the method returns, so perform then returns whatever the
		 * reference holds, possibly null.
		 */
		private void waitForAnswer() {
			_lock.lock();
			try {
				_condition.await();
			} catch (InterruptedException e) {
				Logging.logError("Interrupted", e, TasksNavigationCardConfiguration.class);
			} finally {
				_lock.unlock();
			}
		}

		private void signalAnswer() {
			_lock.lock();
			try {
				_condition.signalAll();
			} finally {
				_lock.unlock();
			}
		}
	}

}
