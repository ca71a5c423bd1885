/*
 * Builds and drives a SwingX tree table that lists the sub-forms of a list gadget. Installation
 * first builds toolbar and popup actions from the form's configured action entries and from the
 * data source's action handler. It then wires one shared Handler as mouse, key, selection,
 * sub-form modification and lock listener, and finally applies the configured selection mode, grid
 * lines and row height. The tree table is created lazily on first access, with one column,
 * renderer and optional editor per form data renderer of the model. Each user event becomes a
 * GadgetActionEvent holding the selected rows, the last selected form ids and the change state;
 * the action handler receives it first and the UI handle processor second. The selection is stored
 * as form ids and restored later by looking those ids up again.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.events.ModificationAware;
import de.galbevo.common.base.events.ModificationListener;
import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomColumnList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptor;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionHandler;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.DefaultActions;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomActionEntries;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.SubFormViewActionFactory;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.SubFormRequest;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockListener;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer.FormDataCellEditorWrapper;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer.FormDataCellRendererWrapper;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer.FormDataTreeCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModificationAware;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModificationListener;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;

/**
 * A user interface for an FsList component in Swing.
 */
public class FsListGadgetUI extends BasicGadgetUI {
	/**
	 * Logger
	 */
	private static final Class<?> LOGGER = FsListGadgetUI.class;

	/**
	 * Gadget whose context supplies the form, store type, data model, viewport and find bar used
	 * throughout this UI.
	 */
	private final FsListSwingGadget _gadget;
	/**
	 * Null until installActions runs; getActions, createSubFormActions and the Handler constructor
	 * all read it, so the UI must be installed before they are used.
	 */
	private Actions _actions;
	private Handler _handler;
	/**
	 * Created again on each installActions call from the form's data factory; it receives every
	 * action, selection and state event built by the Handler.
	 */
	private ActionHandler _actionHandler;
	/**
	 * Stays null when no action was set up; MouseHandler then shows no popup at all.
	 */
	private BasicGadgetActionPopup _popup;
	/**
	 * Built lazily by getTreeTable under this object's lock.
	 */
	private FsListTreeTable _treeTable;

	private FsListGadgetUI(final FsListSwingGadget gadget) {
		_gadget = gadget;
	}

	static FsListGadgetUI createGadgetUI(final FsListSwingGadget gadget) {
		return new FsListGadgetUI(gadget);
	}

