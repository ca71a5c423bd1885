package de.galbevo.firstspirit.opt.examples.simpleeditor;

import de.galbevo.firstspirit.access.editor.EditorValue;

/**
 * The value type is Object, so callers must convert what get returns; FSEditorContentGuiEditor
 * turns it into text with String.valueOf.
 */
public interface FSEditorValue extends EditorValue<java.lang.Object> {

	/**
	 * Defines the expected name of the root XML element of the serialized persistent representation
	 */
	public static final String SIMPLE_EDITOR_CONTENT_ELEMENT = "SIMPLE_EDITOR_CONTENT";

	/**
	 * Returns the {@link de.galbevo.firstspirit.opt.examples.simpleeditor.GomFSEditorContent} object this {@link de.galbevo.firstspirit.access.editor.EditorValue}
	 * implementation is based on.
	 *
	 * Implementations narrow the generic form type by overriding
	 * {@link de.galbevo.firstspirit.client.access.editor.AbstractEditorValue AbstractEditorValue.getForm()}.
	 * This removes the need for casting the reference to your implementation.
	 *
	 * @return the corresponding {@link de.galbevo.firstspirit.opt.examples.simpleeditor.GomFSEditorContent} instance
	 */
	public GomFSEditorContent getForm();

}
