package de.galbevo.firstspirit.ui.views.swing.sitestore.documentgroups;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * TableModel fuer die Tabelle.
 */
public class TemplateSetsTableModel extends AbstractTableModel { // NOSONAR - class as model

	/**
	 * Spalte der Checkbox.
	 */
	protected static final int COLUMN_SELECTED = 0;

	/**
	 * Spalte des Namens.
	 */
	protected static final int COLUMN_NAME = 1;

	/**
	 * Spalte fuer "Standard".
	 */
	public static final int COLUMN_DEFAULT = 2;

	/**
	 * Kontext der View
	 */
	private final ViewContext _context;

	private final List<TemplateSet> _templateSets; // NOPMD

	private final List<TemplateSet> _selectedTemplateSets; // NOPMD

	private TemplateSet _defaultTemplateSet;

	private boolean _selectAll;

	private boolean _changed;

	/**
	 * Konstruktor des Modells.
	 *
	 * @param context Kontext der View
	 */
	public TemplateSetsTableModel(final ViewContext context) {
		_context = context;
		// Rows follow the project's template set order; row indexes are indexes into this list.
		_templateSets = context.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
		_selectedTemplateSets = new ArrayList<TemplateSet>();
	}

	/**
	 * Verzierung der Tabelle. Muss nur einmal aufgerufen werden.
	 *
	 * @param columnModel ColumnModel der Tabelle
	 */
	public static void decorate(final TableColumnModel columnModel) {
		// Checkbox-Spalte
		columnModel.getColumn(COLUMN_SELECTED).setMinWidth(30);
		columnModel.getColumn(COLUMN_SELECTED).setMaxWidth(30);
		columnModel.getColumn(COLUMN_SELECTED).setResizable(false);

		// "Standard"-Spalte (Radiobuttons)
		final DefaultTemplateSetCellRenderer cellRenderer = new DefaultTemplateSetCellRenderer();
		columnModel.getColumn(COLUMN_DEFAULT).setCellRenderer(cellRenderer);

		// "Standard"-Spalte (Editor fuer Aenderungen)
		final DefaultTemplateSetCellRenderer cellEditor = new DefaultTemplateSetCellRenderer();
		columnModel.getColumn(COLUMN_DEFAULT).setCellEditor(cellEditor);
	}

	@Override
	public int getRowCount() {
		return _templateSets.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		switch (columnIndex) {
			case COLUMN_SELECTED:
			case COLUMN_DEFAULT:
				return Boolean.class;

			default:
				return super.getColumnClass(columnIndex);
		}
	}

