package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor.AbstractEditor;

/**
 * A factory for editors.
 */
public interface EditorFactory {

    /**
     * Creates a new editor instance.
     * @param displayType The display type of the editor.
     * @return An initialized editor.
     */
    AbstractEditor create(Class<?> displayType);
}
