/*
 * Maps store types to the generic tree colors, caching each result in the single enum instance.
 */
package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.Color;

/**
 * Delivers Color object for Store types.
 *
 */
public enum StoreTypeTreeColorProvider {
  INSTANCE;

  private final transient Object _noStoreType = new Object();
  private final transient Cache<Object, Color> _colorCache = Cache.Factory.create( 7, false );

  public Color getColor( final Store.Type storeType ) {
    // A null type is replaced by a private sentinel so it gets a cache key of its own. It then
    // receives the global store color.
    Object store = storeType;
    if ( store == null ) {
      store = _noStoreType;
    }
    if ( !_colorCache.isSet( store ) ) {
      // Because store is typed Object, this calls the private static overload below, not this
      // method again.
      _colorCache.setIfAbsent( store, getColor( store ) );
    }
    return _colorCache.get( store );
  }

  private static Color getColor( final Object store ) {
    if ( store instanceof Store.Type ) {
      switch( (Store.Type)store ) {
        case PAGESTORE:
          return FsColors.Generic.PAGESTORE_COLOR;
        case CONTENTSTORE:
          return FsColors.Generic.CONTENTSTORE_COLOR;
        case MEDIASTORE:
          return FsColors.Generic.MEDIASTORE_COLOR;
        case SITESTORE:
          return FsColors.Generic.SITESTORE_COLOR;
        case TEMPLATESTORE:
          return FsColors.Generic.TEMPLATESTORE_COLOR;
        case GLOBALSTORE:
        // GLOBALSTORE and any store type not listed above fall through to the global store color.
        default:
          return FsColors.Generic.GLOBALSTORE_COLOR;
      }
    } else {
      return FsColors.Generic.GLOBALSTORE_COLOR;
    }
  }

} // End of StoreTypeTreeColorProvider
