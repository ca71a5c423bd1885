/*
 * Builds a Swing panel, created on first request, with one tab per search component (available,
 * simple, extended), a search button and a close button. All components share one context that
 * forwards specialist lookups to the broker, exposes the settings' table template, and passes
 * modification and search requests back to this selector. Changing tabs sets the current component
 * and enables the search button only while that component reports itself valid. A search applies
 * the current component to the content settings and then signals the close handler. Each
 * component's state is loaded from the search settings when its tab is added and written back,
 * under the component class's simple name, when the panel is removed from its ancestor.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.swing.contentstore.search.AvailableSearchComponent;
import de.galbevo.firstspirit.ui.views.swing.contentstore.search.ExtendedSearchComponent;
import de.galbevo.firstspirit.ui.views.swing.contentstore.search.SearchComponent;
import de.galbevo.firstspirit.ui.views.swing.contentstore.search.SearchContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.search.SimpleSearchComponent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SearchSelector {
	private final ContentSettingsAgent.ContentSettings _settings;
	private final SpecialistsBroker _broker;
	/**
	 * Filled in the same order as the tabs, so a selected tab index maps directly to its
	 * component.
	 */
	private final List<SearchComponent<?>> _searchComponents;

	private SignalListener _closeHandler;
	private JPanel _component;
	private JTabbedPane _tabbedPane;
	private JButton _searchButton;
	/**
	 * Written by the tab change listener; adding the first tab selects it, so this is set once
	 * getComponent has built the tabs.
	 */
	private SearchComponent<?> _currentSearchComponent;

	SearchSelector(ContentSettingsAgent.ContentSettings settings, SpecialistsBroker broker) {
		_settings = settings;
		_broker = broker;
		_searchComponents = new ArrayList<>();
	}

	public void setCloseHandler(SignalListener signalListener) {
		_closeHandler = signalListener;
	}

	/**
	 * The panel and its children are built on the first call only; later calls return the same
	 * instance.
	 */
	public JComponent getComponent() {
		if (_component == null) {
			_component = new JPanel(new BorderLayout(0, 20));
			_component.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

			_tabbedPane = new JTabbedPane();
			_component.add(_tabbedPane, BorderLayout.CENTER);

			final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

			final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

            _searchButton = new JButton(localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.contentstore.contentsearch.go"));
			_searchButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					startSearch();
				}
			});
			// Stays disabled until the selected component reports itself valid, through the change
			// listener or notifyModification.
			_searchButton.setEnabled(false);
			buttons.add(_searchButton);
			buttons.add(Box.createHorizontalStrut(5));

			final JButton closeButton = new JButton(localizationAgent.getMessage("global_Close"));
			final ActionListener closeAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (_closeHandler != null) {
						_closeHandler.onEvent();
					}
				}
			};
			closeButton.addActionListener(closeAction);
			// Escape runs the close action while focus is anywhere inside the panel, the same as
			// clicking the close button.
			_component.registerKeyboardAction(closeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			buttons.add(closeButton);
			_component.add(buttons, BorderLayout.SOUTH);

			// Added before any tab exists, so selecting the first tab during add already sets the
			// current component and the button state.
			_tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					int index = _tabbedPane.getSelectedIndex();
					_currentSearchComponent = _searchComponents.get(index);
					_searchButton.setEnabled(_currentSearchComponent.isValid());
				}
			});

			// A single context instance is shared by all three components.
			SearchContextImpl searchContext = new SearchContextImpl();
			final ContentSettingsAgent.ContentSearchSettings searchSettings = _settings.getSearchSettings();
			// Tab order follows these calls: available, simple, extended.
			add(new AvailableSearchComponent(searchContext), searchSettings);
			add(new SimpleSearchComponent(searchContext), searchSettings);
			add(new ExtendedSearchComponent(searchContext), searchSettings);

			_component.addAncestorListener(new SearchAncestorListener());
		}
		return _component;
	}

	@SuppressWarnings("unchecked")
	private <T> void add(SearchComponent<T> searchComponent, ContentSettingsAgent.ContentSearchSettings searchSettings) {
		// Listed before addTab because adding the first tab fires the change listener, which reads
		// this list at the selected index.
		_searchComponents.add(searchComponent);
		_tabbedPane.addTab(searchComponent.getDisplayName(), searchComponent.createComponent());

		// The entry is looked up by the component class's simple name, the same key the ancestor
		// listener writes, and cast unchecked to T; a null entry skips load.
		final T settings = (T) searchSettings.get(searchComponent.getClass().getSimpleName());
		if (settings != null) {
			searchComponent.load(settings);
		}
	}

	/**
	 * Only the selected tab drives the search button, so edits in other tabs leave it unchanged.
	 */
	private void notifyModification(SearchComponent<?> searchComponent) {
		if (searchComponent.equals(_currentSearchComponent)) {
			_searchButton.setEnabled(searchComponent.isValid());
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void startSearch() {
		//noinspection ConstantConditions
		_currentSearchComponent.applyTo(_settings);
		if (_closeHandler != null) {
			_closeHandler.onEvent();
		}
	}

	private class SearchContextImpl extends AbstractSpecialistsBroker implements SearchContext {
		@Override
		public <S> S requestSpecialist(SpecialistType<S> type) {
			return _broker.requestSpecialist(type);
		}

		@Override
		public TableTemplate getTemplate() {
			return _settings.getTemplate();
		}

		@Override
		public void notifyModification(SearchComponent<?> searchComponent) {
			SearchSelector.this.notifyModification(searchComponent);
		}

		@Override
		public void startSearch() {
			SearchSelector.this.startSearch();
		}
	}

	/**
	 * Stores the settings of all search components when the component is removed.
	 */
	private class SearchAncestorListener implements AncestorListener {
		@Override
		public void ancestorAdded(AncestorEvent event) {}

		@Override
		public void ancestorRemoved(AncestorEvent event) {
			final ContentSettingsAgent.ContentSearchSettings searchSettings = _settings.getSearchSettings();
			for (SearchComponent<?> searchComponent : _searchComponents) {
				searchSettings.set(searchComponent.getClass().getSimpleName(), searchComponent.store());
			}
		}

		@Override
		public void ancestorMoved(AncestorEvent event) {}
	}
}
