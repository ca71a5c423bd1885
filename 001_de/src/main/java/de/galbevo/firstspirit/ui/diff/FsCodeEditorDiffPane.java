/*
 * Shows two texts read-only with exact-change highlighting, and registers each editor passed to
 * customizeEditor in one list shared with a single adjustment listener, so their horizontal scroll
 * bars move together. The list and listener are created on first access rather than in field
 * initializers, so calls made before this class's constructor body runs still find them.
 */
package de.galbevo.firstspirit.ui.diff;

import com.jidesoft.diff.CodeEditorDiffPane;
import com.jidesoft.editor.CodeEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * This extends the {@link CodeEditorDiffPane} class to customize the created
 * {@link CodeEditor} instances and make the synchronization of the horizontal
 * scroll bar configurable
 *
 */
public class FsCodeEditorDiffPane extends CodeEditorDiffPane {

	private List<CodeEditor> _codeEditors;
	private CodeEditorAdjustmentListener _adjustmentListener;

	public FsCodeEditorDiffPane() {
		this("", "");
	}

	public FsCodeEditorDiffPane(CharSequence fromText, CharSequence toText) {
		super(fromText, toText);
		setSynchronizeHorizontalScrollBar(true);
		setReadOnly(true);
		setHighlightExactChange(true);
	}

	@Override
	protected void customizeEditor(CodeEditor codeEditor, int id) {
		// The contains check stops an editor customized twice from getting a second listener.
		if (!getCodeEditors().contains(codeEditor)) {
			getCodeEditors().add(codeEditor);
			codeEditor.getHorizontalScrollBar().addAdjustmentListener(getAdjustmentListener());
		}
		super.customizeEditor(codeEditor, id);
		codeEditor.setVirtualSpaceAllowed(false);
		codeEditor.setReplaceTabWithSpace(false);
	}

	/**
	 * Index 0 and 1 follow the order in which editors first reached customizeEditor; fewer than
	 * two registered editors throws IndexOutOfBoundsException.
	 */
	public CodeEditor getFromEditor() {
		return getCodeEditors().get(0);
	}

	public CodeEditor getToEditor() {
		return getCodeEditors().get(1);
	}

	/**
	 * Only toggles the listener; registered editors stay attached.
	 */
	public void setSynchronizeHorizontalScrollBar(boolean synchronizeHorizontalScrollBar) {
		getAdjustmentListener().setEnabled(synchronizeHorizontalScrollBar);
	}

	private List<CodeEditor> getCodeEditors() {
		if (_codeEditors == null) {
			_codeEditors = new ArrayList<CodeEditor>();
		}
		return _codeEditors;
	}

	private CodeEditorAdjustmentListener getAdjustmentListener() {
		if (_adjustmentListener == null) {
			// The listener shares the live list, so editors registered later are synchronized too.
			_adjustmentListener = new CodeEditorAdjustmentListener(getCodeEditors());
		}
		return _adjustmentListener;
	}
}
