/*
 * Edits a database select statement through a wizard: a result-table field with a chooser button,
 * an AND/OR combination selector, a toolbar and a table of constraint columns, all backed by one
 * QueryBuilder2. setSelectStatement loads a Select into the builder and reads its parameter
 * values. UI actions change the builder, whose observer callback onQueryChanged re-syncs the field
 * and combo box and records a "query" change in the change support. getSelectStatement rebuilds
 * the query only when such a change is recorded, then writes the parameter values back. The Swing
 * component is built lazily by getComponent, and setEnabled reads its widgets directly, so
 * getComponent must run before it.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.RefChooserDialog;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.QueryBuilder2;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.ChangeSupport;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.FixedPanel;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.views.swing.common.query.Parameters;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.EntityTypeComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * View class for query/report property pages.
 *
 */
public class WizardBasedSelectDefinitionView implements SelectDefinitionView {

	/**
	 * Identifiers given through GuiUtil.setGuiTestName or the buttons' setGuiTestIdentifier to the
	 * result-table selector, the combination combo box and the two toolbar buttons.
	 */
	public static final String QUERY_PROPERTIES_FROM_TABLE_SELECTOR = "QueryProperties.FromTableSelector";
	public static final String QUERY_PROPERTIES_COMBINATION_MODE = "QueryProperties.combinationMode";
	public static final String QUERY_PROPERTIES_ADD_QUERY_COLUMN = "QueryProperties.addQueryColumn";
	public static final String QUERY_PROPERTIES_ADD_QUERY_ROW = "QueryProperties.addQueryRow";
	/**
	 * Foreground of the result-table field: light grey for the parenthesised placeholder shown
	 * when no entity type is set, deep grey once one is set.
	 */
	private static final Color TEXT_INACTIVE_TEXT = FsColors.Font.LIGHTGREY;
	private static final Color TEXT_ACTIVE_TEXT = FsColors.Font.DEEPGREY;
	
	private final SpecialistsBroker _broker;
	private final LocalizationAgent _localizationAgent;
	
	/**
	 * Set by setEnabled and combined with a chosen entity type in canEditConstraints; it also
	 * decides whether header clicks open the context menu.
	 */
	private boolean _editable;
	/**
	 * Shared by the table model, header renderer, cell renderer and cell editor; its observer
	 * notifications are the only path into onQueryChanged.
	 */
	private QueryBuilder2 _constraintsModel;
	/**
	 * Read from the loaded statement and written onto the returned one by getSelectStatement; a
	 * null statement leaves an empty list.
	 */
	private List<Parameters.Value> _parameterValues;

	private FsTextField _resultTable;
	private Action _resultTableSelect;
	private JComboBox _constraintsCombinationMode;
	private ButtonBarImpl _constraintsTableToolbar;
	private FsTable _constraintsTable;

	private ConstraintsTableModel _constraintsTableModel;

	/**
	 * Holds the "query" change entry that getSelectStatement checks; beUnchanged clears it.
	 */
	private ChangeSupport<Object> _changeSupport;
	/**
	 * Null until the first getComponent call; also used as the parent for the chooser dialogs.
	 */
	private JComponent _component;

