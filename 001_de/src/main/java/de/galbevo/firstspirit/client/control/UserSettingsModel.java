package de.galbevo.firstspirit.client.control;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.InlinePreviewConstraints;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.applications.Browser;
import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;
import de.galbevo.firstspirit.common.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates the user settings and provides convenience access to them.
 */
public final class UserSettingsModel {
	/**
	 * May be null; every getter then falls back to its default instead of throwing.
	 */
	private final Map<String, String> _settings;

	/**
	 * Wraps the user settings.
	 *
	 * @param settings the settings (may be null)
	 */
	public UserSettingsModel(final Map<String, String> settings) {
		_settings = settings;
	}

	/**
	 * Gets a user setting for a key.
	 *
	 * @param attribute the key
	 * @return the value or null if not set
	 */
	public String get(final String attribute) {
		return _settings != null ? _settings.get(attribute) : null;
	}

	/**
	 * Returns a map containing divider location indices mapped to the
	 * corresponding locations in pixels.
	 * If no user divider locations are saved a map containing default locations is returned.
	 * These are based on the configured factory defaults of the client. If no settings exist,
	 * an empty map is returned.
	 *
	 * @return map index-&gt;width in pixel
	 */
	public Map<Integer, Integer> getJcDividerLocations() {
		// A fresh map is returned on each call, so callers may change it freely.
		final Map<Integer, Integer> dividerLocations = new HashMap<Integer, Integer>();
		if (_settings != null) {
			// Expected format is comma-separated "index=pixels" pairs, e.g. "0=250,1=900" gives
			// {0=250, 1=900}.
			final String locations = _settings.get("jc.divider.locations");
			if (locations != null) {
				final String[] parts = locations.split(",");

				for (final String part : parts) {
					final String[] index2Location = part.split("=");

					// Entries that are malformed or not numeric are skipped one at a time; the
					// rest are still used.
					if (index2Location.length == 2) {
						try {
							dividerLocations.put(Integer.parseInt(index2Location[0]), Integer.parseInt(index2Location[1]));
						} catch (final NumberFormatException ignore) {
						}
					}
				}
			} else {
				/* no user settings exists so we will return defaults */
				final ClientUtil.ClientViewConfiguration conf = ClientUtil.getDefaultViewConfiguration();
				dividerLocations.put(0, conf.getTreeWidth());
				// The second divider is placed cumulatively, e.g. tree 200 and workspace 600 give
				// location 800. A workspace width of -1 means no second entry.
				if (conf.getWorkspaceWidth() != -1) {
					dividerLocations.put(1, conf.getTreeWidth() + conf.getWorkspaceWidth());
				}
			}
		}
		return dividerLocations;
	}

	/**
	 * @return true if browser is to be followed
	 */
	public boolean followExternBrowser() {
		/* restore user setting for followBrowser */
		return "yes".equals(get("followBrowser"));
	}

	/**
	 * Returns whether the contents inline preview is active according to the user setting. If no user setting
	 * exists, the client's default view configuration is used.
	 *
	 * @return true, if preview feature should be active.
	 */
	public boolean isInlineContentsPreviewActive() {
		final String value = get("showInlinePreview");
		return value != null
				? !"no".equals(value)
				: ClientUtil.getDefaultViewConfiguration().showInlinePreview();
	}

	/**
	 * Returns the current gui language which was saved for an specific project.
	 *
	 * @param project The project where the gui language was saved
	 * @return The current gui language for the project or null if nothing has been saved.
	 */
	public String getGuiLanguage(final Project project) {
		return get(UserSettings.getProjectKey("jc.guiLanguage", project));
	}

	/**
	 * Returns whether the media inline preview is active according to the user setting. If no user setting
	 * exists, the client's default view configuration is used.
	 *
	 * @return true, if preview feature should be active.
	 */
	public boolean isInlineMediaPreviewActive() {
		final String value = get("showMediaInlinePreview");
		return value != null
				? !"no".equals(value)
				: ClientUtil.getDefaultViewConfiguration().showInlinePreview();
	}

	/**
	 * Check if the contents inline preview is active for this user and the specified project.
	 *
	 * @param project The project
	 * @return True if inline preview is active. This is the case if the feature is activated by admin and the user did not disabled it by settings.
	 */
	public boolean isInlineContentsPreviewActive(final Project project) {
		if (project == null || !ClientUtil.isContentsInlinePreviewActivated(project)) {
			return false;
		}

		return isInlineContentsPreviewActive();
	}

	/**
	 * Check if the media inline preview is active for this user and the specified project.
	 *
	 * @param project The project
	 * @return True if inline preview is active. This is the case if the feature is activated by admin and the user did not disabled it by settings.
	 */
	public boolean isInlineMediaPreviewActive(final Project project) {
		if (project == null || !ClientUtil.isMediaInlinePreviewActivated(project)) {
			return false;
		}

		final String value = get("showMediaInlinePreview");
		// Unlike the contents variant, this needs an explicit "yes"; any other stored value means
		// off.
		return value == null
				? ClientUtil.isMediaInlinePreviewActivated(project)
				: "yes".equals(value);
	}

