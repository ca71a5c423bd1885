package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Jene Gadgets, welche diesen Aspekt umsetzen, registrieren in
 * {@link TransferSupplying#registerSuppliers(SupplierHost)} {@link SupplierHost.Supplier}n für {@link TransferType}s. Damit wird gesteuert, welche Daten-Container zur Laufzeit
 * vom Gadget angeboten sind.
 *
 * <p>
 * Dieser Aspekt ist so gedacht, dass sich Gadgets via Drag&Drop Inhalte bereitstellen können um
 * dann die "Ablageziele" zu entsprechenden Reaktionen zu veranlassen.
 * </p>
 */
public interface TransferSupplying
{
	/**
	 * Key for gadgets that offer content for drag and drop by registering suppliers.
	 */
	public static final AspectType<TransferSupplying> TYPE = new AspectType<TransferSupplying>()
	{};

	/**
	 * Registriere Daten-Supplier für alle möglichen Transfers, hier werden alle "abzugebenen Objekte der Laufzeit" registriert.
	 */
	void registerSuppliers(SupplierHost handler);
}
