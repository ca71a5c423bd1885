/*
 * Gives list editor values the shared multi-select behaviour and narrows their form to
 * GomListSelect.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.ListEditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomListSelect;

public class ListEditorValueImpl extends AbstractMultiSelectEditorValue implements ListEditorValue {

    @Override
    public GomListSelect getForm() {
        // Throws ClassCastException if the inherited form is of any other type.
        return (GomListSelect) super.getForm();
    }
}
