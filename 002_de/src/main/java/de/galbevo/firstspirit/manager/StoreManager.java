package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.store.CopyProgress;
import de.galbevo.firstspirit.access.store.DeleteProgress;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReleaseProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.LockEntry;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.NodeCreationInfo;
import de.galbevo.firstspirit.server.storemanagement.RestoreProgressImpl;
import de.galbevo.firstspirit.server.storemanagement.RevertProgressImpl;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.exception.LockConflictException;
import de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException;
import de.galbevo.firstspirit.storage.DeleteOperationImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Der StoreManager stellt alle Operationen fuer den Zugriff auf die Stores bereit.
 */
@PublicManager
public interface StoreManager extends StoreElementLockHandler {
  /**
   * Name under which this manager is looked up and called remotely; clients such as a proxy pass
   * it with every call, so changing it breaks the routing of calls to this interface.
   */
  String NAME = "StoreManager";

  /**
   * Shortcut fuer den Zugriff auf den Page Store
   *
   * @see de.galbevo.firstspirit.access.store.Store.Type#PAGESTORE
   */
  String PAGE_STORE = Store.Type.PAGESTORE.getName();

  /**
   * Shortcut fuer den Zugriff auf den Media Store
   *
   * @see de.galbevo.firstspirit.access.store.Store.Type#MEDIASTORE
   */
  String MEDIA_STORE = Store.Type.MEDIASTORE.getName();

  /**
   * Shortcut fuer den Zugriff auf den Content Store
   *
   * @see de.galbevo.firstspirit.access.store.Store.Type#CONTENTSTORE
   */
  String CONTENT_STORE = Store.Type.CONTENTSTORE.getName();

  /**
   * Shortcut fuer den Zugriff auf den Site Store
   *
   * @see de.galbevo.firstspirit.access.store.Store.Type#SITESTORE
   */
  String SITE_STORE = Store.Type.SITESTORE.getName();

  /**
   * Shortcut fuer den Zugriff auf den Template Store
   *
   * @see de.galbevo.firstspirit.access.store.Store.Type#TEMPLATESTORE
   */
  String TEMPLATE_STORE = Store.Type.TEMPLATESTORE.getName();

  /**
   * Shortcut fuer den Zugriff auf den globalen Store
   *
   * @see de.galbevo.firstspirit.access.store.Store.Type#GLOBALSTORE
   */
  String GLOBAL_STORE = Store.Type.GLOBALSTORE.getName();

  /**
   * Constants for all stores
   */
  Store.Type[] ALL_STORES = Store.Type.values();

  /**
   * Returns a subTree.
   *
   * @param revision        the revision to use
   * @param projectId       the project id
   * @param storeName       the store type
   * @param startId         the id of the element
   * @param maxLevel        the maximum level of child nodes to retrieve
   * @param includeDeleted  if deleted elements shall be included
   * @return the element with all loaded children up to the given maximum level
   * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the given id can not be found
   * @throws IOException in case of an underlying I/O Exception
   */
  List<StoreElementDTO> getSubTree(Revision revision, long projectId, String storeName, long startId, int maxLevel, boolean includeDeleted) throws ElementNotFoundException, IOException;


  /**
   * Returns the path to the root object of the given element.
   *
   * @param projectId the project id
   * @param storeName the store type
   * @param elementId the id of the element from which the path should be returned
   * @param includeDeleted if deleted elements shall be included
   * @return the path from the root
   * @throws ElementNotFoundException if the given id is not in the store
   * @throws IOException              in case of an error with the persistance
   */
  List<Long> getElementPath(long projectId, String storeName, long elementId, boolean includeDeleted) throws ElementNotFoundException, IOException;

