/*
 * Shows the page-reference-folder children of a site store folder as a numbered table and lets the
 * user reorder them with move-up and move-down buttons. createComponent builds the button bar and
 * the table, and loadView then fills the table model from the element. storeView writes the table
 * order back through the folder. Each button press swaps two rows in the model and reports the
 * view as modified under the TABLE key. loadView, storeView and updateViewStates use fields that
 * are only set in createComponent, so createComponent has to run first.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore;

import de.galbevo.common.CheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class MenuOrderView extends AbstractSettingsView<SiteStoreFolder> {

	/**
	 * These keys name the buttons and the table for GUI tests, and TABLE is also the key passed to
	 * notifyModification.
	 */
	private static final String MOVE_UP = "SiteStoreFolder.menuOrder.moveUp";
	private static final String MOVE_DOWN = "SiteStoreFolder.menuOrder.moveDown";
	private static final String TABLE = "SiteStoreFolder.menuOrder";

	private ButtonBarImpl _buttonBar;
	private FsTable _table;
	private MenuOrderTableModel _tableModel;

	public MenuOrderView(final SiteStoreFolder element, final ViewContext context) {
		super(element, context);
	}


	@Override
	public View.Identifier getIdentifier() {
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.MENU_ORDERING);
	}

	@Override
	public Icon getIcon() {
		return IconLibrary.viewsTabIconMenuOrder;
	}


	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		final JPanel component = GridBag.panel(_context);

		_buttonBar = ButtonBarImpl.create(Store.Type.SITESTORE);
		_buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(final ButtonBar.Button button) {
				button.setIcon(IconLibrary.UP);
				button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_MoveUp2Msg"));
				button.setGuiTestIdentifier(MOVE_UP);
			}

			@Override
			public void update(final ButtonBar.Button button) {
				// getSelectedRow returns -1 when nothing is selected, so the test against 0
				// disables the button both with no selection and on the first row.
				button.setEnabled(MenuOrderView.this.isEnabled() && _table.getSelectedRow() > 0);
			}

			@Override
			public void onActivation(final ExecutionContext executionContext) {
				// The index is read before the move so the selection can follow the moved folder;
				// for example, moving row 3 up swaps it with row 2, and row 2 is then selected and
				// scrolled into view.
				final int selectedRow = _table.getSelectedRow();
				_tableModel.moveUp(_table.getSelectedRow());
				_table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
				_table.scrollRectToVisible(_table.getCellRect(selectedRow - 1, 0, true));
				// hasChanged stays true after any move, even one that restores the loaded order,
				// until the next load or store.
				notifyModification(TABLE, _tableModel.hasChanged(), false);
			}
		});
		_buttonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(final ButtonBar.Button button) {
				button.setIcon(IconLibrary.DOWN);
				button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_MoveDown2Msg"));
				button.setGuiTestIdentifier(MOVE_DOWN);
			}

			@Override
			public void update(final ButtonBar.Button button) {
				// The button needs a selection that is not the last row; with four rows the last
				// index is 3, so selecting row 3 disables it.
				button.setEnabled(MenuOrderView.this.isEnabled() && _table.getSelectedRowCount() > 0 && _table.getSelectedRow() < _table.getRowCount() - 1);
			}

			@Override
			public void onActivation(final ExecutionContext executionContext) {
				final int selectedRow = _table.getSelectedRow();
				_tableModel.moveDown(_table.getSelectedRow());
				_table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
				_table.scrollRectToVisible(_table.getCellRect(selectedRow + 1, 0, true));
				notifyModification(TABLE, _tableModel.hasChanged(), false);
			}
		});
		component.add(_buttonBar.getComponent(),
				GridBag.forRemainingCells()
						.anchorToFirstLineEnd()
						.fillNone()
						.getConstraints()
		);

		// The view context is passed as the broker that the model uses to look up localization and
		// display names.
		_tableModel = new MenuOrderTableModel(_context);
		_table = FsTable.create(_tableModel, false);
		// Single selection keeps getSelectedRow pointing at exactly the row the buttons move.
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// Button states are recomputed only once a selection change has settled, not for
				// every intermediate event.
				if (!e.getValueIsAdjusting()) {
					_buttonBar.update();
				}
			}
		});
		GuiUtil.setStoreType(Store.Type.SITESTORE, _table);
		GuiUtil.setGuiTestName(_table, TABLE);

		// the table gets its own scroll pane below the button bar
		component.add(new WheelingScrollPane(_table),
				GridBag.forRemainingCells()
						.fillBoth()
						.vertical(1.0)
						.getConstraints()
		);

		return wrapInScrollpane(component);
	}

	@Override
	protected void loadView() {
		_tableModel.load(_element);
	}

	@Override
	protected void storeView() {
		_tableModel.store(_element);
	}

	@Override
	protected void updateViewStates() {
		_buttonBar.update();
		// The table can only be edited while the view is enabled.
		_table.setEditable(isEnabled());
	}

	/**
	 * Holds the folders in menu order, so a folder's list index is its row and its position in the
	 * menu.
	 */
	private static class MenuOrderTableModel extends AbstractTableModel {

		private static final int COLUMN_POSITION = 0;
		private static final int COLUMN_NAME = 1;

		private final SpecialistsBroker _broker;
		private final List<PageRefFolder> _folders;
		/**
		 * Set by every move and cleared by load and store.
		 */
		private boolean _changed;

		MenuOrderTableModel(final SpecialistsBroker broker) {
			_broker = broker;
			_folders = new ArrayList<PageRefFolder>();
		}

		@Override
		public int getRowCount() {
			return _folders.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
				case COLUMN_POSITION:
					return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_PositionMsg");
				case COLUMN_NAME:
					return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.tree.store.sitestore_MenulevelTabTitlePrefix");
				default:
					return super.getColumnName(column);
			}
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			switch (columnIndex) {
				case COLUMN_POSITION:
					// The position is computed from the row index, one-based, so after a swap the
					// numbers stay 1 to n while the names change places.
					return rowIndex + 1;
				case COLUMN_NAME:
					final PageRefFolder pageRefFolder = _folders.get(rowIndex);
					return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(pageRefFolder);
			}
			return null;
		}

		public void moveUp(final int row) {
			Collections.swap(_folders, row, row - 1);
			_changed = true;
			// A swap changes only two adjacent rows, so only those two are refreshed.
			fireTableRowsUpdated(row - 1, row);
		}

		public void moveDown(final int row) {
			Collections.swap(_folders, row, row + 1);
			_changed = true;
			fireTableRowsUpdated(row, row + 1);
		}

		public void load(final SiteStoreFolder siteStoreFolder) {
			_changed = false;
			_folders.clear();
			// Only PageRefFolder children are listed, so other kinds of children never appear in
			// the table and are not passed to moveChild on store.
			for (final PageRefFolder child : siteStoreFolder.getChildren(PageRefFolder.class)) {
				_folders.add(child);
			}
			fireTableDataChanged();
		}

		public void store(SiteStoreFolder siteStoreFolder) {
			// For a DefaultStoreElement, privileged access is requested with the same value before
			// the moves and returned after them.
			if (siteStoreFolder instanceof DefaultStoreElement) {
				((DefaultStoreElement)siteStoreFolder).requestPrivilegedAccess(40);
			}
			try {
				for (final PageRefFolder folder : _folders) {
					// moveChild is called once per folder, in table order from first to last.
					siteStoreFolder.moveChild(folder);
				}
			} catch (CheckedException e) {
				Logging.logError("Failure changing menu order", e, MenuOrderView.class);
			}
			if (siteStoreFolder instanceof DefaultStoreElement) {
				((DefaultStoreElement)siteStoreFolder).returnPrivilegedAccess(40);
			}
			_changed = false;
		}

		public boolean hasChanged() {
			return _changed;
		}
	}
}
