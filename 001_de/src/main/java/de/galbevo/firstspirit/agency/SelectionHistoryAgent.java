package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.Collection;

/**
 * The elements the user selected last in the current project, newest first.
 */
public interface SelectionHistoryAgent {

    /**
     * The key under which this agent is requested. Remembered elements may no longer resolve, so
     * callers of getHistory must expect getElement to return null.
     */
    SpecialistType<SelectionHistoryAgent> TYPE = new SpecialistType<SelectionHistoryAgent>(null) {};

    /**
     * @return the remembered selections, newest first
     */
    Collection<IDProviderReference> getHistory();

    /**
     * Puts the element at the top of the history.
     *
     * @param element the selected element
     * @param symbolicProjectName the symbolic name of the remote project holding the element, or {@code null} for a local one
     */
    void add(IDProvider element, String symbolicProjectName);

    /**
     * @param filter the filter the element must pass, {@code null} for any element
     * @return the newest remembered element that still exists and passes the filter, or {@code null}
     */
    IDProvider getLastElement(Filter<StoreElement> filter);

    /**
     * One remembered selection.
     */
    interface IDProviderReference {

        /**
         * @return the element, or {@code null} if it cannot be resolved anymore
         */
        IDProvider getElement();
    }
}