  /**
   * same as {@link #getElementPath(long, String, long, boolean)} but allows for setting the revision
   * @see #getElementPath(long, String, long, boolean)
   * @param revision the revision to use
   * @param projectId the project id
   * @param storeName the store type
   * @param elementId the id of the element from which the path should be returned
   * @param includeDeleted if deleted elements shall be included
   * @return the path from the root
   * @throws ElementNotFoundException if the given id is not in the store
   * @throws IOException              in case of an error with the persistance
   */
  List<Long> getElementPath(Revision revision, long projectId, String storeName, long elementId, boolean includeDeleted) throws ElementNotFoundException, IOException;

  /**
   * Finds all children of this store element
   *
   * @param projectId      the project id
   * @param storeName      the store type
   * @param elementId      the id of the element
   * @param includeDeleted if deleted elements shall be included
   * @return a list of the child store ids
   * @throws ElementNotFoundException if the given id is not in the store
   * @throws IOException              in case of an error with the persistance
   */
  List<Long> getChildIds(long projectId, String storeName, long elementId, boolean includeDeleted) throws ElementNotFoundException, IOException;

  /**
   * same as {@link #getChildIds(long, String, long, boolean)} but allows for setting the revision
   * @see #getChildIds(long, String, long, boolean)
   * @param revision the revision to use
   * @param projectId      the project id
   * @param storeName      the store type
   * @param elementId      the id of the element
   * @param includeDeleted if deleted elements shall be included
   * @return a list of the child store ids
   * @throws ElementNotFoundException if the given id is not in the store
   * @throws IOException              in case of an error with the persistance
   */
  List<Long> getChildIds(Revision revision, long projectId, String storeName, long elementId, boolean includeDeleted) throws ElementNotFoundException, IOException;

  /**
   * Returns the store element for a given id
   *
   * @param projectId the project id
   * @param storeName the store type
   * @param elementId the id of the element
   * @param includeDeleted if deleted elements shall be included
   * @return the resulting store element dto
   * @throws ElementNotFoundException if the given id is not in the store
   * @throws IOException              in case of an error with the persistance
   */
  StoreElementDTO getElement(long projectId, String storeName, Long elementId, boolean includeDeleted) throws ElementNotFoundException, IOException;

  /**
   * Retrieves the store element with the given uid.
   *
   * @param revision the revision to use
   * @param projectId the project id
   * @param storeName the store type
   * @param uid the uid to find
   * @param uidType cms or pageref uid
   * @param excludeDeleted if deleted elements shall be excluded
   * @return the found store element dto
   */
  StoreElementDTO getElement(Revision revision, long projectId, String storeName, String uid, IDProvider.UidType uidType, boolean excludeDeleted) throws ElementNotFoundException;

  /**
   * Resolves a uid to an element id in the current state; the properties string is passed through
   * as given and its format is defined by the implementation.
   */
  Long getElementId(long projectId, String storeName, String uid, String properties, boolean includeDeleted) throws ElementNotFoundException, IOException;
  /**
   * Same lookup as the overload above, but against the given revision instead of the current
   * state.
   */
  Long getElementId(Revision revision, long projectId, String storeName, String uid, String properties, boolean includeDeleted) throws ElementNotFoundException, IOException;

  /**
   * Returns the content object for a given id
   *
   * @param revision the revision to use
   * @param projectId the project id
   * @param storeName the store type
   * @param elementId the id of the element
   * @param existenceCheckOnly flag for an existence check only
   * @return the resulting store element dto
   * @throws ElementNotFoundException if the given id is not an element in the store
   * @throws IOException              in case of an error with the persistance
   */
  StoreElementDTO getElement(Revision revision, long projectId, String storeName, Long elementId, boolean existenceCheckOnly) throws ElementNotFoundException, IOException;

  /**
   * Retrieves all elements in the given store specified by the list of Ids.
   *
   * @param projectId: the id of the project this store element belongs to
   * @param storeType: the type of store to retrieve it from
   * @param elementIds: a list of references for the elements to retrieve
   * @param includeDeleted: flag for includeing deleted referenced elements
   * @return the array of corresponding store elements
   */
  List<StoreElementDTO> getElements(final long projectId, Store.Type storeType, final List<Long> elementIds, boolean includeDeleted);

