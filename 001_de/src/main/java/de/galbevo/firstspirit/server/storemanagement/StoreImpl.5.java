package de.galbevo.firstspirit.server.storemanagement;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.event.ReferenceInfos;
import de.galbevo.firstspirit.server.storemanagement.exception.ChildElementMovedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.CreateOperationImpl;
import de.galbevo.firstspirit.storage.MoveOperationImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionOperationImpl;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.storage.StoreElementContentMetaData;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Store for one project and store type. Every mutating method wraps its work in
 * useRefreshQueue/unuseRefreshQueue, and releases the queue in finally even when an exception is
 * thrown.
 */
public final class StoreImpl implements Store, Validator.ValidatorHost {
	private final static Class<?> LOGGER = StoreImpl.class;
	/**
	 * Attributes taken from the current state when reverting. "color" and "tasks" are also in
	 * ATTRIBUTES_TO_REMOVE_ON_REVERT, so they come only from the current node and never from the
	 * old revision.
	 */
	private final static List<String> ATTRIBUTES_TO_KEEP_ON_REVERT = Arrays.asList(
		"id", "releaseRevision", "releasedby", "uid", "color", "tasks");

	/**
	 * Attributes never copied from the old revision on revert. "writeLock" is in neither list's
	 * keep side, so a reverted element always ends up without it.
	 */
	private final static List<String> ATTRIBUTES_TO_REMOVE_ON_REVERT = Arrays.asList(
		"color", "tasks", "writeLock");

	private final long _projectId;
	private final de.galbevo.firstspirit.access.store.Store.Type _type;
	private final ServerRepositoryManager _repositoryManager;
	private final Cache<Long, StoreElementDTO> _currentElementCache;
	private Long _rootId;

	@Override
	public void deleteElement(final long rev, final long id, final boolean resetParentOnly) throws ElementNotFoundException {
		useRefreshQueue();
		try {
			final StoreElementDTO elementToDelete = getElement(id, false);
			assert elementToDelete != null : "element not found: " + id;

			// Incoming references are read before the parent link is reset, so elementDeleted
			// still receives them.
			final ReferenceInfos incomingRefs = getIncomingReferences(elementToDelete, false);
			elementToDelete.setRevisionId(rev);
			final StoreElementDTO parent = getElement(elementToDelete.getParent(), false);
			assert parent != null : "parent not found: " + elementToDelete.getParent();

			// With resetParentOnly, the element stays in the parent's child list and only its own
			// parent reference is cleared to -1.
			beforeDelete(elementToDelete, !resetParentOnly);

			// Update parent reference
			saveParent(false, rev, elementToDelete.getId(), -1L);

			// Remove child reference
			parent.setRevisionId(rev);
			if (!resetParentOnly) {
				parent.getIdChildren().remove(id);
				saveChildren(false, rev, getContentMetaData(rev, parent), parent.getId(), parent.getIdChildren());
			}

			// Computed after the parent and child lists are written, because the answer is based
			// on the delete revision.
			final boolean couldBeReachableInRelease = couldBeMadeReachableInRelese(elementToDelete, rev, id);

			// Freigabe der ElementUid
			deleteUniqueIdentifier(rev, elementToDelete, couldBeReachableInRelease);

			afterDelete(parent, elementToDelete, rev, !resetParentOnly, couldBeReachableInRelease);

			if (!resetParentOnly) {
				updateCurrentElementCache(parent);
			}

			// The deleted element is dropped from the cache rather than updated; the parent is
			// refreshed above only when its child list changed.
			_currentElementCache.remove(elementToDelete.getId());

			elementDeleted(rev, parent, elementToDelete, false, incomingRefs);
		} catch (IOException e) {
			throw new DataAccessException("couldn't delete element " + id + ", revision " + rev, e);
		} finally {
			unuseRefreshQueue();
		}
	}

