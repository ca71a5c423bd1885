package de.galbevo.firstspirit.client.control;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.AbstractEvent;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.selection.SelectionScope;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfigurationFactory;
import de.galbevo.firstspirit.client.gui.tabbing.TabContentStateChange;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import java.util.Map;

/**
 * Actions and events for the main editorwindows tab collection.
 */
public class EditorialTabsEvents {

	public static final ActionEventType OPEN_IN_BACKGROUND = new ActionEventType("openInBackGround");
	public static final ActionEventType SHOW_IN_TAB = new ActionEventType("showInTab");
	public static final ActionEventType SELECT_TAB = new ActionEventType("selectTab");
	public static final ActionEventType SELECT_NEXT_TAB = new ActionEventType("selectNextTab");
	public static final ActionEventType SELECT_PREVIOUS_TAB = new ActionEventType("selectPreviousTab");
	public static final ActionEventType CLOSE_TAB = new ActionEventType("closeTab");
	public static final ActionEventType CLOSE_TABS = new ActionEventType("closeTabs");
	public static final ActionEventType CLOSE_ACTIVE_TAB = new ActionEventType("closeActiveTab");
	public static final ActionEventType TAB_CLOSED = new ActionEventType("tabClosed");
	public static final ActionEventType MOVE_TAB = new ActionEventType("moveTab");
	public static final ActionEventType SET_TAB_PROPERTY = new ActionEventType("setTabProperty");
	public static final ActionEventType TAB_CONTENT_CHANGED = new ActionEventType("editorialTabContentChanged");
	public static final ActionEventType UPDATE_UI_SETTINGS = new ActionEventType("updateUISettings");

	public static ActionEvent selectTab(final TabContext context) {
		return new DefaultActionEvent(SELECT_TAB, context);
	}

	/**
	 * Selects the next tab to the right of the current tab.
	 *
	 * @return The new ActionEvent
	 */
	public static ActionEvent selectNextTab() {
		return new DefaultActionEvent(SELECT_NEXT_TAB);
	}

	/**
	 * Selects the next tab to the left of the current tab.
	 *
	 * @return The new ActionEvent
	 */
	public static ActionEvent selectPreviousTab() {
		return new DefaultActionEvent(SELECT_PREVIOUS_TAB);
	}

	/**
	 * Closes the currently active tab.
	 *
	 * @return The new ActionEvent
	 */
	public static ActionEvent closeActiveTab() {
		return new DefaultActionEvent(CLOSE_ACTIVE_TAB);
	}

	/**
	 * Close a given tab.
	 *
	 * @param tab The tab to close.
	 * @return The new ActionEvent
	 */
	public static ActionEvent closeTab(final TabContext tab) {
		return new DefaultActionEvent(EditorialTabsEvents.CLOSE_TAB, tab);
	}

	/**
	 * Close all tabs accepted by the specified {@link TypedFilter}.
	 *
	 * @param accept The filter to decide which tabs to close.
	 * @return The new ActionEvent
	 */
	public static ActionEvent closeTabs(final TypedFilter<?extends TabConfiguration> accept) {
		// The filter itself is the event data; which tabs it accepts is decided when the event is
		// handled.
		return new DefaultActionEvent(EditorialTabsEvents.CLOSE_TABS, accept);
	}

	/**
	 * Notifies that a tab was closed.
	 *
	 * @param tab The tab that was closed.
	 * @return The new ActionEvent
	 */
	public static ActionEvent tabClosed(final TabContext tab) {
		return new DefaultActionEvent(TAB_CLOSED, tab);
	}

	/**
	 * The index is stored as given; no range check is made here against the current number of
	 * tabs.
	 */
	public static ActionEvent moveTab(final TabContext tab, final int newIndex) {
		return new Move(tab, newIndex);
	}

	/**
	 * Key and value are stored as given, and either may be null here; the receiver of the event
	 * decides what they mean.
	 */
	public static ActionEvent setTabProperty(final TabContext tabContext, final Object propertyKey, final Object propertyValue) {
		return new TabProperty(tabContext, propertyKey, propertyValue);
	}

