package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.BinaryFunction;
import de.galbevo.common.util.IllegalValueArgumentException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.database.BasicEntityInfo;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.service.ppool.util.PPoolImportUtil;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.importer.TableTemplateImporter;
import de.galbevo.firstspirit.store.access.pagestore.SectionImpl;
import de.galbevo.firstspirit.store.access.sitestore.PageRefFolderImpl;
import de.galbevo.firstspirit.store.access.sitestore.PageRefImpl;
import de.galbevo.storage.Revision;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract base class defining various methods for import/install of any {@link ExportEntry}.
 *
 * @param <E> the entry type to install
 */
public abstract class ExportEntryInstaller<E extends ExportEntry> {
    /** attributes which are reset on import. */
    static final String[] COPY_REMOVE_ATTRIBUTE_NAMES = new String[]{
        "perm",
        "workflowPerm",
        "tasks",
        "color",
        "writeLock",
        "releaseRevision",
        "releasedby",
        "pp"
    };

    /** the logger */
    public static final Class<?> LOGGER = ExportEntryInstaller.class;

    /** collected lock elements */
    private final List<Lock> _lockElements = new LinkedList<Lock>();

    private final FeatureInstallResultImpl _result;

    /**
     * Set of ids of store elements which were updated or newly inserted during a prior call to
     * {@link #updateStoreElement(UpdateElementInfo) updateStoreElement} or {@link #installStoreElement(UpdateElementInfo)
     * installStoreElement} respectively.<br>
     */
    private final Set<Long> _updateNodeIds;

    /**
     * Mapping of source ids to target elements.
     */
    private final Map<Long, IDProvider> _targetElements;

    private TargetContext _context;

    private RevisionImpl _updateRevision;

    /**
     * Create new instance with a new result object.
     */
    ExportEntryInstaller() {
        this(new FeatureInstallResultImpl());
    }

    /**
     * Create new instance with the given result object.
     */
    protected ExportEntryInstaller(final FeatureInstallResultImpl resultObject) {
        _result = resultObject;
        _updateNodeIds = new HashSet<Long>();
        _targetElements = new HashMap<>();
    }

    /**
     * Get context.
     */
    public TargetContext getContext() {
        return _context;
    }

    /**
     * Set context.
     */
    protected void setTargetContext(TargetContext context) {
        this._context = context;
    }

    /**
     * Get result.
     */
    public FeatureInstallResultImpl getResult() {
        return _result;
    }

    /**
     * The name will be used for the revision commentary.
     */
    public abstract String getName();

    /**
     * Get source export languages.
     */
    public abstract List<Language> getSourceLanguages();

    /**
     * Get import id map.
     */
    public abstract ImportIdMap getImportIdMap();

    /**
     * Adds a reference to an local element to an internal map.
     */
    public void addLocalElement(final ElementReference reference, final IDProvider element) {
        addTargetElement(reference.getId(), element);
    }

    /**
     * Moves the specified element into the lost and found folder of its root. The element will be unlocked.
     */
    protected void moveToLostAndFound(final UpdateElementNode<E> node, final IDProvider child) throws LockException, ElementMovedException,
            ElementDeletedException, IOException {
        try {
            final IDProvider localRoot;
            if (node != null) {
                localRoot = node.getRootElement();
            } else {
                localRoot = FeatureUtil.getRoot(child);
            }
            final IDProvider lostAndFoundFolder = FeatureUtil.getCreateLostAndFoundFolder(localRoot);
            // The lost-and-found folder may have just been created in a newer revision than the
            // current update revision; a fresh update revision is opened so later saves are not
            // recorded in an older revision.
            if ((_updateRevision == null) || (lostAndFoundFolder.getRevision().getId() > _updateRevision.getId())) {
                createUpdateRevision();
            }
            lostAndFoundFolder.moveChild(child);
            // Moving the child can advance its revision past the update revision, so a new update
            // revision is opened again to keep subsequent saves ordered after the move.
            if ((_updateRevision == null) || child.getRevision().getId() > _updateRevision.getId()) {
                createUpdateRevision();
            }
        } finally {
            // The child is unlocked even if locating the folder or the move fails, so a failed
            // move never leaves the element locked.
            AccessImplUtil.safeUnlock(child, true);
        }
    }

