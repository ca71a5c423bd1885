/*
 * Builds a Swing combobox editor whose entries are method names and stores the selected index per
 * language. getComboBox creates the combobox and hooks its listeners, initGui wraps it in a panel
 * and adds the auto completion the GomCombobox form asks for, and getEditorComponent frames that
 * panel once. save stores the selected index, adopt selects the stored index again, and validate
 * passes the index to the editor value.
 */
package de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox;

import de.galbevo.common.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.client.access.editor.swing.AbstractValueGuiEditor;
import de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox.wrapper.ComboboxMaxMatchCompletion;
import de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox.wrapper.ComboboxSimpleAutoCompletion;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class ComboboxGuiEditor extends AbstractValueGuiEditor {

	private static final Class<?> LOGGER = ComboboxGuiEditor.class;
	/**
	 * Marks a validation in progress on the current thread, so a validate call reached again from
	 * within getEditorValue().validate returns at once instead of recursing.
	 */
	private ThreadLocal<Boolean> _validating = new ThreadLocal<Boolean>();

	private EditorFrame _component;

	private JComboBox _jComboBox;

	@Override
	protected ComboboxEditorValue getEditorValue() {
		return (ComboboxEditorValue) super.getEditorValue();
	}

	public JComponent getEditorComponent() {
		// _jComboBox exists only after this first call has run initGui, so save and validate need
		// this method to have been called beforehand.
		if (_component == null) {
			undo();
			_component = getFrame(initGui(), 500, true);
		}
		return _component;
	}

	public void validate() throws InvalidValueException {
		if (_validating.get() == null) {
			try {
				_validating.set(Boolean.TRUE);
				getEditorValue().validate(getLanguage(), (_jComboBox).getSelectedIndex());
			} finally {
				// Removing the flag in finally clears it even when validation throws, so the next
				// call validates again.
				_validating.remove();
			}
		}
	}

	protected void save(final Language to) throws InvalidValueException {
		// Only the index is saved, not the entry text: selecting the fourth entry stores 3.
		int toSave = _jComboBox.getSelectedIndex();
		if (to != null) {
			Logging.logInfo("saving: " + toSave, LOGGER);
			getEditorValue().set(to, toSave);
		} else {
			Logging.logError("EditorValue for language " + to + " is null. Couldnt save value!", LOGGER);
		}
	}

	protected void adopt(final Language from) {
		Object data = getEditorValue().get(from);
		if (data != null) {
			// The stored value is turned into text and parsed as an int, so a stored 3 selects the
			// fourth entry. Before the frame exists, the stored value is not applied.
			if (_component != null) {
				_jComboBox.setSelectedIndex(Integer.valueOf(String.valueOf(data)));
			}
		}
	}

	@Override
	public void setLock(final boolean locked) {
		super.setLock(locked);
		if (_component != null) {
			_jComboBox.setEnabled(locked);
		}
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == _jComboBox) {
			setChanged(true);
		}
	}

	/**
	 * Each call creates a new combobox and panel; getEditorComponent calls it only once.
	 */
	private JPanel initGui() {

		final JPanel panel = new JPanel(new BorderLayout());

		_jComboBox = getComboBox();

		final GomCombobox form = getEditorValue().getForm();
		// Both completion helpers are handed the combobox and then not kept; both are attached
		// when both switches are YES.
		if (form.getAutoCompletion() == YesNo.YES) {
			new ComboboxSimpleAutoCompletion(_jComboBox);
		}

		if (form.getExtAutoCompletion() == YesNo.YES) {
			new ComboboxMaxMatchCompletion(_jComboBox);
		}

		panel.add(_jComboBox, BorderLayout.CENTER);
		panel.setVisible(true);

		return panel;
	}

	/**
	 * getMethods also lists inherited public methods, in no specified order, so the entry indexes,
	 * and with them the saved values, depend on that order.
	 */
	public JComboBox getComboBox() {
		final GomCombobox form = getEditorValue().getForm();

		// The combobox is filled with the names of this class's public methods.
		Method[] methods = ComboboxGuiEditor.class.getMethods();

		form.getEntries().size();
		int size = methods.length;
		// The array has one slot per method.
		String[] entries = new String[size];

		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (!"".equals(m.getName())) {
				entries[i] = m.getName();
			}
		}

		final JComboBox jcomboBox = new JComboBox<>(entries);

		((JTextComponent) jcomboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(final DocumentEvent e) {
				setChanged(true);
			}

			public void removeUpdate(DocumentEvent e) {
				setChanged(true);
			}

			public void changedUpdate(DocumentEvent e) {
				setChanged(true);
			}
		});

		// Selection changes flag the editor as changed as well.
		jcomboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				setChanged(true);
			}
		});

		return jcomboBox;
	}

}
