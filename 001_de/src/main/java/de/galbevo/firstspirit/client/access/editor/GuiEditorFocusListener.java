package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditorIdentifier;

import java.util.EventListener;

/**
 * A listener to be informed about focus changes in client-side editors.
 */
public interface GuiEditorFocusListener extends EventListener {
	/**
	 * Callback method keeping the listener updated about focus changes.
	 * @param editorIdentifier Identifies an editor instance. See {@link de.galbevo.firstspirit.client.access.editor.swing.GuiEditorIdentifier} for details
	 * @param language The language the focused field belongs to.
	 * @param focusedGained Whether the given field gained or lost the focus.
	 * @param tempFocusLost Is true if the focus was lost to a dialog or overlay window.
	 */
	void editorFocusChanged( GuiEditorIdentifier editorIdentifier, Language language, boolean focusedGained, boolean tempFocusLost);
}