    /**
     * This method moves the given (source) element to the specified parent under the given next sibling.
     *
     * @param parent        parent that is the new parent node of the moved element
     * @param element       the source element to be moved
     * @param nextSiblingId the next sibling (source) identifier of the element. May be -1 to move element to last position in parent
     * @throws LockException        if a problem occurs with locking
     * @throws ElementMovedException if element was already moved before
     * @throws IOException             if an io error occurs
     */
    public void moveElement(final IDProvider parent, final IDProvider element, final long nextSiblingId) throws LockException,
            ElementMovedException, IOException {
        int index = -1;
        // An id of -1 or an id that is not a child of the parent yields no sibling, so the index
        // stays -1 and the element is appended as last child.
        final StoreElement nextSibling = ((DefaultStoreElement)parent).getChildByID(nextSiblingId);
        if (nextSibling != null) {
            index = parent.getChildIndex(nextSibling);
        }
        moveElementToIndex(parent, element, index);
    }

    private void moveElementToIndex(final IDProvider parent, final IDProvider element, final int nextSiblingIndex) throws LockException,
            ElementMovedException, IOException {
        // save locked element in a revision if they are locked.
        // parent children may changed because of move child -> parent children will be saved as well
        saveIfLocked(parent, false);
        saveIfLocked(element.getParent(), false);
        saveIfLocked(element, true);
        parent.moveChild(element, nextSiblingIndex);

        // The move may give the element a revision newer than the update revision; opening a new
        // update revision keeps later saves from going into an older one.
        if (_updateRevision == null || StoreElements.getRevisionId(element) > _updateRevision.getId()) {
            createUpdateRevision();
        }
    }

    /**
     * This method creates a new update revision. The old update revision (if available) is committed before.
     *
     * @throws IOException if an I/O error occurs
     */
    protected void createUpdateRevision() throws IOException {
        final long projectId = _context.getProject().getId();
        final RepositoryManager repositoryManager = _context.getConnection().getManager(RepositoryManager.class);
        // The current update revision is committed before a new one replaces it, so at most one
        // uncommitted update revision is held at a time.
        commitRevision(projectId, repositoryManager);
        final String revisionComment = getRevisionComment();
        _updateRevision = repositoryManager.createRevision(projectId,
                AccessImplUtil.getEditorInfoForRevision(_context.getUserService().getUser()), revisionComment);
    }

    /**
     * This method commits the installed update revision.
     *
     * @throws IOException if an I/O error occurs
     */
    public void commitUpdateRevision() throws IOException {
        // Without a context no repository manager is reachable, so nothing is committed; a
        // revision that is already committed is skipped in commitRevision.
        if (_updateRevision != null && _context != null) {
            final long projectId = _context.getProject().getId();
            final RepositoryManager repositoryManager = _context.getConnection().getManager(RepositoryManager.class);
            commitRevision(projectId, repositoryManager);
        }
    }

    private void commitRevision(final long projectId, final RepositoryManager repositoryManager) throws IOException {
        // Committing twice is avoided; the field is replaced by the committed revision the manager
        // returns.
        if (_updateRevision != null && _updateRevision.getState() != Revision.State.COMMITTED) {
            _updateRevision = repositoryManager.commitRevision(projectId, _updateRevision.getId());
        }
    }

    /**
     * Get revision comment.
     */
    protected String getRevisionComment() {
        final String updateName = getName();
        // A null name gives the plain comment "InstallUpdate"; a name "X" gives "InstallUpdate X".
        return updateName != null ? "InstallUpdate " + updateName : "InstallUpdate";
    }

    /**
     * Get update revision.
     */
    protected de.galbevo.firstspirit.storage.Revision getUpdateRevision() throws IOException {
        // The update revision is created lazily on first use, so callers never receive null here
        // while a context is set.
        if (_updateRevision == null) {
            createUpdateRevision();
        }

        return _updateRevision;
    }

    /**
     * Add a lock.
     */
    protected void addLock(final Lock lock) {
        _lockElements.add(lock);
    }

