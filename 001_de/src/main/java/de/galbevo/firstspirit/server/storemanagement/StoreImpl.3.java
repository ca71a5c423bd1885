package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.ReadWriteSynchronizer;
import de.galbevo.common.util.Synchronizer;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.ModifyOperationImpl;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;

/**
 * Store backed by the repository manager. Current elements are cached by id, and release versions
 * are assembled on demand. They come from the release XML plus separate release parent and
 * children files.
 */
public final class StoreImpl implements Store, Validator.ValidatorHost {
    private static final Class<?> LOGGER = StoreImpl.class;

    private final long _projectId;
    private final Type _releaseParentType;
    private final Type _releaseChildsType;
    private final String _storeType;
    private final de.galbevo.firstspirit.access.store.Store.Type _type;

    private final ServerRepositoryManager _repositoryManager;
    private final Cache<Long, StoreElementDTO> _currentElementCache;
    private final Synchronizer<Object> _cacheSync;

    private final Map<IDProvider.UidType, ReferenceNameValidator> _type2referenceNameValidator;

    /**
     * The ID of the root element in this store.
     */
    private Long _rootId;

    /**
     * A synchronizer for the release parent and children files of single elements.
     */
    private final ReadWriteSynchronizer _releaseFilesSynchronizer;

    /**
     * Cache for template ids.
     */
    private final TemplateIdCache _templateIdCache;

    /**
     * Depth-first walk over the elements of one store at a fixed revision, in either current or
     * release view.
     */
    private final class RecursiveStoreIterator extends DepthFirstIterator<StoreElementDTO> implements Iterable<StoreElementDTO> {
        private final long _revisionId;
        private final boolean _release;

        RecursiveStoreIterator(final long id, final long revisionId, final boolean release) throws ElementNotFoundException {
            // The start element is resolved eagerly, so a missing start id fails at construction
            // rather than on the first next().
            super(StoreImpl.this.findElement(revisionId, id, release));
            _revisionId = revisionId;
            _release = release;
        }

        /**
         * @see java.lang.Iterable#iterator()
         */
        @Override
        public Iterator<StoreElementDTO> iterator() {
            // Returns itself, so the Iterable supports only one pass; a second for-each sees an
            // exhausted iterator.
            return this;
        }

        @Override
        protected Iterator<StoreElementDTO> getChildIterator(final StoreElementDTO element) {
            return new StoreElementDTOIterator(element, _revisionId, _release);
        }
    }

    @Override
    public StoreElementDTO getElement(final long revisionId, final long elementId, final boolean release) throws ElementNotFoundException {
        // A negative revision means "latest" and goes through the copying lookup.
        if (revisionId < 0) {
            return getElement(elementId, release);
        }

        StoreElementDTO dto = _currentElementCache.get(elementId);
        // The cached element is reused only when the requested revision is not older than its
        // revision. For example, with cached revision 50, a request for 60 uses the cache and a
        // request for 40 loads from the repository.
        if (dto == null || revisionId < dto.getRevisionId()) {
            dto = loadStoreElement(_repositoryManager, null, revisionId, elementId);
        } else if (!release) {
            // Copied so callers can never modify the cached instance.
            return dto.deepCopy();
        }

        if (release) {
            // Builds a new release element from dto, using a copy of the release node.
            return loadReleaseElement(_repositoryManager, null, revisionId, dto);
        } else {
            // Only reached on a fresh load, so this dto is not shared with the cache.
            return dto;
        }
    }

    /**
     * Gets the {@link StoreElementDTO} with the given <code>elementId</code>
     * and checks, if a write lock is set. If true, Long.MIN_VALUE will be returned, else the normal value of
     * {@link StoreElementDTO#getParent()}.
     *
     * @param elementId the {@link StoreElementDTO}'s id
     * @return the element's parent-id or Long.MIN_VALUE, if a write lock is set
     * @throws ElementNotFoundException
     *             if the current element is not present
     */
    long getParentIdIfNoWriteLock(final long elementId) throws ElementNotFoundException {
        // No copy is needed because only attributes and the parent id are read.
        StoreElementDTO dto = _getElement(elementId, false, false);

        // The value "1" is what updateWorkflowData writes when a workflow lock is set.
        if ("1".equals(dto.getNode().getAttribute("writeLock"))) {
            return Long.MIN_VALUE;
        }

        return dto.getParent();
    }