	/**
	 * True if the deleted element is reachable in release, or could become so again. A
	 * non-negative release parent counts as reachable. A negative key is negated and used as the
	 * parent id. The element then counts only if that parent's release children contain it and the
	 * parent has a release revision. If that parent is itself deleted (parent -1), the same check
	 * recurses up the chain. A missing element anywhere yields false.
	 */
	private boolean couldBeMadeReachableInRelese(final StoreElementDTO deletedElement, final long deleteRevisionId, final long elementId) throws IOException {
		if (isReachableInRelease(deleteRevisionId, elementId)) {
			return true;
		}
		// could be release parent set?
		try {
			final Pair<Long, Long> releaseParent = getReleaseParent(_repositoryManager, null, deleteRevisionId, elementId, deletedElement, null);
			final Long releaseParentId = releaseParent.getKey();
			if (releaseParentId >= 0) {
				return true;
			}
			// could be contained in releaseChildren and currentParent?
			final Pair<List<Long>, Long> releaseChildren = getReleaseChildren(_repositoryManager, null, deleteRevisionId, -releaseParentId, null, null);
			final boolean existsInParentReleaseChildren = releaseChildren.getKey().contains(elementId);
			if (!existsInParentReleaseChildren) {
				return false;
			}
			final StoreElementDTO currentParentDTo = getElement(deleteRevisionId, -releaseParentId, false);
			if (currentParentDTo.getReleaseRevisionId() == -1L) {
				return false;
			} else {
				final boolean isParentDeleted = currentParentDTo.getParent() == -1L;
				if (isParentDeleted) {
					if (couldBeMadeReachableInRelese(currentParentDTo, deleteRevisionId, currentParentDTo.getId())) {
						return true;
					} else {
						return false;
					}
				}
			}
			return true;
		} catch (ElementNotFoundException e) {
			return false;
		}
	}

