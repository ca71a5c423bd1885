package de.galbevo.firstspirit.server.storemanagement;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Lockable;
import de.galbevo.common.util.ReadWriteSynchronizer;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.event.ReferenceInfos;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.firstspirit.server.event.StoreEventImpl;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.storage.StoreElementContentMetaData;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.DeletedElementsInfoImpl;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.UniqueAttribute;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

public final class StoreImpl implements Store, Validator.ValidatorHost {
	private static final Class<?> LOGGER = StoreImpl.class;

	private static final List<String> REVISION_ATTRIBUTES = Arrays.asList("pictureRevision", "fileRevision");
	private static final List<String> ATTRIBUTES_TO_REMOVE_ON_RESTORE = Arrays.asList("color", "tasks", "writeLock");
	private static final List<String> ATTRIBUTES_TO_REMOVE_ON_RESTORE_IF_NOT_IN_RELEASE_STORE = Arrays.asList("releaseRevision", "releasedby");

	private final ManagerHost _host;
	private final long _projectId;
	private final Type _xmlType;
	private final Type _parentType;
	private final Type _releaseParentType;
	private final Type _childsType;
	private final Type _releaseChildsType;
	private final String _storeType;
	private final ServerRepositoryManager _repositoryManager;
	private final AccessStoreHolder _accessStores;

	private final Cache<Long, StoreElementDTO> _currentElementCache;
	private final Set<Validator> _validators;
	private final Map<IDProvider.UidType, ReferenceNameValidator> _type2referenceNameValidator;
	private Long _rootId;

	private final ReadWriteSynchronizer _releaseFilesSynchronizer;