    /**
     * Returns the id of the parent element of the element with the element id "elementId".
     * This should be the same value as the result of the call {@code getParentIdIfNoWriteLock(elementId)} if
     * there is no write lock for this element.
     *
     * @return the parent id for current view
     */
    long getParentId(final long elementId) throws ElementNotFoundException {
        return _getElement(elementId, false, false).getParent();
    }

    /**
     * Gets the most recent revision id of the data of one element
     *
     * @param elementId
     *            the element
     * @return the revision id
     * @throws ElementNotFoundException
     *             if the current element is not present
     */
    long getRevisionId(final long elementId) throws ElementNotFoundException {
        return _getElement(elementId, false, false).getRevisionId();
    }

    /**
     * Gets the most recent revision id of the data of one release element
     *
     * @param elementId
     *            the element
     * @return the revision id
     * @throws ElementNotFoundException
     *             if the current element is not present
     */
    long getReleaseRevisionId(final long elementId) throws ElementNotFoundException {
        return _getElement(elementId, false, false).getReleaseRevisionId();
    }


    /**
     * Always copies, so callers may modify the result freely.
     */
    StoreElementDTO getElement(final long elementId, final boolean release) throws ElementNotFoundException {
        // always be on the safe side and return a copy
        return _getElement(elementId, release, true);
    }

    /**
     * Gets the StoreElement with the given id.
     * Be careful if you pass <code>false</code> to copy! In this case you receive the original StoreElement which must not
     * be modified!
     *
     * @param elementId
     *            the element id for which the element should be gathered
     * @param release
     *            true if the release version of the element is requested
     * @param copy
     *            if true a copy is returned because any modification on the returned object without a setElement call
     *            causes inconsistencies!
     * @return the requested element
     */
    private StoreElementDTO _getElement(final long elementId, final boolean release, final boolean copy) throws ElementNotFoundException {
        try {
            Revision loadRevision = null;
            StoreElementDTO dto = _currentElementCache.get(elementId);
            if (dto == null) {
                // The loaded revision is kept, so a following release lookup uses the same
                // revision.
                loadRevision = _repositoryManager.getLatestRevision(_projectId);
                dto = loadStoreElement(_repositoryManager, null, loadRevision.getId(), elementId);
                updateCurrentElementCache(dto);
            }
            if (release) {
                loadRevision = loadRevision == null ? _repositoryManager.getLatestRevision(_projectId) : loadRevision;
                dto = loadReleaseElement(_repositoryManager, null, loadRevision.getId(), dto);
                // A null result means the element has no release. Callers of the release view must
                // handle null.
                if (dto == null) {
                    // no release, by design no data
                    return null;
                }
            }

            // Release elements are new objects already. Without copy the current view returns the
            // cached instance itself, which must not be modified.
            if (!copy) { // first release, then (possible) copy for performance
                return dto;
            }
            return dto.deepCopy();
        } catch (final IOException e) {
            throw new DataAccessException("couldn't get element " + elementId +
                    (release ? " (release)" : " (current)"), e);
        }
    }

    /**
     * @see de.galbevo.firstspirit.access.store.Store#getStoreIterator()
     */
    @Override
    public Iterable<StoreElementDTO> getStoreIterator() {
        return getStoreIterator(_rootId);
    }

    Iterable<StoreElementDTO> getStoreIterator(final long rootId) {
        return () -> {
            try {
                // Revision -1 means latest. Iterable.iterator() cannot throw checked exceptions,
                // so a missing root becomes an IllegalStateException.
                return new RecursiveStoreIterator(rootId, -1L, false);
            } catch (ElementNotFoundException e) {
                throw illegalState(e);
            }
        };
    }

