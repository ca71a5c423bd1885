package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.List;

/**
 * <p>A TransferHandler is supplied with the content of a ReportView which can be retrieved later via drag and drop.
 * These exportable data objects can be requested using their TransferType.</p>
 *
 * <p>The registration for providable types takes place in the method {@link #registerSuppliers(SupplierHost)}
 * associating {@link SupplierHost.Supplier} instances with the given {@link TransferType}(s).</p>
 *
 * @see #registerSuppliers(SupplierHost)
 * @see SupplierHost
 * @see SupplierHost.Supplier
 * @see TransferType
 */
public interface TransferHandler<T> {

  /**
   * This method is called to enable the plugin to register suppliers for dragging data later used for transitions
   * between drag&drop data flavors. This method is called with a UI-Thread.
   *
   * @param host The SupplierHost to register the suppliers with.
   */
  void registerSuppliers(SupplierHost<T> host);


  /**
   * A SupplierHost provides the interface to register suppliers to a plugin. Valid implementations can be retrieved
   * from aspects implemented on the SpecialistsBroker of the connector session.
   *
   * @param <T> data object to be associated with this supplier
   */
  public interface SupplierHost<T> {

    /**
     * Registers a new supplier.
     *
     * @param transferType type to be supplied
     * @param supplier supplier to be registered
     * @param <A> base type to be transferred
     */
    <A> void registerSupplier(final TransferType<A> transferType, final Supplier<T, A> supplier);


    /**
     * Produces the drag payload of type A for one report element.
     */
    public interface Supplier<T, A> {
      /**
       * Supplies new data for the associated type.
       *
       * @param object the origin data object for which this is requested
       * @return List of objects supplied
       */
      List<A> supply(final T object);
    }
  }
}