  /**
   * Retrieve all elements based on the references for a store element.
   *
   * @param projectId: the id of the project this store element belongs to
   * @param storeType: the type of store to retrieve it from
   * @param referencesPerType: the references to the referenced elements
   * @param includeDeleted: flag for includeing deleted referenced elements
   * @return the array of corresponding store elements
   */
  List<StoreElementDTO> getElements(final long projectId, String storeType, Map<Long, Long> referencesPerType, boolean includeDeleted);

  /**
   * retrieve elements from different stores in a single roundtrip
   * @param projectId: the id of the project this store element belongs to
   * @param uids a list of uid pointers to the elements
   * @return the array of corresponding store elements
   */
  List<StoreElementDTO> getElements(long projectId, final List<UidPointer> uids);

  /**
   * retrieve elements from different stores in a single roundtrip
   *
   * @param elementInfo a map of referencesees per store and type
   * @param includeDeleted flag for includeing deleted referenced elements
   * @return the array of corresponding store elements
   */
  Map<Pair<String, Long>, Map<Store.Type, List<StoreElementDTO>>> getElements(Map<Pair<String, Long>, Map<Store.Type, Map<Long, Long>>> elementInfo, boolean includeDeleted);

  /**
   * Gets the elements.
   *
   * @param revision the revision
   * @param projectId the project id
   * @param storeType the store type
   * @param elementIds the element ids
   * @param includeDeleted the include deleted
   * @return the elements
   */
  List<StoreElementDTO> getElements(Revision revision, long projectId, String storeType, long[] elementIds, boolean includeDeleted);

  /**
   * Sets the given element.
   *
   * @param revision the revision
   * @param projectId the project id
   * @param storeType the store type
   * @param elementDTO the element dto
   * @param workflowId the workflow id
   * @param isFinished the is finished
   * @return the store element dto
   * @throws ElementNotFoundException the element not found exception
   * @throws IOException              in case of an error with the persistance
   */
  StoreElementDTO setElement(Revision revision, long projectId, String storeType, StoreElementDTO elementDTO, long workflowId, boolean isFinished) throws ElementNotFoundException, IOException;

  /**
   * Changes uid of referenced element.
   *
   * @param revision the revision
   * @param projectId the project id
   * @param storeType the store type
   * @param elementId the element id
   * @param newUid    the new uid
   * @param userId    the user id
   * @return the new uid
   * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the given id can not be found
   * @throws IOException              in case of an error with the persistance
   */
  String changeUid(Revision revision, long projectId, Store.Type storeType, long elementId, String newUid, long userId) throws ElementNotFoundException, IOException;

  /**
   * Updates the workflow data for the referenced element.
   *
   * @param projectId:     the id of the project for this operation
   * @param revision:      the revision
   * @param type:          the store type of the element
   * @param elementId:     the reference to the element to update
   * @param taskId:    the workflow in which to update the workflow data
   * @param finished:      flag if the workflow is finished after setting the data
   * @param workflowData:  the workflow data
   *
   * @return the updated store element dto
   */
  StoreElementDTO updateWorkflowData(final long projectId, Revision revision, final Store.Type type, final long elementId, final long taskId, final boolean finished, final String workflowData, final long userId) throws ElementNotFoundException, IOException;




  /**
   * Inserts a new element into the store.
   *
   * @param revision the revision
   * @param projectId the project id
   * @param storeType the store type
   * @param parentId the parent id
   * @param element the element
   * @param position the position
   * @param forceInsert whether the insert shall be forced
   * @return the store element dto
   * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the parent could not be found
   */
  StoreElementDTO insertElement(Revision revision, long projectId, String storeType, long parentId, StoreElementDTO element, long position, boolean forceInsert, long userId) throws ElementNotFoundException, LockedException, WriteLockedException;