    Iterable<Long> getChildrenIdIterator(final long id, final boolean includeRoot) {
        // Each iterator() call creates a new iterator, so this Iterable can be traversed
        // repeatedly.
        return () -> new RecursiveStoreIdIterator(id, includeRoot);
    }

    private boolean updateCurrentElementCache(final StoreElementDTO elementDto) {
        final long id = elementDto.getId();
        // Locks per element id, so concurrent updates of one element cannot interleave the compare
        // and set.
        synchronized (_cacheSync.get(id)) {
            final StoreElementDTO cachedDto = _currentElementCache.get(id);
            // Only newer or equal revisions replace the cached entry. An equal revision overwrites
            // and an older one is rejected, which the false return reports.
            if (cachedDto == null || elementDto.getRevisionId() >= cachedDto.getRevisionId()) {
                // Stores a copy so later changes to the caller's object do not reach the cache.
                _currentElementCache.set(id, elementDto.deepCopy());
                return true;
            }
            return false;
        }
    }

    private IllegalStateException illegalState(final Exception ex) {
        final String message = "Store " + _storeType + " in project " + _projectId + " has no root element!";
        Logging.logError(message, LOGGER);
        return new IllegalStateException(message, ex);
    }

    private StoreElementDTO loadReleaseElement(final NearestFileProvider repository, final Map<Type, Long> revisionInfo, final long requestRevisionId, final StoreElementDTO currentDto) throws ElementNotFoundException {
        long releaseRevisionId = currentDto.getReleaseRevisionId();
        // A release revision of -1 marks an element that was never released.
        if (releaseRevisionId == -1) {
            return null;
        }

        final StoreElementDTO xmlReleaseDto = loadXmReleaseElement(repository, revisionInfo, currentDto);
        if (xmlReleaseDto == null) {
            return null;
        }

        final long id = currentDto.getId();
        try {
            final Pair<Long, Long> parentId2revisionId = getReleaseParent(repository, revisionInfo, requestRevisionId, id, currentDto, xmlReleaseDto);
            final long parent = parentId2revisionId.getKey();

            // A parent of -1 is accepted, and any value below -1 makes the element count as
            // unreleased.
            if (parent < -1) { // -1 is fine as no-release-marker
                return null;
            }

            final Pair<List<Long>, Long> childrenIds2RevisionId = getReleaseChildren(repository, revisionInfo, requestRevisionId, id, currentDto, xmlReleaseDto);
            final List<Long> idChildren = childrenIds2RevisionId.getKey();

            final StoreElementDTO result = new StoreElementDTO(parent, currentDto.getId(), idChildren, xmlReleaseDto.getNode().deepCopy());
            // The result revision combines the revisions of the release XML, the children source
            // and the parent source.
            result.setRevisionId(max(
                    xmlReleaseDto.getRevisionId(),
                    childrenIds2RevisionId.getValue(),
                    parentId2revisionId.getValue()
            ));
            return result;
        } catch (final IOException e) {
            throw new DataAccessException("couldn't load release store-element " + id + ", revision " +
                    requestRevisionId, e);
        }
    }