	public void restore(Revision revision, long parentId, ElementInfo elementInfo) throws ElementNotFoundException {
		final LockManager lockManager = _host.getManager(LockManager.class);

		useRefreshQueue();
		try {
			final StoreElementDTO currentElement = getElement(_repositoryManager.getLatestRevision(_projectId).getId(), elementInfo.getNodeId(), false);

			// A parent id of -1 marks an element that is detached in the latest revision. Any
			// other value means the element is already back in the tree, so the call returns
			// without changing anything.
			if(currentElement.getParent() != -1L) {
				// already inserted
				return;
			}

			final Revision backupRevision = _repositoryManager.getRevision(_projectId, elementInfo.getRevisionId());

			final StoreElementDTO parent = getElement(parentId, false);
			// This only changes the in-memory child list. The parent's child file is written
			// further down, after the restored element and its parent file exist.
			parent.getIdChildren().add(elementInfo.getNodeId());

			final StoreElementDTO deletedElement = getElement(backupRevision.getId(), elementInfo.getNodeId(), false);
			// The restored element is built from the backup revision's copy. It keeps its old id
			// and old child list, but its parent is now parentId. restoreChildren prunes that
			// child list in place.
			final StoreElementDTO recreatedElement = new StoreElementDTO(parent.getId(), deletedElement.getId(), deletedElement.getIdChildren(), deletedElement.getNode());
			// keeps the id of the deleted element

			// remove from store trash
			final File deleteFile = _repositoryManager.getFile(_projectId, backupRevision.getId(), Types.DELETED_NODE, 1L);
			// The trash list is file id 1 of type DELETED_NODE in the backup revision. It is
			// written back or deleted only after the restore steps below have run.
			final String existingContent = _repositoryManager.getContentString(_projectId, deleteFile.getRevisionId(), deleteFile.getType(), deleteFile.getId());
			final DeletedElementsInfoImpl deletedElementsInfo = DeletedElementsInfoImpl.valueOf(existingContent);
			deletedElementsInfo.getDeletedElements().remove(elementInfo);

			try {
				beforeRestore(parent, recreatedElement, revision.getId());
			} catch(final DuplicateReferenceNameException e) {
				recreatedElement.getNode().setAttribute(e.getAttribute(), e.getSuggestion());
			}

			final List<Long> restoredChildren = new ArrayList<Long>();
			// restoredChildren collects the ids restored at every depth, not only direct children.
			restoreChildren(revision, recreatedElement, restoredChildren, lockManager);

			// Restored descendants are also dropped from the trash list, so they cannot be
			// restored a second time.
			for(final Iterator<ElementInfoImpl> iterator = deletedElementsInfo.getDeletedElements().iterator(); iterator.hasNext(); ) {
				final ElementInfo current = iterator.next();
				if(restoredChildren.contains(current.getNodeId())) {
					iterator.remove();
				}
			}

			// Cached DTOs for restored descendants still show them as detached, so they are
			// evicted.
			for(final Long id : restoredChildren) {
				_currentElementCache.remove(id);
			}

			for(final String name : ATTRIBUTES_TO_REMOVE_ON_RESTORE) {
				recreatedElement.getNode().removeAttribute(name);
			}

			// The release attributes are kept only while the element is still reachable in the
			// release tree.
			if(!isReachableInRelease(revision.getId(), elementInfo.getNodeId())) {
				for(final String name : ATTRIBUTES_TO_REMOVE_ON_RESTORE_IF_NOT_IN_RELEASE_STORE) {
					recreatedElement.getNode().removeAttribute(name);
				}
			}

			saveElement(revision.getId(), recreatedElement);
			saveParent(false, revision.getId(), recreatedElement.getId(), parentId);

			// When the list becomes empty the trash file is deleted rather than written with empty
			// content.
			if(deletedElementsInfo.getDeletedElements().isEmpty()) {
				_repositoryManager.deleteFile(_projectId, deleteFile);
			} else {
				_repositoryManager.setContent(_projectId, deleteFile, deletedElementsInfo.toString());
			}

			saveChildren(false, revision.getId(), getContentMetaData(revision.getId(), parent), parent.getId(), parent.getIdChildren());

			afterRestore(parent, recreatedElement, revision.getId());
			_currentElementCache.remove(parent.getId());
			// The parent is evicted from the cache before the insert notification, so anything
			// refreshed from the event reads the new child list.
			elementInserted(revision.getId(), parent, recreatedElement, false);
		} catch (final IOException e) {
			throw new DataAccessException("couldn't restore element " + elementInfo.getNodeId() + ", revision " + revision.getId(), e);
		} finally {
			// Matches useRefreshQueue above on every path, including early return and exceptions.
			unuseRefreshQueue();
		}
	}

	/**
	 * Restores the subtree depth-first. It removes from parent's child list every child it cannot
	 * restore, then writes that pruned list as the parent's child file. Each child is locked only
	 * while it is being handled.
	 */
	private void restoreChildren(final Revision restoreRevision, final StoreElementDTO parent, final List<Long> restoredChildren, final LockManager lockManager) throws IOException {
		for(final Iterator<Long> it = parent.getIdChildren().iterator(); it.hasNext(); ) {
			final long childId = it.next();
			final Lockable lock = lock(childId);
			try {
				// A child locked by anyone is left in its current state and removed from the
				// restored child list.
				if(lockManager.isLockedByAnyone(_projectId, childId)) {
					// check lock status
					it.remove();
					continue;
				}

				StoreElementDTO currentChild;
				try {
					// State is read from the latest revision, not the backup, so children changed
					// after the deletion are restored in their current form.
					currentChild = getElement(_repositoryManager.getLatestRevision(_projectId).getId(), childId, false);
				} catch (final ElementNotFoundException e) {
					currentChild = null;
				}
				if(currentChild == null) {
					// unknown child -> ignore
					it.remove();
					Logging.logWarning("restoring " + parent.getId() + ", ignore unknown child " + childId, LOGGER);
					continue;
				}

				// A child with a parent in the latest revision has been moved elsewhere. It stays
				// where it is and is dropped here.
				if(currentChild.getParent() != -1L) {
					// child was reparented (move)
					it.remove();
					continue;
				}

				try {
					beforeRestore(parent, currentChild, restoreRevision.getId());
				} catch(final DuplicateReferenceNameException e) {
					currentChild.getNode().setAttribute(e.getAttribute(), e.getSuggestion());
				}

				saveElement(restoreRevision.getId(), currentChild);
				saveParent(false, restoreRevision.getId(), currentChild.getId(), parent.getId());

				afterRestore(parent, currentChild, restoreRevision.getId());
				elementInserted(restoreRevision.getId(), parent, currentChild, false);
				restoredChildren.add(childId);

				// Recurses before this lock is released, so a child's lock is held while its whole
				// subtree is restored.
				restoreChildren(restoreRevision, currentChild, restoredChildren, lockManager);
			} finally {
				lock.release();
			}
		}
		// Runs even when every child was pruned, which writes an empty child list.
		saveChildren(false, restoreRevision.getId(), getContentMetaData(restoreRevision.getId(), parent), parent.getId(), parent.getIdChildren());
	}