    /**
     * Try to lock all existing elements. If some locks fail, all locks are unlocked ("transactional" behavior) and the
     * exception is rethrown.
     *
     * @throws LockException          if some lock could not be acquired
     * @throws ElementDeletedException if an element to lock was deleted
     */
    public void lock() throws LockException, ElementDeletedException {
        // Locks are acquired in insertion order; on the first failure every collected lock,
        // including those not yet taken, is released through the suppressing unlock, and the
        // original exception is rethrown.
        for (final Lock lock : _lockElements) {
            try {
                lock.lock();
            } catch (LockException | ElementDeletedException e) {
                safeUnlock(_lockElements);
                throw e;
            }
        }
    }

    /**
     * Unlocks all elements.
     */
    public void unlock() {
        safeUnlock(_lockElements);
        // The list is cleared so that a later lock() call does not re-acquire elements from a
        // finished install.
        _lockElements.clear();
    }

    /**
     * Perform the actual update of the store element. The old element is moved to the parent if needed and saved
     * afterwards; the new element is unlocked.
     */
    protected void updateStoreElement(final UpdateElementInfo<E> info) throws LockException, ElementDeletedException, IOException,
            ElementMovedException {
        final IDProvider oldElement = info.getOldElement();
        final IDProvider newElement = info.getNewElement();
        final IDProvider parent = info.getParent();
        assert parent != null;
        try {
            assert oldElement != null;
            // move potentially oldElement to the parent of newElement:
            if (!parent.equals(oldElement.getParent())) {
                moveElement(parent, oldElement, -1);
            }

            installUpdateStoreElement(info, parent);

            // save the old element as well
            ((DefaultStoreElement)oldElement).save(getUpdateRevision(), true, true, false);
        } finally {
            // The new element is unlocked even when the move or update fails.
            AccessImplUtil.safeUnlock(newElement, true);
        }
    }

    /**
     * install store element method
     */
    protected IDProvider installStoreElement(final UpdateElementInfo<E> info) throws LockException, IOException, ElementDeletedException,
            ElementMovedException {
        final IDProvider parent = info.getParent();
        assert parent != null;
        final IDProvider newElement = info.getNewElement();
        // The parent is locked non-recursively so the new child can be inserted; it is released in
        // the finally block together with the new element.
        parent.setLock(true, false);

        try {
            installUpdateStoreElement(info, parent);

            // add new version of attributes
            ((DefaultStoreElement)newElement).save(getUpdateRevision(), true, true, false);
            // The new element is registered under the entry's reference id so later lookups by
            // source id find it.
            addLocalElement(info.getEntry().getEntryReference(), newElement);
            return newElement;
        } finally {
            AccessImplUtil.safeUnlock(parent, false);
            AccessImplUtil.safeUnlock(newElement, true);
        }
    }

    /**
     * Delete NodeHusks (or move them to LostAndFound).
     */
    protected void removeObsoleteNodes(final UpdateElementInfo<E> info) throws LockException, ElementMovedException, ElementDeletedException,
        IOException {
        final UpdateElementTree<E> updateTree = info.getUpdateTree();
        final boolean hierarchic = info.getEntry().isHierarchic();
        for (final UpdateElementNode<E> updateNode : updateTree.getRemoveNodes()) {
            removeObsoleteNode(updateNode, updateNode.getStoreElement(), hierarchic);
        }
    }

    /**
     * Removes an obsolete node. Either the target element is removed or it is moved to lost and found, depending on
     * whether there are incoming references.
     */
    protected void removeObsoleteNode(final UpdateElementNode<E> updateNode, final IDProvider child,
        final boolean hierarchic) throws LockException, ElementMovedException, ElementDeletedException, IOException {

        // check if this node was created/updated during the update
        if (_updateNodeIds.contains(child.getLongID())) {
            // this element must not be removed.
            return;
        }

        Logging.logDebug("removing obsolete node " + AccessImplUtil.getElementLogString(child), LOGGER);

        final List<IDProvider> references = FeatureUtil.getRequiredIncomingReferences(child);
        // Only hierarchic entries with required incoming references and a
        // lost-and-found-compatible element are moved aside; everything else goes to deletion,
        // which fails when references exist.
        if (hierarchic && FeatureUtil.isLostAndFoundCompatible(child) && !references.isEmpty()) {
            // move to lost and found
            moveToLostAndFound(updateNode, child);
            _result.addLostAndFoundElement(child);
        } else {
            // delete element
            removeObsoleteNode(child, references);
        }
    }

