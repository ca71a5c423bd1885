package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.Map;

/**
 * Trait for installing suppliers on a drag source.
 *
 */
public interface TransferInstalling {

	/**
	 * Aspect type of trait <code>TransferInstalling</code>
	 */
	AspectType<TransferInstalling> TYPE = new AspectType<TransferInstalling>() {};

	/**
	 * Triggers the installation of all suppliers managed by the supplier host on the supplied drag installer.
	 * As a result, the drag installer will accept drag and drop as a drag source and offer the configured drag
	 * sources.
	 *
	 * @param installer the installer to attach the transfer suppliers
	 */
	void installSuppliers(final DragInstaller installer);

	/**
	 * Receives all suppliers at once, keyed by transfer type. The wildcard types mean
	 * implementations must match each supplier to its key themselves.
	 */
	interface DragInstaller {
		void installOn(final Map<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> suppliers);
	}
}