  /**
   * Deletes an element.
   *
   * @param revision the revision
   * @param projectId the project id
   * @param storeType the store type
   * @param elementId the element id
   * @return a pair of deleted element dto and a list of changed element ids
   * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the element could not be found
   * @throws de.galbevo.firstspirit.server.LockedException if the element is locked
   */
  Pair<StoreElementDTO, List<Long>> deleteElement(Revision revision, DeleteOperationImpl operation, long projectId, String storeType, long elementId, long userId) throws ElementNotFoundException, LockedException;


  /**
   * Deletes the sub-tree of the given element on the server.
   *
   * @param projectId the project id
   * @param persist the type of the store
   * @param elementId the root element of the sub-tree
   * @param recursive the recursive
   * @param forceDelete if system deletion shall be forced
   * @param userId the user id
   * @return handle to wait for
   */
  @Deprecated
  ServerActionHandle<? extends DeleteProgress, Boolean> deleteSubTreeOnServer( long projectId, Store.Type persist, long elementId, boolean recursive, boolean forceDelete, long userId);

  /**
   * Deletes elements.
   *
   * @param projectId the project id
   * @param elementIds the element ids
   * @param recursive the recursive
   * @return handle to wait for
   */
  @Deprecated
  ServerActionHandle<? extends DeleteProgress, Boolean> deleteElementsOnServer(long projectId, EnumMap<Store.Type, List<Long>> elementIds, boolean recursive, boolean forceDelete, long userId);

  /**
   * Deletes elements.
   *
   * @param projectId the project id
   * @param idProviders the id providers
   * @param forceDelete if system deletion shall be forced
   * @return handle to wait for
   */
  ServerActionHandle<? extends DeleteProgress, Boolean> deleteElementsOnServer(long projectId, Collection<IDProvider> idProviders, boolean recursive, boolean forceDelete, long userId);

  /**
   * Releasen des übergebenen Elements
   *
   * @param elementId das freizugebende Element
   */
  ServerActionHandle<? extends ReleaseProgress, Boolean> release( long projectId, Store.Type persist, long elementId, long newRelease, boolean isLocalMode, boolean newReleaseBoolean, boolean isFullRelease, IDProvider.DependentReleaseType depRelType, String oldRelease );

  /**
   * Releasen der übergebenen Elemente
   *
   * @param container die freizugebenden Elemente
   */
  ServerActionHandle<? extends ReleaseProgress, Boolean> releaseElementsOnServer( long projectId, Collection<IDProvider> container, long releaseDate, boolean isFullRelease, boolean isGlobalMode, boolean useCurrentRelease, IDProvider.DependentReleaseType dependentReleaseType, String serverLog);

  /**
   * Verschiebt ein Element innerhalb eines Stores.
   *
   * @return the changed elements
   */
  List<StoreElementDTO> moveElement(long projectId, Revision revision, long elementId, String path, long targetId, long sourceId, long position, long id1) throws ElementNotFoundException, IOException, RevisionMismatchException, LockedException, WriteLockedException;

  /**
   * Starts a copy operation.
   *
   * @param projectId        the project id
   * @param targetStore      the target store
   * @param inputProjectId the input project id
   * @param outputProjectId the output project id
   * @param stack            the ids of the source elements
   * @return handle to act with
   */
  ServerActionHandle<? extends CopyProgress, Boolean> copyElements(long projectId, Store.Type targetStore, long inputProjectId, long outputProjectId, long[] stack, long id1);

  /**
   * Releases the lock held on one element in the given revision; the result tells whether a lock
   * was actually released.
   */
  boolean releaseLock(Revision revision, final long projectId, final Store.Type type, final long elementId);

  /**
   * Checks the release lock of the store.
   *
   * @return whether the store is release locked
   */
  boolean isReleaseLocked(long projectId, Store.Type store, long release);

  /**
   * remove the given release from the store lock list
   */
  void releaseUnlock(long projectId, Store.Type persist, long releaseList);

