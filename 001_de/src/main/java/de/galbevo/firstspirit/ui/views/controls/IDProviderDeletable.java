/*
 * Offers deletion of the single model element. On each call it fetches the
 * DeleteStoreElementOperation from the context's OperationAgent and passes it a one-element set.
 * When no such operation is available, deletion is reported as impossible and delete() does
 * nothing.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.DeleteStoreElementOperation;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.controls.aspects.Deletable;

import java.util.Collections;

/**
 * A straight-forward delegation implementation for an {@link IDProvider} aware control.
 */
class IDProviderDeletable implements Deletable
{

	private final IDProvider _model;
	private final ControlContext _context;

	IDProviderDeletable(final IDProvider model, final ControlContext context)
	{
		this._model = model;
		this._context = context;
	}


	private DeleteStoreElementOperation getOperation()
	{
		return _context.requireSpecialist(OperationAgent.TYPE).
				getOperation(DeleteStoreElementOperation.TYPE);
	}

	@Override
	public boolean canDelete()
	{
		final DeleteStoreElementOperation operation = getOperation();
		// The operation decides for the singleton set, so all permission and state checks live
		// there.
		return operation != null && operation.canPerform(Collections.singleton(_model));
	}

	@Override
	public void delete()
	{
		final DeleteStoreElementOperation operation = getOperation();
		if (operation != null)
		{
			operation.perform(Collections.singleton(_model));
		}
	}
}
