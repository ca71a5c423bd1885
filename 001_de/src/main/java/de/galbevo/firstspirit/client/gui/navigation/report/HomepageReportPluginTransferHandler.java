/*
 * Adapts a plugin's TransferSupplying aspect to the homepage list's supplier host.
 * registerSuppliers gives the plugin an adapter host, and each supplier the plugin registers is
 * wrapped in this package's Supplier type, whose supply passes the object to the plugin's supplier
 * and returns its list.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportTransferHandler;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.List;

public class HomepageReportPluginTransferHandler<T> implements HomepageReportTransferHandler<T> {

  private final TransferSupplying<T> _transferSupplying;

  public HomepageReportPluginTransferHandler(final TransferSupplying<T> transferSupplying) {
    _transferSupplying = transferSupplying;
  }

  @Override
  public void registerSuppliers(final SupplierHost<T> host) {
    // The unqualified SupplierHost is this package's type, while the plugin API's host of the same
    // name is written out in full.
    _transferSupplying.registerSuppliers(new de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.SupplierHost<T>() {
      public <A> void registerSupplier(final TransferType<A> type,
                                       final de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.SupplierHost.Supplier<T, A> supplier) {

        host.registerSupplier(type, new SupplierHost.Supplier<T, A>() {
          public List<A> supply(final T object) {
            return supplier.supply(object);
          }
        });
      }
    });
  }

}
