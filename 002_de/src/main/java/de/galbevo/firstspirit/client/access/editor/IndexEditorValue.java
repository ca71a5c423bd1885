/*
 * Narrows an editor value to Index values, typing its form as GomIndex and returning an Index per
 * language.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndex;
import de.galbevo.firstspirit.client.access.editor.lists.Index;

public interface IndexEditorValue extends EditorValue<Index> {
	@Override
	GomIndex getForm();

	@Override
	Index get(Language language);
}