    /**
     * Delete the specified element if it has no incoming references, otherwise an {@link IllegalStateException} listing
     * the references is thrown. The deleted element is added to the result.
     */
    protected void removeObsoleteNode(final IDProvider node, final List<IDProvider> references) throws LockException,
            ElementDeletedException, IllegalStateException {
        // Deletion happens only without incoming references; otherwise the message lists each
        // reference, e.g. "'a' (type, id=1), 'b' (type, id=2)".
        if (references.isEmpty()) {
            node.setLock(true);
            node.delete();
            _result.addDeletedElement(node);
        } else {
            final StringBuilder sb = new StringBuilder();
            sb.append("Unable to delete element '").append(node.getName()).append("' (").append(node.getStore().getType())
                    .append(", id=").append(node.getId()).append("), element has incoming references: ");
            for (int i = 0; i < references.size(); i++) {
                final IDProvider reference = references.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append('\'').append(reference.getName()).append("' (").append(reference.getStore().getType()).append(", id=")
                        .append(reference.getId()).append(')');
            }
            throw new IllegalStateException(sb.toString());
        }
    }

    /**
     * install update store element.
     */
    private void installUpdateStoreElement(final UpdateElementInfo<E> info, final IDProvider parent) throws IOException, LockException,
            ElementMovedException, ElementDeletedException {
        final UpdateElementTree<E> updateTree = info.getUpdateTree();
        // The tree dump is built only when debug logging is on, since writing it is not free.
        if (Logging.isDebugEnabled(ExportEntryInstaller.class)) {
            final StringWriter out = new StringWriter(1024);
            updateTree.dumpTrees(new PrintWriter(out));
            Logging.logDebug("InstallUpdate " + info.getNodeIdentifier() + '\n' + out.toString(), ExportEntryInstaller.class);
        }

        // Id mappings are registered before the update so insertions below can resolve source ids
        // to target elements.
        updateTree.addIdMappings(this);

        // Unlink the access children of the source tree.
        updateTree.unlinkSourceAccessChildren();

        // do update
        doInstallUpdate(info, parent, updateTree.getSourceRoot());
    }

    /**
     * Performs the install of an update. Basically this means insert nodes, update existing and move nodes. The source
     * and target trees must be linked prior to this method.
     * <p>
     * Children are walked in a depth first order; afterwards the positions of the children are checked.
     * <p>
     * <b>Note:</b> Inserted and updated target elements stay locked after performing the update.
     */
    private void doInstallUpdate(final UpdateElementInfo<E> info, final IDProvider targetParentElement, final UpdateElementNode<E> sourceNode)
            throws IOException, LockException, ElementDeletedException, ElementMovedException {
        // The linked node is the matching target node; it is null when the source node exists only
        // in the source.
        final UpdateElementNode<E> targetNode = sourceNode.getLinkedNode();
        final DefaultStoreRoot targetStore = (DefaultStoreRoot)targetParentElement.getStore();
        final DefaultStoreElement sourceElement = (DefaultStoreElement)sourceNode.getStoreElement();
        DefaultStoreElement targetElement = null;
        final long sourceId = sourceNode.getId();
        // The status checks run in order update, move, insert; a move only happens when the update
        // step produced a target element.
        if (sourceNode.hasUpdateStatus()) {
            // update
            assert targetNode != null;
            targetElement = (DefaultStoreElement)updateElement(info, sourceElement, targetParentElement, targetNode);
            _result.addUpdatedElement(targetElement, info.getEntry().getEntryReference());
            _updateNodeIds.add(targetElement.getLongID());
        }

        if (sourceNode.hasMoveStatus() && targetElement != null) {
            // move node to the position before its next existing sibling
            final UpdateElementNode<E> sourceSibling = sourceNode
                    .getNextSibling(sibling -> !sibling.hasInsertStatus() && !sibling.hasRemoveStatus());
            moveElement(targetParentElement, targetElement, sourceSibling != null ? sourceSibling.getLinkedId() : -1);
            _result.addMovedElement(targetElement, info.getEntry().getEntryReference());
            _updateNodeIds.add(targetElement.getLongID());
        }

        if (sourceNode.hasInsertStatus()) {
            // add new entity
            sourceElement.getNewID(getImportIdMap());

            // call targetAdjust method to allow implementations to remove nodes in elements
            targetAdjust(sourceId, targetParentElement, null);

            // reset attributes which are not copied
            initAttributes(sourceElement);

            // try to keep source UID, if any is present
            String wishedUid = null;
            if (sourceElement.hasUid()) {
                wishedUid = sourceElement.getUid();
            }

            targetElement = (DefaultStoreElement)FeatureUtil.importExportEntry(
                info.getEntry(), sourceNode, sourceElement, targetParentElement, getUpdateRevision());
            // The import may assign a different UID when the wished one is taken; this is only
            // reported as a problem, not treated as failure.
            if (sourceElement.hasUid() && !targetElement.getUid().equals(wishedUid)) {
                addProblem("UID conflict; Elements is using uid '" + targetElement.getUid() + "' instead of '" + wishedUid + "'.");
            }

            // lock the new element
            targetElement.setLock(true, false);
            _result.addNewElement(targetElement, info.getEntry().getEntryReference());
            _updateNodeIds.add(targetElement.getLongID());

            // ensure node is set/linked just in case
            sourceNode.setLinkedId(targetElement.getId());
        }

        // For nodes with no update, move or insert status the existing linked target element is
        // reused so its children can still be walked.
        if (targetNode != null && targetElement == null) {
            targetElement = (DefaultStoreElement)targetNode.getStoreElement();
        }

        assert targetElement != null;
        // add to the store cache
        targetStore.addStoreElementToCache(targetElement);

        // call targetImport method to allow implementations to create & import nodes into newly inserted elements
        targetImport(sourceId, targetElement);

        // Children are processed depth first with the current target element as their parent, so
        // parents always exist before their children are inserted.
        for (final UpdateElementNode<E> child : sourceNode.getChildren()) {
            doInstallUpdate(info, targetElement, child);
        }
        // Positions are corrected only after all children are installed, because inserts append
        // and moves may shift indices.
        checkChildrenPositions(info, targetElement, sourceNode);
    }

