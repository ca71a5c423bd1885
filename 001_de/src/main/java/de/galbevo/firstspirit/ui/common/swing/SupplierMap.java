/*
 * Keeps one supplier per transfer type in a hash map, where a later put for the same type replaces
 * the earlier supplier. put ties the supplier's type parameter to the key's, so the unchecked cast
 * in get yields a supplier of the matching type as long as entries only come through put.
 */
package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the mapping of a {@link TransferType} to a {@link de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost.Supplier}.
 *
 * @see de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost
 */
public class SupplierMap {

  private final Map<TransferType<?>, TransferHost.Supplier<?>> _suppliers = new HashMap<TransferType<?>, TransferHost.Supplier<?>>();

  /**
   * Returns null when no supplier is registered for the type.
   */
  public <T> TransferHost.Supplier<T> get(TransferType<T> type) {
    return (TransferHost.Supplier<T>) _suppliers.get(type);
  }

  public <T> void put(TransferType<T> type, TransferHost.Supplier<T> supplier) {
    _suppliers.put(type, supplier);
  }

  /**
   * The map's live key set, so later puts show up in it.
   */
  public Set<TransferType<?>> types() {
    return _suppliers.keySet();
  }
}