  /**
   * Releases a single element in the given revision on behalf of the user; a conflicting lock on
   * it ends in LockConflictException.
   */
  StoreElementDTO release(Revision revision, long projectId, Store.Type type, long elementId, long userId) throws ElementNotFoundException, IOException, LockConflictException;

  /**
   * Releases the element together with its whole sub-tree and returns every element that changed,
   * so callers can refresh more than the root.
   */
  List<StoreElementDTO> releaseSubTree(Revision revision, long projectId, Store.Type type, long elementId, long userId) throws ElementNotFoundException, IOException, LockConflictException;

  /**
   * Releases every element of the named store in one step; unlike the element variants it reports
   * only I/O failures.
   */
  void releaseStore(Revision revision, long projectId, String storeName, long userId) throws IOException;

  /**
   * Resets the stores of the whole project; it takes no store type, so all store types are
   * affected at once.
   */
  void resetProjectStores(long projectId);

  /**
   * Lists deleted nodes below the given parent, keeping at most maxNrOfVersions versions each;
   * elements accepted by the filter are left out.
   */
  List<DeletedElementsInfo> getDeletedNodes(long projectId, long parentNodeElementId, int maxNrOfVersions, final Filter<ElementInfo> excludeElementsFilter) throws IOException;

  /**
   * Looks up the stored information about one deleted element by its id.
   */
  ElementInfo getDeletedElement(long projectId, long elementId) throws IOException;

  /**
   * Drops the kept information about a deleted element, after which getDeletedElement can no
   * longer report it.
   */
  void removeDeletedInfo(long projectId, long elementId) throws IOException;

  /**
   * Gets the history.
   *
   * @param projectId the project id
   * @param storeName   in welchem Store soll das Element gesucht werden
   * @param uid   nach welchem Element soll gefiltert werden
   * @param maxHits   wie viele maxHits liefern
   * @param filter the revision filter
   * @return die Liste der Revisionen
   */
  List<Revision> getHistory(long projectId, String storeName, long uid, long fromRelease, long toRelease, int maxHits, Filter<Revision> filter) throws IOException;


  /**
   * Revertiert ein Element
   *
   * @param projectId        the project id
   * @param elementId  die id des Elements
   * @param srcPersMode in welchem Store befindet sich das Element
   * @param deep        tief tranversieren
   * @return handle to wait for
   */
  ServerActionHandle<RevertProgressImpl, Boolean> revert(long projectId, long elementId, Store.Type srcPersMode, long activeId, long elemName, EnumSet<IDProvider.RevertType> releaseId, boolean deep, boolean forDelete, boolean isFullRevert) throws ElementNotFoundException, WriteLockedException;

  /**
   * Revertes the specified element.
   *
   * @param revision the revision
   * @param projectId      the corresponding project id
   * @param storeName    the type of the store
   * @param elementId    the id of the element to reverted
   * @param activeId     the id of the user issueing the reversion
   * @param revertRev the specific revision of the element to use for reversion
   * @param deep      should the reversion be applied to all elements in the elements sub-tree
   * @param revertType type of the reversion
   */
  void revert(long projectId, Revision revision, long elementId, String storeName, long activeId, Revision revertRev, boolean deep, EnumSet<IDProvider.RevertType> revertType) throws ElementNotFoundException, IOException, LockedException, WriteLockedException;

  /**
   * Liefert alle Elementreferenzen, die in dem Store verwendet worden sind.
   *
   * @param projectId       the id of the project the store element belongs to
   * @param storeName     the type of the store
   * @param includeDeleted flag, if deleted elements should be included
   * @return the list of element references
   * @throws IOException if transportation fails
   */
  Set<Long> getUsedIds(long projectId, final String storeName, boolean includeDeleted) throws ElementNotFoundException, IOException;

  /**
   * Returns the ids of the deleted elements inside the given store.
   *
   * @param projectId the id of the project
   * @param storeName the name of the store
   * @return set of deleted ids
   */
  Set<Long> getDeletedIds(long projectId, String storeName) throws ElementNotFoundException, IOException;