	@Override
	public Collection<GadgetAction> getActions() {
		// Returns the synchronized list held by Actions itself, so changes to it show up here.
		return _actions.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<GadgetAction> createSubFormActions() {
		// Builds a new collection on every call; it is empty when the configuration offers no
		// sub-form view actions.
		return _actions.createSubFormActions();
	}

	@Override
	public Handler getHandler() {
		// Created on first use and then reused; the constructor reads the action list, so _actions
		// must already be set and filled, which installActions ensures before its first getHandler
		// call.
		if (_handler == null) {
			_handler = new Handler(_actions);
		}
		return _handler;
	}

	public void processUiContext(GadgetActionEvent.GadgetUIContext uiContext) {

		// The context goes straight to the processor; the action handler is not involved.
		getHandler().getUiHandleProcessor().process(uiContext);

	}

	@Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public void installGadgetUI(final SwingGadget gadget) {
		// Actions come first so that the Handler, created inside installActions, finds the full
		// action list; the listeners and the configuration then reuse that same Handler and tree
		// table.
		installActions();
		installListeners();
		configureGadgetUI();
	}

	@Override
	public void uninstallGadgetUI(final SwingGadget gadget) {
		uninstallRenderer();
		uninstallListeners();
	}

	private void configureGadgetUI() {
		final JXTreeTable treeTable = getTreeTable();
		final GomFsList gomForm = getForm();

		final CommonConfiguration<?> configuration = gomForm.getConfiguration();
		// The configured value is passed on as a ListSelectionModel mode constant.
		treeTable.setSelectionMode(configuration.getSelectionMode().intValue());

		// Three layouts: page-type lists drop the horizontal lines, database-type lists take their
		// row height from the table template, and all other lists show a full grid.
		if (FsListUtil.isPageType(gomForm)) {
			treeTable.setShowHorizontalLines(false);
		} else {
			if (FsListUtil.isDataBaseType(gomForm)) {
				final TableTemplate tableTemplate = ContentModeHelper.loadTableTemplate(getForm(),
						getGadget().getContext().getBroker());
				// With no table template the multiplicand 30 is used; with a font height of 14 and
				// a row margin of 1 that gives (14 + 1) × 30 + 1 = 451 pixels per row.
				configureTableRowHeight(getTreeTable(), tableTemplate != null ? tableTemplate.getRowHeight() : 30);
			} else {
				treeTable.setShowHorizontalLines(true);
				treeTable.setShowVerticalLines(true);
			}
		}
	}

	synchronized FsListTreeTable getTreeTable() {
		if (_treeTable == null) {
			// The synchronized accessor makes sure only one table is built even when several
			// threads ask at once; the visible row count comes from the form's rows setting,
			// called with 10.
			_treeTable = createTreeTable(getGadget().getFsListDataModel());
			_treeTable.setVisibleRowCount(getForm().rows(10));
		}

		return _treeTable;
	}

	FsListTreeTable createTreeTable(final FsListTreeTableModel treeTableModel) {
		final FsListTreeTable treeTable = new FsListTreeTable(treeTableModel);
		// Gives GUI tests a fixed name, "FsListSwingGadget_TREE_TABLE", to find this table by.
		GuiUtil.setGuiTestName(treeTable, FsListSwingGadget.class.getSimpleName() + "_TREE_TABLE");

		// packColumns casts the column factory back to FsListColumnFactory, so this must stay the
		// factory in use.
		treeTable.setColumnFactory(new FsListColumnFactory(this));

		final Store.Type storeType = getGadget().getStoreType();
		de.galbevo.firstspirit.client.gui.util.GuiUtil.setStoreType(storeType, treeTable);

		treeTable.setOpaque(false);

		// The columns exist only after installRenderer has run, and configureColumns below indexes
		// into them, so this order matters.
		installRenderer(treeTable);

		treeTable.setShowsRootHandles(false);
		treeTable.setRootVisible(false);
		treeTable.setColumnControlVisible(false);
		treeTable.setAutoscrolls(true);
		// Editing stays off here; setEnabled switches it on later when the gadget is editable.
		treeTable.setEditable(false);
		treeTable.setEnabled(true);
		treeTable.setExpandsSelectedPaths(true);
		treeTable.setAutoStartEditOnKeyStroke(true);
		// Two clicks toggle a node; MouseHandler also treats a left double-click as an edit
		// request.
		treeTable.setToggleClickCount(2);
		// With auto-resize off, configured column widths are kept and a wide table scrolls
		// horizontally instead of squeezing its columns.
		treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		treeTable.setColumnSelectionAllowed(false);
		treeTable.setTerminateEditOnFocusLost(true);

		treeTable.setRolloverEnabled(false);

		treeTable.addHighlighter(new ColorHighlighter(HighlightPredicate.ROLLOVER_ROW,
				GUIResources.getColor("secondary-selection"), Color.BLACK));

		treeTable.setForeground(Color.GRAY);

		configureColumns(treeTable);

		return treeTable;
	}

	/**
	 * Row height is (font height + 1, plus 5 when the multiplicand is 2 or less) × multiplicand +
	 * row margin; with font height 14 and margin 1, a multiplicand of 2 gives 20 × 2 + 1 = 41 and
	 * a multiplicand of 3 gives 15 × 3 + 1 = 46.
	 */
	static void configureTableRowHeight(final JTable dataBaseTable, final int defaultRowHeightMultiplicand) {
		dataBaseTable.setShowHorizontalLines(true);
		dataBaseTable.setShowVerticalLines(true);

		final int margin = dataBaseTable.getRowMargin();
		int defaultRowHeight = dataBaseTable.getFontMetrics(dataBaseTable.getFont()).getHeight() + 1;
		// Short rows get 5 extra pixels per line, so one- and two-line rows are not cramped.
		if (defaultRowHeightMultiplicand <= 2) {
			defaultRowHeight += 5;
		}
		dataBaseTable.setRowHeight((defaultRowHeight * defaultRowHeightMultiplicand) + margin);
	}

	/**
	 * Caps the visible height near 600 pixels: with a row height of 20, 25 rows take 500 pixels
	 * and stay 25 visible rows, while 40 rows take 800, so diff is -200 and 40 - 200 / 20 = 30
	 * rows are shown.
	 */
	static void sizeTableHeight(final int rowCount, final FsListTreeTable treeTable) {
		final int tableHeight = treeTable.getRowHeight() * rowCount;
		final int diff = 600 - tableHeight;
		treeTable.setVisibleRowCount((diff >= 0) ? rowCount : (rowCount - (Math.abs(diff) / treeTable.getRowHeight())));
	}

	/**
	 * Without configured columns the whole table is packed through packTable with the argument 5;
	 * with configured columns only packColumns of the factory is used.
	 */
	void packColumns(final JXTable treeTable) {
		final GomColumnList configuredColumns = getForm().getConfiguration().getColumns();
		if ((configuredColumns == null) || configuredColumns.isEmpty()) {
			((FsListColumnFactory) treeTable.getColumnFactory()).packTable(treeTable, 5);
		} else {
			((FsListColumnFactory) treeTable.getColumnFactory()).packColumns(treeTable);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void installRenderer(final FsListTreeTable treeTable) {
		final List<Class<?>> columnClasses = new LinkedList<Class<?>>();
		final List<FormDataCellRenderer<?>> cellRenderer = new ArrayList<FormDataCellRenderer<?>>(
				treeTable.getTreeTableModel().getFormDataRenderer());
		// When the model has no renderers, no column classes, columns, renderers or editors are
		// installed here.
		if (cellRenderer.isEmpty()) {
			columnClasses.add(FormData.class);
		} else {
			final FormDataTreeCellRenderer treeCellRenderer = new FormDataTreeCellRenderer();
			// Inserting at index 0 shifts every model renderer one place to the right: renderers A
			// and B become [tree, A, B], so column 1 is drawn by A.
			cellRenderer.add(0, treeCellRenderer);
			for (final FormDataCellRenderer<?> dataCellRenderer : cellRenderer) {
				final Class<?> type = dataCellRenderer.getType();
				columnClasses.add(type);
			}

			treeTable.getTreeTableModel().setColumnClasses(columnClasses.toArray(new Class<?>[columnClasses.size()]));
			treeTable.setTreeCellRenderer(treeCellRenderer);
			createAndAddTableColumns(treeTable, cellRenderer);

			configureColumnHeader(treeTable);

			final TableColumnModel columnModel = treeTable.getColumnModel();
			// Column i is paired with cellRenderer.get(i), which holds because
			// createAndAddTableColumns made exactly one column per renderer in list order.
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				final TableColumn column = columnModel.getColumn(i);

				final FormDataCellRenderer<?> renderer = cellRenderer.get(i);

				// Only editable renderers get an editor; edits made in it reach the gadget as a
				// value change through CellEditorWrapperModificationListener.
				if (renderer.isEditable()) {
					final FormDataCellEditorWrapper cellEditorWrapper =
							new FormDataCellEditorWrapper(renderer, getGadget());
					cellEditorWrapper.addModificationListener(new CellEditorWrapperModificationListener());
					column.setCellEditor(cellEditorWrapper);
				}
				column.setCellRenderer(new FormDataCellRendererWrapper(renderer, getGadget()));
			}
		}
	}

	/**
	 * Unified context for use in action handlers.
	 *
	 * @return the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.GadgetUIContext} of this gadget.
	 */
	GadgetActionEvent.GadgetUIContext createGadgetUIContext() {
		// Unlike the action events the Handler builds, this context holds no selection values: it
		// gets the flag false and an empty value map.
		final SwingGadgetContext<GomFsList> context = getGadget().getContext();

		return new GadgetActionEventImpl.GadgetUIContextImpl(getForm(), getSpecialistsBroker(), false,
				Collections.<String, Object>emptyMap(), context.getElement(), context.getStoreType(),
				context.getPersistencyLanguage(), context.getDisplayLanguage(), context.isDefault(), context.isRelease());
	}

	/**
	 * Each configured entry is resolved to a column index through the column mapping and then gets
	 * its visibility, an optional width and its resize flag; without configured columns, every
	 * column is shown and resizable.
	 */
	private void configureColumns(final JXTreeTable treeTable) {
		final CommonConfiguration<?> configuration = getForm().getConfiguration();
		final GomColumnList columns = configuration.getColumns();

		final int colCount = treeTable.getColumnCount();
		if (columns != null) {
			final Map<Integer, String> columnMapping = configuration.getColumnMapping(getSpecialistsBroker());
			for (final GomColumnList.GomColumnEntry column : columns) {
				// An index outside the table is not thrown here; each setter below logs it and
				// carries on.
				final int index = column.index(getSpecialistsBroker(), columnMapping);
				setColumnVisible(treeTable, index, column.show());

				final int width = column.width();
				// A width of -1 or less keeps the column's default width.
				if (width > -1) {
					setColumnWidth(treeTable, index, width);
				}
				setColumnResizable(treeTable, index, column.resizable());
			}
		} else {
			for (int i = 0; i < colCount; i++) {
				setColumnVisible(treeTable, i, true);
				setColumnResizable(treeTable, i, true);
			}
		}
	}

	/**
	 * The header is removed unless at least one column has a configured name; the scan stops at
	 * the first name it finds.
	 */
	private void configureColumnHeader(final JTable treeTable) {
		final CommonConfiguration<?> configuration = getForm().getConfiguration();
		final GadgetActionEvent.GadgetUIContext context = createGadgetUIContext();
		boolean showHeader = false;
		final int count = treeTable.getColumnModel().getColumnCount();
		for (int i = 0; i < count; i++) {
			final String name = configuration.getColumnName(i, context);
			if (name != null) {
				showHeader = true;
				break;
			}
		}

		if (!showHeader) {
			treeTable.setTableHeader(null);
		}
	}

	/**
	 * getColumns(true) also returns hidden columns, so a column that was hidden earlier still
	 * counts and later indexes keep pointing at the same column.
	 */
	private static void setColumnVisible(final JTable treeTable, final int colIndex, final boolean visible) {
		final TableColumnModelExt columnModel = (TableColumnModelExt) treeTable.getColumnModel();
		final List<TableColumn> tableColumns = columnModel.getColumns(true);
		try {
			final TableColumnExt column = (TableColumnExt) tableColumns.get(colIndex);
			column.setVisible(visible);
		} catch (IndexOutOfBoundsException e) {
			Logging.logError("Can not hide GomColumn at index (" + colIndex + ')', e, LOGGER);
		}
	}

	private static void setColumnResizable(final JTable treeTable, final int colIndex, final boolean resizable) {
		final TableColumnModelExt columnModel = (TableColumnModelExt) treeTable.getColumnModel();
		final List<TableColumn> tableColumns = columnModel.getColumns(true);
		try {
			final TableColumn column = tableColumns.get(colIndex);
			column.setResizable(resizable);
		} catch (IndexOutOfBoundsException e) {
			Logging.logError("Can not set resize mode for GomColumn at index (" + colIndex + ')', e, LOGGER);
		}
	}

	/**
	 * The minimum width is set as well as the preferred width, so the user cannot drag a
	 * configured column narrower than its configured size.
	 */
	private static void setColumnWidth(final JTable treeTable, final int colIndex, final int width) {
		final TableColumnModelExt columnModel = (TableColumnModelExt) treeTable.getColumnModel();
		final List<TableColumn> tableColumns = columnModel.getColumns(true);
		try {
			final TableColumn column = tableColumns.get(colIndex);
			column.setPreferredWidth(width);
			column.setMinWidth(width);
		} catch (IndexOutOfBoundsException e) {
			Logging.logError("Can not set width for GomColumn at index (" + colIndex + ')', e, LOGGER);
		}
	}

	/**
	 * The Actions object is reused if it already exists, but the action handler is fetched anew on
	 * each call, and setupActions reads it, so it has to be assigned first.
	 */
	private void installActions() {
		if (_actions == null) {
			_actions = new Actions(this);
		}

		_actionHandler = getForm().getDataSource().getDataFactory().createActionHandler();

		_actions.setupActions();
		// Every action starts disabled; the stateChanged call below lets the action handler enable
		// those that currently apply.
		for (final GadgetAction action : _actions.get()) {
			action.setEnabled(false);
		}

		final Collection<GadgetAction> actions = getActions();
		if (!actions.isEmpty()) {
			// The popup is created only when there is at least one action.
			_popup = new BasicGadgetActionPopup(actions, _gadget.getStoreType());
			getTreeTable().setComponentPopupMenu(_popup.getComponentPopup());
		}

		// This is normally the first getHandler call, so the Handler is built now with the filled
		// action list and registers itself as listener on each action.
		getHandler().stateChanged();

		final KeymapSupport keymapSupport = KeymapSupporter.support(getTreeTable());

		final Action showFindBarAction = new ShowFindBarAction();
		keymapSupport.registerClientAction(
				"de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListSwingGadget_showFindBar",
				showFindBarAction);
		// A Ctrl+F binding on the table itself is removed, so showing the find bar is left to the
		// keymap action registered above.
		getTreeTable().unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));

		final Action hideFindBarAction = new HideFindBarAction();
		keymapSupport.registerClientAction(
				"de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListSwingGadget_hideFindBar",
				hideFindBarAction);
		// Escape also hides the find bar while the table has focus.
		getTreeTable().registerKeyboardAction(hideFindBarAction,
				KeyStroke.getKeyStroke("pressed ESCAPE"), JComponent.WHEN_FOCUSED);

		// The hide action is also registered on the find bar and on its search field, so it works
		// wherever focus sits inside the bar; the abort button below fires the same action.
		KeymapSupporter.support(getGadget().getFindBar())
				.registerClientAction("de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListSwingGadget_hideFindBar",
						hideFindBarAction);
		KeymapSupporter.support(getGadget().getFindBar().getSearchField())
				.registerClientAction("de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListSwingGadget_hideFindBar",
						hideFindBarAction);

		final StoreHoverButton abortButton = getGadget().getFindBar().getAbortButton();
		abortButton.setAction(hideFindBarAction);
	}

