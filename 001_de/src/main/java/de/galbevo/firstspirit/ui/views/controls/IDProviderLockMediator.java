/*
 * Locks and unlocks a store element through its client tree node and keeps the element's editorial
 * control enabled only while the element is locked. isLocked reads the element directly, while
 * setLock first needs the node from the broker's UIStoreAgent; without a node, setLock does
 * nothing.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.util.Objects;

/**
 * A {@link LockMediator} for {@code IDProvider StoreElements} having an active client counterpart.
 */
public class IDProviderLockMediator implements LockMediator
{

	private final StoreElement _model;
	private final SpecialistsBroker _broker;

	IDProviderLockMediator(final StoreElement model, final SpecialistsBroker broker)
	{
		_model = model;
		_broker = broker;
	}

	@Override
	public boolean isLocked()
	{
		// The lock state comes from the store element itself, not from its tree node.
		return _model.isLocked();
	}

	@Override
	public void setLock(final boolean lock) throws LockException
	{
		final UIStoreAgent storeAgent = _broker.requireSpecialist(UIStoreAgent.TYPE);
		final GuiStoreElement uiElement = storeAgent.getUiElement(_model);
		if (uiElement != null)
		{
			try
			{
				uiElement.setLock(lock);

				final EditorialViewControlAgent.UIControl uiControl =
						_broker.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(_model);
				if (uiControl != null)
				{
					// The enabled state follows the requested lock: locking enables the control,
					// and unlocking disables it. A null control skips this step.
					uiControl.setEnabled(lock);
				}
			}
			catch (final ElementDeletedException e)
			{
				// If the element was deleted, the user gets an error dialog with a single OK
				// button, built from two localized messages joined by a newline, and no exception
				// leaves the method. A missing RequestOperation surfaces as a
				// NullPointerException.
				final LocalizationAgent localization = _broker.requireSpecialist(LocalizationAgent.TYPE);
				final RequestOperation requestOperation =
						Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE)
								.getOperation(RequestOperation.TYPE));
				requestOperation.setKind(RequestOperation.Kind.ERROR);
				requestOperation.addOk();
				requestOperation.perform(localization.getMessage("de.galbevo.firstspirit.client_NodeLockFailedMsg")
								+ '\n' + localization.getMessage("de.galbevo.firstspirit.client_NodeWasDeleted")
				);
			}
			catch (final de.galbevo.firstspirit.access.store.LockException e)
			{
				// The store's lock exception is wrapped in the LockException this method declares,
				// so callers see only that type.
				throw new LockException(e);
			}
		}
	}
}
