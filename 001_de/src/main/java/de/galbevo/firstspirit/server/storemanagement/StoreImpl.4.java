package de.galbevo.firstspirit.server.storemanagement;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoError;
import de.galbevo.common.util.Lockable;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.ReadWriteSynchronizer;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.event.ReferenceInfos;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.AbstractReleaseOperationImpl;
import de.galbevo.firstspirit.storage.ReleaseOperationImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionOperation;
import de.galbevo.firstspirit.storage.RevisionOperationImpl;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.UniqueAttribute;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * Store implementation of one project.
 */
public final class StoreImpl implements Store, Validator.ValidatorHost {

  private static final Class<?> LOGGER = StoreImpl.class;

  private final ManagerHost _host;

  private final long _projectId;
  private final String _storeType;
  private final de.galbevo.firstspirit.access.store.Store.Type _type;

  private final ServerRepositoryManager _repositoryManager;

  private final Map<IDProvider.UidType, ReferenceNameValidator> _type2referenceNameValidator;

  private Long _rootId;
  private final ReadWriteSynchronizer _uiFilesSynchonrizer;


  String changeUid(final long revisionId, final long id, final String newUid) throws ElementNotFoundException, IOException {
    useRefreshQueue();
    try {
      final StoreElementDTO currentElement = getElement(id, false);
      if (currentElement == null) {
        throw new ElementNotFoundException(getProjectId(), getType(), id, false);
      }

      final UniqueAttribute ua = getUniqueAttribute(currentElement);
      if (ua == null) {
        throw new IllegalStateException("uid not supported for element '" + currentElement + '\'');
      }
      final StoreElementDTO newElement = currentElement.deepCopy();
      newElement.getNode().setAttribute(ua.getUidAttributeName(), newUid);

      String unifiedUid = newUid;
      // The validator for the uid type checks the new uid against uids already in use.
      final ReferenceNameValidator referenceNameValidator = _type2referenceNameValidator.get(ua.getUidType());
      try {
        referenceNameValidator.beforeUpdate(currentElement, newElement, revisionId);
      } catch (DuplicateReferenceNameException e) {
        // On a duplicate, the validator's suggested uid is stored and returned instead of the
        // requested one.
        unifiedUid = e.getSuggestion();
        newElement.getNode().setAttribute(e.getAttribute(), e.getSuggestion());
      }

      // The old uid is invalidated before the new one is saved, so the element is never registered
      // under both.
      invalidateOldUniqueIdentifier(revisionId, currentElement, newElement);

      saveUniqueIdentifier(revisionId, newElement);

      referenceNameValidator.afterUpdate(currentElement, newElement);

      newElement.setRevisionId(revisionId);
      // The cache is updated before the XML is written, and the change event fires last, after
      // both.
      updateCurrentElementCache(newElement);
      saveStoreElementXml(revisionId, newElement);

      elementChanged(newElement);
      return unifiedUid;
    } finally {
      unuseRefreshQueue();
    }
  }

  private StoreElementDTO saveElement(final long revisionId, final StoreElementDTO element) throws IOException {
    return saveElement(revisionId, element, true);
  }

  private StoreElementDTO saveElement(final long revisionId, final StoreElementDTO element, final boolean saveChildren) throws IOException {
    // The revision id is set first so the uid and XML are saved with it.
    element.setRevisionId(revisionId);
    saveUniqueIdentifier(revisionId, element);
    saveStoreElementXml(revisionId, element);
    if (saveChildren) {
      saveChildren(false, revisionId, getContentMetaData(revisionId, element), element.getId(), element.getIdChildren());
    }
    updateCurrentElementCache(element);
    return element;
  }

