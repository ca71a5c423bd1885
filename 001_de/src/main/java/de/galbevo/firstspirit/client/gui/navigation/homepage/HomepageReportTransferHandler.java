/*
 * Contract through which a report registers, per transfer type, a supplier that turns one report
 * object into the list of values to transfer.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.List;

public interface HomepageReportTransferHandler<T> {

    void registerSuppliers(SupplierHost<T> supplierHost);

    interface SupplierHost<T> {
        <A> void registerSupplier(TransferType<A> transferType, Supplier<T, A> supplier);

        interface Supplier<T, A> {
            List<A> supply(T object);
        }
    }
}
