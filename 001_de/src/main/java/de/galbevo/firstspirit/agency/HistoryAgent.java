package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.util.List;

/**
 * OSGi service to maintain a history of the interactions the user made with
 * {@link IDProvider IDProviders}.
 */
public interface HistoryAgent {

    /**
     * The type of this specialist.
     */
    SpecialistType<HistoryAgent> TYPE = new SpecialistType<HistoryAgent>(null) {
    };

    /**
     * Returns an unmodifiable list of the interactions the user made with {@link IDProvider}
     * objects in the order in which the user made them, i.e. the first element of the list was the
     * first selected element and so on.
     */
    List<IDProvider> getHistory();

    /**
     * Returns the currently selected {@link IDProvider}.
     */
    IDProvider getSelection();

    /**
     * Add the given {@link IDProvider} to the history.
     */
    void add(IDProvider idProvider);

    /**
     * Selects the given {@link IDProvider}
     */
    void select(IDProvider idProvider, boolean newTab, boolean invert);
    
    /**
     * Go back in the history
     */
    void back(boolean newTab, boolean invert);
    
    /**
     * Go forward in the history
     */
    void forward(boolean newTab, boolean invert);
    
    /**
     * Notifies the listener on every change.
     * It's stored in a {@link java.lang.ref.WeakReference} which means that the object the listener
     * is holding has to live, that it gets notified
     *
     * @param listener the listener
     */
    void addWeakListener(SignalListener listener);

}
