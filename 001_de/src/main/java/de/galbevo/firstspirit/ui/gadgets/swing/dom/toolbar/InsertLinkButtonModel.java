/*
 * Toolbar model that opens the link dialog, lets the editor edit the resulting link, and inserts
 * it at the caret as one undoable operation. The selected text, if any, becomes the link text.
 * Caret listening enables the button only where a link may go: outside CMS_LINK elements and, for
 * a selection, within one element with no child elements between its ends.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.common.util.OrderedSet;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.access.link.LinkImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.CreateLinkDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;

import jalnevia.editor.CaretListener;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InsertLinkButtonModel extends EditorButtonModel implements CaretListener {
	
	private final OrderedSet<String> _linkEditors;
	private final Language _language;
	private final SpecialistsBroker _broker;
	private final String _tooltip;

	public InsertLinkButtonModel(JalneViaPane jalneVia, Set<String> linkEditors, Language language, String tooltip, SpecialistsBroker broker) {
		super(jalneVia);

		// Keeps the given set if it is already ordered; otherwise it is wrapped in an
		// order-preserving decorator, since the dialog expects an OrderedSet.
		_linkEditors = (linkEditors instanceof OrderedSet) ? (OrderedSet<String>) linkEditors : new OrderDecoratingSet<String>(linkEditors);
		_language = language;
		_tooltip = tooltip;
		_broker = broker;
	}

	@Override
	public void setTool(ToolbarButton button) {
		super.setTool(button);
		
		button.setName("insert link");
		button.setIcon(IconLibrary.HTML_link_normal);
		button.setTooltip(_tooltip);

		// Uses the platform's menu modifier, e.g. Ctrl+Shift+R or Cmd+Shift+R.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		button.setKeyStroke(KeymapUtil.getModifiersText(mask) + " shift R");
	}

	@Override
	public void onActivation(ActionEvent event) {
		final Frame frame = GuiUtil.getOwnerFrame(getEditorPane());
		final Link link = CreateLinkDialog.createLink(_broker, frame, _linkEditors, _language);
		// A null link from the dialog ends the action with no change.
		if (link != null) {
			if (getEditor().getSelection().hasContent()) {
				String selectionString = getEditor().getSelectionString(getEditor().getSelection());
				link.setText(selectionString);
			}
			
			// Insertion proceeds only when editLink returns true.
			if (getEditor().editLink(link, true)) {
				// Locking updates and grouping the changes into one operation lets the insert and
				// text update act as a single step; the finally block always ends the operation
				// and unlocks, even when the cast or insert throws.
				getEditor().lockUpdate();
				getEditor().startOperation("insert link", false);
				try {
					// The link node belongs to another document, so it is deep-copied into the
					// editor's document before insertion.
					final Element element = (Element) getEditor().getDocument().importNode(link.getNode(), true);
					final Link createdLink = getEditor().getLink(element);
		
					// The text is read from the link wrapper before insertion and written back
					// onto the inserted element afterwards through a new LinkImpl.
					String changedText = createdLink.getText();
					
					getEditor().insert(element);
					new LinkImpl(element, _broker, _language, false).setText(changedText);
				}
				finally {
					getEditor().endOperation();
					getEditor().unlockUpdate();
				}
			}
		}
	}

	@Override
	public void caretMoved(Position from, Position to) {
		if (getEditor().isEditable()) {
			final Selection selection = getEditor().getSelection();
			if (selection.hasContent()) {
				final Position start = selection.getStartPosition();
				final Position end = selection.getEndPosition();
				
				// A selection spanning two elements keeps the button disabled.
				final boolean sameNode = start.getElement() == end.getElement();
				
				setEnabled(false);
				
				// don't allow nested links
				if (sameNode) {
					// Starts enabled unless the start is inside an attribute, then walks siblings
					// toward the end node; any element node met, the start included, disables it.
					// For text "a<b>x</b>c" with a selection from "a" to "c", the <b> element
					// disables the button.
					Node n = start.getNode();
					final boolean notInLink = n.getNodeType() != Node.ATTRIBUTE_NODE;
					setEnabled(notInLink);
					while (n != null && (n != end.getNode())) {
						if (n.getNodeType() == Node.ELEMENT_NODE) {
						    setEnabled(false);
						}
						n = n.getNextSibling();
					}
				}
			}
			else {
				// Without a selection, the rule matches the import button: attribute positions map
				// to their owner element and CMS_LINK elements are excluded.
				Node n = to != null ? to.getNode() : null;

				if (n instanceof Attr) {
					n = ((Attr) n).getOwnerElement();
				}

				boolean linkPossible = n != null && !"CMS_LINK".equalsIgnoreCase(n.getNodeName());
				setEnabled(linkPossible);
			}
		}
		else {
			setEnabled(false);
		}
	}
}
