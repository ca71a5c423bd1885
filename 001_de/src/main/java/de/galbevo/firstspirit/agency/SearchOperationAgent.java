package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.search.NSearchStoreElementsOperation;

/**
 * Hands out the client's search operations and keeps the listeners that follow every search.
 */
public interface SearchOperationAgent extends OperationAgent {

    /**
     * The key under which this agent is requested. The agent also hands out operations as an
     * OperationAgent.
     */
    SpecialistType<SearchOperationAgent> TYPE = new SpecialistType<SearchOperationAgent>(null) {};

    /**
     * Adds a listener that is told about every search started later; it stays until removed.
     */
    void addProgressListener(NSearchStoreElementsOperation.SearchProgressListener listener);

    /**
     * Adds a listener that is dropped once the next search has finished.
     */
    void addWeakProgressListener(NSearchStoreElementsOperation.SearchProgressListener listener);

    /**
     * This removes a listener added by either of the add methods.
     */
    void removeProgressListener(NSearchStoreElementsOperation.SearchProgressListener listener);
}
