/*
 * Renders a cell value as text and shows the given label in italics for editable cells that are
 * empty. In the mappings table's TYPE column it also drops a leading CMS_INPUT_ prefix from the
 * value.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.mappings;

import de.galbevo.firstspirit.client.gui.tree.store.Renderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

/**
 * Renders Strings to a String representation.
 *
 */
public class StringRenderer extends Renderer.DefaultRenderer {

	private final String _editingLabel;

	/**
	 * @param editingLabel label to be shown on empty values
	 */
	public StringRenderer(final String editingLabel) {
		_editingLabel = editingLabel;
	}

	@Override
	public Component getTableCellRendererComponent(final JTable aTable, final Object value, final boolean isSelected,
		final boolean hasFocus, final int row, final int column) {

		Object hopedString = value;

		if (hopedString != null) {
			// The view column is converted to a model index before the mappings column is looked
			// up, so the TYPE check still holds after the user reorders columns.
			final int modelIndex = aTable.getColumnModel().getColumn(column).getModelIndex();
			final MappingsTableModel.Column modelColumn = MappingsTableModel.Column.get(modelIndex);

			// Formatting of the contentType
			if (modelColumn == MappingsTableModel.Column.TYPE) {
				// Values in the TYPE column are cast to String and must be Strings; for example
				// "CMS_INPUT_ABC" is shown as "ABC".
				final String valueString = (String) hopedString;
				final String contentTypePrefix = "CMS_INPUT_";
				if (valueString.startsWith(contentTypePrefix)) {
					hopedString = valueString.substring(contentTypePrefix.length(), valueString.length());
				}
			}
		}

		final boolean editable = aTable.getModel().isCellEditable(row, column);
		// A null value, or one whose toString is empty, counts as empty, and only editable cells
		// replace it with the label.
		final boolean useEditLabel = editable && (hopedString == null || hopedString.toString().length() == 0);

		final Object renderValue = useEditLabel ? _editingLabel : hopedString;

		final Component rendererComponent = super.getTableCellRendererComponent(aTable, renderValue, isSelected,
			hasFocus, row, column);

		if (useEditLabel) {
			rendererComponent.setFont(rendererComponent.getFont().deriveFont(Font.ITALIC));
		}

		return rendererComponent;
	}
}