	@Override
	public String getColumnName(final int column) {
		switch (column) {
			case COLUMN_NAME:
				return _context.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Name");

			case COLUMN_DEFAULT:
				return _context.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.DefaultLabel");

			default:
				return "";
		}
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		final TemplateSet templateSet = _templateSets.get(rowIndex);
		switch (columnIndex) {
			case COLUMN_SELECTED:
				// With select-all on, every row shows as selected regardless of the stored list.
				return _selectAll || _selectedTemplateSets.contains(templateSet);

			case COLUMN_NAME:
				return _context.requireSpecialist(UIAgent.TYPE).getDisplayName(templateSet);

			case COLUMN_DEFAULT:
				if (_selectAll) {
					// With select-all on, the first row is shown as default; store() saves no
					// default in that case.
					return rowIndex == 0;
				}

				return templateSet.equals(_defaultTemplateSet);

			default:
				return null;
		}
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		// Enforces the select-all and selection rules for writes that bypass the table editor.
		if (!isCellEditable(rowIndex, columnIndex)) {
			return;
		}

		final TemplateSet templateSet = _templateSets.get(rowIndex);
		switch (columnIndex) {
			case COLUMN_SELECTED:
				setSelected(templateSet, aValue instanceof Boolean && (Boolean) aValue);
				break;

			case COLUMN_DEFAULT:
				// A deselected radio value is ignored; the default only moves when another row is
				// chosen.
				if (aValue instanceof Boolean && (Boolean) aValue) {
					_changed = true;

					// Ein bisherigen "default" auf false setzen
					final TemplateSet oldDefault = _defaultTemplateSet;
					if (oldDefault != null) {
						final int oldRow = _templateSets.indexOf(oldDefault);
						// The old row is redrawn so its radio button turns off; the new row is
						// redrawn by the table itself.
						fireTableCellUpdated(oldRow, columnIndex);
					}

					// Den neuen "default" setzen
					_defaultTemplateSet = templateSet;
				}
				break;

			default:
				break;
		}
	}
	/**
	 * Setzt, ob die Passeinheit ausgewaehlt ist.
	 *
	 * @param templateSet Passeinheit
	 * @param selected Ausgewaehlt
	 */
	private void setSelected(final TemplateSet templateSet, final boolean selected) {
		_changed = true;

		if (!selected && _selectedTemplateSets.contains(templateSet)) {
			// Aus der Liste der selektierten entfernen.
			_selectedTemplateSets.remove(templateSet);

			// War es der Default?
			if (templateSet.equals(_defaultTemplateSet)) {
				// The next default is the first still-selected set in table order, not in
				// selection order.
				if (!_selectedTemplateSets.isEmpty()) {
					// Den neuen Standard bestimmen - den ersten in der mit _templateSets synchronisierten Liste.
					for (final TemplateSet set : _templateSets) {
						if (_selectedTemplateSets.contains(set)) {
							_defaultTemplateSet = set;
							break;
						}
					}

				} else {
					_defaultTemplateSet = null;
				}

				if (_defaultTemplateSet != null) {
					final int row = _templateSets.indexOf(_defaultTemplateSet);
					fireTableCellUpdated(row, COLUMN_DEFAULT);
				}
			}

		} else if (selected && !_selectedTemplateSets.contains(templateSet)) {
			// Zur Liste der selektierten hinzufuegen.
			_selectedTemplateSets.add(templateSet);

			// Sonderfall, wenn es das erste Selektieren ist.
			if (_defaultTemplateSet == null) {
				// The first set selected becomes the default, so a non-empty selection always has
				// one.
				_defaultTemplateSet = templateSet;
			}
		}

		// Standard-Spalte neu zeichnen
		fireTableCellUpdated(_templateSets.indexOf(templateSet), COLUMN_DEFAULT);
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		if (_selectAll) {
			return false;
		}

		switch (columnIndex) {
			case COLUMN_SELECTED:
				return true;

			case COLUMN_DEFAULT:
				// A default may only be chosen among selected sets.
				final Object value = getValueAt(rowIndex, COLUMN_SELECTED);
				return value instanceof Boolean && (Boolean) value;

			default:
				return false;
		}
	}

	/**
	 * Laedt die Daten.
	 * @param documentGroup Aktuelle Passeinheit
	 */
	public void load(final DocumentGroup documentGroup) {
		_changed = false;

		_selectedTemplateSets.clear();
		_selectAll = documentGroup.getGenerateForAll();
		if (!_selectAll) {
			// The stored list is filled only without select-all, so turning select-all off starts
			// from an empty selection.
			Collections.addAll(_selectedTemplateSets, documentGroup.getGenerateFor());
		}
		_defaultTemplateSet = documentGroup.getDefaultTemplateSet();

		fireTableDataChanged();
	}

	/**
	 * Setzt, ob alle Passeinheiten ausgewaehlt werden sollen.
	 * @param selectAll Alle ausgewaehlt
	 */
	public void setSelectAll(final boolean selectAll) {
		// Does not mark the model as changed, so hasChanged() does not report this toggle.
		_selectAll = selectAll;
		fireTableDataChanged();
	}

	/**
	 * Speichert die Daten.
	 * @param documentGroup Aktuelle Passeinheit
	 */
	public void store(final DocumentGroup documentGroup) {
		if (_selectAll) {
			documentGroup.setGenerateForToAll();
			// Generating for all sets stores no default, which overrides the first-row default
			// shown while select-all is on.
			documentGroup.setDefaultTemplateSet(null);

		} else {
			final TemplateSet[] templateSets = _selectedTemplateSets.toArray(new TemplateSet[_selectedTemplateSets.size()]);
			documentGroup.setGenerateFor(templateSets);
			documentGroup.setDefaultTemplateSet(_defaultTemplateSet);
		}

		_changed = false;
	}

	/**
	 * Gibt Zurueck, ob Aenderungen vorliegen.
	 * @return Angabe, ob Aenderungen vorliegen.
	 */
	public boolean hasChanged() {
		return _changed;
	}

}