	@Override
	public StoreElementDTO clone(Revision revision, long elementId, long parentId, Revision oldRevision) throws ElementNotFoundException {
		try {
			final StoreElementDTO parent = getElement(parentId, false);
			assert parent != null : "parent not found: " + parentId;
			final StoreElementDTO oldElement = loadStoreElement(_repositoryManager, null, oldRevision.getId(), elementId);

			final StoreNode oldNode = oldElement.getNode();
			final long newId = StoreUtil.getNextId(_host);
			// The deep copy also carries nested StoreNode children, and adjustRevision below
			// rewrites all of them.
			final StoreNode newNode = oldNode.deepCopy();
			newNode.setParent(parent.getNode());
			newNode.setAttribute("id", String.valueOf(newId));
			final Lockable lock = lock(parentId);
			StoreElementDTO newElement;
			try {
				// An id of -1 means no revision exists yet. It is created under the parent lock,
				// and the reassigned revision is then used for content and for every recursive
				// child clone, so the whole copy lands in one revision.
				if (revision.getId() == -1L) {
					final String editorInfo = AccessImplUtil.getEditorInfo(revision.getEditor(), revision.getEditorId());
					revision = _repositoryManager.createRevision(_projectId, editorInfo, revision.getComment());
				}

				adjustRevision(newNode, String.valueOf(revision.getId()));
				// Starts with no children. Each recursive clone below inserts itself under newId.
				newElement = new StoreElementDTO(parentId, newId, Collections.<Long>emptyList(), newNode);
				insertElement(revision, parentId, newElement, -1, true);
			} finally {
				lock.release();
			}

			cloneContent(newId, revision, elementId, oldRevision, EnumSet.<IDProvider.RevertType>noneOf(IDProvider.RevertType.class));

			// Iterates a copy of the old element's child list.
			final List<Long> children = new ArrayList<Long>(oldElement.getIdChildren());
			for(final Long childId : children) {
				final StoreElementDTO clonedChild = clone(revision, childId, newId, oldRevision);
				clonedChild.getId();
			}

			return newElement;
		} catch(final IOException e) {
			throw new DataAccessException("couldn't clone element " + elementId + ", revision " + revision.getId(), e);
		}
	}

	/**
	 * pictureRevision and fileRevision are set to the new revision only where present.
	 * releaseRevision is removed, so the copy counts as never released. This applies to the node
	 * and all nested nodes.
	 */
	private void adjustRevision(final StoreNode newNode, final String revisionId) {
		for(final String name : REVISION_ATTRIBUTES) {
			if(newNode.hasAttribute(name)) {
				newNode.setAttribute(name, revisionId);
			}
		}

		newNode.removeAttribute("releaseRevision");

		for(final StoreNode child : newNode.getChilds()) {
			adjustRevision(child, revisionId);
		}
	}