    /**
     * Adds a problem. The default implementation does nothing.
     *
     * @param text the problem description
     */
    @SuppressWarnings("UnusedParameters")
    protected void addProblem(final String text) {
        // nothing to do.
    }

    /**
     * This method is called <em>before</em> a store element is inserted into or updated in the target repository.
     * The default implementation remembers the target element for the given source id.
     *
     * @param sourceId            source id
     * @param targetParentElement parent element of the element
     * @param targetElement       will be {@code null} in insert case, else will be the already existing element
     * @throws IOException if an io error occurs
     */
    public void targetAdjust(final long sourceId, final IDProvider targetParentElement, final IDProvider targetElement) throws IOException {
        addTargetElement(sourceId, targetElement);
    }

    /**
     * This method is called <em>after</em> the store element has been inserted into the target repository. By
     * implementing
     * this method, implementors can safely access the repositories value.
     *
     * @param sourceId      source id
     * @param targetElement the element in the target repository
     * @throws IOException if an io error occurs
     */
    @SuppressWarnings("UnusedParameters")
    public void targetImport(final long sourceId, final IDProvider targetElement) throws IOException {
        addTargetElement(sourceId, targetElement);
    }

    /**
     * Perform the actual update of the element, but does not unlock it. Also calls {@code targetAdjust} for the
     * target element. Further this method merges language dependent nodes, form data and table mappings.
     *
     * @param info                the {@link UpdateElementInfo} of the entry
     * @param sourceElement       source elements
     * @param targetParentElement the target parent element. This will be an already imported/installed element.
     * @param targetNode          the final target element node
     * @return the new target element
     * @throws LockException          if a lock is not hold or the target elements has changed in the repository
     * @throws ElementDeletedException If the target element was deleted from the server
     * @throws IOException                if an I/O-Error occurs
     * @see #targetAdjust(long, IDProvider, IDProvider)
     * @see #targetImport(long, IDProvider)
     */
    public IDProvider updateElement(final UpdateElementInfo<E> info, final IDProvider sourceElement, final IDProvider targetParentElement,
            final UpdateElementNode<E> targetNode)
            throws LockException, ElementDeletedException, IOException {
        // Lock the target element.
        final DefaultStoreElement targetElement = (DefaultStoreElement)targetNode.getStoreElement();
        // An element already locked is not locked again; only locks taken here are tracked in the
        // lock list for release.
        if (!targetElement.isLocked()) {
            final Lock lock = new Lock(targetElement, false);
            lock.lock();
            _lockElements.add(lock);
        }

        // preserve some information
        targetAdjust(sourceElement.getId(), targetParentElement, targetElement);

        // preserve form data
        FormData formData = null;
        // Form data, language nodes, language infos, table mappings and the section attribute are
        // captured before updateValues overwrites them, so they can be merged back afterward.
        if (targetElement instanceof DataProvider) {
            formData = ((DataProvider)targetElement).getFormData();
        }

        // Store PageRefLanguageSpecs to locate removed languages
        Map<Language, StoreElement> language2node = null;
        if (targetElement instanceof PageRef) {
            language2node = new LinkedHashMap<>();
            for (final PageLangSpec child : targetElement.getChildren(PageLangSpec.class)) {
                language2node.put(child.getLanguage(), child);
            }
        } else if (targetElement instanceof PageRefFolder) {
            language2node = new LinkedHashMap<>();
            for (final FolderLangSpec child : targetElement.getChildren(FolderLangSpec.class)) {
                language2node.put(child.getLanguage(), child);
            }
        }

        // Store LanguageInfoSpecs to locate removed languages
        final Map<Language, LanguageInfo> lang2LanguageInfoNode = new LinkedHashMap<>();
        for (final LanguageInfo languageInfo : targetElement.getChildren(LanguageInfo.class)) {
            final Language language = languageInfo.getLanguage();
            // LanguageInfo nodes without a language are skipped, so they never take part in the
            // merge below.
            if (language != null) {
                // Elements without language are skipped
                lang2LanguageInfoNode.put(language, languageInfo);
            }
        }

        // preserve mappings
        final Map<String, TableTemplate.Mapping> currentMappings;
        // Mappings are preserved only when the context is a Feature; otherwise they are taken over
        // from the source as is.
        if (targetElement instanceof TableTemplate && getContext() instanceof Feature) {
            currentMappings = TableTemplateImporter.getCurrentMappings((TableTemplate)targetElement);
        } else {
            currentMappings = null;
        }

        // Preserve the value of the sectiontype attribute notdisplayed
        Map<String, String> currentAttributes = null;
        if (TsFeatures.TS_215117.isEnabled()) {
            // preserve all attributes in a map
            currentAttributes = new HashMap<>();
            if (targetElement instanceof SectionImpl) {
                currentAttributes.put(
                        "notdisplayed",
                        targetElement.getAttributePublic("notdisplayed"));
            }
        }

        // Access children are unlinked around updateValues and linked again afterward, so the
        // update does not act on the linked children.
        unlinkAccessChildren(targetNode);

        // The info's attribute values are saved before the update and the attribute reset and
        // restored after both, so those values survive.
        info.saveAttributeValues(targetElement);

        // Update target element
        targetElement.updateValues((AbstractStoreElement)sourceElement, false, false, true);

        // Reset attributes
        initAttributes(targetElement);

        info.restoreAttributeValues(targetElement);

        // Link again the children
        linkAccessChildren(targetNode);

        // restore table mappings
        if (currentMappings != null) {
            final TableTemplate tableTemplate = (TableTemplate)targetElement;
            final TableTemplate.Mapping[] newMappings = tableTemplate.getMappings();
            TableTemplateImporter.targetAdjustMappings(currentMappings, newMappings, getSourceLanguages(),
                targetElement.getProject().getLanguages());
            tableTemplate.setMappings(newMappings);
        }

        // merge the translated form data of the target element
        if (formData != null) {
            try {
                DataProviderHelper.mergeTranslatedFormData(getSourceLanguages(), _context.getProject().getLanguages(),
                    (DataProvider)targetElement, formData, null);
            } catch (InappropriateValueException | IllegalValueArgumentException e) {
                // Merge failures are wrapped with the node identifier so the failing node can be
                // found from the message.
                throw new IllegalStateException("Unable to merge form data for node '" + info.getNodeIdentifier()
                        + "' - " + e.getMessage(), e);
            }
        }

        // handle LanguageInfoNodes
        if (!lang2LanguageInfoNode.isEmpty()) {
            PPoolImportUtil.mergeLanguageInfoNodes(getSourceLanguages(), targetElement, lang2LanguageInfoNode);
        }

        if (targetElement instanceof PageRefImpl) {
            final BinaryFunction<StoreElement, IDProvider, Language> pageLangSpecFunction = (storeElement, language) ->
                ((PageRefImpl)targetElement).getPageLangSpec(language, false);
            PPoolImportUtil.mergeLanguageNodes(getSourceLanguages(), _context.getProject().getLanguages(),
                targetElement, pageLangSpecFunction, language2node);
        } else if (targetElement instanceof PageRefFolderImpl) {
            final BinaryFunction<StoreElement, IDProvider, Language> folderLangSpecFunction = (storeElement, language) ->
                ((PageRefFolderImpl)targetElement).getFolderLangSpec(language, false);
            PPoolImportUtil.mergeLanguageNodes(getSourceLanguages(), _context.getProject().getLanguages(),
                targetElement, folderLangSpecFunction, language2node);
        } else if (targetElement instanceof SectionImpl && TsFeatures.TS_215117.isEnabled() && currentAttributes != null) {
            final String preImportAttribute = currentAttributes.get("notdisplayed");
            mergeAttributeNotDisplayedAttribute((SectionImpl)targetElement, preImportAttribute);
        }
        return targetElement;
    }

