/*
 * Implements the shared behaviour of store elements that live in a client-side cache and are
 * backed by server managers. An element knows its own id, its parent id and its revision through
 * attributes that are parsed lazily into fields. Locking, saving, releasing, deleting, moving,
 * importing and reverting all follow the same pattern: call StoreManager, RepositoryManager or
 * LockManager under a revision, then refresh local state from the returned DTOs and notify the
 * store's listeners. Permissions, metadata, workflow permissions, creation info and the snippet
 * provider are parsed or fetched on first use and cached in the external attribute map or in the
 * per-principal permission cache. Several operations require an order of calls: save and release
 * need the element to be locked first, and a save creates a revision that is either committed or
 * aborted.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.StringUtil;
import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.CollectionListable;
import de.galbevo.common.util.ElementProvider;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.SaveHooks;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowPermission;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.SoftValueMap;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameRefDTO;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.server.storemanagement.NodeCreationInfo;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException;
import de.galbevo.firstspirit.server.taskmanagement.TaskImpl;
import de.galbevo.firstspirit.service.ppool.PackageImpl;
import de.galbevo.firstspirit.storage.Contrast;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.HistoryProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.StoreElementContentMetaData;
import de.galbevo.firstspirit.storage.StructureChange;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.templatestore.WorkflowPermissionImpl;
import de.galbevo.firstspirit.store.snippets.CachingSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.storage.File;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipFile;

/**
 * Base class for <code>{@link de.galbevo.firstspirit.access.store.StoreElement}</code> implementations.
 */
public abstract class DefaultStoreElement extends AbstractStoreElement implements IDProvider, MetaDataContainer, SaveableStoreElement {

    /**
     * Class object passed to Logging as the log category; the nested WorkflowPermissionHolder also
     * logs under it.
     */
    static final Class<?> LOGGER = DefaultStoreElement.class;

    /**
     * Keys in the element's plain attribute map. The id, revision and releaseRevision values are
     * parsed by getLongID, getRevisionId and getReleaseRevisionId, and compared as strings by
     * getReleaseStatus.
     */
    public static final String ATTRIBUTE_RELEASED_BY = "releasedby";
    public static final String ATTRIBUTE_REVISION = "revision";
    public static final String ATTRIBUTE_RELEASE_REVISION = "releaseRevision";
    public static final String ATTRIBUTE_RELEASED_REQUESTED_BY = "releaserequestby";
    public static final String ATTRIBUTE_ID = "id";
    public static final String ATTRIBUTE_DESCRIPTION = "description";
    public static final String ATTRIBUTE_COLOR = "color";
    public static final String ATTRIBUTE_TASKS = "tasks";
    public static final String ATTRIBUTE_WORKFLOW_PERMISSIONS = "workflowPerm";
    public static final String ATTRIBUTE_META = "meta";
    public static final String ATTRIBUTE_PERM = "perm";
    public static final String ATTRIBUTE_UNIQUE_DESCRIPTION = "uniquedescription";
    public static final String ATTRIBUTE_UID = "uid";
    public static final String ATTRIBUTE_SNIPPET_PROVIDER = "snippetprovider";

    /**
     * Reference prefix for {@code Media}.
     */
    public static final String REFERENCE_PREFIX_MEDIA = "media:";

    /**
     * Reference prefix for {@code Page Reference}.
     */
    public static final String REFERENCE_PREFIX_PAGEREF = "pageref:";

    /**
     * Reference prefix for {@code Page Folder}.
     */
    public static final String REFERENCE_PREFIX_PAGEFOLDER = "pagefolder:";

    /**
     * Reference prefix for {@code Linked Template}.
     */
    public static final String REFERENCE_PREFIX_LINK_TEMPLATE = "linktemplate:";

    /**
     * Keys for entries in the external attribute map, which caches objects beside the plain
     * attributes. KEY_ELEMENT_PROVIDER holds the provider built by asRevisionProvider, and
     * KEY_NODE_CREATION_INFO holds the result fetched by getNodeCreationInfo.
     */
    private static final String KEY_METADATA_OBJECT = "metaData";
    private static final String KEY_METADATA_XML = "metaXml";
    private static final String KEY_ELEMENT_PROVIDER = "~e~p";
    private static final String KEY_NODE_CREATION_INFO = "nodeCreationInfo";

    /**
     * Cache of Permission objects keyed by user or group. All access synchronizes on the map
     * itself. Because it is a soft-value map, entries can disappear under memory pressure and are
     * then rebuilt on the next getPermission. It is cleared whenever the perm attribute is
     * rewritten, and updated in place by updateValues.
     */
    private final SoftValueMap<Principal, Permission> _permissionCache = new SoftValueMap<Principal, Permission>();

    /**
     * Parsed form of the id attribute. Null means it has not been parsed yet;
     * clearCachedAttributes, updateValues and getNewID reset it.
     */
    private Long _longId;
    /**
     * Revision resolved from the revision attribute on first getRevision call. It is reset
     * whenever the attribute may have changed.
     */
    private Revision _revision;
    /**
     * Id of the parent element, or null when there is none. isDeleted treats null and -1 alike.
     * getParent resolves the id through the store on every call, so no parent object is held here.
     */
    private Long _parent;

    /**
     * Sentinel stored as pending metadata XML by setMeta(null) when no metadata template exists.
     * saveMetaData turns it into an empty content write, which clears stored metadata.
     */
    private static final String CLEAR_METADATA_KEYWORD = "#CLEAR_METADATA";

    /**
     * Creates a new store element with the given parent and the specified attributes.
     *
     * @param store the store root
     * @param parent the parent of this element, may be <code>null</code>
     * @param tagName ignored
     * @param attributes the attributes of the node
     */
    @Deprecated
    protected DefaultStoreElement(final Store store, final StoreElement parent, final String tagName, final Map<String, String> attributes) {
        // The cast throws ClassCastException for any parent that is not a DefaultStoreElement. The
        // tag name is dropped entirely.
        this(store, (DefaultStoreElement) parent, attributes);
    }

    /**
     * Creates a new store element with the given parent and the specified attributes.
     *
     * @param store the store root
     * @param parent the parent of this element, may be <code>null</code>
     * @param attributes the attributes of the node
     */
    protected DefaultStoreElement(final Store store, final DefaultStoreElement parent, final Map<String, String> attributes) {
        // Only the parent's id is kept. An element built with a null parent reports isDeleted() as
        // true until a parent id is set.
        super(store, attributes);
        _parent = (parent != null ? parent.getLongID() : null);
    }

    /**
     * Internal method to set the parent id of the current store element resets the parent id if -1 or null been provided.
     *
     * @param parentId parent id or -1 or null for parent id
     */
    @Override
    protected void setParentId(final Long parentId) {
        // Folds -1 into null, so after this call isDeleted and getParent both see a single "no
        // parent" value.
        _parent = (parentId == null || parentId == -1 ? null : parentId);
    }

    /**
     * Counts as deleted whenever no parent id is present. The -1 check remains because the
     * constructor and _setParent copy ids unchanged and could store -1.
     */
    @Override
    public boolean isDeleted() {
        return _parent == null || -1L == _parent;
    }

    /**
     * Returns the id of the parent of the current store element.
     *
     * @return parent id or null
     * @see #isDeleted()
     */
    @Override
    protected Long getParentId() {
        return _parent;
    }

    /**
     * Removes the parent from this store element.
     */
    @Override
    protected void clearParent() {
        _parent = null;
    }

    /**
     * Stores only the id of the given element, cast to IDProvider; null clears the parent.
     */
    @Override
    void _setParent(final AbstractStoreElement e) {
        _parent = (e != null ? ((IDProvider) e).getId() : null);
    }

    /**
     * Resolves the parent by id through the store on every call, so a parent that was reloaded
     * into the cache is found under its current instance.
     */
    @Override
    public DefaultStoreElement getParent() {
        // The field is read once into a local so the null and -1 checks and the lookup all use the
        // same value even if the parent is changed concurrently.
        final Long id = _parent;
        if (id != null && -1L != id) {
            return getStore().getStoreElement(id);
        }

        return null;
    }

    /**
     * Merges this element's permission map with those of its ancestors, walking upward until a
     * merged map contains the everyone group's id. Example: own map {user 5}, parent {everyone},
     * grandparent {group 7} gives entries for user 5 and everyone, and the grandparent is never
     * read. Privileged access is held for the walk so reading ancestors' attributes is not blocked
     * by the caller's own permissions, and it is always returned in the finally block.
     */
    @Override
    public final PermissionMap getTreePermission() {
        try {
            _requestPrivilegedAccess();

            // Throws IllegalStateException from getEveryoneGroup if the project defines no such
            // group.
            final Long everyone = getEveryoneGroup().getId();

            final PermissionMap treePermissions = new PermissionMap("");
            treePermissions.addPermissions(getPermissionMap());

            DefaultStoreElement storeElement = getParent();
            // The loop stops at the root (null parent) or as soon as the everyone group has an
            // entry, so inheritance is cut off at the first level that defines permissions for
            // everyone.
            while (storeElement != null && !treePermissions.containsKey(everyone)) {
                treePermissions.addPermissions(storeElement.getPermissionMap());
                storeElement = storeElement.getParent();
            }

            return treePermissions;
        } finally {
            _returnPrivilegedAccess();
        }
    }

    /**
     * Linear scan of the project's groups; the first group flagged as everyone wins.
     */
    private Group getEveryoneGroup() {
        for (final Group group : getProject().getGroups()) {
            if (group.isEveryone()) {
                return group;
            }
        }
        throw new IllegalStateException("everyone group not found for project " + getProject().getId());
    }

    /**
     * Finds the element anywhere in the store by id, then accepts it only if this element appears
     * in its ancestor chain at any depth, not just as the direct parent. Ancestors are compared by
     * identity, so this only works when the store hands out its cached instance for this element.
     * An unknown id, or an id outside this subtree, gives null.
     */
    public StoreElement getChildByID(final long id) {
        IDProvider storeElement = getStore().getStoreElement(id);

        if (storeElement == null) {
            return null;
        }

        StoreElement parent = storeElement.getParent();
        while (parent != null) {
            if (parent == this) {
                return storeElement;
            }
            parent = parent.getParent();
        }

        return null;
    }

    @Override
    public long getId() {
        return getLongID();
    }

    /**
     * Parses the id attribute once and caches it. A missing attribute raises
     * IllegalStateException, and a non-numeric value raises NumberFormatException from the Long
     * constructor, so the result is never null.
     */
    @Override
    public Long getLongID() {
        Long result = _longId;

        if (result == null) {
            String sid = getAttribute(ATTRIBUTE_ID);
            if (sid == null) {
                throw new IllegalStateException("Attribute 'id' not found! (" + this.getClass().getName() + ')');
            }
            result = new Long(sid);
            _longId = result;
        }

        return result;
    }

    /**
     * Sets the ID of this store element.
     *
     * @param id store element id
     */
    @Deprecated
    public void setID(final long id) {
        setId(id);
    }

    /**
     * Sets the ID of this store element.
     *
     * @param id store element id
     */
    public void setId(final long id) {
        // Attribute and cached field are written together so getLongID does not need to re-parse.
        setAttribute(ATTRIBUTE_ID, Long.toString(id));
        _longId = id;
    }

    /**
     * Resolves the revision object lazily from RepositoryManager, using the project id and the
     * numeric revision attribute. A missing attribute raises IllegalStateException with the
     * element's XML for diagnosis. An IOException is rethrown as the unchecked IOError, so callers
     * do not declare it.
     */
    @Override
    public Revision getRevision() {
        Revision revision = _revision;
        if (revision == null) {
            final String rev = getAttribute(ATTRIBUTE_REVISION);
            if (rev == null) {
                throw new IllegalStateException("attribute 'revision' is missing in xml - " + toXml());
            }

            try {
                final RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
                revision = repositoryManager.getRevision(getProject().getId(), Long.parseLong(rev));
                _revision = revision;
            } catch (IOException e) {
                throw new IOError("Unable to read revision - " + e, e);
            }
        }
        return revision;
    }

    /**
     * Returns the revision number without a server call: the cached Revision's id if present,
     * otherwise the parsed attribute. It returns -1 when the attribute is absent, which
     * updateValues treats as "unknown, always update". A malformed value raises
     * IllegalStateException instead.
     */
    public long getRevisionId() {
        final Revision revision = _revision;
        if (revision != null) {
            return revision.getId();
        } else {
            final String rev = getAttribute(ATTRIBUTE_REVISION);
            if (rev == null) {
                return -1;
            }
            try {
                return Long.parseLong(rev);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("attribute 'revision' has invalid value '" + rev + "' - " + toXml());
            }
        }
    }

    /**
     * Keeps field and attribute in step. Passing null removes the attribute, so getRevisionId
     * returns -1 afterwards.
     */
    public void setRevision(final Revision revision) {
        _revision = revision;
        if (revision == null) {
            removeAttribute(ATTRIBUTE_REVISION);
        } else {
            setAttribute(ATTRIBUTE_REVISION, Long.toString(revision.getId()));
        }
    }

    /**
     * Maps the -1 "no revision" marker to null; otherwise the decimal revision number.
     */
    public String getVersionString() {
        final long revisionId = getRevisionId();
        return revisionId != -1 ? Long.toString(revisionId) : null;
    }

    /**
     * Projects without release handling have no separate release revision, so the current revision
     * is returned instead.
     */
    @Override
    public Revision getReleaseRevision() {
        if (!getProject().useRelease()) {
            return getRevision();
        }

        // lookup cache
        Revision releaseRevision = (Revision) getExternalAttributeMap().get(ATTRIBUTE_RELEASE_REVISION);
        // On a cache miss the revision is read from the server whenever the attribute is present.
        // setReleaseRevision is what fills the cache entry, and updateRevision removes it. Without
        // the attribute the element has never been released and null is returned.
        if (releaseRevision == null) {
            final String attribute = getAttribute(ATTRIBUTE_RELEASE_REVISION);

            if (attribute != null) {
                try {
                    final RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
                    releaseRevision = repositoryManager.getRevision(getProject().getId(), Long.parseLong(attribute));
                } catch (IOException e) {
                    throw new IOError("Unable to read revision: " + e, e);
                }
            }
        }
        return releaseRevision;
    }

    /**
     * Unlike getRevisionId, a malformed attribute is not an error here: both a missing and an
     * unparseable value give -1. For example, save compares this value with the old revision id to
     * decide whether the release mark should follow the new revision.
     */
    public long getReleaseRevisionId() {
        if (!getProject().useRelease()) {
            return getRevisionId();
        }

        final String attribute = getAttribute(ATTRIBUTE_RELEASE_REVISION);
        if (attribute != null) {
            try {
                return Long.parseLong(attribute);
            } catch (NumberFormatException e) {
                return -1;
            }

        } else {
            return -1;
        }
    }

    /**
     * Writes the id into the attribute and caches the Revision object under the same key. The
     * false flag marks it as a lookup cache rather than a pending edit; setMeta passes true for
     * edits.
     */
    public void setReleaseRevision(final Revision revision) {
        setAttribute(ATTRIBUTE_RELEASE_REVISION, Long.toString(revision.getId()));
        getExternalAttributeMap().put(ATTRIBUTE_RELEASE_REVISION, revision, false);
    }

    /**
     * Looks up this element's id in the store of the same type and release flag, through a user
     * service bound to the given revision.
     */
    @Override
    public IDProvider getInRevision(final Revision revision) {
        final UserService userService = getProject().getUserService(revision);
        final Store store = userService.getStore(getStore().getType(), getStore().isRelease());
        return store.getStoreElement(getLongID());
    }

    /**
     * Folds the 64-bit id into an int the same way Long.hashCode does, matching equals, which
     * compares ids. getId throws if the id attribute is missing.
     */
    @Override
    public int hashCode() {
        final long id = getId();
        return ((int) (id ^ (id >>> 32)));
    }

    /**
     * Requires the exact same runtime class, so two elements of different subclasses never compare
     * equal even with equal ids.
     */
    @Override
    public boolean equals(final Object o) {
        return o == this || o != null && getClass() == o.getClass() && getId() == ((IDProvider) o).getId();
    }

    /**
     * {@inheritDoc}
     * <p>
     *     Workflow-Sperren werden dabei geprüft.
     * </p>
     *
     * @throws UnsupportedOperationException falls im Release-Store
     */
    @Override
    public final void setLock(final boolean lock, final boolean checkChildren) throws LockException, ElementDeletedException {
        // The public interface variant always checks workflow locks.
        setLock(true, lock, checkChildren);
    }

    /**
     * Setzt oder entfernt den Lock dieses Elements für die aktuelle Sitzung.
     *
     * @param checkWorkflowLocks Angabe, ob Workflow-Sperren geprüft werden sollen
     * @param lock Angabe, ob der Lock gesetzt werden soll ({@code true}) oder ob ein
     *             aktiver Lock aufgehoben werden soll ({@code false})
     * @param checkChildren Angabe, ob Kindelemente mitgesperrt bzw. mitentsperrt werden sollen
     * @throws UnsupportedOperationException falls im Release-Store
     * @throws ElementDeletedException
     *          Falls das Element inzwischen bereits entfernt wurde
     * @throws WorkflowLockException
     *          Falls das Element durch einen Workflow gesperrt ist
     */
    public final void setLock(final boolean checkWorkflowLocks, final boolean lock, final boolean checkChildren) throws LockException, ElementDeletedException {
        // Release-store elements are read-only copies and cannot be locked. CAN_CHANGE is checked
        // before any server call, so a caller without it fails before touching lock state.
        if (getStore().isRelease()) {
            throw new UnsupportedOperationException("lock is not supported for release store elements");
        }

        checkAccess(Permission.CAN_CHANGE);

        _setLock(checkWorkflowLocks, lock, checkChildren);
    }

    /**
     * Sets or removes the lock of this store element without permission checks.
     *
     * @param checkWorkflowLocks whether workflow locks are checked
     * @param lock true: lock, false: unlock
     * @param checkChilds whether child elements are locked or unlocked too
     * @throws LockException if element is already locked by another session
     * @throws ElementDeletedException if element has already been deleted
     */
    private void _setLock(final boolean checkWorkflowLocks, final boolean lock, final boolean checkChilds) throws LockException, ElementDeletedException {
        // Locking goes to the store; errors from the server are translated into the access
        // exceptions callers handle. The fourth argument is true only when workflow locks are
        // checked and the element carries writeLock "1".
        if (lock) {
            try {
                getStore().lockElement(getLongID(), checkChilds, checkWorkflowLocks, checkWorkflowLocks && "1".equals(getAttribute("writeLock")));
            } catch (ElementNotFoundException e) {
                //element bereits extern geloescht
                final ElementDeletedException elementDeletedException = new ElementDeletedException(this);
                // Keeps the server exception as the cause for diagnosis.
                elementDeletedException.initCause(e);
                throw elementDeletedException;
            } catch (RevisionMismatchException e) {
                // A revision mismatch means the server holds a different state than the local
                // copy. If the server's revision is older than the local one, the client is ahead
                // and the call fails. Otherwise local elements are refreshed from the DTOs carried
                // by the exception and the lock is retried. Example: local 10, server 12 leads to
                // a refresh and a retry; local 12, server 10 throws.
                final Revision serverRevision = e.getCurrentRevision();
                if (serverRevision != null && serverRevision.getId() < getRevisionId()) {
                    throw new IllegalStateException("RevisionMismatch for element with id=" + getId() + ", client revision=" + getRevisionId() + " > server revision=" + serverRevision.getId(), e);
                }
                // The retry recurses, so it repeats as long as the server keeps reporting a
                // mismatch with a newer revision.
                getStore().refresh(e.getElementDTOs(), true);
                _setLock(checkWorkflowLocks, lock, checkChilds);
            } catch (LockedException e) {
                // LockedException carries only the owner's user id; it is resolved to a User so
                // the LockException names who holds the lock.
                final User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
                throw new LockException("Element " + e.getObjectId() + " is already locked by another session", user, e.getObjectId());
            } catch (WriteLockedException e) {
                // Lock durch Workflow!
                throw new WorkflowLockException("Element '" + e.getObjectId() + "' is locked by workflow!", null, e.getObjectId());
            }
        } else {
            // Unlocking needs no revision check; only an element deleted on the server is
            // translated.
            try {
                getStore().unlockElement(getLongID(), checkChilds);
            } catch (ElementNotFoundException e) {
                //element bereits extern geloescht
                final ElementDeletedException elementDeletedException = new ElementDeletedException(this);
                elementDeletedException.initCause(e);
                throw elementDeletedException;
            }
        }
    }