  /**
   * Liefert alle Elementreferenzen, die in dem Store verwendet worden sind.
   *
   * @param revision the revision
   * @param projectId       the id of the project the store element belongs to
   * @param storeName     the type of the store
   * @param includeDeleted flag, if deleted elements should be included
   * @return the list
   * @throws IOException if transportation fails
   */
  Set<Long> getUsedIds(long projectId, final String storeName, Revision revision, boolean includeDeleted) throws ElementNotFoundException, IOException;

  /**
   * Klont ein existierendes Objekt.
   *
   * @param revision the revision
   * @param projectId         the project id
   * @param type      the type
   * @param elementId   der zu clonende Objekt Element
   * @param newRevisionId   die neue Revision für das geklonte Objekt
   * @return the cloned element
   */
  StoreElementDTO clone(Revision revision, long projectId, Store.Type type, long elementId, long newParentId, Revision newRevisionId) throws ElementNotFoundException, IOException;

  /**
   * Method restore.
   *
   * @param projectId           the project id
   * @param relId            a revisionId for the revision of the root element to be restored
   * @param srcPersMode      the type of the store
   * @param elemName         the uid of the root element to be restored
   * @param elementInfo      a data holder object holding information for all restored elements and their tree-movements
   * @param deep             should the restoration be recursive
   * @param forInsert        restore into current element
   * @return the ServerActionHandle
   */
  ServerActionHandle<RestoreProgressImpl, Boolean> restore(long projectId, long relId, Store.Type srcPersMode, long elemName, ElementInfo elementInfo, boolean deep, boolean forInsert, final boolean isFullRestore) throws ElementNotFoundException, WriteLockedException;

  /**
   * Method restore.
   *
   * @param projectId           the project id
   * @param revision the revision
   * @param relId            a revisionId for the revision of the root element to be restored
   * @param srcPersMode      the type of the store
   * @param elemName         the uid of the root element to be restored
   * @param elementInfo      a data holder object holding information for all restored elements and their tree-movements
   * @return the store element dto
   */
  StoreElementDTO restore(long projectId, Revision revision, long relId, String srcPersMode, long elemName, ElementInfo elementInfo) throws ElementNotFoundException, IOException, LockedException, WriteLockedException;

  /**
   * Liefert die Type-Information für alle übergebenen Uid's
   *
   * @param stack Array von Uid's
   * @return NodeCreationInfo Array
   */
  NodeCreationInfo[] getNodeCreationInfo(long projectId, long... stack) throws IOException;

  /**
   * Returns the locked store elements for the given project.
   * @param projectId the project id
   * @return the list of locked store elements
   */
  List<LockEntry> getLockedObjects(long projectId);

    /**
     * Returns the locked store elements for the given project.
     * @param projectId the project id
     * @return the list of locked store elements
     */
  List<LockEntry> getLockedObjectsForProject(long projectId);

  /**
   * Gets the unreleased elements.
   *
   * @param projectId the project id
   * @param type the storetype id
   * @return the unreleased elements
   */
  List<Long> getUnreleasedElements(long projectId, Store.Type type);

  /**
   * Check internal state.
   *
   * @param projectId the project id
   * @param storename the name of the store
   * @throws IllegalStateException if something goes wrong
   */
  void checkInternalState(long projectId, Store.Type storename) throws IllegalStateException;
  /**
   * Check internal state of a single element.
   *
   * @param projectId the project id
   * @param uid the uid of the element
   * @param storename the name of the store
   * @throws IllegalStateException if something goes wrong
   */
  void checkInternalState(long projectId, Store.Type storename, long uid) throws IllegalStateException;

  /**
   * Tells whether document groups are licensed on this server, so callers can hide that feature
   * when it is not.
   */
  boolean isDocumentGroupsLicensed();

  /**
   * Returns the template id mapping of the given project.
   */
  Pair<long[], long[]> getTemplateIdMapping(long projectId);

}