  /**
   * Copies the element's content files from oldRevision to newId in revision. Structure, parent,
   * child and reference files are skipped because inserting the element writes those.
   */
  private void cloneContent(final long newId, final Revision revision, final long elementId, final Revision oldRevision, final EnumSet<IDProvider.RevertType> ignoreRevertTypes) throws IOException {
    // The fixed set below has 9 entries, plus one for each ignored revert type.
    final Set<Type> ignoreTypes = new HashSet<Type>(ignoreRevertTypes.size() + 9);
    ignoreTypes.add(_xmlType);
    ignoreTypes.add(_parentType);
    ignoreTypes.add(_releaseParentType);
    ignoreTypes.add(_childsType);
    ignoreTypes.add(_releaseChildsType);
    ignoreTypes.add(Types.REFS_INCOMING_BY_ID);
    ignoreTypes.add(Types.REFS_OUTGOING_BY_ID);
    ignoreTypes.add(Types.REFS_INCOMING_BY_NAME);
    ignoreTypes.add(Types.REFS_OUTGOING_BY_NAME);

    final de.galbevo.firstspirit.access.store.Store.Type storetype = de.galbevo.firstspirit.access.store.Store.Type.forName(getStoreType());
    for(final IDProvider.RevertType revertType : ignoreRevertTypes) {
      ignoreTypes.add(revertType.getStorageType(storetype));
    }

    final List<File> files = new ArrayList<File>();
    final List<File> currentFiles = new ArrayList<File>();
    // "Current" means the revision just before the target. For example, target 120 reads 119.
    final long previousRevisionId = revision.getId() - 1L;

    for(final Type type : Types.getAllTypes()) {
      if (!ignoreTypes.contains(type)) {
        files.addAll(_repositoryManager.listNearestFiles(getProjectId(), oldRevision.getId(), elementId, type));
        currentFiles.addAll(_repositoryManager.listNearestFiles(getProjectId(), previousRevisionId, elementId, type));
      }
    }
    final List<File> nonExistingFiles = new ArrayList<File>();
    // A type that the source has now but did not have in oldRevision gets an empty file on the
    // clone. Types are compared by their numeric code.
    for(final File currentFile : currentFiles) {
      final int type = currentFile.getType().getType();
      boolean containsType = false;
      for(final File file : files) {
        if(file.getType().getType() == type) {
          containsType = true;
        }
      }
      if(!containsType) {
        nonExistingFiles.add(currentFile);
      }
    }
    for(final File file : files) {
      final byte[] content = _repositoryManager.getContent(getProjectId(), file.getRevisionId(), file.getType(), file.getId());
      // Files whose content reads as null are not copied.
      if(content != null) {
        final File newFile = _repositoryManager.getCreateFile(getProjectId(), revision.getId(), file.getType(), newId);
        _repositoryManager.setContent(getProjectId(), newFile, content);
      }
    }
    for(final File file : nonExistingFiles) {
      final File newFile = _repositoryManager.getCreateFile(getProjectId(), revision.getId(), file.getType(), newId);
      _repositoryManager.setContent(getProjectId(), newFile, new byte[0]);
    }
  }

  private void saveParent(final long revisionId, final StoreElementDTO storeElementDTO) throws IOException {
    saveParent(false, revisionId, storeElementDTO.getId(), storeElementDTO.getParent());
  }

