/*
 * Toolbar button model that edits the attributes of table cells (td) in a jalnevia editor through
 * a PropertyDialog. The constructor decides the property list once. If config is empty, it is the
 * localized cell-align entry alone. If config lacks "align:" and that entry starts with "align",
 * the entry is put in front of config. Otherwise config is used as given. onActivation finds the
 * td around the caret and preloads the dialog with its current attributes. On confirmation it
 * writes the changes to that cell, or to every cell of a multi-cell selection, inside one editor
 * operation.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.domtable.toolbar;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.EditorButtonModel;

import jalnevia.editor.CaretListener;
import jalnevia.view.Highlight;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.event.ActionEvent;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ShowPropertiesButtonModel extends EditorButtonModel implements CaretListener {
	private final String _tooltip;
	private final LocalizationAgent _localizationAgent;
	/**
	 * Property definition string passed to PropertyDialog.get on every activation.
	 */
	private final String _properties;

	public ShowPropertiesButtonModel(final JalneViaPane jalneViaPane, final String tooltip, final String config, final SpecialistsBroker broker) {
		super(jalneViaPane);
		_tooltip = tooltip;
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

		final String align = _localizationAgent.getMessage("firstspirit.gui.client.explorer_HTMLPanel.cellAlign");
		if (StringUtil.isEmpty(config)) {
			_properties = align;
		} else if (!config.contains("align:") && align.startsWith("align")) {
			_properties = align + ',' + config;
		} else {
			_properties = config;
		}
	}

	@Override
	public void setTool(final ToolbarButton button) {
		super.setTool(button);
		button.setIcon(IconLibrary.HTML_wrap_normal);
		button.setTooltip(_tooltip);
	}

	@Override
	public void caretMoved(final Position from, final Position to) {
		getTool().setEnabled(getEditor().isEditable());
	}

	@Override
	public void onActivation(final ActionEvent e) {
		// get the cell the caret stands in (if any)
		Element cell = getCellNode(getEditor().getCaretPosition().getElement());
		// With the caret outside any td, activation does nothing.
		if (cell == null) {
			return;
		}

		final PropertyDialog dlg = PropertyDialog.get(getEditorPane(),
				_localizationAgent.getMessage("jalnevia.undo.change_cell_attributes"), _properties);

		// set the values
		int i = 0;
		Attr attr;
		final NamedNodeMap attributes = cell.getAttributes();
		// Reads attributes by index until item returns null past the end, copying each name and
		// value into the dialog.
		while ((attr = (Attr) attributes.item(i++)) != null) {
			dlg.setValue(attr.getName(), attr.getValue());
		}

		// show the dialog
		if (dlg.getResult()) {
			final Map<String, Object> values = dlg.getValues();
			// Paired with endOperation and unlockUpdate in the finally block, so all attribute
			// changes form one operation and the editor is unlocked even if a change throws.
			getEditor().lockUpdate();
			getEditor().startOperation("change cell attributes", false);
			try {
				final Selection selection = getEditor().getSelection();

				// multicell
				if (selection.getStartPosition() != selection.getEndPosition()) {
					// Walks the highlights until getHighlight returns null. Each highlight's
					// common node is resolved to its enclosing td; a highlight outside any td
					// yields null, which setAttributes skips.
					for (int j = 0; true; j++) {
						final Highlight h = selection.getHighlight(j);
						if (h == null) {
							break;
						}
						cell = getCellNode(h.getStartPos().commonNode(h.getEndPos()));

						setAttributes(values, cell);
					}
				} else { // single cell
					setAttributes(values, cell);
				}
			} finally {
				getEditor().endOperation();
				getEditor().unlockUpdate();
			}
		}
	}

	/**
	 * A null value is logged and skipped, and an unchanged value is left alone. An empty string
	 * removes the attribute and any other value sets it. Because getAttribute returns "" for an
	 * absent attribute, an empty value on a missing attribute does nothing.
	 */
	private void setAttributes(final Map<String, Object> values, final Element cell) {
		if (cell == null) {
			return;
		}
		// set all values
		for (final Map.Entry<String, Object> entry : values.entrySet()) {
			final String attributeName = entry.getKey();
			// no value at all
			if (entry.getValue() == null) {
				final String error_msg = "Value of Entry is null! TagName: '" + cell.getTagName() + "', AttributeName: '" + attributeName + '\'';
				Logging.logError(error_msg, ShowPropertiesButtonModel.class);
				continue;
			}

			final String attributeValue = entry.getValue().toString();
			final String oldAttributeValue = cell.getAttribute(attributeName);

			if (!attributeValue.equals(oldAttributeValue)) {
				if (attributeValue.isEmpty()) {
					getEditor().removeAttribute(cell, attributeName);
				} else {
					getEditor().setAttribute(cell, attributeName, attributeValue);
				}
			}
		}
	}

	/**
	 * Climbs from node through its parents until a td is found, and returns null once the walk
	 * reaches a parent that is not an element, such as the document. The starting node is tested
	 * whatever its type, so a caret in a text node is resolved through its parent.
	 */
	private static Element getCellNode(Node node) {
		do {
			if ("td".equals(node.getNodeName())) {
				return (Element) node;
			}

			node = node.getParentNode();
		} while (node.getNodeType() == Node.ELEMENT_NODE);

		return null;
	}
}
