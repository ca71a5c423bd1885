package de.galbevo.firstspirit.store.access;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A permission map maps from id to permission value (Integer).
 *
 * Its string representation consists of 'ID:VALUE' pairs that are separated with ','.
 *
 */
public class PermissionMap implements Serializable, Iterable<Pair<Long, Integer>>
{
  private static final long serialVersionUID = 1519257835444928930L;

  /**
   * Keys and values are PermissionEntry objects that are equal by id alone. A probe entry with any
   * permission therefore finds the stored entry, and the stored value carries the permission.
   */
  private final ConcurrentMap<PermissionEntry,PermissionEntry> _permissions = new ConcurrentHashMap<PermissionEntry, PermissionEntry>();

  /**
   * Creates a new permission map from a serialized string representation.
   *
   * @param permissionAttribute the serialized permission attribute
   */
  public PermissionMap( String permissionAttribute )
  {
    if ( permissionAttribute == null || permissionAttribute.isEmpty() )
    {
      return;
    }

    StringTokenizer st = new StringTokenizer( permissionAttribute, "," );
    while ( st.hasMoreTokens() )
    {
      String token = st.nextToken().trim();
      int index = token.indexOf( ':' );
      if ( index != -1 )
      {
        long id = Long.parseLong( token.substring( 0, index ) );
        int perm = Integer.parseInt( token.substring( index + 1 ) );
        put( id, perm );
      }
    }
  }

  /**
   * Saves the permission mapping id-&gt;perm.
   *
   * @param id the id of the principal to map the permission for
   * @param perm the permission value
   */
  public void put( long id, int perm )
  {
    final PermissionEntry permissionEntry = new PermissionEntry( id, perm );
    _permissions.put( permissionEntry, permissionEntry );
  }

  @Override
  public String toString()
  {
    final List<PermissionEntry> entries = new ArrayList<PermissionEntry>( _permissions.values() );
    // Entries are sorted by id, so equal maps always serialize to the same string, e.g. {7:1, 5:3}
    // gives "5:3,7:1". The buffer is sized at an estimated 10 characters per entry.
    Collections.sort( entries ); // Sort results for consistent order

    StringBuilder buffer = new StringBuilder( entries.size() * 10 );
    for ( Iterator<PermissionEntry> it = entries.iterator(); it.hasNext(); )
    {
      final PermissionEntry entry = it.next();
      buffer.append( entry._id ).append( ':' ).append( entry._permission );
      if ( it.hasNext() )
        buffer.append( ',' );
    }
    return buffer.toString();
  }

  /**
   * Merges by id. Bits of an existing id are ORed in, and unknown ids are added as copies, so the
   * two maps never share a mutable entry.
   */
  void addPermissions( final PermissionMap toAdd )
  {
    for ( final PermissionEntry entryToAdd : toAdd._permissions.keySet() )
    {
      addPermission( entryToAdd );
    }
  }

  private void addPermission( final PermissionEntry entry )
  {
    //if already present -> add (logical or (|))
    PermissionEntry existingEntry = _permissions.get( entry );
    do
    {
      if ( existingEntry != null )
      {
        existingEntry._permission = existingEntry._permission | entry._permission;
        return;
      }
      else
      {
        //not present yet -> insert a copy, the given entry belongs to another map
        final PermissionEntry clone = new PermissionEntry( entry._id, entry._permission );
        // Null means the copy went in. Otherwise another thread inserted the id meanwhile, and the
        // next pass ORs into that entry.
        existingEntry = _permissions.putIfAbsent( clone, clone );
      }
      //we loop until either the copy was inserted or a concurrently inserted entry was merged
    }
    while ( existingEntry != null );
  }

  /**
   * Checks whether or not the given id is part of this permission map.
   *
   * @param id the id to look for
   * @return true if the id was found; otherwise false
   */
  boolean containsKey( long id )
  {
    // The 0 permission in the probe is irrelevant because equality uses only the id.
    return _permissions.containsKey( new PermissionEntry( id, 0 ) );
  }

  void remove( long id )
  {
    _permissions.remove( new PermissionEntry( id, 0 ) );
  }

  /**
   * Returns the permission mapped for id.
   *
   * @param id the id as a key to lookup the permission
   * @return the matching permission or null if there was no permission available
   */
  Integer get( long id )
  {
    final PermissionEntry entry = _permissions.get( new PermissionEntry( id, 0 ) );
    if ( entry == null )
    {
      return null;
    }

    return entry._permission;
  }

  /**
   * Only keep keys found in set.
   *
   * @param idsToRetain the ids to retain
   * @return true if something has changed; otherwise false
   */
  boolean retainOnly( final Set<Long> idsToRetain )
  {
    boolean changed = false;

    // Removal through the ConcurrentHashMap key iterator is allowed and does not throw on
    // concurrent modification.
    for ( Iterator<PermissionEntry> it = _permissions.keySet().iterator(); it.hasNext(); )
    {
      PermissionEntry entry = it.next();

      if ( !idsToRetain.contains( entry._id ) )
      {
        it.remove();
        changed = true;
      }
    }

    return changed;
  }

  public boolean isEmpty()
  {
    return _permissions.isEmpty();
  }

  public int size()
  {
    return _permissions.size();
  }

  public void clear()
  {
    _permissions.clear();
  }

  /**
   * Values are exposed read-only and mapped to Pair objects, each taking the entry's id and
   * permission at the time it is returned.
   */
  @Override
  public Iterator<Pair<Long, Integer>> iterator()
  {
    return CollectionUtil.mappedIterator( Collections.unmodifiableCollection( _permissions.values() ).iterator(),
                                          new UnaryFunction<Pair<Long, Integer>, PermissionEntry>()
                                          {
                                            public Pair<Long, Integer> invoke( PermissionEntry permissionEntry )
                                            {
                                              return Pair.create( permissionEntry._id, permissionEntry._permission );
                                            }
                                          } );
  }

  /**
   * Equality, hashCode and ordering all use only the id, keeping compareTo consistent with equals.
   * The permission stays mutable so merging can update it in place.
   */
  static final class PermissionEntry implements Comparable<PermissionEntry>, Serializable
  {
    private final long _id;
    private int _permission;

    PermissionEntry( final long id, final int permission )
    {
      _id = id;
      _permission = permission;
    }

    public int compareTo( final PermissionEntry o )
    {
      return Long.compare( _id, o._id );
    }

    @Override
    public int hashCode()
    {
      // Same folding of the high and low 32 bits as Long.hashCode.
      return (int) ( _id ^ ( _id >>> 32 ) );
    }

    @Override
    public boolean equals( final Object o )
    {
      return o == this ||
             o instanceof PermissionEntry &&
             _id == ( (PermissionEntry) o )._id;
    }

    @Override
    public String toString()
    {
      return _id + ":" + _permission;
    }
  }
}