  /**
   * Releases the element defined by {@code elementId} in revision {@code revisionId}.
   *
   * @param revisionId             Revision id.
   * @param elementId              Id of the element to release.
   * @param userId                 Id of the releasing user.
   * @param createReleaseOperation Whether the element is recorded in the release operation of the revision.
   * @return the current element after the release, or {@code null} if the element seems to be deleted
   * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if element is not found
   */
  StoreElementDTO releaseElement(final long revisionId, final long elementId, final long userId, boolean createReleaseOperation) throws ElementNotFoundException {
    final StoreElementDTO toRelease = getElement(elementId, false);
    assert toRelease != null : "release element is null";

    // An element whose parent is -1 is taken as deleted, except the root, which has no parent.
    // Nothing is recorded or released and the caller gets null.
    if (toRelease.getParent() == -1 && elementId != _rootId) {
      if (Logging.isInfoEnabled(LOGGER)) {
        Logging.logInfo("project id=" + _projectId + ", " + _storeType + ": element with id=" + elementId
            + " seems to be deleted, do not release!", LOGGER);
      }
      return null;
    }

    // A failure to record the release is only logged. The release itself still goes ahead.
    if (createReleaseOperation) {
      try {
        AbstractReleaseOperationImpl releaseOperation = getReleaseOperation(revisionId);
        if (releaseOperation != null) {
          releaseOperation.addReleasedElement(new BasicElementInfoImpl(_type, toRelease.getNode().getTag(),
              toRelease.getId(), StoreUtil.fs_access_301(toRelease), revisionId));
        }
      } catch (IOException e) {
        Logging.logError("could not create release operation for revision '" + revisionId + "' in project=" + _projectId
            + " - " + e.toString(), e, LOGGER);
      }
    }

    releaseElement(revisionId, toRelease, userId);
    return getElement(elementId, false);
  }


  private AbstractReleaseOperationImpl getReleaseOperation(long revisionId) throws IOException {
    RevisionOperationImpl<?> operation = _repositoryManager.getRevisionOperation(getProjectId(), revisionId);
    AbstractReleaseOperationImpl releaseOperation = null;
    // The first release in a revision creates and stores a release operation. If the revision
    // already holds an operation of another type, null is returned and nothing is recorded.
    if (operation == null) {
      releaseOperation = new ReleaseOperationImpl();
      _repositoryManager.setRevisionOperation(getProjectId(), revisionId, releaseOperation, false);
    } else if (operation.getType() == RevisionOperation.OperationType.RELEASE
        || operation.getType() == RevisionOperation.OperationType.SERVER_RELEASE) {
      releaseOperation = (AbstractReleaseOperationImpl) operation;
    }
    return releaseOperation;
  }

