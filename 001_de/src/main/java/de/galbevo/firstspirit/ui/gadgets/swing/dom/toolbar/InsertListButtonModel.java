/*
 * Toolbar model that inserts a list item at the caret and copies default attributes onto its new
 * parent list. The defaults come once from the "ul" style's defaultProperties and are cached. The
 * button is enabled for an editable editor with the caret on a node, and left unchanged while a
 * selection exists.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;

import jalnevia.editor.CaretListener;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InsertListButtonModel extends EditorButtonModel implements CaretListener {
	/**
	 * Filled lazily on the first activation and reused afterwards; stays null until then.
	 */
	private HashMap<String, String> _listAttributes;
	private final String _tooltip;

	public InsertListButtonModel(JalneViaPane editorPane, String tooltip) {
		super(editorPane);
		_tooltip = tooltip;
	}

	@Override
	public void setTool(ToolbarButton button) {
		super.setTool(button);
		
		button.setName("insert list");
		button.setIcon(IconLibrary.HTML_list_normal);
		button.setTooltip(_tooltip);

		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		button.setKeyStroke(KeymapUtil.getModifiersText(mask) + " shift L");
	}

	@Override
	public void onActivation(ActionEvent event) {
		if (_listAttributes == null) {
			// Parses "name=value" pairs separated by commas, e.g. "type=disc,class=x" gives type
			// to disc and class to x; tokens with no '=' or a leading '=' are skipped, the value
			// keeps any further '=', and a repeated name keeps its last value.
			final String s = getEditorPane().getStyleSheet().getStyleDesc(null, "ul").getAttr("defaultProperties").getValue();
			_listAttributes = new HashMap<String, String>();
			final StringTokenizer st = new StringTokenizer(s, ",");
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				final int index = token.indexOf('=');
				if (index > 0) {
					final String attributeName = token.substring(0, index);
					final String attributeValue = token.substring(index + 1, token.length());
					_listAttributes.put(attributeName, attributeValue);
				}
			}
		}
		
		final Element li = getEditor().getDocument().createElement("li");
		
		getEditor().lockUpdate();
		getEditor().startOperation("insert list", false);
		
		try {
			getEditor().insert(li);
			
			// The attributes go on the parent the editor attached the li to; a detached li leaves
			// nothing to update.
			final Element ul = (Element) li.getParentNode();
			if (ul != null) {
				for (Map.Entry<String, String> entry : _listAttributes.entrySet()) {
					ul.setAttribute(entry.getKey(), entry.getValue());
				}
			}
		}
		finally {
			getEditor().endOperation();
			getEditor().unlockUpdate();
		}
	}

	@Override
	public void caretMoved(Position from, Position to) {
		if (getEditor().isEditable()) {
			final Selection selection = getEditor().getSelection();
			if (selection.hasContent()) {
				// A selection returns early, leaving the enabled state set by the previous caret
				// event.
				return;
			}
			
			Node n = to != null ? to.getNode() : null;

			if (n instanceof Attr) {
				n = ((Attr) n).getOwnerElement();
			}

			setEnabled(n != null);
		}
		else {
			setEnabled(false);
		}
	}
}
