/*
 * Defines the single tab-selection action type and a factory that wraps a tab context into an
 * event of that type.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;

/**
 * ActionEvents for the search tabs.
 */
public class SearchTabsEvents {
	/**
	 * ActionEventType for all tab-selections.
	 */
	public static final ActionEventType SELECT_TAB = new ActionEventType("selectTab");

	/**
	 * The tab context travels as event data, which SearchTabsHandler reads back to pick the tab.
	 */
	public static ActionEvent selectTab(TabContext tabContext) {
		return new DefaultActionEvent(SELECT_TAB, tabContext);
	}
}
