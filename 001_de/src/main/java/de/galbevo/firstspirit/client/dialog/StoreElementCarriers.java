/*
 * Wraps IDProvider store elements in StoreElementCarrier objects, one at a time or a list at a
 * time, using a private carrier that also accepts a null element.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for wrapping store element(s) within a {@link StoreElementCarrier}.
 */
public enum StoreElementCarriers {
  /**
   * An enum with no constants, acting as a holder for static methods that cannot be instantiated.
   */
  ;

  /**
   * Returns one carrier per input element, in the same order; a null list entry becomes a carrier
   * holding null.
   */
  public static List<StoreElementCarrier> box(List<IDProvider> storeElements) {
    List<StoreElementCarrier> entries = new ArrayList<StoreElementCarrier>();
    for (IDProvider element : storeElements) {
      entries.add(box(element));
    }
    return entries;
  }

  public static StoreElementCarrier box(IDProvider element) {
    return new IDProviderWrappingStoreElementCarrier(element);
  }

  private static class IDProviderWrappingStoreElementCarrier implements StoreElementCarrier {
    private final IDProvider _element;

    IDProviderWrappingStoreElementCarrier(IDProvider element) {
      _element = element;
    }

    @Override
    public IDProvider getElement() {
      return _element;
    }

    @Override
    public boolean isRelease() {
      return _element != null && _element.getStore().isRelease();
    }

    @Override
    public Long getId() {
      // A null element reports id -1 and, in isRelease above, false.
      return _element != null ? _element.getLongID() : -1l;
    }
  }

}
