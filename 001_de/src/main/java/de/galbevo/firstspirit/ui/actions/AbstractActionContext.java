package de.galbevo.firstspirit.ui.actions;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base class of action contexts: holds the models and signals every change of them
 * (and every {@link #touch()}) to the registered listeners. Specialists not served locally
 * are requested from the given broker.
 */
public abstract class AbstractActionContext extends DelegatingSpecialistBroker implements ActionContext {

    private final Object _source;
    private final Scope _scope;
    /**
     * The list is replaced as a whole and is never modified, so volatile suffices for readers on
     * other threads.
     */
    private volatile List<Object> _models;
    /**
     * Listeners are held weakly; the value is unused.
     */
    private final Map<SignalListener, Boolean> _listeners;

    protected AbstractActionContext(final SpecialistsBroker broker, final Object source, final Scope scope) {
        super(broker);
        _source = source;
        _scope = scope;
        _models = Collections.emptyList();
        // WeakHashMap is not synchronized, so every access locks the map. Listeners that are no
        // longer referenced elsewhere drop out.
        _listeners = new WeakHashMap<SignalListener, Boolean>();
    }

    @Override
    public Collection<Object> getModels() {
        return _models;
    }

    /**
     * Replaces the models and signals the change (also when the models are the same).
     *
     * @param models the new models, {@code null} for none
     */
    public void setModels(final Collection<?> models) {
        // The models are copied, so later changes to the caller's collection do not show through.
        // Null gives an empty list.
        _models = models != null ? Collections.unmodifiableList(new ArrayList<Object>(models)) : Collections.emptyList();
        touch();
    }

    @Override
    public Object getSource() {
        return _source;
    }

    /**
     * @return the gui host of the application
     */
    public GuiHost getGuiHost() {
        return LookUp.getNotNull(GuiHost.class);
    }

    /**
     * Signals a change of the context (e.g. of the state of its models) to the listeners.
     */
    public void touch() {
        final List<SignalListener> listeners;
        synchronized (_listeners) {
            // The listeners are copied under the lock and notified outside it, so a listener may
            // register others without blocking or altering this loop.
            listeners = new ArrayList<SignalListener>(_listeners.keySet());
        }
        for (final SignalListener listener : listeners) {
            listener.onEvent();
        }
    }

    @Override
    public void addWeakListener(final SignalListener listener) {
        // The caller must keep a strong reference to the listener, or it is dropped. Adding the
        // same listener again keeps one entry.
        synchronized (_listeners) {
            _listeners.put(listener, Boolean.TRUE);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{scope=" + _scope + ", models=" + _models + '}';
    }
}
