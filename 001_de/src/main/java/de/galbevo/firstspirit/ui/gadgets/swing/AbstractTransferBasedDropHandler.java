/*
 * Shared logic for drop handlers that accept data by transfer type. It decides whether a
 * Transferable is wanted by matching its flavors against flavors derived from the types of
 * interest, keeps one commodity container per Transferable across repeated calls, and forwards
 * lock requests to the broker's UILockAgent while lock state is read from the transfer host.
 * Subclasses call cleanUp to release the cached container.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.agency.UILockAgent;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DropHandler;
import de.galbevo.firstspirit.client.gui.applications.TransferDataResolver;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.Set;

/**
 * Base class for drop handlers working on transfer types.
 */
abstract class AbstractTransferBasedDropHandler extends DropHandler {

	private final Set<? extends TransferType<?>> _typesOfInterest;
	private final SpecialistsBroker _broker;
	private final TransferDataResolver.Context _dropContext;
	final SwingTransferHost _transferHost;

	private Set<DataFlavor> _flavorsOfInterest;
	private TransferWrappingCommodityContainer _commodityContainer;

	AbstractTransferBasedDropHandler(
		Component component,
		OrderDecoratingSet<? extends TransferType<?>> typesOfInterest,
		TransferDataResolver.Context dropContext,
		SwingTransferHost transferHost,
		SpecialistsBroker broker
	) {
		super(component);

		_typesOfInterest = typesOfInterest;
		_dropContext = dropContext;
		_transferHost = transferHost;
		_broker = broker;
	}

	/**
	 * True as soon as one offered flavor is in the set of interest; a Transferable offering no
	 * flavors is never of interest.
	 */
	boolean isOfInterest(Transferable transferable) {
		final Set<DataFlavor> flavorsOfInterest = getFlavorsOfInterest();
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for (DataFlavor flavor : flavors) {
			if (flavorsOfInterest.contains(flavor)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Built once on first use and cached; synchronized so concurrent first calls build a single
	 * set. It is never rebuilt, so the types of interest given at construction decide it.
	 */
	private synchronized Set<DataFlavor> getFlavorsOfInterest() {
		if (_flavorsOfInterest == null) {
			final TransferTypeImpl<EnhancedFile> externalType = TransferAgentImpl.get().getExternalType();
			_flavorsOfInterest = new OrderDecoratingSet<DataFlavor>();
			for (TransferType<?> typeOfInterest : _typesOfInterest) {
				_flavorsOfInterest.add(typeOfInterest.getDataFlavor());

				// When the external file type is among the types of interest, the externalizable
				// flavors are added too, so drops offering only those flavors also count as of
				// interest.
				if (externalType.equals(typeOfInterest)) {
					_flavorsOfInterest.addAll(Arrays.asList(DndHelper.EXTERNALIZABLE_DATA_FLAVORS));
				}
			}
		}

		return _flavorsOfInterest;
	}

	TransferWrappingCommodityContainer getCommodityContainer(
		Transferable transferable,
		boolean wasDropped,
		ActionType actionType
	) {
		// The cache is checked by identity: the same Transferable reuses the container and ignores
		// new wasDropped and actionType values, so a drag-over call then a drop call with one
		// Transferable return the container built with the first call's flags; a different
		// Transferable clears the old container first.
		if (_commodityContainer == null || _commodityContainer.getTransferable() != transferable) {
			if (_commodityContainer != null) {
				_commodityContainer.clear();
			}

			_commodityContainer = new TransferWrappingCommodityContainer(
				transferable,
				_dropContext,
				_typesOfInterest,
				wasDropped,
				actionType
			);
		}

		return _commodityContainer;
	}

	/**
	 * Clears and forgets the cached container so the next getCommodityContainer builds a fresh
	 * one.
	 */
	protected void cleanUp() {
		if (_commodityContainer != null) {
			_commodityContainer.clear();
			_commodityContainer = null;
		}
	}

	@Override
	public boolean hasTransferLock() {
		return _transferHost.isLocked();
	}

	@Override
	public void setTransferLock(boolean lock) {
		// Nothing happens when no UILockAgent is available or when lock is false.
		final UILockAgent uiLockAgent = _broker.requestSpecialist(UILockAgent.TYPE);
		// UILockAgent has no unlock, so only a lock request is forwarded.
		if (uiLockAgent != null && lock) {
			uiLockAgent.lock();
		}
	}
}