	public StoreElementDTO insertElement(final Revision revision,
			final long parentId,
			final StoreElementDTO element,
			final long insertBeforeThisId,
			final boolean unifyRefNames) throws ElementNotFoundException {
		useRefreshQueue();
		try {
			final StoreElementDTO parent = getElement(parentId, false);
			// The parent must not have been written in a later revision than the one being
			// inserted into.
			if (parent.getRevisionId() > revision.getId()) {
				throw new IllegalStateException("revision mismatch: " + parent.getRevisionId() + " > " + revision.getId());
			}

			try {
				// On a duplicate reference name, the suggested name is written to the node first.
				// With unifyRefNames the insert then continues under that name; otherwise
				// insertFailed runs and the exception propagates.
				beforeInsert(parent, element, revision.getId());
			} catch (DuplicateReferenceNameException e) {
				element.getNode().setAttribute(e.getAttribute(), e.getSuggestion());
				if (!unifyRefNames) {
					insertFailed(element, revision.getId());
					throw e;
				}
			}

			// Removing a stale entry first keeps the child list free of duplicates once the
			// element is added below.
			if (parent.getIdChildren().remove(element.getId())) {
				Logging.logWarning("insert with child which already exists in child list - project=" + getProjectId() + ", revision=" + revision + ", parent=" + parentId + ", newChild=" + element.getId(), LOGGER);
			}

			RevisionOperationImpl<?> operation = _repositoryManager.getRevisionOperation(
				getProjectId(), revision.getId());
			BasicElementInfoImpl elementInfo = new BasicElementInfoImpl(
				_type, element.getNode().getTag(), element.getId(), StoreUtil.fs_access_301(element), revision.getId());
			// The first insert in a revision records a CreateOperation with its parent. Later
			// inserts in the same revision only add created elements. Any other operation type
			// already registered is left unchanged.
			if (operation == null) {
				CreateOperationImpl createOperation = new CreateOperationImpl();
				createOperation.setCreatedRootElement(elementInfo);
				createOperation.setParent(new BasicElementInfoImpl(
					_type, parent.getNode().getTag(), parent.getId(), StoreUtil.fs_access_301(parent), revision.getId()));

				operation = createOperation;

				_repositoryManager.setRevisionOperation(getProjectId(), revision.getId(), operation, false);
			} else if (operation instanceof CreateOperationImpl) {
				((CreateOperationImpl) operation).addCreatedElement(elementInfo);
			}


			// Checked before any write, so a cyclic insert leaves the repository untouched.
			checkCyclicParentPath(parent, element);
			// Update parent reference
			insertChildBefore(parent.getIdChildren(), element.getId(), insertBeforeThisId);
			parent.setRevisionId(revision.getId());
			// A newly inserted element always starts without children.
			element.getIdChildren().clear();

			saveParent(false, revision.getId(), element.getId(), parentId);
			saveElement(revision.getId(), element);
			saveChildren(false, revision.getId(), getContentMetaData(revision.getId(), parent), parent.getId(), parent.getIdChildren());

			// Content creation data
			saveNodeCreationInfo(revision, element.getId(), revision.getEditorId());

			afterInsert(parent, element, revision.getId());

			updateCurrentElementCache(parent);

			elementInserted(revision.getId(), parent, element, false);

			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("insertElement project='" + getProjectId() + "' id=" + element.getId() + ", parent=" + parentId
					+ ", type=" + element.getNode().getTag() + ", revision=" + revision.getId(), LOGGER);
			}
			return element;
		} catch (IOException e) {
			throw new DataAccessException("couldn't insert element " + element.getId() + ", revision " + revision.getId(), e);
		} finally {
			unuseRefreshQueue();
		}
	}

	private void saveNodeCreationInfo(Revision revision, long nodeId, long editorId) throws IOException {
		// Stored as "<creationTime>\n<editorId>", e.g. "12345\n7".
		File file = _repositoryManager.createFile(
			_projectId, revision.getId(), Types.NODE_CREATION_INFO, nodeId);
		_repositoryManager.setContent(
			_projectId, file, Long.toString(revision.getCreationTime()) + '\n' + editorId);
	}

	/**
	 * Entries are null for ids without creation info.
	 */
	NodeCreationInfo[] getNodeCreationInfo(long... ids) throws IOException {
		NodeCreationInfo[] result = new NodeCreationInfo[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = getNodeCreationInfo(ids[i]);
		}
		return result;
	}

	NodeCreationInfo getNodeCreationInfo(long id) throws IOException {
		// Long.MAX_VALUE reads the latest stored creation info regardless of revision.
		String content = _repositoryManager.getNearestContentString(
			_projectId, Long.MAX_VALUE, Types.NODE_CREATION_INFO, id);
		if (content == null) {
			return null;
		}
		int index = content.indexOf('\n');
		long time = Long.parseLong(content.substring(0, index));
		long userId = Long.parseLong(content.substring(index + 1));
		return new NodeCreationInfo(time, userId, null);
	}

	private StoreElementContentMetaData getContentMetaData(final long rev, final StoreElementDTO parent) {
		return new StoreElementContentMetaData(new BasicElementInfoImpl(
			_type, parent.getNode().getTag(), parent.getId(), StoreUtil.fs_access_301(parent), rev));
	}

	/**
	 * Inserts newChildId before insertBeforeThisId. With -1, or a sibling not in the list, it is
	 * appended. E.g. [3, 5] before 5 gives [3, new, 5].
	 */
	private void insertChildBefore(final List<Long> children, final long newChildId, final long insertBeforeThisId) {
		if (insertBeforeThisId != -1) {
			int index = children.indexOf(insertBeforeThisId);
			if (index != -1) {
				children.add(index, newChildId);
				return;
			}
		}
		children.add(newChildId);
	}

	@Override
	public void moveElement(final long rev, final long oldParentId, final long newParentId, final long id, final long nextSiblingId, MoveOperationImpl moveOperation) throws ElementNotFoundException, RevisionMismatchException {
		useRefreshQueue();
		try {
			final StoreElementDTO elementBeforeMove = getElement(id, false);
			moveOperation.setMovedElement(new BasicElementInfoImpl(
				_type, elementBeforeMove.getNode().getTag(), id, StoreUtil.fs_access_301(elementBeforeMove), rev));

			final long currentParentId = elementBeforeMove.getParent();
			// The caller's view of the parent is outdated. The exception carries the element and
			// its actual parent as of the element's revision.
			if (currentParentId != oldParentId) {
				List<StoreElementDTO> dtos = new ArrayList<StoreElementDTO>();
				dtos.add(elementBeforeMove);
				dtos.add(getElement(
					_repositoryManager.getRevision(_projectId, elementBeforeMove.getRevisionId()).getId(),
					currentParentId, false));
				throw new RevisionMismatchException("wrong parent of element " + id + ", actual parent " + currentParentId,
					_repositoryManager.getRevision(_projectId, elementBeforeMove.getRevisionId()), dtos);
			}

			final StoreElementDTO oldParent = getElement(oldParentId, false);
			if (!oldParent.getIdChildren().contains(id)) {
				List<StoreElementDTO> dtos = new ArrayList<StoreElementDTO>();
				dtos.add(elementBeforeMove);
				dtos.add(getElement(
					_repositoryManager.getRevision(_projectId, elementBeforeMove.getRevisionId()).getId(),
					currentParentId, false));

				throw new RevisionMismatchException("element " + id + " missing in old parent children list",
					_repositoryManager.getRevision(_projectId, elementBeforeMove.getRevisionId()), dtos);
			}

			moveOperation.setSourceParentElement(new BasicElementInfoImpl(
				_type, oldParent.getNode().getTag(), oldParentId, StoreUtil.fs_access_301(oldParent), rev));

			final StoreElementDTO newParent = getElement(newParentId, false);
			// A parent of -1 marks a deleted element; only the root may have it legitimately.
			if (newParent.getId() != _rootId
				&& newParent.getParent() == -1L) {
				throw new ElementNotFoundException(getProjectId(), getType(), newParent.getId(), false, "new parent is deleted");
			}

			moveOperation.setTargetParentElement(new BasicElementInfoImpl(
				_type, newParent.getNode().getTag(), newParentId, StoreUtil.fs_access_301(newParent), rev));

			// Same parent: only the child order changes, so no parent reference is written and no
			// move events fire.
			if (oldParentId == newParentId) {
				newParent.getIdChildren().remove(id);
				insertChildBefore(newParent.getIdChildren(), id, nextSiblingId);

				beforeUpdate(oldParent, newParent, rev);
				newParent.setRevisionId(rev);
				saveChildren(false, rev, getContentMetaData(rev, newParent), newParent.getId(), newParent.getIdChildren());

				updateCurrentElementCache(newParent);

				afterUpdate(oldParent, newParent);
				elementChanged(newParent);
			} else {
				// Checked before any write, so a move into the element's own subtree changes
				// nothing.
				checkCyclicParentPath(newParent, elementBeforeMove);

				beforeMove(oldParent, newParent, elementBeforeMove);

				// Update parent reference
				saveParent(false, rev, elementBeforeMove.getId(), newParentId);

				// Cached right after the parent reference is written, so the element is looked up
				// under its new parent before the child lists are saved.
				final StoreElementDTO newDto = new StoreElementDTO(newParentId, id, elementBeforeMove.getIdChildren(), elementBeforeMove.getNode());
				newDto.setRevisionId(rev);
				updateCurrentElementCache(newDto);

				// Remove child reference
				oldParent.setRevisionId(rev);
				oldParent.getIdChildren().remove(id);
				saveChildren(false, rev, getContentMetaData(rev, oldParent), oldParent.getId(), oldParent.getIdChildren());

				// Add child reference
				insertChildBefore(newParent.getIdChildren(), id, nextSiblingId);
				newParent.setRevisionId(rev);
				saveChildren(false, rev, getContentMetaData(rev, newParent), newParent.getId(), newParent.getIdChildren());

				final StoreElementDTO elementAfterMove = new StoreElementDTO(newParentId, elementBeforeMove.getId(), elementBeforeMove.getIdChildren(), elementBeforeMove.getNode());

				updateCurrentElementCache(oldParent);
				updateCurrentElementCache(newParent);
				updateCurrentElementCache(elementAfterMove);

				afterMove(oldParent, newParent, elementAfterMove, rev);
				elementMoved(oldParent, newParent, elementAfterMove);
			}

			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("moveElement project='" + getProjectId() + "' id=" + id + ", oldParent=" + oldParentId + "newParent="
					+ newParentId + ", type=" + elementBeforeMove.getNode().getTag() + ", revision=" + rev, LOGGER);
			}
		} catch (IOException e) {
			throw new DataAccessException("couldn't move element " + id + " from " + oldParentId + " to " + newParentId + ", revision " + rev, e);
		} finally {
			unuseRefreshQueue();
		}
	}

	/**
	 * Walks from newParent up to an element whose parent is -1, and fails if element or any
	 * visited ancestor reappears. E.g. element 7 under 9, where 9 is under 5 and 5 is under 7,
	 * gives "/7/5/9/7".
	 */
	private void checkCyclicParentPath(StoreElementDTO newParent, StoreElementDTO element) throws ElementNotFoundException {
		final LinkedList<Long> path = new LinkedList<Long>();
		path.addFirst(element.getId());
		StoreElementDTO parent = newParent;
		while (parent != null) {
			if (path.contains(parent.getId())) {
				final StringBuilder sb = new StringBuilder();
				sb.append('/').append(parent.getId());
				for (final Long id : path) {
					sb.append('/').append(id);
				}
				throw new IllegalArgumentException("Cyclic parent path detected: " + sb);
			}
			if (parent.getParent() == -1L) {
				break;
			}
			path.addFirst(parent.getId());
			parent = getElement(parent.getParent(), false);
		}
	}

	@Override
	public List<Revision> getHistory(final long id, final long rev, final long minTime, final int maxCount, final Filter<Revision> filter) {
		try {
			// Reverse of Revision's natural order. The set also removes revisions that occur in
			// more than one file.
			final TreeSet<Revision> result = new TreeSet<Revision>(Collections.<Revision>reverseOrder());
			final StoreElementDTO element = getElement(id, false);
			assert element != null : "element not found: " + id;
			final Set<Type> types = Types.getTypes(Types.Use.STORE_ELEMENT, _type, element.getNode().getTag());
			for (final Type type : types) {
				final List<File> files = _repositoryManager.listNearestFiles(_projectId, rev, id, type);
				for (final File file : files) {
					result.addAll(_repositoryManager.getRevisions(_projectId, file, minTime, maxCount, filter));
				}
			}
			// maxCount 0 means no limit. Each file query is limited separately, so the merged set
			// can exceed maxCount and is trimmed from its last entries.
			if (maxCount != 0 && result.size() > maxCount) {
				while (result.size() > maxCount) {
					result.remove(result.last());
				}
			}
			return new ArrayList<Revision>(result);
		} catch (IOException e) {
			throw new DataAccessException("couldn't get history for element " + id + ", revision " + rev, e);
		} catch (ElementNotFoundException e) {
			throw new DataAccessException("Element " + id + " not found, revision " + rev, e);
		}
	}

	@Override
	public void revert(final Revision newRevision, final long id, final Revision oldRevision, final EnumSet<IDProvider.RevertType> ignoreRevertTypes) throws ElementNotFoundException {
		useRefreshQueue();
		try {
			final StoreElementDTO element = getElement(id, false);
			assert element != null : "element not found: " + id;

			// The root has no parent and keeps -1.
			long parentId = -1;
			if (element.getId() != getRootElementId()) {
				final StoreElementDTO parent = getElement(element.getParent(), false);
				assert parent != null : "parent not found: " + element.getParent();
				parentId = parent.getId();
			}

			final boolean saveChildren = !ignoreRevertTypes.contains(IDProvider.RevertType.CHILD_LIST);

			// Released state of the element; it may be null, which mergeAttributes handles.
			final StoreElementDTO releasedElement = getElement(id, true);

			final StoreElementDTO oldElement = loadStoreElement(_repositoryManager, null, oldRevision.getId(), id);
			final List<Long> oldChildren = oldElement.getIdChildren();
			// Reverting the child list is refused if a former child now lives under another,
			// non-deleted parent. Otherwise that child would appear in two child lists.
			if (saveChildren) {
				final List<Long> moved = new ArrayList<Long>();
				for (final Long oldId : oldChildren) {
					final StoreElementDTO child = getElement(oldId, false);
					if (child.getParent() > -1L && child.getParent() != element.getId()) {
						moved.add(child.getId());
					}
				}
				if (!moved.isEmpty()) {
					throw new ChildElementMovedException("Child list of element " + id + " cannot be reverted, because elements was moved to another parent", id, moved);
				}
			}

			final StoreElementDTO newElement = new StoreElementDTO(parentId, id, oldChildren, oldElement.getNode());
			// Content is cloned before attributes are merged and before afterRevert runs.
			cloneContent(id, newRevision, id, oldRevision, ignoreRevertTypes);
			mergeAttributes(element, releasedElement, oldElement, newElement, ignoreRevertTypes);

			afterRevert(newElement, newRevision.getId());

			// Save element and parent reference
			saveElement(newRevision.getId(), newElement, saveChildren);
			saveParent(newRevision.getId(), newElement);

			// Save the reverted child list
			if (saveChildren) {
				saveChildren(false, newRevision.getId(), getContentMetaData(newRevision.getId(), newElement), newElement.getId(), newElement.getIdChildren());
			}

			// Removed rather than updated, so the next read loads the reverted state.
			_currentElementCache.remove(id);

			elementChanged(newElement);
		} catch (IOException e) {
			throw new DataAccessException("couldn't revert element " + id + ", old revision " + oldRevision.getId() + ", new revision " + newRevision.getId(), e);
		} finally {
			unuseRefreshQueue();
		}
	}

	/**
	 * Builds newElement's attributes: kept attributes come from the current state, all others from
	 * the old revision except the removal list. Kept attributes missing in the current state stay
	 * absent and are not taken from the old revision. Release attributes come from the released
	 * element when there is one.
	 */
	private void mergeAttributes(StoreElementDTO element, StoreElementDTO releasedElement, StoreElementDTO oldElement, StoreElementDTO newElement, EnumSet<IDProvider.RevertType> ignoreRevertTypes) {
		List<String> keepAttributes = new ArrayList<String>(ATTRIBUTES_TO_KEEP_ON_REVERT);
		if (ignoreRevertTypes.contains(IDProvider.RevertType.META_DATA)) {
			keepAttributes.add("meta");
		}
		if (ignoreRevertTypes.contains(IDProvider.RevertType.PERMISSIONS)) {
			keepAttributes.add("perm");
			keepAttributes.add("workflowPerm");
		}

		// The copies are taken before newNode is cleared, so reading from them stays unaffected
		// even if newNode is the node instance of element or oldElement.
		StoreNode currentNode = element.getNode().deepCopy();
		StoreNode oldNode = oldElement.getNode().deepCopy();
		StoreNode newNode = newElement.getNode();

		// remove all attributes
		newNode.clearAttributes();

		// keep some attributes from the current state
		for (Map.Entry<String, String> entry : currentNode.getAttributes().entrySet()) {
			String attributeName = entry.getKey();
			if (keepAttributes.contains(attributeName)) {
				newNode.setAttribute(attributeName, entry.getValue());
			}
		}

		// copy all other attributes from the old revision
		for (Map.Entry<String, String> entry : oldNode.getAttributes().entrySet()) {
			String attributeName = entry.getKey();
			if (!newNode.hasAttribute(attributeName) && !ATTRIBUTES_TO_REMOVE_ON_REVERT.contains(attributeName) && !keepAttributes.contains(attributeName)) {
				newNode.setAttribute(attributeName, entry.getValue());
			}
		}

		// take over the release state of the released element
		if (releasedElement != null) {
			long releasedBy;
			try {
				// A missing or non-numeric "releasedby" becomes -1, since Long.parseLong throws
				// NumberFormatException for both null and malformed input.
				releasedBy = Long.parseLong(releasedElement.getNode().getAttribute("releasedby"));
			} catch (NumberFormatException e) {
				releasedBy = -1L;
			}
			newElement.setReleaseAttributes(releasedElement.getReleaseRevisionId(), releasedBy);
		}
	}
}