    Pair<List<Long>, Long> getReleaseChildren(final NearestFileProvider repository, final Map<Type, Long> revisionInfo, final long requestRevisionId, final long elementId, StoreElementDTO currentDto, StoreElementDTO xmlReleaseDto) throws IOException, ElementNotFoundException {
        final String childsString;
        File childsFile;
        long loadRevisionId = -1;

        final List<Long> idChildren = new ArrayList<Long>();
        // The read lock spans both locating the file and reading its content. Without it, a
        // concurrent writer of the release files could be seen half-way.
        final Lock readLock = _releaseFilesSynchronizer.readLock(elementId);
        try {
            childsFile = repository.getNearestFile(_projectId, requestRevisionId, _releaseChildsType, elementId);
            // Content is read at the revision of the file found, which need not be the requested
            // revision.
            childsString = childsFile != null ? _repositoryManager.getContentString(_projectId, childsFile.getRevisionId(), _releaseChildsType, elementId) : null;
        } finally {
            readLock.unlock();
        }
        if (childsString != null) {
            if (revisionInfo != null) {
                // Records which revision of the children file was used, when the caller asked for
                // that information.
                revisionInfo.put(childsFile.getType(), childsFile.getRevisionId());
            }
            // The content is a comma-separated list of ids, for example "12,15,40". An empty
            // string gives no children, and a non-numeric token throws NumberFormatException.
            final StringTokenizer st = new StringTokenizer(childsString, ",");
            while(st.hasMoreTokens()) {
                idChildren.add(Long.parseLong(st.nextToken()));
            }

            loadRevisionId = getRevision(childsFile);
        } else {
            // Without a children file, the children list falls back to the release XML. It is
            // loaded here only if the caller did not pass one in. In that passed-in case the
            // returned revision stays -1.
            if(xmlReleaseDto == null) {
                if(currentDto == null) {
                    currentDto = getElement(requestRevisionId, elementId, false);
                }
                if (currentDto.getReleaseRevisionId() > -1) {
                    try {
                        xmlReleaseDto = loadXmReleaseElement(repository, revisionInfo, currentDto);
                    } catch (ElementNotFoundException e) {
                        // A release XML that cannot be found is treated like no release, leaving
                        // the children list empty.
                        xmlReleaseDto = null;
                    }
                } else {
                    xmlReleaseDto = null;
                }

                loadRevisionId = xmlReleaseDto != null ? xmlReleaseDto.getRevisionId() : 1;
            }
            if(xmlReleaseDto != null) {
                idChildren.addAll(xmlReleaseDto.getIdChildren());
            }
        }

        return Pair.create(idChildren, loadRevisionId);
    }

    Pair<Long, Long> getReleaseParent(final NearestFileProvider repository, final Map<Type, Long> revisionInfo, final long requestRevisionId,
                                              final long elementId, StoreElementDTO currentDto, StoreElementDTO xmlReleaseDto) throws IOException, ElementNotFoundException {
        final String parentString;
        File parentFile;
        long loadRevisionId= 1L;

        // Same locking rule as for the children file: locate and read under one read lock.
        final Lock readLock = _releaseFilesSynchronizer.readLock(elementId);
        try {
            parentFile = repository.getNearestFile(_projectId, requestRevisionId, _releaseParentType, elementId);
            parentString = parentFile != null ? _repositoryManager.getContentString(_projectId, parentFile.getRevisionId(), _releaseParentType, elementId) : null;
        } finally {
            readLock.unlock();
        }

        long parent;
        if(parentFile != null) {
            // An existing but empty parent file marks the element as unreleased. Its revision is
            // not recorded in revisionInfo.
            if (StringUtil.isEmpty(parentString)) {
                parent = -1;//no release for this element
            } else {
                if (revisionInfo != null) {
                    revisionInfo.put(parentFile.getType(), parentFile.getRevisionId());
                }
                // A non-numeric parent file content throws NumberFormatException.
                parent = Long.parseLong(parentString);

                loadRevisionId = getRevision(parentFile);
            }
        } else {
            // Without a parent file, the parent and revision come from the release XML, or -1 for
            // both when there is none.
            if(xmlReleaseDto == null) {
                if(currentDto == null) {
                    currentDto = getElement(requestRevisionId, elementId, false);
                }
                if (currentDto.getReleaseRevisionId() > -1) {
                    try {
                        xmlReleaseDto = loadXmReleaseElement(repository, revisionInfo, currentDto);
                    } catch (ElementNotFoundException e) {
                        xmlReleaseDto = null;
                    }
                } else {
                    xmlReleaseDto = null;
                }
            }
            parent = xmlReleaseDto != null ? xmlReleaseDto.getParent() : -1;//no release for this element
            loadRevisionId = xmlReleaseDto != null ? xmlReleaseDto.getRevisionId() : -1L;
        }

        return Pair.create(parent, loadRevisionId);
    }

