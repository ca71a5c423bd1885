package de.galbevo.firstspirit.ui.gadgets.swing;

/**
 * Validation interface to mark gadgets that are incompatible with {@link ElementSearchOperation a specific instance of an element search operation}.
 */
public interface SearchApplicabilityValidator {
    /**
     * Validates the implementation and throws an exception if it is not compatible with the {@link ElementSearchOperation operation}, that declares its readyness for execution
     * and deployed this validator to gadgets that are part of the search operation's query.
     *
     * @throws NotSearchableException The gadget is not compatible with the search operation in its current state
     */
    void checkSearchability() throws NotSearchableException;
}