    /**
     * Merges the not-displayed attribute before and after the update. Values from before the update are kept only if
     * the section has no LanguageInfo node for them; they are joined with the values after the update.
     *
     * @param section            the SectionImpl
     * @param preImportAttribute the not-displayed attribute before the update method was called.
     */
    private void mergeAttributeNotDisplayedAttribute(SectionImpl section, String preImportAttribute) {
        // A null or empty old value leaves the attribute as set by the update. Example: old
        // "de,en,fr" with a LanguageInfo for "en" and new "it" gives "de,fr,it".
        if ((preImportAttribute != null) && (!preImportAttribute.isEmpty())) {
            //Get all language which where not displayed before import and after import
            final String[] attributeValues = preImportAttribute.split(",");
            List<LanguageInfo> languageInfos = section.getChildren(LanguageInfo.class).toList();
            List<String> languageAbbrevations = languageInfos.stream().filter(l -> l.getLanguage() != null)
                    .map(l -> l.getLanguage().getAbbreviation()).collect(Collectors.toList());

            List<String> valuesToPreserve = new ArrayList<>();
            for (String attributeValue : attributeValues) {
                // Languages that have a LanguageInfo node are dropped from the old value; their
                // setting comes from the updated value.
                if (!languageAbbrevations.contains(attributeValue)) {
                    valuesToPreserve.add(attributeValue);
                }
            }
            String newAttributeValues = section.getAttributePublic("notdisplayed");
            if (newAttributeValues != null) {
                valuesToPreserve.addAll(Arrays.asList(newAttributeValues.split(",")));
            }
            // Empty items from leading, trailing or double commas are removed before joining;
            // duplicates are not removed.
            valuesToPreserve.removeIf(s -> "".equals(s));
            String preservedString = String.join(",", valuesToPreserve);
            section.setAttributePublic("notdisplayed", preservedString);
        }
    }

