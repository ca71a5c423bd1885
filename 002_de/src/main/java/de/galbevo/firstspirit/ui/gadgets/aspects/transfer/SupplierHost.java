package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import java.util.List;

/**
 * Host given to gadgets so they can register suppliers of content per transfer type.
 */
public interface SupplierHost
{
	/**
	 * Returns the content offered for the registered transfer type as a list.
	 */
	public interface Supplier<T>
	{
		List<T> supply();
	}

	/**
	 * Supplier whose offered content can also be removed from the gadget.
	 */
	public interface ErasureSupportingSupplier<T> extends Supplier<T>
	{
		void erase();
	}

	/**
	 * Registriere einen Callback, um den Inhalt für den angeforderten {@link TransferType} zu erhalten.
	 */
	<T> void register(TransferType<T> type, Supplier<T> supplier);

	/**
	 * Registriere einen Callback, um den Inhalt für den angeforderten {@link TransferType} zu erhalten.
	 */
	<T> void register(Object detail, TransferType<T> type, Supplier<T> supplier);
}
