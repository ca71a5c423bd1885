/*
 * Declares the value type of the composite editor: the XML tag name its content is stored under,
 * and access to its form element as a GomCompositeEditor.
 */
package de.galbevo.firstspirit.opt.examples.gom.compositeeditor;

import de.galbevo.firstspirit.access.editor.EditorValue;

public interface CompositeEditorValue extends EditorValue<Object> {
	final String COMPOSITE_EDITOR_CONTENT = "COMPOSITE_EDITOR_CONTENT";

	GomCompositeEditor getForm();

}
