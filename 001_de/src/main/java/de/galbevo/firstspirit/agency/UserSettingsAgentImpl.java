/*
 * Tracks the languages the language agent reports as visible and tells registered listeners when
 * that list changes. The constructor stores a first snapshot and registers this agent for action
 * events. onModelChange forwards to the dispatcher that getModelTypes creates, so getModelTypes
 * must have run before the first event arrives. The dispatcher routes UserSettingsModel changes to
 * updateVisibleLanguages, which compares the agent's list with the snapshot.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Default implementation of {@link UserSettingsAgent}.
 */
public class UserSettingsAgentImpl implements UserSettingsAgent, ModelChangeListener {

    private final LanguageAgent _languageAgent;
    /**
     * Created on the first addListener. Weak keys let a listener referenced nowhere else drop out
     * without explicit removal; the values are unused.
     */
    private WeakHashMap<Listener, Object> _listeners;
    private ModelChangeDispatcher _modelChangeDispatcher;
    private LinkedList<Language> _visibleLanguages;

    /**
     * Instantiates a new agent.
     *
     * @param broker the broker to use in this agent
     */
    public UserSettingsAgentImpl(final SpecialistsBroker broker) {
        _languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
        // No listener exists yet, and the snapshot starts null, so this first call only stores the
        // list without notifying anyone.
        updateVisibleLanguages();
        broker.requireSpecialist(ActionEventsAgent.TYPE).register(WeakActionProcessingComponentProxy.create(this), null);
    }

    @Override
    public void addListener(final Listener listener) {
        if (_listeners == null) {
            _listeners = new WeakHashMap<Listener, Object>();
        }
        _listeners.put(listener, null);
    }

    private void notifyVisibleLanguagesChanged() {
        if (_listeners != null) {
            for (final Listener listener : _listeners.keySet()) {
                listener.onVisibleLanguagesChange();
            }
        }
    }

    @Override
    public Collection<ModelType> getModelTypes() {
        // Each call replaces any earlier dispatcher with a new one.
        _modelChangeDispatcher = new ModelChangeDispatcher();
        UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher, new ModelChangeReceiver<UserSettingsModel>() {
            @Override
            public void onModelChange(final ActionProcess process, final UserSettingsModel model) {
                updateVisibleLanguages();
            }
        });
        return _modelChangeDispatcher.getModelTypes();
    }

    @Override
    public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
        _modelChangeDispatcher.onModelChange(process, event);
    }

    private void updateVisibleLanguages() {
        final List<Language> visibleLanguages = _languageAgent.getVisibleLanguages();
        // List equality is order-sensitive, so the same languages in a new order count as a change
        // and notify listeners.
        if (!visibleLanguages.equals(_visibleLanguages)) {
            // Copied so that later changes to the agent's returned list cannot alter the snapshot.
            _visibleLanguages = new LinkedList<Language>(visibleLanguages);
            notifyVisibleLanguagesChanged();
        }
    }

}
