package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Jene Gadgets, welche diesen Aspekt umsetzen, registrieren in
 * {@link TransferHandling#registerHandlers(HandlerHost)} {@link HandlerHost.Handler} für
 * {@link TransferType}s. Damit wird gesteuert, welche zur Laufzeit via {@link CommodityContainer}
 * angebotenen Daten-Container vom Gadget entgegengenommen werden.
 *
 * <p>
 * Dieser Aspekt ist so gedacht, dass sich Gadgets via Drag&Drop Inhalte bereitstellen können um
 * dann die "Ablageziele" zu entsprechenden Reaktionen zu veranlassen.
 * </p>
 */
public interface TransferHandling
{
	/**
	 * Key for gadgets that accept dropped containers by registering handlers per transfer type.
	 */
	public static final AspectType<TransferHandling> TYPE = new AspectType<TransferHandling>()
	{};

	/**
	 * Registriere Handler für alle möglichen Transfers, hier werden alle "ankommenden Objekte der Laufzeit" registriert.
	 */
	void registerHandlers(HandlerHost handler);
}
