/*
 * Context handed to inline-edit items, exposing the element, its editor node, language and tag,
 * plus flags for edit mode and meta.
 */
package de.galbevo.firstspirit.webedit.plugin.inlineedit;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.EditorNode;

public interface InlineEditContext extends BaseContext {

	IDProvider getElement();

	EditorNode getEditorNode();

	boolean isEditMode();

	Language getLanguage();

	boolean isMeta();

	String getTag();
}
