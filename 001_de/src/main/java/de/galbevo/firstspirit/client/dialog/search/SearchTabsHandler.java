/*
 * Holds the tab model of the search results and acts on tab-select action events. A select event,
 * or a select request from a tab itself, goes through SearchTabModelContext, which changes the
 * model's selected tab and then refreshes word highlighting. Highlighting uses the last pattern
 * given to setFilterPattern and is only shown while a search-result tab is selected; any other tab
 * clears it. Close and select are passed to the model, while moving, next, previous and
 * content-state changes are ignored.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.firstspirit.agency.HighlightAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelContext;

import java.util.Collection;
import java.util.Collections;

/**
 * Handler/Model for a tabbed view of matching objects search results.
 */
public class SearchTabsHandler implements ActionGrantor, ActionHandler {
	/**
	 * Delegates the calls to the containing SearchTabsHandler.
	 */
	private class SearchTabModelContext implements TabModelContext {
		
		@Override
		public void closeTab(TabContext context) {
			// Closing goes to the model directly and does not update highlighting.
			_model.closeTab(context);
		}

		
		@Override
		public void moveTab(TabContext tabContext, int newIndex) {
		}

		
		@Override
		public void selectTab(TabContext tabContext) {
			// The model changes first so updateHighlighting sees the newly selected tab.
			_model.selectTab(tabContext);
			updateHighlighting();
		}

		
		@Override
		public void selectNextTab() {
		}

		
		@Override
		public void selectPreviousTab() {
		}

		
		@Override
		public void tabContentStateChanged(TabContext tabContext, Object stateChange) {
		}
	}

	/**
	 * TabSelectionModel implementation for the search tabs.
	 */
	public class TabSelectionModel extends AbstractTabSelectionModel {
		
		@Override
		protected TabContext createTabContext(TabConfiguration tabConfiguration) {
			// Ties each new tab to this handler's context, so a tab's close or select requests
			// come back through the handler.
			return new TabContext(tabConfiguration, getTabModelContext(), this);
		}
	}


	private final SpecialistsBroker _broker;
	private final TabSelectionModel _model;
	private final SearchTabModelContext _modelContext;
	/**
	 * Last pattern given to setFilterPattern; it stays in use for later tab switches.
	 */
	private String _filterPattern;


	public SearchTabsHandler(SpecialistsBroker broker, TabModelChangeListener tabModelListener) {
		_broker = broker;
		_model = new TabSelectionModel();
		_model.addTabModelListener(tabModelListener);
		_modelContext = new SearchTabModelContext();
	}

	public TabSelectionModel getModel() {
		return _model;
	}

	private SearchTabModelContext getTabModelContext() {
		return _modelContext;
	}

	/*
	 *  ActionGrantor
	 */
	
	@Override
	public Collection<ActionEventType> getGrantTypes() {
		return Collections.singleton(SearchTabsEvents.SELECT_TAB);
	}

	
	@Override
	public Grant<?> getGrant(ActionProcess process, ActionEvent event) {
		// Every tab-select event is granted without checks.
		return Grant.grant();
	}

	/*
	 *  ActionHandler
	 */
	
	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Collections.singleton(SearchTabsEvents.SELECT_TAB);
	}

	
	@Override
	public Handle<?> getHandle(ActionProcess process, ActionEvent event) {
		if (event.getType() == SearchTabsEvents.SELECT_TAB) {
			final TabContext contextToSelect = (TabContext) event.getData();
			// A null context or the tab already selected leaves the model and highlighting as they
			// are.
			if (contextToSelect != null && !contextToSelect.equals(_model.getSelectedTab())) {
				_modelContext.selectTab(contextToSelect);
			}
		}

		// Reported as done whether or not a tab changed.
		return Handle.done();
	}

	/**
	 * Set pattern to update highlighting in the search results.
	 *
	 * @param filterPattern
	 * 		Search pattern to update highlighting.
	 */
	public void setFilterPattern(String filterPattern) {
		_filterPattern = filterPattern;
		updateHighlighting();
	}

	private void updateHighlighting() {
		// Looked up on each call instead of being kept in a field.
		final HighlightAgent highlightAgent = _broker.requireSpecialist(HighlightAgent.TYPE);

		final TabContext selectedTab = _model.getSelectedTab();
		// Only tabs configured by NSearchPanel's search configuration show highlights; no selected
		// tab or any other tab resets them.
		if (selectedTab != null && selectedTab.getConfig() instanceof NSearchPanel.SearchTabConfiguration) {
			highlightAgent.highlightWords(_filterPattern);
		} else {
			highlightAgent.reset();
		}
	}

}
