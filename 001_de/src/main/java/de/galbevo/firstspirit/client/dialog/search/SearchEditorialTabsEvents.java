package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.base.AbstractEvent;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfigurationFactory;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

/**
 * Event types and factory methods used to drive editorial tabs from the search dialog.
 */
public class SearchEditorialTabsEvents
{
	/**
	 * This event can be issued to show an element in an editorial tab.
	 * This event must be created with {@link #showInTab(GuiStoreElement)}.
	 */
	public static final ActionEventType SHOW_IN_TAB = new ActionEventType("showInTab");

	/**
	 * This event can be used to select an editorial tab.
	 * 
	 * This <code>ActionEvent</code> can be created via {@link #selectTab(TabContext)} and carries a {@link TabContext} as data.
	 */
	public static final ActionEventType SELECT_TAB = new ActionEventType("selectTab");

	/**
	 * This event signals content changes in a search tab.
	 */
	public static final ActionEventType TAB_CONTENT_CHANGED = new ActionEventType("searchTabContentChanged");

	/**
	 * This event can be triggered to reset the media filter.
	 */
	public static final ActionEventType RESET_MEDIA_FILTER = new ActionEventType("resetMediaFilter");

	/**
	 * Creates a new {@link ActionEvent} of the type {@link #SELECT_TAB}.
	 *
	 * @param tab
	 *            the tab context carried as event data
	 */
	public static ActionEvent selectTab(final TabContext tab)
	{
		// The tab context becomes the event data, so listeners for SELECT_TAB find a TabContext
		// there.
		return new DefaultActionEvent(SELECT_TAB, tab);
	}

	/**
	 * Creates a new {@link ActionEvent} of the type {@link #SHOW_IN_TAB}
	 * carrying a tab configuration for the given node.
	 *
	 * @param node
	 *            the node to be shown in a tab
	 */
	public static ActionEvent showInTab(final GuiStoreElement node)
	{
		// The tab configuration is built from the node when the event is created, not when the
		// event is handled.
		TabConfiguration configuration = TabConfigurationFactory.createTabConfiguration(node);
		return new Show(configuration);
	}

	/**
	 * Event of type SHOW_IN_TAB whose data is a TabConfiguration, not the node itself. The private
	 * constructor means it can only be created through showInTab.
	 */
	public static class Show extends AbstractEvent
	{
		private final TabConfiguration _tabConfiguration;

		private Show(TabConfiguration configuration)
		{
			super(SHOW_IN_TAB);
			_tabConfiguration = configuration;
		}

		/**
		 * The return type is narrowed to TabConfiguration, so handlers need no cast.
		 */
		@Override
		public TabConfiguration getData()
		{
			return _tabConfiguration;
		}

		@Override
		public String toString()
		{
			return "ShowInTab[" + _tabConfiguration + ']';
		}
	}
}
