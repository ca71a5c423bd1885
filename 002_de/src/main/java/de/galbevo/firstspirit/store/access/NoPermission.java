/*
 * A Permission that denies everything: every check returns false, and allow or forbid throw
 * UnsupportedOperationException instead of changing anything. Only the element given at
 * construction is kept and returned. Listener calls do nothing because no permission change can
 * ever occur to report.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.PermissionListener;
import de.galbevo.firstspirit.access.store.StoreElement;

public class NoPermission implements Permission
{
  private final StoreElement _element;

  public NoPermission( StoreElement element )
  {
    _element = element;
  }

  @Override
  public Permission allow( int flags )
  {
    // The denial is fixed, so a request to widen or narrow it fails loudly instead of being
    // ignored.
    throw new UnsupportedOperationException( "modification not allowed" );
  }

  @Override
  public Permission forbid( int flags )
  {
    throw new UnsupportedOperationException( "modification not allowed" );
  }

  @Override
  public boolean isAllowed( int flags )
  {
    // Returns false even for flags 0, whereas a bitmask check such as PermissionImpl's passes for
    // zero.
    return false;
  }

  @Override
  public boolean canSee()
  {
    return false;
  }

  @Override
  public boolean canRead()
  {
    return false;
  }

  @Override
  public boolean canChange()
  {
    return false;
  }

  @Override
  public boolean canAppendLeaf()
  {
    return false;
  }

  @Override
  public boolean canAppendFolder()
  {
    return false;
  }

  @Override
  public boolean canDelete()
  {
    return false;
  }

  @Override
  public boolean canDeleteLeaf()
  {
    return false;
  }

  @Override
  public boolean canDeleteFolder()
  {
    return false;
  }

  @Override
  public boolean canChangePermission()
  {
    return false;
  }

  @Override
  public boolean canRelease()
  {
    return false;
  }

  @Override
  public boolean canMetaSee()
  {
    return false;
  }

  @Override
  public boolean canMetaChange()
  {
    return false;
  }

  @Override
  public StoreElement getStoreElement()
  {
    // This is the element passed to the constructor, which accepts it without any null check.
    return _element;
  }

  @Override
  public void addPermissionListener( PermissionListener permissionListener )
  {

  }

  @Override
  public void removePermissionListener( PermissionListener permissionListener )
  {

  }

  @Override
  public Object clone()
  {
    // When supported, Object.clone copies fields shallowly, so the copy refers to the same store
    // element.
    try
    {
      return super.clone();
    }
    catch ( CloneNotSupportedException e )
    {
      throw new IllegalStateException( e );// should never happen => fatal error
    }
  }
}
