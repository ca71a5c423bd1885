/*
 * Shows the outcome of analysing a feature before it is installed and asks the user to confirm or
 * cancel. The constructor builds a tree-table from the analysis result. RootNode and EntryNode lay
 * out every feature entry under its store, its local ancestors and its feature id path. The table
 * columns show the install state and the error and warning counts, with a "..." button that opens
 * a per-entry error dialog. The dialog also shows an info panel, an optional list of global
 * errors, and a goto action that follows the selected or clicked node. getResult shows the dialog
 * and polls until OK or Cancel hides it, then returns the choice.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.renderer.AccessTreeCellRenderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.store.access.feature.FeatureAnalyseResultImpl;
import de.galbevo.firstspirit.store.access.feature.FeatureEntryInfo;
import de.galbevo.firstspirit.store.access.feature.FeatureError;
import de.galbevo.firstspirit.store.gui.CMSTreeCellLabel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * Dialog, which shows the details of installing a feature.
 */
public class InstallFeatureDialog 
	extends SelfDisposingDialog 
	implements ActionListener
{
	private static final long serialVersionUID = 0L;
	/**
	 * Role of a tree node. LOCAL marks existing local elements shown only as ancestors. The *_NEW
	 * and *_UPDATE states tell whether an entry has a local counterpart. PATH_ENTRY_NEW marks
	 * id-path entries with no local element, and ENTITIES marks entity-count nodes. The state
	 * column and the tree renderer read these values.
	 */
	private static enum EntryNodeState {
		LOCAL,
		LOCAL_DELETED,
		FEATURE_ENTRY_NEW,
		FEATURE_ENTRY_UPDATE,
		FEATURE_CHILD_NEW,
		FEATURE_CHILD_UPDATE,
		PATH_ENTRY_NEW,
		ENTITIES
	}
	/**
	 * Shared formatter, medium date with short time, used only for the revision time shown in the
	 * info panel.
	 */
	private static final DateFormat DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	private final GuiHost _host;
	private final JButton _okBtn;
	private final JButton _cancelBtn;
	private final GotoElementAction _gotoAction;
	private final JPopupMenu _popupMenu;
	/**
	 * Analysis result that supplies entry ids, entry infos, per-entry errors and global errors to
	 * every nested class through the dialog's accessors.
	 */
	private final FeatureAnalyseResultImpl _feature;
	/**
	 * Set by actionPerformed before the dialog is hidden, then read by getResult once its polling
	 * loop sees the dialog invisible.
	 */
	private boolean _ok;
	
	/**
	 * The selection and mouse listeners read _gotoAction, which is assigned further down. This
	 * works because they only run on later user events, never during construction.
	 */
	public InstallFeatureDialog(final GuiHost host, final FeatureAnalyseResultImpl feature) {
		super(host.getMasterFrame(), host.getResourceBundle().getString("de.galbevo.firstspirit.client_InstallUpdate")+" - "+feature.getFeatureParameters().getFeatureName(), false);
		
		_host = host;
		_ok = false;
		_feature = feature;
		
		// RootNode builds the whole tree eagerly inside this call and calls back into
		// getUserService, getLocalElement and getEntryInfo. That is why _host and _feature must
		// already be assigned above.
		final FeatureTreeTableModel model = new FeatureTreeTableModel(this, _feature);
		final JXTreeTable treeTable = new JXTreeTable(model);
		treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		treeTable.setRowHeight(25);
		treeTable.setTreeCellRenderer(new EntryTreeRenderer(treeTable));
		// getColumnClass returns EntryNode for every column, so these two registrations cover all
		// table columns. The editor is a separate instance, so its _editEntry is not overwritten
		// by rendering other cells.
		treeTable.setDefaultRenderer(EntryNode.class, new EntryTableRenderer(this));
		treeTable.setDefaultEditor(EntryNode.class, new EntryTableRenderer(this));
		treeTable.getColumnModel().getColumn(0).setPreferredWidth(140);
		treeTable.getColumnModel().getColumn(1).setPreferredWidth(40);
		treeTable.getColumnModel().getColumn(2).setPreferredWidth(40);
		// Keeps the goto action pointed at the selected row's node. A row of -1 means the
		// selection was cleared, and passing null disables the action.
		treeTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				@Override public void valueChanged(final ListSelectionEvent e) {
					final int row = treeTable.getSelectedRow();
					if(row != -1){
						final TreePath path = treeTable.getPathForRow(row);
						_gotoAction.setEntryNode((EntryNode)path.getLastPathComponent());
					}else{
						_gotoAction.setEntryNode(null);
					}
				}
			}
		);
		
		// expand feature entries
		final RootNode root = (RootNode)model.getRoot();
		// Each stored path ends at the parent of a feature entry or entity node. Expanding it
		// therefore makes that node itself visible, while the entry's own children stay collapsed.
		for (final TreePath path : root.getFeatureEntryPaths()) {
			treeTable.expandPath(path);
		}
		
		// define mouse listener and popup menu
		_popupMenu = new JPopupMenu();
		_gotoAction = new GotoElementAction(host);
		_gotoAction.setEnabled(false);
		_popupMenu.add(_gotoAction);
		// The popup holds only the goto action, which is already enabled or disabled for the
		// pressed node by the time the menu appears.
		treeTable.add(_popupMenu);
		
		treeTable.addMouseListener(
			new MouseAdapter() {
				// Every press on a node retargets the goto action, not just popup triggers. The
				// popup is shown only when the press falls inside the tree column's cell of that
				// row.
				public void mousePressed(final MouseEvent e) {
					final int x = e.getX();
					final int y = e.getY();
					final TreePath path = treeTable.getPathForLocation(x, y);
					if (path != null) {
						_gotoAction.setEntryNode((EntryNode)path.getLastPathComponent());
						if (e.isPopupTrigger()) {
							final Rectangle cellRect = treeTable.getCellRect(treeTable.getRowForPath(path), 0, true);
							// getPathForLocation can return a path for a press elsewhere in the
							// row. The column-0 rectangle check limits the popup to the tree cell
							// itself.
							if (cellRect.contains(x, y)) {
								_popupMenu.show(treeTable, x, y);
							}
						}
					}
				}
			}
		);
		
		final JPanel content = new JPanel();
		setContentPane(content);
		content.setLayout(new BorderLayout());
		
		content.add(new FeatureInfoPanel(_host, _feature).getComponent(), BorderLayout.NORTH);
		
		final List<FeatureError> errors = _feature.getGlobalErrors();
		// Without global errors the tree fills the centre. Otherwise a vertical split puts the
		// tree on top, with the divider at 200 px, and the global error list below.
		if(errors.isEmpty()){
			content.add(new JScrollPane(treeTable), BorderLayout.CENTER);
		}else{
			final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.setDividerLocation(200);
			splitPane.setTopComponent(new JScrollPane(treeTable));
			final FeatureErrorList errorList = new FeatureErrorList(_host.getResourceBundle(), errors);
			splitPane.setBottomComponent(new JScrollPane(errorList.getComponent()));
			content.add(splitPane, BorderLayout.CENTER);
		}
		
		// Button bar: goto button on the left, OK and Cancel in the middle, and an empty right
		// panel.
		final JPanel buttons = new JPanel(new BorderLayout(5, 5));
		final JPanel b1 = new JPanel();
		final JButton gotoBtn = new FsButton(_gotoAction);
		b1.add(gotoBtn, BorderLayout.WEST);
		
		final JPanel b2 = new JPanel();
		_okBtn = new FsButton(_host.getResourceBundle().getString("global_OK"));
		_okBtn.setOpaque(false);
		_okBtn.addActionListener(this);
		b2.add(_okBtn);
		_cancelBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
		_cancelBtn.setOpaque(false);
		_cancelBtn.addActionListener(this);
		b2.add(_cancelBtn);
		
		final JPanel b3 = new JPanel();
		// Giving the empty right panel the left panel's preferred width keeps OK and Cancel
		// centred in the bar.
		b3.setPreferredSize(b1.getPreferredSize());
		
		buttons.add(b1, BorderLayout.WEST);
		buttons.add(b2, BorderLayout.CENTER);
		buttons.add(b3, BorderLayout.EAST);
		
		content.add(buttons, BorderLayout.SOUTH);
		
		// Only errors block installation: with warnings alone OK stays enabled. FeatureInfoPanel
		// uses the same error and warning counts.
		if (_feature.getErrorsCount() > 0) {
			_okBtn.setEnabled(false);
		}
	}
	
	/**
	 * Both buttons hide the dialog. Hiding is what ends the polling loop in getResult, so _ok must
	 * be set first.
	 */
	@Override public void actionPerformed(final ActionEvent e) {
		if(e.getSource() == _okBtn){
			_ok = true;
			setVisible(false);
		}else if (e.getSource() == _cancelBtn) {
			_ok = false;
			setVisible(false);
		}
	}
	
	/**
	 * Get the result of the dialog (ok/cancel) (and wait for it).
	 * @return ok/cancel
	 */
	public boolean getResult() {
		// Sizes the dialog to 800x400, centres it on the master frame and shows it. It then sleeps
		// in 125 ms steps until the dialog is hidden, ignoring interrupts and continuing to wait.
		// The returned value is the last OK/Cancel choice, false by default.
		setSize(800, 400);
		GuiUtil.centerWindow(this, _host.getMasterFrame());
		setVisible(true);
		while (isVisible()) {
			try { Thread.sleep(125); } catch (final InterruptedException ignored) {}
		}
		return _ok;
	}
	
	private ExtendedResourceBundle getResourceBundle() { return _host.getResourceBundle(); }
	
	/**
	 * Get the error count for the given feature entry
	 * @param entry the entry
	 * @return the number of errors of the entry
	 */
	public int getErrorCount(final FeatureEntryInfo entry) {
		// Looks up the entry's error list by entry id and counts items with level ERROR. When no
		// list exists for the id the count stays 0. For example, a list of ERROR, WARNING, ERROR
		// yields 2.
		int count = 0;
		final List<FeatureError> errors = _feature.getEntryErrors().get(entry.getId());
		if (errors != null) {
			for (final FeatureError error : errors) {
				if (FeatureError.Level.ERROR.equals(error.getErrorLevel())) { count++; }
			}
		}
		return count;
	}
	
	/**
	 * Warning counterpart of getErrorCount: counts items with level WARNING in the same per-entry
	 * list, 0 when the id has no list.
	 */
	public int getWarningCount(final FeatureEntryInfo entry) {
		int count = 0;
		final List<FeatureError> errors = _feature.getEntryErrors().get(entry.getId());
		if (errors != null) {
			for (final FeatureError error : errors) {
				if (FeatureError.Level.WARNING.equals(error.getErrorLevel())) { count++; }
			}
		}
		return count;
	}
	
	/**
	 * Resolves the entry's local counterpart through its recorded store type and node id. When the
	 * entry carries no local element info, the entry is treated as new and null is returned.
	 */
	public IDProvider getLocalElement(final FeatureEntryInfo entry) {
		final BasicElementInfo elementInfo = entry.getLocalElement();
		if (elementInfo != null) {
			final Store store = _host.getUserService().getStore(elementInfo.getStoreType(), false);
			return store.getStoreElement(elementInfo.getNodeId());
		}
		return null;
	}
	
	/**
	 * Returns the per-entry list from the analysis result itself, or null when the id has no
	 * errors recorded.
	 */
	public List<FeatureError> getErrors(final FeatureEntryInfo entry) {
		return _feature.getEntryErrors().get(entry.getId());
	}
	
	public UserService getUserService() { return _host.getUserService(); }
	
	public GuiStoreElement getGuiStoreElement(final StoreElement storeElement) {
		return _host.getGuiStoreElement(storeElement);
	}
	
	public FeatureEntryInfo getEntryInfo(final long id) {
		return _feature.getEntryInfo(id);
	}
	
	/**
	 * Converts ids one by one in their given order. The result can therefore be walked from top to
	 * bottom as a feature id path.
	 */
	public List<FeatureEntryInfo> getEntryInfos(final List<Long> ids) {
		final List<FeatureEntryInfo> result = new ArrayList<FeatureEntryInfo>(ids.size());
		for (final Long id : ids) {
			result.add(_feature.getEntryInfo(id));
		}
		return result;
	}
	
	/**
	 * Renders the tree column with the node's label and icon, in bold for feature entries, and
	 * greys out nodes in state LOCAL_DELETED.
	 */
	private static class EntryTreeRenderer extends CMSTreeCellLabel implements TreeCellRenderer {
		private final JXTreeTable _tree;
		
		EntryTreeRenderer(final JXTreeTable tree) {
			super(false);
			_tree = tree;
		}
		
		public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
			if (value instanceof EntryNode) {
				final EntryNode node = (EntryNode) value;
				
				// The store type is put into the parameter only for selected rows. The constructed
				// string becomes the text label's name, so unselected rows carry no store type.
				final AccessTreeCellRenderer.TreeCellRenderParameter parameter = new AccessTreeCellRenderer.TreeCellRenderParameter();
				if (selected) {
					parameter.setStoreType(node.getStoreType());
				}
				
				final JLabel textLabel = getTextLabel();
				textLabel.setName(parameter.construct());
				// Copies the label's background into the tree-table's selection background, so the
				// other columns of a selected row match the tree cell.
				if (selected) {
					_tree.setSelectionBackground(textLabel.getBackground());
				}
				int style = Font.PLAIN;
				if (node.isFeatureEntryNode()) {
					style |= Font.BOLD;
				}
				setFont(style);
				// Swaps between the tree text colour and null, depending on whether a foreground
				// is currently set on the reused label.
				if (!textLabel.isForegroundSet()) {
					textLabel.setForeground(UIManager.getColor("Tree.textForeground"));
				} else {
					textLabel.setForeground(null);
				}
				setText(node.getLabel());
				setIcon(node.getIcon());
				final JLabel iconLabel = getIconLabel();
				if (EntryNodeState.LOCAL_DELETED.equals(node.getState())) {
					textLabel.setEnabled(false);
					iconLabel.setEnabled(false);
				} else {
					textLabel.setEnabled(true);
					iconLabel.setEnabled(true);
				}
			}
			
			// Non-EntryNode values skip the setup above, so the component keeps whatever state the
			// previous call left on it.
			invalidate();
			return this;
		}
	}
	
	/**
	 * Shared renderer and editor for the table columns. One panel is reused, holding a
	 * DefaultTableCellRenderer label and, only when the entry has errors or warnings, a "..."
	 * button that opens the entry's error dialog.
	 */
	private static class EntryTableRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {
		private static final long serialVersionUID = 0L;
		private final InstallFeatureDialog _dialog;
		private final Color _foreground;
		private final JPanel _panel;
		private final DefaultTableCellRenderer _label;
		private final JButton _showBtn;
		private FeatureEntryInfo _editEntry;
		
		EntryTableRenderer(final InstallFeatureDialog dialog) {
			_dialog = dialog;
			_panel = new JPanel(new BorderLayout());
			_label = new DefaultTableCellRenderer();
			_panel.add(_label, BorderLayout.CENTER);
			// The initial foreground is captured so every update can restore it. The panel and
			// label are reused for every cell.
			_foreground = _label.getForeground();
			
			_showBtn = new JButton("...");
			_showBtn.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
			_showBtn.setFocusPainted(false);
			_showBtn.addActionListener(this);
		}
		
		/**
		 * Resets icon, colour, text, button and _editEntry first. Without this, values from the
		 * previously rendered cell would carry over into this one.
		 */
		private void update(final Object value, final int column) {
			_label.setIcon(null);
			_label.setForeground(_foreground);
			_label.setText("");
			
			_panel.remove(_showBtn);
			_panel.setForeground(_label.getForeground());
			_panel.setBackground(_label.getBackground());
			
			_editEntry = null;
			EntryNode node = null;
			if (value instanceof EntryNode) {
				node = (EntryNode) value;
				_editEntry = node.getEntry();
			}
			
			if (node != null) {
				// Maps the node state to a localized new/delete/update word. ENTITIES and LOCAL
				// nodes get an empty cell.
				if (column == 1) { // InstallUpdateState
					switch (node.getState()) {
						case PATH_ENTRY_NEW:
						case FEATURE_ENTRY_NEW:
						case FEATURE_CHILD_NEW:
							_label.setText(_dialog.getResourceBundle().getString("fs-resource.fs.client.feature.FeatureInstallDialog.new"));
							break;
						case LOCAL_DELETED:
							_label.setText(_dialog.getResourceBundle().getString("fs-resource.fs.client.feature.FeatureInstallDialog.delete"));
							break;
						case FEATURE_ENTRY_UPDATE:
						case FEATURE_CHILD_UPDATE:
							_label.setText(_dialog.getResourceBundle().getString("fs-resource.fs.client.feature.FeatureInstallDialog.update"));
							break;
						case ENTITIES:
							_label.setText("");
							break;
						default: break;
					}
				}
				else if (column == 2 && EntryNodeState.FEATURE_ENTRY_NEW.equals(node.getState()) || EntryNodeState.FEATURE_ENTRY_UPDATE.equals(node.getState()) || EntryNodeState.ENTITIES.equals(node.getState())) { // Errors
					// Shows "errors (warnings)" for the node's entry, for example "2 (1)" for two
					// errors and one warning. The "..." button is attached only when either count
					// is above zero, and counts stay 0 for a node without an entry.
					int errors = 0;
					int warnings = 0;
					if (_editEntry != null) {
						errors = _dialog.getErrorCount(_editEntry);
						warnings = _dialog.getWarningCount(_editEntry);
					}
					if (errors > 0 || warnings > 0) {
						_panel.add(_showBtn, BorderLayout.EAST);
					}
					_label.setText(errors+" ("+warnings+')');
				}
			}
		}

		/**
		 * The DefaultTableCellRenderer call applies table and selection colours to _label, which
		 * update then copies onto the panel. Focus is always passed as false, so no focus border
		 * is drawn.
		 */
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean hasFocus, final int row, final int column) {
			_label.getTableCellRendererComponent(table, value, selected, false, row, column);
			update(value, column);
			return _panel;
		}
		
		/**
		 * Editing returns the same kind of panel as rendering. That is what lets the "..." button
		 * receive clicks, since the model marks columns above 0 editable.
		 */
		public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean selected, final int row, final int column) {
			return getTableCellRendererComponent(table, value, selected, true, row, column);
		}

		/**
		 * The returned entry goes to the model's setValueAt, which discards it.
		 */
		public Object getCellEditorValue() { return _editEntry; }

		/**
		 * Opens the error dialog for the entry that was last placed into this editor by update.
		 * The dialog is centred on the install dialog.
		 */
		public void actionPerformed(final ActionEvent e) {
			if (_editEntry != null) {
				final FeatureErrorDialog dialog = new FeatureErrorDialog(_dialog, _editEntry);
				GuiUtil.centerWindow(dialog, _dialog);
				dialog.setVisible(true);
			}
		}
	}

	/**
	 * Header grid of label/value pairs, two pairs per row: server and project, revision and
	 * release flag, then element counts and error counts.
	 */
	private static class FeatureInfoPanel {
		private final GuiHost _host;
		private final JPanel _panel;
		
		FeatureInfoPanel(final GuiHost host, final FeatureAnalyseResultImpl feature) {
			_host = host;

			_panel = new JPanel();
			_panel.setOpaque(false);
			_panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			// Label columns take their preferred width and value columns share the remaining
			// space. Four rows are declared, and the code fills the first three.
			final double f = TableLayout.FILL;
			final double p = TableLayout.PREFERRED;
			final double[] columnSize = {p, f, p, f};
			final double[] rowSize = {p, p, p, p};
			final TableLayout tl = new TableLayout(columnSize, rowSize);
			tl.setHGap(3);
			tl.setVGap(3);
			final ExtendedResourceBundle rb = _host.getResourceBundle();
			_panel.setLayout(tl);
			
			_panel.add(new JLabel(rb.getString("global_Server")+' '), "0,0");
			final JLabel serverLbl = new JLabel(feature.getServerName()+" (V"+feature.getServerVersion().getFullVersionString()+')');
			_panel.add(serverLbl, "1,0");
			
			_panel.add(new JLabel(rb.getString("global_Project")+' '), "2,0");
			final JLabel projectLbl = new JLabel(feature.getProjectName());
			_panel.add(projectLbl, "3,0");
			
			_panel.add(new JLabel(rb.getString("fs-resource.fs.client.feature.FeatureEntriesDialog.packetRevision")+' '), "0,1");
			final String revisionTimeInfo;
			// The revision time is optional. When present it is appended in parentheses after the
			// revision id, otherwise nothing is appended.
			if (feature.getRevisionTime() != null) {
				revisionTimeInfo = " (" + InstallFeatureDialog.DATE_TIME_FORMAT.format(feature.getRevisionTime()) + ')';
			} else {
				revisionTimeInfo = "";
			}
			final JLabel revisionLbl = new JLabel(feature.getFeatureParameters().getRevisionId() + revisionTimeInfo);
			_panel.add(revisionLbl, "1,1");
			
			_panel.add(new JLabel(rb.getString("fs-resource.fs.client.feature.FeatureEntriesDialog.release")+' '), "2,1");
			final JLabel versionLbl = new JLabel(feature.getFeatureParameters().isRelease() ? rb.getString("global_Yes") : rb.getString("global_No"));
			_panel.add(versionLbl, "3,1");
			
			_panel.add(new JLabel(rb.getString("fs-resource.fs.client.feature.FeatureInstallDialog.elements")+' '), "0,2");
			// Shows feature entry count and entity count separated by a bar, for example "12 | 3".
			final JLabel elementsLbl = new JLabel(feature.getFeatureEntryIds().size() + " | " + feature.getFeatureEntityCount());
			_panel.add(elementsLbl, "1,2");

			_panel.add(new JLabel(rb.getString("fs-resource.fs.client.feature.FeatureInstallDialog.errors")+' '), "2,2");
			final JLabel errorsLbl = new JLabel();
			final int errors = feature.getErrorsCount();
			final int warnings = feature.getWarningCount();
			
			// Colour coding: green when there are no errors or warnings, dark yellow for warnings
			// only, red as soon as there is any error.
			if (errors == 0 && warnings == 0) {
				errorsLbl.setForeground(Color.green.darker());
			} else if (errors == 0) {
				errorsLbl.setForeground(Color.yellow.darker());
			} else {
				errorsLbl.setForeground(Color.red);
			}
			
			errorsLbl.setText(errors+" ("+warnings+')');
			_panel.add(errorsLbl, "3,2");
		}
		
		public JComponent getComponent() { return _panel; }
	}
	
	/**
	 * List model over a fixed error list, bundled with its own JList. It fires no change events,
	 * so the list it wraps must not change after construction.
	 */
	private static class FeatureErrorList extends AbstractListModel {
		private static final long serialVersionUID = 0L;
		private final List<FeatureError> _errors;
		private final JList _list;
		
		FeatureErrorList(final ExtendedResourceBundle resourceBundle, final List<FeatureError> errors) {
			_errors = errors;
			
			_list = new JList<Object>(this);
			_list.setCellRenderer(new ErrorCellRenderer(resourceBundle));
			_list.setOpaque(false);
		}
		
		public JComponent getComponent() { return _list; }
		public int getSize() { return _errors.size(); }
		public Object getElementAt(final int index) { return _errors.get(index); }
	}
	
	/**
	 * Error items are prefixed with the localized error word and drawn white on opaque red. Every
	 * other level gets the warning prefix and the captured default colours.
	 */
	private static class ErrorCellRenderer extends DefaultListCellRenderer {
		private final ExtendedResourceBundle _rb;
		private final Color _foreground;
		private final Color _background;
		
		ErrorCellRenderer(final ExtendedResourceBundle resourceBundle) {
			_rb = resourceBundle;
			// The defaults are captured once because the same renderer component is reused and
			// recoloured for each row.
			_foreground = getForeground();
			_background = getBackground();
		}
		
		@Override public Component getListCellRendererComponent(final JList list,
				final Object value,
				final int index,
				final boolean isSelected,
				final boolean cellHasFocus) {
			final FeatureError error = (FeatureError) value;
			final String message = error.getLocalizedMessage();
			// The super call receives the message rather than the error object, so selection
			// colours apply before the level-specific text and colours override them.
			super.getListCellRendererComponent(list, message, index, isSelected, cellHasFocus);
			if (FeatureError.Level.ERROR.equals(error.getErrorLevel())) {
				setText(_rb.getString("global_Error")+": "+message);
				setForeground(Color.white);
				setBackground(Color.red);
				setOpaque(true);
			} else {
				setText(_rb.getString("global_Warning")+": "+message);
				setForeground(_foreground);
				setBackground(_background);
				setOpaque(false);
			}
			return this;
		}
	}
	
	/**
	 * Small dialog listing the errors and warnings of one entry, with a title that includes the
	 * entry's uid and id. A single OK button hides it.
	 */
	private static class FeatureErrorDialog extends SelfDisposingDialog implements ActionListener {
		FeatureErrorDialog(final InstallFeatureDialog dialog, final FeatureEntryInfo entry) {
			super(dialog);
			setTitle(dialog.getResourceBundle().getString("fs-resource.fs.client.feature.FeatureInstallDialog.errors")+
			         " - "+entry.getEntryReference().getUid()+" (id="+entry.getId()+')');
			// The "..." button that opens this dialog is added only when the entry has at least
			// one error or warning, so the list fetched here exists.
			final FeatureErrorList list = new FeatureErrorList(dialog.getResourceBundle(), dialog.getErrors(entry));
			setLayout(new BorderLayout());
			final JPanel buttons = new JPanel();
			buttons.setOpaque(false);
			final FsButton _okBtn = new FsButton(dialog.getResourceBundle().getString("global_OK"));
			_okBtn.setOpaque(false);
			_okBtn.addActionListener(this);
			buttons.add(_okBtn);
			add(new JScrollPane(list.getComponent()), BorderLayout.CENTER);
			add(buttons, BorderLayout.SOUTH);
			pack();
			// After pack the height is capped at 480 px. A long list then scrolls inside the
			// scroll pane instead of growing the window.
			if (getHeight() > 480) {
				setSize(getWidth(), 480);
			}
		}
		
		public void actionPerformed(final ActionEvent e) {
			setVisible(false);
		}
	}
	
	/**
	 * Three-column model in which every cell value is the node itself, so the renderers decide
	 * what each column shows. Columns above 0 are editable only so the "..." button can be
	 * clicked, and setValueAt ignores the value.
	 */
	private static class FeatureTreeTableModel extends DefaultTreeModel implements TreeTableModel {
		private static final long serialVersionUID = 0L;
		private final InstallFeatureDialog _dialog;
		
		FeatureTreeTableModel(final InstallFeatureDialog dialog, final FeatureAnalyseResultImpl feature) {
			super(new RootNode(dialog, feature));
			_dialog = dialog;
		}

		public Class<?> getColumnClass(final int column) {
			return EntryNode.class;
		}
		
		public int getColumnCount() {
			return 3;
		}
		
		public String getColumnName(final int column) {
			switch (column) {
				case 0: return _dialog.getResourceBundle().getString("fs-resource.global_Object");
				case 1: return _dialog.getResourceBundle().getString("de.galbevo.firstspirit.client_InstallUpdateState");
				case 2: return _dialog.getResourceBundle().getString("fs-resource.fs.client.feature.FeatureInstallDialog.errors");
			}
			// Any column index outside 0 to 2 gets an empty header.
			return "";
		}

		public int getHierarchicalColumn() { return 0; }
		public Object getValueAt(final Object node, final int column) { return node; }
		public boolean isCellEditable(final Object node, final int column) { return column > 0; }
		public void setValueAt(final Object value, final Object node, final int column) {
		}
	}

	/**
	 * Root of the tree, built eagerly. Its children are one node per store, and below them come
	 * local ancestors, id-path entries and finally the feature entries and entity nodes. It also
	 * records the paths to expand.
	 */
	private static class RootNode implements TreeNode {
		private final List<TreeNode> _children = new ArrayList<TreeNode>();
		private final List<TreePath> _featureEntryPaths = new ArrayList<TreePath>();
		
		RootNode(final InstallFeatureDialog dialog, final FeatureAnalyseResultImpl feature) {
			// Both maps are shared across all entries, so a store, local element or path entry
			// reached by several entries appears only once. localNodes also holds the store nodes
			// themselves.
			final Map<StoreElement,EntryNode> localNodes = new HashMap<StoreElement,EntryNode>();
			final Map<FeatureEntryInfo,EntryNode> entryNodes = new HashMap<FeatureEntryInfo,EntryNode>();
			
			for(final Long entryId : feature.getFeatureEntryIds()){
					final TreeNode node = createEntryNodes(dialog, localNodes, entryNodes, feature.getEntryInfo(entryId));
					final LinkedList<TreeNode> path = new LinkedList<TreeNode>();
					// Collects the chain from the root down to the node's parent, excluding the
					// node itself. Expanding that path is enough to reveal the node.
					for(TreeNode parent = node.getParent(); parent != null; parent = parent.getParent()){
						path.addFirst(parent);
					}
					_featureEntryPaths.add(new TreePath(
						path.toArray(new TreeNode[path.size()])
					));
			}

			// Entity entries are added after all feature entries and always go under the content
			// store node.
			for(final Long entryId : feature.getFeatureEntityIds()){
				final TreeNode node = createEntityNode(dialog, localNodes, feature.getEntryInfo(entryId));
				final LinkedList<TreeNode> path = new LinkedList<TreeNode>();
				for(TreeNode parent = node.getParent(); parent != null; parent = parent.getParent()){
					path.addFirst(parent);
				}
				_featureEntryPaths.add(new TreePath(
					path.toArray(new TreeNode[path.size()])
				));
			}
		}
		
		private EntryNode createEntryNodes(
			final InstallFeatureDialog dialog,
			final Map<StoreElement,EntryNode> localNodes,
			final Map<FeatureEntryInfo,EntryNode> entryNodes,
			final FeatureEntryInfo    entry
		){
			// Creates the store node on first use and puts it straight under the root. Later
			// entries of the same store reuse it.
			final Store          store        = dialog.getUserService().getStore(entry.getStoreType(),false);
			EntryNode            storeEntry   = localNodes.get(store);
			if(storeEntry == null){
				storeEntry = new EntryNode(dialog.getGuiStoreElement(store),this,EntryNodeState.LOCAL);
				localNodes.put(store,storeEntry);
				addChild(storeEntry);
			}

			// create path of local elements
			EntryNode       parent     = storeEntry;
			EntryNode       node       = null;
			// When the entry's root class differs from the store class, the first child of that
			// class returned by the store is inserted between the store and the entry. Its
			// ancestors up to the store are inserted too, each reused if already present.
			final Class<? extends StoreElement> rootClass  = entry.getRootClass();
			if(!store.getClass().equals(rootClass)){
				final StoreElement localRoot = store.getChildren(rootClass,true).getFirst();
				if(localRoot != null){
					final LinkedList<StoreElement> path = new LinkedList<StoreElement>();
					path.addFirst(localRoot);
					// The upward walk stops at the store itself, so the store node is not inserted
					// a second time inside its own subtree.
					for(StoreElement p = localRoot.getParent(); p != null && !store.equals(p); p = p.getParent()){
						path.addFirst(p);
					}
					for(final StoreElement localElement : path){
						node = localNodes.get(localElement);
						if(node == null){
							node = new EntryNode(dialog.getGuiStoreElement(localElement),parent,EntryNodeState.LOCAL);
							localNodes.put(localElement,node);
							parent.addChild(node);
						}
						parent = node;
					}
				}
			}

			// feature path elements
			for(final FeatureEntryInfo pathEntry : dialog.getEntryInfos(entry.getIdPath())){
				final StoreElement localElement = dialog.getLocalElement(pathEntry);
				if(localElement != null){
					// local
					node = localNodes.get(localElement);
					if(node == null){
						node = new EntryNode(dialog.getGuiStoreElement(localElement),parent,EntryNodeState.LOCAL);
						localNodes.put(localElement,node);
						parent.addChild(node);
					}
					parent = node;
				}else{
					// feature element
					node = entryNodes.get(pathEntry);
					if(node == null){
						node = new EntryNode(dialog,pathEntry,parent,EntryNodeState.PATH_ENTRY_NEW);
						entryNodes.put(pathEntry,node);
						parent.addChild(node);
					}
					parent = node;
				}
			}

			// feature entry
			final StoreElement localElement = dialog.getLocalElement(entry);
			if(localElement != null){
				// local
				node = localNodes.get(localElement);
				if(node == null){
					node = new EntryNode(dialog,entry,parent,EntryNodeState.FEATURE_ENTRY_UPDATE);
					localNodes.put(localElement,node);
					parent.addChild(node);
				}
			}else{
				// feature element
				node = entryNodes.get(entry);
				if(node == null){
					node = new EntryNode(dialog,entry,parent,EntryNodeState.FEATURE_ENTRY_NEW);
					entryNodes.put(entry,node);
					parent.addChild(node);
				}
			}
			// The caller derives the expansion path from this node's parent chain.
			return node;
		}

		private EntryNode createEntityNode(
			final InstallFeatureDialog dialog,
			final Map<StoreElement,EntryNode> localNodes,
			final FeatureEntryInfo entry
		) {
			// Each entity entry gets a fresh ENTITIES node under the content store node, with no
			// deduplication. The content store node is created here if no feature entry created
			// it.
			final Store store = dialog.getUserService().getStore(Store.Type.CONTENTSTORE,false);
			EntryNode contentStoreNode = localNodes.get(store);
			if (contentStoreNode == null) {
				contentStoreNode = new EntryNode(dialog.getGuiStoreElement(store),this,EntryNodeState.LOCAL);
				localNodes.put(store, contentStoreNode);
				addChild(contentStoreNode);
			}

			final EntryNode node = new EntryNode(dialog,entry,contentStoreNode);
			contentStoreNode.addChild(node);
			return node;
		}
		
		void addChild(final TreeNode child) { _children.add(child); }
		
		public TreeNode getChildAt(final int index) { return _children.get(index); }
		public int getChildCount() { return _children.size(); }
		public TreeNode getParent() { return null; }
		public int getIndex(final TreeNode node) { return _children.indexOf(node); }
		/**
		 * Children are allowed only when there are already some, so an empty root reports itself
		 * as a leaf.
		 */
		public boolean getAllowsChildren() { return !_children.isEmpty(); }
		public boolean isLeaf() { return _children.isEmpty(); }
		public Enumeration<TreeNode> children() { return Collections.enumeration(_children); }
		/**
		 * Returns the internal list itself. The constructor expands each path in it.
		 */
		public List<TreePath> getFeatureEntryPaths() { return _featureEntryPaths; }
	}
	
	/**
	 * Tree node for either a feature entry (_entry set) or a plain local element (_entry null). It
	 * holds the precomputed label, icon, store type and state that the renderers and goto action
	 * read.
	 */
	private static class EntryNode implements TreeNode {
		private final FeatureEntryInfo _entry; // null => local element
		private final StoreElement _localElement;
		private final TreeNode _parent;
		private final List<TreeNode> _children;

		private final EntryNodeState _state;
		private final Store.Type _storeType;
		private final String _label;
		private final Icon _icon;
		
		EntryNode(final InstallFeatureDialog dialog, final FeatureEntryInfo entry, final TreeNode parent, final EntryNodeState state) {
			_entry = entry;
			// Resolved once at construction. The goto action later takes its id from this value.
			_localElement = dialog.getLocalElement(entry);
			_parent = parent;
			_state = state;
			_children = new ArrayList<TreeNode>();

			_storeType = entry.getStoreType();
			// Feature nodes are labelled with the entry reference's uid, and their icon is looked
			// up from the referenced element class.
			_label     = entry.getEntryReference().getUid();
			_icon      = StoreElementIcons.getIcon(entry.getEntryReference().getElementClass());
		}

		/**
		 * Construct an entry node containing the given amount of entities.
		 *
		 * @param dialog the install dialog
		 * @param entry  the {@link FeatureEntryInfo}
		 * @param parent the parent node
		 */
		EntryNode(final InstallFeatureDialog dialog, final FeatureEntryInfo entry, final TreeNode parent) {
			_entry = entry;
			_localElement = dialog.getLocalElement(entry);
			_parent = parent;
			_state = EntryNodeState.ENTITIES;
			_children = new ArrayList<TreeNode>();

			_storeType = Store.Type.CONTENTSTORE;
			// Label combines uid and entity count, for example "news: 5 Entities", with the
			// content icon.
			_label     = entry.getEntryReference().getUid() + ": " + entry.getEntityCount() + " Entities";
			_icon      = StoreElementIcons.getIcon(Content2.class);
		}
		
		/**
		 * Local node built from the GUI wrapper, taking its language-specific label and icon.
		 * _entry is null, so the table shows no state text or counts for it.
		 */
		EntryNode(final GuiStoreElement element, final TreeNode parent, final EntryNodeState state) {
			_entry = null;
			_localElement = element.getStoreElement();
			_parent = parent;
			_state = state;
			_children = new ArrayList<TreeNode>();
			_storeType = element.getStoreType();
			_label     = element.getLanguageSpecificLabel();
			_icon      = element.getIcon();
		}
		
		public void addChild(final TreeNode child) { _children.add(child); }
		public FeatureEntryInfo getEntry() { return _entry; }
		public StoreElement getLocalElement() { return _localElement; }
		/**
		 * Only the two feature entry states count, which drives the bold font in the tree column.
		 */
		public boolean isFeatureEntryNode() { return _entry != null && (EntryNodeState.FEATURE_ENTRY_NEW.equals(_state) || EntryNodeState.FEATURE_ENTRY_UPDATE.equals(_state)); }
		public EntryNodeState getState() { return _state; }
		public Store.Type getStoreType() { return _storeType; }
		/**
		 * Hierarchic entries get a " (...)" suffix, for example "products" becomes "products
		 * (...)".
		 */
		public String getLabel() { return (_entry != null && _entry.isHierarchic()) ? (_label + " (...)") : _label; }
		public Icon getIcon() { return _icon; }
		public TreeNode getChildAt(final int index) { return _children.get(index); }
		public int getChildCount() { return _children.size(); }
		public TreeNode getParent() { return _parent; }
		public int getIndex(final TreeNode node) { return _children.indexOf(node); }
		public boolean getAllowsChildren() { return !_children.isEmpty(); }
		public boolean isLeaf() { return _children.isEmpty(); }
		public Enumeration<TreeNode> children() { return Collections.enumeration(_children); }
	}
	
	/**
	 * Goto action that remembers the id of the chosen node's local element, with -1 meaning no
	 * target. It stays enabled only while an id is set.
	 */
	private static class GotoElementAction extends AbstractAction {
		private static final long serialVersionUID = 0L;
		private final GuiHost _host;
		private long          _elementId;
		
		GotoElementAction(final GuiHost host) {
			super(host.getResourceBundle().getString("fs-resource.fs.client.feature.FeatureEntriesDialog.showInClient"));
			_host = host;
			_elementId = -1;
		}
		
		/**
		 * Only local elements that are IDProviders yield an id. Nodes without a local element, and
		 * null, disable the action.
		 */
		void setEntryNode(final EntryNode node) {
			_elementId = -1;
			if(node != null){
				final StoreElement element = node.getLocalElement();
				if(element instanceof IDProvider){
					_elementId = ((IDProvider)element).getId();
				}
			}
			setEnabled(_elementId != -1);
		}
		
		/**
		 * Asks the host to navigate to the remembered element id in the client tree.
		 */
		public void actionPerformed(final ActionEvent e) {
			if(_elementId != -1){
				_host.gotoTreeNode(_elementId);
			}
		}
	}
}