	/**
	 * @return true if preview / browser is to be followed by application selection
	 */
	public boolean clientFollowsInlinePreview(final Project project) {
		if (_settings != null) {
			final InlinePreviewConstraints.InlinePreviewControlOption option = getInlinePreviewControlOption(project);
			// A null project with settings present gives BOTH here, so the result is true.
			switch (option) {
				case BOTH:
				case CLIENT_FOLLOWS_BROWSER:
					return true;
				default:
					return false;
			}
		}
		return false;
	}

	/**
	 * @return true if application selection is to be followed by preview / browser
	 */
	public boolean inlinePreviewFollowsClient(final Project project) {
		if (_settings != null) {
			final InlinePreviewConstraints.InlinePreviewControlOption option = getInlinePreviewControlOption(project);
			switch (option) {
				case BOTH:
				case BROWSER_FOLLOWS_CLIENT:
					return true;
				default:
					return false;
			}
		}
		return false;
	}

	/**
	 * Get the inline preview control option from the stored user settings.
	 * Or the default value {@link InlinePreviewConstraints.InlinePreviewControlOption#BOTH}
	 *
	 * @return The inline preview option
	 */
	public InlinePreviewConstraints.InlinePreviewControlOption getInlinePreviewControlOption() {
		final String value = get("inlinePreviewFollowControl");
		if (!StringUtil.isEmpty(value)) {
			// valueOf throws IllegalArgumentException for a stored value that is not a constant
			// name.
			return InlinePreviewConstraints.InlinePreviewControlOption.valueOf(value);
		}
		return InlinePreviewConstraints.InlinePreviewControlOption.BOTH;
	}

	/**
	 * Get the inline preview control option. Checks if a user setting exists and if the control option is not
	 * adjustable {@link InlinePreviewConstraints#isInlinePreviewControlAdjustable()}.
	 *
	 * @param project The project
	 * @return The inline preview option or {@link InlinePreviewConstraints#getInlinePreviewControlOption()} if the
	 * option
	 * cannot be overwritten by the user.
	 */
	public InlinePreviewConstraints.InlinePreviewControlOption getInlinePreviewControlOption(final Project project) {
		if (project != null) {
			final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
			// The project's constraint overrides any user value when it is not adjustable.
			if (!constraints.isInlinePreviewControlAdjustable()) {
				return constraints.getInlinePreviewControlOption();
			}

			if (_settings != null) {
				final String value = _settings.get("inlinePreviewFollowControl");
				// An empty stored string is treated as unset here, as in the project-less
				// variant.
				return !StringUtil.isEmpty(value)
						? InlinePreviewConstraints.InlinePreviewControlOption.valueOf(value)
						: constraints.getInlinePreviewControlOption();
			}
		}

		// This is also returned for a null project or null settings, whatever the constraints say.
		return InlinePreviewConstraints.InlinePreviewControlOption.BOTH;
	}

	/**
	 * @return true if restoring the saved tab configuration is enabled.
	 */
	public boolean restoreSavedTabsOnStart() {
		// Defaults to true: only an explicit "no" turns it off.
		return !"no".equals(get("jc.restoreTabsOnStart"));
	}

	/**
	 * @return true if dimension parameters of dividers in the main view should be persisted.
	 */
	public boolean saveAndReuseDividerLocations() {
		return !"no".equals(get("jc.save_reuse_divider_locations"));
	}

	/**
	 * @return true if a reuse of frame bounds should be applied.
	 */
	public boolean saveAndReuseFrameBounds() {
		return !"no".equals(get("jc.save_reuse_frame_bounds"));
	}

	/**
	 * @return true if the main FirstSpirit Java client frame should be maximized.
	 */
	public boolean isJavaClientFrameMaximized() {
		final String value = get("jc.frame.maximized");
		return value != null
				? "yes".equals(value)
				: ClientUtil.getDefaultViewConfiguration().maximize();
	}

	/**
	 * @return true if the preview frame should be maximized.
	 */
	public boolean isPreviewFrameMaximized() {
		// Defaults to false: only an explicit "yes" turns it on.
		return "yes".equals(get("jc.previewframe.maximized"));
	}

	/**
	 * @return true, if tabs are to be opened in background from repository browser.
	 */
	public boolean openTabsInBackground() {
		return "yes".equals(get("jc.openTabsInBackground"));
	}

	/**
	 * @return true, if the tab configuration is to be persisted on exit.
	 */
	public boolean saveTabsOnExit() {
		return !"no".equals(get("jc.saveTabsOnExit"));
	}

