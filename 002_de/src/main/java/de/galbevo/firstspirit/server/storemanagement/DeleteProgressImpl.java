/*
 * Records the outcome of a store element delete action in six categories: deleted, missing
 * permission, lock failed, referenced, non-changeable package pool items and delete failed. Each
 * category is held twice, as a set of element infos and as an EnumMap from store type to a list of
 * node ids, which the deprecated getters read. The info-based add methods write the info and, for
 * non-entity infos, also its node id into the map, while the deprecated id-based add methods write
 * only the map. The create and copy factories choose the constructor according to whether the call
 * comes from an operation.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.BasicInfo;
import de.galbevo.firstspirit.access.store.DeleteElementProgress;
import de.galbevo.firstspirit.access.store.DeleteProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.AbstractActionProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Progress Implementierung für Store-Element-Löschaktionen.
 * 
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class DeleteProgressImpl extends AbstractActionProgress implements DeleteProgress, DeleteElementProgress
{

  private static final long serialVersionUID = -1L;

  // Deprecated Fields
  private final EnumMap<Store.Type, List<Long>> _deletedElements;
  /**
   * Each map holds, per store type, node ids in the order they were added; put never checks for an
   * existing id, so a list can contain the same id more than once.
   */
  private final EnumMap<Store.Type, List<Long>> _missingPermissionElements;
  private final EnumMap<Store.Type, List<Long>> _lockFailedElements;
  private final EnumMap<Store.Type, List<Long>> _referencedElements;
  private final EnumMap<Store.Type, List<Long>> _nonChangeablePoolItems;
  private final EnumMap<Store.Type, List<Long>> _deleteFailedElements;

  // Not-Deprecated Fields
  private final Set<BasicInfo> _deletedElementInfos;
  /**
   * Info sets rely on BasicInfo equality, so adding an equal info twice keeps one entry, unlike
   * the id lists.
   */
  private final Set<BasicInfo> _missingPermissionElementInfos;
  private final Set<BasicInfo> _lockFailedElementInfos;
  private final Set<BasicInfo> _referencedElementInfos;
  private final Set<BasicInfo> _nonChangeablePoolItemInfos;
  private final Set<BasicInfo> _deleteFailedElementInfos;
  

  // #########################################
  // Factories
  // #########################################

  static DeleteProgressImpl create(final boolean calledFromOperation)
  {
    // The two branches differ only in which private or protected constructor the empty arguments
    // select; both start with an empty status, not finished and progress 0.
    if (calledFromOperation)
    {
      // Empty ArrayLists select the info-based constructor, which does not keep them but fills its
      // own fresh sets and maps from them.
      return new DeleteProgressImpl("",
                                    false,
                                    0,
                                    new ArrayList<BasicInfo>(),
                                    new ArrayList<BasicInfo>(),
                                    new ArrayList<BasicInfo>(),
                                    new ArrayList<BasicInfo>(),
                                    new ArrayList<BasicInfo>(),
                                    new ArrayList<BasicInfo>());
    }
    else
    {
      // The six empty EnumMaps are taken over directly as the id maps of the new progress.
      return new DeleteProgressImpl("",
                                    false,
                                    0,
                                    new EnumMap<Store.Type, List<Long>>(Store.Type.class),
                                    new EnumMap<Store.Type, List<Long>>(Store.Type.class),
                                    new EnumMap<Store.Type, List<Long>>(Store.Type.class),
                                    new EnumMap<Store.Type, List<Long>>(Store.Type.class),
                                    new EnumMap<Store.Type, List<Long>>(Store.Type.class),
                                    new EnumMap<Store.Type, List<Long>>(Store.Type.class));
    }
  }


  /**
   * The suppression is needed because the else branch reads the deprecated map getters.
   */
  @SuppressWarnings("deprecation")
  static DeleteProgressImpl copy(final DeleteProgressImpl result, final boolean calledFromOperation)
  {
    // With calledFromOperation only the info sets are carried over and the copy's id maps are
    // rebuilt from their non-entity infos, so ids added only through the deprecated id methods are
    // not copied. Otherwise only the id maps are copied and the copy's info sets start empty; the
    // EnumMap copy is shallow, so both progress objects share the same per-type id lists.
    if (calledFromOperation)
    {
      // The getters hand over read-only views, which is enough because fill only iterates its
      // source.
      return new DeleteProgressImpl(result.getStatus(),
                                    result.isFinished(),
                                    result.getProgress(),
                                    result.getDeletedElementInfos(),
                                    result.getMissingPermissionElementInfos(),
                                    result.getLockFailedElementInfos(),
                                    result.getReferencedElementInfos(),
                                    result.getDeleteFailedElementInfos(),
                                    result.getNonChangeablePackagePoolItemInfos());
    }
    else
    {
      // EnumMap's copy constructor rejects empty non-EnumMap sources, hence the empty checks
      return new DeleteProgressImpl(result.getStatus(),
                                    result.isFinished(),
                                    result.getProgress(),
                                    (result.getDeletedElementsMap().isEmpty() ? new EnumMap<Store.Type, List<Long>>(Store.Type.class) : new EnumMap<Store.Type, List<Long>>(result.getDeletedElementsMap())),
                                    (result.getMissingPermissionElementsMap().isEmpty() ? new EnumMap<Store.Type, List<Long>>(Store.Type.class) : new EnumMap<Store.Type, List<Long>>(result.getMissingPermissionElementsMap())),
                                    (result.getLockFailedElementsMap().isEmpty() ? new EnumMap<Store.Type, List<Long>>(Store.Type.class) : new EnumMap<Store.Type, List<Long>>(result.getLockFailedElementsMap())),
                                    (result.getReferencedElementsMap().isEmpty() ? new EnumMap<Store.Type, List<Long>>(Store.Type.class) : new EnumMap<Store.Type, List<Long>>(result.getReferencedElementsMap())),
                                    (result.getDeleteFailedElementsMap().isEmpty() ? new EnumMap<Store.Type, List<Long>>(Store.Type.class) : new EnumMap<Store.Type, List<Long>>(result.getDeleteFailedElementsMap())),
                                    (result.getNonChangeablePackagePoolItemsMap().isEmpty() ? new EnumMap<Store.Type, List<Long>>(Store.Type.class) : new EnumMap<Store.Type, List<Long>>(result.getNonChangeablePackagePoolItemsMap())));
    }
  }

  

  

  /**
   * Takes the given maps as they are, without copying, so the caller's maps become this progress's
   * state; the info sets start empty.
   */
  private DeleteProgressImpl(final String status,
                             final boolean finished,
                             final int progress,
                             final EnumMap<Store.Type, List<Long>> deletedElements,
                             final EnumMap<Store.Type, List<Long>> missingPermElems,
                             final EnumMap<Store.Type, List<Long>> lockFailedElems,
                             final EnumMap<Store.Type, List<Long>> referencedElems,
                             final EnumMap<Store.Type, List<Long>> errorDeletingElements,
                             final EnumMap<Store.Type, List<Long>> nonChangeablePoolItems)
  {
    // The superclass takes progress before finished, the reverse of this constructor's parameter
    // order.
    super(status, progress, finished);
    _deletedElements = deletedElements;
    _deleteFailedElements = errorDeletingElements;
    _missingPermissionElements = missingPermElems;
    _referencedElements = referencedElems;
    _lockFailedElements = lockFailedElems;
    _nonChangeablePoolItems = nonChangeablePoolItems;
    _deletedElementInfos = new HashSet<>();
    _missingPermissionElementInfos = new HashSet<>();
    _lockFailedElementInfos = new HashSet<>();
    _referencedElementInfos = new HashSet<>();
    _nonChangeablePoolItemInfos = new HashSet<>();
    _deleteFailedElementInfos = new HashSet<>();
    // Every new progress, a copy included, starts with an empty log buffer.
    _log = new StringBuilder();
  }

  /*
   * Builds the progress from element infos; the id maps are filled from the non-entity infos.
   */
  protected DeleteProgressImpl(final String status,
                               final boolean finished,
                               final int progress,
                               final Collection<BasicInfo> deletedElements,
                               final Collection<BasicInfo> missingPermElems,
                               final Collection<BasicInfo> lockFailedElems,
                               final Collection<BasicInfo> referencedElems,
                               final Collection<BasicInfo> errorDeletingElements,
                               final Collection<BasicInfo> nonChangeablePoolItems)
  {
    super(status, progress, finished);
    // The maps start empty here and receive ids only from non-entity infos during fill.
    _deletedElements = new EnumMap<>(Store.Type.class);
    _deleteFailedElements = new EnumMap<>(Store.Type.class);
    _missingPermissionElements = new EnumMap<>(Store.Type.class);
    _referencedElements = new EnumMap<>(Store.Type.class);
    _lockFailedElements = new EnumMap<>(Store.Type.class);
    _nonChangeablePoolItems = new EnumMap<>(Store.Type.class);
    _deletedElementInfos = new HashSet<>();
    _missingPermissionElementInfos = new HashSet<>();
    _lockFailedElementInfos = new HashSet<>();
    _referencedElementInfos = new HashSet<>();
    _nonChangeablePoolItemInfos = new HashSet<>();
    _deleteFailedElementInfos = new HashSet<>();

    // Each call writes a different pair of fields, so the order of these six calls does not change
    // the result; the argument collections are only read.
    fill(deletedElements, _deletedElementInfos, _deletedElements);
    fill(errorDeletingElements, _deleteFailedElementInfos, _deleteFailedElements);
    fill(missingPermElems, _missingPermissionElementInfos, _missingPermissionElements);
    fill(referencedElems, _referencedElementInfos, _referencedElements);
    fill(lockFailedElems, _lockFailedElementInfos, _lockFailedElements);
    fill(nonChangeablePoolItems, _nonChangeablePoolItemInfos, _nonChangeablePoolItems);

    _log = new StringBuilder();
  }


  /**
   * Precondition: every info whose isEntity() returns false must be a BasicElementInfo, otherwise
   * the cast throws ClassCastException. Entity infos end up only in the target set; a null source
   * throws NullPointerException.
   */
  private void fill(final Collection<BasicInfo> source,
                    final Collection<BasicInfo> target,
                    final EnumMap<Store.Type, List<Long>> targetMap)
  {
    for (BasicInfo element : source)
    {
      put(target, element);
      if (!element.isEntity())
      {
        final BasicElementInfo info = (BasicElementInfo) element;
        put(targetMap, info.getNodeId(), info.getStoreType());
      }
    }
  }


  /**
   * Flattens all per-type lists into one new set, dropping duplicates within and across types:
   * lists {1, 2} and {2} give {1, 2}. Callers get their own set and cannot change this progress
   * through it.
   */
  private static Set<Long> collect(final Map<Store.Type, List<Long>> deletedElements)
  {
    final Set<Long> result = new HashSet<>();
    for (Map.Entry<Store.Type, List<Long>> typeListEntry : deletedElements.entrySet())
    {
      result.addAll(typeListEntry.getValue());
    }
    return result;
  }
  

  /**
   * The list for a store type is created on first use, so a type becomes a key only when an id is
   * added for it.
   */
  private static void put(final EnumMap<Store.Type, List<Long>> map, final long id, final Store.Type storeType)
  {
    List<Long> values = map.get(storeType);
    if (values == null)
    {
      values = new ArrayList<>();
      map.put(storeType, values);
    }
    values.add(id);
  }


  /**
   * Duplicate handling comes from the target collection; the info fields are HashSets, so equal
   * infos are stored once.
   */
  private static void put(final Collection<BasicInfo> list, final BasicInfo element)
  {
    list.add(element);
  }


  // #########################################
  // Deleted Elements
  // #########################################

  
  @Deprecated
  public Set<Long> getDeletedElements()
  {
    // Builds a fresh merged set on every call, so the cost grows with the number of recorded ids.
    return collect(_deletedElements);
  }


  @Deprecated
  public Map<Store.Type, List<Long>> getDeletedElementsMap()
  {
    // Read-only view over the live map: later additions show through, and the inner lists are the
    // same list objects this progress appends to.
    return Collections.unmodifiableMap(_deletedElements);
  }


  public Set<BasicInfo> getDeletedElementInfos()
  {
    // Live read-only view; infos added later become visible through it.
    return Collections.unmodifiableSet(_deletedElementInfos);
  }


  /**
   * Writes only the id map, so the id never appears in getDeletedElementInfos.
   */
  @Deprecated
  void addDeletedElementId(final long id, final Store.Type storeType)
  {
    put(_deletedElements, id, storeType);
  }


  void addDeletedElement(final BasicInfo element)
  {
    // Every info goes into the set; only non-entity infos also add their node id under their store
    // type, with the same cast precondition as fill.
    put(_deletedElementInfos, element);
    if (!element.isEntity())
    {
      final BasicElementInfo info = (BasicElementInfo) element;
      put(_deletedElements, info.getNodeId(), info.getStoreType());
    }
  }

  
  
  // #########################################
  // Delete Failed Elements
  // #########################################

  @Deprecated
  public Set<Long> getDeleteFailedElements()
  {
    // Same merged id set as for deleted elements, taken from the delete-failed map.
    return collect(_deleteFailedElements);
  }


  @Deprecated
  public Map<Store.Type, List<Long>> getDeleteFailedElementsMap()
  {
    // Read-only live view; the per-type lists are not copied.
    return Collections.unmodifiableMap(_deleteFailedElements);
  }


  public Set<BasicInfo> getDeleteFailedElementInfos()
  {
    // Live read-only view of the delete-failed infos.
    return Collections.unmodifiableSet(_deleteFailedElementInfos);
  }


  /**
   * This overload shares its name with the info-based one below; Java picks it by argument type,
   * (long, Store.Type) here and BasicInfo there.
   */
  @Deprecated
  void addDeleteFailedElement(final long id, final Store.Type storeType)
  {
    put(_deleteFailedElements, id, storeType);
  }


  void addDeleteFailedElement(final BasicInfo element)
  {
    // Entity infos are recorded only in the set, so they are absent from the deprecated id views.
    put(_deleteFailedElementInfos, element);
    if (!element.isEntity())
    {
      final BasicElementInfo info = (BasicElementInfo) element;
      put(_deleteFailedElements, info.getNodeId(), info.getStoreType());
    }
  }


  // #########################################
  // Missing Permission Elements
  // #########################################

  @Deprecated
  public Set<Long> getMissingPermissionElements()
  {
    // Merged and deduplicated ids of all store types for the missing-permission category.
    return collect(_missingPermissionElements);
  }


  @Deprecated
  public Map<Store.Type, List<Long>> getMissingPermissionElementsMap()
  {
    return Collections.unmodifiableMap(_missingPermissionElements);
  }


  public Set<BasicInfo> getMissingPermissionElementInfos()
  {
    // Live read-only view of the missing-permission infos.
    return Collections.unmodifiableSet(_missingPermissionElementInfos);
  }


  @Deprecated
  void addMissingPermissionElementId(final long id, final Store.Type storeType)
  {
    // Map-only write; the info set stays unchanged.
    put(_missingPermissionElements, id, storeType);
  }


  void addMissingPermissionElement(final BasicInfo element)
  {
    // Set first, then the node id for non-entity infos, keeping both views of the category in
    // step.
    put(_missingPermissionElementInfos, element);
    if (!element.isEntity())
    {
      final BasicElementInfo info = (BasicElementInfo) element;
      put(_missingPermissionElements, info.getNodeId(), info.getStoreType());
    }
  }


  // #########################################
  // Lock Failed Elements
  // #########################################

  @Deprecated
  public Set<Long> getLockFailedElements()
  {
    // Merged and deduplicated ids of the lock-failed category.
    return collect(_lockFailedElements);
  }


  @Deprecated
  public Map<Store.Type, List<Long>> getLockFailedElementsMap()
  {
    return Collections.unmodifiableMap(_lockFailedElements);
  }


  public Set<BasicInfo> getLockFailedElementInfos()
  {
    return Collections.unmodifiableSet(_lockFailedElementInfos);
  }


  @Deprecated
  void addLockFailedElement(final long id, final Store.Type storeType)
  {
    // Like the delete-failed pair, this id-based overload and the info-based one differ only in
    // their parameter types.
    put(_lockFailedElements, id, storeType);
  }


  void addLockFailedElement(final BasicInfo element)
  {
    // Non-entity infos must be BasicElementInfo instances for the cast below to succeed.
    put(_lockFailedElementInfos, element);
    if (!element.isEntity())
    {
      final BasicElementInfo info = (BasicElementInfo) element;
      put(_lockFailedElements, info.getNodeId(), info.getStoreType());
    }
  }


  // #########################################
  // Referenced Elements
  // #########################################

  @Deprecated
  public Set<Long> getReferencedElements()
  {
    // Merged and deduplicated ids of the referenced category.
    return collect(_referencedElements);
  }


  @Deprecated
  public Map<Store.Type, List<Long>> getReferencedElementsMap()
  {
    return Collections.unmodifiableMap(_referencedElements);
  }


  public Set<BasicInfo> getReferencedElementInfos()
  {
    return Collections.unmodifiableSet(_referencedElementInfos);
  }


  @Deprecated
  void addReferencedElements(final long id, final Store.Type storeType)
  {
    // Despite the plural name it records a single id under the given store type.
    put(_referencedElements, id, storeType);
  }


  void addReferencedElement(final BasicInfo element)
  {
    // Mirrors the other info-based add methods: set always, id map only for non-entity infos.
    put(_referencedElementInfos, element);
    if (!element.isEntity())
    {
      final BasicElementInfo info = (BasicElementInfo) element;
      put(_referencedElements, info.getNodeId(), info.getStoreType());
    }
  }


  // #########################################
  // Package Pool Items
  // #########################################

  @Deprecated
  public Set<Long> getNonChangeablePackagePoolItems()
  {
    // Merged and deduplicated ids of the non-changeable package pool item category.
    return collect(_nonChangeablePoolItems);
  }

  
  @Deprecated
  public Map<Store.Type, List<Long>> getNonChangeablePackagePoolItemsMap()
  {
    return Collections.unmodifiableMap(_nonChangeablePoolItems);
  }

  
  public Set<BasicInfo> getNonChangeablePackagePoolItemInfos()
  {
    return Collections.unmodifiableSet(_nonChangeablePoolItemInfos);
  }


  @Deprecated
  void addNonChangeablePackagePoolItems(final long id, final Store.Type storeType)
  {
    // Map-only write for a single id, despite the plural method name.
    put(_nonChangeablePoolItems, id, storeType);
  }


  void addNonChangeablePackagePoolItem(final BasicInfo element)
  {
    // Entity infos stay out of the id map; the same cast precondition applies as in fill.
    put(_nonChangeablePoolItemInfos, element);
    if (!element.isEntity())
    {
      final BasicElementInfo info = (BasicElementInfo) element;
      put(_nonChangeablePoolItems, info.getNodeId(), info.getStoreType());
    }
  }

}
