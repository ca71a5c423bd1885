package de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox.wrapper;

import javax.swing.JComboBox;

/**
 * Extended completion: the typed text is completed to the longest prefix that all matching entries
 * share; the entry itself is selected once only one entry matches.
 */
public class ComboboxMaxMatchCompletion extends ComboboxSimpleAutoCompletion {

	public ComboboxMaxMatchCompletion(final JComboBox comboBox) {
		super(comboBox);
	}

	@Override
	protected void complete(final String prefix) {
		String common = null;
		Object match = null;
		int matches = 0;
		for (int i = 0; i < _comboBox.getItemCount(); i++) {
			final Object item = _comboBox.getItemAt(i);
			if (item != null && startsWithIgnoreCase(item.toString(), prefix)) {
				final String text = item.toString();
				match = item;
				matches++;
				if (common == null) {
					common = text;
				} else {
					int length = 0;
					while (length < common.length() && length < text.length()
							&& Character.toLowerCase(common.charAt(length)) == Character.toLowerCase(text.charAt(length))) {
						length++;
					}
					common = common.substring(0, length);
				}
			}
		}
		if (common == null) {
			return;
		}
		if (matches == 1) {
			_comboBox.setSelectedItem(match);
		}
		_editor.setText(common);
		_editor.select(prefix.length(), common.length());
	}
}
