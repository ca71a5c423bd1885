/*
 * A Swing dialog for adding a body: a table lists each editorial language next to an editable
 * display name, and a field below takes the body's UID. Typing a display name fills the UID from
 * that text, as long as the UID was empty when that language's typing began. Editing a different
 * language breaks that link. The apply button is enabled only while the UID is non-empty and not
 * among the existing bodies. Callers construct the dialog, call open with the existing body UIDs,
 * and then read isConfirmed, getUid and getDisplayNames.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.pages;

import de.galbevo.common.StringUtil;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.JTables;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UidAgent;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.ConfirmCancelDialog;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class NewBodyDialog {
	private final JComponent _component;
	private final SpecialistsBroker _broker;
	private final LocalizationAgent _localizationAgent;
	private final DisplayNamesTableModel _namesTableModel;
	private final CharacterReplacer _characterReplacer;
	/**
	 * Set by open and read by updateValid, which dereferences it, so open must run before any
	 * validation.
	 */
	private HashSet<String> _existingBodies;
	/**
	 * The language whose display name currently drives the UID, or null once another language has
	 * been edited while the UID was non-empty.
	 */
	private Language _uidLanguage;
	private ConfirmCancelDialog _dialog;
	private RestrictedTextField _uid;
	private JLabel _uidLabel;

	/**
	 * The names model is built once here, not in open, so names entered before a later open call
	 * are still in the table.
	 */
	public NewBodyDialog(final JComponent component, final SpecialistsBroker broker) {
		_component = component;
		_broker = broker;
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
		_namesTableModel = new DisplayNamesTableModel(_broker);
		_characterReplacer = broker.requireSpecialist(UidAgent.TYPE).getCharacterReplacer(false);
	}

	/**
	 * Each call creates a new dialog and panel. _dialog is assigned before createPanel so the
	 * listeners and the deferred check in createPanel can reach it.
	 */
	public void open(final HashSet<String> existingBodies) {
		_existingBodies = existingBodies;
		_dialog = new ConfirmCancelDialog(_component, _broker);
		final String title = _localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_Add");
		_dialog.open(title, createPanel());
	}

	public String getUid() {
		return _uid.getText();
	}

	/**
	 * Returns the model's own map, with a null value for each language the user never edited.
	 */
	public Map<Language, String> getDisplayNames() {
		return _namesTableModel.getDisplayNames();
	}

	private JPanel createPanel() {
		JPanel panel = GridBag.panel(_broker);

		// name entry
		final FsTable namesTable = FsTable.create(_namesTableModel, true);
		namesTable.setEnabled(true);
		namesTable.setEditable(true);
		namesTable.setShowGrid(true);
		namesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		namesTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		namesTable.setRowHeight(23);
		final TableColumnModel columnModel = namesTable.getColumnModel();
		columnModel.getColumn(Column.LANGUAGE.ordinal()).setCellRenderer(new LanguageCellRenderer());
		columnModel.getColumn(Column.NAME.ordinal()).setCellEditor(new DisplayNameCellEditor());
		// Selecting a cell through the row or column selection model starts editing it at once, so
		// moving onto a name cell puts the cursor in its text field.
		final ListSelectionListener automaticallyEditCell = new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					final int row = namesTable.getSelectedRow();
					final int column = namesTable.getSelectedColumn();
					namesTable.editCellAt(row, column);
				}
			}
		};
		namesTable.getSelectionModel().addListSelectionListener(automaticallyEditCell);
		// Also registered on the column model, so moving between columns within the same row
		// triggers editing too.
		columnModel.getSelectionModel().addListSelectionListener(automaticallyEditCell);
		// Index 1 is Column.NAME's ordinal, the only editable column.
		JTables.installFocusableColumns(namesTable, new int[]{1});
		final WheelingScrollPane pane = new WheelingScrollPane(namesTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		panel.add(pane, GridBag.forRemainingCells().fillBoth().getConstraints());

		// uid entry
		_uid = new RestrictedTextField();
		_uid.setAllowedCharset("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_");
		_uid.setMaxLength(128);
		_uid.setToLowerCase(true);
		_uid.setCharacterReplacer(_characterReplacer);
		_uid.setColumns(30);
		// Every change to the UID re-runs validation, including the setText calls from
		// onDisplayNameChanged, which fire a remove and then an insert.
		_uid.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				updateValid();
			}
		});
		_uidLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.gui.views.TemplateView.PageProperties.Body_UniqueName"));
		_uidLabel.setLabelFor(_uid);
		panel.add(_uidLabel, GridBag.forLabel().getConstraints());
		panel.add(_uid, GridBag.forRemainingCells().getConstraints());

		// initial validation, run later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateValid();
			}
		});

		return panel;
	}

	/**
	 * Example: with an empty UID, typing in the German row sets _uidLanguage to German and writes
	 * the cleaned text to the UID. Typing next in the English row finds a non-empty UID, so German
	 * no longer matches and the link is cleared. After that, no row updates the UID until the UID
	 * is emptied again.
	 */
	private void onDisplayNameChanged(final Language language, final String text) {
		if (StringUtil.isEmpty(_uid.getText())) {
			_uidLanguage = language;
		}
		if (NullSafe.equal(_uidLanguage, language)) {
			// The replacer's output has '-' and '.' turned into '_', then goes through
			// FilenameCleaner, before it becomes the UID.
			String processedUid = _characterReplacer.processText(text);
			processedUid = processedUid.replace('-', '_').replace('.', '_');
			processedUid = FilenameCleaner.makeClean(processedUid);
			_uid.setText(processedUid);
		} else {
			_uidLanguage = null;
		}
	}

	/**
	 * The check compares the exact field text against the existing set, so a UID that differs from
	 * an existing one only by case counts as new.
	 */
	private void updateValid() {
		final boolean validUid = !StringUtil.isEmpty(_uid.getText()) && !_existingBodies.contains(_uid.getText());
		_dialog.setApplyEnabled(validUid);
		// The apply button is toggled right away, but the label colour is changed through
		// EventDispatchThreadHelper: red while the UID is invalid, black otherwise.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				_uidLabel.setForeground(validUid ? Color.black : Color.red);
			}
		});
	}

	public boolean isConfirmed() {
		return _dialog.isConfirmed();
	}

	/**
	 * The constants' ordinals are the model's column indices, so their order fixes the table
	 * layout. Column.get throws for any index outside 0 to count() - 1.
	 */
	private enum Column {
		LANGUAGE,
		NAME;

		public static int count() {
			return values().length;
		}

		public static Column get(final int ordinal) {
			if (0 <= ordinal && ordinal < count()) {
				return values()[ordinal];
			}

			throw new IllegalArgumentException("no such column '" + ordinal + "'");
		}
	}

	/**
	 * A single opaque grey label is reused for every language cell. It ignores selection and
	 * focus, so language cells look the same in every state.
	 */
	private class LanguageCellRenderer implements TableCellRenderer {
		private JLabel _renderer = new JLabel();

		private LanguageCellRenderer() {
			_renderer.setOpaque(true);
			_renderer.setBackground(FsColors.Background.SHINYGREY);
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			final Language language = (Language) value;
			final String name = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(language);
			_renderer.setText(name);
			return _renderer;
		}
	}

	/**
	 * A single text field serves every row. _language records the row being edited, so that each
	 * keystroke is passed to onDisplayNameChanged with the right language.
	 */
	private class DisplayNameCellEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;
		private FsTextField _cellField = new FsTextField();
		private Language _language;

		private DisplayNameCellEditor() {
			_cellField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(final FocusEvent e) {
					onFocusGained();
				}

				@Override
				public void focusLost(final FocusEvent e) {
					onFocusLost();
				}
			});
			// Every document change, keystrokes and the setText in getTableCellEditorComponent
			// alike, forwards the current text to onDisplayNameChanged.
			_cellField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(final DocumentEvent e) {
					changedUpdate(e);
				}

				@Override
				public void removeUpdate(final DocumentEvent e) {
					changedUpdate(e);
				}

				@Override
				public void changedUpdate(final DocumentEvent e) {
					onValueChanged();
				}
			});
		}

		private void onValueChanged() {
			onDisplayNameChanged(_language, _cellField.getText());
		}

		/**
		 * Losing focus commits the text through stopCellEditing, which leads the table to store it
		 * via setValueAt. The caret selection is cleared afterwards.
		 */
		private void onFocusLost() {
			stopCellEditing();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					_cellField.select(0, 0);
				}
			});
		}

		/**
		 * Deferred so that selectAll runs after the focus handling has finished and the whole
		 * existing name is selected.
		 */
		private void onFocusGained() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					_cellField.selectAll();
				}
			});
		}

		@Override
		public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
			// _language must be set before setText, because setText fires the document listener,
			// which reads _language.
			_language = (Language) _namesTableModel.getValueAt(row, Column.LANGUAGE.ordinal());
			_cellField.setText((String) value);
			return _cellField;
		}

		@Override
		public Object getCellEditorValue() {
			return _cellField.getText();
		}
	}

	/**
	 * Holds one row per editorial language, in the order LanguageAgent returns them. Rows are
	 * reached by position through the ordered map's get(int), which yields the entry for that row.
	 */
	private static class DisplayNamesTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final OrderedMap<Language, String> _names;
		private final SpecialistsBroker _broker;
		private final List<Language> _languages;
		private final LocalizationAgent _localizationAgent;

		public DisplayNamesTableModel(final SpecialistsBroker broker) {
			_broker = broker;
			_languages = _broker.requireSpecialist(LanguageAgent.TYPE).getEditorialLanguages();
			_localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
			_names = new OrderDecoratingMap<Language, String>(_languages.size());
			for (Language language : _languages) {
				// Each name starts as null, so an untouched row shows as empty and stays null in
				// getDisplayNames.
				_names.put(language, null);
			}
		}

		public List<Language> getLanguages() {
			return _languages;
		}

		@Override
		public int getRowCount() {
			return _names.size();
		}

		@Override
		public int getColumnCount() {
			return Column.count();
		}

		@Override
		public String getColumnName(final int columnIndex) {
			final Column column = Column.get(columnIndex);
			switch (column) {
				case LANGUAGE:
					return _localizationAgent.getMessage("globalLanguage");

				case NAME:
					return _localizationAgent.getMessage("fs.client_DisplayName");

				default:
					throw new IllegalArgumentException("Unknown column index '" + columnIndex + "'.");
			}
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			// Only the name column is editable, and setValueAt rejects writes to any other column.
			return columnIndex == Column.NAME.ordinal();
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			final Column column = Column.get(columnIndex);
			switch (column) {
				case LANGUAGE:
					return _names.get(rowIndex).getKey();
				case NAME:
					return _names.get(rowIndex).getValue();
				default:
					throw new IllegalArgumentException("Unknown column index '" + columnIndex + "'.");
			}
		}

		@Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			final Column column = Column.get(columnIndex);
			if (column == Column.NAME) {
				// Writes through the map entry, so the map returned by getDisplayNames sees the
				// new value directly.
				_names.get(rowIndex).setValue((String) aValue);
			} else {
				throw new IllegalArgumentException("Cannot write to column '" + column + "'.");
			}
		}

		public Map<Language, String> getDisplayNames() {
			return _names;
		}
	}
}