  /**
   * Only release files are written under the per-element write lock of _releaseFilesSynchronizer.
   * Work files are written without it.
   */
  void saveParent(final boolean release, final long revisionId, final Long elementId, final Long parentId) throws IOException {
    if(release) {
      final Lock writeLock = _releaseFilesSynchronizer.writeLock(elementId);
      try {
        final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _releaseParentType, elementId);
        _repositoryManager.setContent(_projectId, file, parentId.toString());
      } finally {
        writeLock.unlock();
      }
    } else {
      final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _parentType, elementId);
      _repositoryManager.setContent(_projectId, file, parentId.toString());
    }
  }

  void saveChildren(final boolean release, final long revisionId, final ContentMetaData<?> contentMetaData, final Long elementId, final List<Long> idChildren) throws IOException {
    if(release) {
      final Lock writeLock = _releaseFilesSynchronizer.writeLock(elementId);
      try {
        final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _releaseChildsType, elementId);
        _repositoryManager.setContent(_projectId, contentMetaData, file, childrenToString(idChildren));
      } finally {
        writeLock.unlock();
      }
    } else {
      final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _childsType, elementId);
      _repositoryManager.setContent(_projectId, contentMetaData, file, childrenToString(idChildren));
    }
  }

  /**
   * Ids are joined with commas and no spaces. For example, [3, 7, 12] becomes "3,7,12", and an
   * empty list becomes "". Capacity assumes about 10 characters per id.
   */
  private static String childrenToString(final List<Long> children) {
    final int size = children.size();

    if (size == 0) {
      return "";
    }

    final String first = children.get(0).toString();

    if (size == 1) {
      return first;
    }

    final StringBuilder buffer = new StringBuilder(size * 10);
    buffer.append(first);

    final Iterator<Long> it = children.iterator();
    // skip the first id, it is already appended
    it.next();
    while (it.hasNext()) {
      buffer.append(',');
      buffer.append(it.next());
    }
    return buffer.toString();
  }

  private void saveStoreElementXml(final long revisionId, final StoreElementDTO storeElementDTO) throws IOException {
    final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _xmlType, storeElementDTO.getId());
    final ContentMetaData<?> contentMeta = new StoreElementContentMetaData(
        new BasicElementInfoImpl(de.galbevo.firstspirit.access.store.Store.Type.forName(_storeType), storeElementDTO.getNode().getTag(), storeElementDTO.getId(), StoreUtil.fs_access_301(storeElementDTO), revisionId));
    _repositoryManager.setContent(_projectId, contentMeta, file, storeElementDTO.getNode().toXml());
  }

  private EventManager getEventManager() {
    return _host.getManager(EventManager.class);
  }

  private void beforeInsert(final StoreElementDTO parent, final StoreElementDTO newChild, final long revision) {
    for (final Validator validator : _validators) {
      validator.beforeInsert(parent, newChild, revision);
    }
  }

  private void beforeRestore(final StoreElementDTO parent, final StoreElementDTO newElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.beforeRestore(parent, newElement, revision);
    }
  }

  private void afterRestore(final StoreElementDTO parent, final StoreElementDTO newElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.afterRestore(parent, newElement, revision);
    }
  }

  private void afterRevert(final StoreElementDTO newElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.afterRevert(newElement, revision);
    }
  }

  private void insertFailed(final StoreElementDTO newChild, final long revision) {
    for (final Validator validator : _validators) {
      validator.insertFailed(newChild, revision);
    }
  }

  private void afterInsert(final StoreElementDTO parent, final StoreElementDTO newChild, final long revision) {
    for (final Validator validator : _validators) {
      validator.afterInsert(parent, newChild, revision);
    }
  }

  private void updateFailed(final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.updateFailed(oldElement, changedElement, revision);
    }
  }

  private void beforeUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.beforeUpdate(oldElement, changedElement, revision);
    }
  }

  private void afterUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement) {
    for (final Validator validator : _validators) {
      validator.afterUpdate(oldElement, changedElement);
    }
  }

  private void beforeMove(final StoreElementDTO oldParent, final StoreElementDTO newParent, final StoreElementDTO moveElement) {
    for (final Validator validator : _validators) {
      validator.beforeMove(oldParent, newParent, moveElement);
    }
  }

  private void afterMove(final StoreElementDTO oldParent, final StoreElementDTO newParent, final StoreElementDTO moveElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.afterMove(oldParent, newParent, moveElement, revision);
    }
  }

  /**
   * Each hook calls the validators in set order. An exception thrown by one validator skips the
   * validators after it.
   */
  private void beforeDelete(final StoreElementDTO elementToDelete, final boolean deleteRoot) {
    for (final Validator val : _validators) {
      val.beforeDelete(elementToDelete, deleteRoot);
    }
  }

  private void afterDelete(final StoreElementDTO parent, final StoreElementDTO deletedElement, final long deleteRevisionId, final boolean deleteRoot, final boolean couldBeReachableInRelease) {
    for (final Validator val : _validators) {
      val.afterDelete(parent, deletedElement, deleteRevisionId, deleteRoot, couldBeReachableInRelease);
    }
  }

	/**
	 * Registers the validator for hook calls and also by its UID type. A later validator with the
	 * same UID type replaces the earlier one in the map.
	 */
	void addValidator(final ReferenceNameValidator validator) {
		addValidator((Validator) validator);
		_type2referenceNameValidator.put(validator.getUidType(), validator);
	}

	@Override
	public void addValidator(final Validator validator) {
		// init runs before the validator is added, so it is never called from a hook before init.
		validator.init(this);
		_validators.add(validator);
	}

    @Override
    public DefaultStoreRoot getAccessStore(final boolean release) {
        return getAccessStore(release, true);
    }

	private DefaultStoreRoot getAccessStore(final boolean release, final boolean createOnDemand) {
		return _accessStores.get(release, createOnDemand);
	}

	private void enqueueEvent(final StoreElementDTO element, final long parentId, final long oldParentId,
			final StoreEvent.Operation eventType, final boolean release) {
		enqueueEvent(element.getRevisionId(), element, parentId, oldParentId, eventType, release, null);
	}

	private void enqueueEvent(final long revisionId, final StoreElementDTO element, final long parentId, final long oldParentId,
	                          final StoreEvent.Operation eventType, final boolean release, final ReferenceInfos incomingReferences) {
		final UniqueAttribute ua = getUniqueAttribute(element);
		// uid is null for elements without a unique attribute.
		final String uid = ua != null ? ua.getUid(element) : null;
		final StoreEventImpl event = new StoreEventImpl(_projectId, release, getType(), element.getNode().getTag(), revisionId,
		                                                parentId, oldParentId, element.getId(), uid, eventType, incomingReferences);
		getEventQueue().offer(event);
	}

	private void elementChanged(final StoreElementDTO dto) {
		enqueueRefresh(dto, false);
		enqueueEvent(dto, dto.getParent(), -1, StoreEvent.Operation.ELEMENT_CHANGED, false);
	}

	/**
	 * Does nothing until _rootId is set. Otherwise it refreshes both trees and reports RELEASED on
	 * the work tree and CHANGED on the release tree.
	 */
	private void elementReleased(final StoreElementDTO element) {
		if(_rootId != null) {
			enqueueRefresh(element, false);
			enqueueRefresh(element, true);
			enqueueEvent(element, element.getParent(), -1, StoreEvent.Operation.ELEMENT_RELEASED, false);
			enqueueEvent(element, element.getParent(), -1, StoreEvent.Operation.ELEMENT_CHANGED, true);
		}
	}

	private void elementDeleted(final long revId, final StoreElementDTO parent, final StoreElementDTO element, final boolean release, final ReferenceInfos incomingReferences) {
		final DefaultStoreRoot root = getAccessStore(release);
		// The subtree is evicted from the access-store cache before the parent is refreshed, so
		// the refresh cannot return the deleted children.
		root.removeSubTreeFromCache(element.getId());
		enqueueRefresh(parent, release);
		enqueueEvent(revId, element, parent.getId(), -1, StoreEvent.Operation.ELEMENT_DELETED, release, incomingReferences);
	}

	private void elementMoved(StoreElementDTO oldParent, StoreElementDTO newParent, final StoreElementDTO element) {
		enqueueRefresh(oldParent, false);
		enqueueRefresh(newParent, false);
		enqueueRefresh(element, false);
		enqueueEvent(element, newParent.getId(), oldParent.getId(), StoreEvent.Operation.ELEMENT_MOVED, false);
	}

	private void elementMovedRelease(long revId, long oldParentId, long newParentId, StoreElementDTO element) {
		enqueueEvent(revId, element, newParentId, oldParentId, StoreEvent.Operation.ELEMENT_MOVED, true, null);
	}
}
