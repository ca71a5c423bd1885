package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.DefaultSelectionModel;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionScope;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;

import java.util.Arrays;
import java.util.Collection;

/**
 * A simple action-handler maintaining the state of the
 * current selections (managed in a {@link #SELECTION_MODEL_TYPE} of type {@link SelectionModel})
 * by using an underlying {@link DefaultSelectionModel}.
 * This handler will grant {@link SelectionEvents#SELECT_STORE} events
 * that select only the last selected
 * element of the required store type (i.e. Page, Media, ...).
 */
public class SelectionHandler implements ActionGrantor, ActionHandler, ModelOwner {

	/** the selection-model type */
	public static final ModelType SELECTION_MODEL_TYPE =
		new ModelType("Selection");

	private final DefaultSelectionModel _model = new DefaultSelectionModel();

	@Override
	public Collection<ActionEventType> getGrantTypes() {
		return Arrays.asList(SelectionEvents.SELECT_STORE);
	}

	@Override
	public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == SelectionEvents.SELECT_STORE) {
			final Selection<?> newSelection = (Selection<?>) event.getData();
			// Prefers the selection the model already holds for the store of the new selection,
			// restoring the last selected element there; the incoming selection is only a
			// fallback.
			final Selection<?> storeSelection = newSelection != null ?
					_model.getSelection(newSelection.getStore()) : null;
			final Selection<?> selection = storeSelection != null ? storeSelection : newSelection;
			// Granting requires a plain select event carrying the chosen selection; a null payload
			// results in select(null).
			return Grant.require(SelectionEvents.select(selection));
		}

		throw new IllegalArgumentException("unsupported action-event: " + event);
	}

	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Arrays.asList(SelectionEvents.SELECT_ELEMENT,
				SelectionEvents.CLEAR_SELECTION,
				SelectionEvents.SELECT_STORE);
	}


	@Override
	public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == SelectionEvents.SELECT_ELEMENT) {
			final Selection<?> newSelection = (Selection<?>) event.getData();
			if (newSelection != null) {
				_model.setSelection(newSelection);
				process.markChanged(SelectionHandler.this);
			}

			return Handle.done();
		}

		if (event.getType() == SelectionEvents.SELECT_STORE) {
			final Selection<?> newSelection = (Selection<?>) event.getData();
			// prefer the selection already stored in the model for the store of the new selection
			final Selection<?> storeSelection = newSelection != null ? 
					_model.getSelection(newSelection.getStore()) : newSelection;

			// The stored selection is flagged select-only before being re-dispatched; this mutates
			// the instance held in the model.
			if (storeSelection instanceof GuiStoreElementSelection) {
				((GuiStoreElementSelection) storeSelection).setSelectOnly(true);
			}

			final Selection<?> selection = storeSelection != null ? storeSelection : newSelection;
			// The store event itself is ignored; the follow-up select event carries the chosen
			// selection.
			return Handle.handle(HandleResult.IGNORE, SelectionEvents.select(selection));
		}

		if (event.getType() == SelectionEvents.CLEAR_SELECTION) {
			final SelectionScope selectionScope = (SelectionScope) event.getData();
			// The scope is passed on unchecked, including null.
			_model.clearSelection(selectionScope);
			process.markChanged(SelectionHandler.this);
			return Handle.done();
		}
		
		throw new IllegalArgumentException("unsupported action-event: " + event);
	}

	/**
	 * @return the model type of this handler
	 */
	@Override
	public ModelType getModelType() {
		return SELECTION_MODEL_TYPE;
	}

	/**
	 * @return the underlying model of this handler
	 */
	@Override
	public SelectionModel getModel() {
		return _model;
	}

	/**
	 * @param dispatcher the dispatcher to enroll the given receiver
	 * @param receiver the receiver to enroll. Must share the same model type.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void enrolForDispatch(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<SelectionModel> receiver) {
		final ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
			@Override
			public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
				if(event.getType() == SELECTION_MODEL_TYPE) {
					final SelectionModel model = (SelectionModel) event.getModel();
					receiver.onModelChange(process, model);
				}
			}
		};
		dispatcher.register(SELECTION_MODEL_TYPE, unit);
	}
}
