/*
 * Converts in both directions between the Store.Type constants and the StoreType constants, with
 * one case per store, through static methods only; the private constructor prevents instances.
 */
package de.galbevo.firstspirit.store;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.base.store.StoreType;

public class StoreTypes {
  public static StoreType fromType(Store.Type type) {
    switch(type) {
      case PAGESTORE:     return StoreType.PAGE;
      case CONTENTSTORE:  return StoreType.CONTENT;
      case SITESTORE:     return StoreType.SITE;
      case MEDIASTORE:    return StoreType.MEDIA;
      case TEMPLATESTORE: return StoreType.TEMPLATE;
      case GLOBALSTORE:   return StoreType.GLOBAL;
    }
    // Reached for any constant not handled above; a null argument instead fails with
    // NullPointerException at the switch.
    throw new IllegalArgumentException("Unmatched store type '" + type + "'!");
  }

  public static Store.Type fromStoreType(StoreType type) {
    switch(type) {
      case PAGE:     return Store.Type.PAGESTORE;
      case CONTENT:  return Store.Type.CONTENTSTORE;
      case SITE:     return Store.Type.SITESTORE;
      case MEDIA:    return Store.Type.MEDIASTORE;
      case TEMPLATE: return Store.Type.TEMPLATESTORE;
      case GLOBAL:   return Store.Type.GLOBALSTORE;
    }
    throw new IllegalArgumentException("Unmatched store type '" + type + "'!");
  }

  private StoreTypes() {}
}
