package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.RegistrationListener;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.io.ServerConnection;

import java.util.HashMap;

/**
 * Monitors changes to the main editorial tab model in order to provide
 * functionality wrt. particular tabs contained in the model.
 *
 * Currently restricted to support for {@link de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration ElementTabConfigurations}.
 *
 */
public class EditorialTabsService implements RegistrationListener {

	private ModelChangeDispatcher _modelChangeDispatcher;

	private ServerConnection _connection;

	private IDProvider _selectedElement;

	private HashMap<IDProvider, ElementTabConfiguration> _element2Tab = new HashMap<IDProvider, ElementTabConfiguration>();

	public EditorialTabsService() {
		// Built once in the constructor so that registered and unregistered add and remove the
		// same dispatcher instance.
		_modelChangeDispatcher = createModelChangeDispatcher();
	}

	@Override
	public void registered(final ActionProcessor processor) {
		processor.register(_modelChangeDispatcher);
	}

	@Override
	public void unregistered(final ActionProcessor processor) {
		processor.unregister(_modelChangeDispatcher);
	}

	/**
	 * Get the tab currently associated with the given element.
	 *
	 * @param element the element in question
	 * @return the tab (null if no such tab is available)
	 */
	public ElementTabConfiguration getTab(final IDProvider element) {
		return _element2Tab.get(element);
	}

	/**
	 * Check whether the given element is currently visible in the foreground.
	 *
	 * @param element the element in question
	 * @return whether it is currently visible in the foreground
	 */
	@SuppressWarnings("SimplifiableIfStatement")
	public boolean isVisible(final IDProvider element) {
		// Throws on a null element.
		return element.equals(_selectedElement);
	}

	public final ModelChangeDispatcher createModelChangeDispatcher() {
		final ModelChangeDispatcher modelChangeDispatcher = new ModelChangeDispatcher();

		EditorialTabsHandler.enrolForDispatch(modelChangeDispatcher, new ModelChangeReceiver<EditorialTabsHandler.EditorialTabsModel>() {
			@Override
			public void onModelChange(final ActionProcess actionProcess, final EditorialTabsHandler.EditorialTabsModel model) {
				if (model != null) {
					// The state is rebuilt from scratch on every model change, so tabs closed
					// since the last change are dropped from the lookup.
					_selectedElement = null;
					_element2Tab.clear();

					final TabContext selected = model.getSelectedTab();
					// Only element tabs yield a selected element; with any other tab selected,
					// isVisible is false for every element.
					if ((selected != null) && (selected.getConfig() instanceof ElementTabConfiguration)) {
						_selectedElement = ((ElementTabConfiguration)selected.getConfig()).getGuiStoreElement().getStoreElement();
					}

					model.traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>() {
						@Override
						public boolean evaluate(final TabContext context, final ElementTabConfiguration tab) {
							// If two tabs show the same element, the one traversed last wins.
							_element2Tab.put(tab.getGuiStoreElement().getStoreElement(), tab);
							return true;
						}
					});
				}

			}
		});

		ConnectionHandler.enrolForDispatch(modelChangeDispatcher, new ModelChangeReceiver<Connection>() {
			@Override
			public void onModelChange(final ActionProcess actionProcess, final Connection model) {
				// The old connection is dropped only when a different one arrives; receiving the
				// same connection again just registers again.
				if (_connection != null && !_connection.equals(model)) {
					_connection.unregisterClientService(EditorialTabsService.this);
				}
				// Assumes every connection delivered here is a ServerConnection; a null model
				// clears the field and no new registration follows.
				_connection = (ServerConnection)model;

				if (_connection != null) {
					_connection.registerClientService(EditorialTabsService.class, EditorialTabsService.this);
				}

			}
		});

		return modelChangeDispatcher;
	}
}
