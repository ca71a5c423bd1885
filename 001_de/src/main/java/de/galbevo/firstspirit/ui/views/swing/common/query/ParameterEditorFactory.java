/*
 * Maps a parameter value class to a new matching editor, throwing for any class it does not know.
 */
package de.galbevo.firstspirit.ui.views.swing.common.query;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.BoolEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.DateEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.DoubleEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.GidEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.IntEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.LongEditor;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.StringEditor;
import de.galbevo.firstspirit.ui.views.swing.templatestore.EditorFactory;

import java.sql.Date;
import java.util.UUID;

/**
 * Factory to create parameter-editors.
 *
 */
public class ParameterEditorFactory implements EditorFactory {

    /** Default constructor. */
    public ParameterEditorFactory() {
        super();
    }

    @Override
    public AbstractEditor create(final Class<?> type) {

        // Classes are compared exactly, so primitive classes such as int.class find no editor.
        if (type == String.class) {
            return new StringEditor(false);
        } else if (type == Boolean.class) {
            return new BoolEditor(false);
        } else if (type == Integer.class) {
            return new IntEditor(false);
        } else if (type == Long.class) {
            return new LongEditor(false);
        } else if (type == Double.class) {
            return new DoubleEditor(false);
        } else if (type.equals(Date.class) || type.equals(java.util.Date.class)) {
            return new DateEditor(false);
        } else if (type == UUID.class) {
            return new GidEditor(false);
        } else {
            // Reached for every other class, e.g. Float. A null type gets past the == checks and
            // fails with a NullPointerException at the Date check instead.
            throw new IllegalArgumentException(
                    "Don't know any editor for this type: " + type);
        }
    }
}
