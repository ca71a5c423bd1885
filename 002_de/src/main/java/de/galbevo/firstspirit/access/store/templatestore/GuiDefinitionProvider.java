package de.galbevo.firstspirit.access.store.templatestore;

/**
 * Implemented by nodes which provide access to a gui definition.
 */
public interface GuiDefinitionProvider {
    /**
     * Returns the gui definitions for this node, or null if no gui definition exists.
     *
     * @return a GuiDefinition
     */
    GuiDefinition getGuiDefinition();
}
