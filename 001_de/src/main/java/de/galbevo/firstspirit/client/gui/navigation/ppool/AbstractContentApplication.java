/*
 * Manages one container tab that holds one relation-graph sub-tab per store element, opened on
 * demand and reused when the same element is opened again. open creates the container lazily
 * through getMultiApplication. It then either reselects the element's existing sub-tab or builds a
 * graph whose model comes from the subclass via getRelationModel. Tab listeners keep the shared
 * state in step: closing a sub-tab drops it from _mapping, selecting one records it and its model
 * as last active, and closing the container clears _multi. Editorial selection changes reach only
 * the last active model, and tearDown detaches that listener.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.applications.ApplicationService;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabConfiguration;
import de.galbevo.firstspirit.client.gui.applications.MultiApplication;
import de.galbevo.firstspirit.client.gui.applications.MultiApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.SwingApplication;
import de.galbevo.firstspirit.client.gui.applications.SwingApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.TabListener;
import de.galbevo.firstspirit.client.gui.model.ModelListener;
import de.galbevo.firstspirit.client.gui.model.ModelService;
import de.galbevo.firstspirit.client.gui.model.selection.SelectionModel;
import de.galbevo.firstspirit.client.gui.relationgraph.AbstractContentRelationModel;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Superklasse für alle Anwendungen.
 */
public abstract class AbstractContentApplication<T> {

	protected final SpecialistsBroker _broker;
	protected final ActionProcessor _processor;

	/**
	 * Forwards editorial selection changes to the last active relation model; registered in the
	 * constructor and removed in tearDown.
	 */
	private final ModelListener<SelectionModel> _modelListener;
	/**
	 * Set only by a sub-tab's tabSelected callback and null until then, which keeps the model
	 * listener silent before any sub-tab has been selected.
	 */
	private ApplicationTab<SwingApplication> _lastActiveSubTab;
	private AbstractContentRelationModel<T> _lastActiveModel;

	/**
	 * Open sub-tab per element; keys are the IDProvider objects passed to open, so lookup relies
	 * on their equals and hashCode.
	 */
	protected final Map<Object, ApplicationTab<SwingApplication>> _mapping;
	/**
	 * Created lazily by getMultiApplication and reset to null when the container is closed, so the
	 * next open creates a fresh one.
	 */
	protected ApplicationTab<MultiApplication> _multi;

	public AbstractContentApplication(final ActionProcessor processor, final SpecialistsBroker broker) {
		_processor = processor;
		_broker = broker;

		final ModelService modelService = broker.requireSpecialist(ServicesBroker.TYPE).getService(ModelService.class);
		_modelListener = new ModelListener<SelectionModel>() {
			@Override
			public void modelChanged(final SelectionModel model) {
				if (model != null) {
					final IDProvider currentElement = model.getElement();
					// Every condition must hold: a non-null selected element, an existing
					// container that is currently selected, and a model recorded by an earlier
					// sub-tab selection; otherwise the change is ignored.
					if (currentElement != null && _multi != null && _multi.isSelected() && _lastActiveSubTab != null && _lastActiveModel != null) {
						_lastActiveModel.editorialModelChanged(currentElement);
					}
				}
			}
		};
		modelService.addModelListener(SelectionModel.EDITORIAL, _modelListener);

		_mapping = new HashMap<Object, ApplicationTab<SwingApplication>>();
	}

	/**
	 * Closes all tabs
	 */
	public final void closeAll() {
		// Iterates over a copy because closing a tab can run its tabClosed listener, which removes
		// the entry from _mapping during the loop.
		final List<ApplicationTab<SwingApplication>> tabs = new ArrayList<ApplicationTab<SwingApplication>>(_mapping.values());
		for (final ApplicationTab<SwingApplication> tab : tabs) {
			tab.close();
		}
		_mapping.clear();
	}

	/**
	 * Closes the tabs for the specified element
	 *
	 * @param element element
	 */
	public final void close(final IDProvider element) {
		final ApplicationTab<SwingApplication> tab = _mapping.remove(element);
		if (tab != null) {
			tab.close();
		}
	}

