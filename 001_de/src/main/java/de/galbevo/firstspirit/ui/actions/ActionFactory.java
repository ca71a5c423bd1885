package de.galbevo.firstspirit.ui.actions;

/**
 * Creates an {@link Action} for a context; named in the actions model, instantiated reflectively.
 */
public interface ActionFactory {

    /**
     * Builds the action that operates on the models of the given context.
     */
    Action create(ActionContext context);
}
