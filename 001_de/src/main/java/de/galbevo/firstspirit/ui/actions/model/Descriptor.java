package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.common.CheckedException;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.Item;

/**
 * A <code>Descriptor</code> identifies a specific action or group.
 *
 * @param <T> the type of the described action/group
 */
public interface Descriptor<T extends Item> {

    /**
     * Returns the type of the described action/group.
     *
     * @return the type of the described action/group
     */
    Class<T> getType();

    /**
     * Returns the id which is associated with the action/group.
     *
     * @return the id which is associated with the action/group
     */
    String getId();

    /**
     * Creates an action or group instance from the descriptor.
     *
     * @param context   the context for which to create the action or group
     * @param generator the item generator
     * @return the action/group instance
     * @throws CreationFailedException if the item could not be created
     */
    T create(ActionContext context, ItemGenerator generator) throws CreationFailedException;

    interface ItemGenerator {
        <T extends Item> T generate(Descriptor<T> descriptor, ActionContext context) throws CreationFailedException;
    }

    /**
     * A checked exception, so every create call must handle a failure or declare it.
     */
    class CreationFailedException extends CheckedException {
        CreationFailedException(String message) {
            super(message);
        }

        private static final long serialVersionUID = 0L;
    }

}
