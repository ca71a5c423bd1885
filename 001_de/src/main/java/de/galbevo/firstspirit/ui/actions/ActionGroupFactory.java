package de.galbevo.firstspirit.ui.actions;

/**
 * Creates an {@link ActionGroup} for a context; named in the actions model, instantiated reflectively.
 */
public interface ActionGroupFactory {

    /**
     * Builds the group for the context; inline asks for a group whose items are shown in place of
     * a sub menu.
     */
    ActionGroup create(ActionContext context, boolean inline);
}