    private StoreElementDTO loadXmReleaseElement(NearestFileProvider repository, Map<Type, Long> revisionInfo, StoreElementDTO currentDto) throws ElementNotFoundException {
        long releaseRevisionId = currentDto.getReleaseRevisionId();
        if (releaseRevisionId == -1) {
            // Callers must check for -1 first; loadReleaseElement does so before calling.
            throw new IllegalStateException("missing release revision attribute (project="+_projectId+", id="+currentDto.getId());
        }
        // If the release revision equals the current revision, the current element is also the
        // release, returned without a copy.
        if(releaseRevisionId == currentDto.getRevisionId()) {
            return currentDto;
        }

        try {
            // Check if project contains the desired revision, if not return null
            try {
                // Used only as an existence check; a revision unknown to the project yields null,
                // so the element reads as unreleased.
                _repositoryManager.getRevision(_projectId, releaseRevisionId);
            } catch (IllegalArgumentException e) {
                return null;
            }

            StoreElementDTO xmlReleaseDto = loadStoreElement(repository, revisionInfo, releaseRevisionId, currentDto.getId());

            return xmlReleaseDto;
        } catch (IOException e){
            throw new DataAccessException("couldn't get released element "+currentDto.getId(),e);
        }
    }

    @Override
    public StoreElementDTO getElement(final long revisionId, final String uid,
                                      final IDProvider.UidType uidType, final boolean release) throws ElementNotFoundException {
        try {
            final ReferenceNameValidator referenceNameValidator = _type2referenceNameValidator.get(uidType);

            final long loadRevisionId;
            // For the latest revision, the uid cache is tried first. It may be stale, so the hit
            // is verified against the loaded element's uid.
            if (revisionId < 0) {
                loadRevisionId = _repositoryManager.getLatestRevision(_projectId).getId();
                {
                    // Use the cache to get the ID of the element
                    final Long id = referenceNameValidator.getIdForUid(uid);
                    if (id != null) {
                        // Making sure are on the right path...
                        final StoreElementDTO dto = getElement(loadRevisionId, id, release);
                        if (dto == null) {
                            throw new ElementNotFoundException(getType() + " " + uidType + ' ' + uid + " (" +
                                    (release ? "release" : "current") + ", rev=" + loadRevisionId + ')');
                        }
                        final UniqueAttribute uniqueAttribute = getUniqueAttribute(dto);
                        assert (uniqueAttribute != null);

                        if (uid.equals(uniqueAttribute.getUid(dto))) {
                            return dto;
                        }
                        // Maybe the wrong element was loaded, do the full search...
                    }
                }
            } else {
                loadRevisionId = revisionId;
            }

            final long id = getIdByUniqueIdentifier(loadRevisionId, uid, uidType);
            // Only the latest revision feeds the uid cache, so an id found in an old revision
            // never replaces a current mapping.
            if (revisionId < 0) {//only update id cache with most up to date revision - in any other case this 'old' id might be wrong...
                //the cache might need to be updated (e.g. when renaming lots of objects)...
                referenceNameValidator.addUid(uid, id);
            }
            final StoreElementDTO dto = getElement(loadRevisionId, id, release);
            if (dto == null) {
                throw new ElementNotFoundException(getType() + " " + uidType + ' ' + uid + " (" +
                        (release ? "release" : "current") + ", rev=" + loadRevisionId + ')');
            }
            final UniqueAttribute uniqueAttribute = getUniqueAttribute(dto);
            assert(uniqueAttribute != null);

            // The element found for the id must still carry the requested uid, otherwise the
            // lookup fails.
            if (!uid.equals(uniqueAttribute.getUid(dto))) {
                throw new ElementNotFoundException(getType() + " " + uidType + ' ' + uid + " (" +
                        (release ? "release" : "current") + ", rev=" + loadRevisionId + ')');
            }
            return dto;
        } catch (final IOException e) {
            throw new DataAccessException("couldn't get element by uid '" + uid + "' (" + uidType + ", " +
                    (release ? "release" : "current") + ')', e);
        }
    }

    public long getElementId(final String attributeName, final String attributeValue, final boolean release) throws ElementNotFoundException {
        return getElementId(-1, attributeName, attributeValue, release);
    }