	/**
	 * Removes all listener and closes the main tab.
	 */
	public final void tearDown() {
		if (_multi != null) {
			_multi.close();
		}

		// Looks up the same model service as the constructor so that the listener instance
		// registered there is the one removed.
		if (_modelListener != null) {
			final ModelService modelService = _broker.requireSpecialist(ServicesBroker.TYPE).getService(ModelService.class);
			modelService.removeModelListener(SelectionModel.EDITORIAL, _modelListener);
		}
	}

	/**
	 * Returns the model.
	 *
	 * @param graph graph
	 * @param element element
	 * @return model
	 */
	protected abstract AbstractContentRelationModel<T> getRelationModel(final RelationGraph<T> graph, final IDProvider element);

	/**
	 * Opens a tab for the specified element.
	 *
	 * @param element element
	 */
	public final void open(final IDProvider element) {
		final ApplicationTab<MultiApplication> multi = getMultiApplication();
		// The container is selected first so the sub-tab opened or reselected below becomes
		// visible inside it.
		multi.setSelected();

		// An element that is already open is only reselected; no second graph is built.
		final ApplicationTab<SwingApplication> tab = _mapping.get(element);
		if (tab != null) {
			tab.setSelected();
		} else {
			final RelationGraph<T> graph = new RelationGraph<T>(_broker);
			final AbstractContentRelationModel<T> featureRelationModel = getRelationModel(graph, element);
			graph.setModel(featureRelationModel);
			graph.setScrollMode(RelationGraph.SCROLL_NEW);

			// The sub-tab reuses the container's identifier, takes the element's display name from
			// the UI agent as its title, and its component factory hands out the graph built
			// above.
			final SwingApplicationConfiguration configuration = SwingApplicationConfiguration.GENERATOR.invoke().identifier(getMultiApplicationIdentifier())
				.title(_broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element)).icon(StoreElementIcons.getIcon(element)).componentFactory(new SwingApplicationConfiguration.ComponentFactory<JComponent>() {
					@Override
					public JComponent createComponent() {
						return graph;
					}

					@Override
					public void dispose(final JComponent component) {
						// Releases the model before the graph that displays it.
						featureRelationModel.dispose();
						graph.dispose();
					}
				});
			final ApplicationTab<SwingApplication> newTab = multi.getApplication().openApplication(SwingApplication.TYPE, configuration);
			newTab.addTabListener(new TabListener.Adapter() {
				@Override
				public void tabClosed() {
					// Uses the captured element, so the mapping entry goes away however the
					// sub-tab is closed.
					_mapping.remove(element);
				}

				@Override
				public void tabSelected() {
					// Remembers the selected sub-tab and its model so that editorial selection
					// changes are routed to it.
					_lastActiveSubTab = newTab;
					_lastActiveModel = featureRelationModel;
				}
			});
			_mapping.put(element, newTab);
			newTab.setSelected();
		}
	}

	/**
	 *
	 * @return the identifier for the multi-application tab
	 */
	protected abstract Object getMultiApplicationIdentifier();

	/**
	 *
	 * @return the icon for the main application tab
	 */
	protected abstract Icon getMainApplicationTabIcon();

	/**
	 *
	 * @return the title for the main application tab
	 */
	protected abstract String getMainApplicationTabTitle();


	/**
	 * Opens the multi-application tab
	 *
	 * @return multi application
	 */
	private ApplicationTab<MultiApplication> getMultiApplication() {
		if (_multi == null) {
			final ServicesBroker services = _broker.requireSpecialist(ServicesBroker.TYPE);
			final ApplicationService applications = services.getService(ApplicationService.class);

			final MultiApplicationConfiguration configuration = MultiApplicationConfiguration.GENERATOR.invoke().identifier(getMultiApplicationIdentifier())
				.title(getMainApplicationTabTitle()).icon(getMainApplicationTabIcon());
			final ApplicationTab<MultiApplication> tab = applications.openApplication(MultiApplication.TYPE, configuration);
			tab.addTabListener(new TabListener.Adapter() {
				@Override
				public void tabClosed() {
					// Clearing the reference makes the next open build a new container instead of
					// reusing a closed one.
					_multi = null;
				}
			});
			_multi = tab;
		}
		return _multi;
	}
}
