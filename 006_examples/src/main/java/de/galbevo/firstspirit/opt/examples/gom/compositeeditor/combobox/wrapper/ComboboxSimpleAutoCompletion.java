package de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox.wrapper;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * Makes the combobox editable and, while typing, completes the text to the first entry that starts
 * with it (ignoring case); the completed part stays selected, so further typing replaces it.
 */
public class ComboboxSimpleAutoCompletion extends KeyAdapter {

	protected final JComboBox _comboBox;
	protected final JTextComponent _editor;

	public ComboboxSimpleAutoCompletion(final JComboBox comboBox) {
		_comboBox = comboBox;
		_comboBox.setEditable(true);
		_editor = (JTextComponent) comboBox.getEditor().getEditorComponent();
		_editor.addKeyListener(this);
	}

	@Override
	public void keyReleased(final KeyEvent e) {
		final char c = e.getKeyChar();
		if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)) {
			return;
		}
		final String prefix = _editor.getText().substring(0, _editor.getCaretPosition());
		if (prefix.length() > 0) {
			complete(prefix);
		}
	}

	/**
	 * Selects the first matching entry and marks the part behind the typed prefix.
	 */
	protected void complete(final String prefix) {
		for (int i = 0; i < _comboBox.getItemCount(); i++) {
			final Object item = _comboBox.getItemAt(i);
			if (item != null && startsWithIgnoreCase(item.toString(), prefix)) {
				_comboBox.setSelectedItem(item);
				_editor.setText(item.toString());
				_editor.select(prefix.length(), item.toString().length());
				return;
			}
		}
	}

	protected static boolean startsWithIgnoreCase(final String text, final String prefix) {
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}
}
