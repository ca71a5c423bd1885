/*
 * Makes a component a drop target that forwards transfers to a TransferHost.Consumer. A
 * transferable counts only if one of its flavors matches the flavors of the registered types,
 * computed once and widened by the externalizable file flavors when the external file type is
 * among them. acceptTransfer asks the consumer with the global transfer action temporarily set to
 * copy, and handleTransfer hands over a commodity container that is cached per transferable
 * between calls and discarded after each drop. Transfer locks go to a UILockAgent from the broker
 * when one is available.
 */
package de.galbevo.firstspirit.ui.common.swing.transfer;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.agency.UILockAgent;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DropHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.TransferWrappingCommodityContainer;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Helper class for installing the drop capabilities from the {@link de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost}.
 */
public class DropHandlerImpl extends DropHandler {

	private final TransferHost.Consumer _consumer;
	private final Set<TransferTypeImpl<?>> _typesOfInterest;
	private final SpecialistsBroker _broker;

	private OrderDecoratingSet<DataFlavor> _flavorsOfInterest;
	/**
	 * Cache reused while the same transferable keeps being offered, so repeated accept checks
	 * during one drag build only one container.
	 */
	private TransferWrappingCommodityContainer _commodityContainer;

	private DropHandlerImpl(
		final JComponent aComponent,
		final TransferHost.Consumer aConsumer,
		final Set<TransferTypeImpl<?>> typesOfInterest,
		final SpecialistsBroker broker
	) {
		super(aComponent);
		_consumer = aConsumer;
		_typesOfInterest = typesOfInterest;
		_broker = broker;

	}

	/**
	 * Installs the passed consumer on the passed {@link javax.swing.JComponent}.
	 *
	 * @param component the {@link javax.swing.JComponent} on which to install the consumer.
	 * @param consumer the {@link TransferHost.Consumer} to install on the component.
	 * @param transferTypes all types of interest that shall be handled from the consumer.
	 * @return the DropHandlerImpl, which was created and installed
	 */
	public static DropHandlerImpl installOn(
		final JComponent component,
		final TransferHost.Consumer consumer,
		final Set<TransferTypeImpl<?>> transferTypes, final SpecialistsBroker broker
	) {
		return new DropHandlerImpl(component, consumer, transferTypes, broker);
	}

	/**
	 * Returns true at the first flavor of the transferable found among the flavors of interest; a
	 * transferable offering no flavors is never of interest.
	 */
	protected boolean isOfInterest(Transferable aTransferable) {
		final Set<DataFlavor> flavorsOfInterest = getFlavorsOfInterest();
		final DataFlavor[] dataFlavors = aTransferable.getTransferDataFlavors();
		for (final DataFlavor dataFlavor : dataFlavors) {
			if (flavorsOfInterest.contains(dataFlavor)) {
				return true;
			}
		}
		return false;
	}

	private synchronized Set<DataFlavor> getFlavorsOfInterest() {
		// Computed on first use and then kept, so later changes to the type set are not seen; the
		// method is synchronized so concurrent first calls share one built set.
		if (_flavorsOfInterest == null) {
			final TransferTypeImpl<EnhancedFile> externalType = TransferAgentImpl.get().getExternalType();
			_flavorsOfInterest = new OrderDecoratingSet<DataFlavor>();
			for (TransferType<?> typeOfInterest : _typesOfInterest) {
				_flavorsOfInterest.add(typeOfInterest.getDataFlavor());
				
				// Special treatment for files
				if (externalType.equals(typeOfInterest)) {
					// Accepting the external file type also admits every flavor in
					// DndHelper.EXTERNALIZABLE_DATA_FLAVORS, so such drops pass isOfInterest as
					// well.
					_flavorsOfInterest.addAll(Arrays.asList(DndHelper.EXTERNALIZABLE_DATA_FLAVORS));
				}
			}
		}
		return _flavorsOfInterest;
	}

	private TransferWrappingCommodityContainer getCommodityContainer(
			final Transferable transferable, final boolean dragAndDropEvent, final ActionType actionType) {

		// Compared by identity: a different transferable object clears and replaces the old
		// container, while the same one keeps it together with the drag flag and action type it
		// was first created with.
		if (_commodityContainer == null || _commodityContainer.getTransferable() != transferable) {
			if (_commodityContainer != null) {
				_commodityContainer.clear();
			}
			_commodityContainer = new TransferWrappingCommodityContainer(transferable, null, _typesOfInterest, dragAndDropEvent, actionType);
		}
		return _commodityContainer;
	}

	@Override
	public boolean acceptTransfer(final TransferEvent event) {

		if (isOfInterest(event.getTransferable())) {

			// The current global action is saved so the finally block restores it even when the
			// consumer throws.
			final int action = TransferContext.getInstance().getAction();
			try {
				// only the copy action is passed to the consumer
				TransferContext.getInstance().setAction(ActionType.COPY.intValue());

				final TransferWrappingCommodityContainer commodityContainer =
						getCommodityContainer(event.getTransferable(), event.isDragAndDropEvent(), ActionType.COPY);

				if (_consumer.accepts(commodityContainer, event.getLocation())) {
					// Accepts with the event's own action, not the copy action the consumer was
					// shown.
					event.accept(event.getAction());
					return true;
				}
			} finally {
				TransferContext.getInstance().setAction(action);
			}
		}

		// Reached when the transferable is not of interest or the consumer declines it.
		event.reject();
		return false;
	}

	@Override
	public boolean handleTransfer(final TransferEvent event) {
		try {
			final TransferWrappingCommodityContainer container =
					getCommodityContainer(event.getTransferable(), event.isDragAndDropEvent(), ActionType.COPY);
			_consumer.consume(container, event.getLocation());
			return true;
		} catch (TransferException e) {
			// A TransferException is shown as an info request when the OperationAgent offers a
			// RequestOperation and is only logged otherwise; in both cases the method returns
			// false.
			final OperationAgent operationAgent =	_broker.requireSpecialist(OperationAgent.TYPE);
			final RequestOperation operation = operationAgent.getOperation(RequestOperation.TYPE);
			if (operation != null) {
				operation.setKind(RequestOperation.Kind.INFO);
				operation.perform(e.getMessage());
			} else{
				Logging.logInfo("Drag handling failed: " + e.getMessage(), DropHandlerImpl.class);
			}
		} finally {
			// Clearing after every drop, whether it succeeded or threw, makes the next transfer
			// build a fresh container.
			if (_commodityContainer != null) {
				_commodityContainer.clear();
				_commodityContainer = null;
			}
		}
		return false;
	}

	@Override
	public boolean hasTransferLock() {
		final UILockAgent uiLockAgent = getLockAgent();
		// Without a lock agent the transfer is reported as locked.
		return uiLockAgent == null ? true : uiLockAgent.isLocked();
	}

	@Override
	public void setTransferLock(final boolean lock) {
		if (lock) {
			UILockAgent uiLockAgent = getLockAgent();
			// The lock request is dropped without error when no agent is available.
			if (uiLockAgent != null) {
				uiLockAgent.lock();
			}
		} else {
			Logging.logWarning("Unlock not supported", DropHandlerImpl.class);
		}
	}

	private UILockAgent getLockAgent() {
		// The result may be null; that case is logged at debug level and left to the callers to
		// handle.
		UILockAgent uiLockAgent = _broker.requestSpecialist(UILockAgent.TYPE);
		if(uiLockAgent == null){
			Logging.logDebug(UILockAgent.class.getSimpleName() + " not available", DropHandlerImpl.class);
		}
		return uiLockAgent;
	}
}
