/*
 * Computes and holds one principal's permission bits on one store element as an int mask. The bits
 * come from the element's tree PermissionMap: the values found for the principal's own id and, for
 * users, for each of their project groups are ORed together, and project admins also get 0x87. If
 * the project does not check permissions, or the principal is a system-admin user, all eleven bits
 * (2047) are set instead. update() recomputes the mask and notifies weakly held listeners when it
 * changed, while allow and forbid edit bits directly after an access check on the element.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Implementation of <code>Permission</code>s.
 *
 * @see de.galbevo.firstspirit.store.access.AbstractStoreElement
 */
public class PermissionImpl implements Permission
{
  private final Project _project;
  /**
   * Fixed at construction; update() keeps adding 0x87 based on this value without asking the
   * project again.
   */
  private final boolean _isProjectAdmin;

  private final AbstractStoreElement _element;
  private final Principal _permissionOwner;
  /**
   * Mask of Permission constants; 2047 is 0x7FF, all eleven low bits set.
   */
  private int _flags;
  /**
   * Created lazily and guarded by this; weak keys let listeners be collected without being
   * removed.
   */
  private WeakHashMap<PermissionListener, Object> _listeners;


  protected PermissionImpl( Project project, AbstractStoreElement storeElement, de.galbevo.firstspirit.access.project.Group group )
  {
    _project = project;
    _element = storeElement;
    _permissionOwner = group;
    _isProjectAdmin = group.isAdmin();
    // A group is never treated as a system admin, so only the project's checkPermissions setting
    // chooses between computed and full flags.
    if ( _project.checkPermissions() )
    {
      _flags = parseFlags( getOwnerIds( group ), _element );
      if ( _isProjectAdmin )
        _flags |= 0x87; // see, read, change and change permission
    }
    else
    {
      _flags = 2047;
    }
  }

  protected PermissionImpl( Project project, AbstractStoreElement storeElement, User user )
  {
    _project = project;
    _element = storeElement;
    _permissionOwner = user;
    _isProjectAdmin = project.isAdmin( user );
    // System admins skip the computation and get 2047 whatever the tree permissions say.
    if ( !user.isAdmin() && _project.checkPermissions() )
    {
      _flags = parseFlags( getOwnerIds( user ), _element );
      if ( _isProjectAdmin )
        _flags |= 0x87; // see, read, change and change permission
    }
    else
    {
      _flags = 2047;
    }
  }

  /**
   * Determines if the <code>_permissionOwner</code> is a system admin.
   * @return true if the owner of this permission is a system admin; otherwise false.
   */
  private boolean isAdmin()
  {
    return this._permissionOwner instanceof User && ( (User) this._permissionOwner ).isAdmin();
  }

  public boolean update()
  {
    // In the all-permission case the flags become 2047, false is returned and no listener is
    // called.
    if ( isAdmin() || !_project.checkPermissions() )
    {
      _flags = 2047;
      return false;
    }

    int oldFlags = _flags;

    _flags = parseFlags( getOwnerIds( _permissionOwner ), _element );
    if ( _isProjectAdmin )
    {
      _flags |= 0x87;
    }
    // Listeners are called only on a real change: for example, old 0x07 and new 0x87 differ.
    boolean changed = oldFlags != _flags;
    if ( changed )
    {
      // Iterates under the same lock as add and remove, so those methods cannot change the map
      // mid-loop.
      synchronized ( this )
      {
        if ( _listeners != null )
        {
          for ( final PermissionListener listener : _listeners.keySet() )
          {
            listener.permissionChanged( _element, this );
          }
        }
      }
    }

    return changed;
  }

  @Override
  public Permission allow( int flags )
  {
    // The element's checkAccess for CAN_CHANGE_PERMISSION runs before any bit is set. A later
    // update() overwrites the bits set here with values from the tree.
    _element.checkAccess( Permission.CAN_CHANGE_PERMISSION );
    _flags |= flags;
    return this;
  }

  @Override
  public Permission forbid( int flags )
  {
    _element.checkAccess( Permission.CAN_CHANGE_PERMISSION );
    // Subtracting from 2047 builds a mask of the remaining bits: current 0x87 with flags 0x04
    // gives 0x87 & 0x7FB = 0x83.
    _flags &= 2047 - flags;
    return this;
  }

