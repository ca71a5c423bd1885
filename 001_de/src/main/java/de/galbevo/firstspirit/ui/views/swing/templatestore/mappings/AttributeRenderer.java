/*
 * Shows an attribute path, held as a String array, as its parts joined by dots. When the cell is
 * editable but the path is empty, it shows the given label in italics instead.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.mappings;

import de.galbevo.firstspirit.client.gui.tree.store.Renderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Renderer of attributes to a String representation.
 *
 */
public class AttributeRenderer extends Renderer.DefaultRenderer {

	private final String _editingLabel;

	/**
	 * @param editingLabel label to be shown on empty values
	 */
	public AttributeRenderer(final String editingLabel) {
		_editingLabel = editingLabel;
	}

	@Override
	public Component getTableCellRendererComponent(final JTable aTable, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int col) {
		// convert value to String
		final StringBuilder builder = new StringBuilder();
		// The value must be a String array or null, or the cast throws. For {"a","b"} the text is
		// "a.b", and a null or empty array, or a null first element, gives empty text.
		final String[] atts = (String[]) value;
		if (atts == null || atts.length == 0 || atts[0] == null) {
			builder.append("");
		} else {
			builder.append(atts[0]);
			for (int i = 1; i < atts.length; ++i) {
				builder.append('.').append(atts[i]);
			}
		}

		// Show label if value is empty
		final boolean editable = aTable.getModel().isCellEditable(row, col);
		// Only editable empty cells get the label, so read-only empty cells stay blank.
		final boolean useEditLabel = editable && builder.length() == 0;

		final JComponent rendererComponent = (JComponent) super.getTableCellRendererComponent(aTable,
				useEditLabel ? _editingLabel : builder.toString(), isSelected, hasFocus, row, col);

		// set color
		rendererComponent.setOpaque(true);
		// Opacity is forced on and the colors are taken from the table's selection or normal
		// colors, so the background is painted in both states.
		if (isSelected) {
			rendererComponent.setForeground(aTable.getSelectionForeground());
			rendererComponent.setBackground(aTable.getSelectionBackground());
		} else {
			rendererComponent.setForeground(aTable.getForeground());
			rendererComponent.setBackground(aTable.getBackground());
		}

		// use italic font if showing the label
		if (useEditLabel) {
			rendererComponent.setFont(rendererComponent.getFont().deriveFont(Font.ITALIC));
		}

		return rendererComponent;
	}
}
