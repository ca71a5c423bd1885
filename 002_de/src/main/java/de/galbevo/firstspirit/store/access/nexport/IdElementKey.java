package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;

/**
 * Key to unambiguously identify an import element by id, uid, class and root class
 */
public class IdElementKey implements Comparable<IdElementKey>
{
  private final long _id;
  private final String _uid;
  private final Class<? extends StoreElement> _class;
  private final Class<? extends StoreElement> _rootClass;
  /**
   * Precomputed, since all fields are final and the key is used in hash-based collections.
   */
  private final int _hashCode;

  IdElementKey( final long id, final ImportElement element )
  {
    _id = id;
    _uid = element.getNodeIdentifier();
    _class = element.getStoreElementClass();
    // The sub root takes precedence over the root; the root is only used when there is no sub
    // root.
    ImportElement root = element.getSubRoot();
    if( root == null )
    {
      root = element.getRoot();
    }
    // The root class is required; a null root would cause a NullPointerException on the next line.
    assert root != null;
    _rootClass = root.getStoreElementClass();
    final int seed = 14813;
    int hashCode = HashCodeBuilder.hash(seed, _id);
    hashCode = HashCodeBuilder.hash(hashCode, _uid);
    hashCode = HashCodeBuilder.hash(hashCode, _class);
    _hashCode = HashCodeBuilder.hash(hashCode, _rootClass);
  }

  public long getId()
  {
    return _id;
  }

  public String getUid()
  {
    return _uid;
  }

  public Class<? extends StoreElement> getElementClass()
  {
    return _class;
  }

  public Class<? extends StoreElement> getRootElementClass()
  {
    return _rootClass;
  }

  /**
   * Compares this IdElementKey object with the specified IdElementKey object according to their IDs.
   *
   * @param key the reference object with which to compare.
   * @return  <code>0</code> if both IDs are equal;
   *          a value less than <code>0</code> if this object's ID is lower than the specified object's ID;
   *          a value greater than <code>0</code> if this object's ID is greater than the specified object's ID.
   */
  @Override
  public int compareTo( IdElementKey key )
  {
    // Orders by id alone, so keys with the same id but a different uid or class compare as 0 while
    // equals still returns false. Sorted sets would then treat them as duplicates.
    return _id < key.getId( ) ? -1 : (_id == key.getId() ? 0 : 1);
  }

  /**
   * Returns the hash code of this IdElementKey.
   *
   * @return the hash code
   */
  @Override
  public int hashCode( )
  {
    return _hashCode;
  }

  /**
   * Compares this IdElementKey instance with another object and returns true if and only the passed object
   * is also an instance of IdElementKey and all fields of both objects are equal.
   *
   * @param obj the object with which to compare.
   * @return <code>true</code>, if and only if the passed object is an equal IdElement.
   */
  @Override
  public boolean equals( Object obj )
  {
    return obj instanceof IdElementKey && isEqualTo( ( IdElementKey ) obj );
  }

  /**
   * Compares this IdElementKey instance with another IdElementKey and returns true if and only all fields
   * of both objects are equal.
   *
   * @param key the IdElementKey-object, with which to compare.
   * @return <code>true</code>, if and only if the passed object is an equal IdElementKey.
   * @see #equals(Object)
   */
  public boolean isEqualTo( final IdElementKey key )
  {
    // The uid is dereferenced, so a key built from an element without a node identifier throws
    // here.
    return _id == key.getId()
        && _uid.equals( key.getUid() )
        && _class.equals( key.getElementClass() )
        && _rootClass.equals( key.getRootElementClass() );
  }
  /**
   * @param element the element to compare with this key
   * @return true if this key represents the given element, i.e. if the element has the same id, class, uid and root
   */
  public boolean isEqualTo( final IDProvider element )
  {
    // Exact class equality: a subclass instance does not match, unlike an isAssignableFrom check.
    return _id == element.getId()
        && _uid.equals( FeatureUtil.getNodeIdentifier( element ) )
        && _class.equals( element.getClass() ) // must be exactly equal
        && _rootClass.equals( FeatureUtil.getRoot( element ).getClass() );
  }
}
