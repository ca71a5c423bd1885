package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.firstspirit.client.EditorIdentifier;

/**
 * A focus for specific gadgets on forms, e.g. a selector or a field.
 *
 */
public class FormViewFocus {
	/** focused editor */
	public final EditorIdentifier focusedEditor;

	/** markup */
	public final boolean markup;
	
	/** signed by display */
	public final boolean signedByDisplay;

	/**
	 * constructor
	 * 
	 * @param focusedEditor editor identifier of editor gadget which is focused
	 * @param markup whether to markup the editor gadget focused
	 * @param signedByDisplay whether the editor gadget focused is signed by display
	 */
	public FormViewFocus(final EditorIdentifier focusedEditor, final boolean markup, final boolean signedByDisplay) {
		// A null focusedEditor means the focus is removed when the view handles it.
		this.focusedEditor = focusedEditor;
		this.markup = markup;
		this.signedByDisplay = signedByDisplay;
	}
}
