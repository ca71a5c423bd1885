/*
 * Bridges the user settings model to per-key listeners: getModelTypes enrols a receiver with
 * UserSettingsHandler, and each model change is checked against the value each listener last saw,
 * calling only the listeners whose key's value differs. Changes go the other way as single-setting
 * action events through the events agent, which come back as model changes. getModelTypes must run
 * before onModelChange, since it creates the dispatcher that onModelChange forwards to.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.agency.ActionEventsAgent;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class UserSettingsProviderImpl implements UserSettingsProvider, ModelChangeListener {

	private ActionEventsAgent _eventsAgent;
	private ModelChangeDispatcher _changeDispatcher;
	private UserSettingsModel _settings = null;
	/**
	 * Key, then listener, then the value last passed to that listener, or NULL_NOT_SET if it was
	 * null; this is what later changes are compared against.
	 */
	private ConcurrentMap<String, ConcurrentMap<UserSettingsChangeListener, String>> _userSetting2ChangeListener2Value
			= new ConcurrentHashMap<String, ConcurrentMap<UserSettingsChangeListener, String>>();
	// stands in for a null value, which the concurrent maps cannot hold
	private static final String NULL_NOT_SET = "<NULL_NOT_SET>";

	public UserSettingsProviderImpl(final ActionEventsAgent actionEventsAgent) {
		_eventsAgent = actionEventsAgent;
		// Registers this object as a model change listener with the agent; tearDown undoes it.
		_eventsAgent.register(this, null);
	}

	/**
	 * {@inheritDoc}
	 * The {@link UserSettingsChangeListener#userSettingChanged(String, String)} method is called immediately with the
	 * current value and again whenever the value for the key changes.
	 */
	@Override
	public void addChangeListener(final UserSettingsChangeListener changeListener) {
		final String key = changeListener.getUserSettingsKey();
		ConcurrentMap<UserSettingsChangeListener, String> userSettingsChangeListener2Value
				= _userSetting2ChangeListener2Value.get(key);
		if (userSettingsChangeListener2Value == null) {
			userSettingsChangeListener2Value = new ConcurrentHashMap<UserSettingsChangeListener, String>();
			// putIfAbsent keeps one inner map per key when two threads add the first listener for
			// that key at once; the loser adopts the winner's map.
			final ConcurrentMap<UserSettingsChangeListener, String> existing
					= _userSetting2ChangeListener2Value.putIfAbsent(key, userSettingsChangeListener2Value);
			if (existing != null) {
				userSettingsChangeListener2Value = existing;
			}
		}
		String value = null;
		if (_settings != null) {
			value = _settings.get(key);
		}
		// Called before any model arrives, this passes null.
		changeListener.userSettingChanged(key, value);
		// Recording the value just passed keeps the next model change from calling this listener
		// again with the same value.
		userSettingsChangeListener2Value.put(changeListener, value != null ? value : NULL_NOT_SET);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changeUserSetting(final String userSettingKey, final String userSettingValue) {
		// The one-argument factory creates the event with the project flag false, so the key is
		// stored exactly as given.
		_eventsAgent.process(UserSettingsHandler.changeUserSetting(
				Pair.create(userSettingKey, userSettingValue)), null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeChangeListener(final UserSettingsChangeListener changeListener) {
		final ConcurrentMap<UserSettingsChangeListener, String> changeListener2Value = _userSetting2ChangeListener2Value.get(changeListener.getUserSettingsKey());
		if (changeListener2Value != null) {
			// The key's inner map remains even once empty, so the key is still checked on later
			// changes.
			changeListener2Value.remove(changeListener);
		}
	}

	/**
	 * Unregisters from the events agent.
	 */
	public void tearDown() {
		_eventsAgent.unregister(this);
	}

	/**
	 * Registers a model receiver for the user settings.
	 * Uses {@link UserSettingsHandler#enrolForDispatchModel(ModelChangeDispatcher, ModelChangeReceiver)}
	 */
	@Override
	public Collection<ModelType> getModelTypes() {
		_changeDispatcher = new ModelChangeDispatcher();
		UserSettingsHandler.enrolForDispatchModel(_changeDispatcher, new ModelChangeReceiver<UserSettingsModel>() {
			@Override
			public void onModelChange(final ActionProcess process, final UserSettingsModel model) {
				// A null model is stored but notifies no one, so listener values stay as they
				// were.
				_settings = model;
				// notify about change
				if (_settings != null) {
					for (Map.Entry<String, ConcurrentMap<UserSettingsChangeListener, String>> entry
							: _userSetting2ChangeListener2Value.entrySet()) {
						final String currentValue = _settings.get(entry.getKey());
						final String storedValue = currentValue != null ? currentValue : NULL_NOT_SET;
						final ConcurrentMap<UserSettingsChangeListener, String> changeListener2ValueMap = entry.getValue();
						for (Map.Entry<UserSettingsChangeListener, String> listener2ValueEntry
								: changeListener2ValueMap.entrySet()) {
							// Example: a listener added while "followBrowser" was unset holds
							// NULL_NOT_SET; a model with "yes" differs, so "yes" is stored and
							// passed; if the key is later removed, the sentinel differs from "yes"
							// and the listener gets null.
							if (!Objects.equal(listener2ValueEntry.getValue(), storedValue)) {
								changeListener2ValueMap.put(
										listener2ValueEntry.getKey(), storedValue);
								listener2ValueEntry.getKey().userSettingChanged(entry.getKey(), currentValue);
							}
						}
					}
				}
			}
		});
		return _changeDispatcher.getModelTypes();
	}

	@Override
	public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
		// Throws a NullPointerException if getModelTypes has not yet created the dispatcher.
		_changeDispatcher.onModelChange(process, event);
	}
}