	/**
	 * Create a new view for query/report property pages.
	 *
	 * @param schema the schema providing the session
	 * @param broker the specialists broker
	 */
	public WizardBasedSelectDefinitionView(final Schema schema, SpecialistsBroker broker) {
		_broker = broker;
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

		_changeSupport = new ChangeSupport<Object>();
		_constraintsModel = new QueryBuilder2(schema.getSession(false));
		// The observer is registered before any widget exists; the update helpers it reaches check
		// their widgets for null, so notifications during setSelectStatement before getComponent
		// do not fail.
		_constraintsModel.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				onQueryChanged((QueryBuilder2.Change)arg);
			}
		});

		_constraintsTableModel = new ConstraintsTableModel(_constraintsModel, _broker);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Mode getType() {
		return Mode.WIZARD;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSelectStatement(Select statement) throws IllegalArgumentException {
		// A null statement resets the builder and drops all parameter values instead of parsing
		// anything.
		if (statement == null) {
			_constraintsModel.reset();
			_parameterValues = new ArrayList<Parameters.Value>();
		} else {
			// Any failure while building from the statement or reading its parameters is rethrown
			// as IllegalArgumentException, matching the declared throws clause.
			try {
				_constraintsModel.buildFromQuery(statement);
				_parameterValues = Parameters.read(statement);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Select getSelectStatement() {
		// Commits a pending cell edit first so the edited value reaches the builder before the
		// query is read.
		stopCellEditing();
		// Rebuilds only when a "query" change is recorded; otherwise the query the builder already
		// holds is returned as is.
		if (_changeSupport.getChanges(this).get("query") != null) {
			_constraintsModel.buildQuery();
		}

		Select select = _constraintsModel.getQuery();
		// Parameter values are written onto the returned select on every call.
		Parameters.write(select, _parameterValues);

		return select;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled(boolean enabled) {
		_editable = enabled;
		// The field stays read-only even when enabled; the result table is changed only through
		// the selector action.
		_resultTable.setEditable(false);
		_resultTableSelect.setEnabled(enabled);
		_constraintsTable.setEnabled(enabled);
		// The combo box and toolbar depend on the editable flag too, so they are refreshed here.
		updateConstraintsTools();
	}

	private void updateConstraintsTools() {
		_constraintsCombinationMode.setEnabled(canEditConstraints());
		_constraintsTableToolbar.update();
	}

	private boolean canEditConstraints() {
		// Both conditions are needed: for example an enabled view with no result table chosen yet
		// keeps the combo box and add-column button disabled.
		return _editable && _constraintsModel.getEntityType() != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addChangeListener(SignalListener listener) {
		_changeSupport.addListener(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeChangeListener(SignalListener listener) {
		_changeSupport.removeListener(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beUnchanged() {
		_changeSupport.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		// Built once; later calls return the same panel.
		if (_component == null) {
			_component = createComponent();
		}
		return _component;
	}

	/**
	 * Create the Swing component of this view.
	 */
	private JComponent createComponent() {
		// Rows laid out below: label, field and selector; label and combo box; the toolbar at the
		// line end; then the table filling the remaining space.
		ViewPanel panel = GridBag.panel(_broker, false);

		// result table selection
		_resultTable = new FsTextField("", 30);
		JLabel label = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.Query_resultTable"));
		label.setLabelFor(_resultTable);
		// An Action rather than a plain listener, so setEnabled can switch the selector button on
		// and off through it.
		_resultTableSelect = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				onResultTableSelect();
			}
		};
		StoreHoverButton resultTableSelector = new StoreHoverButton(_resultTableSelect, Store.Type.TEMPLATESTORE, IconLibrary.selectFile);
		GuiUtil.setGuiTestName(resultTableSelector, QUERY_PROPERTIES_FROM_TABLE_SELECTOR);
		panel.add(label, GridBag.forLabel().getConstraints());
		panel.add(_resultTable, GridBag.forCell().horizontal(1.0).getConstraints());
		panel.add(resultTableSelector, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

		// query combination mode
		_constraintsCombinationMode = new JComboBox<Combination>(Combination.values());
		// Selections are forwarded to the builder through onCombinationModeChanged.
		_constraintsCombinationMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCombinationModeChanged();
			}
		});
		// Shows the localized text for each constant instead of its enum name.
		_constraintsCombinationMode.setRenderer(new CombinationRenderer());
		GuiUtil.setGuiTestName(_constraintsCombinationMode, QUERY_PROPERTIES_COMBINATION_MODE);

		JLabel combinationModeLabel = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.Query_combinationMode"));
		combinationModeLabel.setLabelFor(_constraintsCombinationMode);
		panel.add(combinationModeLabel, GridBag.forLabel().getConstraints());
		panel.add(_constraintsCombinationMode, GridBag.forRemainingCells().getConstraints());

		// toolbar and constraint table

		_constraintsTableToolbar = ButtonBarImpl.create(Store.Type.TEMPLATESTORE);

		// The buttons' update callbacks consult canEditConstraints, so updateConstraintsTools must
		// run after editable state or entity type changes.
		appendToolbar(_constraintsTableToolbar);

		panel.add(_constraintsTableToolbar.getComponent(), GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());

		_constraintsTable = FsTable.create(_constraintsTableModel, true);
		_constraintsTable.setOpaque(false);

		_constraintsTable.setShowGrid(false);
		// Base height for every row; updateRowHeights raises individual rows above it when
		// renderers need more room.
		_constraintsTable.setRowHeight(48);
		// Autoresize is off so columns keep the 220 pixel width set by the column listener, and
		// the scroll pane scrolls sideways instead of squeezing them.
		_constraintsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);  
		_constraintsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Reordering is off, though getColumnKey still converts view to model indexes.
		_constraintsTable.getTableHeader().setReorderingAllowed(false);

		// The header renderer reads the builder's mode on each paint, so the AND/OR words between
		// columns follow mode changes.
		_constraintsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(_broker, _constraintsModel));
		_constraintsTable.getTableHeader().addMouseListener(new ContextMenuListener());

		// Renderer and editor are separate instances so the component being edited is not the one
		// used to paint other cells.
		_constraintsTable.setDefaultRenderer(Object.class, new ConstraintVisualizer(_broker, _constraintsModel));
		_constraintsTable.setDefaultEditor(Object.class, new ConstraintVisualizer(_broker, _constraintsModel));

		// A replaced column model would lack the width listener, so one is attached to each new
		// model; the call after adding the scroll pane covers the initial model.
		_constraintsTable.addPropertyChangeListener("columnModel", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				listenToColumnModel();
			}
		});
		panel.add(new WheelingScrollPane(_constraintsTable), GridBag.forExpansionCell().getConstraints());
		listenToColumnModel();

		// Notifications that arrived before the widgets existed were skipped, so the field and
		// combo box are synced with the builder's current state here.
		updateResultTable(_constraintsModel.getEntityType());
		updateConstraintsMode(_constraintsModel.isAndMode());

		return panel;
	}

	/**
	 * Each call adds a new listener to the current model; a previous model keeps its own.
	 */
	private void listenToColumnModel() {
		TableColumnModel model = _constraintsTable.getColumnModel();
		model.addColumnModelListener(new ConstraintsTableColumnModelListener(model));
	}

	private void appendToolbar(ButtonBarImpl toolbar) {

		toolbar.addButton(new ButtonBar.Button.UpdatableModel() {
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.createColumnIcon);
				button.setToolTipText(_localizationAgent.getMessage("fs-resource.gui.ui.views.QueryWizard_addColumn"));
				button.setGuiTestIdentifier(QUERY_PROPERTIES_ADD_QUERY_COLUMN);
			}
			public void update(ButtonBar.Button button) {
				button.setEnabled(canEditConstraints());
			}
			// Commits any cell edit, then opens the reference chooser for the current entity type
			// and reads its result right after show returns.
			public void onActivation(ExecutionContext executionContext) {
				stopCellEditing();
				final Window window = SwingUtilities.getWindowAncestor(_component);
				final RefChooserDialog dialog = new RefChooserDialog(window);

				dialog.show(_constraintsModel.getEntityType());

				final String[] attribute = dialog.getReference();
				// A column is added only when the dialog ended with OK and returned a non-empty
				// attribute path.
				if ((dialog.getStatus() == RefChooserDialog.STATUS_OK) && (attribute != null) && (attribute.length > 0)) {
					_constraintsModel.addAttribute(attribute);
				}
				// Refreshed because the first column added enables the add-row button.
				updateConstraintsTools();
			}
		});
		toolbar.addButton(new ButtonBar.Button.UpdatableModel() {
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.getIcon("wf-new-row"));
				button.setToolTipText(_localizationAgent.getMessage("fs-resource.gui.ui.views.QueryWizard_addRow"));
				button.setGuiTestIdentifier(QUERY_PROPERTIES_ADD_QUERY_ROW);
			}
			public void update(ButtonBar.Button button) {
				// Adding rows also needs at least one constraint column to put values in.
				button.setEnabled(canEditConstraints() && _constraintsTableModel.getColumnCount() > 0);
			}
			public void onActivation(ExecutionContext executionContext) {
				stopCellEditing();
				_constraintsTableModel.addRow();
				// A new row starts at the base height, so heights are recomputed from the
				// renderers.
				updateRowHeights();
				updateConstraintsTools();
			}
		});
	}

	private void stopCellEditing() {
		// Null before getComponent has run, for example when getSelectStatement is called first.
		if (_constraintsTable != null) {
			_constraintsTable.stopCellEditing();
		}
	}
	
	/**
	 * For each row, starts from the table's base height and raises it to the tallest prepared
	 * renderer's preferred height; for example cells of 40 and 70 give 70, while cells all of 30
	 * keep 48.
	 */
	private void updateRowHeights() {
		for (int row=0; row < _constraintsTable.getRowCount(); row++) {
            int rowHeight = _constraintsTable.getRowHeight();

            for (int column = 0; column < _constraintsTable.getColumnCount(); column++) {
                final Component comp = _constraintsTable.prepareRenderer(_constraintsTable.getCellRenderer(row, column), row, column);
                rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
            }
            _constraintsTable.setRowHeight(row, rowHeight);
        }
	}

	// -----------------------------------------------------------------------------------------------------------------
	// event callbacks
	// -----------------------------------------------------------------------------------------------------------------

	private void onResultTableSelect() {
		// The comparator sorts the offered tables and drops entries it judges equal.
		Collection<EntityType> entityTypes = new TreeSet<EntityType>(new EntityTypeComparator());
		entityTypes.addAll(_constraintsModel.getPossibleResultTables());

		SelectResultTableDialog dialog = new SelectResultTableDialog(_component, _broker);

		EntityType currentEntityType = _constraintsModel.getEntityType();
		dialog.open(entityTypes, currentEntityType);
		if (dialog.isConfirmed()) {
			EntityType newEntityType = dialog.getTable();
			// Choosing the current table again keeps the existing constraints; a different one
			// resets the builder, discarding them, before setting the new type.
			if (!newEntityType.equals(currentEntityType)) {
				_constraintsModel.reset();
				_constraintsModel.setEntityType(newEntityType);
				// The entity type gates the combo box and toolbar, so they are refreshed after the
				// switch.
				updateConstraintsTools();
			}
		}
	}

	private void onCombinationModeChanged() {
		// Anything other than AND_MODE, including a null selection, puts the builder into OR mode.
		_constraintsModel.setAndMode(Combination.AND_MODE.equals(_constraintsCombinationMode.getSelectedItem()));
	}

	private void onQueryChanged(QueryBuilder2.Change change) {
		// Only result-table and mode changes touch widgets; other change types fall through to
		// default.
		switch (change.getType()) {
		case QueryBuilder2.Change.RESULTTABLE_CHANGED: // result table changed
			updateResultTable(change.getResultTable());
			break;
		case QueryBuilder2.Change.MODE_CHANGED: // combination mode changed
			updateConstraintsMode(change.isAndMode());
			break;
		default:
			break;
		}
		// Every notification, whatever its type, records a "query" change so getSelectStatement
		// rebuilds the query.
		_changeSupport.update(this, "query", true, false);
	}

	private void updateConstraintsMode(boolean andMode) {
		// Null before getComponent has built the combo box.
		if (_constraintsCombinationMode != null) {
			_constraintsCombinationMode.setSelectedItem(andMode ? Combination.AND_MODE : Combination.OR_MODE);
		}
	}

	private void updateResultTable(EntityType entityType) {
		if (_resultTable != null) {
			if (entityType == null) {
				// Placeholder shown in parentheses and light grey when no result table is set.
				_resultTable.setText('(' + _localizationAgent.getMessage("fs-resource.gui.ui.views.Query_selectResultTable") + ')');
				_resultTable.setForeground(TEXT_INACTIVE_TEXT);
			} else {
				_resultTable.setText(entityType.getName());
				_resultTable.setForeground(TEXT_ACTIVE_TEXT);
			}
		}
	}

	/**
	 * Each constant carries the resource key the combo box renderer localizes.
	 */
	private enum Combination {
		AND_MODE("fs-resource.gui.ui.views.Query_combinationModeAnd"),
		OR_MODE("fs-resource.gui.ui.views.Query_combinationModeOr"),
		;

		private String _key;

		Combination(String key) {
			_key = key;
		}
		
		public String resourceKey() {
			return _key;
		}

		/**
		 * Matches a constant name case-insensitively, upper-casing with the English locale so the
		 * default locale cannot change the letters; for example "or_mode" gives OR_MODE, while
		 * null or an unknown name gives AND_MODE.
		 */
		public static Combination from(String align) {
			if (align != null) {
				try {
					return valueOf(align.toUpperCase(Locale.ENGLISH));
				} catch (IllegalArgumentException e) {
					// do nothing
				}
			}
			return AND_MODE;
		}
	}

	/**
	 * Fixes each newly added column at a 220 pixel preferred width and makes it non-resizable; the
	 * other callbacks do nothing.
	 */
	private static class ConstraintsTableColumnModelListener implements TableColumnModelListener {

		private final TableColumnModel _model;

		public ConstraintsTableColumnModelListener(TableColumnModel model) {
			_model = model;
		}

		@Override
		public void columnAdded(TableColumnModelEvent e) {
			// The event's to-index is the position of the added column in the model.
			int index = e.getToIndex();
			TableColumn column = _model.getColumn(index);
			column.setPreferredWidth(220);
			column.setResizable(false);
		}

		@Override
		public void columnRemoved(TableColumnModelEvent e) {
			// do nothing
		}

		@Override
		public void columnMoved(TableColumnModelEvent e) {
			// do nothing
		}

		@Override
		public void columnMarginChanged(ChangeEvent e) {
			// do nothing
		}

		@Override
		public void columnSelectionChanged(ListSelectionEvent e) {
			// do nothing
		}
	}

	private class CombinationRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value instanceof Combination) {
				value = _localizationAgent.getMessage(((Combination)value).resourceKey());
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Paints a header cell as the column title plus, to its right, the localized AND or OR word
	 * linking it to the next column; the title label and word panel are reused across calls.
	 */
	private static class HeaderRenderer implements TableCellRenderer {

		private final QueryBuilder2 _contraintsModel;
		private final String _and;
		private final String _or;

		private final JLabel _column;
		private final JPanel _combination;

		HeaderRenderer(SpecialistsBroker broker, QueryBuilder2 contraintsModel) {
			_contraintsModel = contraintsModel;
			LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
			_and = localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.andItem");
			_or = localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.orItem");

			_column = new JLabel();
			_column.setBorder(BorderFactory.createRaisedBevelBorder());

			_combination = new FixedPanel((byte) 0, 41);
			_combination.setOpaque(false);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The header value must not be null, as toString is called on it directly.
			_column.setText(value.toString());

			_combination.removeAll();
			// The word goes between columns only: with three columns, columns 0 and 1 show it and
			// column 2 does not.
			if (column < table.getColumnCount()-1) {
				JLabel l = new JLabel(_contraintsModel.isAndMode() ? _and : _or, SwingConstants.CENTER);
				l.setOpaque(false);
				_combination.add(l);
			}

			// A fresh wrapper panel is built for each header cell painted.
			JPanel p = new JPanel(new BorderLayout(0, 0));
			p.add(_column, BorderLayout.CENTER);
			p.add(_combination, BorderLayout.EAST);
			p.setOpaque(false);
			return p;
		}
	}

	private class ContextMenuListener extends MouseAdapter {

		private final JPopupMenu _menu;
		/**
		 * Header x position of the last click while editable, used by getColumnKey to find the
		 * column the menu acts on.
		 */
		private int _triggeringPosition;

		private ContextMenuListener() {
			_menu = new JPopupMenu();

			Action removeColumn = new AbstractAction(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.remove_column")) {
				private static final long serialVersionUID = 2926639000012595531L;
				@Override
				public void actionPerformed(ActionEvent e) {
					removeColumn();
				}
			};
			_menu.add(new JMenuItem(removeColumn));

			Action removeAllColumns = new AbstractAction(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.remove_all_columns")) {
				private static final long serialVersionUID = -3687005924270696677L;
				@Override
				public void actionPerformed(ActionEvent e) {
					removeAllColumns();
				}
			};
			_menu.add(removeAllColumns);

			Action removeAllButSelectedColumns = new AbstractAction(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.remove_all_but_this")) {
				private static final long serialVersionUID = -8452028203256433217L;
				@Override
				public void actionPerformed(ActionEvent e) {
					removeAllColumnsButSelected();
				}
			};
			_menu.add(removeAllButSelectedColumns);
		}

		private void removeColumn() {
			_constraintsModel.removeAttribute(getColumnKey());
			updateConstraintsTools();
		}

		private void removeAllColumns() {
			// Keys are copied into a new set before removal so the loop does not iterate the
			// builder's collection while removeAttribute changes it.
			Collection<Object> keys = new HashSet<Object>(_constraintsModel.attributeKeys());
			for (Object key : keys) {
				_constraintsModel.removeAttribute(key);
			}
			updateConstraintsTools();
		}

		/**
		 * Removes every constraint column except the one under the click, comparing keys with
		 * equals.
		 */
		private void removeAllColumnsButSelected() {
			Object retainKey = getColumnKey();
			Collection<Object> keys = new HashSet<Object>(_constraintsModel.attributeKeys());
			for (Object key : keys) {
				if (!key.equals(retainKey)) {
					_constraintsModel.removeAttribute(key);
				}
			}
			updateConstraintsTools();
		}

		private Object getColumnKey() {
			TableColumnModel model = _constraintsTable.getColumnModel();
			// Maps the recorded x position to a view column, then to a model column, then to the
			// constraint key the table model holds for it.
			int viewColumn = model.getColumnIndexAtX(_triggeringPosition);
			int modelColumn = _constraintsTable.convertColumnIndexToModel(viewColumn);
			return _constraintsTableModel.getColumnKey(modelColumn);
		}

		public void mouseClicked(MouseEvent e) {
			if (_editable) {
				// The position is recorded on any click while editable, but the menu opens only
				// for the middle or right button.
				_triggeringPosition = e.getX();
				int mods = e.getModifiers();
				if (((mods & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) || ((mods & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK)) {
					_menu.show(_constraintsTable, e.getX(), e.getY());
				}
			}
		}
	}
}
