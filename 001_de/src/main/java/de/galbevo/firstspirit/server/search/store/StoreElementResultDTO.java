/*
 * Identifies a search hit by project id, store type and element id, and carries extra named values
 * that pipeline stages attach, such as a sort index or "TemplateHit". Equality and hashing use
 * exactly those three keys. The data map is left out of serialization.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.search.DefaultResultEntry;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class StoreElementResultDTO extends SearchResultDTO
{
  private static final long serialVersionUID = 1L;
  final long _projectId;
  final Store.Type _storeType;
  long _id;
  /**
   * Transient, so it is null in a deserialized copy; get guards against that case.
   */
  protected final transient Map<String, Serializable> _data;


  StoreElementResultDTO(final IDProvider element)
  {
    this(element.getProject().getId(), element.getStore().getType(), element.getId());
  }


  StoreElementResultDTO(final long prjId, final Store.Type storeType, final long id)
  {
    _projectId = prjId;
    _storeType = storeType;
    _id = id;
    // Every newly built DTO starts with a non-null thread-safe map.
    _data = CollectionUtil.createThreadSafeMap();
  }


  public void put(final String name, final Serializable value)
  {
    _data.put(name, value);
  }


  public Serializable get(final String name)
  {
    if (_data == null)
      return null;
    return _data.get(name);
  }


  public long getProjectId()
  {
    return _projectId;
  }


  public Store.Type getStoreType()
  {
    return _storeType;
  }


  public long getId()
  {
    return _id;
  }


  /**
   * The id is part of equals and hashCode, so changing it while the DTO sits in a hash-based
   * collection leaves it under its old hash.
   */
  public void setId(final long id)
  {
    _id = id;
  }


  public IDProvider toStoreElement(final UserService userService)
  {
    try
    {
      // Looks the element up in the user's store on each call; a ClassCastException is logged as a
      // warning and reported as null.
      return userService.getStore(_storeType, false).getStoreElement(_id);
    }
    catch (ClassCastException e)
    {
      Logging.logWarning(e.getMessage(), e, StoreElementResultDTO.class);
      return null;
    }
  }


  public ResultEntry toResultEntry()
  {
    // Copies the data map, so later writes to the DTO do not change the entry.
    return new DefaultResultEntry(_storeType, _id, getScore(), new HashMap<String, Serializable>(_data));
  }


  @Override
  public int hashCode()
  {
    return HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(-18750971, _id), _storeType), _projectId);
  }


  @Override
  public boolean equals(Object o)
  {
    // Only objects of exactly the same class can be equal, so a subclass instance never equals a
    // base instance with the same keys.
    return o == this || o != null && o.getClass() == getClass() && equals((StoreElementResultDTO) o);
  }


  boolean equals(StoreElementResultDTO o)
  {
    return o._id == _id && o._projectId == _projectId && o._storeType == _storeType;
  }


  @Override
  public String toString()
  {
    return super.toString() + '{' + _id + ',' + _storeType + ",p=" + _projectId + '}';
  }


  @Override
  public int getSortIndex()
  {
    final Integer sortIndex = (Integer) _data.get(SORT_INDEX_KEY);
    // A stored value overrides the inherited sort index.
    return sortIndex != null ? sortIndex : super.getSortIndex();
  }


  void setSortIndex(final Integer value)
  {
    // Null removes the key, so getSortIndex falls back to the inherited value.
    if (value == null)
      _data.remove(SORT_INDEX_KEY);
    else
      _data.put(SORT_INDEX_KEY, value);
  }
}
