package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;

/**
 * Value object for one change of an editor value in a language. Fields are set once; nulls are not
 * rejected.
 */
public class EditorValueChangedEvent {

	private final EditorValue<?> _editor;
	private final Language _language;
	private final Object _oldValue;
	private final Object _newValue;

	/**
	 * Creates the event.
	 *
	 * @param editor    The {@link EditorValue} that changed.
	 * @param language  The {@link Language} that is used by the editor.
	 * @param oldValue  Ref to the old value.
	 * @param newValue  Ref to the new value.
	 */
	@HideJavaDoc
	public EditorValueChangedEvent(EditorValue<?> editor, Language language, Object oldValue, Object newValue) {
		_editor = editor;
		_language = language;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	public EditorValue<?> getEditor() {
		return _editor;
	}

	public Language getLanguage() {
		return _language;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}
	
}