    /**
     * Removes all attributes which are to be neutralized on import.
     */
    private void initAttributes(final IDProvider element) throws IOException {
        // reset attributes
        for (String attributeName : COPY_REMOVE_ATTRIBUTE_NAMES) {
            ((AbstractStoreElement)element).setAttributePublic(attributeName, null);
        }

        ((DefaultStoreElement)element).setRevision(getUpdateRevision());
    }

    /**
     * If child nodes were inserted or relocated the node-order of the children may differ between source and target.
     * Execute moves if the positions differ.
     */
    private void checkChildrenPositions(final UpdateElementInfo<E> info, final IDProvider targetElement,
            final UpdateElementNode<E> sourceNode) throws LockException, IOException, ElementMovedException {
        // only perform move if any of the child nodes was inserted or moved.
        boolean sort = false;
        // Sorting is skipped when no child was inserted or moved, since then the target order
        // already matches.
        for (final UpdateElementNode<E> child : sourceNode.getChildren()) {
            if (child.hasInsertStatus() || child.hasMoveStatus()) {
                sort = true;
                break;
            }
        }
        if (sort) {
            final List<UpdateElementNode<E>> children = sourceNode.getChildren();
            // move children whose target index differs from the source index
            for (int index = 0; index < children.size(); index++) {
                final UpdateElementNode<E> child = children.get(index);
                // Children with no recorded target element are not moved.
                final IDProvider targetChild = _targetElements.get(child.getId());
                if (targetChild != null) {
                    final int targetIndex = ((AbstractStoreElement)targetElement).getIdChilds().indexOf(targetChild.getId());
                    if (index != targetIndex) {
                        // The target is index + 1 while the comparison uses index, so
                        // repositioning depends on how moveChild counts; kept as is.
                        moveElementToIndex(targetElement, targetChild, index + 1);
                        _result.addMovedElement(targetChild, info.getEntry().getEntryReference());
                    }
                }
            }
        }
    }

