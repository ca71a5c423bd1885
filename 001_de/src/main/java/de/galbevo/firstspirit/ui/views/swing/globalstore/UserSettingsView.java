/*
 * Settings view for per-user tool bindings: a browser command for each of four keyboard-modifier
 * combinations, a merge-tool command line, and a table that maps file types to editor paths.
 * createComponent builds every field and the table, and loadView and updateViewStates read fields
 * that only createComponent assigns, so both need it to have run first. Each change is saved as
 * soon as it is made. The text fields save on focus loss or after a file choice by sending a
 * user-setting action event. Table changes reach saveEditors through the model listener registered
 * in the constructor, so storeView has nothing left to do.
 */
package de.galbevo.firstspirit.ui.views.swing.globalstore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.common.gui.AutofitTableColumns;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * <p>UI controller for views containing {@link UserProperties user values}.</p>
 */
@SuppressWarnings("serial")
public class UserSettingsView extends AbstractSettingsView<UserProperties> {

	/**
	 * Names handed to GuiUtil.setGuiTestName, so these components can be looked up by a stable
	 * name.
	 */
	public static final String USER_SETTINGS_ADD_EDITOR = "UserSettings.addEditor";
	public static final String USER_SETTINGS_REMOVE_EDITOR = "UserSettings.removeEditor";
	public static final String USER_SETTINGS_EDITOR_TABLE_MODEL = "UserSettings.editorTableModel";
	public static final String USER_SETTINGS_SELECT_EDITOR = "UserSettings.selectEditor";

	/**
	 * Suggested file types for the type column. updateTypeChoices removes the ones already bound,
	 * and ComboboxCellEditor.setChoices removes duplicates and sorts the rest.
	 */
	private static final Collection<String> COMMON_FILETYPES = Arrays.asList(
		"css", "gif", "jpg", "tif", "png", "pdf", "txt", "doc", "docx", "odt"
	);

	private final ActionEventsAgent _actionEventsAgent;
	private final UserAgent _userAgent;
	private final EditorsTableModel _editorsTableModel;
	/**
	 * Holds one text field per Browser constant, keyed by the constant. It stays null until
	 * createComponent fills it.
	 */
	private HashMap<Browser, FsTextField> _browsers;
	private StoreHoverButton _addEditor;
	private StoreHoverButton _removeEditor;
	private FsTable _editorsTable;
	private JButton _selectEditor;
	private FsTextField _mergeTool;

