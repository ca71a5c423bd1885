/*
 * Wraps one index record together with the gadget it came from and the grid model, so the record
 * can be handed on as a reference. The display name is read from the model's header each time, so
 * it follows the current data or shows the model's invalid-reference text once the data is gone.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.common.base.ui.Gadget;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.Reference;

class RecordReference implements Reference<Index.Record> {
    private final Gadget _source;
    private final IndexSnippetGridModel<?> _model;
    private final Index.Record _record;

    RecordReference(final Gadget source, final IndexSnippetGridModel<?> model, final Index.Record record) {
        _source = source;
        _model = model;
        _record = record;
    }

    @Override
    public Gadget getSource() {
        return _source;
    }

    @Override
    public Index.Record get() {
        return _record;
    }

    @Override
    public String getTypeDisplayName() {
        return "FS_INDEX reference";
    }

    @Override
    public String getDisplayName() {
        return _model.getHeader(_record);
    }
}
