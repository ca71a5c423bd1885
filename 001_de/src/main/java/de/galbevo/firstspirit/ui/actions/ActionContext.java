package de.galbevo.firstspirit.ui.actions;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.util.Collection;

/**
 * The context actions are created in and operate on: the selected models, the source
 * component and the specialists.
 */
public interface ActionContext extends SpecialistsBroker {

    /**
     * Returns the models (e.g. the selected elements) the actions operate on.
     *
     * @return the models, never {@code null}
     */
    Collection<Object> getModels();

    /**
     * Returns the source the context belongs to.
     *
     * @return the source or {@code null}
     */
    Object getSource();

    /**
     * Adds a listener that is signalled whenever the context changes; it is held weakly, so it
     * stays registered only while it is referenced elsewhere.
     *
     * @param listener the listener
     */
    void addWeakListener(SignalListener listener);
}
