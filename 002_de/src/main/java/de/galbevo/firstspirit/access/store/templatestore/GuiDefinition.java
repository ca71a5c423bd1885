package de.galbevo.firstspirit.access.store.templatestore;

/**
 * GuiDefinition is the root element of a gui definition.
 * It gives access to the editor definitions it contains.
 */
public interface GuiDefinition {
    /**
     * Returns the number of child nodes.
     *
     * @return the number of child nodes
     */
    int size();

    /**
     * Returns the editor definition at the specified index.
     *
     * @param index the index of the child
     * @return the child at the specified index
     */
    EditorDefinition getEditorDefinition(int index);

    /**
     * Returns the editor definition with the specified name.
     *
     * @param name the name of the child
     * @return the child with specified name or null if a child with that name doesn't exist
     */
    EditorDefinition getEditorDefinition(final String name);
}
