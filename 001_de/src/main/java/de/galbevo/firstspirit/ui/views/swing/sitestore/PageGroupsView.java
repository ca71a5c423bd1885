/*
 * Builds a settings view in which the user sorts the page references of a site store folder into
 * named page groups, using two trees side by side: one of groups with their member references and
 * one of references without a group. loadView fills both tree models from the folder, and
 * storeView writes the group tree back by deleting vanished groups, creating new ones and
 * replacing every group's members. Drag and drop moves leaf nodes within or between the trees
 * through a shared abstract transfer handler whose import and removal work is deferred to the
 * event thread. A listener on the group model flags the view as modified on every change and hands
 * the references of a removed group back to the ungrouped tree.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore;

import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.RestrictedTextInputDialog;
import de.galbevo.firstspirit.client.gui.navigation.user.EventProcessingTree;
import de.galbevo.firstspirit.client.gui.navigation.user.bookmarks.TreeHoverListener;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups.PageGroupTreeNode;
import de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups.PageGroupsTreeCellRenderer;
import de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups.PageGroupsTreeModel;
import de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups.PageRefTreeModel;
import de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups.PageRefTreeNode;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * View for defining page groups for a <code>SiteStore</code> based on its page references.
 */
public class PageGroupsView extends AbstractSettingsView<SiteStoreFolder> {

	/**
	 * When the container holding the panel is narrower than this, each tree pane takes half of the
	 * leftover width; at or above it, each pane uses a fixed width.
	 */
	private static final int MAX_VIEW_WIDTH = 800;
	private static final int INSIDE_BORDER = 10;
	/**
	 * Subtracted from the container width before halving, e.g. a 700-pixel container gives (700 -
	 * 50) / 2 = 325 pixels per pane.
	 */
	private static final int TOTAL_BORDERS_WIDTH = 50;

	/**
	 * Field initializers run after the superclass constructor returns, so _context is already set
	 * here.
	 */
	private final PageGroupsTreeModel _pageGroupsTreeModel = new PageGroupsTreeModel(_context);

	private JTree _pageGroups;

	private JTree _ungroupedElements;
	private final PageRefTreeModel _ungroupedElementsTreeModel;

	private ButtonBarImpl _groupsToolbar;

	public PageGroupsView(final SiteStoreFolder folder, final ViewContext viewContext) {
		super(folder, viewContext);
		// Every kind of change to the group model, including inserts, removals and structure
		// changes, marks the view as modified.
		_pageGroupsTreeModel.addTreeModelListener(new TreeModelListener() {
			@Override
			public void treeNodesChanged(final TreeModelEvent e) {
				notifyModification(_pageGroupsTreeModel, true, false);
			}

			@Override
			public void treeNodesInserted(final TreeModelEvent e) {
				treeNodesChanged(e);
			}

			@Override
			public void treeNodesRemoved(final TreeModelEvent e) {
				treeNodesChanged(e);
				// Removed group nodes give their page references back to the ungrouped tree, so
				// those references stay visible in one of the two trees.
				for (final Object child : e.getChildren()) {
					if (child instanceof PageGroupTreeNode) {
						handlePageGroupRemoval((PageGroupTreeNode) child);
					}
				}
			}

			@Override
			public void treeStructureChanged(final TreeModelEvent e) {
				treeNodesChanged(e);
			}
		});
		_ungroupedElementsTreeModel = new PageRefTreeModel(_context);
	}

	/**
	 * Only PageRefTreeNode children are moved; any other kind of child node is ignored.
	 */
	private void handlePageGroupRemoval(final PageGroupTreeNode node) {
		List<TreeNode> children = node.getChildren();
		for (TreeNode child : children) {
			if (child instanceof PageRefTreeNode) {
				_ungroupedElementsTreeModel.addNode(((PageRefTreeNode) child).getPageRef());
			}
		}
	}