    Pair<long[], long[]> getTemplateIds() {
        if (_templateIdCache != null) {
            return _templateIdCache.dump();
        }

        return Pair.create(new long[0], new long[0]);
    }

    public long getElementId(final long revisionId, final String attributeName, final String attributeValue, final boolean release) throws ElementNotFoundException {
        // A cache hit is returned without regard to revisionId or release. Attributes the cache
        // does not support, and cache misses, fall back to the tree scan.
        if (_templateIdCache != null && _templateIdCache.isAttributeSupported(attributeName)) {
            final Long nodeId = _templateIdCache.getNodeId(attributeValue);
            if (nodeId != null) {
                return nodeId.longValue();
            }
            // otherwise fallback to search
        }

        return loadElement(revisionId, attributeName, attributeValue, release).getId();
    }

    private StoreElementDTO loadElement(final long revisionId, final String attributeName, final String attributeValue, final boolean _release) throws ElementNotFoundException {
        final StoreElementDTO root = getRootElement(revisionId, _release);
        if (root == null) {
            throw new NullPointerException("cannot load " + _storeType + " root node, project= " + _projectId + ", revision=" + revisionId);
        }
        if (root.getNode().hasAttribute(attributeName) && root.getNode().getAttribute(attributeName).equals(attributeValue)) {
            return root;
        }

        // A full depth-first scan from the store root; cost grows with the store size.
        for (StoreElementDTO dto : new RecursiveStoreIterator(_rootId, revisionId, _release)) {
            if (dto.getNode().hasAttribute(attributeName) && dto.getNode().getAttribute(attributeName).equals(attributeValue)) {
                return dto;
            }
        }

        // we fail over. Lets collect some info
        final StringBuilder sb = new StringBuilder();

        sb.append("Element with attribute ").append(attributeName).append("='").append(attributeValue).append("'").append(
                " not found for revision ").append(revisionId).append(" (current ").append(_storeType).append(')');

        // Adds a hint when the revision is archived, since that explains why the element is
        // missing.
        if (isArchivedRevision(revisionId)) {
            sb.append(", revision ").append(revisionId).append(" is archived!");
        }

        throw new ElementNotFoundException(getProjectId(), getType(), -1, false, sb.toString());
    }

    @Override
    public StoreElementDTO updateWorkflowData(final long revisionId, final long elementId,
                                              final long task, final boolean workflowLock, final String wfColor) throws ElementNotFoundException {
        // Paired with unuseRefreshQueue in the finally block, so every exit path releases it.
        useRefreshQueue();
        try {
            // Works on a copy, so the cache stays unchanged until updateCurrentElementCache
            // accepts the new revision.
            final StoreElementDTO element = getElement(elementId, false);
            if (wfColor != null) {
                element.getNode().setAttribute("color", wfColor);
            } else {
                element.getNode().removeAttribute("color");
            }
            // A task of -1 means no task, which removes the attribute.
            if (task == -1) {
                element.getNode().removeAttribute("tasks");
            } else {
                element.getNode().setAttribute("tasks", String.valueOf(task));
            }
            if (workflowLock) {
                element.getNode().setAttribute("writeLock", "1");
            } else {
                element.getNode().removeAttribute("writeLock");
            }
            // An element whose release revision equals its revision is in the released state.
            // Moving releaseRevision along keeps a workflow-only change from making it look
            // modified. This must run before setRevisionId, which overwrites the compared value.
            if (element.getReleaseRevisionId() == element.getRevisionId()) {
                element.getNode().setAttribute("releaseRevision", Long.toString(revisionId));
            }
            element.setRevisionId(revisionId);

            saveStoreElementXml(revisionId, element);
            // The change is saved and returned even if a newer revision is already cached; it is
            // only logged.
            if (!updateCurrentElementCache(element)) {
                Logging.logWarning("Workflow state for out-dated element changed (store=" + _type + ", elementId=" + elementId +
                        ", revisionId=" + revisionId + ", taskId=" + task + ", workflowElementDTO=" + element + ", currentElementDTO=" +
                        _currentElementCache.get(elementId) + ')', LOGGER);
            }

            elementChanged(element);
            return element;
        } catch (final IOException e) {
            throw new DataAccessException("couldn't update workflow state for element " + elementId + ", revision " + revisionId, e);
        } finally {
            unuseRefreshQueue();
        }
    }