	public ActionHandler getActionHandler() {
		return _actionHandler;
	}

	private void installListeners() {
		// One Handler instance listens to the sub-form model for both modifications and lock
		// changes.
		getGadget().getSubFormModel().addModificationListener(getHandler());
		getGadget().getSubFormModel().addLockListener(getHandler());

		final JXTreeTable treeTable = getTreeTable();
		treeTable.getTreeSelectionModel().addTreeSelectionListener(getHandler());
		// Tree and list selection each reach their own valueChanged overload, and each builds its
		// own SELECTION_CHANGED_EVENT.
		treeTable.getSelectionModel().addListSelectionListener(getHandler());
		treeTable.addMouseListener(getHandler());
		treeTable.addKeyListener(getHandler());

		final FsListViewport viewport = getGadget().getViewport();
		// The viewport is optional; when present, its mouse events go through the same handler as
		// the table's.
		if (viewport != null) {
			viewport.addMouseListener(getHandler());
		}
	}

	public FsListTreeTableModel getTreeTableModel() {
		return getTreeTable().getTreeTableModel();
	}

	private void uninstallListeners() {
		final JXTreeTable treeTable = getTreeTable();
		treeTable.getTreeSelectionModel().removeTreeSelectionListener(getHandler());
		treeTable.removeMouseListener(getHandler());
	}