	@Override
	public View.Identifier getIdentifier() {
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.PAGE_GROUPS);
	}

	@Override
	public Icon getIcon() {
		return IconLibrary.viewsTabIconPageGroups;
	}

	@Override
	protected void loadView() {
		// load page group definitions
		PageGroup[] pageGroups = _element.getPageGroups();
		_pageGroupsTreeModel.setGroups(pageGroups);

		// load elements which haven't been grouped yet
		Listable<PageRef> children = _element.getChildren(PageRef.class);
		// Only references without a group go to the ungrouped tree; grouped references appear
		// under their group through the group model.
		ArrayList<PageRef> ungroupedElements = new ArrayList<>();
		for (PageRef child : children) {
			if (child.getPageGroup() == null) {
				ungroupedElements.add(child);
			}
		}
		_ungroupedElementsTreeModel.setElements(ungroupedElements);
	}

	@Override
	protected void storeView() {
		// Stored groups are keyed by name, so groups in the folder and groups in the tree model
		// are matched by name alone.
		Map<String, PageGroup> pageGroups = new HashMap<>();
		for (final PageGroup group : _element.getPageGroups()) {
			pageGroups.put(group.getName(), group);
		}

		Map<String, Collection<PageRef>> definedGroups = _pageGroupsTreeModel.getGroups();

		// remove groups that have been deleted by the user
		for (Iterator<String> iterator = pageGroups.keySet().iterator(); iterator.hasNext(); ) {
			final String name = iterator.next();
			if (!definedGroups.containsKey(name)) {
				PageGroup pageGroup = pageGroups.get(name);
				_element.deletePageGroup(pageGroup);
				iterator.remove();
			}
		}

		for (Map.Entry<String, Collection<PageRef>> entry : definedGroups.entrySet()) {
			String name = entry.getKey();
			PageGroup pageGroup = pageGroups.get(name);

			// A name present in the tree but not in the folder creates a new page group there.
			if (pageGroup == null) {
				pageGroup = _element.createPageGroup(name);
				pageGroups.put(name, pageGroup);
			}

			// setMembers replaces the whole membership on each store, so a group emptied in the
			// tree is stored with no members.
			List<PageRef> members = new LinkedList<>();
			for (final PageRef pageRef : entry.getValue()) {
				members.add(pageRef);
			}
			pageGroup.setMembers(members);
		}
	}

	@Override
	protected void updateViewStates() {
		_groupsToolbar.update();
		// canImport checks isEditable, so a disabled view also refuses every drop.
		_pageGroups.setEditable(isEnabled());
		_ungroupedElements.setEditable(isEnabled());
	}

	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		// columns: border, groups tree, gap, ungrouped tree, filler, border
		double[][] size = new double[][]{
				{20, TableLayout.PREFERRED, INSIDE_BORDER, TableLayout.PREFERRED, TableLayout.FILL, 20},
				{20, TableLayout.PREFERRED, TableLayout.FILL, 20}
		};
		JPanel dualViewPanel = new JPanel(new TableLayout(size));

		_groupsToolbar = createGroupsToolbar();
		// Constraints are "column, row": the toolbar sits above the group tree in column 1 and the
		// label above the ungrouped tree in column 3.
		dualViewPanel.add(_groupsToolbar.getComponent(), "1, 1");

		final JLabel unassignedPageRefsLabel = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.PageGroups_unassignedPageRefs"));
		dualViewPanel.add(unassignedPageRefsLabel, "3, 1");

		_pageGroups = new PageGroupsTree(_pageGroupsTreeModel, _context);
		// Re-evaluating the toolbar on each selection change keeps the delete button in step with
		// the current selection.
		_pageGroups.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				_groupsToolbar.update();
			}
		});
		// Drops may land on a node or between nodes here; the ungrouped tree accepts only ON
		// because its importAll ignores the target and index.
		_pageGroups.setDropMode(DropMode.ON_OR_INSERT);
		_pageGroups.setTransferHandler(new PageGroupsTreeTransferHandler());
		dualViewPanel.add(new AdjustingScrollPane(_pageGroups), "1, 2");

		_ungroupedElements = new PageGroupsTree(_ungroupedElementsTreeModel, _context);
		_ungroupedElements.setDropMode(DropMode.ON);
		_ungroupedElements.setTransferHandler(new UngroupedElementsTransferHandler());
		dualViewPanel.add(new AdjustingScrollPane(_ungroupedElements), "3, 2");

		return dualViewPanel;
	}

	private ButtonBarImpl createGroupsToolbar() {
		ButtonBarImpl buttonBar = ButtonBarImpl.create(Store.Type.SITESTORE);

		buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(final ButtonBar.Button newButton) {
				newButton.setIcon(IconLibrary.SITESTORE_addGroup_normal);
				newButton.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_CreateNewGroupMsg"));
				newButton.setGuiTestIdentifier("PageGroups.createGroup");
			}

			@Override
			public void update(final ButtonBar.Button button) {
				button.setEnabled(isEnabled());
			}

			@Override
			public void onActivation(final ExecutionContext execCtx) {
				onNewGroup();
			}
		});

		buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(final ButtonBar.Button newButton) {
				newButton.setIcon(IconLibrary.SITESTORE_removeGroup_normal);
				newButton.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_DeleteGroupMsg"));
				newButton.setGuiTestIdentifier("PageGroups.deleteGroup");
			}

			@Override
			public void update(final ButtonBar.Button button) {
				// Deleting needs exactly one selected row, and that row must be a group node.
				button.setEnabled(isEnabled() && hasSingleGroupSelection());
			}

			private boolean hasSingleGroupSelection() {
				if (_pageGroups.getSelectionCount() == 1) {
					final TreePath selectionPath = _pageGroups.getSelectionPath();
					return selectionPath.getLastPathComponent() instanceof PageGroupTreeNode;
				}
				return false;
			}

			@Override
			public void onActivation(final ExecutionContext execCtx) {
				onDeleteGroup();
			}
		});

		return buttonBar;
	}

	private void onNewGroup() {
		final Frame frame = GuiUtil.getOwnerFrame(getComponent());
		final String label = _localizationAgent.getMessage("de.galbevo.firstspirit.client_NameMsg");
		final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client_InsertNewDescMsg");
		// The existing group names are handed to the dialog along with the label and title.
		final RestrictedTextInputDialog tid = new RestrictedTextInputDialog(frame, 30, label, title, _pageGroupsTreeModel.getGroups().keySet());
		final String result = tid.getResult();
		// A null result adds no group.
		if (result != null) {
			final TreePath path = _pageGroupsTreeModel.addGroup(result);
			// Selecting the new group also refreshes the toolbar through the selection listener.
			_pageGroups.setSelectionPath(path);
		}
	}

	private void onDeleteGroup() {
		final TreePath selectionPath = _pageGroups.getSelectionPath();
		// The cast relies on the delete button being enabled only while a single group node is
		// selected.
		final PageGroupTreeNode groupNode = (PageGroupTreeNode) selectionPath.getLastPathComponent();

		final RequestOperation operation = _context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
		// Without a request operation the group is deleted without asking; with one, any answer
		// but yes cancels.
		if (operation != null) {
			operation.setKind(RequestOperation.Kind.QUESTION);
			operation.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client_DeleteGroupMsg"));
			final RequestOperation.Answer yes = operation.addYes();
			operation.addNo();
			final String question = _localizationAgent.getMessage("fs-resource.gui.ui.views.PageTroups_reassureGroupDeletion", groupNode.getText());
			final RequestOperation.Answer answer = operation.perform(question);
			if (answer != yes) {
				return;
			}
		}
		_pageGroupsTreeModel.removeGroup(selectionPath);
	}

	/**
	 * Holds the drag logic both trees share: a drag carries the selected leaf paths and the source
	 * tree, a drop schedules importAll, and a finished move across trees schedules removeAll on
	 * the source.
	 */
	private static abstract class AbstractTreeTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		private JTree _source;

		/**
		 * Set by importData when the drop comes from this same tree and read and cleared by
		 * exportDone, so a move inside one tree does not also remove the source paths afterwards.
		 */
		private boolean _movedWithin;

		protected AbstractTreeTransferHandler(final JTree source) {
			_source = source;
		}

		@Override
		public int getSourceActions(final JComponent c) {
			return TransferHandler.MOVE;
		}

		@Override
		protected Transferable createTransferable(final JComponent c) {
			final TreePath[] selectionPaths = _source.getSelectionPaths();
			if (selectionPaths == null || selectionPaths.length == 0) {
				return null;
			}
			// Only paths ending in a leaf are carried; if none remain, null is returned and no
			// transfer is created.
			final List<TreePath> leafs = new LinkedList<>();
			for (final TreePath path : selectionPaths) {
				final TreeNode lastNode = (TreeNode) path.getLastPathComponent();
				if (lastNode.isLeaf()) {
					leafs.add(path);
				}
			}
			return leafs.isEmpty() ? null : new PageRefTransferable(new PageRefTO(leafs, _source));
		}

		@Override
		public boolean canImport(final TransferHandler.TransferSupport support) {
			if (!_source.isEditable() || !support.isDataFlavorSupported(PageRefTO.FLAVOR)) {
				return false;
			}

			final JTree.DropLocation location = (JTree.DropLocation) support.getDropLocation();
			// The only refused position is an insert at index 0 directly under the root; e.g. a
			// drop on the root at index 2, or any drop on a deeper path, is accepted.
			return location.getPath() == null || location.getPath().getPathCount() > 1 || location.getChildIndex() != 0;
		}

		protected PageRefTO getTransferData(final Transferable transferable) {
			if (transferable != null) {
				try {
					return (PageRefTO) transferable.getTransferData(PageRefTO.FLAVOR);
				} catch (final UnsupportedFlavorException | IOException e) {
					return null;
				}
			}
			return null;
		}

		@Override
		public boolean importData(final TransferHandler.TransferSupport support) {
			if (!support.isDrop()) {
				return false;
			}

			final PageRefTO data = getTransferData(support.getTransferable());
			if (data == null) {
				return false;
			}
			_movedWithin = data.getSource() == _source;

			// The drop location is read now, while the drop is in progress, and captured for the
			// deferred runnable.
			final JTree.DropLocation dropLocation = _source.getDropLocation();
			// The model change runs after importData has returned, on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					importAll(data.getPaths(), data.getSource(), dropLocation.getPath(), dropLocation.getChildIndex());
				}
			});

			return true;
		}

		@Override
		protected void exportDone(final JComponent source, final Transferable transferable, final int action) {
			final PageRefTO data = getTransferData(transferable);
			// The flag is copied and reset before the check so the next drag starts from false.
			final boolean movedWithin = _movedWithin;
			_movedWithin = false;
			// Only a finished move that crossed between trees removes the leaves from the source
			// tree; within-tree moves were already handled by importAll.
			if (action == TransferHandler.MOVE && data != null && !movedWithin) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						removeAll(data.getPaths());
					}
				});
			}
		}

		@RunsInEDT
		protected abstract void importAll(final List<TreePath> paths, JComponent source, TreePath target, int index);

		@RunsInEDT
		protected abstract void removeAll(final List<TreePath> paths);
	}

	private class PageGroupsTreeTransferHandler extends AbstractTreeTransferHandler {
		private static final long serialVersionUID = 1L;

		private PageGroupsTreeTransferHandler() {
			super(_pageGroups);
		}

		@Override
		protected void importAll(final List<TreePath> paths, final JComponent source, final TreePath target, final int index) {
			// The target is determined before the dragged leaves are removed, while the model
			// still matches the drop location's path and index.
			final TreePath targetPath = _pageGroupsTreeModel.determineTargetPath(target, index);
			// For a move within the group tree, the leaves are removed here and then re-added at
			// the target, since exportDone skips removal in this case.
			if (source == _pageGroups) {
				removeAll(paths);
			}
			_pageGroupsTreeModel.addLeafs(paths, targetPath);
		}

		@Override
		protected void removeAll(final List<TreePath> paths) {
			_pageGroupsTreeModel.removeLeafs(paths);
		}
	}

	private class UngroupedElementsTransferHandler extends AbstractTreeTransferHandler {
		private static final long serialVersionUID = 1L;

		protected UngroupedElementsTransferHandler() {
			super(_ungroupedElements);
		}

		@Override
		public boolean canImport(final TransferHandler.TransferSupport support) {
			if (super.canImport(support)) {
				final PageRefTO data = getTransferData(support.getTransferable());
				return data != null && data.getSource() != _ungroupedElements;
			}
			return false;
		}

		@Override
		protected void importAll(final List<TreePath> paths, final JComponent source, final TreePath target, final int index) {
			// The drop target and index are ignored; only the paths are handed to the model.
			if (source != _ungroupedElements) {
				_ungroupedElementsTreeModel.addNodes(paths);
			}
		}

		@Override
		protected void removeAll(final List<TreePath> paths) {
			_ungroupedElementsTreeModel.removeNodes(paths);
		}
	}

	private static class PageRefTransferable implements Transferable {

		private final PageRefTO _data;

		private PageRefTransferable(final PageRefTO data) {
			_data = data;
		}

		@Override
		public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			// An unsupported flavor yields null instead of an exception, which getTransferData in
			// the handler turns into a refused import.
			if (isDataFlavorSupported(flavor)) {
				return _data;
			}
			return null;
		}

		@Override
		public boolean isDataFlavorSupported(final DataFlavor flavor) {
			return PageRefTO.FLAVOR.equals(flavor);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[]{PageRefTO.FLAVOR};
		}
	}

	private static class PageRefTO {
		/**
		 * The flavor is built from this class, so a drag within the client carries the object
		 * holding the tree paths and the source tree.
		 */
		public static final DataFlavor FLAVOR = new DataFlavor(PageRefTO.class, null);

		private final List<TreePath> _paths;
		/**
		 * Compared by identity against each tree to tell where a drag came from.
		 */
		private final JComponent _source;

		private PageRefTO(final List<TreePath> paths, final JComponent source) {
			_paths = paths;
			_source = source;
		}

		public JComponent getSource() {
			return _source;
		}

		public List<TreePath> getPaths() {
			return _paths;
		}
	}

	private static class PageGroupsTree extends EventProcessingTree {
		PageGroupsTree(final TreeModel model, final ViewContext context) {
			setUI(new FlatTreeUI());
			TreeHoverListener.install(this);
			setScrollsOnExpand(true);
			getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			setCellRenderer(new PageGroupsTreeCellRenderer(context));
			setCellEditor(new PageGroupsTreeCellRenderer(context));
			setDragEnabled(true);
			setModel(model);
		}

		@Override
		protected boolean processMouseEvent(final Object object, final MouseEvent e) {
			// A left double-click toggles the row under the pointer between expanded and collapsed
			// and returns false; every other event returns true.
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
				final Point point = e.getPoint();
				final int row = getRowForLocation(point.x, point.y);
				if (isExpanded(row)) {
					collapseRow(row);
				} else {
					expandRow(row);
				}
				return false;
			}
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracking the viewport width makes the tree as wide as its pane.
			return true;
		}
	}

	private static class AdjustingScrollPane extends WheelingScrollPane {
		/**
		 * Fixed width per pane once the container is at least MAX_VIEW_WIDTH wide.
		 */
		private static final int PREFERRED_WIDTH = 375;

		AdjustingScrollPane(final Component view) {
			super(view);
			setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder")));
		}

		@Override
		public Dimension getPreferredSize() {
			final Dimension size = super.getPreferredSize();
			// The parent of this pane is the dual-view panel, so this is the container holding
			// that panel; the call needs the pane to be already added to the panel.
			final Container parent = getParent().getParent();
			if (parent != null && parent.getWidth() < MAX_VIEW_WIDTH) {
				// E.g. a 600-pixel container gives (600 - 50) / 2 = 275 pixels; a 900-pixel one
				// falls to the branch below and gets 375.
				size.width = (parent.getWidth() - TOTAL_BORDERS_WIDTH) / 2;
			} else {
				size.width = PREFERRED_WIDTH;
			}

			return size;
		}
	}
}