	public UserSettingsView(final UserProperties element, final ViewContext context) {
		super(element, context);
		_userAgent = context.requireSpecialist(UserAgent.TYPE);
		_actionEventsAgent = context.requireSpecialist(ActionEventsAgent.TYPE);
		_editorsTableModel = new EditorsTableModel(context);
		// Saves the whole binding map when an event covers more than one row, or when its single
		// row is valid. For example, an edit limited to row 3 (first and last row both 3) saves
		// only if isRowValid(3), while an event spanning rows 1 to 2 always saves.
		_editorsTableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent e) {
				if (e.getFirstRow() != e.getLastRow() || _editorsTableModel.isRowValid(e.getFirstRow())) {
					saveEditors(_editorsTableModel.getBindings());
				}
			}
		});
	}

	@Override
	protected void loadView() {
		final User user = _userAgent.getUser();

		final Map<String, String> userBindings = user.getUserBindings();
		final Map<String, String> filetypeBindings = user.getFiletypeBindings();

		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				_mergeTool.setText(userBindings.get("mergeTool"));
				for (final Map.Entry<Browser, FsTextField> entry : _browsers.entrySet()) {
					final String binding = userBindings.get(entry.getKey().getBindingKey());
					entry.getValue().setText(binding);
				}
			}
		});

		_editorsTableModel.setBindings(filetypeBindings);

		updateViewStates();
	}

	@Override
	protected void storeView() {
		// empty, since changes are already saved when they are made
	}

	/**
	 * Reads the field's current text and stores it under the browser's lowercase key, so URL_CTRL
	 * is stored as "url_ctrl".
	 */
	private void saveBrowser(final Browser browser) {
		final FsTextField textField = _browsers.get(browser);
		saveUserSetting(browser.getBindingKey(), textField.getText());
	}

	private void saveUserSetting(final String key, final String value) {
		// Wraps the key and value in an action event built by UserSettingsHandler and hands it to
		// the events agent with no second argument.
		final ActionEvent actionEvent = UserSettingsHandler.changeUserSetting(
			Pair.create(key, value)
		);
		_actionEventsAgent.process(actionEvent, null);
	}

	/**
	 * Writes the complete map, not a difference. An IOException is logged and, when a request
	 * operation is available, shown as an error dialog with the exception text. The exception is
	 * not rethrown, so the table keeps rows that failed to save.
	 */
	private void saveEditors(final Map<String, String> bindings) {
		if (isLoading()) {
			// avoid inadvertent changes
			return;
		}

		try {
			_userAgent.getUser().setFiletypeBindings(bindings);
		} catch (final IOException e) {
			Logging.logError(e.toString(), e, UserSettingsView.class);
			final RequestOperation requestOperation = _context
				.requireSpecialist(OperationAgent.TYPE)
				.getOperation(RequestOperation.TYPE);
			if (requestOperation != null) {
				requestOperation.setKind(RequestOperation.Kind.ERROR);
				requestOperation.setTitle(
					_localizationAgent.getMessage("de.galbevo.firstspirit.client_ErrorMsg")
				);
				requestOperation.perform(e.toString());
			}
		}
	}

	@Override
	protected void updateViewStates() {
		// Every browser field is enabled without any condition; only the editor toolbar depends on
		// the table state.
		for (final FsTextField textField : _browsers.values()) {
			textField.setEnabled(true);
		}

		updateEditorsToolbarStates();
	}

	private void updateEditorsToolbarStates() {
		// Adding is disabled while the model reports a new row. Remove and select are judged on
		// the highest selected row only: a selection of {4, 1} is sorted to {1, 4}, and row 4
		// decides both buttons.
		_addEditor.setEnabled(!_editorsTableModel.hasNewRow());
		final int[] selectedRows = _editorsTable.getSelectedRows();
		Arrays.sort(selectedRows);
		if (selectedRows.length > 0) {
			final int lastSelectedRow = selectedRows[selectedRows.length - 1];
			_removeEditor.setEnabled(!_editorsTableModel.isNewRow(lastSelectedRow));
			_selectEditor.setEnabled(_editorsTableModel.isRowTypeValid(lastSelectedRow));
		} else {
			_removeEditor.setEnabled(false);
			_selectEditor.setEnabled(false);
		}
	}

	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		// Builds three groups in this order: browsers, merge tool, then media editors. The result
		// is wrapped in a scroll pane.
		final ViewPanel component = GridBag.panel(_context);

		component.openGroup(
			_localizationAgent.getMessage("de.galbevo.firstspirit.client_BrowserDefinitions"),
			Store.Type.GLOBALSTORE
		);

		// Each Browser constant gets a label, a text field that saves on focus loss, and a file
		// button that fills the field and saves.
		_browsers = new HashMap<Browser, FsTextField>();
		for (final Browser browser : Browser.values()) {
			final FsTextField textField = new FsTextField("");
			textField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(final FocusEvent e) {
					saveBrowser(browser);
				}
			});
			GuiUtil.setGuiTestName(textField, browser.fieldname());

			final String modifierText = browser.getModifierText();
			final String browserText;
			// Without modifier text the plain browser message is used. Otherwise the modifier text
			// is passed as a parameter to the message with modifiers.
			if (StringUtil.isEmpty(modifierText)) {
				browserText = _localizationAgent.getMessage("fs-resource.gui.ui.views.UserSettingsView_browser");
			} else {
				browserText = _localizationAgent.getMessage(
						"fs-resource.gui.ui.views.UserSettingsView_browserWithModifiers",
						modifierText
					);
			}

			final JLabel label = new JLabel(browserText);
			label.setLabelFor(textField);

			final JButton button = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					selectBrowser(browser);
				}
			});

			component.add(label, GridBag.forLabel().getConstraints());
			component.add(textField, GridBag.forCell().horizontal(1.0).getConstraints());
			component.add(button, GridBag.forCell().remainingCells().getConstraints());

			_browsers.put(browser, textField);
		}

		component.closeGroup();
		component.insertSpacer();

		{
			component.openGroup(
				_localizationAgent.getMessage("fs-resource.global_Merge"),
				Store.Type.GLOBALSTORE
			);

			_mergeTool = new FsTextField();
			_mergeTool.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(final FocusEvent e) {
					saveUserSetting("mergeTool", _mergeTool.getText());
				}
			});

			final JLabel label = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_Editor"));
			label.setLabelFor(_mergeTool);

			final JButton button = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					final String path = selectExecutablePath();
					// No file chosen leaves the field untouched. A chosen path is quoted and
					// followed by the placeholders %1 %2 %3. The caret goes to 0 so the start of
					// the path stays visible, and the value is saved at once because setting the
					// text causes no focus loss.
					if (path != null) {
						_mergeTool.setText('"' + path + "\" %1 %2 %3");
						_mergeTool.setCaretPosition(0);
						saveUserSetting("mergeTool", _mergeTool.getText());
					}
				}
			});

			final ViewPanel panel = GridBag.panel(_context, false);

			panel.add(label, GridBag.forLabel().getConstraints());
			panel.add(_mergeTool, GridBag.forCell().horizontal(1.0).getConstraints());
			panel.add(button, GridBag.forCell().remainingCells().getConstraints());

			component.add(panel, GridBag.forRemainingCells().noInsets().getConstraints());

			component.closeGroup();
			component.insertSpacer();
		}

		component.openGroup(
			_localizationAgent.getMessage("de.galbevo.firstspirit.client_MediaEditorDefinitions"),
			Store.Type.GLOBALSTORE
		);

		// GridLayout(1, 0) means one row and as many columns as there are components, so the three
		// buttons sit side by side at equal width.
		final JPanel navigationsPanel = new JPanel(new GridLayout(1, 0));

		{
			_addEditor = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.NEW);
			_addEditor.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_NewMsg"));
			_addEditor.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					addEditor();
				}
			});
			GuiUtil.setGuiTestName(_addEditor, USER_SETTINGS_ADD_EDITOR);
			navigationsPanel.add(_addEditor);
		}

		{
			_removeEditor = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.TRASH);
			_removeEditor.setToolTipText(_localizationAgent.getMessage("global_Erase"));
			_removeEditor.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					removeEditors();
				}
			});
			GuiUtil.setGuiTestName(_removeEditor, USER_SETTINGS_REMOVE_EDITOR);
			navigationsPanel.add(_removeEditor);
		}

		{
			_selectEditor = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
			_selectEditor.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					selectEditor();
				}
			});
			GuiUtil.setGuiTestName(_selectEditor, USER_SETTINGS_SELECT_EDITOR);
			navigationsPanel.add(_selectEditor);
		}

		component.add(
			navigationsPanel,
			GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints()
		);

		component.add(createEditorsTable(), GridBag.forExpansionCell().fillBoth().getConstraints());

		component.closeGroup();

		return wrapInScrollpane(component);
	}

	private JComponent createEditorsTable() {
		// Builds the file-type table: it has combo-box editors for the type and path columns,
		// renders validation marks, and lets the selection drive the toolbar buttons.
		_editorsTable = FsTable.create(_editorsTableModel, true);

		// reuse the default string renderer, and wrap it to add validation marks
		_editorsTable.setDefaultRenderer(String.class, new DelegatingMarkupRenderer(
			Renderer.getDefaultRenderer(String.class)
		));

		final TableColumnModel tableColumnModel = _editorsTable.getColumnModel();

		// The type editor starts with every common type, and later model changes narrow the list
		// through updateTypeChoices.
		final int col = EditorsTableModel.Column.TYPE.ordinal();
		final TableColumn tableColumn = tableColumnModel.getColumn(col);

		final ComboboxCellEditor typeCellEditor = new ComboboxCellEditor();
		typeCellEditor.setChoices(COMMON_FILETYPES);
		tableColumn.setCellEditor(typeCellEditor);
		_editorsTableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent e) {
				updateTypeChoices(e.getColumn(), typeCellEditor);
			}
		});

		// The column width is the header width plus 8 pixels of padding.
		final int width = AutofitTableColumns.computeHeaderWidth(_editorsTable, col, tableColumn) + 8;
		tableColumn.setPreferredWidth(width);

		final TableColumnModel tableColumnModel1 = _editorsTable.getColumnModel();
		final TableColumn pathColumn = tableColumnModel1.getColumn(EditorsTableModel.Column.PATH.ordinal());

		// The path editor offers the distinct editor paths already bound, so an existing editor
		// can be reused for another type.
		final ComboboxCellEditor pathCellEditor = new ComboboxCellEditor();
		pathColumn.setCellEditor(pathCellEditor);
		_editorsTableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent e) {
				updatePathChoices(e.getColumn(), pathCellEditor);
			}
		});

		// Multiple-interval selection lets removeEditors and setEditor act on several rows at
		// once.
		_editorsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_editorsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				onEditorsTableSelectionChanged();
			}
		});
		_editorsTable.packColumns();

		GuiUtil.setStoreType(Store.Type.GLOBALSTORE, _editorsTable);
		GuiUtil.setGuiTestName(_editorsTable, USER_SETTINGS_EDITOR_TABLE_MODEL);

		return new WheelingScrollPane(_editorsTable);
	}

	private void updatePathChoices(final int changedColumn, final ComboboxCellEditor pathCellEditor) {
		// -1 is TableModelEvent.ALL_COLUMNS, so whole-row and whole-table events also refresh the
		// choices.
		if (changedColumn == -1 || EditorsTableModel.Column.get(changedColumn) == EditorsTableModel.Column.PATH) {
			pathCellEditor.setChoices(_editorsTableModel.getBindings().values());
		}
	}

	private void updateTypeChoices(final int changedColumn, final ComboboxCellEditor typeCellEditor) {
		// A change in the type column also refreshes the toolbar, because the select button
		// depends on whether the row's type is valid.
		if (changedColumn == -1) {
			updateTypeChoices(typeCellEditor);
		} else if (EditorsTableModel.Column.get(changedColumn) == EditorsTableModel.Column.TYPE) {
			updateTypeChoices(typeCellEditor);
			updateEditorsToolbarStates();
		}
	}

	private void updateTypeChoices(final ComboboxCellEditor typeCellEditor) {
		// Offers COMMON_FILETYPES minus the types already bound. For example, with css and pdf
		// bound, the other eight remain.
		final Set<String> usedTypes = _editorsTableModel.getBindings().keySet();
		final ArrayList<String> choices = new ArrayList<String>();
		for (final String filetype : COMMON_FILETYPES) {
			if (!usedTypes.contains(filetype)) {
				choices.add(filetype);
			}
		}
		typeCellEditor.setChoices(choices);
	}

	private void onEditorsTableSelectionChanged() {
		updateEditorsToolbarStates();
	}

	private void removeEditors() {
		// Any open cell edit is committed first, so a value still being typed reaches the model
		// before rows are removed by index.
		_editorsTable.stopCellEditing();
		final int[] selectedRows = _editorsTable.getSelectedRows();
		_editorsTableModel.removeAll(selectedRows);
	}

	private void addEditor() {
		// Commits any pending edit before the model adds its row.
		_editorsTable.stopCellEditing();
		_editorsTableModel.addEditor();

		// Selects the last row, on the assumption that the model appends the new editor at the
		// end.
		final int last = _editorsTableModel.getRowCount() - 1;
		_editorsTable.getSelectionModel().setSelectionInterval(last, last);
	}

	private void selectEditor() {
		final String path = selectExecutablePath();
		if (path != null) {
			// Applies the chosen path to every selected row.
			_editorsTableModel.setEditor(_editorsTable.getSelectedRows(), path);
		}
	}

	private void selectBrowser(final Browser browser) {
		final String path = selectExecutablePath();
		if (path != null) {
			final FsTextField textField = _browsers.get(browser);
			textField.setText(path);
			textField.setCaretPosition(0);
			saveBrowser(browser);
		}
	}

	private String selectExecutablePath() {
		// Unlike saveEditors, a missing operation here throws a NullPointerException. On Windows
		// the choice is limited to exe and bat files, and elsewhere any file is allowed. An empty
		// selection returns null, and only the first chosen file is used.
		final SelectFileOperation selectFileOperation = Objects.requireNonNull(
			_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectFileOperation.TYPE)
		);
		selectFileOperation.setPathContext(SelectFileOperation.PathContext.COMMON);

		if (OsUtil.isWindows()) {
			selectFileOperation.addSelectableExtensions("exe", "bat");
			selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.USER_DEFINED);
		} else {
			selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.ALL);
		}

		final List<EnhancedFile> files = selectFileOperation.perform();
		if (files.isEmpty()) {
			return null;
		}

		final File file = Objects.requireNonNull(files.get(0).getFile());
		return file.getAbsolutePath();
	}

	/**
	 * Browser bindings in the user settings, each bound to a combination of keyboard modifiers.
	 */
	private enum Browser {
		/**
		 * URL has no modifier mask; the others use CTRL, ALT, or both combined with a bitwise OR.
		 */
		URL(0),
		URL_CTRL(KeyEvent.CTRL_MASK),
		URL_ALT(KeyEvent.ALT_MASK),
		URL_CTRL_ALT(KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK);

		private final int _modifiers;

		Browser(final int modifiers) {
			_modifiers = modifiers;
		}

		/**
		 * Lowercases the constant name, e.g. "url_ctrl_alt". Locale.ENGLISH keeps locale-specific
		 * case rules from changing the key.
		 */
		public String getBindingKey() {
			return name().toLowerCase(Locale.ENGLISH);
		}

		public String getModifierText() {
			return KeymapUtil.getModifiersDisplayText(_modifiers, "");
		}

		/**
		 * Test name such as "UserSettings.URL_ALT".
		 */
		public String fieldname() {
			return "UserSettings." + name();
		}
	}

	/**
	 * Renders a cell with the wrapped renderer, then lets an EditorsTableModel mark the component
	 * for validation. The value is cast to String, which fits because the renderer is only
	 * registered for String cells.
	 */
	private static class DelegatingMarkupRenderer implements TableCellRenderer {
		private final TableCellRenderer _delegate;

		public DelegatingMarkupRenderer(final TableCellRenderer delegate) {
			_delegate = delegate;
		}

		@Override
		public Component getTableCellRendererComponent(
			final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus,
			final int row, final int column
		) {
			final Component rendererComponent = _delegate.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);

			final TableModel model = table.getModel();
			if (model instanceof EditorsTableModel) {
				((EditorsTableModel) model).mark(row, column, (String) value, rendererComponent);
			}

			return rendererComponent;
		}
	}

	/**
	 * Editable combo-box cell editor whose choices can be replaced at any time. Choosing an item
	 * fires the action listener, which ends editing, so a pick commits straight away.
	 */
	private static class ComboboxCellEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;
		private final AutoResizeWideComboBox _editor;
		private ComboBoxModel _model = new DefaultComboBoxModel();
		private KeyAdapter _validationListener;

		public ComboboxCellEditor() {
			_editor = new AutoResizeWideComboBox();
			_editor.setModel(_model);
			_editor.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
			_editor.setEditable(true);
			_editor.setBorder(null);
			_editor.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					stopCellEditing();
				}
			});
		}

		public void setChoices(final Collection<String> choices) {
			// The HashSet removes duplicates and the array is sorted, since HashSet order is
			// arbitrary. Replacing the model drops the previous selection, and
			// getTableCellEditorComponent sets it again for each edit.
			final HashSet<String> uniqueChoices = new HashSet<String>(choices);
			final String[] items = uniqueChoices.toArray(new String[uniqueChoices.size()]);
			Arrays.sort(items);
			_model = new DefaultComboBoxModel(items);
			_editor.setModel(_model);
		}

		@Override
		public Component getTableCellEditorComponent(
			final JTable table,
			final Object value,
			final boolean isSelected,
			final int row,
			final int column
		) {
			// Since the combo box is editable, the cell's value is shown even when it is not among
			// the choices.
			_model.setSelectedItem(value);
			if (table.getModel() instanceof EditorsTableModel) {
				registerKeyListener((EditorsTableModel) table.getModel(), row, column);
			}
			return _editor;
		}

		/**
		 * Keeps at most one key listener: the one for the previous cell is removed before a
		 * listener for the current row and column is added. This prevents listeners from piling up
		 * and marking stale cells. Each key release re-marks the cell with the text typed so far.
		 */
		private void registerKeyListener(final EditorsTableModel table, final int row, final int column) {
			final Component editorComponent = _editor.getEditor().getEditorComponent();
			if (_validationListener != null) {
				editorComponent.removeKeyListener(_validationListener);
			}
			_validationListener = new KeyAdapter() {
				@Override
				public void keyReleased(final KeyEvent e) {
					table.mark(
						row, column,
						(String) _editor.getEditor().getItem(),
						editorComponent
					);
				}
			};
			editorComponent.addKeyListener(_validationListener);
		}

		@Override
		public boolean stopCellEditing() {
			// JComboBox.actionPerformed copies the typed editor text into the selected item, so
			// getCellEditorValue returns the typed value and not the last picked choice.
			if (_editor.isEditable()) {
				_editor.actionPerformed(new java.awt.event.ActionEvent(this, 0, ""));
			}
			return super.stopCellEditing();
		}

		@Override
		public Object getCellEditorValue() {
			// The selected item may be free text that is not among the choices.
			return _editor.getSelectedItem();
		}
	}

	/**
	 * Combo box that resizes itself to its preferred size each time its model is replaced, so the
	 * width fits the new items.
	 */
	private static class AutoResizeWideComboBox extends WideComboBox {
		@Override
		public void setModel(ComboBoxModel model) {
			super.setModel(model);
			setSize(getPreferredSize());
		}
	}

}
