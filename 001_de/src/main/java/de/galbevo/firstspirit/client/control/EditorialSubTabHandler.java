package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.views.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model, that stores the UID's of the selected views in the views-module (EditorialSubtabs).
 * Therefor it listens to events of type {@link ViewEvents#VIEW_SELECTED}.
 */
public class EditorialSubTabHandler
		implements ModelOwner, ActionHandler {

	/**
	 * Model Type Info.
	 */
	public static final ModelType EDITORIAL_SUB_TAB_MODEL = new ModelType("editorialSubTabModel");

	private final SpecialistsBroker _broker;
	private final ViewSelectionModel _model;

	public EditorialSubTabHandler(
			final SpecialistsBroker broker) {
		_broker = broker;
		// The model is created once and handed out by reference, so receivers see later selections
		// on the same instance.
		_model = new ViewSelectionModel();
	}

	@Override
	public ViewSelectionModel getModel() {
		return _model;
	}

	@Override
	public ModelType getModelType() {
		return EDITORIAL_SUB_TAB_MODEL;
	}

	/**
	 * @param dispatcher  Dispatcher to enroll for
	 * @param receiver    Receiver to be enrolled
	 */
	public static void enrolForDispatch(
			final ModelChangeDispatcher dispatcher,
			final ModelChangeReceiver<ViewSelectionModel> receiver) {
		final ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
			@Override
			public void onModelChange(final ActionProcess actionProcess, final ModelChangeEvent evt) {
				// The dispatcher is registered for this type only, but the check keeps the cast
				// below from failing if another model type is delivered to this unit.
				if (evt.getType() == EDITORIAL_SUB_TAB_MODEL) {
					final ViewSelectionModel model = (ViewSelectionModel) evt.getModel();
					receiver.onModelChange(actionProcess, model);
				}
			}
		};
		dispatcher.register(EDITORIAL_SUB_TAB_MODEL, unit);
	}

	@Override
	public Handle<?> getHandle(
			final ActionProcess actionProcess,
			final ActionEvent actionEvent) {
		// Any other event type falls through and is answered as done without touching the model.
		if (actionEvent.getType() == ViewEvents.VIEW_SELECTED) {
			final ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent) actionEvent;
			// only selections from the editorial view control are tracked
			if (viewEvent
					.getOrigin()
					.equals((_broker.requireSpecialist(EditorialViewControlAgent.TYPE)))) {
				// Record the selection before marking changed, so receivers notified through the
				// dispatcher see the new identifier.
				_model.setIdentifier(viewEvent.getIdentifier());
				actionProcess.markChanged(this);
			}
		}

		return Handle.done();
	}

	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Collections.singleton(ViewEvents.VIEW_SELECTED);
	}

	/**
	 * Model, that stores the UID's of the selected views in the views-module (EditorialSubtabs).
	 */
	public static class ViewSelectionModel {

		private final Map<Class<? extends View.Identifier>, View.Identifier> _identifiers = new LinkedHashMap<Class<? extends View.Identifier>, View.Identifier>();
		private View.Identifier _identifier;

		/**
		 * @return Gets the recent selected view identifier.
		 */
		public View.Identifier getRecentIdentifier() {
			return _identifier;
		}

		/**
		 * @param type Type of identifier to be returned.
		 * @return     The recent identifier of a special type, if available; null otherwise.
		 */
		public <T extends View.Identifier> T getRecentIdentifier(
				final Class<T> type) {
			// Keyed by the exact runtime class, so asking for a supertype or interface returns
			// null even if a subclass instance was selected.
			return type.cast(_identifiers.get(type));
		}

		/**
		 * @return all the recent selected identifiers.
		 */
		public Collection<View.Identifier> getRecentIdentifiers() {
			// The map holds one identifier per concrete class, oldest first, so reversing gives
			// most recent first, e.g. selecting A, B, then A again yields [A, B].
			final List<View.Identifier> identifiers = new ArrayList<>(_identifiers.values());
			Collections.reverse(identifiers);
			return identifiers;
		}

		void setIdentifier(
				final View.Identifier identifier) {
			_identifier = identifier;
			// Removing first makes the re-put move this identifier type to the end of the
			// insertion order, so the map stays ordered from least to most recently selected type;
			// a plain put would keep the old position.
			_identifiers.remove(identifier.getClass());
			_identifiers.put(identifier.getClass(), identifier);
		}
	}
}
