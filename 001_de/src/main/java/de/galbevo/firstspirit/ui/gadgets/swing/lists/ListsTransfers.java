package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.swing.TransferAware;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hilfsklasse, welche in den Gadgets zur Unterstützung von Transferoperationen (Drag-and-Drop und Cut-copy-and-Paste) verwendet werden kann.
 * Das Gadget muss eine oder mehrere {@link de.galbevo.firstspirit.ui.gadgets.swing.lists.TransferHandler}s registrieren und selbst Methoden zum Zugriff auf Container bzw. Komponenten bereitstellen.
 * Es wird ein Validator bzw. ein Handler erzeugt.
 *
 */
public abstract class ListsTransfers<C, T> {

	private final List<TransferHandler<C, T, ?>> _handlers = new ArrayList<TransferHandler<C, T, ?>>();

	/**
	 * Liefert den Container.
	 *
	 * @return the container
	 */
	protected abstract C getContainer();

	/**
	 * Liefert das SnippetGrid.
	 *
	 * @return the snippet grid
	 */
	public abstract SnippetGrid<T> getSnippetGrid();

	/**
	 * Liefert die TransferTypes aller registrierten Handler.
	 *
	 * @return the transfer types
	 */
	public Set<TransferType<?>> getTransferTypes() {
		final Set<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
		for (final TransferHandler<C, T, ?> handler : _handlers) {
			transferTypes.add(handler.getTransferType());
		}
		return transferTypes;
	}

	/**
	 * Registriert einen neuen Handler.
	 * @param handler der Transfer-Handler
	 */
	public void registerHandler(final TransferHandler<C, T, ?> handler) {
		_handlers.add(handler);
	}

	public ValidatorHost.Validator createValidator() {
		return new ValidatorHost.Validator() {
			@Override
			public boolean accept(final CommodityContainer commodities, final Point location) {
				return acceptTransfer(commodities, location);
			}
		};
	}

	public HandlerHost.Handler createHandler() {
		return new HandlerHost.Handler() {
			@Override
			public void handle(
					final CommodityContainer commodities,
					final Point location) throws TransferException {
				handleTransfer(commodities, location);
			}
		};
	}

	/**
	 * Handler, welcher den Transfer ohne Drop-Position verarbeitet.
	 *
	 * @return the handler
	 */
	public HandlerHost.Handler createGadgetHandler() {
		return new HandlerHost.Handler() {
			@Override
			public void handle(
					final CommodityContainer commodities,
					final Point location) throws TransferException {
				// Transfers onto the gadget itself have no drop position, so the given location is
				// ignored and null passed on.
				handleTransfer(commodities, null);
			}
		};
	}

	/**
	 * Prüft, ob der Transfer akzeptiert werden kann.
	 * @param commodities Collection der Transferdaten
	 * @param location Die Position auf der gedroppt wird, oder <code>null</code> wenn nicht von Drag-and-Drop die Rede ist.
	 * Liegt die Position außerhalb des sichtbaren Bereichs der Komponente, wird <code>null</code> verwendet.
	 * @return {@code true} wenn der Transfer akzeptiert werden kann.
	 */
	private boolean acceptTransfer(final CommodityContainer commodities, Point location) {
		// A drop point outside the visible part of the grid is treated like having no position at
		// all, so handlers see null rather than an off-screen point.
		if (location != null && !getSnippetGrid().getComponent().getVisibleRect().contains(location)) {
			location = null;
		}
		// Handlers are tried in registration order and only the first responsible one decides; if
		// it refuses, later handlers are not consulted even if they would be responsible too.
		for (final TransferHandler<C, T, ?> handler : _handlers) {
			if (isResponsible(handler, commodities)) {
				if (accept(handler, commodities, location)) {
					return true;
				} else {
					break;
				}
			}
		}
		// Clears any drop marker a handler may have set while checking, so a rejected transfer
		// leaves no stale drop indication in the grid.
		getSnippetGrid().setDropInformation(null);
		return false;
	}

	/**
	 * Verarbeitet einen Transfer.
	 * @param commodities Collection der Transferdaten
	 * @param location Die Position auf der gedroppt wird, oder <code>null</code> wenn nicht von Drag-and-Drop die Rede ist.
	 * @throws TransferException wird geworfen wenn ein Fehler während dem Transfer stattfindet.
	 */
	private void handleTransfer(final CommodityContainer commodities, final Point location) throws TransferException {
		// The drop marker is cleared even when a handler throws a TransferException, so a failed
		// transfer does not leave the grid showing one.
		try {
			for (final TransferHandler<C, T, ?> handler : _handlers) {
				// Unlike acceptTransfer, the location is not clipped to the visible area here, and
				// a refusing handler lets later handlers be tried.
				if (isResponsible(handler, commodities) && accept(handler, commodities, location)) {
					handle(handler, commodities, location);
					break;
				}
			}
		} finally {
			getSnippetGrid().setDropInformation(null);
		}
	}

//	-------------------------------------------------------------------------------------------------------
	// Hilfsmethoden
//	-------------------------------------------------------------------------------------------------------

	private <A> boolean isResponsible(final TransferHandler<C, T, A> handler, final CommodityContainer commodities) {
		final List<A> transferData = getTransferData(handler, commodities);
		// A handler whose transfer type yields no data is never responsible, so handlers need not
		// cope with an empty list in isResponsible.
		return !transferData.isEmpty() && handler.isResponsible(transferData, wasDropped(commodities), getAction(commodities));
	}

	private <A> boolean accept(final TransferHandler<C, T, A> handler, final CommodityContainer commodities, final Point location) {
		final List<A> transferData = getTransferData(handler, commodities);
		return handler.accept(transferData, location, getSnippetGrid(), getContainer());
	}

	private <A> void handle(final TransferHandler<C, T, A> handler, final CommodityContainer commodities, Point location) throws TransferException {
		final List<A> transferData = getTransferData(handler, commodities);
		if (!wasDropped(commodities)) {
			// Cut-and-paste also supplies a location, which must not be used, so handlers only
			// ever get a position for real drops.
			location = null; // das Verhalten soll nur beim Drop anders sein. Das Cut & Paste von CommodityContainern bietet hier nicht genug Informationen, diese Werte müssen also null sein
		}
		if (!transferData.isEmpty()) {
			handler.handle(commodities, transferData, location, getSnippetGrid(), getContainer());
		}
	}

	/**
	 * Attention: "wasDropped" must be false by default. If you want the CommodityContainer to be able to tell whether it was dropped,
	 * implement TransferAware in the CommodityContainer.
	 * Otherwise, "wasDropped" will tell you that the transfer was done using cut-copy-and-paste. Be careful, this will leave some functionalities
	 * broken or incomplete!
	 */
	private boolean wasDropped(final CommodityContainer commodities) {
		// Containers that do not implement TransferAware are always treated as cut-copy-and-paste,
		// never as drops.
		return commodities instanceof TransferAware && ((TransferAware) commodities).wasDropped();
	}

	private ActionType getAction(final CommodityContainer commodities) {
		// Without TransferAware the action is reported as NONE.
		return commodities instanceof TransferAware ? ((TransferAware) commodities).getActionType() : ActionType.NONE;
	}
	
	/**
	 * Transfer data is fetched anew for every step, so responsibility, acceptance and handling
	 * each read the container separately.
	 */
	private <A> List<A> getTransferData(final TransferHandler<C, T, A> handler, final CommodityContainer commodities) {
		final TransferType<A> transferType = handler.getTransferType();
		return commodities.get(transferType);
	}

}
