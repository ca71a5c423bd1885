/*
 * Mirrors the text of language editors into a single name editor until the user types in the name
 * editor. One instance is registered as listener on every document, the name editor's and each
 * language editor's, and a map turns each event's document back into its editor. Events from
 * language editors copy their text into the name editor. Events from the name editor that the
 * copying itself did not cause stop the copying for good.
 */
package de.galbevo.firstspirit.common.gui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Document listener which listens for name inputs on multiple language text editors and copies the text of the
 * first edited language editor into the name editor as long as the name editor has not been edited itself.
 */
public class NameInputDocumentListener implements DocumentListener {
	private final JTextComponent _nameEditor;
	private final Map<Document,JTextComponent> _document2editor;
	/**
	 * Once cleared, this never becomes true again, because updateNameEditor only ever ANDs it or
	 * sets it to false.
	 */
	private boolean _copyText;
	/**
	 * Raised while setText runs, so the name editor's own remove/insert events from that copy are
	 * not taken as user edits, which would clear _copyText.
	 */
	private boolean _ignoreNameEditorEvents;
	private JTextComponent _firstInputEditor;

	public NameInputDocumentListener(final JTextComponent nameEditor) {
		this(nameEditor, (String)null, (JTextComponent[]) null);
	}

	public NameInputDocumentListener(final JTextComponent nameEditor, final String defaultName) {
		this(nameEditor, defaultName, (JTextComponent[]) null);
	}

	public NameInputDocumentListener(final JTextComponent nameEditor, @SuppressWarnings("SameParameterValue") final String defaultName, final JTextComponent... langEditors) {
		_nameEditor = nameEditor;
		_nameEditor.getDocument().addDocumentListener(this);
		_document2editor = new HashMap<Document,JTextComponent>();
		_document2editor.put(nameEditor.getDocument(), nameEditor);
		if(langEditors != null) {
			for(JTextComponent langEditor : langEditors) {
				addLanguageEditor(langEditor);
			}
		}
		// With a default name, copying starts only if the name editor still shows exactly that
		// name; without one, only if it is empty.
		if(defaultName != null) {
			_copyText = defaultName.equals(nameEditor.getText());
		} else {
			_copyText = nameEditor.getText().length() == 0;
		}
		_firstInputEditor = null;
	}

	public void addLanguageEditor(final JTextComponent langEditor) {
		langEditor.getDocument().addDocumentListener(this);
		_document2editor.put(langEditor.getDocument(), langEditor);
	}

	public void insertUpdate(final DocumentEvent e) {
		updateNameEditor(e);
	}

	public void removeUpdate(final DocumentEvent e) {
		updateNameEditor(e);
	}

	public void changedUpdate(final DocumentEvent e) {
		updateNameEditor(e);
	}

	private void updateNameEditor(final DocumentEvent e) {
		final JTextComponent source = _document2editor.get(e.getDocument());
		if(source != _nameEditor) {
			// Copying is locked to the first language editor that fires. If the user types in
			// editor A and then in editor B, the B event makes this false and copying stops.
			_copyText &= _nameEditor.isEnabled() && _nameEditor.isEditable() && (_firstInputEditor == null || source == _firstInputEditor);
			if(_copyText) {
				_firstInputEditor = source;
				try {
					_ignoreNameEditorEvents = true;
					_nameEditor.setText(source.getText());
				} finally {
					_ignoreNameEditorEvents = false;
				}
			}
		} else if(!_ignoreNameEditorEvents) {
			_copyText = false;
		}
	}
}