	/**
	 * @param project the project
	 * @return a tab configuration a {@link #saveTabsOnExit()} has previously been persisted, null
	 * if not exists.
	 */
	public String getSavedTabConfig(final Project project) {
		return get(UserSettings.getProjectKey("jc.savedTabs", project));
	}

	/**
	 * Returns the saved selection history.
	 *
	 * @param project the project to retrieve the selection history for
	 * @return the saved history or null if none was saved
	 */
	public String getSelectionHistory(final Project project) {
		return get(UserSettings.getProjectKey("jc.selectionHistory", project));
	}

	/**
	 * @param language the language
	 * @return true, if, according to user settings, the language is relevant.
	 */
	public boolean isLanguageVisible(final Language language) {
		// The key is per language, e.g. abbreviation "DE" gives "jc.languageVisible_DE". A null
		// language throws.
		final String visible = get("jc.languageVisible_" + language.getAbbreviation());
		return visible == null || "yes".equals(visible);
	}

	/**
	 * Evaluates the settings if the line number column in editors should be shown.
	 *
	 * @return true if the line number column should be shown
	 */
	public boolean showLineNumbers() {
		final String show = get("jc.showLineNumbers");
		return show == null || "yes".equals(show);
	}

	/**
	 * Evaluates the "jc.tabpreviewZoomFactor" setting, if available. Else 0.0.
	 *
	 * @return the preview zoom factor
	 */
	public float tabPreviewZoomFactor() {
		final String s = get("jc.tabpreviewZoomFactor");
		if (s != null && !s.isEmpty()) {
			// A value that is not numeric throws NumberFormatException; it is not caught here.
			return Float.parseFloat(s);
		} else {
			return 0.0f;
		}
	}

	/**
	 * The graphics engine feature is always enabled.
	 *
	 * @return whether the graphics engine feature is enabled
	 */
	public boolean isGraphicsEngineEnabled() {
		return true;
	}

	/**
	 * Returns the value of the "jc.homepageShowAtStartup" setting or true if it was not saved
	 *
	 * @return whether the homepage is showing at startup
	 */
	public boolean isHomepageShowingAtStartup() {
		final String string = get("jc.homepageShowAtStartup");
		// Boolean.parseBoolean is true only for "true" ignoring case, so "yes" here means false.
		return string == null || Boolean.parseBoolean(string);
	}

	/**
	 * Returns the selected mode of the media folder view, if it was saved.
	 *
	 * @return the mode
	 */
	public String getMediaFolderViewMode() {
		return get("jc.mediaFolderViewMode");
	}

	/**
	 * This enum contains some information for the different rendering engines that are present in the Java client.
	 * Additionally it is able to map names to those engine types.
	 */
	public static enum BrowserEngineType {
		CHROME(Browser.Type.CHROME, EngineType.CHROME, "JxBrowser4EngineFactory", "JxBrowser");

		private final Browser.Type _browserType;
		private final EngineType _engineType;
		private final String _factoryName;
		private final String _title;

		private BrowserEngineType(final Browser.Type browserType, final EngineType engineType, final String factoryName, final String title) {
			_browserType = browserType;
			_engineType = engineType;
			_factoryName = factoryName;
			_title = title;
		}

		public Browser.Type getBrowserType() {
			return _browserType;
		}

		public EngineType getEngineType() {
			return _engineType;
		}

		public String getFactoryName() {
			return _factoryName;
		}

		public String getTitle() {
			return _title;
		}

		/**
		 * Searches for a BrowserEngineType with the given name.
		 *
		 * @param name the name ({@link Enum#name()}, not {@link #getTitle()})
		 * @return the BrowserEngineType, or the {@link #getDefault() default} if no type with this name is present
		 */
		public static BrowserEngineType forName(final String name) throws IllegalArgumentException {
			try {
				// valueOf throws NullPointerException for null and IllegalArgumentException for an
				// unknown name; both are caught by RuntimeException, so this never throws.
				return valueOf(name);
			} catch (final RuntimeException ignored) {
				return getDefault();
			}
		}

		/**
		 * @param engineType the classic engine type
		 * @return the rendering engine type which is managed by the abstract Browser service to display inline and external content
		 */
		public static UserSettingsModel.BrowserEngineType getBrowserEngineTypeFor(final EngineType engineType) {
			for (final UserSettingsModel.BrowserEngineType browserEngineType : UserSettingsModel.BrowserEngineType.values()) {
				// Compared by identity; an engine type with no matching constant, or null, gives
				// the default.
				if (engineType == browserEngineType.getEngineType()) {
					return browserEngineType;
				}
			}
			return getDefault();
		}

		/**
		 * Returns the default browser implementation.
		 *
		 * @return the default browser implementation
		 */
		public static de.galbevo.firstspirit.client.control.UserSettingsModel.BrowserEngineType getDefault() {
			return CHROME;
		}
	}
}