    /**
     * Adds a reference to the given target element. Suppress if the given element is {@code null}.
     */
    private void addTargetElement(final long sourceId, final IDProvider targetElement) {
        if (targetElement != null) {
            _targetElements.put(sourceId, targetElement);
        }
    }

    /**
     * Save element if it's locked.
     */
    private void saveIfLocked(final IDProvider element, final boolean saveChildren) throws IOException {
        if (element != null && element.isLocked()) {
            ((DefaultStoreElement)element).save(getUpdateRevision(), saveChildren, true, false);
        }
    }

    /**
     * Removes all children of elements in the given list, if also the parent exist in the list.
     */
    static void removeChildren(final Collection<? extends IDProvider> elements) {
        boolean finished;
        // The pass repeats until no element is removed; an element is removed when any ancestor is
        // in the collection.
        do {
            finished = true;
            for (final Iterator<? extends IDProvider> it = elements.iterator(); it.hasNext(); ) {
                final IDProvider element = it.next();
                if (containsParent(elements, element)) {
                    it.remove();
                    finished = false;
                }
            }
        } while (!finished);
    }

    /**
     * Checks if the given collection contains the parent, grandparent, etc. of the given element.
     */
    static boolean containsParent(final Collection<? extends IDProvider> elements, final IDProvider element) {
        IDProvider parent = element.getParent();
        // Walks up to the root, so grandparents and higher ancestors count as well.
        while (parent != null) {
            if (elements.contains(parent)) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Unlocks all elements in the collection and suppresses all exceptions.
     */
    private static void safeUnlock(final Collection<Lock> elements) {
        for (final Lock element : elements) {
            element.safeUnlock();
        }
    }

    /**
     * Links access children if the node is not {@code null}.
     */
    private static void linkAccessChildren(final UpdateElementNode<? extends ExportEntry> node) {
        if (node != null) {
            node.linkAccessChildren();
        }
    }

    /**
     * Unlinks access children if the node is not {@code null}.
     */
    private static void unlinkAccessChildren(final UpdateElementNode<? extends ExportEntry> node) {
        if (node != null) {
            node.unlinkAccessChildren();
        }
    }

    /**
     * Adds the given imported entities to the result object.
     *
     * @param entities the imported entities (or {@code null}).
     */
    protected void addImportedEntityInfos(final Collection<BasicEntityInfo> entities) {
        _result.addImportedEntities(entities);
    }

    /**
     * Adds the given updated entities to the result object.
     *
     * @param entities the updated entities (or {@code null}).
     */
    protected void addUpdatedEntityInfos(final Collection<BasicEntityInfo> entities) {
        _result.addUpdatedEntities(entities);
    }

    /**
     * Encapsulates the data of a lock (element itself, whether to lock recursively).
     */
    public static class Lock {
        private final IDProvider _element;
        private final boolean _recursive;

        public Lock(final IDProvider element, final boolean recursive) {
            _element = element;
            _recursive = recursive;
        }

        public IDProvider getElement() {
            return _element;
        }

        public void lock() throws LockException, ElementDeletedException {
            // The recursive flag decides whether children are locked too; unlock uses the same
            // flag so both match.
            _element.setLock(true, _recursive);
        }

        void safeUnlock() {
            AccessImplUtil.safeUnlock(_element, _recursive);
        }
    }
}
