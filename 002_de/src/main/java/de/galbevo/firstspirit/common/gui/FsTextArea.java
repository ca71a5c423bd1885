package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.GuiUtil;

import javax.swing.JTextArea;

/**
 * Provides a text area.
 */
public class FsTextArea extends JTextArea {

	/**
	 * Stays null when features are not installed or no TextComponentFeatures is available; the
	 * methods below check for this.
	 */
	private CompoundUndoManager _compoundUndoManager;

	/**
	 * Creates a default {@code FsTextArea}.
	 */
	public FsTextArea() {
		this(true);
	}

	/**
	 * Create a {@code FsTextArea}, optionally installing default features. This
	 * can used if you don't want to enable the drag support.
	 *
	 * @param installFeatures if default features (e.g. Drag and Drop for Variables) should be installed
	 */
	public FsTextArea(final boolean installFeatures) {
		if(installFeatures)	{
			installFeatures(true);
		}
		GuiUtil.setGuiTestName(this, getClass().getName());
	}

	/**
	 * Create a {@code FsTextArea} with initial text content.
	 *
	 * @param text content of the text field
	 */
	public FsTextArea(final String text) {
		// This constructor installs no features, so undo support and drag support stay off.
		super(text);
		GuiUtil.setGuiTestName(this, getClass().getName());
	}

	/**
	 * Create a {@code FsTextArea} with given {@code rows} and {@code columns}.
	 *
	 * @param rows    rows of the text area
	 * @param columns columns of the text area
	 */
	public FsTextArea(final int rows, final int columns) {
		this(null, rows, columns);
	}

	/**
	 * Create a {@code FsTextArea} with initial text content and given
	 * {@code rows} and {@code columns}.
	 *
	 * @param text    content of the text field
	 * @param rows    rows of the text area
	 * @param columns columns of the text area
	 */
	public FsTextArea(final String text, final int rows, final int columns) {
		this(text, rows, columns, true);
	}

	/**
	 * Create a {@code FsTextArea} with initial text content and given
	 * {@code rows} and {@code columns}, optionally installing default drag and drop support.
	 * This can used if you don't want to enable the drag support.
	 *
	 * @param text               content of the text field
	 * @param rows               rows of the text area
	 * @param columns            columns of the text area
	 * @param installDragSupport if Drag and Drop for Variables should be used (true if unsure)
	 */
	protected FsTextArea(final String text, final int rows, final int columns, final boolean installDragSupport) {
		super(text, rows, columns);
		installFeatures(installDragSupport);
		GuiUtil.setGuiTestName(this, getClass().getName());
	}

	private void installFeatures(final boolean installDragSupport) {
		// Without a registered implementation nothing is installed and the undo-dependent methods
		// do nothing.
		final TextComponentFeatures textComponentFeatures = LookUp.get(TextComponentFeatures.class);
		if (textComponentFeatures != null) {
			_compoundUndoManager = textComponentFeatures.installUndoSupport(this);
			textComponentFeatures.installFindReplaceSupport(this);
			textComponentFeatures.installFontAdjustment(this);
			// Only drag support is optional; undo, find and replace, and font adjustment are
			// always installed when features are available.
			if (installDragSupport) {
				textComponentFeatures.installDragSupport(this);
			}
		}
	}

	/**
	 * Discard all edits to install a new starting point for the {@link CompoundUndoManager}.
	 * If no manager is installed, this method does nothing.
	 */
	public void beUnchanged() {
		if (_compoundUndoManager != null) {
			_compoundUndoManager.discardAllEdits();
		}
	}

	/**
	 * Sets the merge mode of the installed undo manager.
	 * If undo support is not installed, this method does nothing.
	 *
	 * @param mergeMode true to merge edits
	 */
	public void setMergeMode(boolean mergeMode) {
		if (_compoundUndoManager != null) {
			_compoundUndoManager.setMergeMode(mergeMode);
		}
	}

	public void setGuiTestName(final String string) {
		GuiUtil.setGuiTestName(this, string);
	}

	/**
	 * Same as the protected four-argument constructor; the last argument is ignored.
	 */
	public FsTextArea(final String text, final int rows, final int columns, final boolean installDragSupport, final Void unused) {
		this(text, rows, columns, installDragSupport);
	}

}
