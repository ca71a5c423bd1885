package de.galbevo.firstspirit.client.control;

/**
 * A client setup interface for {@link #addChangeListener(de.galbevo.firstspirit.client.control.UserSettingsProvider.UserSettingsChangeListener) adding} and {@link
 * #changeUserSetting(String, String) changing} a user setting in the Java client. This api is a service and has no UI representation.
 * <p/>
 * <p>In order to use the UserSettingsProvider service, a {@link UserSettingsChangeListener} has to be {@link #addChangeListener(de.galbevo.firstspirit.client.control.UserSettingsProvider.UserSettingsChangeListener) added}
 * for at least one key.</p>
 * <p>User settings can be changed and retrieved at runtime by a client. This can also be used to store small information, but should be used wisely.</p>
 * <p>Project specific keys can be retrieved with the
 * {@link de.galbevo.firstspirit.client.control.UserSettings#getProjectKey(String, de.galbevo.firstspirit.access.project.Project) API method}.</p>
 *
 * <h1>UserSettings in the Java client</h1>
 *
 * <p>The following listing contains a few frequently used keys, identified by the corresponding constants of {@link de.galbevo.firstspirit.client.control.UserSettings}.</p>
 *
 * <p><b>Important:</b> These user settings are used by the internal FirstSpirit Java client to store and manage the behavior
 * in user interface. So changes of setting values can easily break functionality!</p>
 *
 * <p>Known user settings and their effects:</p>
 *
 * <ul>
 * <li>{@link UserSettings#KEY_FOLLOW_BROWSER} - If the external browser is to be followed.</li>
 * <li>{@link UserSettings#KEY_SHOW_INLINE_PREVIEW} - If inline preview is enabled.</li>
 * <li>{@link UserSettings#KEY_JC_DIVIDER_LOCATIONS} - Saved divider locations of java client and repository tabs.</li>
 * <li>{@link UserSettings#KEY_JC_GUI_LANGUAGE} - Gui language for java client, saved per project.
 * <li>{@link UserSettings#KEY_JC_FRAME_MAXIMIZED} - True, if frame should be maximized on next start.</li>
 * <li>{@link UserSettings#KEY_JC_OPENTABS_IN_BACKGROUND} - Set 'yes' if tabs are to be opened in background from repository browser.</li>
 * <li>{@link UserSettings#KEY_JC_PREVIEWFRAME_MAXIMIZED} - If a preview frame is currently maximized.</li>
 * <li>{@link UserSettings#KEY_JC_RESTORETABS_ONSTART} - Defines via yes or no if the saved tabs from the previous Java client start should be restored.</li>
 * <li>{@link UserSettings#KEY_JC_SAVED_TABS} - String representation of currently open tabs, saved from previous Java client session.</li>
 * <li>{@link UserSettings#KEY_JC_SAVETABS_ON_EXIT} - Defines via yes or no if currently open tabs should be saved on close of Java client.</li>
 * <li>{@link UserSettings#KEY_JC_SAVE_REUSE_DIVIDER_LOCATIONS} - Defines via yes or no if divider locations should be saved an re-used on next Java client start.</li>
 * <li>{@link UserSettings#KEY_JC_SAVE_REUSE_FRAME_BOUNDS} - Defines via yes or no if frame bounds should be saved an re-used on next Java client start.</li>
 * <li>{@link UserSettings#KEY_SHOW_MEDIA_INLINE_PREVIEW} - If media inline preview is enabled.</li>
 * <li>{@link UserSettings#KEY_JC_SHOW_LINE_NUMBERS} - Defines, if the line numbers should be shown in editors.</li>
 * <li>{@link UserSettings#KEY_JC_LANGUAGE_VISIBLE}[Language.getAbbreviation()] - Defines via "yes" or "no" if the language should be shown in the Java client.
 * <li>{@link UserSettings#KEY_HOMEPAGE_SHOW_AT_STARTUP} - If not set or "true", the Java client shows the homepage at startup. This is the default behavior.
 * </ul>
 */
public interface UserSettingsProvider {

	/**
	 * Registers a {@link UserSettingsChangeListener change listener} to be
	 * notified when a client setting for the specified key is changed or the current value is changed.
	 * <p/>
	 * The {@link UserSettingsChangeListener#userSettingChanged(String,String) listener method} is called with the current
	 * existing value. If the value is not set, <code>null</code> is given.
	 *
	 * @param changeListener the listener
	 */
	void addChangeListener(UserSettingsChangeListener changeListener);

	/**
	 * Unregisters a previously registered {@link UserSettingsChangeListener change listener}.
	 *
	 * @param changeListener the listener
	 */
	void removeChangeListener(UserSettingsChangeListener changeListener);

	/**
	 * Changes a user setting.
	 *
	 * @param userSettingKey   the key to set the value of
	 * @param userSettingValue the new value
	 */
	void changeUserSetting(String userSettingKey, String userSettingValue);

	/**
	 * The change listener that can be registered on {@link #addChangeListener(de.galbevo.firstspirit.client.control.UserSettingsProvider.UserSettingsChangeListener)}.
	 * The listener gets notified when the value for the key returned by {@link #getUserSettingsKey()} is changed.
	 * {@link #userSettingChanged(String,String) userSettingChanged} is called once on registration with the key's current value and
	 * again each time the value changes.
	 */
	public interface UserSettingsChangeListener {

		/**
		 * Notifies about a change of the {@link #getUserSettingsKey() registered key}.
		 *
		 * @param key      the changed key.
		 * @param newValue the new value for the key or <code>null</code> if not set.
		 */
		void userSettingChanged(String key, String newValue);

		/**
		 * Returns the user settings key.
		 *
		 * @return the user settings key
		 */
		String getUserSettingsKey();
	}
}
