package de.galbevo.firstspirit.ui.views.swing.templatestore.mappings;

import de.galbevo.common.gui.AutocompletionComboboxCellEditor;
import de.galbevo.common.text.AnnotatedValue;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Combo box cell editor for attributes.
 * It shows the attributes that are valid for the edited row of the mappings table.
 *
 */
public class AttributeEditor extends AutocompletionComboboxCellEditor {

	private static final long serialVersionUID = 1L;

	private final MappingsTableModel _mappingsModel;

	private String _noneLabel;

	/**
	 * Create a attribute editor for the given mappings table model.
	 */
	public AttributeEditor(SpecialistsBroker broker, final MappingsTableModel mappingsModel) {
		super(true);
		_mappingsModel = mappingsModel;
		_noneLabel = "(" + broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_None") + ")";
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
		// Get valid attributes for the current row
		final Vector<AnnotatedValue<String>> attributes = _mappingsModel.getValidAttributes(row);

		// Add a "none" option at the top
		attributes.add(0, new AnnotatedValue<String>(_noneLabel));

		// Initialize the combo box model
		final DefaultComboBoxModel<AnnotatedValue<String>> comboBoxModel = new DefaultComboBoxModel<AnnotatedValue<String>>(attributes);

		// Get the current value as string
		Object currentValue = value;
		// Model cells hold attributes as a String array; only the first element is used for
		// preselection.
		if (currentValue instanceof String[]) {
			final String[] stringArray = (String[]) currentValue;
			currentValue = stringArray.length > 0 ? stringArray[0] : null;
		}

		// Preselect the current value
		comboBoxModel.setSelectedItem(null);
		for (final AnnotatedValue<String> annotatedValue : attributes) {
			// If several entries match, the last one stays selected.
			if (annotatedValue.getValue().equals(currentValue)) {
				comboBoxModel.setSelectedItem(annotatedValue);
			}
		}

		// Set combo box model to editor
		final JComboBox editor = getEditor();
		editor.setModel(comboBoxModel);

		return editor;
	}

	@Override
	public Object getCellEditorValue() {
		// Get selected item as String array
		final String[] value = new String[1];
		@SuppressWarnings("unchecked")
		final AnnotatedValue<String> selectedItem = (AnnotatedValue<String>)getEditor().getSelectedItem();
		value[0] = selectedItem == null ? null : selectedItem.getValue();

		// "(none)" corresponds to no value
		if (_noneLabel.equals(value[0])) {
			// Choosing none stores an empty string, not null, in the first element.
			value[0] = "";
		}

		// return String array
		return value;
	}
}
