/*
 * Builds the Swing input for the composite editor: a text area beside a combobox taken from a
 * ComboboxGuiEditor, wrapped in a frame. Typing in the area flags the editor as changed. save
 * writes the text to the editor value for a language, and adopt copies a language's stored value
 * back into the area. The text area and panel are created lazily and then reused.
 */
package de.galbevo.firstspirit.opt.examples.gom.compositeeditor;

import de.galbevo.common.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.client.access.editor.swing.AbstractValueGuiEditor;
import de.galbevo.firstspirit.opt.examples.gom.compositeeditor.combobox.ComboboxGuiEditor;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CompositeGuiEditor extends AbstractValueGuiEditor {
	private static final Class<CompositeGuiEditor> LOGGER = CompositeGuiEditor.class;

	private EditorFrame _component;
	private JPanel _fsEditorPanel;
	private JTextArea _jTextArea;
	private ComboboxGuiEditor _comboboxGuiEditor;

	public JComponent getEditorComponent() {
		// The frame is built on the first call only, with undo run just before it; later calls
		// return the cached component.
		if (_component == null) {
			undo();
			_component = getFrame(initGui(), 500, true);
		}
		return _component;
	}

	@Override
	protected CompositeEditorValue getEditorValue() {
		return (CompositeEditorValue) super.getEditorValue();
	}

	@Override
	public void setLock(final boolean locked) {
		super.setLock(locked);
		if (_component != null) {
			_jTextArea.setEnabled(locked);
		}
	}

	@Override
	public void validate() throws InvalidValueException {

	}

	protected void save(final Language to) throws InvalidValueException {
		String toSave = _jTextArea.getText();

		// An empty text area is saved too, so the stored value can be cleared.
		if (toSave != null) {
			Logging.logInfo("saving: " + toSave, LOGGER);
			// The text is stored as a String, which CompositeEditorValueImpl.formatValue later
			// escapes into its XML element.
			getEditorValue().set(to, toSave);
		} else {
			Logging.logError("EditorValue for language " + to + " is null. Couldnt save text!", LOGGER);
		}
	}

	protected void adopt(final Language from) {
		Object data = getEditorValue().get(from);
		Logging.logDebug("### adopt(final Language from) [name: " + getName() + " from: " + from + " data: " + data + "]", LOGGER);
		// When the language has no stored value, the text area keeps whatever text it already
		// holds.
		if (data != null) {
			// The text area is created on demand, so adopted data is kept even before the GUI is built.
			getJTextArea().setText(String.valueOf(data));
		}
	}

	JPanel initGui() {
		// Builds the panel once, so repeated calls do not add a second document listener to the
		// text area.
		if (_fsEditorPanel == null) {
			final JComboBox combobox = getComboBox();
			final JTextArea jTextArea = getJTextArea();

			// Every insert, removal or attribute change in the text flags the editor as changed
			// through setChanged(true).
			jTextArea.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(final DocumentEvent e) {
					Logging.logDebug("insertUpdate()", LOGGER);
					setChanged(true);

				}

				public void removeUpdate(DocumentEvent e) {
					Logging.logDebug("removeUpdate()", LOGGER);
					setChanged(true);
				}

				public void changedUpdate(DocumentEvent e) {
					Logging.logDebug("changedUpdate()", LOGGER);
					setChanged(true);
				}

			});

			_fsEditorPanel = new JPanel(new BorderLayout());
			// The text area sits at the east edge and the combobox at the west, leaving the
			// BorderLayout center empty.
			_fsEditorPanel.add(jTextArea, BorderLayout.EAST);
			_fsEditorPanel.add(combobox, BorderLayout.WEST);

			Logging.logDebug("initGui()... done.", LOGGER);
		}
		return _fsEditorPanel;
	}

	JTextArea getJTextArea() {
		if (_jTextArea == null) {
			final GomCompositeEditor form = getEditorValue().getForm();
			// The form's maximum row count sets the visible rows, e.g. 10 for a default
			// GomCompositeEditor, with 1 column. Unlike CompositeEditorValueImpl.getMaxRows, this
			// has no fallback, so the form's getMaxRows must not return null here.
			_jTextArea = new JTextArea(form.getMaxRows().intValue(), 1);

			_jTextArea.setAutoscrolls(true);
			_jTextArea.setEditable(true);
			_jTextArea.setDragEnabled(true);
			_jTextArea.setOpaque(true);

		}
		return _jTextArea;
	}

	JComboBox getComboBox() {
		// The inner ComboboxGuiEditor is created once, but each call asks it for a combobox again,
		// and its getComboBox builds a new one every time.
		if (_comboboxGuiEditor == null) {

			_comboboxGuiEditor = new ComboboxGuiEditor();
		}
		return _comboboxGuiEditor.getComboBox();
	}
}