	private static void createAndAddTableColumns(final JTable treeTable,
												 final Collection<FormDataCellRenderer<?>> cellRenderer) {
		// The stock SwingX factory is used here rather than FsListColumnFactory; it creates one
		// column per renderer for model index i.
		final ColumnFactory columnFactory = ColumnFactory.getInstance();
		for (int i = 0; i < cellRenderer.size(); i++) {
			final TableColumnExt tableColumnExt = columnFactory.createAndConfigureTableColumn(treeTable.getModel(), i);
			treeTable.addColumn(tableColumnExt);
		}
	}

	private void uninstallRenderer() {
		getTreeTable().setDefaultRenderer(Object.class, null);
	}

	public FsListSwingGadget getGadget() {
		return _gadget;
	}

	/**
	 * Read through the gadget context on every call, not cached.
	 */
	GomFsList getForm() {
		return _gadget.getContext().getGom();
	}

	SpecialistsBroker getSpecialistsBroker() {
		return _gadget.getSpecialistsBroker();
	}

	BasicGadgetActionPopup getPopup() {
		return _popup;
	}

	/**
	 * Holds the gadget's toolbar actions in a synchronized list sized for all default actions;
	 * setupActions fills it, while createSubFormActions hands back separate collections on each
	 * call.
	 */
	private static final class Actions {
		private final FsListSwingGadget _gadget;
		private final List<GadgetAction> _actions;
		private final FsListGadgetUI _gadgetUi;

		private Actions(final FsListGadgetUI gadgetUi) {
			_gadgetUi = gadgetUi;
			_gadget = gadgetUi.getGadget();
			_actions = Collections.synchronizedList(new ArrayList<GadgetAction>(DefaultActions.allOf().size()));
		}


		Collection<GadgetAction> get() {
			return _actions;
		}

		private void setupActions() {
			// Reads the actions offered by the current action handler, so installActions must have
			// created that handler before calling this.
			final DefaultActions providedActions = _gadgetUi.getActionHandler().getActions();
			_actions.addAll(setupActions(providedActions));
		}

		/**
		 * Note that this method is implemented similar to #setupActions().
		 * If a modification has to be done, it makes sense to do it in both methods.
		 */
		private Collection<GadgetAction> createSubFormActions() {
			final DefaultActions providedActions;

			CommonConfiguration<?> configuration = _gadgetUi.getForm().getConfiguration();
			// Only configurations that implement SubFormViewActionFactory supply sub-form actions;
			// otherwise null is passed on and the result is empty.
			if (configuration instanceof SubFormViewActionFactory) {
				providedActions = ((SubFormViewActionFactory) configuration).createFormViewActions();
			} else {
				providedActions = null;
			}

			return setupActions(providedActions);
		}

		/**
		 * Note that this method is implemented similar to #createSubFormActions().
		 * If a modification has to be done, it makes sense to do it in both methods.
		 */
		@SuppressWarnings("Annotator")
		private Collection<GadgetAction> setupActions(final DefaultActions providedActions) {
			// The result lists configured entries in configuration order and then appends the
			// unconfigurable actions; a null or empty provider yields an empty list.
			final Collection<GadgetAction> result = new ArrayList<GadgetAction>();

			final GomFsList form = _gadget.getContext().getGom();
			final CommonConfiguration<?> configuration = form.getConfiguration();

			if ((providedActions != null) && !providedActions.isEmpty()) {

				//Ordered value from configuration for layout in toolbar
				final GomActionEntries gomActionEntries = configuration.getActions();

				for (final GomActionEntries.GomActionEntry gomActionEntry : gomActionEntries) {
					final ActionDescriptor descriptor = providedActions.from(gomActionEntry.getName());
					// Configured names the provider does not know are skipped.
					if (descriptor == null) {
						continue;
					}

					final Map<String, String> propertyMap = new HashMap<String, String>(gomActionEntry.size() + 1);
					// If a property name occurs twice, the later value replaces the earlier one.
					for (final GomActionEntries.GomActionProperty property : gomActionEntry) {
						propertyMap.put(property.getName(), property.getValue());
					}

					//Notwendige Properties von der XML Konfiguration übertragen
					descriptor.properties(propertyMap);

					// Popup-only actions get no entry in this collection.
					if (descriptor.showInPopupOnly()) {
						continue;
					}

					final String actionCommand = descriptor.actionCommand();
					// The entry name must equal the descriptor's action command, ignoring case,
					// and the provider must hold an action for it; an entry "edit" with command
					// "EDIT" passes, while an entry whose descriptor uses another command is left
					// out.
					if (gomActionEntry.getName().equalsIgnoreCase(actionCommand) &&
							providedActions.hasActionFor(actionCommand)) {

						//here:
						//1. create Action for registered ActionListeners, supports keystrokes and controls enabled
						//state for buttons in toolbar and menu
						final ToolbarAction toolbarAction = createToolbarAction(descriptor);

						//2. create tooltip message
						final String tooltip = _gadget.getLocalizedMessage(descriptor.i18n());

						//3. create new action holder and put into list for final return value
						result.add(new GadgetAction(descriptor, toolbarAction, tooltip));
					}
				}

				// These are added whether or not the configuration mentions them, and they skip
				// the popup-only and name checks used above.
				final List<ActionDescriptor> unconfigurableActions = providedActions.getUnconfigurableActions();

				if (unconfigurableActions != null) {
					for (final ActionDescriptor descriptor : unconfigurableActions) {
						final ToolbarAction toolbarAction = createToolbarAction(descriptor);
						final String tooltip = _gadget.getLocalizedMessage(descriptor.i18n());
						result.add(new GadgetAction(descriptor, toolbarAction, tooltip));
					}
				}
			}


			return result;
		}

