/*
 * Holds in final fields one element's revision data for the current and the release state: the
 * element DTO and a map from storage type to revision id for each side, plus a deleted flag and a
 * reachability flag. The min-revision getters reduce a map to its smallest revision id and the
 * element getters read the DTO's revision id, with Long.MAX_VALUE standing for no data.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.storage.Type;

import java.io.Serializable;
import java.util.Map;

/**
 * Revisionsinformationen eines Elements im aktuellen und im Freigabestand.
 */
public class ElementRevisionInfo implements Serializable
{
  private static final long serialVersionUID = 0L;
  private final StoreElementDTO _currentElement;
  private final Map<Type, Long> _currentTypes;
  private final StoreElementDTO _releaseElement;
  private final Map<Type, Long> _releaseTypes;
  private final boolean _isCurrentDeleted;
  private final boolean _isReachableInRelease;


  public ElementRevisionInfo(final StoreElementDTO currentElement,
                             final Map<Type, Long> currentTypes,
                             final StoreElementDTO releaseElement,
                             final Map<Type, Long> releaseTypes,
                             final boolean isCurrentDeleted,
                             final boolean isReachableInRelease)
  {
    _currentElement = currentElement;
    _releaseElement = releaseElement;
    _currentTypes = currentTypes;
    _releaseTypes = releaseTypes;
    _isCurrentDeleted = isCurrentDeleted;
    _isReachableInRelease = isReachableInRelease;
  }


  public StoreElementDTO getCurrentElement()
  {
    return _currentElement;
  }


  public StoreElementDTO getReleaseElement()
  {
    return _releaseElement;
  }


  public Map<Type, Long> getCurrentTypes()
  {
    return _currentTypes;
  }


  public Map<Type, Long> getReleaseTypes()
  {
    return _releaseTypes;
  }


  /**
   * Reduces the current types to their smallest revision id: values 7, 3 and 9 give 3; a null or
   * empty map yields Long.MAX_VALUE.
   */
  public long getCurrentMinRevisonId()
  {
    long minRevisionId = Long.MAX_VALUE;
    if (_currentTypes != null)
    {
      for (Long revisionId : _currentTypes.values())
      {
        minRevisionId = Math.min(minRevisionId, revisionId);
      }
    }
    return minRevisionId;
  }


  /**
   * Same reduction over the release types, with the same Long.MAX_VALUE result for a null or empty
   * map.
   */
  public long getReleaseMinRevisonId()
  {
    long minRevisionId = Long.MAX_VALUE;
    if (_releaseTypes != null)
    {
      for (Long revisionId : _releaseTypes.values())
      {
        minRevisionId = Math.min(minRevisionId, revisionId);
      }
    }
    return minRevisionId;
  }


  /**
   * Falls back to Long.MAX_VALUE when there is no current element, matching the empty case of the
   * min-revision getters.
   */
  public long getCurrentElementRevisonId()
  {
    long revisionId = Long.MAX_VALUE;
    if (_currentElement != null)
    {
      return _currentElement.getRevisionId();
    }
    return revisionId;
  }


  public long getReleaseElementRevisonId()
  {
    long revisionId = Long.MAX_VALUE;
    if (_releaseElement != null)
    {
      return _releaseElement.getRevisionId();
    }
    return revisionId;
  }


  public boolean isCurrentDeleted()
  {
    return _isCurrentDeleted;
  }


  public boolean isReachableInRelease()
  {
    return _isReachableInRelease;
  }


  /**
   * Needs both the release DTO and its type map; either one alone counts as no release version.
   */
  public boolean hasReleaseVersion()
  {
    return _releaseElement != null && _releaseTypes != null;
  }

}
