/*
 * Defines the CMS_INPUT_SIMPLE_EDITOR_CONTENT form element and its single maxRows setting. The GUI
 * editor reads this setting to size its text area, and the value's getMaxRows reads it too.
 */
package de.galbevo.firstspirit.opt.examples.simpleeditor;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomFormElement;
import de.galbevo.firstspirit.common.number.PositiveInteger;

@GomDoc(
	description = "FS Simple Editor Example",
	since = "4.0"
)
public class GomFSEditorContent extends AbstractGomFormElement {

	public static final String TAG = "CMS_INPUT_SIMPLE_EDITOR_CONTENT";

	/**
	 * This default of 10 applies unless setMaxRows changes it.
	 */
	private PositiveInteger _maxRows = PositiveInteger.valueOf(10);

	@GomDoc(
		description = "Maximum number of textarea rows.",
		since = "4.0"
	)
	public PositiveInteger getMaxRows() {
		return _maxRows;
	}

	@GomDoc(
		description = "Set the maximum number of textarea rows.",
		since = "4.0"
	)
	public void setMaxRows(final PositiveInteger maxRows) {
		// setMaxRows accepts null; FSEditorContentValueImpl.getMaxRows then returns 1.
		_maxRows = maxRows;
	}

	protected String getDefaultTag() {
		return TAG;
	}

	@Override
	public void verify() throws IllegalStateException {
		System.err.println("#### GOM validate()");
		// This prints a marker line and then leaves the actual checks to the superclass.
		super.verify();
	}
}
