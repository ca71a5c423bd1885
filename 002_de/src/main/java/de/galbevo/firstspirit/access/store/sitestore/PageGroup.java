package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.List;

/**
 * Represents an element of a site store folder to group one or several page references.
 */
public interface PageGroup extends StoreElement {

  /**
   * Returns the name of this page group.
   * 
   * @return The name of this page group.
   */
  @Override
  public String getName();

  /**
   * Sets the name of this page group.
   * 
   * @param name The name to set.
   * @throws LockException if this folder is not locked.
   */
  public void setName( String name ) throws LockException;

  /**
   * Returns the id of this page group.
   * 
   * @return The id of this page group.
   */
  public String getId();

  /**
   * Adds a page reference to this page group.
   * 
   * @param pageRef The page reference.
   * @throws LockException if this folder is not locked.
   * @see #remove
   */
  public void add( PageRef pageRef );

  /**
   * Adds a page reference to this page group before a given index.
   * 
   * @param index Index of the next page reference.
   * @param pageRef The page reference.
   * @throws LockException if this folder is not locked.
   * @see #remove
   */
  public void add( int index, PageRef pageRef );

  /**
   * Removes a page reference from this page group.
   * 
   * @param pageRef The page reference to remove.
   * @throws LockException if this folder is not locked.
   * @see #add
   */
  public void remove( PageRef pageRef );

  /**
   * Returns the collection of page references.
   * 
   * @return The collection of page references.
   */
  public List<PageRef> getMembers();

  /**
   * Sets the collection of page references.
   * 
   * @param members The collection of page references to set.
   * @throws LockException if this folder is not locked.
   */
  public void setMembers( List<PageRef> members );
}
