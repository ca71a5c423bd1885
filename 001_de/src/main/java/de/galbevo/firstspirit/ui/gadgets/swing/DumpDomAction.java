/*
 * Debug action that, on Ctrl+Shift+F2 within the registered component, logs the editor's character
 * count and the XML of its document element at info level.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;

import jalnevia.editor.TextLimits;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class DumpDomAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private JalneViaPane.CMSEditor editor;
	private String caller;

	private DumpDomAction(final JalneViaPane.CMSEditor editor, final JComponent component) {
		super("dump");

		this.editor = editor;
		// The component's keyboard registration holds the action, so register needs no reference
		// to it; it fires while focus is on the component or any descendant.
		component.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	public static void register(final JComponent component, final JalneViaPane.CMSEditor editor) {
		new DumpDomAction(editor, component);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Ends as the count, -2 if there are no text limits, or -1 if reading them threw.
		int cCount = -1;
		try {
			final TextLimits tl = editor.getEngine().getTextLimits();
			cCount = tl == null ? -2 : tl.getCount();
		} catch (final Exception ex) {
			Logging.logError(getClass().getName() + ".actionPerformed() - " + ex, ex, getClass());
		}
		// Only -2 suppresses the header; a failed read still prints "Document now (-1 chars)".
		final String cCountStr = cCount > -2 ? "Document now (" + cCount + " chars)" : "";

		final StringBuilder sb = new StringBuilder();
		sb.append(cCountStr).append('\n').append(XmlUtilities.getXML(editor.getDocument().getDocumentElement())).append('\n');
		Logging.logInfo(sb.toString(), getClass());
	}

	@Override
	public boolean isEnabled() {
		// Always reports enabled, whatever setEnabled was given.
		return true;
	}
}
