package de.galbevo.firstspirit.ui.actions;

/**
 * Describes the scope of {@link Action}s (and other user interface elements like menus etc.).
 */
public enum Scope {

    /**
     * Action is only valid in a specific context.
     */
    CONTEXT,

    /**
     * Action is globally defined.
     */
    GLOBAL,

    /**
     * Action belongs to the (main) tree.
     */
    TREE,

    /**
     * Action belongs to a specific modal component.
     */
    MODAL,

    /**
     * Action belongs to a specific component in a tabbing pane.
     */
    COMPONENT;
}