  @Override
  public boolean isAllowed( int flags )
  {
    // Every requested bit must be set, so zero flags always pass. System-admin users pass whatever
    // the flags are.
    return isAdmin() || ( _flags & flags ) == flags;
  }


  // ------------------------------------------ alias helpers ------------------------------------------

  @Override
  public boolean canSee()
  {
    return isAllowed( Permission.CAN_SEE );
  }

  @Override
  public boolean canRead()
  {
    return isAllowed( Permission.CAN_READ );
  }

  @Override
  public boolean canChange()
  {
    return isAllowed( Permission.CAN_CHANGE );
  }

  @Override
  public boolean canAppendLeaf()
  {
    return isAllowed( Permission.CAN_APPEND_LEAF );
  }

  @Override
  public boolean canAppendFolder()
  {
    return isAllowed( Permission.CAN_APPEND_FOLDER );
  }

  @Override
  public boolean canDelete()
  {
    // Picks the folder or the leaf delete bit by the element's kind, so callers need one check for
    // both.
    if ( this.getStoreElement().isFolder() )
    {
      return canDeleteFolder();
    }
    else
    {
      return canDeleteLeaf();
    }
  }

  @Override
  public boolean canDeleteLeaf()
  {
    return isAllowed( Permission.CAN_DELETE_LEAF );
  }

  @Override
  public boolean canDeleteFolder()
  {
    return isAllowed( Permission.CAN_DELETE_FOLDER );
  }

  @Override
  public boolean canChangePermission()
  {
    return isAllowed( Permission.CAN_CHANGE_PERMISSION );
  }

  @Override
  public boolean canRelease()
  {
    return isAllowed( Permission.CAN_RELEASE );
  }

  @Override
  public boolean canMetaSee()
  {
    return isAllowed( Permission.CAN_META_SEE );
  }

  @Override
  public boolean canMetaChange()
  {
    return isAllowed( Permission.CAN_META_CHANGE );
  }

  @Override
  public String toString()
  {
    return super.toString() + "{flags=" + Integer.toString( _flags ) + "}";
  }

  // ------------------------------------------- helpers ------------------------------------------

  private int parseFlags( List<Long> principalIds, AbstractStoreElement storeElement )
  {
    // Union over all ids. With no tree permission map or no matching id the result is 0; user 5
    // mapped to 7 plus group 9 mapped to 0x80 gives 0x87.
    int flags = 0;
    final PermissionMap perms = storeElement.getTreePermission();
    if ( perms != null )
    {
      for ( Long id : principalIds )
      {
        final Integer groupFlags = perms.get( id );
        if ( groupFlags != null )
        {
          flags |= groupFlags;
        }
      }
    }
    return flags;
  }

  /**
   * Returns the ids of the given user and all groups this user is member of.
   * @return the ids of the given user and all groups this user is member of.
   */
  List<Long> getOwnerIds( Principal owner )
  {
    // The owner's own id comes first. Group ids are added only for User owners, so a Group owner
    // is matched by its own id alone.
    List<Long> result = new ArrayList<Long>();

    // add owner id to owner id list
    result.add( owner.getId() );

    if ( owner instanceof User )
    {
      List<Group> userGroups = _project.getGroups( (User) owner );

      for ( Group group : userGroups )
      {
        result.add( group.getId() );
      }
    }

    return result;
  }

  @Override
  public AbstractStoreElement getStoreElement()
  {
    return _element;
  }

  @Override
  public Object clone()
  {
    try
    {
      // When Object.clone succeeds, the copy shares the element and the listener map with the
      // original.
      return super.clone();
    }
    catch ( CloneNotSupportedException e )
    {
      throw new IllegalStateException( e );// should never happen => fatal error
    }
  }

  @Override
  public synchronized void addPermissionListener( final PermissionListener permissionListener )
  {
    // The map is created on the first add, so an instance without listeners never allocates one.
    if ( _listeners == null )
    {
      _listeners = new WeakHashMap<PermissionListener, Object>();
    }
    _listeners.put( permissionListener, null );
  }

  @Override
  public synchronized void removePermissionListener( final PermissionListener permissionListener )
  {
    if ( _listeners != null )
    {
      _listeners.remove( permissionListener );
    }
  }

  public int getFlags()
  {
    // The raw mask, without the system-admin override that isAllowed applies.
    return _flags;
  }
}