    /**
     * Reports the lock state recorded by the local store, not by the server (see
     * isLockedOnServer). An element that has no store root yet cannot be locked, so the
     * IllegalStateException from getStore is turned into false.
     */
    @Override
    public boolean isLocked() {
        final DefaultStoreRoot store;
        try {
            store = getStore();
        } catch (IllegalStateException e) {
            //return false when no store root has been set
            return false;
        }
        return store.isElementLocked(getLongID());
    }

    /**
     * Asks the server's LockManager directly rather than the local store's lock bookkeeping.
     */
    @Override
    public boolean isLockedOnServer(final boolean includeLocksOfOtherSessions) {
        // Own locks
        final boolean ownLock = getConnection().getManager(LockManager.class).isLocked(getProject().getId(), getId(), getConnection().getSessionId());
        if (ownLock) {
            return true;
        }

        // locks of other sessions
        if (includeLocksOfOtherSessions) {
            // checkForeignLock signals a lock held by another session by throwing LockedException;
            // returning normally means no foreign lock.
            try {
                getConnection().getManager(LockManager.class).checkForeignLock(getProject().getId(), getId(), getConnection().getSessionId());
                return false;
            } catch (LockedException e) {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Every element of this type can be locked; ReferenceMap.lock relies on this to stop its
     * upward search.
     */
    @Override
    public boolean isLockSupported() {
        return true;
    }

    /**
     * Release only applies in the working store, and only for store types that support it.
     */
    @Override
    public boolean isReleaseSupported() {
        final Store store = getStore();
        return !store.isRelease() && store.getType().isReleaseSupported();
    }

    /**
     * A null revision makes the three-argument release create its own revision.
     */
    @Override
    public void release(final boolean releaseChilds) {
        release(null, releaseChilds);
    }

    public void release(RevisionImpl releaseRevision, final boolean checkChildren) {
        release(releaseRevision, checkChildren, true);
    }

    /**
     * Publishes this element, or its subtree, into the release store. When the project has no
     * release handling, it returns immediately without any checks. Otherwise the preconditions are
     * checked in this order: release supported, not in the release store, locked by this session,
     * CAN_RELEASE, then validation rules. The server returns every element it changed, and both
     * the working and release caches are updated from those DTOs.
     */
    public void release(RevisionImpl releaseRevision, final boolean checkChildren, final boolean checkRules) {
        if (!getProject().useRelease()) {
            return;
        }

        if (!isReleaseSupported()) {
            throw new UnsupportedOperationException(this.getClass().getName() + ".release()");
        } else if (getStore().isRelease()) {
            throw new UnsupportedOperationException("release only supported in current store");
        } else if (!isLocked()) {
            throw new IllegalStateException("unable to release node " + this.getElementLogString() + " - not locked");
        }

        // Permission is checked before rule validation, so an unauthorized caller never triggers
        // the validation work.
        checkAccess(Permission.CAN_RELEASE);

        if (checkRules) {
            checkRelease(checkChildren);
        }

        try {
            final StoreManager storeMgr = getConnection().getManager(StoreManager.class);

            // A dummy revision is created when the caller supplies none.
            Revision revision = (releaseRevision != null ? releaseRevision : createDummyRevison("release"));

            final List<StoreElementDTO> changedElements;
            // A subtree release returns every changed element. A single release may return null,
            // which becomes an empty list so the cache updates below simply do nothing.
            if (checkChildren) {
                changedElements = storeMgr.releaseSubTree(revision, getProject().getId(), getStore().getType(), getId(), getSessionId());
            } else {
                StoreElementDTO released = storeMgr.release(revision, getProject().getId(), getStore().getType(), getId(), getSessionId());
                changedElements = (released != null ? Collections.singletonList(released) : Collections.<StoreElementDTO>emptyList());
            }

            // copy changed elements to client cache
            getStore().getElementCache().refresh(getStore().getType(), changedElements, false);

            // update states of changed elements in the release store, if any
            final StoreElementCache releaseCache = getReleaseStore().getElementCache();
            // The release store's cache marks each released element as available. Any instance of
            // it already cached there is refreshed so readers of the release store see the new
            // content without a reload.
            for (final StoreElementDTO changedDto : changedElements) {
                releaseCache.markAvailable(getStore().getType(), changedDto, false);

                final DefaultStoreElement changedReleaseElement = releaseCache.getStoreElementIfCached(changedDto.getId());
                if (changedReleaseElement != null) {
                    changedReleaseElement.refresh();
                }
            }
        } catch (final ElementNotFoundException e) {
        	// A missing element or an I/O failure both surface as unchecked errors, so callers of
        	// release do not declare them.
        	throw new IllegalStateException("element '" + e.getElementId() + "' seems to be deleted on the server", e);
		} catch (final IOException e) {
			throw new IOError(e);
        }
    }

    /**
     * Führt die Standard-Validierungen des Knotens und optional aller Kindknoten durch.
     * @param checkChildren Sollen Kindknoten mitvalidiert werden?
     */
    public void checkRelease(final boolean checkChildren) {
        // Both rule scopes feed one collector, so a single exception reports every SAVE and
        // RELEASE violation together instead of stopping at the first failing scope.
        final ElementsValidationCollector validationCollector = new ElementsValidationCollector();
        DataProviderHelper.validate(validationCollector, this, Rule.Scope.SAVE, checkChildren, true, false);
        DataProviderHelper.validate(validationCollector, this, Rule.Scope.RELEASE, checkChildren, true, false);
        validationCollector.throwIfInvalid();
    }

    /**
     * Without release handling every element counts as published. Otherwise a non-empty
     * releaseRevision attribute means the element has been released at some point.
     */
    @Override
    public final boolean isInReleaseStore() {
        if (!getProject().useRelease()) {
            return true;
        }

        final String releaseRevision = getAttribute(ATTRIBUTE_RELEASE_REVISION);
        return (!StringUtil.isEmpty(releaseRevision));
    }

    /**
     * Clears the release markers but keeps releaseRevision, so getReleaseStatus can still tell
     * CHANGED from NEVER_RELEASED afterwards.
     */
    private void _unrelease() {
        removeAttribute(ATTRIBUTE_RELEASED_BY);
        removeAttribute(ATTRIBUTE_RELEASED_REQUESTED_BY);
        removeAttribute("release");
    }

    /**
     * Writes only the workflow-related state (task id, write lock, color) to the server in its own
     * revision, then refreshes the element from the result.
     */
    public void updateWorkflowData(final String comment) {
        if (getStore().isReadOnly()) {
            throw new IllegalStateException("node " + getElementLogString(true) + " is read only");
        }

        // Takes a non-recursive lock if none is held, checking workflow locks. The lock is not
        // released again here.
        if (!isLocked()) {
            try {
                setLock(true, false);
            } catch (LockException e) {
                throw new IllegalStateException("unable to lock element '" + getElementLogString(true) + '\'', e);
            } catch (ElementDeletedException e) {
                throw new IllegalStateException("element '" + getElementLogString(true) + "' deleted", e);
            }
        }

        // A missing task is sent as -1.
        final Task task = getTask();
        final ServerConnection connection = getConnection();
        try {
            Revision revision = createDummyRevison(comment != null ? comment : "@ update workflow states");

            final StoreElementDTO dto = connection.getManager(StoreManager.class).updateWorkflowData(getProject().getId(), revision, getStore().getType(), getId(),
                    task != null ? task.getId() : -1, getWriteLock(), getAttribute(ATTRIBUTE_COLOR), connection.getSessionId());

            // The refresh is forced so the local copy adopts the server state even when the
            // revision number did not advance, and listeners are notified.
            refresh(dto, true, true);
        } catch (ElementNotFoundException e) {
            throw new IllegalStateException("element '" + e.getElementId() + "' could not be loaded on the server");
        } catch (IOException e) {
            // A failed commit is logged and reported to the caller; the local element is not
            // refreshed.
            Logging.logWarning("update workflow data, commit failed!", e, LOGGER);
            throw new IOError(e);
        }
    }

    /**
     * Public default: validation rules are checked.
     */
    @Override
    public final void save(final String comment, final boolean recursive) throws ElementValidationReportsException {
        save(comment, recursive, true);
    }

    /**
     * Wraps a save in its own revision: it fails fast when the store is read-only or the element
     * is not locked. If the inner save throws a RuntimeException or IOException, the revision is
     * aborted before the exception leaves, so a half-written revision is never committed.
     */
    @Override
    public void save(final String comment, final boolean recursive, final boolean checkRules) throws ElementValidationReportsException {
        if (getStore().isReadOnly()) {
            throw new IllegalStateException("node " + getElementLogString() + " is read only");
        }
        if (!isLocked()) {
            throw new IllegalStateException("node " + getElementLogString() + " not locked");
        }

        // A null comment falls back to "save".
        final String comment_ = comment != null ? comment : "save";

        final Revision revision = createRevison(comment_);

        try {
            save(revision, recursive, true, checkRules);
        } catch (RuntimeException e) {
            abortRevison(revision, e);
            throw e;
        } catch (IOException e) {
            abortRevison(revision, e);
            throw new IOError(e);
        }

        // Listeners are informed only after the commit, so they never observe an uncommitted
        // state.
        commitRevision(revision);
        getStore().elementChanged(this);
        getStore().informListeners();
    }

    /**
     * Default variant: rules are checked.
     */
    public final void save(final Revision revision, final boolean recursive, final boolean updateReleaseAttributes)
            throws IOException, ElementValidationReportsException {
        save(revision, recursive, updateReleaseAttributes, true);
    }

    /**
     * Saves into a revision the caller owns; the caller commits or aborts it. The steps run in a
     * fixed order: checks, rule validation, external attributes, metadata, editor stamp,
     * permission clean-up and release bookkeeping. Only then is the element sent to the store, and
     * finally the local copy is refreshed from the saved DTO.
     */
    public void save(final Revision revision, final boolean recursive, final boolean updateReleaseAttributes, final boolean checkRules) throws IOException, ElementValidationReportsException {
        try {

            if (getStore().isReadOnly()) {
                throw new IllegalStateException("node " + getElementLogString() + " is read only");
            }

            if (!isLocked()) {
                throw new IllegalStateException("node " + getElementLogString() + " not locked");
            }

            // Checked after the lock test, so an unlocked element reports "not locked" even to a
            // caller lacking CAN_CHANGE.
            checkAccess(Permission.CAN_CHANGE);

            // check rules, including children if recursive
            if (checkRules) {
                // Rules for the whole subtree are validated once here, which is why children saved
                // in the loop below skip their own rule check.
                checkSave(recursive);
            }

            // Captured before anything changes, because the release bookkeeping below must compare
            // against the revision the element had before this save.
            final long oldRevisionId = getRevisionId();

            // Persists external attributes of this element and of every BasicStoreElement below
            // it; the helper recurses into their children.
            saveExternalAttributes(revision);

            for (final BasicStoreElement child : getChildren(BasicStoreElement.class, false)) {
                saveExternalAttributes(child, revision);
            }

            // Writes pending metadata into the revision, stamps the current user as editor and
            // removes the tag attribute before the node itself is stored.
            saveMetaData(revision);
            touchEditor();
            removeAttribute("tag");

            // Runs before getStore().save so that permission entries for principals no longer in
            // the project are not persisted.
            cleanUpPermissions();

            // With updateReleaseAttributes the release markers are cleared. Without it, an element
            // that was released at its old revision moves its release mark to the new revision.
            // Example: revision 40 and releaseRevision 40, saved into 41 without updating, gives
            // releaseRevision 41, so the status stays RELEASED.
            if (isReleaseSupported() && getProject().useRelease()) {
                if (updateReleaseAttributes) {
                    _unrelease();
                } else if (oldRevisionId == getReleaseRevisionId()) {
                    setReleaseRevision(revision);
                }
            }

            // The DTO returned by the store is used at the end to refresh this element.
            final StoreElementDTO savedDTO = getStore().save(revision, this);

            // Only children that are already locked are saved, each non-recursively and without
            // rules. Unlocked children are skipped; one warning is logged on the first skip, and a
            // summary with counts follows the loop.
            if (recursive) {

                int notLocked = 0;
                int count = 0;
                boolean firstWarnLogged = false;

                for (final DefaultStoreElement element : getChildren(DefaultStoreElement.class, true)) {

                    count++;
                    if (element.isLocked()) {

                        element.save(revision, false, updateReleaseAttributes, false);

                    } else {
                        notLocked++;

                        if (!firstWarnLogged) {
                            Logging.logWarning("possible performance bottle neck : found not locked element during recursive save call - use non recursive save call", LOGGER);
                            firstWarnLogged = true;
                        }

                    }

                }

                if (notLocked > 0) {
                    Logging.logWarning("performance bottle neck detected - " + notLocked + " of " + count + " elements not locked and therefore not saved during recursive save call - use non recursive save call", LOGGER);
                }
            }


            // Forced refresh so the local copy takes over server-assigned values even if the
            // revision number is equal.
            refresh(savedDTO, true, true);
        } catch (UploadRejectedException e) {
            e.setStoreElement(this);
            throw e;
        } catch (RuntimeException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new AccessIOException("Unable to save node: " + e, e);
        }
    }

    /**
     * Drops permission entries for principals that are no longer a group or user of the project.
     * The attribute is rewritten only when retainOnly reports a change. The rewrite runs under
     * privileged CAN_CHANGE_PERMISSION access, so a save by a user without that right still
     * succeeds.
     */
    private void cleanUpPermissions() {
        final PermissionMap permissionMap = getPermissionMap();
        if (!permissionMap.isEmpty()) {
            final Set<Long> principalIds = getPrincipalIds(getProject());
            if (permissionMap.retainOnly(principalIds)) {
                requestPrivilegedAccess(Permission.CAN_CHANGE_PERMISSION);
                try {
                    setPermission(permissionMap);
                } finally {
                    returnPrivilegedAccess(Permission.CAN_CHANGE_PERMISSION);
                }
            }
        }
    }

    /**
     * Union of all group and user ids of the project, sized for both lists up front.
     */
    @SuppressWarnings({"TypeMayBeWeakened"})
    private static Set<Long> getPrincipalIds(final Project project) {
        final List<Group> groups = project.getGroups();
        final List<User> users = project.getUsers();
        final HashSet<Long> result = new HashSet<Long>(groups.size() + users.size());
        for (final Principal principal : groups) {
            result.add(principal.getId());
        }
        for (final Principal principal : users) {
            result.add(principal.getId());
        }
        return result;
    }

    /**
     * Führt die Standard-Validierungen des Knotens vor dem Speichern durch.
     *
     * @param recursive Sollen untergeordnete Knoten mitvalidiert werden?
     */
    protected void checkSave(final boolean recursive) {
        // Only SAVE-scope rules apply here; RELEASE rules are checked separately in checkRelease.
        final ElementsValidationCollector validationCollector = new ElementsValidationCollector();
        DataProviderHelper.validate(validationCollector, this, Rule.Scope.SAVE, recursive, false, true);
        validationCollector.throwIfInvalid();
    }

    /**
     * Depth-first: the node first, then each BasicStoreElement child and its subtree, all into the
     * same revision.
     */
    private void saveExternalAttributes(final BasicStoreElement node, final Revision revision) throws IOException {
        node.saveExternalAttributes(revision);
        for (final BasicStoreElement child : node.getChildren(BasicStoreElement.class, false)) {
            saveExternalAttributes(child, revision);
        }
    }

    /**
     * The revision comment joins keywords with '$' and '=', the same format used by move, revert
     * and package operations, carrying the uid or, without one, the name.
     */
    @Override
    public void delete() throws LockException {
        final String comment = ("delete" + '$' + "childUid" + '=' + (hasUid() ? getUid() : getName()));
        delete(createDummyRevison(comment));
    }

    /**
     * Deletes the element on the server, which returns the parent's new DTO and the ids of every
     * element removed with it. Local state is then torn down in a fixed order. Listeners are told
     * about each removal while the cache still holds the elements and their parent links. Next,
     * the parent is refreshed, and cache entries and locks for all removed ids are dropped. Last,
     * this element is marked deleted and detached from the parent's child list.
     */
    public void delete(final Revision revision) throws LockException {

        // Fails before any server call if the caller may not delete.
        checkDeletePermission();

        try {

            final DefaultStoreRoot store = getStore();
            final DefaultStoreElement parent = getParent();
            // Only checked with assertions enabled; a root element has no parent and would fail
            // later instead.
            assert parent != null : "parent is null";

            final StoreManager storeManager = getConnection().getManager(StoreManager.class);
            final Pair<StoreElementDTO, List<Long>> deleteResult = storeManager.deleteElement(revision, null, getProject().getId(), getStore().getType().getName(), getId(), getSessionId());

            // The key of the pair is the parent's updated DTO; the value lists all removed ids,
            // including this element's.
            final List<Long> ids = deleteResult.getValue();

            // remove deleted elements and their subtrees from the store and cache
            for (final Long id : ids) {
                // Only cached elements need a removal event; uncached ids have no local instance.
                final DefaultStoreElement element = store.getElementCache().getStoreElementIfCached(id);
                if (element != null) {
                    store.elementRemoved(element, element.getParent());
                }
            }

            parent.refreshNodeOnly(deleteResult.getKey());
            store.removeStoreElementsFromCache(ids);
            store.removeLocks(ids);
            // Must come after the removal loop, which still reads parent links through getParent.
            setParentId(null); // Element als gelöscht markieren

            //entfernen der id aus der id liste des parents
            _requestPrivilegedAccess();
            // Privileged access lets the parent's child list change even if the caller lacks
            // change rights on the parent itself.
            try {
                parent.removeChild(this);
            } finally {
                _returnPrivilegedAccess();
            }

            store.informListeners();
        } catch (LockedException e) {
            final User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
            final String msg = "unable to delete " + this.getElementLogString() + " - parent locked by '" + user + '\'';
            throw new LockException(msg, user, e.getObjectId());
        } catch (ElementNotFoundException e) {
            throw new AccessRuntimeException(e);
        }
    }

    /**
     * Rereads the store element and all of its referenced elements from the server and removes all cached attributes (e.g. childs).
     */
    void refreshWithReferences() {
        // Re-reads this element, its cached descendants and every cached element they reference,
        // in one server round trip. The request map is keyed by (remote, project id), then store
        // type, then element id, and its values are the local revisions. Example: element 5 at
        // revision 10 referencing media 7 at revision 3 in the same project gives {(null, P): {its
        // store type: {5: 10}, MEDIASTORE: {7: 3}}}, if the reference's remote is null.
        final List<DefaultStoreElement> elements = new ArrayList<DefaultStoreElement>();
        elements.add(this);
        collectCachedChildren(elements, this);

        // reread attributes and childs
        clearCachedAttributes();

        // Nested request map; the local project uses a null remote key.
        final Map<Pair<String, Long>, Map<Store.Type, Map<Long, Long>>> projectsMap = new HashMap<Pair<String, Long>, Map<Store.Type, Map<Long, Long>>>();
        final EnumMap<Store.Type, Map<Long, Long>> localType2Elements = new EnumMap<Store.Type, Map<Long, Long>>(Store.Type.class);
        final Map<Long, Long> storeLocalId2Revision = new HashMap<Long, Long>();
        localType2Elements.put(getStore().getType(), storeLocalId2Revision);
        projectsMap.put(Pair.create(null, getProject().getId()), localType2Elements);

        // Locked elements are left out, so refreshing never overwrites edits this session has not
        // saved yet.
        for (final DefaultStoreElement element : elements) {
            if (!element.isLocked()) {
                storeLocalId2Revision.put(element.getId(), element.getRevisionId());
            }

            // Outgoing references are queried per element from the ReferenceManager.
            for (final ReferenceEntry ref : element.getOutgoingReferences()) {
                final AbstractEntry<?> entry = (AbstractEntry<?>) ref;

                final IDProvider referencedElement = entry.getReferencedElementIfCached();
                // A reference whose target was never loaded is only reset, so it is resolved fresh
                // on next access.
                if (referencedElement == null) {
                    // referenced object not read till now, thus reference entry is still marked as "unavailable"
                    entry.unmarkUnavailable();
                } else {
                    // References to other projects or remote servers get their own key, so
                    // refreshAll can pick the right user service later.
                    final Pair<String, Long> projectKey = Pair.create(ref.getRemote(), ref.getProjectId());
                    Map<Store.Type, Map<Long, Long>> type2Elements = projectsMap.get(projectKey);
                    if (type2Elements == null) {
                        type2Elements = new EnumMap<Store.Type, Map<Long, Long>>(Store.Type.class);
                        projectsMap.put(projectKey, type2Elements);
                    }
                    final Store.Type type = ref.getStoreType();
                    Map<Long, Long> id2Revision = type2Elements.get(type);
                    if (id2Revision == null) {
                        id2Revision = new HashMap<Long, Long>();
                        type2Elements.put(type, id2Revision);
                    }
                    // Only targets of this class carry a revision id; other targets create map
                    // entries but add no id.
                    if (referencedElement instanceof DefaultStoreElement) {
                        final DefaultStoreElement defaultStoreElement = (DefaultStoreElement) referencedElement;
                        id2Revision.put(defaultStoreElement.getId(), defaultStoreElement.getRevisionId());
                    }
                }
            }
        }

        // The server answers with DTOs grouped the same way as the request, which refreshAll
        // applies store by store.
        final Map<Pair<String, Long>, Map<Store.Type, List<StoreElementDTO>>> elementsToBeRefreshed = getManager(StoreManager.class).getElements(projectsMap, getStore().isRelease());
        refreshAll(elementsToBeRefreshed);
    }

    /**
     * Forced: reloads every cached element of the subtree, including locked ones.
     */
    public void forceRefresh() {
        refresh(true);
    }

    /**
     * Unforced: keeps locked elements and pending edits.
     */
    @Override
    public void refresh() {
        refresh(false);
    }

    /**
     * Collects this element and its cached descendants, then asks the store to reload them. A
     * forced refresh sends plain ids with the force flag. An unforced one sends id-to-revision
     * pairs for unlocked elements only, so locked elements keep their local state.
     */
    private void refresh(boolean force) {
        // collect all cached IDProvider instances in this tree
        final List<DefaultStoreElement> elements = new ArrayList<DefaultStoreElement>();
        elements.add(this);
        collectCachedChildren(elements, this);

        // Pending (sticky) external edits of this element are discarded only on an unforced
        // refresh and only when it is unlocked. Those edits cannot be saved without a lock anyway.
        if (!force && !isLocked()) {
            getExternalAttributeMap().removeStickyEntries();
        }

        if (force) {
            List<Long> ids = new ArrayList<Long>();
            for (DefaultStoreElement element : elements) {
                ids.add(element.getId());
            }
            getStore().refreshElements(ids, true);
        } else {
            // Revisions let the store compare the local state with the server's.
            final Map<Long, Long> id2revision = new HashMap<Long, Long>();

            for (final DefaultStoreElement element : elements) {

                if (!element.isLocked()) {
                    id2revision.put(element.getId(), element.getRevisionId());
                }

            }


            getStore().refreshElements(id2revision);
        }
    }

    /**
     * Depth-first, pre-order collection of children that are already cached. An uncached child and
     * its whole subtree are skipped, so collecting never forces loads from the server.
     */
    private static void collectCachedChildren(final Collection<DefaultStoreElement> collection, final DefaultStoreElement root) {
        for (final Long id : root.getIdChilds()) {
            final DefaultStoreElement child = root.getStore().getStoreElementIfCached(id);
            if (child != null) {
                collection.add(child);
                collectCachedChildren(collection, child);
            }
        }
    }

    /**
     * Applies the DTOs grouped by (remote, project) and store type. Each group is written into the
     * matching store, with the same release flag as this element's store. A project that cannot be
     * resolved to a user service is logged and skipped without failing the whole refresh.
     */
    private void refreshAll(final Map<Pair<String, Long>, Map<Store.Type, List<StoreElementDTO>>> dtos) {
        for (final Map.Entry<Pair<String, Long>, Map<Store.Type, List<StoreElementDTO>>> prj2info : dtos.entrySet()) {
            final Pair<String, Long> entry = prj2info.getKey();
            final String remote = entry.getKey();
            final Long projectId = entry.getValue();

            for (final Map.Entry<Store.Type, List<StoreElementDTO>> type2dtos : prj2info.getValue().entrySet()) {

                // A non-null remote selects a remote user service; otherwise the project is looked
                // up by id on this connection.
                final UserService userService = remote != null ?
                    getUserService().getRemoteUserService(remote) :
                    getConnection().getProjectById(projectId).getUserService();

                if (userService != null) {
                    final DefaultStoreRoot store = (DefaultStoreRoot) userService.getStore(type2dtos.getKey(), getStore().isRelease());
                    store._refreshElements(type2dtos.getValue(), false);
                } else {
                    Logging.logWarning("refresh, couldn't access project " + projectId, LOGGER);
                }

            }
        }
    }

    /**
     * reread attributes
     */
    @Override
    void refreshNodeOnly() throws ElementNotFoundException, IOException {
        // Reloads only this element's own node from the server. If the server no longer has it,
        // the element is marked deleted instead of throwing. If the server's revision is not newer
        // than the local one, nothing changes.
        try {
            final StoreManager storeManager = getConnection().getManager(StoreManager.class);
            final DefaultStoreRoot store = getStore();
            final StoreElementDTO dto = storeManager.getElement(getProject().getId(), store.getType().getName(), getId(), store.isRelease());
            if (dto == null) {
                // element no longer exists, mark it as deleted
                setParentId(null);
                return;
            }

            // reread only when dto is newer
            if (dto.getRevisionId() <= getRevisionId()) {
                // Example: local revision 15, server 15: no change; server 16: re-parse.
                return;
            }

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("refresh " + getId() + ", local revision " + getRevisionId() + ", dto revision " + dto.getRevisionId(), LOGGER);
            }

            refreshNodeOnly(dto);
        } catch (IllegalStateException e) {
            // An IllegalStateException while reading local state, for example from getStore or
            // getRevisionId, is reported as the element already being gone.
            throw new ElementNotFoundException("element already deleted!");
        }
    }

    /**
     * Parses the DTO into a temporary element of the same class and copies its values into this
     * instance. Listeners are not informed and attributes are not force-updated. The store's cache
     * entry is then refreshed from the same DTO.
     */
    private void refreshNodeOnly(final StoreElementDTO dto) {
        final DefaultStoreRoot store = getStore();
        final IDProvider element = AccessStoreBuilder.parse(new AccessStoreContext(store), store, dto);

        // Checked only with assertions enabled; a DTO of another type would otherwise copy
        // mismatched values.
        assert element.getClass() == getClass() : "cannot refresh instance of " + getClass().getName() + " with an instance of " + element.getClass().getName();

        updateValues((AbstractStoreElement) element, false, true, false);
        store.getElementCache().refresh(getStore().getType(), Collections.singletonList(dto), true);
    }

    /**
     * Unforced, with listener notification.
     */
    public void refresh(final StoreElementDTO dto) {
        refresh(dto, false, true);
    }

    /**
     * Synchronized so two refreshes of the same instance cannot interleave their clear-and-copy
     * steps. A DTO older than the local copy is always ignored, and an equal one only when not
     * forced. Example: local 12 with DTO 11 is skipped; DTO 12 is skipped unless forced; DTO 13 is
     * applied.
     */
    public synchronized void refresh(final StoreElementDTO dto, final boolean force, final boolean informListeners) {
        final long localRevision = getRevisionId();
        if (localRevision > dto.getRevisionId()) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("skip refresh for " + getId() + ", local revision is " + localRevision + ", dto revision is " + dto.getRevisionId(), LOGGER);
            }
            return;
        }

        if (!force && localRevision == dto.getRevisionId()) {
            return;
        }

        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("refresh " + getId() + ", local revision " + localRevision + ", dto revision " + dto.getRevisionId(), LOGGER);
        }

