/*
 * Searches a store root and its children for an element, either by uid and uid type or by an
 * attribute value. In both searches the root is tested before its children, and the first match in
 * iteration order is returned; if nothing matches, ElementNotFoundException is thrown with the
 * searched key.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.ConcurrentHardCache;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;

public class LocalElementCache extends StoreElementCacheImpl
{
  public LocalElementCache()
  {
    super( new ConcurrentHardCache() );
  }

  @Override
  protected DefaultStoreElement doLoadStoreElement( final DefaultStoreRoot store, final DefaultStoreElement parent, final Long id ) throws ElementNotFoundException
  {
    return null;
  }

  @Override
  protected DefaultStoreElement doLoadStoreElement( final DefaultStoreRoot store, final String uid, final IDProvider.UidType uidType ) throws ElementNotFoundException
  {
    // The uid type must be the identical value (compared with ==) and the uid must be equal.
    // Elements without a uid are skipped.
    if ( store.hasUid() && store.getUidType() == uidType && store.getUid().equals( uid ) )
    {
      return store;
    }
    for ( IDProvider element : store.getChildren( IDProvider.class, true ) )
    {
      if ( element.hasUid() && element.getUidType() == uidType && element.getUid().equals( uid ) )
      {
        return ( (DefaultStoreElement) element );
      }
    }
    // The message pairs the type with the quoted uid, so uid "home" ends with ='home'.
    throw new ElementNotFoundException( uidType + "='" + uid + "\'" );
  }

  @Override
  protected StoreElementDTO doLoadStoreElementDTO( final DefaultStoreRoot store, final String uid, final IDProvider.UidType uidType ) throws ElementNotFoundException
  {
    // Loading DTOs is not offered here. Callers get this unchecked exception rather than
    // ElementNotFoundException.
    throw new UnsupportedOperationException( "LocalElementCache doesn't support dto-loading!" );
  }

  @Override
  public DefaultStoreElement getStoreElement( final DefaultStoreRoot store, final String attributeName, final String attributeValue ) throws ElementNotFoundException
  {
    String value = store.getAttribute( attributeName );
    // A missing attribute never matches. So if attributeValue is null, no element can match and
    // the exception below is thrown.
    if ( value != null && value.equals( attributeValue ) )
    {
      return store;
    }
    for ( DefaultStoreElement element : store.getChildren( DefaultStoreElement.class, true ) )
    {
      String elementValue = element.getAttribute( attributeName );
      if ( elementValue != null && elementValue.equals( attributeValue ) )
      {
        return element;
      }
    }
    throw new ElementNotFoundException( attributeName + "=\'" + attributeValue + "\'" );
  }
}