  /**
   * Releases the given element in revision {@code revisionId}.
   *
   * @param revisionId Revision id.
   * @param element    The StoreElementDTO to release.
   * @param userId     Id of the releasing user.
   * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the parent of the element is not found
   */
  private void releaseElement(long revisionId, final StoreElementDTO element, long userId)
      throws ElementNotFoundException {
    useRefreshQueue();
    try {
      Logging.logDebug("releasing [project=" + _projectId + ", element=" + element.getId() +
          ", revision=" + revisionId + ']', LOGGER);

      // Release parent encoding: a positive value is the parent under which the element is visible
      // in the release store. -1 means the element was never released. A value below -1 is the
      // negated parent id of a released but unreachable element, e.g. -42 for parent 42.
      final long lastReleaseParent = getReleaseParent(_repositoryManager, null, revisionId, element.getId(), element, null).getKey();
      // The root is always visible. Any other element is visible only if its parent can be reached
      // from the root through release parents.
      final boolean releasedElementWillBeVisible = element.getId() == getRootElementId() || isReachableInRelease(revisionId, element.getParent());
      final long currentParentId = element.getParent();
      if (lastReleaseParent != currentParentId) {
        if (releasedElementWillBeVisible) {
          saveParent(true, revisionId, element.getId(), currentParentId);
        } else {
          // Stores the negated parent id so the element stays unreachable but keeps its parent,
          // e.g. parent 42 is saved as -42.
          saveParent(true, revisionId, element.getId(), -currentParentId);
        }
        boolean elementHasBeenReleasedBefore;
        if (lastReleaseParent < 0) {
          if (releasedElementWillBeVisible) {
            // was not visible in the release store, now becomes visible
            elementInserted(revisionId, null, element, true);
          }
          // Any negative value other than -1 is a negated parent, so the element was released
          // before.
          elementHasBeenReleasedBefore = -1 != lastReleaseParent;
        } else {
          elementHasBeenReleasedBefore = true;
          elementMovedRelease(revisionId, lastReleaseParent, currentParentId, element);
        }

        if (elementHasBeenReleasedBefore) {
          // remove element from the children list of the old release parent
          final long updateLastReleaseParent = Math.abs(lastReleaseParent);
          if (updateLastReleaseParent != currentParentId) {
            try {
              StoreElementDTO parentToUpdateCurrentDto = getElement(revisionId, updateLastReleaseParent, false);
              Pair<List<Long>, Long> lastReleaseChildren =
                  getReleaseChildren(_repositoryManager, null, revisionId, updateLastReleaseParent, null, null);
              // Copied before removing, so the returned list is not changed in place.
              List<Long> idChildren = new ArrayList<Long>(lastReleaseChildren.getKey());
              idChildren.remove(element.getId());
              saveChildren(true, revisionId, getContentMetaData(revisionId, parentToUpdateCurrentDto),
                  updateLastReleaseParent, idChildren);
              elementStructured(revisionId, true, parentToUpdateCurrentDto);
            } catch (ElementNotFoundException e) {
              Logging.logError("illegal state: old release parent " + updateLastReleaseParent + " of element " + element.getId()
                  + " not found in revision " + revisionId + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
            }
          }
        }

        // add the element to the children list of the parent
        StoreElementDTO currentParentDTO = getElement(revisionId, currentParentId, false);
        List<Long> parentReleaseChildren = getReleaseChildren(_repositoryManager, null, revisionId, currentParentId, null, null).getKey();
        // The check keeps the parent's release child list free of duplicate ids.
        if (!parentReleaseChildren.contains(element.getId())) {
          parentReleaseChildren.add(element.getId());
          saveChildren(true, revisionId, getContentMetaData(revisionId, currentParentDTO), currentParentId, parentReleaseChildren);
          if (releasedElementWillBeVisible) {
            elementStructured(revisionId, true, currentParentDTO);
          }
        }
      }
      // Runs even when the parent is unchanged, because children may have been added or removed
      // since the last release.
      handleReleaseChildrenList(revisionId, element, releasedElementWillBeVisible);

      // Runs before the release attributes are set, so the element still refers to its previous
      // release version.
      handleUidChangeInRelease(revisionId, element);

      element.setReleaseAttributes(revisionId, userId);
      element.setRevisionId(revisionId);

      saveStoreElementXml(revisionId, element);
      updateCurrentElementCache(element);
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("releaseElement project='" + getProjectId()
            + "' id=" + element.getId() + ", revision=" + revisionId, LOGGER);
      }
      elementReleased(element);

      // Statistics
      final ProjectManager projectManager = _host.getManager(ProjectManager.class);
      final Revision revision = _repositoryManager.getRevision(_projectId, revisionId);
      // The last-released time is taken from the revision's commit or creation time, not from the
      // current clock.
      projectManager.getProjectStatistic(_projectId).setLastReleased(new Date(revision.getCommitOrCreationTime()));
      projectManager.saveProjectStatistics();
    } catch (IOException e) {
      // Storage failures reach the caller unchecked. The refresh queue is still released in
      // finally.
      throw new DataAccessException("couldn't release element " + element.getId() + ", revision " + revisionId, e);
    } finally {
      unuseRefreshQueue();
    }
  }