        final DefaultStoreRoot store = getStore();
        // The parse context is given the element cache, so the temporary element resolves related
        // elements from it.
        final IDProvider element = AccessStoreBuilder.parse(new AccessStoreContext(getStore().getElementCache(), store), store, dto);

        assert element.getClass() == getClass() :
            "cannot refresh instance of " + getClass().getSimpleName() + '[' + getId() + "] with an instance of " + element.getClass().getSimpleName() + '[' + element.getId() + ']';

        // Clears unsaved external changes, cached permissions, id and revision before copying, so
        // nothing stale survives the update.
        clearCachedAttributes();

        // The force flag doubles as the updateAttributes argument, so only forced refreshes
        // overwrite attributes wholesale.
        updateValues((AbstractStoreElement) element, false, true, force);
        if (informListeners) {
            store.informListeners();
        }
    }

    /**
     * Time of the element's revision; the first call may fetch the revision from the server.
     */
    @Override
    public long getLastChanged() {
        return getRevision().getCommitOrCreationTime();
    }

    /**
     * Both touchLastChange variants are kept only as deprecated empty methods; the time now comes
     * from the revision.
     */
    @Deprecated
    public void touchLastChange() {
    }

    @Deprecated
    public void touchLastChange(final long ignored) {
    }

    /**
     * Without release handling, the last editor counts as releaser. Otherwise the editor of the
     * release revision is returned, or null when never released. Any failure is logged and yields
     * null rather than propagating.
     */
    @Override
    public User getReleasedBy() {
        if (!getProject().useRelease()) {
            return getEditor();
        }

        try {
            final Revision releaseRevision = getReleaseRevision();
            if (releaseRevision == null) {
                return null;
            }
            final long editorId = releaseRevision.getEditorId();
            return getConnection().getService(AdminService.class).getUserStorage().getUserByID(editorId);
        } catch (final Exception e) {
            Logging.logError("DefaultStoreElement.getReleasedBy() - " + e, e, DefaultStoreElement.class);
            return null;
        }
    }

    /**
     * Reads the user id from the editor attribute. A missing attribute gives null, and parse or
     * lookup failures are logged and also give null.
     */
    @Override
    public User getEditor() {
        try {
            final String value = getAttribute("editor");
            if (value == null) {
                return null;
            }
            final long editor = Long.parseLong(value);
            return getConnection().getService(AdminService.class).getUserStorage().getUserByID(editor);
        } catch (Exception e) {
            Logging.logError("DefaultStoreElement.getEditor() - " + e, e, DefaultStoreElement.class);
            return null;
        }
    }

    /**
     * The user must be non-null; only its id is stored.
     */
    public void setEditor(final User user) {
        setAttribute("editor", Long.toString(user.getId()));
    }

    /**
     * Stamps the session's current user; save and import call this for every stored node.
     */
    public void touchEditor() {
        setAttribute("editor", Long.toString(getUser().getId()));
    }

    /**
     * Copies revision-related attributes from a freshly parsed element. It returns false, touching
     * nothing, when the revision attribute is unchanged.
     */
    @Override
    protected boolean updateRevision(final AbstractStoreElement element) {
        if (!hasAttributeChanged(ATTRIBUTE_REVISION, element)) {
            return false;
        }

        setAttribute(ATTRIBUTE_REVISION, element.getAttribute(ATTRIBUTE_REVISION));
        setAttribute(ATTRIBUTE_RELEASED_BY, element.getAttribute(ATTRIBUTE_RELEASED_BY));
        setAttribute(ATTRIBUTE_RELEASED_REQUESTED_BY, element.getAttribute(ATTRIBUTE_RELEASED_REQUESTED_BY));

        // The cached Revision belongs to the old number and must be re-resolved.
        _revision = null;

        // The cached release Revision is dropped only when the release attribute actually changed.
        if (hasAttributeChanged(ATTRIBUTE_RELEASE_REVISION, element)) {
            setAttribute(ATTRIBUTE_RELEASE_REVISION, element.getAttribute(ATTRIBUTE_RELEASE_REVISION));
            getExternalAttributeMap().remove(ATTRIBUTE_RELEASE_REVISION);
        }

        return true;
    }

    /**
     * Null-safe comparison, so a missing attribute on both sides counts as unchanged.
     */
    private boolean hasAttributeChanged(final String attributeName, final AbstractStoreElement element) {
        final String currentValue = getAttribute(attributeName);
        final String providedValue = element.getAttribute(attributeName);
        return !Objects.equal(currentValue, providedValue);
    }

    /**
     * Copies values from another instance unless it is not newer. The copy is skipped only when
     * both revisions are known (not -1) and the local one is greater or equal. Example: local 20,
     * incoming 18 skips; local -1 always updates. The childList flag is passed on as the
     * updateAttributes argument.
     */
    public void updateValues(final DefaultStoreElement element, final boolean childList) {
        if (getRevisionId() != -1 && element.getRevisionId() != -1 && getRevisionId() >= element.getRevisionId()) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Skipping update of element " + getId() + ", current revision: " + getRevisionId() + ", update revision: " + element.getRevisionId(), LOGGER);
            }
        } else {
            updateValues(element, true, true, childList);
        }
    }

    /**
     * Merges language-info children by language before the generic child update. An existing node
     * of the same language keeps its instance and only takes the new attributes, so anyone holding
     * it stays valid. Example: old [de, en], new [en, fr] gives [updated old en, new fr]; old de
     * is dropped.
     */
    @Override
    protected void updateSimpleChilds(
            final List<AbstractStoreElement> oldChildren,
            final List<AbstractStoreElement> newChildren) {

        // A null abbreviation is a valid HashMap key, so all language-less info nodes share one
        // slot.
        final Map<String, AbstractStoreElement> oldLangChildren = new HashMap<String, AbstractStoreElement>();
        for (final AbstractStoreElement oldLangChild : oldChildren) {
            if (oldLangChild instanceof LanguageInfo) {
                final String language = getLanguageAbbreviation((LanguageInfo) oldLangChild);
                oldLangChildren.put(language, oldLangChild);
            }
        }

        final List<AbstractStoreElement> updatedChildren = new ArrayList<AbstractStoreElement>(newChildren.size());
        final Set<String> processedLangNodes = new HashSet<String>();
        for (final AbstractStoreElement newChild : newChildren) {

            if (newChild instanceof LanguageInfo) {
                final String language = getLanguageAbbreviation((LanguageInfo) newChild);

                // Only the first new child per language is kept; later duplicates are dropped.
                if (processedLangNodes.add(language)) {
                    final AbstractStoreElement oldLangNode = oldLangChildren.get(language);
                    if (oldLangNode != null) {
                        oldLangNode.updateAttributes(newChild);
                        updatedChildren.add(oldLangNode);
                    } else {
                        updatedChildren.add(newChild);
                    }
                }
            } else {
                updatedChildren.add(newChild);
            }
        }

        super.updateSimpleChilds(oldChildren, updatedChildren);
    }

    /**
     * LanguageInfoImpl stores its abbreviation directly; other implementations go through their
     * Language, which may be null.
     */
    private static String getLanguageAbbreviation(final LanguageInfo languageInfo) {
        if (languageInfo instanceof LanguageInfoImpl) {
            return ((LanguageInfoImpl) languageInfo).getLanguageAbbreviation();
        } else {
            final Language language = languageInfo.getLanguage();

            if (language != null) {
                return language.getAbbreviation();
            } else {
                return null;
            }
        }
    }

    /**
     * Copies values from the parsed element while keeping this element's identity. The id is
     * captured first and written back afterwards, so copied attributes can never re-key the
     * element. The instance is then re-registered in the store cache. Cached Permission objects
     * are updated in place rather than dropped, so holders of them see the new state.
     */
    @Override
    public void updateValues(final AbstractStoreElement element, final boolean informListeners, final boolean replaceChilds, final boolean updateAttributes) {
        _requestPrivilegedAccess();
        try {
            final long id = getId();

            super.updateValues(element, informListeners, replaceChilds, updateAttributes);

            setAttribute(ATTRIBUTE_ID, Long.toString(id));
            this._longId = null;
            this._revision = null;

            getStore().addStoreElementToCache(this);

            // Same lock as getPermission, so no permission is created while others are updated.
            synchronized (_permissionCache) {
                for (final Permission permission : _permissionCache.values()) {
                    ((PermissionImpl) permission).update();
                }
            }
        } finally {
            _returnPrivilegedAccess();
        }
    }

    /**
     * Compares the releaseRevision and revision attributes as strings. Example: "41" and "41"
     * gives RELEASED; "40" against "41" gives CHANGED; an empty release attribute gives
     * NEVER_RELEASED. Projects without release count everything as RELEASED.
     */
    @Override
    public int getReleaseStatus() {
        if (!getProject().useRelease()) {
            return IDProvider.RELEASED;
        }

        final String releaseRevision = getAttribute(ATTRIBUTE_RELEASE_REVISION);
        if (StringUtil.isEmpty(releaseRevision)) {
            return IDProvider.NEVER_RELEASED;
        }

        if (releaseRevision.equals(getAttribute(ATTRIBUTE_REVISION))) {
            return IDProvider.RELEASED;
        }

        return IDProvider.CHANGED;
    }

    /**
     * True only for RELEASED; CHANGED elements are not considered released.
     */
    @Override
    public boolean isReleased() {
        return getReleaseStatus() == IDProvider.RELEASED;
    }

    /**
     * Liefert die PermissionMap.
     *
     * @return die PermissionMap
     */
    public PermissionMap getPermissionMap() {
        // An empty attribute yields a new empty map on every call, and nothing is cached.
        // Otherwise the attribute is parsed once and cached. The setPermission and
        // removePermission methods mutate the returned map and write it back through
        // setPermission(PermissionMap).
        final String permAttribute = getAttribute(ATTRIBUTE_PERM);
        if (StringUtil.isEmpty(permAttribute)) {
            return new PermissionMap("");
        }

        PermissionMap permissionMap = (PermissionMap) getExternalAttributeMap().get(ATTRIBUTE_PERM);

        if (permissionMap == null) {
            permissionMap = new PermissionMap(permAttribute);
            getExternalAttributeMap().put(ATTRIBUTE_PERM, permissionMap, false);
        }

        return permissionMap;
    }

    /**
     * Only principals that currently belong to the project are listed, groups first, each in the
     * project's order. Ids in the map without a matching principal are skipped.
     */
    @Override
    public List<Principal> getDefinedPrincipalPermissions() {
        final List<Principal> result = new ArrayList<Principal>();

        final PermissionMap treePermission = getPermissionMap();
        for (final Group group : getProject().getGroups()) {
            if (treePermission.containsKey(group.getId())) {
                result.add(group);
            }
        }

        for (final User user : getProject().getUsers()) {
            if (treePermission.containsKey(user.getId())) {
                result.add(user);
            }
        }

        return result;
    }

    /**
     * Same listing as getDefinedPrincipalPermissions, but over the merged map from
     * getTreePermission.
     */
    @Override
    public List<Principal> getInheritedPrincipalPermissions() {
        final List<Principal> result = new ArrayList<Principal>();

        final PermissionMap treePermission = getTreePermission();
        for (final Group group : getProject().getGroups()) {
            if (treePermission.containsKey(group.getId())) {
                result.add(group);
            }
        }

        for (final User user : getProject().getUsers()) {
            if (treePermission.containsKey(user.getId())) {
                result.add(user);
            }
        }

        return result;
    }

    @Override
    public boolean isPermissionSupported() {
        return true;
    }

    /**
     * Looks only at the raw attribute; nothing is parsed.
     */
    @Override
    public boolean hasPermissions() {
        final String permString = getAttribute(ATTRIBUTE_PERM);
        return !StringUtil.isEmpty(permString);
    }

    /**
     * Uses the session's current user.
     */
    @Override
    public Permission getPermission() {
        return getPermission(getUser());
    }

    /**
     * Returns the cached permission for the user or creates and caches one. The check and insert
     * happen under one lock, so concurrent callers get the same instance while it stays cached.
     */
    @Override
    public Permission getPermission(final User user) {
        final Permission permission;
        synchronized (_permissionCache) {
            Permission permission1 = _permissionCache.get(user);
            if (permission1 == null) {
                permission1 = createPermission(user);
                _permissionCache.put(user, permission1);
            }
            permission = permission1;
        }
        return permission;
    }

    private PermissionImpl createPermission(final User user) {
        return new PermissionImpl(getProject(), this, user);
    }

    @Override
    public Permission getPermission(final Group group) {
        final Permission permission;
        synchronized (_permissionCache) {
            Permission permission1 = _permissionCache.get(group);
            if (permission1 == null) {
                permission1 = createPermission(group);
                _permissionCache.put(group, permission1);
            }
            permission = permission1;
        }
        return permission;
    }

    private PermissionImpl createPermission(final Group group) {
        return new PermissionImpl(getProject(), this, group);
    }

    /**
     * Each permission setter and remover requires CAN_CHANGE_PERMISSION. The setters copy the
     * flags out of a PermissionImpl, so another Permission implementation fails with
     * ClassCastException.
     */
    @Override
    public void setPermission(final User user, final Permission permission) {
        checkAccess(Permission.CAN_CHANGE_PERMISSION);

        final PermissionMap perm = getPermissionMap();
        perm.put(user.getId(), ((PermissionImpl) permission).getFlags());
        setPermission(perm);
    }

    /**
     * All given users receive the same flags; one attribute write covers the whole array.
     */
    @Override
    public void setPermission(final User[] users, final Permission permission) {
        checkAccess(Permission.CAN_CHANGE_PERMISSION);

        final PermissionMap perm = getPermissionMap();
        for (final User user : users) {
            perm.put(user.getId(), ((PermissionImpl) permission).getFlags());
        }
        setPermission(perm);
    }

    @Override
    public void setPermission(final Group group, final Permission permission) {
        checkAccess(Permission.CAN_CHANGE_PERMISSION);

        final PermissionMap perm = getPermissionMap();
        perm.put(group.getId(), ((PermissionImpl) permission).getFlags());
        setPermission(perm);
    }

    /**
     * Removing a principal that has no entry still rewrites the attribute unchanged.
     */
    @Override
    public void removePermission(final User user) {
        checkAccess(Permission.CAN_CHANGE_PERMISSION);

        final PermissionMap perm = getPermissionMap();
        perm.remove(user.getId());
        setPermission(perm);
    }

    @Override
    public void removePermission(final User[] users) {
        checkAccess(Permission.CAN_CHANGE_PERMISSION);

        final PermissionMap perm = getPermissionMap();
        for (final User user : users) {
            perm.remove(user.getId());
        }
        setPermission(perm);
    }

    @Override
    public void removePermission(final Group group) {
        checkAccess(Permission.CAN_CHANGE_PERMISSION);

        final PermissionMap perm = getPermissionMap();
        perm.remove(group.getId());
        setPermission(perm);
    }

    /**
     * Serializes the map into the perm attribute and clears the per-principal cache, so every
     * Permission is rebuilt from the new flags on its next request.
     */
    private void setPermission(final PermissionMap perm) {
        setAttribute(ATTRIBUTE_PERM, perm.toString());
        clearPermissionCache();
    }

    /**
     * Resets all derived state: external attribute changes are undone, cached permissions are
     * dropped, and id and revision will be re-parsed on next access.
     */
    @Override
    protected void clearCachedAttributes() {
        undoExternalChanges();
        clearPermissionCache();
        this._longId = null;
        this._revision = null;
    }

    /**
     * Synchronized on the map, like every other access to it.
     */
    private void clearPermissionCache() {
        synchronized (_permissionCache) {
            _permissionCache.clear();
        }
    }

    /**
     * Fallback name built from the element type and id; for id 42 it ends in " (ID=42)".
     */
    @Override
    public String getName() {
        return getElementType() + " (ID=" + getId() + ')';
    }

    /**
     * Guarded only by assertions. With assertions off, this base class's getUidAttribute throws
     * UnsupportedOperationException for elements without a uid.
     */
    @Override
    public String getUid() {
        assert hasUid() : getClass().getName() + ".getUid(): unique identifier not supported!";

        final String ui = getAttribute(getUidAttribute());
        assert ui != null : getClass().getName() + ".getUid(): attribute '" + getUidAttribute() + "' must be set\n" + this;
        return ui;
    }

    /**
     * Subclasses that support uids must override this; import's getNewID calls it for uid
     * elements.
     */
    @Override
    public UidType getUidType() {
        throw new UnsupportedOperationException(getClass().getName() + ".getUidType(): unique identifier not supported!");
    }

    /**
     * Always creates the language info if it is missing.
     */
    @Override
    public LanguageInfo getLanguageInfo(final Language language) {
        final LanguageInfo result = getLanguageInfo(language, true);
        assert result != null : "creation of language info node failed - " + toXml(false);
        return result;
    }

    /**
     * @param language the language of the language info
     * @param createOnDemand determine if the language info should be created if it doesn't exist
     * @return the Language Info object or null if no language info within that language exists
     */
    public LanguageInfo getLanguageInfo(final Language language, final boolean createOnDemand) {
        // Fast path without locking when the node already exists.
        LanguageInfo languageInfo = _getLanguageInfo(language.getAbbreviation());
        if (languageInfo != null) {
            return languageInfo;
        }

        if (!createOnDemand) {
            return null;
        }

        // A project language that is not editorial is allowed but logged at debug level with a
        // stack trace, so the caller can be traced. A language outside the project is rejected.
        if (!getProject().getEditorialLanguages().contains(language)) {
            if (getProject().getLanguages().contains(language)) {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("create language info node with language '" + language + "' which is no editorial language", new Exception(), LOGGER);
                }
            } else {
                throw new IllegalArgumentException("language '" + language + "' invalid for project '" + getProject().getName() + '\'');
            }
        }

        // Privileged access lets the new child node be created even if the caller lacks append
        // rights. The lookup is repeated under this element's monitor, so two threads cannot both
        // create a node for the same language.
        _requestPrivilegedAccess();
        try {
            // check for a race condition
            synchronized (this) {
                languageInfo = _getLanguageInfo(language.getAbbreviation());
                if (languageInfo != null) {
                    return languageInfo;
                }

                return StoreElementFactory.createLanguageInfo(this, language);
            }
        } finally {
            _returnPrivilegedAccess();
        }
    }

    /**
     * Linear search over direct LanguageInfoImpl children by abbreviation; the first match wins.
     */
    private LanguageInfo _getLanguageInfo(final String langAbbreviation) {
        for (final LanguageInfoImpl langInfo : getChildren(LanguageInfoImpl.class, false)) {
            if (langAbbreviation.equals(langInfo.getLanguageAbbreviation())) {
                return langInfo;
            }
        }
        return null;
    }

    /**
     * Standardwert: <code>false</code>
     */
    @Override
    public boolean hasUid() {
        return false;
    }

    /**
     * The permission check runs after the null check, and the value goes into whatever attribute
     * the subclass names.
     */
    @Override
    public void setUid(final String value) {
        if (value == null) throw new NullPointerException();

        checkAccess(Permission.CAN_CHANGE);
        setAttribute(getUidAttribute(), value);
    }

    /**
     * Standardwert: methode wirft <code>UnsupportedOperationException</code>
     */
    public String getUidAttribute() {
        // Base classes without uid support fail here; getUid, setUid and getPackagePoolBaseName
        // rely on the hasUid guard.
        throw new UnsupportedOperationException(getClass().getName() + ".getUidAttribute(): unique identifier not supported!");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        // Raw attribute value; null when the name attribute is not set.
        return getAttribute(getDisplayNameAttribute());
    }

    /**
     * Requires CAN_CHANGE like every other attribute setter in this class.
     */
    protected void setDisplayName(final String value) {
        checkAccess(Permission.CAN_CHANGE);
        setAttribute(getDisplayNameAttribute(), value);
    }

    /**
     * Default attribute name for display names; subclasses may use another.
     */
    public String getDisplayNameAttribute() {
        return "name";
    }

    /**
     * Falls back step by step: the language's info node, the master language's node (first
     * editorial language), the uid, the plain display-name attribute, and finally getName.
     * Example: English requested with an empty name and German master named "Start" returns
     * "Start". A null language skips straight to the uid step.
     */
    @Override
    public String getDisplayName(Language lang) {
        if (lang != null) {
            LanguageInfo languageInfo = _getLanguageInfo(lang.getAbbreviation());

            if (languageInfo == null || StringUtil.isEmpty(languageInfo.getDisplayName())) {
                // If no Language Info object exists for the selected (valid) language or the display name
                // attribute of this object is empty, the value of the Language Info object with the master
                // language is used instead.

                Language masterLanguage = getProject().getEditorialLanguages().get(0);

                // Identity comparison; asking for the master language itself does not repeat the
                // lookup.
                if (lang != masterLanguage) {
                    languageInfo = _getLanguageInfo(masterLanguage.getAbbreviation());
                }
            }

            if (languageInfo != null) {
                String result = languageInfo.getDisplayName();
                if (!StringUtil.isEmpty(result)) {
                    return result;
                }
            }
        }

        if (hasUid()) {
            return getUid();
        }

        String displayName = getDisplayName();
        return displayName != null ? displayName : getName();
    }

    /**
     * A null name never creates an info node; it only clears an existing one.
     */
    @Override
    public void setDisplayName(Language language, String displayName) {
        LanguageInfo languageInfo = getLanguageInfo(language, displayName != null);
        if (languageInfo != null) {
            languageInfo.setDisplayName(displayName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Revision> getHistory() {
        // Full time range and no filter; the 0 for maxCount is passed to the server unchanged.
        return this.getHistory(UNTIL_NOW.getTime(), EVER_SINCE.getTime(), 0, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Revision> getHistory(
        final Date before,
        final Date after,
        final int maxCount,
        final Filter<Revision> filter) {
        // Dates are converted to epoch milliseconds.
        return this.getHistory(before.getTime(), after.getTime(), maxCount, filter);
    }

    /**
     * The history query runs on the server; I/O errors become the unchecked IOError.
     */
    private List<Revision> getHistory(
        final long before,
        final long after,
        final int maxCount,
        final Filter<Revision> filter) {

        try {
            final StoreManager storeManager = getConnection().getManager(StoreManager.class);
            return storeManager.getHistory(getProject().getId(), getStore().getType().getName(), getId(), before, after, maxCount, filter);
        } catch (IOException e) {
            throw new IOError(e);
        }
    }

    /**
     * Lists how this element differs from another version. A null reference means this element was
     * added, and that is the only contrast reported. Otherwise metadata and, for data providers,
     * data are compared with null-safe equality. A comparison the caller may not see is recorded
     * as a no-access contrast rather than failing. An empty set means no difference was found.
     */
    @Override
    public Set<Contrast> contrastWith(final IDProvider reference) {

        final Set<Contrast> contrasts = new HashSet<Contrast>();

        if (reference == null) {
            contrasts.add(new Contrast(Contrast.Type.STRUCTURE, StructureChange.ADDED));
        } else {

            final Data refData;

            // check metadata contrast
            try {
                refData = reference.getMeta();
                if (!Objects.equal(getMeta(), refData)) {
                    contrasts.add(new Contrast(Contrast.Type.META_DATA));
                }
            } catch (AccessSecurityException e) {
                contrasts.add(Contrast.noAccess(Contrast.Type.META_DATA));
            }

            // check data contrast
            if (this instanceof DataProvider) {
                // The reference side is only inspected when this element has data at all.
                final DataProvider originalDP = (DataProvider) this;

                if (reference instanceof DataProvider) {
                    final DataProvider referenceDP = (DataProvider) reference;

                    try {
                        if (!Objects.equal(originalDP.getData(), referenceDP.getData())) {
                            contrasts.add(new Contrast(Contrast.Type.DATA));
                        }
                    } catch (AccessSecurityException e) {
                        contrasts.add(Contrast.noAccess(Contrast.Type.DATA));
                    }
                } else {
                    // A reference without data cannot be compared and is reported as a type
                    // difference.
                    contrasts.add(new Contrast(Contrast.Type.TYPE, DataProvider.class));
                }

            }
        }

        return contrasts;
    }

    /**
     * Built once per element and cached, so repeated calls share the same provider.
     */
    @Override
    public ElementProvider<Revision> asRevisionProvider() {
        ElementProvider<Revision> provider = (ElementProvider<Revision>) getExternalAttributeMap().get(KEY_ELEMENT_PROVIDER);
        if (provider != null) {
            return provider;
        }

        provider = new HistoryProvider.RevisionProvider(this);
        getExternalAttributeMap().put(KEY_ELEMENT_PROVIDER, provider, false);
        return provider;
    }

    /**
     * Create a new Revision out of the Revision oldRevision for this Element.
     * The new Revision will be the current one.
     *
     * @param oldRevision      Revision to which the current element should be reverted to.
     * @param recursive        True if the revert operation should be done also on child nodes
     * @param ignoreRevertTypes defines if child list or metaData should be ignored (see {@link RevertType})
     */
    @Override
    public void revert(final Revision oldRevision, boolean recursive, final EnumSet<RevertType> ignoreRevertTypes) throws LockException {
        // Restores content from an older revision on the server, in a new revision. Reverting the
        // child list requires reverting recursively, so that combination is silently upgraded
        // after a warning. Afterwards the whole cached subtree is force-refreshed, including
        // locked elements, since the server changed them directly.
        checkAccess(Permission.CAN_CHANGE);

        try {
            if (!ignoreRevertTypes.contains(IDProvider.RevertType.CHILD_LIST) && !recursive) {
                Logging.logWarning("'child list revert' option without 'recursive' option not supported -> using 'recursive' revert", LOGGER);
                recursive = true;
            }

            final StoreManager storeManager = getConnection().getManager(StoreManager.class);
            // The comment records the source revision id in the same '$' and '=' keyword format as
            // other operations.
            final String comment = "restore content from revision" + '$' + "revertRevision" + '=' + oldRevision.getId();
            final Revision revision = createDummyRevison(comment);

            try {
                // A workflow write lock is reported as WorkflowLockException.
                storeManager.revert(getConnection().getSessionId(), revision, getProject().getId(), getStore().getType().getName(), getId(), oldRevision, recursive, ignoreRevertTypes);
            } catch (WriteLockedException e) {
                throw new WorkflowLockException("Element '" + e.getObjectId() + "' is locked by workflow!", null, e.getObjectId());
            }

            // reread everything, including the references
            this.forceRefresh();
        } catch (IOException e) {
            throw new IOError(e);
        } catch (LockedException e) {
            // A lock held by another user is translated into LockException naming the owner.
            final User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
            final String msg = "unable to revert " + this.getElementLogString() + " - object is locked by '" + user + '\'';
            throw new LockException(msg, user, e.getObjectId());
        } catch (ElementNotFoundException e) {
            throw new IllegalStateException(e.toString(), e);
        }

    }

    /**
     * Orders first by store type, then folders before non-folders, then by name ignoring case.
     * Example: in the same store, a folder compared with a page returns -1, so folders sort first.
     * When either name is null the result is 1. A SecurityException while reading falls back to
     * the superclass ordering.
     */
    @Override
    public int compareTo(final StoreElement o) {
        if (o instanceof DefaultStoreElement) {
            try {
                // store checks
                final DefaultStoreElement dse = (DefaultStoreElement) o;
                int storeRes = this.getStore().getType().compareTo(dse.getStore().getType());

                if (storeRes != 0) {
                    return storeRes;
                }

                if (this.isFolder() == dse.isFolder()) {
                    final String a = getName();
                    if (a != null) {
                        final String b = dse.getName();
                        if (b != null) {
                            return a.compareToIgnoreCase(b);
                        }
                    }
                    // Reached only when a name is null.
                    return 1;
                } else {
                    return !this.isFolder() ? 1 : -1;
                }
            }
            catch (SecurityException e) {
            }
        }
        return super.compareTo(o);
    }

    /**
     * Only an attribute of exactly seven characters is converted; any other length, or no
     * attribute, yields null.
     */
    @Override
    public Color getColor() {
        final String colorAttribute = getAttribute(ATTRIBUTE_COLOR);
        if (colorAttribute != null) {
            if (colorAttribute.length() == 7) {
                return de.galbevo.firstspirit.common.StringUtil.string2color(colorAttribute);
            }
        }
        return null;
    }

    /**
     * Null removes the attribute instead of storing an empty value.
     */
    @Override
    public void setColor(final Color color) {
        checkAccess(Permission.CAN_CHANGE);
        if (color != null) {
            setAttribute(ATTRIBUTE_COLOR, de.galbevo.firstspirit.common.StringUtil.color2string(color));
        } else {
            removeAttribute(ATTRIBUTE_COLOR);
        }
    }

    /**
     * Setting a task only writes the attribute; no permission is checked.
     */
    @Override
    public void setTask(final Task task) {
        saveTaskAttribute(task);
    }

    /**
     * Resolves the task id in the tasks attribute through the user service. A task that belongs to
     * a different node is treated as absent. A non-numeric attribute raises NumberFormatException.
     */
    @Override
    public Task getTask() {
        final String taskAttribute = getAttribute(ATTRIBUTE_TASKS);
        if (taskAttribute != null) {
            final TaskImpl task = (TaskImpl) getUserService().getTask(Long.parseLong(taskAttribute));
            if (task != null && task.getDto().getNodeId() != getId()) {
                return null;
            }

            return task;
        } else {
            return null;
        }
    }

    @Override
    public void removeTask() {
        saveTaskAttribute(null);
    }

    /**
     * Checks only the attribute, so it can be true while getTask returns null.
     */
    @Override
    public boolean hasTask() {
        final String tasksAttribute = getAttribute(ATTRIBUTE_TASKS);
        return !StringUtil.isEmpty(tasksAttribute);
    }

    /**
     * Clearing the task also removes color and writeLock, so ending a task drops the workflow's
     * color and the write-lock marker that _setLock reads.
     */
    private void saveTaskAttribute(final Task task) {
        if (task != null) {
            setAttribute(ATTRIBUTE_TASKS, Long.toString(task.getId()));
        } else {
            removeAttribute(ATTRIBUTE_TASKS);
            removeAttribute(ATTRIBUTE_COLOR);
            removeAttribute("writeLock");
        }
    }

    /**
     * Each workflow permission method below delegates to the lazily created holder.
     */
    @Override
    public boolean isWorkflowSupported() {
        return true;
    }

    @Override
    public WorkflowPermission[] getWorkflowPermissions() {
        return getWorkflowPermissionHolder().getWorkflowPermissions();
    }

    @Override
    public WorkflowPermission getWorkflowPermission(final Workflow workflow) {
        return getWorkflowPermissionHolder().getWorkflowPermission(workflow);
    }

    /**
     * Creates and registers an empty permission for the workflow if none exists. Registering
     * persists the holder's state into the attribute.
     */
    @Override
    public WorkflowPermission getCreateWorkflowPermission(final Workflow workflow) {
        WorkflowPermission result = getWorkflowPermissionHolder().getWorkflowPermission(workflow);

        if (result == null) {
            result = new WorkflowPermissionImpl(workflow);
            getWorkflowPermissionHolder().setWorkflowPermission(result);
        }

        return result;
    }

    @Override
    public boolean inheritWorkflowPermission() {
        return getWorkflowPermissionHolder().inheritWorkflowPermission();
    }

    /**
     * Parses the attribute into a holder on first use. setIfAbsent returns any holder another
     * thread stored first, so all callers share one instance.
     */
    private WorkflowPermissionHolder getWorkflowPermissionHolder() {
        WorkflowPermissionHolder result = (WorkflowPermissionHolder) getExternalAttributeMap().get(ATTRIBUTE_WORKFLOW_PERMISSIONS);
        if (result == null) {
            result = new WorkflowPermissionHolder(this, getAttribute(ATTRIBUTE_WORKFLOW_PERMISSIONS));
            result = (WorkflowPermissionHolder) getExternalAttributeMap().setIfAbsent(ATTRIBUTE_WORKFLOW_PERMISSIONS, result, false);
        }
        return result;
    }

    @Override
    public void setInheritWorkflowPermission(final boolean inherit) {
        getWorkflowPermissionHolder().setInheritWorkflowPermission(inherit);
    }

    @Override
    public void setWorkflowPermission(final WorkflowPermission permission) {
        getWorkflowPermissionHolder().setWorkflowPermission(permission);
    }

    @Override
    public void setWorkflowPermissions(final WorkflowPermission[] permissions) {
        getWorkflowPermissionHolder().setWorkflowPermissions(permissions);
    }

    @Override
    public void removeWorkflowPermission(final Workflow workflow) {
        getWorkflowPermissionHolder().removeWorkflowPermission(workflow);
    }

    @Override
    public void removeAllWorkflowPermissions() {
        getWorkflowPermissionHolder().removeAllWorkflowPermissions();
    }

    @Override
    public boolean isWorkflowAllowed(final Workflow workflow, final User user) {
        return getWorkflowPermissionHolder().isWorkflowAllowed(workflow, user);
    }

    /**
     * Exports exactly this element through a fresh export file with the given handler attached.
     */
    @Override
    public void exportStoreElement(final OutputStream out, final ExportHandler exportHandler) throws IOException {
        final ZipExportFile exportFile = new ZipExportFile(getProject());
        exportFile.addExportHandler(exportHandler);
        exportFile.addEntry(this);
        exportFile.exportEntries(out);
        exportFile.removeExportHandler(exportHandler);
    }

    /**
     * Imports only the first entry of the archive, under its own committed revision. An empty
     * archive is an IOException. The handler is detached in finally, so it never stays attached.
     */
    @Override
    public StoreElement importStoreElement(final ZipFile exportFile, final ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException {
        final ZipExportFile export = new ZipExportFile(getProject());
        export.addImportHandler(importHandler);
        try {
            export.initEntries(exportFile);
            final ZipExportFileEntry[] entries = export.getEntries();
            if (entries.length > 0) {
                return importStoreElement(entries[0]);
            } else {
                throw new IOException("No entry found in export file!");
            }
        } finally {
            export.removeImportHandler(importHandler);
        }
    }

    /**
     * Copies the IDProvider list into a StoreElement list to match the interface type.
     */
    @Override
    public Listable<StoreElement> importStoreElements(final ZipFile exportFile, final ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException {
        final List<StoreElement> result = new ArrayList<StoreElement>();
        result.addAll(importStoreElements(exportFile, importHandler, null).toList());
        return CollectionListable.create(result);
    }

    /**
     * Imports every entry of the archive into one shared revision. Each element is inserted before
     * beforeThis, or appended when it is null. This element is refreshed once at the end, then the
     * revision is committed, instead of refreshing after each entry.
     */
    public Listable<IDProvider> importStoreElements(final ZipFile exportFile, final ImportHandler importHandler, final IDProvider beforeThis)
            throws IOException, ElementDeletedException, WorkflowLockException {
        final ZipExportFile export = new ZipExportFile(getProject());
        export.addImportHandler(importHandler);
        try {
            export.initEntries(exportFile);
            // The entry list is passed through AccessImplUtil.trim before use.
            final ZipExportFileEntry[] entries = AccessImplUtil.trim(export.getEntries());
            if (entries.length > 0) {
                final List<IDProvider> result = new ArrayList<IDProvider>();
                Revision revision = createDummyRevison("importStoreElement");
                // -1 means "no sibling", so elements are appended.
                final long beforeThisId = (beforeThis == null ? -1L : beforeThis.getId());
                DefaultStoreElement importedElement = (DefaultStoreElement) importStoreElement(entries[0], revision, beforeThisId, false);
                // The first insert replaces the dummy revision with the server's real one, which
                // the remaining entries then reuse.
                revision = importedElement.getRevision();
                result.add(importedElement);
                for (int i = 1; i < entries.length; i++) {
                    result.add(importStoreElement(entries[i], revision, beforeThisId, false));
                }
                // Done once here because the individual inserts pass refresh=false.
                refreshNodeOnly();
                commitRevision(revision);
                return CollectionListable.create(result);
            } else {
                throw new IOException("No entry found in export file!");
            }
        } catch (final ElementNotFoundException e) {
            // The server's missing element is mapped to this element when ids match, otherwise to
            // a generic deleted-element exception with type and id.
            final ElementDeletedException ede;
            if (e.getElementId() == getId()) {
                ede = new ElementDeletedException(this);
            } else {
                ede = new ElementDeletedException(e.getStoreType(), e.getElementId(), null, null);
            }
            throw ede;
        } finally {
            export.removeImportHandler(importHandler);
        }
    }

    /**
     * Single-entry import in its own revision. The commit uses the revision stored on the new
     * node, which the insert may have replaced.
     */
    public StoreElement importStoreElement(final ZipExportFileEntry exportFileEntry) throws IOException, ElementDeletedException, WorkflowLockException {
        final Revision revision = createDummyRevison("importStoreElement");
        final DefaultStoreElement newNode = (DefaultStoreElement) importStoreElement(exportFileEntry, revision, -1);
        commitRevision(newNode.getRevision());
        return newNode;
    }

    /**
     * Public variants refresh this element after the insert.
     */
    public StoreElement importStoreElement(final ZipExportFileEntry exportFileEntry, final Revision revision, final long siblingId) throws IOException, ElementDeletedException, WorkflowLockException {
        return importStoreElement(exportFileEntry, revision, siblingId, true);
    }

    public StoreElement importStoreElement(ZipExportFile zipExportFile, DefaultStoreElement element, final Revision revision, final long siblingId) throws IOException, ElementDeletedException, WorkflowLockException {
        return importStoreElement(zipExportFile, element, revision, siblingId, true);
    }

    /**
     * Checks that the user may change this element and may append at least leaves or folders. It
     * then builds the element from the archive entry under privileged access and inserts it.
     */
    private IDProvider importStoreElement(final ZipExportFileEntry exportFileEntry, final Revision revision, final long siblingId, final boolean refresh) throws IOException, ElementDeletedException, WorkflowLockException {
        if (isPermissionSupported()) {
            final Permission perm = getPermission(getUserService().getUser());
            if (!perm.canChange()) {
                throw new AccessSecurityException("import aborted: missing permission 'CAN_CHANGE'", this, 4);
            } else if (!perm.canAppendLeaf() && !perm.canAppendFolder()) {
                throw new AccessSecurityException("import aborted: at least permission 'CAN_CHANGE' and ('CAN_APPEND_LEAF' or 'CAN_APPEND_FOLDER') needs to be granted for import", this, "CAN_CHANGE and (CAN_APPEND_LEAF or CAN_APPEND_FOLDER)");
            }
        }

        _requestPrivilegedAccess();
        final DefaultStoreElement element;
        try {
            element = (DefaultStoreElement) exportFileEntry.importElement(this);
        } finally {
            _returnPrivilegedAccess();
        }

        // The entry's own export file is passed on so its per-child import hook runs.
        return importStoreElement(exportFileEntry.getZipExportFile(), element, revision, siblingId, refresh);
    }

    /**
     * Synchronized so concurrent imports into the same parent do not interleave their local
     * child-list changes. The element is attached locally first, and every failure path detaches
     * it again through undoAppendChild. The element is inserted on the server, then each of its
     * children with its own parent id. Listeners are informed in finally, whether the insert
     * succeeded or not.
     */
    private synchronized IDProvider importStoreElement(ZipExportFile zipExportFile, DefaultStoreElement element, Revision revision, final long siblingId, final boolean refresh) throws IOException, ElementDeletedException, WorkflowLockException {
        // neue Node muessen unterhalb des Parents eingehangen werden
        appendChildBefore(element, getChildByID(siblingId), false);
        // The sibling is resolved with getChildByID, which yields null unless the id belongs to an
        // element below this one.
        try {
            final StoreManager storeManager = getManager(StoreManager.class);
            // The editor stamp must be set before the DTO is built, so it is stored with the node.
            element.touchEditor();
            final StoreElementDTO elementDTO = storeManager.insertElement(revision, getProject().getId(), getStore().getType().getName(), getId(), new StoreElementDTO(element), siblingId, true, getSessionId());

            // A dummy revision is swapped for the real one the server committed into, so element
            // and children carry a real revision.
            if (revision instanceof DummyRevision) {
                revision = getConnection().getManager(RepositoryManager.class).getRevision(getProject().getId(), elementDTO.getRevisionId());
            }

            element.setRevision(revision);
            // The uid is taken from the node the server returned.
            if (element.hasUid()) {
                element.setUid(elementDTO.getNode().getAttribute(element.getUidAttribute()));
            }
            // Elements created under a locked parent are registered as locked in the local store,
            // so they can be saved without a separate lock call.
            if (isLocked()) {
                getStore().addLock(element);
            }
            // Each child is inserted under its own parent id and appended at the end (-1), so a
            // child's parent must already be on the server when it is sent.
            for (final DefaultStoreElement child : element.getChildren(DefaultStoreElement.class, true)) {
                child.touchEditor();
                final StoreElementDTO childDTO = storeManager.insertElement(revision, getProject().getId(), getStore().getType().getName(), child.getParentId(), new StoreElementDTO(child), -1, true, getSessionId());

                child.setRevision(revision);
                if (child.hasUid()) {
                    child.setUid(childDTO.getNode().getAttribute(child.getUidAttribute()));
                }
                if (element.isLocked()) {
                    element.getStore().addLock(child);
                }
                // The per-child hook runs only for children, not for the top element, and only
                // when an export file is known.
                if (zipExportFile != null) {
                    zipExportFile.afterStoreElementImport(child);
                }
            }
            if (refresh) {
                refreshNodeOnly();
            }
        } catch (final ElementNotFoundException e) {
            //element bereits extern geloescht
            final ElementDeletedException ede;
            // The missing id is matched against this element, then the imported one, so the
            // exception names the right object.
            if (e.getElementId() == getId()) {
                ede = new ElementDeletedException(this);
            } else if (e.getElementId() == element.getId()) {
                ede = new ElementDeletedException(element);
            } else {
                ede = new ElementDeletedException(e.getStoreType(), e.getElementId(), null, null);
            }
            // Local attach is undone before throwing, so the parent's child list matches the
            // server again.
            undoAppendChild(element);
            throw ede;
        } catch (LockedException e) {
            undoAppendChild(element);
            User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
            final String msg = "unable to import at " + this.getElementLogString() + " - object is locked by '" + user + '\'';
            // The lock is wrapped in UncheckedException because this method does not declare
            // LockException.
            throw new UncheckedException(new LockException(msg, user, e.getObjectId(), e));
        } catch (WriteLockedException e) {
            // Lock durch Workflow!
            undoAppendChild(element);
            throw new WorkflowLockException("Element '" + e.getObjectId() + "' is locked by workflow!", null, e.getObjectId());
        } catch (RuntimeException e) {
            // Any other runtime failure also rolls back the local attach.
            undoAppendChild(element);
            throw e;
        } finally {
            getStore().informListeners();
        }
        return element;
    }

    /**
     * Removes an element attached by a failed import. A failure here is only logged, so the
     * exception that caused the rollback is the one the caller sees.
     */
    private void undoAppendChild(final DefaultStoreElement element) {
        element.requestPrivilegedAccess(96);
        try {
            removeChild(element, false);
        } catch (RuntimeException e) {
            Logging.logWarning("Unable to rollback imported element - " + e, e, LOGGER);
        } finally {
            element.returnPrivilegedAccess(96);
        }
    }

    /**
     * Gives this subtree new ids for an import, recording old-to-new pairs in the id map. Elements
     * with a uid reuse the id already assigned to the same uid type and uid; otherwise they get a
     * new one. Children are processed first, and each updates this element's child-id list.
     * Example: old 100 with child 101 assigns the child, say, 5001 and replaces 101 by 5001 in the
     * list, then this element takes its new id and the child's parent id is set to it.
     */
    public final long getNewID(final ImportIdMap ids) throws IOException {
        Long newID;
        final Long oldID = getLongID();
        // The old id is recorded once even if getNewID runs again.
        if (!ids.containsOldId(oldID)) {
            ids.addOldId(oldID);
        }
        if (hasUid()) {
            newID = ids.getId(getUidType(), getUid());
            if (newID == null) {
                // uid element not created yet, just make the element with same uid unique with a new id
                newID = ids.getNewId(oldID);
                // The new id is registered under the uid, so later elements with the same uid map
                // to it.
                ids.addUid(getUidType(), getUid(), newID);
            } else {
                // A uid already mapped elsewhere maps this old id to that same new id.
                ids.addId(oldID, newID);
            }
        } else {
            newID = ids.getNewId(oldID);
        }

        // Copied into a list before ids change, so the later loop sees the same children.
        List<DefaultStoreElement> children = getChildren(DefaultStoreElement.class).toList();
        for (final DefaultStoreElement child : children) {
            final Long oldChildId = child.getLongID();
            child.getNewID(ids);
            updateChildId(oldChildId, child.getLongID());
        }
        // The cache entry is removed while the element still reports its old id, then re-added
        // under the new one.
        getStore().removeStoreElementFromCache(this);
        // Cleared so getLongID re-parses the new attribute.
        _longId = null;
        setAttribute(ATTRIBUTE_ID, newID.toString());
        getStore().addStoreElementToCache(this);

        // Children point to the new id only after this element is re-registered under it.
        for (final DefaultStoreElement child : children) {
            child.setParentId(newID);
        }

        return newID;
    }

    /**
     * Null when there is no metadata, for example without a metadata template.
     */
    @Override
    public FormData getMetaFormData() {
        final Data meta = getMeta();
        return (meta != null
                ? new DataWrappingFormData(meta, getMetaDataTemplate())
                : null);
    }

    /**
     * Writing form data back into metadata is done by DataUtil.
     */
    @Override
    public void setMetaFormData(final FormData formData) {
        DataUtil.injectMetaFormData(formData, this);
    }

    /**
     * Returns <code>true</code> when there are meta data in this element.
     *
     * @return <code>true</code> when there are meta data in this element. Otherwise, <code>false</code>.
     */
    @Override
    public boolean hasMeta() {
        return "1".equals(getAttribute(ATTRIBUTE_META));
    }

    /**
     * Returns the meta data for this element.
     *
     * @return metadata or null if this element doesn't have meta data.
     */
    @Override
    public Data getMeta() {
        return _getMetaData(true);
    }

    /**
     * Reads the stored metadata XML for this element at the given revision through
     * getNearestContentString. I/O failures become DataAccessException.
     */
    private String loadMetaDataXml(final Revision revision) {
        try {
            final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");
            return repositoryManager.getNearestContentString(getProject().getId(), revision.getId(), Types.META_XML, getLongID());
        } catch (IOException e) {
            throw new DataAccessException("Couldn't load meta data for '" + this.getClass() + "'!", e);
        }
    }

    /**
     * Returns the meta data for this element as a xml2 string.
     *
     * @return metadata xml2 or <code>null</code> if this element doesn't have meta data.
     */
    public String getMetaDataXml() {
        // Loads the XML once and caches it without marking it as an edit. Unless a revision is
        // known, nothing is loaded and null is returned.
        String dataXML = (String) getExternalAttributeMap().get(KEY_METADATA_XML);
        if (dataXML == null) {
            final Revision revision = getRevision();
            if (revision != null) {
                dataXML = loadMetaDataXml(revision);
                getExternalAttributeMap().put(KEY_METADATA_XML, dataXML, false);
            }
        }
        return dataXML;
    }

    /**
     * Builds the metadata object from stored XML, or empty when createIfNotExists is set. The
     * CAN_META_SEE check runs on every call, even when the object is already cached. Without a
     * metadata template the result is null. Reading the template and XML happens under privileged
     * access, so the caller's other permissions do not block it.
     */
    private Data _getMetaData(final boolean createIfNotExists) {
        // dont expose any meta data to caller if not allowed

        checkAccess(Permission.CAN_META_SEE);

        Data metaData = (Data) getExternalAttributeMap().get(KEY_METADATA_OBJECT);

        if (metaData == null) {

            // ready to obtain info which might no be accessible according to the
            // permissions of the caller, but is now fetched from cache or server
            requestPrivilegedAccess();
            try {
                final Template template = getMetaDataTemplate();

                // No metadata template in the project means no metadata at all.
                if (template == null) {
                    return null;
                }

                String metaXml = null;

                // The XML is fetched only when the meta flag attribute says content exists.
                if (hasMeta()) {
                    metaXml = getMetaDataXml();
                }

                // getReferences uses false here, so no empty metadata is built just to scan for
                // references.
                if (metaXml == null && !createIfNotExists) {
                    return null;
                }

                metaData = new DataBuilder(getSpecialistsBroker())
                        .ownedBy(this)
                        .basedOn(template.getGomProvider())
                        .from(metaXml)
                        .forRelease(getStore().isRelease())
                        .forMeta(true)
                        .toData();

                // The object is cached without the sticky flag, so it is not by itself a pending
                // edit.
                getExternalAttributeMap().put(KEY_METADATA_OBJECT, metaData, false);

                // Freshly built empty metadata is stored as sticky XML, so the next save writes
                // it.
                if (metaXml == null) {
                    getExternalAttributeMap().put(KEY_METADATA_XML, metaData.toXml(), true);
                }
            } finally {
                returnPrivilegedAccess();
            }

            return metaData;
        } else {
            return metaData;
        }
    }

    /**
     * Resolves the project's metadata template from the template store. The id -1 means the
     * project has none, and the result is null.
     */
    @Override
    public MasterTemplate getMetaDataTemplate() {
        final long templateId = getProject().getMetadataTemplate();

        if (templateId == -1) {
            return null;
        }

        final UserService us = getUserService();
        // The template is always taken from the non-release template store.
        final TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);

        return ts.getTemplateById(templateId);
    }

    /**
     * Sets the meta data for this element.
     *
     * @param data meta data. If <code>null</code>, all meta data of this element are deleted
     */
    @Override
    public void setMeta(Data data) {
        // Requires CAN_META_CHANGE. The meta flag is "1" only when the data actually holds values.
        checkAccess(Permission.CAN_META_CHANGE);

        setAttribute(ATTRIBUTE_META, data != null && data.hasData() ? "1" : null);

        // Clearing metadata is staged as pending XML that save writes later.
        if (data == null) {
            // The cached object is set to null first, so the following _getMetaData call builds
            // fresh empty metadata instead of returning the old object.
            getExternalAttributeMap().put(KEY_METADATA_OBJECT, data, false);

            // materialize dependent xml2 string if template still exists, clear it otherwise
            data = _getMetaData(true);
            // The empty XML is saved when a template exists; otherwise the sentinel tells
            // saveMetaData to write empty content.
            getExternalAttributeMap().put(KEY_METADATA_XML, (data != null) ? data.toXml() : CLEAR_METADATA_KEYWORD, true);
        } else {
            // Stale cached XML is removed, and the object is stored sticky, so saveMetaData
            // serializes it at save time.
            getExternalAttributeMap().remove(KEY_METADATA_XML);
            getExternalAttributeMap().put(KEY_METADATA_OBJECT, data, true);
        }
    }

    /**
     * Sets the meta data for this element as a xml2 string.
     *
     * @param metaXml meta data as a xml2 string
     */
    public void setMetaDataXml(final String metaXml) {
        // Parses the XML only to decide the meta flag. The XML itself becomes the pending edit,
        // and the cached object is dropped, so the next getMeta rebuilds from it.
        checkAccess(Permission.CAN_META_CHANGE);

        final Template template = getMetaDataTemplate();
        final Data data = new DataBuilder(getSpecialistsBroker())
                .ownedBy(this)
                .basedOn(template)
                .from(metaXml)
                .forRelease(getStore().isRelease())
                .forMeta(true)
                .toData();

        setAttribute(ATTRIBUTE_META, data.hasData() ? "1" : null);

        getExternalAttributeMap().remove(KEY_METADATA_OBJECT);
        getExternalAttributeMap().put(KEY_METADATA_XML, metaXml != null ? metaXml : null, true);
    }

    /**
     * Writes pending metadata into the revision. Sticky XML takes priority over a sticky object,
     * and the clear sentinel becomes an empty string. When neither is sticky, nothing is written.
     */
    private void saveMetaData(final Revision revision) throws IOException {
        if (getExternalAttributeMap().isSticky(KEY_METADATA_XML)) {
            final String xml = (String) getExternalAttributeMap().get(KEY_METADATA_XML, true);

            if (CLEAR_METADATA_KEYWORD.equals(xml)) {
                // clear all meta data
                saveMetaData(revision, "");
            } else {
                saveMetaData(revision, xml);
            }
        } else if (getExternalAttributeMap().isSticky(KEY_METADATA_OBJECT)) {
            // Save hooks may still change the data before it is serialized.
            Data data = (Data) getExternalAttributeMap().get(KEY_METADATA_OBJECT, true);

            SaveHooks.callSaveHooks(data);

            final String xml = data.toXml();
            // The serialized XML is cached without the sticky flag, so getMetaDataXml serves it
            // without a server call.
            getExternalAttributeMap().put(KEY_METADATA_XML, xml, false);
            saveMetaData(revision, xml);
        }
    }

    /**
     * Stores the XML as this element's metadata file in the revision. The content info records
     * store type, tag, id, uid or name, and revision.
     */
    private void saveMetaData(final Revision revision, final String xml) throws IOException {
        final RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
        final File file = repositoryManager.getCreateFile(getProject().getId(), revision.getId(), Types.META_XML, getLongID());
        final StoreElementContentMetaData contentMeta = new StoreElementContentMetaData(new BasicElementInfoImpl(getStore().getType(), getTagName(), getId(), hasUid() ? getUid() : getName(), revision.getId()));
        repositoryManager.setContent(getProject().getId(), contentMeta, file, xml);
    }

    /**
     * The pp attribute marks pool membership. A value without ':' is a package item; a value with
     * ':' is a subscribed item, such as "pkg" versus "pkg:2,...".
     */
    public boolean isPackageItem() {
        final String pp = getAttribute("pp");
        return !StringUtil.isEmpty(pp) && pp.indexOf(':') == -1;
    }

    public boolean isSubscribedItem() {
        final String pp = getAttribute("pp");
        return !StringUtil.isEmpty(pp) && pp.indexOf(':') > -1;
    }

    /**
     * Parses the number between the first ':' and the next ','. Example: "news:2,x" gives 2. A
     * missing comma gives -1, and a non-number is logged and gives -1.
     */
    public int getChangeState() {
        if (isSubscribedItem()) {
            final String pp = getAttribute("pp");
            if (!StringUtil.isEmpty(pp)) {
                final int index = pp.indexOf(':');
                if (index > -1) {
                    final String rest = pp.substring(index + 1);
                    final int changeIndex = rest.indexOf(',');
                    if (changeIndex > -1) {
                        final String changeState = rest.substring(0, changeIndex);
                        try {
                            return Integer.parseInt(changeState);
                        } catch (NumberFormatException e) {
                            Logging.logError("error reading change state from pp attribute '" + pp + '\'', e, LOGGER);
                            return -1;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Replaces the number between ':' and ',' in pp, for example ":2," to ":5,". An equal value
     * returns early. A pp without a comma after the colon is left unchanged.
     */
    public void setChangeState(final int changeState) throws IllegalAccessException {
        if (!isSubscribedItem()) {
            throw new IllegalAccessException("setChangeState() not allowed for not subscribed items");
        }

        if (getChangeState() == changeState) {
            return;
        }

        String pp = getAttribute("pp");
        if (!StringUtil.isEmpty(pp)) {
            final int index = pp.indexOf(':');
            if (index > -1) {
                final String rest = pp.substring(index + 1);
                final int changeIndex = rest.indexOf(',');
                if (changeIndex > -1) {
                    final String changeString = rest.substring(0, changeIndex);
                    pp = pp.replaceFirst(':' + changeString + ',', ":" + changeState + ',');
                    setAttribute("pp", pp);
                }
            }
        }
    }

    /**
     * Non-subscribed items are always changeable. A subscribed item whose package cannot be
     * resolved also counts as changeable, and so does one whose pool service is unreachable, which
     * is logged. Otherwise the subscription's flag decides.
     */
    public boolean isChangeable() {
        if (isSubscribedItem()) {
            try {
                final de.galbevo.firstspirit.access.packagepool.Package pack = getPackage();
                if (pack == null) {
                    return true;
                }
                final PackageManager service = getConnection().getService(PackageManager.class);
                final Subscription sub = service.getSubscription(pack, getProject());
                return sub != null && sub.isChangeable();
            } catch (ServiceNotFoundException e) {
                Logging.logError("could not check changeable flag for subscribed item " + AccessImplUtil.getElementLogString(this) + " - package pool service not reachable - " + e, LOGGER);
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Empty string when there is no pp attribute.
     */
    public String getPackageName() {
        final String pp = getAttribute("pp");
        return getPackageName(pp);
    }

    /**
     * Subscribed items keep the package name before the colon. The subscription test reads the
     * attribute again rather than using the parameter.
     */
    private String getPackageName(final String pp) {
        if (StringUtil.isEmpty(pp)) {
            return "";
        } else {
            return isSubscribedItem() ? pp.substring(0, pp.indexOf(':')) : pp;
        }
    }

    /**
     * Null for elements outside the pool or with an empty package name.
     */
    public de.galbevo.firstspirit.access.packagepool.Package getPackage() {
        if (isSubscribedItem() || isPackageItem()) {
            final String pName = getPackageName();
            if (pName.isEmpty()) {
                return null;
            }

            return getPackage(pName);
        }
        return null;
    }

    private de.galbevo.firstspirit.access.packagepool.Package getPackage(final String pName) {
        final PackageManager service = getConnection().getService(PackageManager.class);
        return service.getPackageByName(pName);
    }

    /**
     * Adds this element, its children and the elements it references to the package. Each element
     * is handled in its own revision. Nodes locked by this call are recorded per store type and
     * unlocked in finally, even when adding fails.
     */
    public void addToPackage(final de.galbevo.firstspirit.access.packagepool.Package pck) throws LockException, ElementDeletedException {

        // Open revisions are touched every 60 seconds by default. When half of
        // repository.txTimeout (in seconds) is shorter, that is used instead. Example: a txTimeout
        // of 40 gives 20000 ms; 200 keeps 60000 ms.
        long touchInterval = 60 * 1000; // 60 sec
        final long revTimeOut = getManager(ServerManager.class).getLongProperty("repository.txTimeout");
        if (revTimeOut > 0 && 1000 * revTimeOut / 2 < touchInterval) {
            touchInterval = 1000 * revTimeOut / 2;
        }

        // Shared across the whole recursion, so touching happens at most once per interval, no
        // matter how deep the calls go.
        final AtomicLong lastRevisionTouch = new AtomicLong(System.nanoTime());
        final Map<Store.Type, Set<Long>> lockedNodes = new HashMap<Store.Type, Set<Long>>();
        try {
            addToPackage(pck, lastRevisionTouch, TimeUnit.MILLISECONDS.toNanos(touchInterval), new HashSet<Long>(), lockedNodes);
        } finally {
            // remove all recursive locks from this addToPackage call
            for (final Map.Entry<Store.Type, Set<Long>> store2Locks : lockedNodes.entrySet()) {
                // Unlocking always goes through the working (non-release) store.
                final Store.Type storeType = store2Locks.getKey();
                final Store store = getUserService().getStore(storeType, false);
                for (final Long id : store2Locks.getValue()) {
                    final IDProvider element = store.getStoreElement(id);
                    if (Logging.isTraceEnabled(LOGGER)) {
                        Logging.logTrace("addToPackage :remove recursive lock for " + AccessImplUtil.getElementLogString(element), LOGGER);
                    }
                    AccessImplUtil.safeUnlock(element, true);
                }
            }
        }
    }

    /**
     * Recursive step of addToPackage. The state passed along is the last touch time, the touch
     * interval, the open revisions to keep alive and the nodes locked so far. Already-added
     * elements return immediately; isInPackage turns true once _addToPackage has run, which stops
     * reference cycles. Each element is added within its own revision, which is aborted on failure
     * and committed on success.
     */
    public void addToPackage(final de.galbevo.firstspirit.access.packagepool.Package pck, final AtomicLong lastRevisionTouch, final long touchInterval, final Set<Long> revisionsToTouch, final Map<Store.Type, Set<Long>> lockedNodes) throws LockException, ElementDeletedException {
        // Release-store elements cannot join a package.
        if (getStore().isRelease()) {
            throw new UnsupportedOperationException("addToPackage not allowed for release store element " + getElementLogString());
        }

        if (isInPackage(pck)) {
            return;
        }

        // Check if item's node tree needs to be locked.
        final boolean mustLock = !isLocked();
        // The lock covers the element and its children. It is recorded so the outermost call can
        // release it later.
        if (mustLock && isLockSupported()) {
            if (Logging.isTraceEnabled(LOGGER)) {
                Logging.logTrace("addToPackage:locking node recursive " + getElementLogString(), LOGGER);
            }

            // Build locks map for later unlocking.
            final Store.Type storeType = getStore().getType();
            Set<Long> locks = lockedNodes.get(storeType);
            if (locks == null) {
                locks = new HashSet<Long>();
                lockedNodes.put(storeType, locks);
            }

            setLock(true, true);
            locks.add(getId());
        }

        // Checked after locking, so a denied call still leaves the lock recorded for the final
        // unlock.
        checkAccess(Permission.CAN_CHANGE);

        final String pp = getAttribute("pp");
        if (!StringUtil.isEmpty(pp)) {
            final String packageName = getPackageName(pp);
            if (!packageName.isEmpty()) {
                final de.galbevo.firstspirit.access.packagepool.Package existingPackage = getPackage(packageName);
                // An element already in another existing package is silently skipped rather than
                // moved.
                if (existingPackage != null && !existingPackage.equals(pck)) {
                    return;
                }
            }
        }

        final String comment = "add to package" + '$' + "packageName" + '=' + pck.getName();
        final Revision revision = createRevison(comment);
        // The new revision stays in this set until committed, so nested calls touch it while it is
        // open.
        revisionsToTouch.add(revision.getId());

        // touch active transactions if necessary
        final long current = System.nanoTime();
        final long lastTouch = lastRevisionTouch.get();
        // Touching keeps all open revisions alive while the recursion works on referenced elements
        // and children.
        if (current - lastTouch > touchInterval) {
            lastRevisionTouch.set(current);
            try {
                getManager(RepositoryManager.class).touchRevisions(getProject().getId(), revisionsToTouch);
            } catch (IOException e) {
                throw new IOError(e);
            }
        }

        try {
            // The package decides, per element class, whether names get the package suffix.
            if (useNameSpaceEnhancement(pck)) {
                _addToPackageChangeUid(pck, revision, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
            } else {
                _addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
            }

            Logging.logInfo("add children of " + getElementLogString() + " to package '" + pck + '\'', LOGGER);
            // Children without pp, or whose package cannot be resolved, are added recursively. A
            // child already belonging to another package aborts the whole operation.
            for (final PackagePoolItem packagePoolItem : getChildren(PackagePoolItem.class, true)) {

                final DefaultStoreElement child = (DefaultStoreElement) packagePoolItem;
                final String poolAttr = child.getAttribute("pp");

                if (StringUtil.isEmpty(poolAttr) || child.getPackage() == null) {
                    child.addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
                } else {
                    if (!child.getPackageName().equals(pck.getName())) {
                        throw new IllegalStateException("addToPackage '" + pck.getName() + "' not allowed - child '" + child.getName() + "' (id=" + child.getId() + ") is item of package '" + child.getPackageName() + '\'');
                    }
                }

            }

            if (isLockSupported()) {
                if (Logging.isTraceEnabled(LOGGER)) {
                    Logging.logTrace("addToPackage: saving non recursive - " + getElementLogString(), LOGGER);
                }
                // Saved non-recursively and without rule checks, in this element's revision; only
                // the package attributes changed.
                save(revision, false, true, false);
            }
        } catch (RuntimeException | ElementDeletedException e) {
            // Any failure aborts this element's revision before the exception leaves.
            abortRevison(revision, e);
            throw e;
        } catch (IOException e) {
            abortRevison(revision, e);
            throw new IOError(e);
        }
        commitRevision(revision);
        // Once committed, the revision no longer needs keep-alive touches.
        revisionsToTouch.remove(revision.getId());
    }
   
    /**
     * Asks the package with the runtime class of this element.
     */
    protected boolean useNameSpaceEnhancement(final de.galbevo.firstspirit.access.packagepool.Package pck) {
    	return pck.useNameSpaceEnhancement((Class) getClass());
    }

    /**
     * Removes this element from the package if it is a start node there or names the package in
     * pp. Local non-release incoming references of the types relevant to the store are followed.
     * The elements they resolve to are removed recursively if they are start nodes of the same
     * package. Then pp is cleared, children with pp are removed, and the element is saved. A lock
     * taken here is released in finally.
     */
    public final  void removeFromPackage(final de.galbevo.firstspirit.access.packagepool.Package pck) throws LockException, ElementDeletedException {
        if (pck.containsStartNode(this) || pck.getName().equals(getPackageName())) {
            // Remembers whether this call must take the lock, so only a lock it took is released.
            final boolean mustLock = !isLocked();
    		try {
    			if (mustLock && isLockSupported()) {
                    setLock(true);
                }

                final StringBuilder commentBuilder = new StringBuilder();
                commentBuilder.append("removed from package");
                commentBuilder.append('$');
                commentBuilder.append("packageName");
                commentBuilder.append('=');
                commentBuilder.append(pck.getName());

                checkAccess(Permission.CAN_CHANGE);

                Logging.logInfo("removing element " + getElementLogString() + " from package '" + pck + '\'', LOGGER);
                ((PackageImpl) pck).removeStartNode(this);

                // Which reference types matter depends on the store: page store elements follow
                // site-store and page-store references, and template store elements follow
                // page-store and content-store references.
                final Store.Type storeType = getStore().getType();
                for (final ReferenceEntry referenceEntry : getIncomingReferences()) {

                    // Non release
                    if (!referenceEntry.getRelease() && !referenceEntry.isRemote()) {
                        final int refType = referenceEntry.getType();
                        boolean handleRef = false;
                        if (storeType == Store.Type.PAGESTORE) {
                            handleRef = (refType == ReferenceEntry.SITE_STORE_REFERENCE || refType == ReferenceEntry.PAGE_STORE_REFERENCE);
                        } else if (storeType == Store.Type.TEMPLATESTORE) {
                            handleRef = (refType == ReferenceEntry.PAGE_STORE_REFERENCE || refType == ReferenceEntry.CONTENT_STORE_REFERENCE);
                        }
                        if (handleRef) {
                            final Object referencedObject = referenceEntry.getReferencedObject();
                            if (referencedObject instanceof IDProvider) {
                                final IDProvider toRemove = (IDProvider) referencedObject;
                                if (pck.containsStartNode(toRemove)) {
                                    Logging.logInfo("found element " + ((DefaultStoreElement) toRemove).getElementLogString()
                                            + " in package which references removed element " + this.getElementLogString(), LOGGER);
                                    ((DefaultStoreElement) toRemove).removeFromPackage(pck);
                                }
                            }
                        }
                    }
                }

                // Clears the membership before recursing into children.
                setAttribute("pp", null);

                for (final PackagePoolItem packagePoolItem : getChildren(PackagePoolItem.class, true)) {

                    final DefaultStoreElement child = (DefaultStoreElement) packagePoolItem;
                    final String poolAttr = child.getAttribute("pp");
                    if (poolAttr != null) {
                        child.removeFromPackage(pck);
                    }

                }

                if (isLockSupported()) {
                    save(commentBuilder.toString());
                }

			} finally {
                // Unlocks only when this call took the lock and it is still held.
                if (mustLock && isLockSupported() && isLocked()) {
                    setLock(false);
                }
			}
        }
    }

    /**
     * Requires both the pp attribute and start-node registration.
     */
    protected final boolean isInPackage(final de.galbevo.firstspirit.access.packagepool.Package pck) {
        return getAttribute("pp") != null && pck.containsStartNode(this);
    }

    /**
     * True only when the element has no pp attribute and is not a start node of the package.
     */
    public boolean isAddable(final de.galbevo.firstspirit.access.packagepool.Package pck) {
        return getAttribute("pp") == null && !pck.containsStartNode(this);
    }

    /**
     * Marks this element as a member and start node before following references. A reference cycle
     * back to it then stops at the isInPackage check. Only local non-release references whose
     * targets are valid node types for the package are followed, each with the shared lock and
     * touch state.
     */
    protected void _addToPackage(final de.galbevo.firstspirit.access.packagepool.Package pck, final AtomicLong lastRevisionTouch, final long touchInterval, final Set<Long> revisionsToTouch, final Map<Store.Type, Set<Long>> lockedNodes) throws LockException, ElementDeletedException {
        setAttribute("pp", pck.getName());
        Logging.logInfo("add element " + getElementLogString() + " to package '" + pck + '\'', LOGGER);

        ((PackageImpl) pck).addStartNode(this);

        // Follows outgoing references, because referenced elements must be in the package too.
        Logging.logInfo("add referenced objects of " + getElementLogString() + " to package '" + pck + '\'', LOGGER);
        // Outgoing references are all relevant referenced object
        for (final ReferenceEntry referenceEntry : getOutgoingReferences()) {
            // Non release
            if (!referenceEntry.getRelease()) {
                final Object referencedObject = referenceEntry.getReferencedObject();
                if (referencedObject instanceof StoreElement) {
                    final StoreElement toAdd = ((StoreElement) referencedObject);
                    if (!referenceEntry.isRemote() && pck.isValidNodeType(toAdd)) {
                        if (Logging.isTraceEnabled(LOGGER)) {
                            Logging.logTrace("add referenced object " + ((DefaultStoreElement) toAdd).getElementLogString(), LOGGER);
                        }
                        ((DefaultStoreElement) toAdd).addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
                    }
                }
            }
        }
    }

    /**
     * Gives the element a package-specific name before adding it. Uid elements are renamed on the
     * server within the given revision and take the name the server returns. Others only get their
     * name attribute changed locally.
     */
    protected void _addToPackageChangeUid(final de.galbevo.firstspirit.access.packagepool.Package pck, final Revision revision, final AtomicLong lastRevisionTouch, final long touchInterval, final Set<Long> revisionsToTouch, final Map<Store.Type, Set<Long>> lockedNodes) throws LockException, ElementDeletedException {
        if (hasUid()) {
            final String newUid = createPackagePoolItemName(pck);
            final StoreManager storeManager = getManager(StoreManager.class);
            try {
                final String unifiedName = storeManager.changeUid(revision, getProject().getId(), getStore().getType(), getId(), newUid, getSessionId());
                setUid(unifiedName);
            } catch (ElementNotFoundException e) {
                final ElementDeletedException elementDeletedException = new ElementDeletedException(this);
                elementDeletedException.initCause(e);
                throw elementDeletedException;
            } catch (IOException e) {
                throw new IOError(e);
            }
        } else {
            // without uid the name gets the namespace enhancement
            final String newName = createPackagePoolItemName(pck);
            setAttribute("name", newName);
        }
        _addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
    }

    /**
     * Example: base name "teaser" and package "pkg" give "teaser@pkg".
     */
    protected String createPackagePoolItemName(final de.galbevo.firstspirit.access.packagepool.Package pck) {
        final String oldIdentifier = getPackagePoolBaseName();
        return oldIdentifier + '@' + pck.getName();
    }

    /**
     * Strips everything from the last '@', so adding to another package replaces the old suffix:
     * "teaser@old" becomes "teaser".
     */
    protected String getPackagePoolBaseName() {
        String oldIdentifier = hasUid() ? getUid() : getName();
        int index = oldIdentifier.lastIndexOf('@');
        if(index > -1) {
            oldIdentifier = oldIdentifier.substring(0, index);
        }
        return oldIdentifier;
    }

    /**
     * Collects outgoing references from the element's content: its data, its metadata, a form
     * model's defaults and model references, and all BasicStoreElement children. Failures while
     * reading data or metadata are logged and that source is skipped, so the result may be partial
     * but is never an exception. Duplicates collapse in the set.
     */
    @Override
    public Set<ReferenceEntry> getReferences() {
        final HashSet<ReferenceEntry> references = new HashSet<ReferenceEntry>();
        if (this instanceof DataProvider) {
            try {
                addDataReferences(((DataProvider) this).getData(), references);
            } catch (ReferenceNotFoundException e) {
                Logging.logWarning("couldn't get data, references are incomplete: " + e.getMessage(), this.getClass());
            } catch (IllegalStateException e) {
                Logging.logWarning("couldn't get data, references are incomplete!", e, this.getClass());
            }
        }

        // The meta flag is checked first, so elements without stored metadata are not built just
        // for this.
        if (hasMeta()) {
            try {
                final Data metaData = _getMetaData(false);
                final long metadataTemplate = getProject().getMetadataTemplate();
                // The metadata template itself counts as referenced. For store types without
                // release, both the release and non-release template entries are added.
                if (metadataTemplate > 0 && metaData != null) {
                    references.add(new IdReferenceEntry(getUserService(), metadataTemplate, IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, getStore().isRelease()));
                    if (!getStore().getType().isReleaseSupported()) {
                        references.add(new IdReferenceEntry(getUserService(), metadataTemplate, IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, !getStore().isRelease()));
                    }
                    addDataReferences(metaData, references);
                }
            } catch (ReferenceNotFoundException e) {
                Logging.logWarning("couldn't get meta data, references are incomplete: " + e.getMessage(), this.getClass());
            } catch (IllegalStateException e) {
                Logging.logWarning("couldn't get meta data, references are incomplete!", e, this.getClass());
            }
        }

        if (this instanceof GomSourceProvider) {
            try {
                final GomSourceProvider gomSourceProvider = (GomSourceProvider) this;

                // Defaults may reference other elements just as stored data does.
                addDataReferences(gomSourceProvider.getDefaults(), references);

                // Built from the form model alone, without content, to reach the references the
                // model itself defines.
                final DataImpl data = new DataBuilder(getSpecialistsBroker())
                        .basedOn(gomSourceProvider.getGomProvider())
                        .forRelease(getStore().isRelease())
                        .toData();

                addModelReferences(data, references);

            } catch (ReferenceNotFoundException e) {
                Logging.logWarning("couldn't get data, references are incomplete: " + e.getMessage(), this.getClass());
            } catch (IllegalStateException e) {
                Logging.logWarning("couldn't get data, references are incomplete!", e, this.getClass());
            }
        }

        // Child references are merged recursively; addReferences walks the whole subtree.
        for (final BasicStoreElement element : this.getChildren(BasicStoreElement.class)) {
            addReferences(element, references);
        }

        return references;
    }

    /**
     * Adds the element's own references, then recurses into its BasicStoreElement children.
     */
    protected void addReferences(final BasicStoreElement element, final Set<ReferenceEntry> result) {
        final Set<ReferenceEntry> refs = element.getReferences();
        if (refs != null) {
            result.addAll(refs);
        }

        for (final BasicStoreElement child : element.getChildren(BasicStoreElement.class)) {
            addReferences(child, result);
        }
    }

    /**
     * For each variable, asks its editor value for references and converts each into an entry for
     * this store's release state. Store types without release also get the opposite-side entry. A
     * failure on one variable is logged and the remaining variables are still processed.
     */
    protected void addDataReferences(final Data data, final Set<ReferenceEntry> references) {
        if (data != null) {
            for (final String varName : data.getVariableNames()) {
                final DataValue dataValue = data.get(varName);
                if (dataValue != null) {
                    final EditorValue<?> editor = dataValue.getEditor();
                    try {
                        final UserService userService = getUserService();
                        final boolean release = getStore().isRelease();
                        for (final Reference reference : editor.findReferences()) {
                            final ReferenceEntry refEntry = reference.getReferenceEntry(userService, release);
                            if (refEntry != null) {
                                references.add(refEntry);
                            }
                            if (!getStore().getType().isReleaseSupported()) {
                                final ReferenceEntry relRef = reference.getReferenceEntry(userService, !release);
                                if (relRef != null) {
                                    references.add(relRef);
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        // The log names the variable, element id and project id.
                        Logging.logWarning("couldn't get data references of " + dataValue.getName() + " (id=" + getId() + "/prj=" + getProject().getId() + ')', e, this.getClass());
                    }
                }
            }
        }
    }

    /**
     * Same pattern as addDataReferences, but only for editors that reference form-model elements.
     */
    protected void addModelReferences(final DataImpl data, final Set<ReferenceEntry> references) {
        for (final String varName : data.getVariableNames()) {
            final DataValue dataValue = data.get(varName);
            if (dataValue != null) {
                final EditorValue<?> editor = dataValue.getEditor();
                if (editor instanceof ModelReferencingType) {
                    try {
                        final UserService userService = getUserService();
                        final boolean release = getStore().isRelease();
                        for (final Reference reference : ((ModelReferencingType) editor).collectModelReferences()) {
                            final ReferenceEntry refEntry = reference.getReferenceEntry(userService, release);
                            if (refEntry != null) {
                                references.add(refEntry);
                            }
                            if (!getStore().isReleaseSupported()) {
                                final ReferenceEntry relRef = reference.getReferenceEntry(userService, !release);
                                if (relRef != null) {
                                    references.add(relRef);
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        Logging.logWarning("couldn't get model references of " + dataValue.getName() + " (id=" + getId() + "/prj=" + getProject().getId() + ')', e, this.getClass());
                    }
                }
            }
        }
    }

    /**
     * Uses the store's release state and, for store types without release, also includes
     * release-store references.
     */
    @Override
    public ReferenceEntry[] getIncomingReferences() {
        return getIncomingReferences(getStore().isRelease(), false);
    }

    /**
     * Privileged access is tracked per element id.
     */
    @Override
    protected final long getPrivilegedIdent() {
        return getId();
    }

    /**
     * An explicit release flag returns only that side.
     */
    public final ReferenceEntry[] getIncomingReferences(final boolean release) {
        return getIncomingReferences(release, true);
    }

    /**
     * Queries the ReferenceManager for references pointing at this element, by id and, for uid
     * elements, also by name. The query uses the user service's revision, or Long.MAX_VALUE when
     * none is bound. For store types without release and a non-release query, release-side
     * references are added unless the caller disabled that. The set removes duplicates before
     * conversion to an array.
     */
    private ReferenceEntry[] getIncomingReferences(final boolean release, final boolean checkDontSwapReleaseStore) {
        final ReferenceManager rm = getManager(ReferenceManager.class);
        final RefDTO[] targetRefs = getTargetRefs();
		final Revision revision = getUserService().getRevision();
		final long revId = revision != null ? revision.getId() : Long.MAX_VALUE;
		Set<RefDTO> refDTOs = rm.getIncomingReferences(getProject().getId(), revId, targetRefs, release);

        final Set<ReferenceEntry> refs = new HashSet<ReferenceEntry>();
        for (final RefDTO dto : refDTOs) {
            refs.add(ReferenceUtil.createReferenceEntry(getUserService(), release, dto));
        }

        if (!checkDontSwapReleaseStore && !getStore().getType().isReleaseSupported() && !release) {
            // Check the release store
            refDTOs = rm.getIncomingReferences(getProject().getId(), revId, targetRefs, true);
            for (final RefDTO dto : refDTOs) {
                refs.add(ReferenceUtil.createReferenceEntry(getUserService(), true, dto));
            }

        }

        return refs.toArray(new ReferenceEntry[refs.size()]);
    }

    /**
     * Same target rules as getIncomingReferences, but only a yes or no answer.
     */
    @Override
    public boolean hasIncomingReferences() {
        return hasIncomingReferences(getStore().isRelease());
    }

    public boolean hasIncomingReferences(final boolean release) {
        final ReferenceManager rm = getManager(ReferenceManager.class);
        final RefDTO[] targetRefs = getTargetRefs();
		final Revision revision = getUserService().getRevision();
		final long revId = revision != null ? revision.getId() : Long.MAX_VALUE;
		final boolean result = rm.hasIncomingReferences(getProject().getId(), revId, targetRefs, release);
        // The second query runs only when the first found nothing, and only for store types
        // without release.
        if (!result && !getStore().getType().isReleaseSupported() && !release) {
            return rm.hasIncomingReferences(getProject().getId(), revId, targetRefs, true);
        }
        return result;
    }

    /**
     * Uid elements are referenced both by id and by name, so both targets are queried.
     */
    public RefDTO[] getTargetRefs() {
        return hasUid() ? new RefDTO[]{new IdRefDTO(this), new NameRefDTO(this)} : new RefDTO[]{new IdRefDTO(this)};
    }

    /**
     * Uses the store's release state and the user service's revision, including the release side
     * where applicable.
     */
    @Override
    public final ReferenceEntry[] getOutgoingReferences() {
        return getOutgoingReferences(getStore().isRelease(), getUserService().getRevision(), false);
    }

    /**
     * An explicit release flag returns only that side.
     */
    public final ReferenceEntry[] getOutgoingReferences(final boolean release) {
        return getOutgoingReferences(release, getUserService().getRevision(), true);
    }

    /**
     * A given revision replaces the user service's revision.
     */
    public final ReferenceEntry[] getOutgoingReferences(final Revision revision) {
        return getOutgoingReferences(getStore().isRelease(), revision, false);
    }

    /**
     * Queries the references this element points to. A null revision means Long.MAX_VALUE. The
     * release side is added under the same conditions as for incoming references.
     */
    protected ReferenceEntry[] getOutgoingReferences(final boolean release, final Revision revision, final boolean checkForceUpdateReleaseStore) {
        final ReferenceManager rm = getManager(ReferenceManager.class);
        final long revId = revision != null ? revision.getId() : Long.MAX_VALUE;
        Set<RefDTO> refDTOs = rm.getOutgoingReferences(getProject().getId(), revId, new IdRefDTO(this), release);

        final Set<ReferenceEntry> refs = new HashSet<ReferenceEntry>();
        for (final RefDTO dto : refDTOs) {
            refs.add(ReferenceUtil.createReferenceEntry(getUserService(), release, dto));
        }
        if (!checkForceUpdateReleaseStore && !getStore().getType().isReleaseSupported() && !release) {
            // Check the release store
            refDTOs = rm.getOutgoingReferences(getProject().getId(), revId, new IdRefDTO(this), true);
            for (final RefDTO dto : refDTOs) {
                refs.add(ReferenceUtil.createReferenceEntry(getUserService(), true, dto));
            }

        }

        return refs.toArray(new ReferenceEntry[refs.size()]);
    }

    /**
     * Returns the info objects for all elements that have been deleted within the current project. An info
     * object is contained in the returned list if the element it is referencing is a child of this element.
     *
     * @param startRevisionId start revision id of request
     * @param count           maximal items in result set
     * @return list of deleted element info objects
     */
    public List<DeletedElementsInfo> getDeletedChildren(final long startRevisionId, final int count) {
        return getDeletedChildren(startRevisionId, count, null);
    }

    /**
     * Returns the info objects for all elements that have been deleted within the current project. An info
     * object is contained in the returned list if the element it is referencing is a child of this element.
     *
     * @param startRevisionId Start Revision Id of request
     * @param count           Maximal items in result set
     * @param filter          optional (can be null) filter to exclude or include element's that match the filter's criteria
     * @return list of deleted element info objects
     */
    public List<DeletedElementsInfo> getDeletedChildren(final long startRevisionId, final int count, final Filter<ElementInfo> filter) {
        // Filters the project's deleted-element infos down to this store type and this element as
        // parent, plus the optional caller filter.
        final Store.Type type = getStore().getType();
        final Long parentId = getLongID();
        return getUserService().getDeletedElementInfos(startRevisionId, count, new StoreTypeAndParentFilter(parentId, type, filter));
    }

    /**
     * Binds every entry to this element's user service; each entry must be an AbstractEntry.
     */
    protected void setUserServices(final ReferenceEntry[] entries) {
        final UserService userService = getUserService();
        for (final ReferenceEntry entry : entries) {
            ((AbstractEntry<?>) entry).setUserService(userService);
        }
    }

    /**
     * Returns the ReferenceMap object for this node for change of reference targets.
     *
     * @return the ReferenceMap object for this node, filled with references
     * @throws LockException when some of the referencing nodes could not be locked
     */
    protected ReferenceMap findIncomingReferences() throws LockException {
        // Building the map locks all referencing nodes; unlockNodes or changeReferences must
        // follow to release them.
        return new ReferenceMap(this);
    }

    /**
     * @param templateSet the template set to look up
     * @return the index of the template set within the project
     * @see #getProject()
     * @see Project#getTemplateSets()
     */
    protected final int getTemplateSetIndex(final TemplateSet templateSet) {
        // Position in the project's list, compared with equals; an unknown set is rejected.
        final List<TemplateSet> sets = getProject().getTemplateSets();
        for (int i = 0; i < sets.size(); i++) {
            if (sets.get(i).equals(templateSet)) {
                return i;
            }
        }
        throw new IllegalArgumentException("invalid template set");
    }

    /**
     * To restore the attributes after a copy/paste command, the  {@link de.galbevo.firstspirit.store.access.DefaultStoreElement#importExternalAttributes(Map, boolean)} command
     * needs to be used. Override this command, if there is are external attributes added.
     *
     * @return map of the external attribute names and its values
     * @throws java.io.IOException if something went wrong on exporting the external attributes
     */
    public Map<Long, Map<?, ?>> exportExternalAttributes() throws IOException {
        return exportExternalAttributes(true);
    }

    /**
     * To restore the attributes after a copy/paste command, the {@link de.galbevo.firstspirit.store.access.DefaultStoreElement#importExternalAttributes(Map, boolean)} command
     * needs to be used. Override this command, if there is are external attributes added.
     *
     * @param recursive whether we should export the external attributes of children
     * @return map between node id and the external attribute names and its values
     * @throws java.io.IOException if something went wrong on exporting the external attributes
     */
    public Map<Long, Map<?, ?>> exportExternalAttributes(final boolean recursive) throws IOException {
        // Snapshots the loaded external attributes of this element and, if recursive, its direct
        // children. Each child's map is itself nested. Example: root 1, child 2, grandchild 3
        // gives {1: a1, 2: {2: a2, 3: {3: a3}}}. undoExternalChanges in finally discards the state
        // loaded just for the export.
        loadExternalAttributes();

        try {
            final Map<Long, Map<?, ?>> result = new HashMap<Long, Map<?, ?>>();

            result.put(getLongID(), getExternalAttributeMap().toMap(true));

            if (recursive) {
                // Children always export recursively, whatever the flag says.
                for (final Iterator<DefaultStoreElement> it = iterator(DefaultStoreElement.class, false); it.hasNext(); ) {
                    final DefaultStoreElement child = it.next();
                    result.put(child.getLongID(), child.exportExternalAttributes());
                }
            }

            return result;
        } finally {
            undoExternalChanges();
        }

    }

    /**
     * To restore the attributes after a copy/paste command, the {@link #importExternalAttributes(Map, boolean)} command
     * needs to be used. Override this command, if there are external attributes.
     *
     * @param externalAttributes map of the external attribute names and its values
     * @throws java.io.IOException if something went wrong on restoring the external attributes
     */
    public void importExternalAttributes(final Map<Long, Map<?, ?>> externalAttributes) throws IOException {
        importExternalAttributes(externalAttributes, false);
    }

    /**
     * Flattens the nested export shape first, then applies it to this subtree.
     */
    public void importExternalAttributes(final Map<Long, Map<?, ?>> externalAttributes, final boolean informListeners) throws IOException {
        // flatten the nested attribute maps into one map keyed by element id
        final Map<Long, Map<?, ?>> flattenedExternalAttributes = new HashMap<Long, Map<?, ?>>();
        flattenExternalAttributeMap(flattenedExternalAttributes, this, externalAttributes);

        importFlattenedExternalAttributes(flattenedExternalAttributes, informListeners);
    }

    /**
     * Replays each exported value through externalAttributeChanged, for this element and then
     * every child. With informListeners, each element triggers its own change event.
     */
    public final void importFlattenedExternalAttributes(final Map externalAttributes, final boolean informListeners) throws IOException {
        final Long longId = getLongID();
        final Map<String, Object> attributes = (Map<String, Object>) externalAttributes.get(longId);
        if (attributes != null) {
            for (final Map.Entry<String, Object> entry : attributes.entrySet()) {
                final Object value = entry.getValue();
                // Values go through the change path, so they count as edits that a later save
                // persists.
                externalAttributeChanged(entry.getKey(), value);
            }
        }

        for (final DefaultStoreElement child : getChildren(DefaultStoreElement.class)) {
            child.importFlattenedExternalAttributes(externalAttributes, informListeners);
        }

        if (informListeners) {
            getStore().elementChanged(this);
            getStore().informListeners();
        }
    }

    /**
     * Turns the nested export map into one map from id to attributes. Example: {1: a1, 2: {2: a2,
     * 3: {3: a3}}} becomes {1: a1, 2: a2, 3: a3}. A missing branch stops the descent there.
     */
    public static void flattenExternalAttributeMap(final Map<Long, Map<?, ?>> targetMap, final DefaultStoreElement element, final Map<Long, Map<?, ?>> sourceMap) {
        if (sourceMap == null || element == null) {
            return;
        }

        final Long id = element.getLongID();
        // The element's own attributes are stored in sourceMap under its id.
        targetMap.put(id, sourceMap.get(id));
        for (final Iterator<DefaultStoreElement> it = element.iterator(DefaultStoreElement.class, false); it.hasNext(); ) {
            final DefaultStoreElement child = it.next();
            // A child's entry is its nested map, which is passed down as the next source.
            flattenExternalAttributeMap(targetMap, child, (Map<Long, Map<?, ?>>) sourceMap.get(child.getLongID()));
        }
    }

    /**
     * Walks the ancestors of the given element and compares ids, so the element itself does not
     * count as its own tree child.
     */
    public boolean isTreeChild(final IDProvider elementToCheck) {
        IDProvider parent = elementToCheck.getParent();
        while (parent != null) {
            if (parent.getId() == getId()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Index equal to the child count appends at the end.
     */
    @Override
    public void moveChild(final IDProvider child) throws LockException, ElementMovedException {
        moveChild(child, _childs.size()/* max. position */);
    }

    /**
     * Moves a child to the given index, either within this element or from another parent. A
     * reorder within a locked parent is done locally through the sibling-based overload. Every
     * other move goes to the server, after which the cache and the three affected elements are
     * refreshed. Listeners are informed only after a successful move.
     */
    @Override
    public void moveChild(final IDProvider child, final int index) throws LockException, ElementMovedException {
        if (child == null) throw new NullPointerException();
        // An element cannot become its own child.
        if (equals(child)) {
            throw new IllegalArgumentException("Unable to insert " + child.getId() + " as child of " + getId() + '!');
        }

        final IDProvider oldParent = child.getParent();

        final IDProvider nextSibling;
        // The element now at the index becomes the next sibling. -1, the end position, or a
        // non-IDProvider child means no sibling, which appends.
        if (index != -1 && index != getChildCount() && getChild(index) instanceof IDProvider) {
            nextSibling = (IDProvider) getChild(index);
        } else {
            nextSibling = null;
        }

        // Moving within the same parent only needs change permission.
        if (oldParent.getId() == getId()) {
            // Store check
            checkAccess(Permission.CAN_CHANGE);

            // index check - nothing to do if child is already on this position
            final int childIndex = getChildIndex(child);
            // Inserting before itself or right after itself changes nothing. Example: a child at
            // index 2 moved to 2 or 3 returns immediately.
            if (childIndex == index || (childIndex + 1) == index) {
                return;
            }

            // A locked parent reorders locally instead of calling the server.
            if (isLockSupported() && isLocked()) {
                moveChild(child, nextSibling, true);
                return;
            }
        } else {
            // moving to another parent requires delete permission on the child ...
            ((AbstractStoreElement) child).checkDeletePermission();

            // ... and append permission on this store element.
            checkAccess(child.isFolder() ? 8 : 16);
        }

        // The comment records child, new parent and old parent by uid or name.
        try {
            final long siblingId = (nextSibling != null ? nextSibling.getId() : -1);

            final StoreManager storeManager = (StoreManager) getConnection().getManager("StoreManager");
            final String comment =
                ("move child$childUid=" + (child.hasUid() ? child.getUid() : child.getName()) + '#' +
                    "newParentUid" + '=' + (hasUid() ? getUid() : getName()) + '#' +
                    "oldParentUid" + '=' + (oldParent.hasUid() ? oldParent.getUid() : oldParent.getName()));
            final Revision revision = createDummyRevison(comment);
            final List<StoreElementDTO> result;
            try {
                // call the server
                result = storeManager.moveElement(
                    getConnection().getSessionId(),
                    revision,
                    getProject().getId(),
                    getStore().getType().getName(),
                    oldParent.getId(),
                    getId(),
                    child.getId(),
                    siblingId
                );
            } catch (LockedException e) {
                // A lock held by another user is reported with the owner resolved.
                final User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
                throw new LockException(e.getMessage(), user, e.getObjectId(), e);
            } catch (WriteLockedException e) {
                // Lock durch Workflow!
                throw new WorkflowLockException("Element '" + e.getObjectId() + "' is locked by workflow!", null, e.getObjectId());
            }

            // copy changed elements to client cache
            getStore().getElementCache().refresh(getStore().getType(), result, true);

            // update this store element and old/new parent
            for (final StoreElementDTO dto : result) {
                // Only the three affected instances are refreshed from their DTOs; others come
                // from the cache refresh above.
                if (dto.getId() == this.getId()) {
                    refresh(dto, false, true);
                } else if (dto.getId() == oldParent.getId()) {
                    ((DefaultStoreElement) oldParent).refresh(dto);
                } else if (dto.getId() == child.getId()) {
                    ((DefaultStoreElement) child).refresh(dto);
                }
            }
        } catch (IOException e) {
            throw new IOError(e);
        } catch (ElementNotFoundException e) {
            // The missing element is matched against this element, the child and the old parent to
            // name the right one. It is then wrapped in UncheckedException because this method
            // does not declare ElementDeletedException.
            final ElementDeletedException ede;
            if (e.getElementId() == getId()) {
                ede = new ElementDeletedException(this);
            } else if (e.getElementId() == child.getId()) {
                ede = new ElementDeletedException(child);
            } else if (e.getElementId() == oldParent.getId()) {
                ede = new ElementDeletedException(oldParent);
            } else {
                ede = new ElementDeletedException(e.getStoreType(), e.getElementId(), null, null);
            }
            ede.initCause(e);
            throw new UncheckedException("element '" + e.getElementId() + "' seems to be deleted on the server", ede);
        } catch (RevisionMismatchException e) {
            // Element was already moved by another client, refresh node list ...
            getStore().refresh(e.getElementDTOs(), true);

            // After refreshing, the child's new parent tells the caller where the other client
            // moved it, or -1 if unknown.
            final IDProvider parent = child.getParent();
            throw new ElementMovedException(
                "element '" + child.getId() + "', already moved to '" + (parent != null ? parent.getId() : "[unknown]") + '\'',
                child.getId(),
                (parent != null ? parent.getId() : -1)
            );
        }

        getStore().informListeners();
    }

    /**
     * Null when no creation info is available.
     */
    public User getCreatedBy() {
        final NodeCreationInfo info = getNodeCreationInfo();
        if (info == null) {
            return null;
        }
        return getConnection().getService(AdminService.class).getUserStorage().getUserByID(info.getUserId());
    }

    /**
     * Creation time converted to a Date; null when no creation info is available.
     */
    public Date getCreatedDate() {
        final NodeCreationInfo info = getNodeCreationInfo();
        if (info == null) {
            return null;
        }
        return new Date(info.getTime());
    }

    /**
     * Fetches the creation info once and caches the first element of the server's array. On an I/O
     * failure a non-info marker is cached before the error is thrown. Later calls therefore return
     * null through the instanceof check instead of asking the server again.
     */
    public NodeCreationInfo getNodeCreationInfo() {
        if (getExternalAttributeMap().get(KEY_NODE_CREATION_INFO) == null) {
            try {
                getExternalAttributeMap().put(KEY_NODE_CREATION_INFO, getManager(StoreManager.class).getNodeCreationInfo(getProject().getId(), getId())[0], false);
            } catch (IOException e) {
                getExternalAttributeMap().put(KEY_NODE_CREATION_INFO, false);
                throw new IOError(e);
            }
        }
        if (getExternalAttributeMap().get(KEY_NODE_CREATION_INFO) instanceof NodeCreationInfo) {
            return (NodeCreationInfo) getExternalAttributeMap().get(KEY_NODE_CREATION_INFO);
        }
        return null;
    }

    /**
     * Creates the subclass's snippet provider on first use and wraps it in a caching provider. A
     * missing reference or missing permission is logged at debug level and yields null. Nothing is
     * cached then, so the next call tries again.
     */
    public final SnippetProvider getSnippetProvider(final BaseContext context) {
        SnippetProvider snippetProvider = (SnippetProvider) getExternalAttributeMap().get(ATTRIBUTE_SNIPPET_PROVIDER);
        if (snippetProvider == null) {
            try {
                snippetProvider = CachingSnippetProvider.on(createSnippetProvider(context));
                getExternalAttributeMap().put(ATTRIBUTE_SNIPPET_PROVIDER, snippetProvider, false);
            } catch (ReferenceNotFoundException | SecurityException e) {
                // do nothing, missing permissions or template set to compute the snippet provider.
                Logging.logDebug(e.getMessage(), LOGGER);
            }
        }
        return snippetProvider;
    }

    /**
     * Base elements have no snippet provider; subclasses override this.
     */
    protected SnippetProvider createSnippetProvider(BaseContext context) {
        return null;
    }

    /**
     * Forces the next getSnippetProvider call to build a new provider.
     */
    public void resetSnippetProvider() {
        getExternalAttributeMap().remove(ATTRIBUTE_SNIPPET_PROVIDER);
    }

    /**
     * Collects the data providers referencing a given element together with their data and references.
     *
     * The ReferenceMap locks the referencing nodes until they are unlocked again.
     */
    public static class ReferenceMap {

        /**
         * Target of the incoming references being collected.
         */
        private final DefaultStoreElement element;

        /**
         * References of each locked data provider's data, captured when the map is built.
         */
        private final HashMap<DataProvider, Reference[]> dataProvider2references;

        /**
         * The data object of each provider, written back by changeReferences.
         */
        private final HashMap<DataProvider, Data> dataProvider2data;

        /**
         * Only nodes locked by this map; nodes already locked before are not recorded and stay
         * locked afterwards.
         */
        private final Set<DefaultStoreElement> lockedNodes;

        /**
         * Creates a ReferenceMap object for the given element.
         * Locks all referencing data providers.
         *
         * @param e the element to obtain the incoming references from
         * @throws LockException if the lock of the nodes/data has been declined by another user
         */
        protected ReferenceMap(final DefaultStoreElement e) throws LockException {
            element = e;
            dataProvider2references = new HashMap<DataProvider, Reference[]>();
            dataProvider2data = new HashMap<DataProvider, Data>();
            lockedNodes = new HashSet<DefaultStoreElement>();

            // Only working-store references are handled; release-store copies are neither locked
            // nor changed.
            final ReferenceEntry[] incomingReferences = e.getIncomingReferences();
            for (final ReferenceEntry incomingRef : incomingReferences) {
                // Only locks for non release store elements
                if (!incomingRef.getRelease()) {
                    final Object storeElement = incomingRef.getReferencedObject();
                    if (storeElement instanceof DataProvider) {
                        final DataProvider dataProvider = (DataProvider) storeElement;
                        // Locked before its data is read, so the captured data cannot change
                        // underneath.
                        lock(dataProvider);

                        // Providers without data are locked but have nothing to update.
                        final Data data = dataProvider.getData();
                        if (data != null) {
                            final Reference[] references = data.getReferences();
                            dataProvider2references.put(dataProvider, references);
                            dataProvider2data.put(dataProvider, data);
                        }
                    }
                }

            }
        }

        /**
         * Locks the node, or its nearest lockable ancestor, without workflow checks and including
         * children. A lock conflict unlocks everything this map has locked so far and rethrows, so
         * the map ends up with all locks or none. A deleted node yields false.
         */
        private boolean lock(StoreElement node) throws LockException {
            // An existing lock is reused and not recorded, so it is not released later.
            if (node.isLocked()) {
                return true;
            }

            while (!node.isLockSupported()) {
                node = node.getParent();
            }

            try {
                final DefaultStoreElement dse = ((DefaultStoreElement) node);
                dse.setLock(false, true, true);
                lockedNodes.add(dse);
                return true;
            } catch (LockException e) {
                // we lock all refs or we lock nothing
                unlockNodes();
                throw e;
            } catch (ElementDeletedException e) {
                return false;
            }
        }

        /**
         * Unlocks all nodes related to this ReferenceMap object.
         */
        public void unlockNodes() {
            unlockNodes(false); // we don't want to trigger a save operation
        }

        /**
         * Optionally saves each locked node recursively without rule checks, then unlocks it.
         */
        private void unlockNodes(final boolean save) {
            Exception saveFailure = null;
            for (final DefaultStoreElement storeElement : lockedNodes) {
                // Failures per node do not stop the loop, so the remaining nodes are still saved
                // and unlocked; the first save failure is reported afterwards.
                try {
                    if (save) {
                        try {
                            storeElement.save("updated references", true, false);
                        } catch (Exception e) {
                            if (saveFailure == null) {
                                saveFailure = e;
                            }
                        }
                    }
                    // Unlock failures are ignored, so the loop still reaches every node.
                    storeElement.setLock(false);
                } catch (Exception ignore) {
                }
            }
            if (saveFailure != null) {
                throw new UncheckedException("unable to save updated references", saveFailure);
            }
        }

        /**
         * Updates the references of the collected data providers that point to the element, stores their data
         * and finally saves and unlocks all locked nodes.
         */
        public void changeReferences() {
            // Points every collected reference that targets the element at the element again,
            // writes each provider's data back, and then saves and unlocks all locked nodes.
            // Saving and unlocking happen in finally, even when updating a provider fails.
            try {
                for (final Map.Entry<DataProvider, Reference[]> entry : dataProvider2references.entrySet()) {
                    final DataProvider dataProvider = entry.getKey();

                    final Data data = dataProvider2data.get(dataProvider);
                    final Reference[] references = entry.getValue();
                    for (final Reference reference : references) {
                        // References are compared by identity with the element.
                        if (reference.getReferencedObject() == this.element) {
                            reference.setReferencedObject(this.element);
                        }
                    }
                    dataProvider.setData(data);
                }
            } finally {
                // finally save all locked nodes
                unlockNodes(true);
            }
        }
    }

    /**
     * Parsed workflow permissions of one element: a list of explicit permissions plus an inherit
     * flag. Every change is written back to the owner's workflowPerm attribute.
     */
    private static class WorkflowPermissionHolder {

        /**
         * Guards the list; the inherit flag is read and written outside it in some methods.
         */
        private final ReentrantReadWriteLock _workflowPermLock;
        private final List<WorkflowPermission> _workflowPermissions;
        private boolean _inheritWorkflowPerm;
        private final DefaultStoreElement _owner;

        /**
         * Creates new WorkflowPermissionHolder from a string representation.
         *
         * @param owner the StoreElement to wich this WorkflowPermissionHolder belongs to.
         * @param workflowPermissionString the string representation of workflow permissions contained in this WorkflowPermissionHolder.
         */
        WorkflowPermissionHolder(final DefaultStoreElement owner, final String workflowPermissionString) {
            // Parses a comma-separated list: "i" sets inheritance, "e" marks explicit permissions,
            // and every other token is parsed into a permission. Tokens that fail to parse are
            // logged and skipped. An empty or null string means inheritance. Example: "e,t1,t2"
            // gives explicit mode with two permissions, if both parse.
            _owner = owner;
            _workflowPermLock = new ReentrantReadWriteLock();
            _workflowPermissions = new ArrayList<WorkflowPermission>();
            if (!StringUtil.isEmpty(workflowPermissionString)) {
                final StringTokenizer st = new StringTokenizer(workflowPermissionString, ",");
                while (st.hasMoreTokens()) {
                    final String token = st.nextToken().trim();

                    if ("i".equals(token)) {
                        _inheritWorkflowPerm = true;
                        continue;
                    }
                    if ("e".equals(token)) {
                        _inheritWorkflowPerm = false;
                        continue;
                    }

                    _workflowPermLock.writeLock().lock();
                    try {
                        final WorkflowPermission perm = new WorkflowPermissionImpl(_owner, token);
                        _workflowPermissions.add(perm);
                    } catch (final IllegalStateException e) {
                        Logging.logWarning("Error parsing workflow permissions of element " + owner.getId() + ": " + e.getMessage(), DefaultStoreElement.LOGGER);
                    } catch (final Exception e) {
                        Logging.logError("DefaultStoreElement.loadWorkflowPermissions() - " + e, e, DefaultStoreElement.LOGGER);
                    } finally {
                        _workflowPermLock.writeLock().unlock();
                    }

                }
            } else {
                // The flag stays false for a non-empty string without "i", so a list written by
                // saveWorkflowPermissions reads back as explicit.
                _inheritWorkflowPerm = true;
            }
        }

        /**
         * Returns all workflow permissions of this workflow permission holder.
         *
         * @return an array of WorkflowPermissions, empty if no permissions are defined.
         */
        public WorkflowPermission[] getWorkflowPermissions() {
            // Returns a copy, so callers never touch the guarded list.
            _workflowPermLock.readLock().lock();
            try {
                final WorkflowPermission[] result = new WorkflowPermission[_workflowPermissions.size()];
                return _workflowPermissions.toArray(result);
            } finally {
                _workflowPermLock.readLock().unlock();
            }
        }

        /**
         * Returns the WorkflowPermission of this WorkflowPermissionHolder for the given Workflow.
         * The returned WorkflowPermission does not contain any inherited permissions.
         *
         * @param workflow the Workflow for wich the effective WorkflowPermission should be returned.
         * @return the WorkflowPermission for the given Workflow or <code>null</code> if no WorkflowPermission for
         *         the given Workflow exists.
         */
        public WorkflowPermission getWorkflowPermission(final Workflow workflow) {
            // A null workflow selects the permission flagged for all workflows. Otherwise the
            // first permission for that exact workflow is returned. Inherited permissions are not
            // consulted.
            _workflowPermLock.readLock().lock();
            try {
                if (workflow == null) { // get all workflows
                    for (final WorkflowPermission perm : _workflowPermissions) {
                        if (perm.allWorkflows()) {
                            return perm;
                        }
                    }
                } else {    // get specific workflow
                    for (final WorkflowPermission perm : _workflowPermissions) {
                        if (perm.getWorkflow() != null && perm.getWorkflow().equals(workflow)) {
                            return perm;
                        }
                    }
                }
                return null;
            } finally {
                _workflowPermLock.readLock().unlock();
            }

        }

        public boolean inheritWorkflowPermission() {
            return _inheritWorkflowPerm;
        }

        /**
         * Switching to inheritance drops all explicit permissions. Switching off keeps them.
         */
        public void setInheritWorkflowPermission(final boolean inherit) {
            if (inherit) {
                _workflowPermLock.writeLock().lock();
                try {
                    _workflowPermissions.clear();
                    _inheritWorkflowPerm = true;
                } finally {
                    _workflowPermLock.writeLock().unlock();
                }
            } else {
                _inheritWorkflowPerm = false;
            }
            saveWorkflowPermissions();
        }

        /**
         * A permission for all workflows replaces every existing one. An equal permission already
         * present is not added twice.
         */
        public void setWorkflowPermission(final WorkflowPermission permission) {
            _workflowPermLock.writeLock().lock();
            try {
                if (permission.allWorkflows()) {
                    _workflowPermissions.clear();
                }
                if (!_workflowPermissions.contains(permission)) {
                    _workflowPermissions.add(permission);
                }
            } finally {
                _workflowPermLock.writeLock().unlock();
            }
            saveWorkflowPermissions();
        }

        /**
         * Replaces the whole list with the given array.
         */
        public void setWorkflowPermissions(final WorkflowPermission[] permissions) {
            _workflowPermLock.writeLock().lock();
            try {
                _workflowPermissions.clear();
                _workflowPermissions.addAll(Arrays.asList(permissions));
            } finally {
                _workflowPermLock.writeLock().unlock();
            }
            saveWorkflowPermissions();
        }

        /**
         * A null workflow removes every permission; otherwise all permissions for that workflow
         * are removed.
         */
        public synchronized void removeWorkflowPermission(final Workflow workflow) {
            _workflowPermLock.writeLock().lock();
            try {
                if (workflow == null) {
                    _workflowPermissions.clear();
                } else {
                    final Iterator<WorkflowPermission> iterator = _workflowPermissions.iterator();
                    while (iterator.hasNext()) {
                        final WorkflowPermission permission = iterator.next();
                        if (workflow.equals(permission.getWorkflow())) {
                            iterator.remove();
                        }
                    }
                }
            } finally {
                _workflowPermLock.writeLock().unlock();
            }
            saveWorkflowPermissions();
        }

        /**
         * Removes all permissions but leaves the inherit flag as it is.
         */
        public synchronized void removeAllWorkflowPermissions() {
            _workflowPermLock.writeLock().lock();
            try {
                _workflowPermissions.clear();
            } finally {
                _workflowPermLock.writeLock().unlock();
            }
            saveWorkflowPermissions();
        }

        /**
         * An own permission for the workflow decides first. Without one, and with inheritance on,
         * ancestors supporting workflows are searched upward. The first permission found decides,
         * and an ancestor that does not inherit ends the search with false. Example: none here,
         * none on the parent, which inherits, and the grandparent allows the user gives true.
         * Without inheritance and without an own permission the answer is false.
         */
        public boolean isWorkflowAllowed(final Workflow workflow, final User user) {
            // first try to get existing permission
            WorkflowPermission perm = getWorkflowPermission(workflow);

            if (perm == null && _inheritWorkflowPerm) {
                // ... finally check parent nodes
                StoreElement element;
                element = _owner.getParent();
                while (element != null) {
                    if (element.isWorkflowSupported()) {
                        perm = element.getWorkflowPermission(workflow);
                        if (perm != null) {
                            return perm.isUserAllowed(user);
                        }
                        if (!element.inheritWorkflowPermission()) {
                            return false;
                        }
                    }
                    element = element.getParent();
                }
                return false;
            }
            if (perm != null) {
                return perm.isUserAllowed(user);
            }
            return false;
        }

        /**
         * Writes the state back to the owner's attribute. Inheritance removes the attribute.
         * Explicit permissions are joined with commas using each permission's toString. Explicit
         * mode without permissions writes "e", so the constructor reads it back as explicit rather
         * than inherited.
         */
        private void saveWorkflowPermissions() {
            _workflowPermLock.readLock().lock();
            try {
                if (_inheritWorkflowPerm) {
                    _owner.removeAttribute(ATTRIBUTE_WORKFLOW_PERMISSIONS);
                } else if (!_workflowPermissions.isEmpty()) {
                    final StringBuffer buffer = new StringBuffer();
                    String delim = "";
                    for (final WorkflowPermission permission : _workflowPermissions) {
                        buffer.append(delim);
                        buffer.append(permission.toString());
                        delim = ",";
                    }
                    _owner.setAttribute(ATTRIBUTE_WORKFLOW_PERMISSIONS, buffer.toString());
                } else {
                    //either  _inheritWorkflowPerm or _workflowPermissions should be set...
                    _owner.setAttribute(ATTRIBUTE_WORKFLOW_PERMISSIONS, "e");
                }
            } finally {
                _workflowPermLock.readLock().unlock();
            }
        }

    }

}
