/*
 * Provides a Swing editor that shows one language's text in a single text area. getEditorComponent
 * builds the panel and frame the first time it is called and reuses them afterwards. adopt copies
 * a language's stored value into the text area, and save writes the area's text back with set. A
 * document listener marks the editor as changed on any edit. The text area is created lazily by
 * getJTextArea and is shared by all of these paths.
 */
package de.galbevo.firstspirit.opt.examples.simpleeditor;

import de.galbevo.common.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.client.access.editor.swing.AbstractValueGuiEditor;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FSEditorContentGuiEditor extends AbstractValueGuiEditor {

	private static final Class<FSEditorContentGuiEditor> LOGGER = FSEditorContentGuiEditor.class;
	private EditorFrame _component;
	private JPanel _fsEditorPanel;
	private JTextArea _jTextArea;

	public FSEditorContentGuiEditor() {
	}

	@Override
	protected FSEditorValue getEditorValue() {
		// The cast works because FSEditorContentComponent registers FSEditorContentValueImpl,
		// which implements FSEditorValue.
		return (FSEditorValue) super.getEditorValue();
	}

	public void validate() throws InvalidValueException {
	}

	protected void save(Language to) throws InvalidValueException {
		final String toSave = _jTextArea.getText();
		// Empty text is passed to set too, so the stored value can be cleared.
		if (toSave != null) {
			Logging.logInfo("saving: " + toSave, LOGGER);
			getEditorValue().set(to, toSave);
		} else {
			Logging.logError("EditorValue for language " + to + " is null. Couldnt save text!", LOGGER);
		}
	}

	protected void adopt(final Language from) {
		final Object data = getEditorValue().get(from);
		Logging.logDebug("### adopt(final Language from) [name: " + getName() + " from: " + from + " data: " + data + "]", LOGGER);
		// A null value leaves whatever text the area already holds.
		if (data != null) {
			// The text area is created on demand, so adopted data is kept even before the GUI is built.
			getJTextArea().setText(String.valueOf(data));
		}
	}

	@Override
	public void setLock(boolean lock) {
		super.setLock(lock);
		// Before the GUI exists, only the superclass lock state changes.
		if (_component != null) {
			_jTextArea.setEnabled(lock);
		}
	}

	public JComponent getEditorComponent() {
		if (_component == null) {
			// undo from the superclass runs while _component is still null, before the frame is
			// built.
			undo();
			_component = getFrame(initGui(), 500, true);
		}
		return _component;
	}

	//---------- GUI -------------
	JPanel initGui() {
		// This guard makes sure the listener is added only once, so repeated calls return the same
		// panel.
		if (_fsEditorPanel == null) {
			final JTextArea jTextArea = getJTextArea();

			// Text set programmatically after this point also fires these events. For example,
			// adopt calling setText marks the editor as changed.
			jTextArea.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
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
			_fsEditorPanel.add(jTextArea, BorderLayout.CENTER);

			Logging.logDebug("initGui()... done.", LOGGER);
		}
		return _fsEditorPanel;
	}

	JTextArea getJTextArea() {
		if (_jTextArea == null) {
			final GomFSEditorContent form = getEditorValue().getForm();
			// The row count comes from the form's maxRows, which defaults to 10. The column count
			// is fixed at 1.
			_jTextArea = new JTextArea(form.getMaxRows().intValue(), 1);
			_jTextArea.setAutoscrolls(true);
			_jTextArea.setEditable(true);
			_jTextArea.setDragEnabled(true);
			_jTextArea.setOpaque(true);
		}
		return _jTextArea;
	}
}