  private void handleReleaseChildrenList(final long revisionId, final StoreElementDTO element,
                                         final boolean parentIsVisibleInRelaseStore) throws IOException, ElementNotFoundException {
    // A set is used so each current child can be removed from it. The ids left over afterwards are
    // children that were dropped since the last release.
    final Set<Long> lastReleaseChildren = new HashSet<Long>(getReleaseChildren(_repositoryManager, null, revisionId, element.getId(), element, null).getKey());

    final List<Long> currentIdChildren = element.getIdChildren();

    if (!lastReleaseChildren.isEmpty() || !currentIdChildren.isEmpty()) {
      boolean saveReleaseChildren = false;
      for (Long currentChildId : currentIdChildren) {
        try {
          // The result of remove tells whether the child was already in the old release child
          // list.
          final boolean existsInOldReleaseChildList = lastReleaseChildren.remove(currentChildId);
          final long childsLastReleaseParentId = getReleaseParent(_repositoryManager, null, revisionId, currentChildId, null, null).getKey();
          // Any current child forces the release child list to be written, even if it is
          // unchanged.
          saveReleaseChildren = true;
          if (!existsInOldReleaseChildList) {
            if (parentIsVisibleInRelaseStore) {
              saveParent(true, revisionId, currentChildId, element.getId());
            } else {
              // save current child id, make it unrechable in release store
              saveParent(true, revisionId, currentChildId, -element.getId());
            }

            final StoreElementDTO currentChildDTO = getElement(revisionId, currentChildId, false);

            if (childsLastReleaseParentId < 0) {
              if (childsLastReleaseParentId == -1) {
                // was invisible in the release store, now becomes visible
                elementInserted(revisionId, null, currentChildDTO, true);
              } else if (parentIsVisibleInRelaseStore) {
                // was unreachable in the release store
                reinsertChildren(-element.getId(), revisionId, currentChildId, currentChildDTO);
              } else {
                reinsertChildren(childsLastReleaseParentId, revisionId, currentChildId, currentChildDTO);
              }
            } else {
              try {
                // was released below another parent, move it to this element
                elementMovedRelease(revisionId, childsLastReleaseParentId, element.getId(), currentChildDTO);

                // The child is taken out of its old parent's release list so it is not listed
                // under two parents.
                List<Long> releaseChildsOfOldParent = getReleaseChildren(_repositoryManager, null, revisionId, childsLastReleaseParentId, null, null).getKey();
                releaseChildsOfOldParent.remove(currentChildId);
                saveChildren(true, revisionId, null, childsLastReleaseParentId, releaseChildsOfOldParent);
              } catch (ElementNotFoundException e) {
                Logging.logError("illegal state: current child list of "
                    + element.getId() + ", new child " + currentChildId
                    + ", old release parent " + childsLastReleaseParentId + " not found in revision " + revisionId
                    + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
              }
            }
          } else {
            // The child was unreachable under this same element, and the element now becomes
            // visible.
            final boolean childBecomesVisible = parentIsVisibleInRelaseStore && childsLastReleaseParentId < 0;
            if (childBecomesVisible) {
              final StoreElementDTO childDTO = getElement(revisionId, currentChildId, false);
              reinsertChildren(childsLastReleaseParentId, revisionId, currentChildId, childDTO);
            } else {
              // child id exists in release child list and childlist was changed
              elementStructured(revisionId, true, element);
            }
          }
        } catch (ElementNotFoundException e) {
          Logging.logError("illegal state: current child list of element " + element.getId()
              + " contains unknown child " + currentChildId + " in revision " + revisionId
              + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
        }
      }
      // release children that are no longer in the current children list
      for (Long removedChildId : lastReleaseChildren) {
        // Handled one by one, so an unknown id is only logged and does not stop the others.
        disappearedChildren(revisionId, element, removedChildId);
        saveReleaseChildren = true;
      }

      if (saveReleaseChildren) {
        saveChildren(true, revisionId, getContentMetaData(revisionId, element), element.getId(), currentIdChildren);
      }
    }
  }

  /**
   * Called for a child that is no longer in the element's child list. The release operation
   * records it as released.
   */
  private void disappearedChildren(long revisionId, StoreElementDTO parent, long removedChildId) throws IOException {
    try {
      StoreElementDTO currentChildDTO;
      currentChildDTO = getElement(revisionId, removedChildId, false);
      boolean recursive = false;

      AbstractReleaseOperationImpl releaseOperation = getReleaseOperation(revisionId);
      if (releaseOperation != null) {
        releaseOperation.addReleasedElement(new BasicElementInfoImpl(_type, currentChildDTO.getNode().getTag(),
            removedChildId, StoreUtil.fs_access_301(currentChildDTO), revisionId));
      }

      ReferenceInfos incomingReferences = getIncomingReferences(currentChildDTO, true);

      // The child was deleted in the current store, so it is marked never-released (-1) and both
      // of its uids are freed.
      if (currentChildDTO.getParent() == -1) {
        saveParent(true, revisionId, removedChildId, -1L);
        recursive = true;
        elementDeleted(revisionId, parent, currentChildDTO, true, incomingReferences);

        if (isUniqueIdentifierSupported(currentChildDTO)) {
          StoreElementDTO releaseDTO = getElement(revisionId, removedChildId, true);
          if (releaseDTO != null) {
            UniqueAttribute uniqueAttribute = getUniqueAttribute(releaseDTO);
            if (uniqueAttribute != null) {
              IDProvider.UidType uidType = uniqueAttribute.getUidType();
              String currentUid = uniqueAttribute.getUid(currentChildDTO);
              if (currentUid != null) {
                writeUiFile(removedChildId, "\n-", uniqueAttribute.getStorageType(), currentUid, revisionId);
                _type2referenceNameValidator.get(uidType).removeUid(currentUid, removedChildId);
              }
              String releaseUid = uniqueAttribute.getUid(releaseDTO);
              // The release uid is freed too when it differs from the current uid, so neither
              // stays taken.
              if (!releaseUid.equals(currentUid)) {
                writeUiFile(removedChildId, "\n-", uniqueAttribute.getStorageType(), releaseUid, revisionId);
                _type2referenceNameValidator.get(uidType).removeUid(releaseUid, removedChildId);
              }
            }
          }
        }
      } else {
        long releaseParent = getReleaseParent(_repositoryManager, null, revisionId, removedChildId, currentChildDTO, null).getKey();
        // A moved child that was visible is made unreachable by negating its release parent. If it
        // was already unreachable or never released, nothing changes and its subtree is not
        // visited.
        if (releaseParent > 0) {
          saveParent(true, revisionId, removedChildId, -releaseParent);
          recursive = true;
          elementDeleted(revisionId, parent, currentChildDTO, true, incomingReferences);
        }
      }

      if (recursive) {
        // Walks the release children, not the current ones, because those are the entries that
        // refer to this subtree.
        for (long childId : getReleaseChildren(_repositoryManager, null, revisionId, removedChildId, currentChildDTO, null).getKey()) {
          disappearedChildren(revisionId, currentChildDTO, childId);
        }
      }
    } catch (ElementNotFoundException e) {
      Logging.logError("illegal state: release child list of " + parent.getId()
          + " contains unknown child " + removedChildId + " in revision " + revisionId
          + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
    }
  }

  private void handleUidChangeInRelease(long revisionId, StoreElementDTO element) throws IOException {
    if (isUniqueIdentifierSupported(element)) {
      // -1 means the element has no release version, so there is no release uid to free.
      if (element.getReleaseRevisionId() != -1) {
        try {
          StoreElementDTO releaseElement = loadXmReleaseElement(_repositoryManager, null, element);
          if (releaseElement != null) {
            UniqueAttribute ua = getUniqueAttribute(releaseElement);
            if (ua != null) {
              String releaseUid = ua.getUid(releaseElement);
              String currentUid = ua.getUid(element);
              if (!Objects.equal(releaseUid, currentUid)) {
                final Long releaseId = getIdForUid(releaseUid, ua.getStorageType());
                final long currentId = element.getId();
                // The release uid is freed only while it still maps to this element. A uid already
                // taken by another element is kept.
                if (Objects.equal(releaseId, currentId)) {
                  // Appends the removal marker to the uid's file, e.g. element 17 writes "17\n-".
                  writeUiFile(element.getId(), "\n-", ua.getStorageType(), releaseUid, revisionId);
                  _type2referenceNameValidator.get(ua.getUidType()).removeUid(releaseUid, element.getId());
                }
              }
            }
          }
        } catch (ElementNotFoundException e) {
          // element has a release version but it was not found
          Logging.logWarning("release element not found to free uid during release of element=" + element.getId() + ", revision=" + revisionId + ", store=" + getType() + ", project=" + getProjectId(), LOGGER);
        }
      }
    }
  }

  private String readUiFile(Type uiType, String uid, long revisionId) throws IOException {
    // The file type is derived from the uid, so every uid has its own file and its own lock.
    final Type repType = Type.createType(uiType, uid);
    final Lock uiFileLock = _uiFilesSynchonrizer.readLock(repType);
    try {
      return _repositoryManager.getNearestContentString(_projectId, revisionId, repType, 1L);
    } finally {
      uiFileLock.unlock();
    }
  }

  private void writeUiFile(long elementId, String state, Type uiType, String uid, long revisionId) throws IOException {
    final Type repType = Type.createType(uiType, uid);
    // A write lock per uid keeps concurrent readers and writers of the same uid file apart.
    final Lock uiFileLock = _uiFilesSynchonrizer.writeLock(repType);
    try {
      File file = _repositoryManager.getCreateFile(_projectId, revisionId, repType, 1L);
      _repositoryManager.setContent(_projectId, file, elementId + state);
    } finally {
      uiFileLock.unlock();
    }
  }

  private void reinsertChildren(long lastParent, long revisionId,
                                Long elementId, StoreElementDTO currentNodeDTO)
      throws IOException, ElementNotFoundException {
    // Only negated parents (below -1) are reset. -1 and positive values stop the recursion.
    if (isInvisibleInRelease(lastParent)) {
      // reset its parent to reachable
      final Lockable lock = lock(elementId);
      try {
        saveParent(true, revisionId, elementId, -lastParent);
        elementInserted(revisionId, null, currentNodeDTO, true);
      } finally {
        lock.release();
      }

      // reinsert its childs
      List<Long> children = getReleaseChildren(_repositoryManager, null, revisionId, elementId, currentNodeDTO, null).getKey();
      for (Long childId : children) {
        try {
          StoreElementDTO childNodeDTO = getElement(revisionId, childId, false);
          Long lastChildParent = getReleaseParent(_repositoryManager, null, revisionId, childId, childNodeDTO, null).getKey();
          // Each child is checked against its own release parent, so children that are already
          // visible or were never released are left alone.
          reinsertChildren(lastChildParent, revisionId, childId, childNodeDTO);
        } catch (ElementNotFoundException e) {
          Logging.logError("illegal state: release child list of " + elementId
              + " contains unknown " + childId + " in revision " + revisionId
              + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
        }
      }
    }
  }


  private boolean isInvisibleInRelease(final long releaseParentId) {
    // -1 is excluded because it means never released, not unreachable.
    return releaseParentId < -1;
  }


  private boolean isReachableInRelease(long revisionId, long elementId) {
    try {
      // Tracks visited ids so a cycle in the release parents throws instead of looping forever.
      Set<Long> visitedIds = new HashSet<Long>(8);
      visitedIds.add(elementId);
      long rootElementId = getRootElementId();
      while (elementId != rootElementId) {
        Long releaseParent = getReleaseParent(_repositoryManager, null, revisionId, elementId, null, null).getKey();
        // A parent of -1 or a negated parent ends the walk: the element is not reachable.
        if (releaseParent > 0) {
          if (visitedIds.contains(releaseParent)) {
            throw new StackOverflowError(
                "cycle detected in release_parent_file, project ID=" + getProjectId() + ", "
                    + _storeType + ": " + visitedIds);
          } else {
            visitedIds.add(releaseParent);
          }
          elementId = releaseParent;
        } else {
          return false;
        }
      }
    } catch (ElementNotFoundException e) {
      Logging.logInfo("StoreImpl.isReachableInRelease(), project ID=" + getProjectId() + ", " + _storeType + ", nodeId=" + e.getElementId() + " - " + e.toString(), LOGGER);
      // A missing element on the path counts as not reachable.
      return false;
    } catch (IOException e) {
      throw new IoError(e);
    }
    return true;
  }

}