	/**
	 * The event to trigger a tab opening with the current tab setup.
	 *
	 * @param element The element to open
	 * @param forceNew Defines whether a tab shall be opened in any case.
	 * @return The new ActionEvent
	 */
	public static ActionEvent showInTab(final GuiStoreElement element, final boolean forceNew) {
		// Defaults: no inversion, no background opening, and an already open tab is not brought to
		// the front.
		return showInTab(element, forceNew, false, false, false);
	}

	/**
	 * The event to trigger a tab opening with the current tab setup.
	 *
	 * @param model The model that shall be represented in the tab, has to be a valid input for {@link TabConfigurationFactory#createTabConfiguration(Object)}.
	 * @param forceNew Defines whether a tab shall be opened in any case.
	 * @param invertOpenInBackground The background state is inverted, that is, the tab will not be opened in the background if it is set, but will be opened if not set.
	 * @param openInBackground Defines if the tab shall be opened in the background. If you are looking for an event that forces the instantiation of that tab, please use the forceNew parameter.
	 * @param openInForeground Defines if the opened tab shall be brought to the front if already opened.
	 * @return The new ActionEvent
	 */
	public static ActionEvent showInTab(final Object model, final boolean forceNew, final boolean invertOpenInBackground, final boolean openInBackground, final boolean openInForeground) {
		return showInTab(model, forceNew, invertOpenInBackground, openInBackground, openInForeground, null);
	}

	/**
	 * The event to trigger a tab opening with the current tab setup.
	 *
	 * @param model The model that shall be represented in the tab, has to be a valid input for {@link TabConfigurationFactory#createTabConfiguration(Object)}.
	 * @param forceNew Defines whether a tab shall be opened in any case.
	 * @param invertOpenInBackground The background state is inverted, that is, the tab will not be opened in the background if it is set, but will be opened if not set.
	 * @param openInBackground Defines if the tab shall be opened in the background. If you are looking for an event that forces the instantiation of that tab, please use the forceNew parameter.
	 * @param openInForeground Defines if the opened tab shall be brought to the front if already opened.
	 * @param source The source where the tab open request originated. Optional, specify <code>null</code> if not applicable.
	 * @return The new ActionEvent
	 */
	public static ActionEvent showInTab(final Object model, final boolean forceNew, final boolean invertOpenInBackground, final boolean openInBackground, final boolean openInForeground, final Object source) {
		// The model must be accepted by the factory, since the event stores only the resulting
		// configuration, not the model itself.
		final TabConfiguration configuration = TabConfigurationFactory.createTabConfiguration(model);
		// Tab context properties are null on this path; use the overload with a map to pass them
		// on.
		return new Show(configuration, forceNew, invertOpenInBackground, openInBackground, openInForeground, source, null);
	}

	/**
	 * The event to trigger a tab opening with the current tab setup.
	 *
	 * @param model The model that shall be represented in the tab, has to be a valid input for {@link TabConfigurationFactory#createTabConfiguration(Object)}.
	 * @param forceNew Defines whether a tab shall be opened in any case.
	 * @param invertOpenInBackground The background state is inverted, that is, the tab will not be opened in the background if it is set, but will be opened if not set.
	 * @param openInBackground Defines if the tab shall be opened in the background. If you are looking for an event that forces the instantiation of that tab, please use the forceNew parameter.
	 * @param openInForeground Defines if the opened tab shall be brought to the front if already opened.
	 * @param source The source where the tab open request originated. Optional, specify <code>null</code> if not applicable.
	 * @param tabContextProperties Properties to be set in the context of the target tab; might be <code>null</code> if not applicable.
	 * @return The new ActionEvent
	 */
	public static ActionEvent showInTab(final Object model, final boolean forceNew, final boolean invertOpenInBackground, final boolean openInBackground, final boolean openInForeground, final Object source, final Map<Object, Object> tabContextProperties) {
		final TabConfiguration configuration = TabConfigurationFactory.createTabConfiguration(model);
		return new Show(configuration, forceNew, invertOpenInBackground, openInBackground, openInForeground, source, tabContextProperties);
	}

	/**
	 * Propagates an event that informs about changes within the content model.
	 *
	 * @param tab    The tab that changes.
	 * @param detail Details about the change.
	 * @return The new ActionEvent.
	 */
	public static ActionEvent tabContentChanged(final TabContext tab, final Object detail) {
		// The tab and detail are wrapped together so receivers get both from the single data
		// object of the event.
		return new DefaultActionEvent(TAB_CONTENT_CHANGED, new TabContentStateChange(tab, detail));
	}

