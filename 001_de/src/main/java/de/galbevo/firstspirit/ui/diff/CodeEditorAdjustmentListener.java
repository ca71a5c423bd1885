/*
 * Keeps the horizontal scroll bars of several CodeEditor instances in step, copying the value of
 * whichever bar fired an adjustment to all the others. The collection is held by reference, so
 * editors the owner adds to it later are included, and setEnabled switches the copying off without
 * unregistering anything.
 */
package de.galbevo.firstspirit.ui.diff;

import com.jidesoft.editor.CodeEditor;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Collection;

import javax.swing.JScrollBar;

/**
 * This is an AdjustmentListener implementation to link the horizontal scroll
 * bar of multiple CodeEditor instances
 *
 */
public class CodeEditorAdjustmentListener implements AdjustmentListener {

	private final Collection<CodeEditor> _codeEditors;
	private boolean _enabled;

	public CodeEditorAdjustmentListener(Collection<CodeEditor> codeEditors) {
		_codeEditors = codeEditors;
		_enabled = true;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (!_enabled) {
			return;
		}
		for (CodeEditor codeEditor : _codeEditors) {
			final JScrollBar scrollBar = codeEditor.getHorizontalScrollBar();
			// The bar that fired the event already holds the value, so only the other editors'
			// bars are moved.
			if (!scrollBar.equals(e.getSource())) {
				scrollBar.setValue(e.getValue());
			}
		}
	}
}
