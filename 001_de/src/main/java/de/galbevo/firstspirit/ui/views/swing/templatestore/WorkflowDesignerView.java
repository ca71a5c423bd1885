/*
 * Shows a workflow template element in a graphical designer, with a toolbar above it and, if the
 * workflow layout setting asks for it, a properties panel beside it in a split pane.
 * createComponent builds the action handler, the designer and the body container that loadView,
 * storeView, updateViewStates and the layout methods then use. loadView takes the element's
 * workflow model, or a default workflow named after the element, and storeView writes the
 * designer's workflow back. A settings listener rebuilds the body only when the properties display
 * actually switches. An inner host class gives the action handler the designer, graph, component
 * and context menu, and reports edits as modifications.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.WorkflowSettingsAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.EditAction;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.WorkflowDesigner;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.WorkflowDesignerActionHandler;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.WorkflowGraph;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.WorkflowViewNavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.TransitionEdge;
import de.galbevo.firstspirit.workflow.model.ModifiableWorkflow;
import de.galbevo.firstspirit.workflow.model.WorkflowModels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jgraph.graph.GraphCell;

public class WorkflowDesignerView extends AbstractSettingsView<Workflow> {
	public static final String WORKFLOW_DESIGNER_SPLIT_PANE = "WorkflowDesigner.splitPane";

	private WorkflowDesignerActionHandler _actionHandler;
	private WorkflowDesigner _workflowDesigner;
	private JSplitPane _splitPane;
	private boolean _showsProperties;
	private WorkflowSettingsAgent.Listener _settingsListener;
	private JPanel _bodyContainer;
	private double _proportionalDividerLocation;

	public WorkflowDesignerView(final Workflow element, final ViewContext context) {
		super(element, context);

		// The navigation bar aspect is registered in the inherited aspects map under
		// NavigationbarSettingUp.TYPE.
		_aspects.put(NavigationbarSettingUp.TYPE, new WorkflowViewNavigationbarSettingUp(_context));

		// Proportion of the split pane's width given to the designer the first time the properties
		// panel is shown: 0.7 means 70 percent.
		_proportionalDividerLocation = .7d;
	}

	@Override
	public View.Identifier getIdentifier() {
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.WORKFLOW);
	}

	@Override
	public Icon getIcon() {
		return IconLibrary.viewsTabIconWorkflowDesigner;
	}

	@Override
	protected void loadView() {
		// The model is cast to ModifiableWorkflow; when the element has none, a default workflow
		// built from the element's name is used.
		ModifiableWorkflow workflow = (ModifiableWorkflow) _element.getWorkflowModel();
		if (workflow == null) {
			workflow = WorkflowModels.getDefaultWorkflow(_element.getName());
		}
		// The designer's state is saved before the workflow is replaced and restored afterwards;
		// updateLayout then makes the body match the current layout setting.
		_workflowDesigner.storeState();
		_workflowDesigner.setWorkflow(workflow);
		_workflowDesigner.restoreState();
		updateLayout();
	}

	@Override
	protected void storeView() {
		_element.setWorkflowModel(_workflowDesigner.getWorkflow());
	}

	@Override
	protected void updateViewStates() {
		// The designer and the action handler both follow the view's enabled state; the toolbar
		// buttons and menu items are built from the handler's actions.
		_workflowDesigner.setEnabled(isEnabled());
		_actionHandler.setEnabled(isEnabled());
	}

	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		// The handler is created first because the designer's constructor takes it; the host
		// passed in gives the handler access back into this view.
		_actionHandler = new WorkflowDesignerActionHandler(_context, new WorkflowDesignerViewHost());
		_workflowDesigner = new WorkflowDesigner(_actionHandler);

		_bodyContainer = new JPanel(new BorderLayout(0, 0));
		_bodyContainer.add(_workflowDesigner.getComponent());

		final JPanel panel = new JPanel(new BorderLayout(0, 0));
		panel.add(createToolbar(), BorderLayout.NORTH);
		panel.add(_bodyContainer, BorderLayout.CENTER);
		// The Delete key runs the REMOVE action whenever focus is anywhere inside this panel.
		panel.registerKeyboardAction(_actionHandler.get(EditAction.REMOVE), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		_settingsListener = new WorkflowSettingsAgent.Listener.Adapter() {
			@Override
			public void onLayoutChanged() {
				updateLayout();
			}
		};
		WorkflowSettingsAgent workflowSettingsAgent = _context.requireSpecialist(WorkflowSettingsAgent.TYPE);
		workflowSettingsAgent.addListener(_settingsListener);
		return panel;
	}

	private void updateLayout() {
		// Example: _showsProperties starts false; with DIAGRAM_WITH_PROPERTIES set, false XOR true
		// calls showProperties(true); a repeated call with the same setting gives true XOR true,
		// so nothing is rebuilt.
		final boolean hasShownProperties = _showsProperties;
		_showsProperties = _context.requireSpecialist(WorkflowSettingsAgent.TYPE).getLayout() == WorkflowSettingsAgent.Layout.DIAGRAM_WITH_PROPERTIES;
		if (hasShownProperties ^ _showsProperties) {
			showProperties(_showsProperties);
		}
	}

	@RunsInEDT
	private void showProperties(final boolean show) {
		final JComponent workflowDesignerComponent = _workflowDesigner.getComponent();
		// The body is emptied first so the designer component can be re-added under the split pane
		// or directly under the body.
		_bodyContainer.removeAll();

		if (show) {
			_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			_splitPane.setOneTouchExpandable(false);
			// A resize weight of 1 gives all extra width to the designer on the left when the
			// split pane grows.
			_splitPane.setResizeWeight(1);
			_splitPane.addAncestorListener(
					new AncestorListener() {
						@Override
						public void ancestorAdded(final AncestorEvent event) {
							// The proportional divider location is applied on a later event so the
							// split pane has been added to a shown hierarchy and laid out; a
							// proportional location is computed from the pane's current size.
							SwingUtilities.invokeLater(
									new Runnable() {
										@Override
										public void run() {
											_splitPane.setDividerLocation(_proportionalDividerLocation);
										}
									});
						}

						@Override
						public void ancestorRemoved(final AncestorEvent event) {
							final int width = _splitPane.getWidth();
							final int dividerSize = _splitPane.getDividerSize();
							final int dividerLocation = _splitPane.getDividerLocation();
							// Example: width 1000, divider size 10, location 693 gives 693 / 990 =
							// 0.7, which is applied again the next time the panel is shown; the
							// listener then removes itself from this split pane.
							_proportionalDividerLocation = dividerLocation / (double) (width - dividerSize);
							_splitPane.removeAncestorListener(this);
						}

						@Override
						public void ancestorMoved(final AncestorEvent event) {
						}
					});

			_splitPane.setTopComponent(workflowDesignerComponent);
			// In a horizontal split the top component is placed left and the bottom component
			// right.
			_splitPane.setBottomComponent(_actionHandler.createPropertiesView());
			GuiUtil.setGuiTestName(_splitPane, WORKFLOW_DESIGNER_SPLIT_PANE);

			_bodyContainer.add(_splitPane, BorderLayout.CENTER);
		} else {
			// The split pane is emptied and dropped, and the handler drops its properties view, so
			// showing properties again creates both anew.
			if (_splitPane != null) {
				_splitPane.removeAll();
				_splitPane = null;
			}

			_actionHandler.dropPropertiesView();
			_bodyContainer.add(workflowDesignerComponent, BorderLayout.CENTER);
		}

		// validate lays out the body again after its children were swapped.
		_bodyContainer.validate();
	}

	private JComponent createToolbar() {
		final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(Box.createHorizontalStrut(4));
		addButton(panel, EditAction.NEW_ACTIVITY);
		addButton(panel, EditAction.NEW_STATE);
		addButton(panel, EditAction.NEW_TRANSITION);
		addSeparator(panel);
		addButton(panel, EditAction.PROPERTIES);
		addSeparator(panel);
		addButton(panel, EditAction.UNDO);
		addButton(panel, EditAction.REDO);
		addSeparator(panel);
		addButton(panel, EditAction.CUT);
		addButton(panel, EditAction.COPY);
		addButton(panel, EditAction.PASTE);
		addButton(panel, EditAction.REMOVE);
		addSeparator(panel);
		addButton(panel, EditAction.ZOOM_IN);
		addButton(panel, EditAction.ZOOM_OUT);
		addButton(panel, EditAction.ZOOM_NORMAL);
		addSeparator(panel);
		addButton(panel, EditAction.PRINT);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	private void addButton(final JPanel panel, final EditAction editAction) {
		// Each button wraps the handler's action for the edit action; the test name lower-cases
		// the enum name with Locale.ENGLISH, so ZOOM_IN gives "WorkflowDesigner.zoom_in" under any
		// default locale.
		final StoreHoverButton button = new StoreHoverButton(_actionHandler.get(editAction), Store.Type.TEMPLATESTORE, editAction.icon());
		GuiUtil.setGuiTestName(button, "WorkflowDesigner." + editAction.name().toLowerCase(Locale.ENGLISH));
		panel.add(button);
	}

	private static void addSeparator(final JPanel panel) {
		panel.add(Box.createHorizontalStrut(8));
	}

	/**
	 * A new menu is built on each call from the same handler actions as the toolbar, but without
	 * undo, redo and print.
	 */
	public JPopupMenu createContextMenu() {
		final JPopupMenu menu = new JPopupMenu();
		addMenuItem(menu, EditAction.NEW_ACTIVITY);
		addMenuItem(menu, EditAction.NEW_STATE);
		addMenuItem(menu, EditAction.NEW_TRANSITION);
		menu.addSeparator();
		addMenuItem(menu, EditAction.PROPERTIES);
		menu.addSeparator();
		addMenuItem(menu, EditAction.CUT);
		addMenuItem(menu, EditAction.COPY);
		addMenuItem(menu, EditAction.PASTE);
		addMenuItem(menu, EditAction.REMOVE);
		menu.addSeparator();
		addMenuItem(menu, EditAction.ZOOM_IN);
		addMenuItem(menu, EditAction.ZOOM_OUT);
		addMenuItem(menu, EditAction.ZOOM_NORMAL);
		return menu;
	}

	private void addMenuItem(final JPopupMenu menu, final EditAction editAction) {
		final Action action = _actionHandler.get(editAction);
		final JMenuItem menuItem = menu.add(action);
		// The item's icon is drawn over the popup menu background icon.
		menuItem.setIcon(new OverlayIcon(IconLibrary.popupMenuIconBackground, editAction.menuIcon()));
		menuItem.setContentAreaFilled(false);
	}

	private class WorkflowDesignerViewHost implements WorkflowDesignerActionHandler.WorkflowDesignerHost {
		@Override
		public ModifiableWorkflow getWorkflow() {
			return _workflowDesigner.getWorkflow();
		}

		@Override
		public WorkflowGraph getWorkflowGraph() {
			return _workflowDesigner.getGraph();
		}

		@Override
		public JComponent getComponent() {
			return WorkflowDesignerView.this.getComponent();
		}

		@Override
		public void showContextMenu(final Point graphLocationModel) {
			// The cell under the given model point decides whether a menu is shown at all.
			final GraphCell cell = _workflowDesigner.getCellAt(graphLocationModel);
			if (!(cell instanceof TransitionEdge)) {
				// no context menu is shown on transitions
				final WorkflowGraph graph = getWorkflowGraph();
				if (graph != null) {
					// A copy of the point is converted to screen coordinates, leaving the caller's
					// point unchanged.
					Point2D locationOnScreen = graph.toScreen((Point) graphLocationModel.clone());
					createContextMenu().show(graph, (int) locationOnScreen.getX(), (int) locationOnScreen.getY());
				}
			}
		}

		@Override
		public void onGraphChanged() {
			// Graph and property edits both report a modification with the same flags, differing
			// only in the "graph" or "properties" tag.
			notifyModification("graph", true, false);
		}

		@Override
		public void onPropertiesChanged() {
			notifyModification("properties", true, false);
		}
	}
}