    @Override
    public StoreElementDTO setElement(final long revisionId, final StoreElementDTO changedElement, final boolean createModifiyOperation) {
        useRefreshQueue();
        try {
            final StoreElementDTO oldElement = getElement(changedElement.getId(), false);
            try {
                // Any failure from here on calls updateFailed with the old and changed element
                // before the exception propagates.
                beforeUpdate(oldElement, changedElement, revisionId);

                // The old unique identifier is dropped before the new one is saved further down.
                invalidateOldUniqueIdentifier(revisionId, oldElement, changedElement);
                changedElement.setRevisionId(revisionId);

                // Records the element in the revision's operation. A new MODIFY operation is
                // created if none exists, and operations of other types are left untouched.
                if(createModifiyOperation) {
                    final RevisionOperationImpl<?> operation = _repositoryManager.getRevisionOperation(getProjectId(), revisionId);
                    ModifyOperationImpl modifyOperation = null;
                    if (operation == null) {
                        modifyOperation = new ModifyOperationImpl();
                        _repositoryManager.setRevisionOperation(getProjectId(), revisionId, modifyOperation, false);
                    } else if (operation.getType() == RevisionOperation.OperationType.MODIFY) {
                        modifyOperation = (ModifyOperationImpl) operation;
                    }

                    if(modifyOperation != null) {
                        final BasicElementInfo root = modifyOperation.getModificationRootElement();

                        final BasicElementInfoImpl elementInfo = new BasicElementInfoImpl(_type,
                                changedElement.getNode().getTag(),
                                changedElement.getId(),
                                StoreUtil.fs_access_301(changedElement),
                                revisionId);
                        // The first element added becomes the modification root when the operation
                        // has none yet.
                        modifyOperation.addModifiedElement(elementInfo, root == null);//first call is root if there has been no prior root
                    }
                }

                saveStoreElementXml(revisionId, changedElement);

                // The children file is written only when the list of child ids actually changed.
                if (!oldElement.getIdChildren().equals(changedElement.getIdChildren())) {
                    saveChildren(false, revisionId, getContentMetaData(revisionId, changedElement), changedElement.getId(), changedElement.getIdChildren());
                }

                saveUniqueIdentifier(revisionId, changedElement);

                afterUpdate(oldElement, changedElement);

                // The cache is updated last, so a failure in any earlier step leaves the previous
                // element cached.
                updateCurrentElementCache(changedElement);
            } catch (final RuntimeException e) {
                updateFailed(oldElement, changedElement, revisionId);
                throw e;
            } catch (final IOException e) {
                updateFailed(oldElement, changedElement, revisionId);
                throw new DataAccessException("couldn't set element " + changedElement.getId() + ", revision " + revisionId, e);
            }

            elementChanged(changedElement);
            return changedElement;
        } catch (ElementNotFoundException e) {
            throw new IllegalStateException("could not load old element to validate update",e);
        } finally {
            unuseRefreshQueue();
        }
    }

    /**
     * Depth-first walk over element ids only, reading children from the current view.
     */
    private final class RecursiveStoreIdIterator extends DepthFirstIterator<Long> {
        RecursiveStoreIdIterator(final long id, final boolean includeRoot) {
            super(id);
            if (!includeRoot) {
                // Consumes the start id in the constructor when the root should not be returned.
                this.next(); // skip the root element
            }
        }

        @Override
        protected Iterator<Long> getChildIterator(final Long id) {
            try {
                // The cached instance is used without a copy because only its child id list is
                // read.
                return _getElement(id, false, false).getIdChildren().iterator();
            } catch (ElementNotFoundException e) {
                // A missing element is not an error here; it yields null instead of a child
                // iterator.
                return null;
            }
        }
    }
}
