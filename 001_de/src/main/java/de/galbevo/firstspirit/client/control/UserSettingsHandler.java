package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * UserSettingsHandler handles user settings changes and stores the results.
 * The user setting change can be send as one, or multiple user settings.
 */
public class UserSettingsHandler implements ModelOwner, ActionHandler, ModelChangeListener {

	/**
	 * We hold the user settings as a map of string to string.
	 */
	public static final ModelType USERSETTINGS_MODEL_TYPE = new ModelType("UserSettings");

	/**
	 * We handle a single user setting change with an event of this type.
	 * ChangeUserSettingEvent provides methods to set the project to which a setting refers.
	 */
	public static final ActionEventType CHANGE_USER_SETTING = new ActionEventType("ChangeUserSetting");

	/**
	 * We handle a multiple user setting change with an event of this type.
	 */
	public static final ActionEventType CHANGE_USER_SETTINGS = new ActionEventType("ChangeUserSettings");

	/**
	 * Null until the connection model arrives, and reset to null when the connection goes away;
	 * every change is then ignored, though the handle still reports done.
	 */
	private Map<String, String> _userSettings;
	/**
	 * Null while there is no connection; changes still land in the map but are not written back to
	 * the user.
	 */
	private User _user;
	private ModelChangeDispatcher _modelChangeDispatcher;
	/**
	 * The current project from the project handler, used when a project setting event names no
	 * project of its own. It is kept as the last non-null model's project.
	 */
	private Project _project;

	/**
	 * Creates an action event that changes a the value of one user setting.
	 *
	 * @param changedSetting the entry describing the setting.
	 * @return action event
	 */
	public static ActionEvent changeUserSetting(final Pair<String, String> changedSetting) {
		// Without the flag the key is stored exactly as given, with no project prefix.
		return changeUserSetting(changedSetting, false);
	}

	/**
	 * Creates an action event that changes the value of one user setting.
	 *
	 * @param changedSetting   the entry describing the setting.
	 * @param asProjectSetting indicates whether the key should be prefixed with the
	 *                         current project, as known by the project handler.
	 * @return action event
	 */
	public static ActionEvent changeUserSetting(final Pair<String, String> changedSetting, final boolean asProjectSetting) {
		return new ChangeUserSettingEvent(changedSetting, asProjectSetting);
	}

	/**
	 * Creates an action event that changes the value of one user setting for a project.
	 *
	 * @param changedSetting the entry describing the setting.
	 * @param forProject     the project to which the setting change referrers. If this is not specified the setting change referrers to the current project, as set in project handler.
	 * @return action event
	 */
	public static ActionEvent changeUserSetting(final Pair<String, String> changedSetting, final Project forProject) {
		// This form always marks the event as a project setting, so a null project falls back to
		// the current project, not to a plain key.
		return new ChangeUserSettingEvent(changedSetting, forProject);
	}

	/**
	 * Creates an action event that changes the values of multiple user settings.
	 *
	 * @param changedSettings the entries describing the setting
	 * @return action event
	 */
	public static ActionEvent changeUserSettings(final Map<String, String> changedSettings) {
		// The map is stored in the event as it is and merged later with putAll; a null map turns
		// the event into a no-op.
		return new DefaultActionEvent(CHANGE_USER_SETTINGS, changedSettings);
	}

	/**
	 * @return {@link #USERSETTINGS_MODEL_TYPE}
	 */
	@Override
	public ModelType getModelType() {
		return USERSETTINGS_MODEL_TYPE;
	}

	/**
	 * Returns the whole stored user settings as Map.
	 */
	@Override
	public Object getModel() {
		// This is the same map instance that changes are written into, so receivers see later
		// changes unless they copy it.
		return _userSettings;
	}