		/**
		 * Here we create the client side action entries, which will be registered at toolbar and menu.
		 */
		private ToolbarAction createToolbarAction(final ActionDescriptor descriptor) {
			// The keystroke is registered on the gadget and also set as accelerator, so it is
			// shown in menus and triggers the action.
			final ToolbarAction action = new ToolbarAction(descriptor);
			action.registerKeyStroke(_gadget, descriptor.keystroke());
			action.putValue(Action.ACCELERATOR_KEY, AWTKeyStroke.getAWTKeyStroke(descriptor.keystroke()));
			return action;
		}

		@Override
		public String toString() {
			// Shows the gadget's class name and the current actions.
			final StringBuilder sb = new StringBuilder();
			sb.append("Actions");
			sb.append("{_gadget=").append(_gadget.getClass().getName());
			sb.append(", _actions=").append(Arrays.toString(_actions.toArray()));
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * A single object that takes mouse, key, selection, action, sub-form modification and lock
	 * events and turns them into action events for the action handler and the UI handle processor.
	 */
	final class Handler extends MouseHandler implements GadgetHandler, TreeSelectionListener, ActionListener,
			ListSelectionListener, SubFormModificationListener, SubFormLockListener, KeyListener {
		/**
		 * {@see de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.GadgetUIContext
		 * GadgetActionEvent.GadgetUIContext}
		 */
		private final UiHandleProcessor _uiHandleProcessor;

		/**
		 * Ids of the forms selected at the last storeSelection; null until the first store on a
		 * non-empty gadget. When it holds exactly one id, that id feeds the validation and
		 * modification state of each event.
		 */
		private ConcurrentHashSet<Long> _lastSelectedIds;

		private final KeyHandler _keyHandler;

		/**
		 * First index of a list selection that is still adjusting; stateChanged consumes it, and a
		 * settled selection clears it.
		 */
		private Integer _pendingRowSelect;

		Handler(final Actions actions) {
			// The mouse behaviour comes from MouseHandler, bound to this UI.
			super(FsListGadgetUI.this);

			_keyHandler = new KeyHandler(FsListGadgetUI.this);

			final Collection<GadgetAction> actionCollection = actions.get();
			for (final GadgetAction gadgetAction : actionCollection) {
				// Every action in the list at this moment reports to actionPerformed; actions
				// added to the list later are not connected.
				gadgetAction.getAction().addActionListener(this);
			}
			_uiHandleProcessor = new UiHandleProcessor(FsListGadgetUI.this);
		}

		public UiHandleProcessor getUiHandleProcessor() {
			return _uiHandleProcessor;
		}

		@Override
		public void valueChanged(final ValueChangeEvent event) {
			fireGadgetValueChanged();
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final GadgetActionEvent actionEvent = createGadgetActionEvent(e, GadgetActionEvent.EventType.ACTION_PERFORMED_EVENT);
			// The action handler runs first, then the processor handles the same event.
			_actionHandler.actionPerformed(actionEvent, getGadget().getModel());
			_uiHandleProcessor.process(actionEvent);
		}

		/** {@inheritDoc} */
		@Override
		public void subFormActionPerformed(final ActionEvent e, final int modelIndex) {
			final GadgetActionEvent actionEvent = createGadgetActionEvent(e,
					GadgetActionEvent.EventType.ACTION_PERFORMED_EVENT, modelIndex);
			_actionHandler.subFormActionPerformed(actionEvent, getGadget().getModel());
			_uiHandleProcessor.process(actionEvent);
		}

		/**
		 * Besides installation, this runs after enabling changes and double-clicks; it ends by
		 * loading any pending row into the viewport.
		 */
		public void stateChanged() {
			final GadgetActionEvent actionEvent = createGadgetActionEvent(new ChangeEvent(this),
					GadgetActionEvent.EventType.STATE_CHANGED_EVENT);
			_actionHandler.stateChanged(actionEvent, getGadget().getModel());
			_uiHandleProcessor.process(actionEvent);
			processPendingRowSelect();
		}

		/**
		 * The index is copied and cleared before loadSubForm runs, and cleared again in finally,
		 * so it is used once even when there is no viewport or the load throws.
		 */
		private void processPendingRowSelect() {
			if (hasPendingRowSelect()) {
				try {
					final FsListViewport viewport = getGadget().getViewport();
					if (viewport != null) {
						final int pendingRowSelect = _pendingRowSelect;
						_pendingRowSelect = null;
						((AbstractViewport) viewport).loadSubForm(pendingRowSelect);
					}
				} finally {
					_pendingRowSelect = null;
				}
			}
		}

		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Only a settled selection produces an event; while it is still adjusting, only its
			// first index is remembered for processPendingRowSelect.
			if (!e.getValueIsAdjusting()) {
				_pendingRowSelect = null;
				final GadgetActionEvent actionEvent = createGadgetActionEvent(e,
						GadgetActionEvent.EventType.SELECTION_CHANGED_EVENT);
				_actionHandler.selectionChanged(actionEvent, getGadget().getModel());
				_uiHandleProcessor.process(actionEvent);
				// Keeps the selected row in view; getSelectedRow gives -1 when nothing is
				// selected.
				getTreeTable().scrollRowToVisible(getTreeTable().getSelectedRow());
			} else {
				_pendingRowSelect = e.getFirstIndex();
			}
		}

		@Override
		public void valueChanged(final TreeSelectionEvent e) {
			final GadgetActionEvent actionEvent = createGadgetActionEvent(e,
					GadgetActionEvent.EventType.SELECTION_CHANGED_EVENT);
			_actionHandler.selectionChanged(actionEvent, getGadget().getModel());

			// SELECTED_ROWS is always filled from the table's selected rows by
			// createGadgetActionEvent.
			Object value = actionEvent.getContext().getValue("SELECTED_ROWS");
			final int[] rows = (int[]) value;
			// Only the first selected row goes to the viewport, and only when it lies in 0 to size
			// - 1; with rows [3, 5] and 4 forms, row 3 is shown.
			if ((rows.length >= 1) && (rows[0] > -1) && (rows[0] < _gadget.size())) {
				final FsListViewport viewport = getGadget().getViewport();
				if (viewport != null) {
					((AbstractViewport) viewport).setSelectedIndex(rows[0], null);
				}
			}
		}

		/**
		 * The command is taken only from ActionEvents; CHANGE_AFFECTED_ROWS holds [first, last]
		 * only for list selection events and stays [0, 0] for all others.
		 */
		GadgetActionEvent createGadgetActionEvent(final EventObject eventObject,
												  final GadgetActionEvent.EventType eventType) {
			final SwingGadgetContext<GomFsList> context = getGadget().getContext();
			String cmd = null;
			if (eventObject instanceof ActionEvent) {
				final ActionEvent actionEvent = (ActionEvent) eventObject;
				cmd = actionEvent.getActionCommand();
			}

			int[] listSelectionEventRows = new int[2];
			if (eventObject instanceof ListSelectionEvent) {
				final ListSelectionEvent listSelectionEvent = (ListSelectionEvent) eventObject;
				listSelectionEventRows[0] = listSelectionEvent.getFirstIndex();
				listSelectionEventRows[1] = listSelectionEvent.getLastIndex();
			}

			// Stays -1 when no id or several ids are stored; with two forms selected, validation
			// and modification state are asked for -1.
			Long lastSelectedId = -1L;

			if (_lastSelectedIds != null && _lastSelectedIds.size() == 1) {
				lastSelectedId = _lastSelectedIds.iterator().next();
			}


			return new GadgetActionEventImpl.GadgetActionEventBuilder(getSpecialistsBroker(), getForm())
					.setSource(eventObject.getSource())
					.setEventType(eventType)
					.setActionCommand(cmd)
					.setEditable(getGadget().isEditable())
					.setValue("SELECTED_ROWS", getTreeTable().getSelectedRows())
					.setValue("CHANGE_AFFECTED_ROWS", listSelectionEventRows)
					.setValue("LAST_SELECTED_SUBFORMS_IDENTIFIER", _lastSelectedIds)
					.setValue("SOURCE_EVENT", eventObject)
					.setValue("COMPARISON_MODE", getGadget().isInlineViewportEnabled())
					.setValue("MODIFIED_FORMS", getGadget().getSubFormModel().getModified())
					.setValue("HAS_CHANGES", getGadget().hasChanges())
					.setValue("VALIDATION_STATE", getGadget().getValidationState(lastSelectedId))
					.setValue("MODIFICATION_STATE", getGadget().isModified(lastSelectedId))
					.setElement(context.getElement())
					.setStoreType(getGadget().getStoreType())
					.setPersistencyLanguage(context.getPersistencyLanguage())
					.setDisplayLanguage(context.getDisplayLanguage())
					.setRelease(context.isRelease())
					.setDefault(context.isDefault())
					.build();
		}

		/**
		 * Builds the same event as the overload above plus SUBFORM_INDEX, so a change to one
		 * should be made in both.
		 */
		GadgetActionEvent createGadgetActionEvent(final EventObject eventObject, final GadgetActionEvent.EventType eventType, final int subFormModelIndex) {
			final SwingGadgetContext<GomFsList> context = getGadget().getContext();
			String cmd = null;
			if (eventObject instanceof ActionEvent) {
				final ActionEvent actionEvent = (ActionEvent) eventObject;
				cmd = actionEvent.getActionCommand();
			}

			int[] listSelectionEventRows = new int[2];
			if (eventObject instanceof ListSelectionEvent) {
				final ListSelectionEvent listSelectionEvent = (ListSelectionEvent) eventObject;
				listSelectionEventRows[0] = listSelectionEvent.getFirstIndex();
				listSelectionEventRows[1] = listSelectionEvent.getLastIndex();
			}

			Long lastSelectedId = -1L;

			if (_lastSelectedIds != null && _lastSelectedIds.size() == 1) {
				lastSelectedId = _lastSelectedIds.iterator().next();
			}

			return new GadgetActionEventImpl.GadgetActionEventBuilder(getSpecialistsBroker(), getForm())
					.setSource(eventObject.getSource())
					.setEventType(eventType)
					.setActionCommand(cmd)
					.setEditable(getGadget().isEditable())
					.setValue("SELECTED_ROWS", getTreeTable().getSelectedRows())
					.setValue("CHANGE_AFFECTED_ROWS", listSelectionEventRows)
					.setValue("LAST_SELECTED_SUBFORMS_IDENTIFIER", _lastSelectedIds)
					.setValue("SOURCE_EVENT", eventObject)
					.setValue("COMPARISON_MODE", getGadget().isInlineViewportEnabled())
					.setValue("MODIFIED_FORMS", getGadget().getSubFormModel().getModified())
					.setValue("HAS_CHANGES", getGadget().hasChanges())
					.setValue("SUBFORM_INDEX", subFormModelIndex)
					.setValue("VALIDATION_STATE", getGadget().getValidationState(lastSelectedId))
					.setValue("MODIFICATION_STATE", getGadget().isModified(lastSelectedId))
					.setElement(context.getElement())
					.setStoreType(getGadget().getStoreType())
					.setPersistencyLanguage(context.getPersistencyLanguage())
					.setDisplayLanguage(context.getDisplayLanguage())
					.setRelease(context.isRelease())
					.setDefault(context.isDefault())
					.build();
		}

		private void fireGadgetValueChanged() {
			getGadget().valueChanged();
		}

		private boolean hasPendingRowSelect() {
			return _pendingRowSelect != null;
		}

		@Override
		public void onModification(final SubFormModificationAware source) {
			// Deferred to the event dispatch thread, since the work touches the model and the tree
			// table.
			EventDispatchThreadHelper.invokeLater(new ValueChangedRunnable(source));
		}

		private class ValueChangedRunnable implements Runnable {
			private final SubFormModificationAware _source;

			private ValueChangedRunnable(final SubFormModificationAware source) {
				_source = source;
			}

			@Override
			public void run() {
				// The form is found by its FormData; a form no longer in the model gives -1 and is
				// ignored.
				final FormData data = _source.subForm().getFormData();
				final int index = getGadget().getModel().indexOf(data);
				if (index > -1) {
					getGadget().onFormChange();
					// The row is repainted only when it currently has bounds and the first visible
					// column is shown.
					final boolean shouldFireChangeEvent = shouldFireChangeEvent(index);
					if (shouldFireChangeEvent) {
						getTreeTableModel().fireChildChanged(index);
					}
				}
			}

			@Override
			public String toString() {
				return "ValueChangedRunnable{" +
						"_source=" + _source +
						'}';
			}
		}

		@Override
		public void onLockChange(final SubFormLockAware source) {
			// Unlike stateChanged, only the action handler is told here; the processor and any
			// pending row select are left alone.
			final GadgetActionEvent actionEvent = createGadgetActionEvent(new ChangeEvent(this), GadgetActionEvent.EventType.STATE_CHANGED_EVENT);
			_actionHandler.stateChanged(actionEvent, getGadget().getModel());
		}

		void storeSelection() {
			// An empty gadget keeps the previously stored ids.
			if (getGadget().isEmpty()) {
				return;
			}
			final int[] selectedRows = getTreeTable().getSelectedRows();
			if (_lastSelectedIds == null) {
				_lastSelectedIds = new ConcurrentHashSet<Long>();
			}

			final int length = selectedRows.length;
			// An empty selection also keeps the previous ids, so a later restore can bring them
			// back.
			if (length > 0) {
				_lastSelectedIds.clear();

				for (final int row : selectedRows) {
					try {
						final IdProvidingFormData data = getGadget().get(row);
						final Long longId = data.getId();
						if (longId != null) {
							_lastSelectedIds.add(longId);
						}
					} catch (final IndexOutOfBoundsException e) {
						Logging.logDebug("FsList tree model not fully populated. not a problem", e, LOGGER);
					}
				}

				((SettingsSynchronizationModelImpl) _gadget.getSettingsSynchronizationModel()).setSynchronizeSubFormIdentifierRequest(new SynchronizeSubFormIdentifierRequest(_lastSelectedIds));
				// The settings are updated after the new identifier request is set, so the update
				// carries the fresh ids.
				_gadget.getSettingsUpdateHost().updateSettings();

			}
		}

		/**
		 * Restoring is skipped in comparison mode and otherwise runs later on the event dispatch
		 * thread, when the model is up to date.
		 */
		private void restoreLastSelection() {
			// skip in comparison mode
			if (_gadget.isComparisonMode()) {
				return;
			}

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					final int size = getGadget().size();
					final int[] currentRows = getTreeTable().getSelectedRows();
					final ListSelectionModel selectionModel = getTreeTable().getSelectionModel();
					// With no stored ids, a non-empty list and nothing selected, row 0 is selected
					// unless the lead index is already 0.
					if ((_lastSelectedIds == null || _lastSelectedIds.isEmpty())
							&& (size > 0)
							&& (currentRows.length == 0)) {

						if (selectionModel.getLeadSelectionIndex() != 0) {
							selectionModel.clearSelection();
							selectionModel.setSelectionInterval(0, 0);
						}
					} else if (_lastSelectedIds != null) {
						selectionModel.clearSelection();
						for (final Long selectedId : _lastSelectedIds) {
							final FormData data = getGadget().getFormDataById(selectedId);
							final int index = getGadget().indexOf(data);

							selectionModel.addSelectionInterval(index, index);
						}
					}

					// If nothing ended up selected in a non-empty list, row 0 is chosen as a
					// fallback.
					if (selectionModel.isSelectionEmpty() && (size > 0)) {
						selectionModel.setSelectionInterval(0, 0);
					}
				}
			});
		}

		@Override
		public void keyTyped(final KeyEvent e) {
		}

		@Override
		public void keyPressed(final KeyEvent e) {
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// Only key releases are acted on; typed and pressed keys are ignored.
			_keyHandler.keyReleased(e);
		}

		/**
		 * Locks or unlocks the actions flagged for detached forms, together with the sub-form
		 * popup actions.
		 */
		public void lockActionsInDetachMode(boolean lock) {
			for (final GadgetAction gadgetAction : getActions()) {
				if (gadgetAction.getActionDescriptor().disableInDetachedForm()) {
					gadgetAction.lock(lock);
				}
			}

			//Disable popup actions if in detach mode
			_gadget.getSubFormModel().lockSubFormActions(lock);
		}
	}

	private static class KeyHandler extends KeyAdapter {
		private final FsListGadgetUI _gadgetUI;

		private KeyHandler(final FsListGadgetUI ui) {
			_gadgetUI = ui;
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// The selection is stored on every release except when the modifiers are exactly
			// Shift, and even then Up, Down, Space and Enter still store it; Shift+Left does not
			// store, while Ctrl+A does.
			if ((e.getModifiersEx() != InputEvent.SHIFT_DOWN_MASK)
					|| (e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_DOWN)
					|| (e.getKeyCode() == KeyEvent.VK_SPACE) || (e.getKeyCode() == KeyEvent.VK_ENTER)) {
				_gadgetUI.getHandler().storeSelection();
			}
		}
	}

	private static class MouseHandler extends MouseAdapter {
		private final FsListGadgetUI _gadgetUI;

		private MouseHandler(final FsListGadgetUI ui) {
			_gadgetUI = ui;
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			final BasicGadgetActionPopup actionPopup = _gadgetUI.getPopup();
			// rowAtPoint gives -1 for a point below the last row.
			final int row = _gadgetUI.getTreeTable().rowAtPoint(e.getPoint());

			final boolean validRow = isValidRow(row);

			if (de.galbevo.firstspirit.client.gui.util.GuiUtil.isRightMouseButton(e) && (actionPopup != null)) {
				final JXTreeTable jxTreeTable = _gadgetUI.getTreeTable();
				final int modifiers = e.getModifiers();
				if (validRow) {
					// With Ctrl held, the clicked row is added to the selection; otherwise it
					// replaces the selection.
					if (((modifiers & InputEvent.CTRL_MASK) | (modifiers & InputEvent.CTRL_DOWN_MASK)) > 0) {
						jxTreeTable.getSelectionModel().addSelectionInterval(row, row);
					} else {
						jxTreeTable.getSelectionModel().setSelectionInterval(row, row);
					}

					// Without a viewport the popup opens only over a row; with a viewport it opens
					// wherever the right click lands.
					if (_gadgetUI.getGadget().getViewport() == null) {
						actionPopup.show(e.getComponent(), e);
					}
				}

				if (_gadgetUI.getGadget().getViewport() != null) {
					actionPopup.show(e.getComponent(), e);
				}
			}

			if (validRow) {
				_gadgetUI.getHandler().storeSelection();
			}
		}

		private boolean isValidRow(final int row) {
			return row < _gadgetUI.getGadget().size();
		}

		@Override
		public void mouseClicked(final MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				if (e.getClickCount() == 2) {
					// The highest selected row is used; with rows 2 and 5 selected, 5 is edited.
					final int index = _gadgetUI.getTreeTable().getSelectionModel().getMaxSelectionIndex();
					if (index < 0) {
						return;
					}

					// Refreshes action states before the edit request, so the action handler sees
					// the current selection.
					_gadgetUI.getHandler().stateChanged();

					final DefaultActions actions = _gadgetUI.getActionHandler().getActions();
					if (actions != null) {

						// When the provider has no EDIT descriptor, a sub-form request for the row
						// is shown through the UI context; otherwise a synthetic EDIT action runs.
						ActionDescriptor edit = actions.from("EDIT");
						if (edit == null) {
							final SubFormRequest formRequest = new SubFormRequest(index);
							formRequest.show();

							final GadgetActionEvent.GadgetUIContext gadgetUIContext = _gadgetUI.createGadgetUIContext();
							gadgetUIContext.handle(formRequest);

							_gadgetUI.getHandler().getUiHandleProcessor().process(gadgetUIContext);
							return;
						}
					}

					// The event id carries the row index, the command is "EDIT" and the modifiers
					// are -1.
					_gadgetUI.getHandler().actionPerformed(new ActionEvent(
							_gadgetUI.getTreeTable(), index, "EDIT", System.currentTimeMillis(), -1));
				}
			}
		}
	}

	@findbugs.SuppressWarnings("IS2_INCONSISTENT_SYNC")
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("FsListGadgetUI");
		sb.append("{_gadget=").append(_gadget);
		sb.append(", _actions=").append(_actions);
		sb.append(", _handler=").append(_handler);
		sb.append(", _actionHandler=").append(_actionHandler);
		sb.append(", _popup=").append(_popup);
		sb.append('}');
		return sb.toString();
	}

	void restoreLastSelection() {
		// Relies on the Handler that installActions created.
		_handler.restoreLastSelection();
	}

	void storeSelection() {
		_handler.storeSelection();
	}

	/**
	 * True only when a first visible column exists and is shown and the row currently has bounds,
	 * so hidden rows and empty column sets fire no change.
	 */
	boolean shouldFireChangeEvent(final int index) {
		final FsListTreeTable treeTable = getTreeTable();
		final TableColumnExt firstVisibleColumn = treeTable.getFirstVisibleColumn();
		return (firstVisibleColumn != null) && firstVisibleColumn.isVisible() &&
				(treeTable.getRowBounds(index, false) != null);
	}

	@Override
	public void setEnabled(final SwingGadget gadget, final boolean editable) {
		// Runs later on the event dispatch thread: editable turns on table editing, enables the
		// viewport and requests focus, otherwise any active cell editor is removed; stateChanged
		// then updates the actions.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				getTreeTable().setEditable(editable);

				final FsListViewport listViewport = getGadget().getViewport();
				if (listViewport != null) {
					listViewport.setEnabled(editable);
				}

				if (editable) {
					getGadget().getComponent().requestFocusInWindow();
				} else {
					getTreeTable().removeEditor();
				}
				getHandler().stateChanged();
			}
		});
	}


	public void subFormActionPerformed(final ActionEvent e, final int modelIndex) {
		getHandler().subFormActionPerformed(e, modelIndex);
	}

	/**
	 * Forwards edits made in cell editors to the gadget as a value change.
	 */
	private class CellEditorWrapperModificationListener implements ModificationListener {
		@Override
		public void onModification(final ModificationAware source) {
			getHandler().fireGadgetValueChanged();
		}
	}

	/**
	 * Shows the find bar; it is registered with the table's keymap during installActions.
	 */
	private class ShowFindBarAction extends AbstractAction {
		private static final long serialVersionUID = 0L;

		private ShowFindBarAction() {
			super("Show");
			putValue(Action.SHORT_DESCRIPTION, "Show");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			getGadget().setFindPanelVisible(true);
		}
	}

	/**
	 * Hides the find bar; bound to Escape on the table and to the find bar's abort button.
	 */
	private class HideFindBarAction extends AbstractAction {
		private static final long serialVersionUID = 0L;

		private HideFindBarAction() {
			putValue(Action.SMALL_ICON, IconLibrary.workflowCloseIcon);
			putValue(Action.SHORT_DESCRIPTION, "hide");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			getGadget().setFindPanelVisible(false);
		}
	}
}
