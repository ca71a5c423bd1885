package de.galbevo.firstspirit.ui.common.swing.text;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

/**
 * Extends text components with some basic line based text operations, e.g. with the ability to delete a line.
 *
 */
public class LineOperationExtender {

	/**
	 * A '\n' char.
	 */
	private static final char LINEBREAK_CHAR = '\n';

	/**
	 * The text component to extend.
	 */
	private final JTextComponent _textComponent;

	/**
	 * This action deletes the current line.
	 */
	private Action _deleteLineAction;

	/**
	 * This action duplicates the current line.
	 */
	private Action _duplicateLineAction;

	/**
	 * @param textComponent the text component to add line operations to
	 */
	private LineOperationExtender(final JTextComponent textComponent) {
		_textComponent = textComponent;
	}

	/**
	 * Creates a LineOperationExtender to allow line based text operations.
	 * <p>
	 * When this method is called then the line operation actions are automatically registered
	 * at the keymap support of the text component.
	 *
	 * @param textComponent the text component to provide text operations, must not be <code>null</code>
	 * @return a new configured LineOperationExtender
	 */
	public static LineOperationExtender installOn(final JTextComponent textComponent) {
		LineOperationExtender extender = new LineOperationExtender(textComponent);
		extender.bindActions();
		return extender;
	}

	/**
	 * Creates the line actions and registers them at the keymap support.
	 */
	private void bindActions() {
		final KeymapSupport keymapSupport = KeymapSupporter.support(_textComponent);

		_deleteLineAction = new AbstractAction("delete line") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				final int dot = _textComponent.getCaretPosition();
				// Only works without a selection; when text is selected the action does nothing.
				if(dot == _textComponent.getCaret().getMark()) {
					String text = _textComponent.getText();
					try {
						int startPos = Utilities.getRowStart(_textComponent, dot);
						int endPos = Utilities.getRowEnd(_textComponent, dot);
						// Deletes the trailing '\n' with the line. On the last line, the '\n'
						// before it is deleted instead so that no empty line is left behind.
						if(endPos < text.length()) {
							endPos++;
						} else if(endPos == text.length() && startPos > 0) {
							startPos--;
						}
						int len = endPos - startPos;
						_textComponent.getDocument().remove(startPos, len);
						// Min keeps the caret inside the shortened text when the deleted line was
						// the last one.
						_textComponent.setCaretPosition(Math.min(text.length() - len, startPos));
					} catch(BadLocationException ex) {
						Logging.logError(ex.toString(), ex, LineOperationExtender.class);
					}
				}
			}
		};
		keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_deleteLineAction",
				_deleteLineAction);

		_duplicateLineAction = new AbstractAction("duplicate line") {
			private static final long serialVersionUID = 3316274457817711030L;
			public void actionPerformed(ActionEvent evt) {
				final int dot = _textComponent.getCaret().getDot();
				if(dot == _textComponent.getCaret().getMark()) {
					String text = _textComponent.getText();
					// Walks back to the '\n' before the caret's line, or to 0, so that the
					// fragment starts with the line break when there is one.
					int startPos = Math.max(0, dot - 1);
					while(startPos > 0 && text.charAt(startPos) != LINEBREAK_CHAR) {
						startPos--;
					}
					int endPos = text.indexOf(LINEBREAK_CHAR, startPos + 1);
					if(endPos < 0) {
						endPos = text.length();
					}
					try {
						String fragment = text.substring(startPos, endPos);
						if(fragment.length() == 0 || fragment.charAt(0) != LINEBREAK_CHAR) {
							// The first line has no leading '\n', so one is added; the copy then
							// goes on its own line after the original.
							fragment = LINEBREAK_CHAR + fragment;
						}
						_textComponent.getDocument().insertString(endPos, fragment, null);
						// Moves the caret into the copy at the same column.
						_textComponent.setCaretPosition(dot + fragment.length());
					} catch(BadLocationException ex) {
						Logging.logError(ex.toString(), ex, LineOperationExtender.class);
					}
				}
			}
		};
		keymapSupport.registerClientAction(
				"de.galbevo.firstspirit.common.gui.ExtendedTextComponent_duplicateLineAction", _duplicateLineAction);
	}

	public void setEnabled(final boolean enabled) {
		// Only valid once installOn has run bindActions; both actions are null before that.
		_deleteLineAction.setEnabled(enabled);
		_duplicateLineAction.setEnabled(enabled);
	}
}