	/**
	 * Enrols for dispatch the user settings map model.
	 *
	 * @param dispatcher the dispatcher
	 * @param receiver   the map receiver
	 * @deprecated use {@link #enrolForDispatchModel(ModelChangeDispatcher, ModelChangeReceiver)} instead.
	 */
	@Deprecated
	public static void enrolForDispatch(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<Map<String, String>> receiver) {
		final ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
			@Override
			public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
				// The type is compared by identity, so only the shared constant instance matches.
				if (event.getType() == USERSETTINGS_MODEL_TYPE) {
					final Map<String, String> model = (Map<String, String>) event.getModel();
					receiver.onModelChange(process, model);
				}
			}
		};
		// The receiver is called with the raw map, which may be null while there is no connection.
		dispatcher.register(USERSETTINGS_MODEL_TYPE, unit);
	}

	/**
	 * Enrols for dispatch the user settings model.
	 *
	 * @param dispatcher the dispatcher
	 * @param receiver   the model receiver
	 */
	public static void enrolForDispatchModel(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<UserSettingsModel> receiver) {
		final ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
			@Override
			public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
				if (event.getType() == USERSETTINGS_MODEL_TYPE) {
					final Map<String, String> model = (Map<String, String>) event.getModel();
					// A null map is still wrapped, so the receiver always gets a model object
					// whose getters fall back to defaults.
					receiver.onModelChange(process, new UserSettingsModel(model));
				}
			}
		};
		dispatcher.register(USERSETTINGS_MODEL_TYPE, unit);
	}

	/**
	 * @return the handled event types {@link #CHANGE_USER_SETTING} and {@link #CHANGE_USER_SETTINGS}
	 */
	@Override
	public Collection<ActionEventType> getHandleTypes() {
		// These must match the branches in getHandle; any other type given to it ends in the
		// exception at the bottom.
		return Arrays.asList(CHANGE_USER_SETTING, CHANGE_USER_SETTINGS);
	}

	/**
	 * Applies a single or multiple user setting change and stores the settings at the user.
	 *
	 * @param process the action process
	 * @param event   the action event
	 * @return the done handle
	 */
	@Override
	public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == CHANGE_USER_SETTINGS) {
			// The payload is taken as the map the multiple-change factory put into the event.
			final Map<String, String> changedSettings = (Map<String, String>) event.getData();
			if (_userSettings != null && changedSettings != null) {
				// Keys are overwritten or added but never removed, so a setting cannot be deleted
				// through this event.
				_userSettings.putAll(changedSettings);
				if (_user != null) {
					// The whole map is written back, not just the changed keys.
					_user.setUserBindings(_userSettings);
				}
				// This tells model listeners that the settings map changed, so receivers such as
				// the provider can notify their key listeners.
				process.markChanged(this);
			}
			return Handle.done();
		} else if (event.getType() == CHANGE_USER_SETTING) {
			// This cast holds only for events built by the factory methods here; a plain
			// DefaultActionEvent of this type would throw ClassCastException.
			final ChangeUserSettingEvent changeEvent = (ChangeUserSettingEvent) event;
			final Pair<String, String> changedSetting = changeEvent.getData();
			if (_userSettings != null && changedSetting != null) {
				String key = changedSetting.getKey();
				if (changeEvent.saveAsProjectSetting()) {
					Project project = changeEvent.saveForProject();
					if (project == null) {
						// An explicit project wins over the current one. If neither is known, the
						// plain key is stored without a prefix.
						project = _project;
					}
					if (project != null) {
						key = UserSettings.getProjectKey(key, project);
					}
				}
				// A null value is put into the map as it is, so the map must allow null values.
				_userSettings.put(key, changedSetting.getValue());
				if (_user != null) {
					_user.setUserBindings(_userSettings);
				}
				process.markChanged(this);
			}
			return Handle.done();
		}

		// This is reached only for a type not listed in getHandleTypes.
		throw new IllegalArgumentException("unsupported event type=" + event.getType());
	}

	/**
	 * Registers for the connection and project models.
	 *
	 * @return the model types of the internal dispatcher
	 */
	@Override
	public Collection<ModelType> getModelTypes() {
		// A new dispatcher is made on every call, so receivers from any earlier dispatcher are
		// dropped.
		_modelChangeDispatcher = new ModelChangeDispatcher();

		// Reads connection of known user and calling model changed
		ConnectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Connection>() {
			@Override
			public void onModelChange(final ActionProcess process, final Connection con) {
				// The user and the settings are set together, so both are null or both come from
				// the same connection.
				_user = con != null ? con.getUser() : null;
				// The map comes from the user's bindings and is changed in place by later events
				// before being written back.
				_userSettings = con != null ? con.getUser().getUserBindings() : null;

				// Listeners are notified even when the connection is gone and the model is now
				// null.
				process.markChanged(UserSettingsHandler.this);
			}
		});
		// Keeps track of the current project
		ProjectHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ProjectHandler.Model>() {
			@Override
			public void onModelChange(final ActionProcess process, final ProjectHandler.Model model) {
				// A null model keeps the last project instead of clearing it.
				if (model != null) {
					_project = model.getCurrentProject();
				}
			}
		});

		return _modelChangeDispatcher.getModelTypes();
	}

	/**
	 * Forwards the model change to the {@link #_modelChangeDispatcher}.
	 *
	 * @param process the action process
	 * @param event   the model change event
	 */
	@Override
	public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
		// This relies on getModelTypes having run first; before that the dispatcher is null.
		_modelChangeDispatcher.onModelChange(process, event);
	}

	/**
	 * Event that represents a user setting change.
	 * Provides a getter to check if the user setting value should be stored as a 'project setting'.
	 */
	private static final class ChangeUserSettingEvent extends DefaultActionEvent {
		private final Project _forProject;
		private final boolean _asProjectSetting;

		ChangeUserSettingEvent(final Pair<String, String> changedSetting, final Project forProject) {
			super(CHANGE_USER_SETTING, changedSetting);
			_forProject = forProject;
			// A project given explicitly always means a project setting, even when the project is
			// null.
			_asProjectSetting = true;
		}

		ChangeUserSettingEvent(final Pair<String, String> changedSetting, final boolean asProjectSetting) {
			super(CHANGE_USER_SETTING, changedSetting);
			_forProject = null;
			_asProjectSetting = asProjectSetting;
		}

		public boolean saveAsProjectSetting() {
			return _asProjectSetting;
		}

		public Project saveForProject() {
			return _forProject;
		}

		@Override
		public Pair<String, String> getData() {
			return (Pair<String, String>) super.getData();
		}
	}
}