	/**
	 * Enables batch updating of common UI settings.
	 */
	public enum UiSettings {
		/** A tab with a different element language was selected. */
		ELEMENT_LANGUAGE,
		/** A new display language is set. */
		DISPLAY_LANGUAGE
	}

	/**
	 * Notifies the controllers that UI settings have changed.
	 * All changes should be gathered up and sent in one event.
	 *
	 * @param changedSettings One or more changed settings.
	 * @return the new event.
	 */
	public static ActionEvent updateUiSettings(final UiSettings... changedSettings) {
		// The varargs array itself becomes the event data, so all changed settings should go into
		// one call rather than one event per setting.
		return new DefaultActionEvent(UPDATE_UI_SETTINGS, changedSettings);
	}

	public static class Show extends AbstractEvent {

		private final TabConfiguration _tabConfiguration;
		private final boolean _forceNew;
		private final boolean _invertOpenInBackground;
		private final boolean _openInBackground;
		private final boolean _openInForeground;
		private final Object _source;
		private final Map<Object, Object> _tabContextProperties;

		/**
		 * Private so instances come only from the showInTab factories, which build the
		 * configuration from the model first.
		 */
		private Show(final TabConfiguration tabConfiguration, final boolean forceNew, final boolean invertOpenInBackground, final boolean openInBackground, final boolean openInForeground, final Object source, final Map<Object, Object> tabContextProperties) {
			super(SHOW_IN_TAB);
			_tabConfiguration = tabConfiguration;
			_forceNew = forceNew;
			_openInBackground = openInBackground;
			_openInForeground = openInForeground;
			_source = source;

			// Explicit background opening wins over inversion: when openInBackground is true, the
			// invert flag is always stored as false, whatever the caller passed.
			if(_openInBackground) {
				_invertOpenInBackground = false;
			} else {
				_invertOpenInBackground = invertOpenInBackground;
			}

			_tabContextProperties = tabContextProperties;
		}

		@Override
		public TabConfiguration getData() {
			return _tabConfiguration;
		}

		public boolean isForceNew() {
			return _forceNew;
		}

		public boolean invertOpenInBackground() {
			return _invertOpenInBackground;
		}

		public boolean openInBackground() {
			return _openInBackground;
		}

		public boolean openInForeground() {
			return _openInForeground;
		}

		public Object source() {
			return _source;
		}

		public Map<Object, Object> getTabContextProperties() {
			return _tabContextProperties;
		}

		@Override
		public String toString() {
			// Only the configuration is shown; the flags and source are left out of the text.
			return "ShowInTab[" + _tabConfiguration + ']';
		}
	}

	/**
	 * Carries the tab as data and a key and value to set in its context for a SET_TAB_PROPERTY
	 * event.
	 */
	public static class TabProperty extends AbstractEvent {

		private final TabContext _tabContext;
		private final Object _propertyKey;
		private final Object _propertyValue;

		public TabProperty(final TabContext tabContext, final Object propertyKey, final Object propertyValue) {
			super(SET_TAB_PROPERTY);
			_tabContext = tabContext;
			_propertyKey = propertyKey;
			_propertyValue = propertyValue;
		}

		@Override
		public TabContext getData() {
			return _tabContext;
		}

		public Object getPropertyKey() {
			return _propertyKey;
		}

		public Object getPropertyValue() {
			return _propertyValue;
		}
	}

	/**
	 * Carries the tab as data and the target index as extra payload for a MOVE_TAB event.
	 */
	public static class Move extends AbstractEvent {

		private final TabContext _tab;
		private final int _targetIndex;

		public Move(final TabContext tab, final int targetIndex) {
			super(MOVE_TAB);
			_tab = tab;
			_targetIndex = targetIndex;
		}

		@Override
		public TabContext getData() {
			return _tab;
		}

		public int getTargetIndex() {
			return _targetIndex;
		}
	}

	/** Selection of elements in an editorial tab. */
	public static class TabScope extends SelectionScope {

		public TabScope(final String name) {
			super(name);
		}
	}
}
