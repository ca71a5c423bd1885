package de.galbevo.firstspirit.store.access;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoError;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.SecurityManager;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.DuplicateElementException;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowPermission;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.FilteredIterator;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.importer.IDProviderImporter;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * Base-class for {@code StoreElement} implementations.
 */
public abstract class AbstractStoreElement implements StoreElement, FsSessionAware
{
    public static final String ATTRIBUTE_WRITE_LOCK = "writeLock";

    private final static Class<AbstractStoreElement> LOGGER = AbstractStoreElement.class;

    private final static Filter.TypedFilter<StoreElement> STOREELEMENT_FILTER = TypedFilter.create (StoreElement.class);
    private final static Filter.TypedFilter<AbstractStoreElement> SIMPLESTOREELEMENT_FILTER = TypedFilter.create (AbstractStoreElement.class);
    private final static Filter.TypedFilter<LanguageInfoImpl> LANGUAGEINFOIMPL_FILTER = TypedFilter.create (LanguageInfoImpl.class);
    private final static Filter.TypedFilter<BasicStoreElement> BASICSTOREELEMENT_FILTER = TypedFilter.create (BasicStoreElement.class);
    private final static Filter.TypedFilter<PageRefFolder> PAGEREFFOLDER_FILTER = TypedFilter.create (PageRefFolder.class);
    private final static Filter.TypedFilter<PageRef> PAGEREF_FILTER = TypedFilter.create (PageRef.class);

    public static final String ATTRIBUTE_NAME = "name";

    final LazyChildList _childs = new LazyChildList(this);

    private final Map<String, String> _attributes;
    private DefaultStoreRoot _store;

    private final ExternalAttributeMap _externalAttributes;

    AbstractStoreElement(Store store, Map<String, String> attributes)
    {
        _store = (DefaultStoreRoot) store;
        _externalAttributes = new ExternalAttributeMap();
        // A null map counts as empty; the thread-safe map is sized to the number of attributes
        // passed in.
        int initialAttributeCount = attributes != null ? attributes.size() : 0;
        _attributes = CollectionUtil.createThreadSafeMap(initialAttributeCount);
        if (initialAttributeCount != 0) {
            _attributes.putAll(attributes);
        }
    }

    // delayed resolving of parents and childs

    /**
     * Delayed resolving setup
     *
     * @param childIds the list of child-ids
     */
    protected final void setChildIds(List<Long> childIds)
    {
        _childs.setChildIds(childIds);
    }

    /**
     * Exchanges the child id {@code oldId} with the new value {@code newId}
     * @param oldId the old id
     * @param newId the new id
     */
    void updateChildId(Long oldId, Long newId)
    {
        _childs.updateChildId(oldId, newId);
    }

    /**
     * Sets the parent-id
     *
     * @param parentId the parent-id
     */
    abstract void setParentId(Long parentId);

    /**
     * The parent-id
     *
     * @return parent-id or null
     */
    abstract Long getParentId();

    /**
     * Delayed resolving clear parent
     */
    abstract void clearParent();

    /**
     * Delayed resolving of parents and childs
     *
     * @param parent the parent-instance
     */
    abstract void _setParent(AbstractStoreElement parent);

    /**
     * Returns the parent of this store element or null if this element is a root element.
     */
    @Override
    public abstract AbstractStoreElement getParent();

    /**
     * @param parent         the new parent of the node
     * @param informListener true to fire the data-changed event
     */
    protected void setParent(AbstractStoreElement parent, boolean informListener)
    {
        // Changing the parent requires the basic change permission on this element itself, checked
        // before any structural work.
        checkAccess (4);
        AbstractStoreElement oldParent = getParent();
        // Detaching from the old parent and checking for cycles happen only when the parent really
        // changes; setting the same parent again, or setting one on an element with no parent,
        // goes straight to _setParent.
        if (oldParent != null && !oldParent.equals(parent)) {
            // test parent
            if (parent != null) {
                StoreElement node = parent;
                // Walking up from the new parent to the root: finding this element on the way
                // would make it its own ancestor, so the move is rejected before anything changes.
                while (node != null) {
                    if (node == this) {
                        throw new IllegalArgumentException("cyclic references not allowed");
                    }
                    node = node.getParent();
                }
            } else {
                // root change
                if (isFolder()) {
                    oldParent.checkAccess (32);
                } else {
                    oldParent.checkAccess (64);
                }
            }
            oldParent.removeChildInternal(this, informListener);
        }
        _setParent(parent);
    }

    /**
     * Indicates if this element has id-children.
     *
     * @return true if this element has id child-nodes
     */
    public boolean hasIdChildren()
    {
        return _childs.hasIdChildren();
    }

    /**
     * Lazy resolving of childs
     *
     * @return list of child-ids or null, if non
     */
    public List<Long> getIdChilds()
    {
        return _childs.getIdChilds();
    }

    private List<AbstractStoreElement> getSimpleChilds()
    {
        return _childs.getSimpleChilds();
    }

    /**
     * Returns the first child which is an instance of the specified class.
     *
     * @param <T>   generic type parameter
     * @param clazz specific class type
     * @return the first child element with the specified type or null, if none
     */
    public <T extends StoreElement> T getFirstChild(Class<T> clazz)
    {
        Iterator<T> it = iterator (clazz, false);
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Returns the first child which is an instance of the specified class.
     * This method never returns null. If there is no child with the specified class, an IllegalStateException
     * is thrown instead.
     *
     * @param <T>   generic type parameter
     * @param clazz specific class type
     * @return the first child element with the specified type
     * @throws IllegalStateException if no child with the specified class exists
     */
    protected <T extends StoreElement> T getFirstChildNotNull(Class<T> clazz)
    {
        T result = getFirstChild (clazz);
        if (result == null)
            throw new IllegalStateException ("child not found: " + clazz + " (id-childs:" + _childs.getIdChilds () + ')');
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Listable<StoreElement> getChildren()
    {
        return getChildren (StoreElement.class, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends StoreElement> Listable<T> getChildren(Class<T> type)
    {
        return getChildren (type, false);
    }

    @SuppressWarnings ("unchecked")
    private static <T extends StoreElement> Filter.TypedFilter<T> createFilter(Class<T> type)
    {
        // Cached filters are reused for the most common types to avoid creating a new one on each
        // call; other types get a new filter.
        if (type == StoreElement.class) {
            return (Filter.TypedFilter<T>) (Filter.TypedFilter) STOREELEMENT_FILTER;
        } else if (type == AbstractStoreElement.class) {
            return (Filter.TypedFilter<T>) (Filter.TypedFilter) SIMPLESTOREELEMENT_FILTER;
        } else if (type == LanguageInfoImpl.class) {
            return (Filter.TypedFilter<T>) (Filter.TypedFilter) LANGUAGEINFOIMPL_FILTER;
        } else if (type == BasicStoreElement.class) {
            return (Filter.TypedFilter<T>) (Filter.TypedFilter) BASICSTOREELEMENT_FILTER;
        } else if (type == PageRefFolder.class) {
            return (Filter.TypedFilter<T>) (Filter.TypedFilter) PAGEREFFOLDER_FILTER;
        } else if (type == PageRef.class) {
            return (Filter.TypedFilter<T>) (Filter.TypedFilter) PAGEREF_FILTER;
        }
        return TypedFilter.create (type);
    }

    @Override
    public <T extends StoreElement> Listable<T> getChildren(Class<T> type, boolean recurse)
    {
        return getChildren (createFilter (type), recurse);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends StoreElement> Listable<T> getChildren(final Filter.TypedFilter<T> filter, final boolean recurse)
    {
        return new StoreElementListable<T> (filter, recurse);
    }

    /**
     * Iterator access to elements
     *
     * @param <T>     generic type parameter
     * @param type    specific class of the objects to return
     * @param recurse recurse flag
     * @return an iterator instance
     */
    public <T extends StoreElement> Iterator<T> iterator(Class<T> type, boolean recurse)
    {
        return iterator (createFilter (type), recurse);
    }

    /**
     * Iterator access to elements
     *
     * @param <T>     generic type parameter
     * @param filter  the element-filter
     * @param recurse recurse flag
     * @return an iterator instance
     */
    public <T extends StoreElement> Iterator<T> iterator(Filter.TypedFilter<T> filter, boolean recurse)
    {
        // Recursion walks the whole subtree through StoreElementIterator, whose first element is
        // this element itself and must be skipped; the filter then selects the type.
        Iterator<?> it;
        if (recurse) {
            it = new StoreElementIterator (this);
            it.next(); // skip this
        } else {
            Class<T> clazz = filter.getType ();
            // check for specialized childs (id)
            final boolean simpleChildsOnly = BasicStoreElement.class.isAssignableFrom (clazz) ||
                                             (clazz != StoreElement.class && clazz != AbstractStoreElement.class && !IDProvider.class.isAssignableFrom (clazz));
            it = _childs.iterator (simpleChildsOnly);
        }
        return FilteredIterator.create (it, filter);
    }

    Iterator<AbstractStoreElement> childIterator()
    {
        return _childs.iterator (false);
    }

    /**
     * @return unmodifiable list of the direct childs
     */
    final List<AbstractStoreElement> getChildList()
    {
        return Collections.unmodifiableList (_childs.toList());
    }

    /**
     * Deprecated! - use {@link #getChildren} method(s)
     *
     * @return list of all childs of the given type (recursive)
     */
    @Deprecated
    @SuppressWarnings ("unused")
    public <T extends StoreElement> List<T> getAllChildList(Class<T> clazz)
    {
        return getChildren(clazz, true).toList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendChild(StoreElement child)
    {
        appendChildBefore (child, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void appendChildBefore(StoreElement child, StoreElement before)
    {
        appendChildBefore ((AbstractStoreElement) child, before, true);
    }

    /**
     * Appends the child before the given successor, checking for same-parent violations.
     *
     * @param child          the new child node to add
     * @param before         the successor for the new child node
     * @param informListener true to fire the data-changed event
     */
    @SuppressWarnings ("unused")
    public void appendChildBefore(AbstractStoreElement child, StoreElement before, boolean informListener)
    {
        appendChildBefore (child, before, informListener, true);
    }

    /**
     * Extended version of {@link #appendChildBefore(StoreElement, StoreElement)}
     * to support child behavior if {@code checkParent} is true
     *
     * <p>
     * if {@code checkParent} then:
     * if the {@code IDProvider} child exists already (different parent) check for same-parent violation
     * </p>
     *
     * @param child          the new child node to add
     * @param before         the successor for the new child node
     * @param informListener true to fire the data-changed event
     * @param checkParent    true-flag checks for same-parent violations (see above)
     */
    public void appendChildBefore(AbstractStoreElement child, StoreElement before, boolean informListener, boolean checkParent)
    {
        // check store(type) before accessing child type
        DefaultStoreRoot store = getStore ();
        Store childStore = child.getStore ();
        // Store type and release flag are compared before anything depends on the child's type, so
        // elements are never moved between current and release stores or between different store
        // types.
        if (store.getType () != childStore.getType () || store.isRelease () != childStore.isRelease ()) {
            throw new IllegalArgumentException ("cannot append child from " + (childStore.isRelease () ? "release " : "current ") + childStore.getType () + " to " + (store.isRelease () ? "release " : "current ") + store.getType ());
        }

        // check access to child type
        if (child.isFolder ()) {
            checkAccess (8);
        } else if (child instanceof IDProvider) {
            checkAccess (16);
        } else {
            checkAccess (4);
        }

        // This check catches only direct self-insertion; deeper cycles are caught by setParent,
        // which walks the new parent's ancestor chain.
        if (this.equals (child)) {
            // cyclic reference not allowed
            throw new IllegalArgumentException ("Unable to insert '" + child.getName () + "' as child of '" + getName () + "'!");
        }

        // childElement is not a child from this element
        // check to prevent changing it's current parent via structural tree operation
        if (checkParent && !store.isRelease () && child instanceof IDProvider) {
            if (!isFromZipImport () && !child.isFromZipImport ()) {
                final AbstractStoreElement childParent = child.getParent ();
                // A local parent that is neither this element nor null is enough to reject the
                // call; with no local parent the server is asked, because the child may still be
                // linked there.
                if (childParent != this && childParent != null) {
                    throw new IllegalArgumentException ("method not allowed for move of nodes " +
                                                        "to a different parent, use 'IdProvider#moveChild' instead - [target parent=" +
                                                        AccessImplUtil.getElementLogString (this) + ", child=" +
                                                        AccessImplUtil.getElementLogString (child) + ", actual parent=" +
                                                        AccessImplUtil.getElementLogString (childParent) + ']');
                } else {
                    // check on the server if child is still linked in a different parent
                    try {
                        final StoreManager storeManager = getManager (StoreManager.class);
                        final Long childId = ((IDProvider) child).getLongID ();
                        final StoreElementDTO childDto = storeManager.getElement (store.getProject ().getId (), store.getType ().getName (), childId, false);
                        // The asserts hold only when assertions are enabled; otherwise a null
                        // result from the store manager would fail on the dereference below rather
                        // than here.
                        assert childDto != null;
                        // the given child is assigned to the different parent (check in detail...)
                        if (childDto.getParent () != ((IDProvider) this).getId ()) {
                            final StoreElementDTO parentDto = storeManager.getElement (store.getProject ().getId (), store.getType ().getName (), childDto.getParent (), false);
                            assert parentDto != null;
                            // The element is rejected only when the server-side parent still lists
                            // the child among its id children; a parent id that lags behind a
                            // finished move lets the append go through.
                            if (parentDto.getIdChildren ().contains (childId)) {
                                throw new IllegalArgumentException ("method not allowed for move of nodes " +
                                                                    "to a different parent, use 'IdProvider#moveChild' instead - [target parent=" +
                                                                    AccessImplUtil.getElementLogString (this) + ", child=" + AccessImplUtil.getElementLogString (child) + ", actual parent(server)=" + parentDto.getId () + ']');
                            }
                        }
                    } catch (ElementNotFoundException ignore) {
                        // element not found on the server - nothing to check
                    } catch (IOException e) {
                        throw new IoError (e);
                    }
                }
            }
        }

        // Privileged access is taken only after every permission and parent check above has
        // passed, so those checks run with the caller's own rights; the matching return sits in
        // the finally below, so each request is released even when a duplicate or an insert
        // throws.
        _requestPrivilegedAccess ();
        try {
            if (child instanceof IDProvider) {
                // check duplicate
                if (isChild (child)) {
                    throw new DuplicateElementException (((IDProvider) child).getId ());
                }
            }

            if (before == null) {
                _childs.add (child);
            } else {
                // lookup and insert atomically with regard to other inserts on this element
                synchronized (_childs) {
                    int pos = _childs.indexOf (before);
                    if (pos < 0) {
                        _childs.add (child);
                    } else {
                        _childs.add (pos, child);
                    }
                }
            }

            // The parent is set without firing an event, because the single event for this
            // operation is sent below; the store is set after the parent so that child and subtree
            // end up on this element's store before the cache registers them.
            child.setParent (this, false);
            child.setStore (getStore ());
            // The child must be in the store cache before elementAdded runs, so that listeners
            // reacting to the event can look it up by id.
            store.addStoreElementToCache (child);

            store.elementAdded (child);
            // Listeners are told only about IDProvider children; adding a plain child element does
            // not fire the data-changed event even when informListener is true.
            if (informListener && child instanceof IDProvider) {
                store.informListeners ();
            }
        } finally {
            _returnPrivilegedAccess ();
        }
    }

    private boolean isFromZipImport()
    {
        return ZipExportFileEntry.isFromZipImport (this) || IDProviderImporter.isFromImport (this);
    }

    /**
     * Direct method for delayed-resolving friends do not call for regular work
     *
     * @param child the child to add
     */
    protected void addChild(AbstractStoreElement child)
    {
        child._setParent (this);
        _childs.add (child);
    }

    /**
     * Replaces the {@code oldChild} element by {@code newChild} in
     * the parent (this) element.
     *
     * @param oldChild the old child to remove
     * @param newChild the new child to add (before {@code nextSibling(oldChild)})
     */
    @Override
    public void replaceChild(StoreElement oldChild, StoreElement newChild)
    {
        if (oldChild.isFolder ()) {
            checkAccess (32);
        } else if (oldChild instanceof BasicStoreElement) {
            checkAccess (4);
        } else {
            checkAccess (64);
        }

        // get next sibling before removing the old child
        StoreElement nextSibling = getNextSibling (oldChild);
        removeChild (oldChild);
        appendChildBefore (newChild, nextSibling);

        // A second listener call is made here because removeChild and appendChildBefore may each
        // fire their own event; this one makes sure the replacement is reported once as a whole.
        getStore ().informListeners ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeChild(StoreElement child)
    {
        removeChild (child, true);
    }

    /**
     * @param child          the child-node to remove
     * @param informListener true fires the data-changed event
     */
    public void removeChild(StoreElement child, boolean informListener)
    {
        // The delete permission is checked on the child, not on this parent: 32 for folders, 4 for
        // plain BasicStoreElement children, 64 for all other elements. A child that is not an
        // AbstractStoreElement fails at the cast.
        if (child.isFolder ()) {
            ((AbstractStoreElement) child).checkAccess (32);
        } else if (child instanceof BasicStoreElement) {
            ((AbstractStoreElement) child).checkAccess (4);
        } else {
            ((AbstractStoreElement) child).checkAccess (64);
        }
        removeChildInternal (child, informListener);
    }

    /**
     * Internal children handling
     *
     * @param child          child element to remove
     * @param informListener fires the data-changed event
     */
    private void removeChildInternal(StoreElement child, boolean informListener)
    {
        boolean removed = _childs.remove (child);
        // Unknown children are ignored quietly: no parent is cleared, no cache entry is removed
        // and no event is sent.
        if (removed) {
            ((AbstractStoreElement) child).clearParent ();
            DefaultStoreRoot store = getStore ();
            store.removeStoreElementFromCache (child);
            store.elementRemoved (child, this);
            if (informListener) {
                store.informListeners ();
            }
        }
    }

    /**
     * Internal children handling
     *
     * @param element        child element to move
     * @param successor      the successor (see {@link #getNextSibling(StoreElement)}) of the new position
     * @param informListener fires the data-changed event
     */
    public void moveChild(StoreElement element, StoreElement successor, boolean informListener)
    {
        boolean removed = _childs.remove (element);
        if (removed) {

            // The successor index is looked up after the removal, so it already takes into account
            // the shift caused by taking the element out.
            int index = _childs.indexOf (successor);
            if (index == -1) {
                _childs.add ((AbstractStoreElement) element);
            } else {
                _childs.add (index, (AbstractStoreElement) element);
            }

            DefaultStoreRoot store = getStore ();
            store.elementChanged (this);
            store.elementStructureChanged (this);
            if (informListener) {
                store.informListeners ();
            }
        }
    }

    /**
     * Returns the count of the child elements.
     */
    @Override
    public int getChildCount()
    {
        return _childs.size ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildIndex(StoreElement child)
    {
        return _childs.indexOf (child);
    }

    /**
     * @param child the element to test
     * @return true if the given element is a child of this element
     */
    public boolean isChild(StoreElement child)
    {
        return _childs.contains (child);
    }

    /**
     * @param index the child index
     * @return the child at the given index or null, if the index is out of range
     */
    public StoreElement getChild(int index)
    {
        // An out-of-range index, including a negative one, turns the exception into null for the
        // caller.
        try {
            return _childs.get (index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * @param child the child element
     * @return the child following the given child or null, if none
     */
    protected StoreElement getNextSibling(StoreElement child)
    {
        // The loop stops one before the last element, so the last child never yields a successor
        // and get(i + 1) never goes out of range; an empty list gives len = -1 and returns null
        // directly.
        int len = _childs.size () - 1;
        for (int i = 0; i < len; i++) {
            StoreElement child2 = _childs.get (i);
            if (child.equals (child2)) {
                return _childs.get (i + 1);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoreElement getNextSibling()
    {
        AbstractStoreElement parent = getParent ();
        if (parent == null) {
            return null;
        }
        return parent.getNextSibling (this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoreElement getPreviousSibling()
    {
        AbstractStoreElement parent = getParent ();
        if (parent == null) {
            return null;
        }
        final int index = parent._childs.indexOf (this);
        return index > 0 ? parent._childs.get (index - 1) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoreElement getFirstChild()
    {
        if (_childs.size () == 0) {
            return null;
        }
        return _childs.get (0);
    }

    /**
     * @return the Store of this <code>StoreElement</code>
     */
    @Override
    public DefaultStoreRoot getStore()
    {
        // A missing store is reported with the name, hash codes and id, if available, because an
        // element without a store cannot reach the connection, security manager or managers.
        if (_store == null) {
            throw new IllegalStateException ("store == null - name:" + getAttribute (ATTRIBUTE_NAME) + '{' + hashCode () + '#' + System.identityHashCode (this) + '}' + (this instanceof IDProvider ? " - ID:" + ((IDProvider) this).getId () : ""));
        }
        return _store;
    }

    /**
     * @return the release store of the same store type
     */
    public DefaultStoreRoot getReleaseStore()
    {
        return (DefaultStoreRoot) getUserService ().getStore (getStore ().getType (), true);
    }

    /**
     * Sets the <code>Store</code> belonging to the <code>StoreElement</code>
     *
     * @param store the <code>Store</code> to be set
     */
    protected void setStore(Store store)
    {
        // The new store is handed down to every descendant through iterator(true); the children
        // are visited in the same way, so the whole subtree follows.
        _store = (DefaultStoreRoot) store;
        Iterator<AbstractStoreElement> it = _childs.iterator (true);
        while (it.hasNext ()) {
            it.next ().setStore (store);
        }
    }

    /**
     * Updates the {@code store} reference for this node.
     *
     * @param store the new store instance
     * @throws IllegalArgumentException if arguments illegal, e.g. type/release mismatch
     */
    void patchStore(Store store)
    {
        // patchStore only allows swapping in an equivalent store: a null store, a different type
        // or a different release flag are rejected before any element is changed.
        if (store == null) {
            throw new IllegalArgumentException ("reset store not allowed");
        }
        DefaultStoreRoot oldStore = getStore ();
        if (oldStore.getType () != store.getType ()) {
            throw new IllegalArgumentException ("storetype differs old store:'" + oldStore.getType () + "' - new store:'" + store.getType () + '\'');
        }
        if (oldStore.isRelease () != store.isRelease ()) {
            throw new IllegalArgumentException ("store release flag differs  old store:'" + (oldStore.isRelease () ? "release" : "current") + "' - new store:'" + (store.isRelease () ? "release" : "current") + '\'');
        }
        setStore (store);
    }

    /**
     * Set an attribute to a new value.
     *
     * @param name  attribute name
     * @param value new value
     */
    protected final String setAttribute(String name, String value)
    {
        // Writing the "perm" attribute requires permission bit 128 on top of whatever the caller
        // has checked; every other name is written without a check here.
        if ("perm".equals (name)) {
            checkAccess (128);
        }
        // A null value removes the attribute rather than storing null, so the map never holds null
        // values and getAttribute's null means "not set".
        if (value == null) {
            // delete attribute
            return removeAttribute (name);
        }
        return _attributes.put (name, value);
    }

    /**
     * Set an attribute to a new value or remove it, if the value is the same as the default value.
     *
     * @param name         attribute name
     * @param value        new value
     * @param defaultValue default value
     */
    protected final String setAttribute(String name, String value, String defaultValue)
    {
        // defaultValue must not be null, or this line throws; a value equal to the default is
        // stored as absence, so only non-default values stay in the map.
        if (defaultValue.equals (value)) {
            // delete attribute
            return removeAttribute (name);
        }
        return setAttribute (name, value);
    }

    /**
     * Returns an attribute with the specified name.
     * Returns null, if the named attribute has not been set.
     *
     * @param name attribute name
     * @return value of the named attribute or null, if the attribute has not been set
     */
    protected final String getAttribute(String name)
    {
        return _attributes.get (name);
    }

    /**
     * Returns an attribute with the specified name.
     * Returns the default value, if the named attribute has not been set.
     *
     * @param name         attribute name
     * @param defaultValue default value
     * @return value of the named attribute or the default value, if the attribute has not been set
     */
    protected final String getAttribute(String name, String defaultValue)
    {
        String value = _attributes.get (name);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Public-API method
     *
     * @param name  attribute name
     * @param value new value
     * @return value current value
     * @deprecated this method is only for public API usage
     */
    @Deprecated
    public String setAttributePublic(String name, String value)
    {
        checkAccess (4);
        return setAttribute (name, value);
    }

    /**
     * Public-API method
     *
     * @param name attribute name
     * @return value current value
     * @deprecated this method is only for public API usage
     */
    @Deprecated
    public String getAttributePublic(String name)
    {
        checkAccess (2);
        return getAttribute (name);
    }

    /**
     * Tests if a named attributes exists
     *
     * @param name attribute name
     * @return true if the attribute exists
     * @deprecated this method is only for public API usage
     */
    @Deprecated
    protected boolean hasAttribute(String name)
    {
        return getAttribute (name) != null;
    }

    /**
     * @return a list of all attribute names
     */
    protected List<String> getAttributeNames()
    {
        // The names are copied into a sorted list, so callers get a stable snapshot in
        // alphabetical order that does not change when the map does.
        final List<String> result = new ArrayList<String> (_attributes.keySet ());
        Collections.sort (result);
        return result;
    }

    /**
     * Removes the attribute with the given name.
     *
     * @param name attribute name
     */
    protected final String removeAttribute(String name)
    {
        return _attributes.remove (name);
    }

    /**
     * @return XML- or tag-name
     */
    public abstract String getTagName();

    /**
     * @return the text content of an XML element or null, if content is not set.
     */
    public String getTextContent()
    {
        return null;
    }

    /**
     * Set the text content of an XML element.
     * Default implementation does nothing.
     *
     * @param content text content
     */
    public void setTextContent(String content)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLockSupported()
    {
        return false;
    }

    /**
     * Release this <code>StoreElement</code> and its children.
     */
    public void release()
    {
        release (true);
    }

    /**
     * Release this <code>StoreElement</code>.
     *
     * @param releaseChilds true to release the children too
     */
    public void release(boolean releaseChilds)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".release(boolean)");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWorkflowSupported()
    {
        return false;
    }

    /**
     * Default implementation returns always false.
     *
     * @return true if a task is defined for this element
     */
    @Override
    public boolean hasTask()
    {
        return false;
    }

    /**
     * Default implementation returns always null.
     *
     * @return current active task
     */
    @Override
    public Task getTask()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTask(Task task)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".setTask(Task)");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTask()
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".removeTask()");
    }

    /**
     * Default implementation returns always an empty array.
     */
    @Override
    public WorkflowPermission[] getWorkflowPermissions() // NOSONAR return empty array instead of null please
    {
        return new WorkflowPermission[0];
    }

    /**
     * Default implementation throws UnsupportedOperationException.
     */
    @Override
    public WorkflowPermission getWorkflowPermission(Workflow workflow)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getWorkflowPermission(Workflow)");
    }

    /**
     * Default implementation throws UnsupportedOperationException.
     */
    @Override
    public WorkflowPermission getCreateWorkflowPermission(Workflow workflow)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getCreateWorkflowPermission(Workflow)");
    }

    /**
     * Default implementation throws UnsupportedOperationException.
     */
    @Override
    public void setWorkflowPermission(WorkflowPermission permission)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".setWorkflowPermission(WorkflowPermission)");
    }

    /**
     * Default implementation throws UnsupportedOperationException.
     */
    @Override
    public void setWorkflowPermissions(WorkflowPermission[] permissions)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".setWorkflowPermissions(WorkflowPermission[])");
    }

    /**
     * Default implementation throws UnsupportedOperationException.
     */
    @Override
    public void removeWorkflowPermission(Workflow workflow)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".removeWorkflowPermission(Workflow)");
    }

    /**
     * Default implementation throws UnsupportedOperationException.
     */
    @Override
    public void removeAllWorkflowPermissions()
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".removeAllWorkflowPermissions()");
    }

    /**
     * Default implementation returns always false.
     */
    @Override
    public boolean isWorkflowAllowed(Workflow workflow, User user)
    {
        return false;
    }

    /**
     * Default implementation throws UnsupportedOperationException.
     */
    @Override
    public boolean inheritWorkflowPermission()
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".inheritWorkflowPermission()");
    }

    /**
     * Default implementation throws UnsupportedOperationException.
     *
     * @param inherit true to inherit the workflow permission from the parent element
     */
    @Override
    public void setInheritWorkflowPermission(boolean inherit)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".setInheritWorkflowPermission()");
    }

    @Override
    public void setWriteLock(boolean lock)
    {
        // Only "1" means locked; unlocking removes the attribute, so any other stored value reads
        // as unlocked.
        setAttribute (ATTRIBUTE_WRITE_LOCK, lock ? "1" : null);
    }

    @Override
    public boolean getWriteLock()
    {
        return "1".equals (getAttribute (ATTRIBUTE_WRITE_LOCK));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Color getColor()
    {
        StoreElement parent = getParent ();
        // The color is inherited from the nearest ancestor that overrides this method; a root
        // element without an override returns black.
        return parent == null ? Color.black : parent.getColor ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColor(Color color)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".setColor()");
    }

    /**
     * Store current settings, do not save opened revisions
     */
    @Override
    public final void save()
    {
        save (null);
    }

    /**
     * Store current settings, do not save opened revisions
     *
     * @param saveChilds save children
     */
    public final void save(boolean saveChilds)
    {
        save (null, saveChilds);
    }

    /**
     * Stores current settings including children
     *
     * @param comment save comment
     */
    @Override
    public final void save(String comment)
    {
        save (comment, true);
    }

    /**
     * Stores current settings
     *
     * @param comment      save comment
     * @param saveChildren save children
     */
    @Override
    public void save(@SuppressWarnings ("unused") String comment, @SuppressWarnings ("unused") boolean saveChildren)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".save(String, boolean)");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete() throws LockException
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".delete()");
    }

    /**
     * @return XML-representation of this element without children
     */
    @Override
    public String toString()
    {
        return AccessStoreWriter.storeElementToString (this, false, true);
    }

    /**
     * @return XML-representation of this element including children
     */
    @Override
    public String toXml()
    {
        return toXml (true);
    }

    /**
     * @param includeChilds flag to include &lt;CHILDREN&gt;
     * @return XML-representation of this element
     */
    @Override
    public String toXml(boolean includeChilds)
    {
        return toXml (includeChilds, false);
    }

    /**
     * @param includeChildren   flag to include &lt;CHILDREN&gt;
     * @param prettyPrinting flag to enable pretty printing output formatting
     * @return XML-representation of this element
     */
    @Override
    public String toXml(boolean includeChildren, boolean prettyPrinting)
    {
        return AccessStoreWriter.storeElementToString (this, includeChildren, prettyPrinting);
    }

    /**
     * Converts this <code>StoreElement</code> and its children into a <code>StoreNode</code> tree.
     *
     * @return A <code>StoreNode</code> representing this <code>StoreElement</code>
     */
    public StoreNode toDtoNode()
    {
        // The node shares this element's attribute map rather than copying it, and includes only
        // non-IDProvider children; IDProvider children are stored as their own nodes and are left
        // out here.
        final StoreNode result = new StoreNode (null, getTagName (), _attributes);
        result.setContent (getTextContent ());
        // recursive setup for all non-id children
        final List<AbstractStoreElement> childList = getChildList ();
        for (AbstractStoreElement child : childList) {
            if (child instanceof IDProvider) {
                continue;
            }
            result.addChild (child.toDtoNode ());
        }
        return result;
    }

    /**
     * Default implementation returns always false.
     */
    @Override
    public boolean isPermissionSupported()
    {
        return false;
    }

    /**
     * Default implementation returns always false.
     */
    @Override
    public boolean hasPermissions()
    {
        return false;
    }

    /**
     * Returns the permission for the current user for this <code>StoreElement</code> object.
     * This is equivalent to the call <code>getPermission(getUser())</code>.
     *
     * @return the {@link Permission}s for the current user
     */
    @Override
    public Permission getPermission()
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getPermission()");
    }

    /**
     * Returns the permission for the specified user for this <code>StoreElement</code> object.
     *
     * @param user the user to be tested for permission.
     * @return the {@link Permission}s for the given user
     */
    @Override
    public Permission getPermission(User user)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getPermission(User)");
    }

    /**
     * Returns the permission for the specified group for this <code>StoreElement</code> object.
     *
     * @param group the group to be tested for permission.
     * @return the {@link Permission}s for the given group
     */
    @Override
    public Permission getPermission(Group group)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getPermission(Group)");
    }

    /**
     * Sets the permissions for the specified user for this <code>StoreElement</code> object.
     *
     * @param user       the user.
     * @param permission the {@link de.galbevo.firstspirit.access.store.Permission}s for the given user
     */
    @Override
    public void setPermission(User user, Permission permission)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getPermission(User, Permission)");
    }

    /**
     * Sets the <code>Permission</code> for the specified users for this <code>StoreElement</code> object.
     *
     * @param users      an array of users.
     * @param permission the {@link de.galbevo.firstspirit.access.store.Permission}s for the given users
     */
    @Override
    public void setPermission(User[] users, Permission permission)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getPermission(User[], Permission)");
    }

    /**
     * Sets the <code>Permission</code> for the specified group for this <code>StoreElement</code> object.
     *
     * @param group      the group.
     * @param permission the {@link de.galbevo.firstspirit.access.store.Permission}s for the given group
     */
    @Override
    public void setPermission(Group group, Permission permission)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getPermission(Group, Permission)");
    }

    /**
     * Removes the <code>Permission</code> for the specified user for this <code>StoreElement</code> object.
     *
     * @param user the user which <code>Permission</code> shall be unregistered for this <code>StoreElement</code>.
     */
    @Override
    public void removePermission(User user)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getPermission(User)");
    }

    /**
     * Removes the <code>Permission</code> for the specified users for this <code>StoreElement</code> object.
     *
     * @param users an array of users.
     */
    @Override
    public void removePermission(User[] users)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".removePermission(User[])");
    }

    /**
     * Removes the <code>Permission</code> for the specified group for this <code>StoreElement</code> object.
     *
     * @param group the group which <code>Permission</code> shall be unregistered for this <code>StoreElement</code>.
     */
    @Override
    public void removePermission(Group group)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".removePermission(Group)");
    }

    /**
     * Returns the merged permission settings for this <code>StoreElement</code> and all <code>StoreElement</code>s in the parent relation.
     *
     * @return a <code>PermissionMap</code> containing the permission settings of this <code>StoreElement</code>.
     */
    @Override
    public PermissionMap getTreePermission()
    {
        final AbstractStoreElement parent = getParent ();
        return parent != null ? parent.getTreePermission () : null;
    }

    /**
     * Returns a list of all principals that have any defined permission entries that have not been inherited from a parent element.
     *
     * @return The list of principals.
     */
    @Override
    public List<Principal> getDefinedPrincipalPermissions()
    {
        return Collections.emptyList ();
    }

    /**
     * Returns a list of all principal that have any defined permission entries that are inherited from a parent element.
     *
     * @return The list of principals.
     */
    @Override
    public List<Principal> getInheritedPrincipalPermissions()
    {
        return Collections.emptyList ();
    }

    /**
     * Returns the date on that the StoreElement was saved the last time.
     *
     * @return Returns the date on that the StoreElement was saved the last time. If the returned value smaller 0 the value could not be provided.
     */
    @Override
    public long getLastChanged()
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getLastChanged()");
    }

    /**
     * Returns the user who has saved the <code>StoreElement</code> last.
     *
     * @return Returns the user who has saved the <code>StoreElement</code> last.
     */
    @Override
    public User getEditor()
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getEditor()");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLock(boolean lock) throws LockException, ElementDeletedException
    {
        // The info message is built only when debug logging is on, to avoid building the log
        // string on every lock; pages are left out because they are locked together with their
        // children.
        if (lock && !(this instanceof Page) && getChildCount () > 0 && Logging.isDebugEnabled (LOGGER)) {
            // displays a warning for a possibly critical performance bottle-neck
            Logging.logInfo ("applying recursive lock on " + getElementLogString () + " - possible performance bottle-neck, check if recursive call is really necessary", LOGGER);
        }
        setLock (lock, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLock(boolean lock, boolean lockChilds) throws LockException, ElementDeletedException
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".setLock()");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocked()
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".getLock()");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLockedOnServer(@SuppressWarnings ("unused") boolean allSessions)
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".isLockedOngetLock()");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh()
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".refresh()");
    }

    /**
     * Hook method to update attributes; default implementation does nothing.
     */
    public void updateAttributes()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isFolder()
    {
        return this instanceof StoreElementFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return getClass ().getName ();
    }

    /**
     * @deprecated use {@link #getName()}
     */
    @Deprecated
    public String getDisplayName()
    {
        return getName ();
    }

    /**
     * @return type and ID as string
     */
    public final String getElementLogString()
    {
        return getElementLogString (false);
    }

    /**
     * @param logProject true to log project name
     * @return type and ID extende by project name (optional)
     */
    public final String getElementLogString(boolean logProject)
    {
        return AccessImplUtil.getElementLogString (this, logProject);
    }

    @Override
    public int compareTo(StoreElement e)
    {
        if (e instanceof AbstractStoreElement) {
            // Elements of this class are ordered by tag name, others by name, so two different
            // elements can compare as equal.
            return getTagName ().compareTo (((AbstractStoreElement) e).getTagName ());
        }
        return getName ().compareTo (e.getName ());
    }

    @Override
    public Project getProject()
    {
        return getStore ().getProject ();
    }

    // FS 3 style lookups

    /**
     * This method is used internally to get the PublicAccess instance.
     *
     * @return Returns the PublicAccess instance.
     * @deprecated This method is only for internal use.
     */
    @SuppressWarnings ("unused")
    @Deprecated
    public final PublicAccess getPublicAccess()
    {
        return (PublicAccess) getUserService ();
    }

    /**
     * Returns the current connection to the server.
     */
    public ServerConnection getConnection()
    {
        return (ServerConnection) getUserService ().getConnection ();
    }

    /**
     * Returns the UserService for the store connection associated
     * with this store element.
     *
     * @return User service for the corresponding store connection.
     */
    public UserService getUserService()
    {
        return getStore ().getUserService ();
    }

    /**
     * Returns a specialists broker delegating to the user service
     * of this element's store connection.
     *
     * @return a specialists broker for this element's store connection.
     */
    public SpecialistsBroker getSpecialistsBroker()
    {
        return UserServiceDelegatingSpecialistsBroker.from (getUserService ());
    }

    /**
     * Returns a specialists manager for the store connection associated with this store element.<br />
     * FirstSpirit 3 style
     *
     * @param managerName the name of the specialists manager.
     * @return the specialists manager instance.
     */
    public Object getManager(String managerName)
    {
        return getConnection ().getManager (managerName);
    }

    /**
     * Returns a manager for the store connection associated with this store element.
     *
     * @param managerClass the manager class
     * @return the manager instance
     */
    public <T> T getManager(Class<T> managerClass)
    {
        return getConnection ().getManager (managerClass);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSessionId()
    {
        return getConnection ().getSessionId ();
    }

    /**
     * Returns the user for the current connection.
     */
    public User getUser()
    {
        return getConnection ().getUser ();
    }

    /**
     * Create a Dummy revision.
     *
     * @param comment revision comment
     * @return the dummy revision
     */
    Revision createDummyRevison(String comment)
    {
        return new DummyRevision (getProject ().getId (), AccessImplUtil.getEditorInfoForRevision (getUser ()), comment);
    }

    /**
     * Creates a new revision on the server.
     *
     * @param comment The comment to be associated with the revision.
     * @return the new revision
     */
    public RevisionImpl createRevison(String comment)
    {
        try {
            return getConnection ().getManager (RepositoryManager.class).createRevision (getProject ().getId (), AccessImplUtil.getEditorInfoForRevision (getUser ()), comment);
        } catch (IOException e) {
            throw new DataAccessException ("unable to create revision", e);
        }
    }

    /**
     * Aborts an open revision
     *
     * @param revision the revision to abort
     * @param cause    optional cause of the abort
     */
    void abortRevison(Revision revision, Throwable cause)
    {
        try {
            getConnection ().getManager (RepositoryManager.class).abortRevision (getProject ().getId (), revision.getId (), AccessImplUtil.getAbortRevisionCause (cause));
        } catch (IOException e) {
            Logging.logError ("aborting of revision " + revision.getId () + " failed", e, LOGGER);
        }
    }

    /**
     * Commit an earlier created revision.
     *
     * @param revision commit the given revision
     */
    public void commitRevision(Revision revision)
    {
        try {
            getConnection ().getManager (RepositoryManager.class).commitRevision (getProject ().getId (), revision.getId ());
        } catch (IOException e) {
            throw new DataAccessException ("unable to commit revision '" + revision.getId () + '\'', e);
        }
    }

    /**
     * Returns the internal attribute map for "non-object-model" attributes.
     *
     * @return external attribute map (never {@code null})
     */
    protected final ExternalAttributeMap getExternalAttributeMap()
    {
        return _externalAttributes;
    }

    /**
     * Called to notify, that the element's external attributes
     * have changed.
     *
     * @param attributeKey the key of the changed attribute
     * @param v            the new value of the changed attribute
     */
    protected final void externalAttributeChanged(String attributeKey, Object v)
    {
        _externalAttributes.put (attributeKey, v, true);
    }

    /**
     * Loads the external attributes of this element.
     * Default implementation does nothing.
     */
    protected void loadExternalAttributes()
    {
    }

    /**
     * Saves the external attributes of this element within
     * the given revision. Default implementation does nothing.
     */
    @SuppressWarnings ("unused")
    protected void saveExternalAttributes(Revision revision) throws IOException
    {
    }

    /**
     * Resets all external attributes that have been
     * changed after the last save.
     */
    final void undoExternalChanges()
    {
        _externalAttributes.clear ();
    }

    @Override
    public boolean isImportSupported()
    {
        return false;
    }

    @Override
    public boolean isExportSupported()
    {
        return false;
    }

    @SuppressWarnings ("unused")
    @Override
    public void exportStoreElement(OutputStream os, ExportHandler exportHandler) throws IOException
    {

        throw new UnsupportedOperationException (getClass ().getName () + ".exportStoreElement(OutputStream, ExportHandler)");
    }

    @SuppressWarnings ("unused")
    @Override
    public StoreElement importStoreElement(ZipFile importFile, ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".importStoreElement(ZipFile, ImportHandler)");
    }

    @SuppressWarnings ("unused")
    @Override
    public Listable<StoreElement> importStoreElements(ZipFile importFile, ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException
    {
        throw new UnsupportedOperationException (getClass ().getName () + ".importStoreElements(ZipFile, ImportHandler)");
    }

    public void adjustAttributes(final ZipExportFileEntry entry, final StoreElement parent) throws IOException
    {
        final Map<String, String> infoMap = new HashMap<String, String> ();
        infoMap.putAll (entry.getZipExportFile ().getInfoMap ());
        infoMap.putAll (entry.getInfoMap ());
        ExportUtil.adjustStoreElement (entry.getZipExportFile ().getImportIdMap (), infoMap, this, parent);
    }

    @Override
    public String getElementType()
    {
        return StoreElements.determineElementType (this.getClass (), null);
    }

    @Override
    public ReferenceEntry[] getOutgoingReferences()
    {
        return new ReferenceEntry[0];
    }

    @Override
    public boolean hasIncomingReferences()
    {
        return false;
    }

    @Override
    public ReferenceEntry[] getIncomingReferences()
    {
        return new ReferenceEntry[0];
    }

    /**
     * Checks the user's permissions.
     *
     * @param permissions the required rights
     * @throws SecurityException if the user does not have the required permissions or does not have access at all
     */
    public void checkAccess(int permissions) throws SecurityException
    {
        final SecurityManager sm = _getSecurityManager ();
        if (sm != null) {
            // Privileged access granted earlier for this element's ident and the requested bits
            // skips the regular check; without a security manager, no check is made at all.
            if (!hasPrivilegedAccess (sm, getPrivilegedIdent (), permissions)) {
                sm.checkAccess (this, permissions);
            }
        }
    }

    /**
     * Returns true, if full access is granted for the general privileged identifier
     *
     * @return true if access granted
     */
    final boolean hasPrivilegedAccess()
    {
        // -2L with 2047 is the general privileged identifier with all permission bits, as used by
        // the parameterless request and return methods.
        return hasPrivilegedAccess (_getSecurityManager (), -2L, 2047);
    }

    /**
     * Returns true, if access is granted for the privileged identifier of this element
     *
     * @param permissions the required permissions
     * @return true if access granted
     */
    protected final boolean hasPrivilegedAccess(int permissions)
    {
        return hasPrivilegedAccess (_getSecurityManager (), getPrivilegedIdent (), permissions);
    }

    /**
     * @return privileged-access identifier for the current element
     */
    protected abstract long getPrivilegedIdent();

    /**
     * @param sm         the security manager
     * @param ident      the current privileged identifier
     * @param permission the permission required to execute the current method
     * @return true if privileged access is granted
     */
    private boolean hasPrivilegedAccess(final SecurityManager sm, final long ident, final int permission)
    {
        // Only an AbstractSecurityManager can grant privileged access; any other security manager
        // always goes through the regular check.
        return sm instanceof AbstractSecurityManager && ((AbstractSecurityManager) sm).hasPrivilegedAccess (ident, permission);
    }

    /**
     * Checks if this element can be deleted.
     *
     * @throws SecurityException if the user does not have the required permissions
     */
    protected void checkDeletePermission() throws SecurityException
    {
        checkAccess (isFolder () ? 32 : 64);
    }

    /**
     * @deprecated use {@link #requestPrivilegedAccess(int)}
     */
    @Deprecated
    public final void requestPrivilegedAccess() throws SecurityException
    {
        SecurityManager sm = _getSecurityManager ();
        if (sm instanceof AbstractSecurityManager) {
            AbstractSecurityManager dsm = ((AbstractSecurityManager) sm);
            dsm.requestPrivilegedAccess (-2L, 2047);
        } else if (sm != null) {
            // An unknown security manager fails the request rather than silently running the
            // privileged operation without it.
            throw new SecurityException ("unknown security manager: " + sm.getClass ());
        }
    }

    /**
     * Requests access for privileged operations
     *
     * @param permissions the requested permissions
     */
    public final void requestPrivilegedAccess(int permissions) throws SecurityException
    {
        SecurityManager sm = _getSecurityManager ();
        if (sm instanceof AbstractSecurityManager) {
            AbstractSecurityManager dsm = ((AbstractSecurityManager) sm);
            dsm.requestPrivilegedAccess (getPrivilegedIdent (), permissions);
        } else if (sm != null) {
            throw new SecurityException ("unknown security manager: " + sm.getClass ());
        }
    }

    /**
     * @deprecated use {@link #returnPrivilegedAccess(int)}
     */
    @Deprecated
    public final void returnPrivilegedAccess()
    {
        SecurityManager securityManager = _getSecurityManager ();
        if (securityManager instanceof AbstractSecurityManager) {
            ((AbstractSecurityManager) securityManager).returnPrivilegedAccess (-2L, 2047);
        }
    }

    /**
     * Returns the requested privileged access. Always call method in finally
     */
    public final void returnPrivilegedAccess(final int perm)
    {
        SecurityManager securityManager = _getSecurityManager ();
        if (securityManager instanceof AbstractSecurityManager) {
            ((AbstractSecurityManager) securityManager).returnPrivilegedAccess (getPrivilegedIdent (), perm);
        }
    }

    /**
     * @deprecated use {@link #_requestPrivilegedAccess(int)}
     */
    @Deprecated
    final void _requestPrivilegedAccess() throws SecurityException
    {
        _requestPrivilegedAccess (-2L, 2047);
    }

    /**
     * Requests access for privileged operations
     *
     * @param permission the requested permission
     */
    final void _requestPrivilegedAccess(int permission) throws SecurityException
    {
        _requestPrivilegedAccess (getPrivilegedIdent (), permission);
    }

    private void _requestPrivilegedAccess(long ident, int permission) throws SecurityException
    {
        SecurityManager sm = _getSecurityManager ();
        if (sm instanceof AbstractSecurityManager) {
            ((AbstractSecurityManager) sm)._requestPrivilegedAccess (ident, permission);
        } else if (sm != null) {
            throw new SecurityException ("unknown security manager: " + sm.getClass ());
        }
    }

    /**
     * @deprecated use {@link #_returnPrivilegedAccess(int)}
     */
    @Deprecated
    final void _returnPrivilegedAccess()
    {
        _returnPrivilegedAccess (-2L, 2047);
    }

    final void _returnPrivilegedAccess(final int perm)
    {
        _returnPrivilegedAccess (getPrivilegedIdent (), perm);
    }

    private void _returnPrivilegedAccess(final long ident, final int perm)
    {
        final SecurityManager securityManager = _getSecurityManager ();
        if (securityManager instanceof AbstractSecurityManager) {
            ((AbstractSecurityManager) securityManager)._returnPrivilegedAccess (ident, perm);
        }
    }

    /**
     * @return current object SecurityManager instance or null
     */
    private SecurityManager _getSecurityManager()
    {
        UserService userService = getUserService ();
        return userService != null ? userService.getSecurityManager () : null;
    }

    /**
     * Updates the external attributes of this object;
     * used by {@link #updateValues(AbstractStoreElement, boolean, boolean, boolean)}.
     *
     * @param element the instance to update
     */
    protected void updateExternalAttributes(final AbstractStoreElement element)
    {
        for (ExternalAttributeMap.ExternalAttribute externalAttribute : element.getExternalAttributeMap ().entries ()) {
            _externalAttributes.put (externalAttribute.getKey (), externalAttribute.getValue (), externalAttribute.isSticky ());
        }
    }

    /**
     * Updates revision information (e.g. because the element to update has been locked).
     * Called by {@link #updateValues(AbstractStoreElement, boolean, boolean, boolean)}.
     *
     * @param o the element to update
     * @return {@code true}, if the element has been changed, else {@code false}
     */
    @SuppressWarnings ("unused")
    protected boolean updateRevision(final AbstractStoreElement o)
    {
        return false;
    }

    /**
     * Updates the object's attributes, external attributes and revision with the data
     * of the specified other object. Is called by {@link #updateValues(AbstractStoreElement, boolean, boolean, boolean)}.
     *
     * @param other object with the new values
     * @return {@code true}, if the object has been changed with regard to the client object model
     */
    protected boolean updateAttributes(final AbstractStoreElement other)
    {
        // Updating from itself would make newAttributes the same map as _attributes, so the key
        // loop below would remove nothing while putAll changes a map it is reading from.
        if (other == this) {
            throw new IllegalStateException ();
        }
        if (!getTagName ().equals (other.getTagName ())) {
            throw new IllegalStateException ("type mismatch: " + AccessImplUtil.getElementLogString (this) + " [" + getTagName () + "] / " + AccessImplUtil.getElementLogString (other) + " [" + other.getTagName () + ']');
        }
        _requestPrivilegedAccess ();
        try {
            boolean changed = false;

            String otherTextContent = other.getTextContent ();

            final Map<String, String> newAttributes = other._attributes;
            // A different attribute count already means a change; only with equal counts are
            // revision, values, tag and text compared.
            if (newAttributes.size () != _attributes.size ()) {
                changed = true;
            } else {
                changed = updateRevision (other);
                if (!changed) {
                    // test attribute values for equality
                    for (Map.Entry<String, String> entry : newAttributes.entrySet ()) {
                        Object oldValue = entry.getValue ();
                        Object newValue = _attributes.get (entry.getKey ());
                        // Compares the other element's value with this element's value for the
                        // same key, treating two nulls as equal; a key only present here shows up
                        // as newValue == null.
                        if (oldValue != null ? !oldValue.equals (newValue) : newValue != null) {
                            changed = true;
                            break;
                        }
                    }
                    if (!changed) {
                        changed = !getTagName ().equals (other.getTagName ());

                        String textContent = getTextContent ();
                        // compare text content
                        if (textContent != null) {
                            if (otherTextContent != null) {
                                // Text content is compared without leading and trailing
                                // whitespace, so changes in the surrounding spacing alone do not
                                // count as a change.
                                changed |= !textContent.trim ().equals (otherTextContent.trim ());
                            } else {
                                changed = true;
                            }
                        } else if (otherTextContent != null) {
                            changed = true;
                        }
                    }
                }
            }

            // refresh attributes
            _attributes.putAll (newAttributes);
            Iterator<String> it = _attributes.keySet ().iterator ();
            while (it.hasNext ()) {
                String key = it.next ();
                if (!newAttributes.containsKey (key)) {
                    it.remove ();
                }
            }
            // Text content is copied even when nothing counted as a change, so trimmed-equal text
            // still takes the other element's exact spacing.
            setTextContent (otherTextContent);

            // -> reset
            clearCachedAttributes ();

            return changed;
        } finally {
            _returnPrivilegedAccess ();
        }
    }

    /**
     * Updates the object's values with the data
     * of the specified other object.
     *
     * @param other          the other object
     * @param informListener true if {@code DataChanged} event should be send
     * @param updateParents  true if parents elements should be reloaded if parent-id has changed
     * @param force          true to update attributes even if currently locked
     */
    protected void updateValues(final AbstractStoreElement other, final boolean informListener, final boolean updateParents, final boolean force)
    {
        final DefaultStoreRoot store = getStore ();

        boolean changed;

        AbstractStoreElement oldParent = null;
        boolean deleted;

        _requestPrivilegedAccess ();
        try {
            // attributes
            if (!force && isLocked ()) {
                // locked, update revision stuff only
                changed = updateRevision (other);
            } else {
                changed = updateAttributes (other);
                updateExternalAttributes (other);
            }

            // parent
            if (this instanceof Store) {
                // no parent-id for Store objects
                deleted = false;
            } else {
                final Long oldParentId = getParentId ();
                final Long newParentId = other.getParentId ();

                // A null parent id from the server means the element was deleted; Store objects
                // have no parent id and are never treated as deleted.
                deleted = newParentId == null;

                // refresh old parent if this element has been deleted
                if (oldParentId != null && deleted && updateParents) {
                    oldParent = store.getStoreElementIfCached (oldParentId);
                    refreshNode (oldParent);
                }
                if (updateParents) {
                    setParentId (newParentId);
                }

                // check for moved parent
                if (oldParentId != null && newParentId != null && !oldParentId.equals (newParentId)) {
                    oldParent = store.getStoreElementIfCached (oldParentId);
                    if (oldParent != null) {
                        getStore ().pathChanged (this, oldParent);
                        changed = true;

                        // paths must only be reloaded after the local parent has
                        // been changed to newParent above
                        if (updateParents) {
                            refreshNode (oldParent);
                            refreshNode (other.getParent ());
                        }
                    }
                }
            }

            // update children
            if (updateChildren (other, updateParents)) {
                store.elementStructureChanged (other);
            }

        } finally {
            _returnPrivilegedAccess ();
        }

        // Events are sent outside the privileged block, so listeners run with the caller's normal
        // access rights.
        if (changed) {
            if (deleted) {
                if (oldParent != null) {
                    store.elementRemoved (this, oldParent);
                }
            } else {
                store.elementChanged (this);
            }
        }

        if (informListener) {
            store.informListeners ();
        }
    }

    /**
     * Refresh a node from the server if the node is not <code>null</code>.
     *
     * @param element node to refresh
     */
    private void refreshNode(final AbstractStoreElement element)
    {
        if (element != null) {
            try {
                element.refreshNodeOnly ();
            } catch (ElementNotFoundException e) {
                if (element instanceof IDProvider) {
                    Logging.logWarning ("element deleted: " + ((IDProvider) element).getId (), LOGGER);
                } else {
                    Logging.logWarning ("element deleted: " + element, LOGGER);
                }
            } catch (IOException e) {
                Logging.logError ("Error refreshing node - " + e, e, LOGGER);
            }
        }
    }

    private boolean updateChildren(final AbstractStoreElement other, final boolean updateChildParents)
    {
        boolean changed = false;
        final DefaultStoreRoot store = getStore ();

        // check if list was changed
        final List<Long> newChildren = other.getIdChilds ();
        final Set<DefaultStoreElement> movedOrDeletedChildren = new HashSet<> ();
        List<Long> oldChildren = getIdChilds ();
        final List<Long> addedChildren = new ArrayList<> ();

        // A child id missing from the new list is treated as moved or deleted; ids still present
        // only count as changed when their position differs. indexOf makes this quadratic in the
        // number of children.
        for (Long id : oldChildren) {
            int newIdx = newChildren.indexOf (id);
            if (newIdx == -1) {
                changed = true;
                final DefaultStoreElement child = store.getStoreElementIfCached (id);
                if (child != null) {
                    movedOrDeletedChildren.add (child);
                }
            } else {
                // check order
                int oldIdx = oldChildren.indexOf (id);
                if (oldIdx != newIdx) {
                    changed = true;
                }
            }
        }
        for (Long id : newChildren) {
            if (!oldChildren.contains (id)) {
                changed = true;
                addedChildren.add (id);
            }
        }

        // Added ids are loaded through getStoreElement, not just looked up in the cache, so that
        // elementAdded always receives an element.
        for (Long id : addedChildren) {
            StoreElement child = store.getStoreElement (id);
            store.elementAdded (child);
        }

        {
            final List<AbstractStoreElement> oldSimpleChilds = _childs.getSimpleChilds ();
            updateSimpleChilds (oldSimpleChilds, other.getSimpleChilds ());
        }

        // The new id list is set before the moved or deleted children are refreshed, so that their
        // delayed parent resolution no longer finds them under this element.
        setChildIds (newChildren);

        if (updateChildParents) {
            for (Long id : newChildren) {
                final DefaultStoreElement e = store.getStoreElementIfCached (id);
                final DefaultStoreElement parent = e != null ? e.getParent () : null;
                if (parent != null) {
                    try {
                        // The parent of this element is skipped; other parents that still hold a
                        // child newly listed here are refreshed so that they give it up.
                        if (!equals (parent)) {
                            parent.refreshNodeOnly ();
                        }
                    } catch (ElementNotFoundException ex) {
                        Logging.logWarning ("new child's parent already deleted: " + parent.getId (), LOGGER);
                    } catch (IOException ex) {
                        Logging.logError ("Error refreshing node - " + ex, ex, LOGGER);
                    }
                }
            }
        }

        // moved or deleted children
        for (DefaultStoreElement movedChild : movedOrDeletedChildren) {
            try {
                movedChild.refreshNodeOnly ();
                final DefaultStoreElement newChildParent = movedChild.getParent ();
                // A child that now has no parent was deleted rather than moved, so it is reported
                // as removed and taken out of the cache.
                if (newChildParent == null) {
                    store.elementRemoved (movedChild, this);
                    store.removeStoreElementFromCache (movedChild);
                } else if (updateChildParents) {
                    try {
                        newChildParent.refreshNodeOnly ();
                    } catch (ElementNotFoundException e) {
                        Logging.logError ("new child's parent already deleted: " + newChildParent.getId (), LOGGER);
                    } catch (IOException ex) {
                        Logging.logError ("Error refreshing node - " + ex, ex, LOGGER);
                    }
                }
            } catch (ElementNotFoundException e) {
                store.elementRemoved (movedChild, this);
                store.removeStoreElementFromCache (movedChild);

                // this is needed to ensure delayed-resolving will not resurrect this state
                movedChild.clearParent ();
            } catch (IOException e) {
                // Unlike other refresh failures, which are only logged, an IO error here stops the
                // update, because the deleted children would otherwise stay in the cache.
                throw new AccessRuntimeException (e);
            }
        }
        return changed;
    }

    /**
     * Hook to apply structural changes to the simple children of this element, which are no
     * IdProviders (plain objects).
     *
     * @param oldSimpleChildren The simple children before the change (only to be used for comparison)
     * @param newSimpleChildren The simple children that were received from the server
     */
    @SuppressWarnings ("unused")
    protected void updateSimpleChilds(final List<AbstractStoreElement> oldSimpleChildren, final List<AbstractStoreElement> newSimpleChildren)
    {
        _childs.setSimpleChildren (newSimpleChildren);
    }

    void refreshNodeOnly() throws ElementNotFoundException, IOException
    {
        // default implementation does not support this call
        throw new UnsupportedOperationException ();
    }

    /**
     * Called from the refresh method to clear all cached attribute
     * values inside of sub elements.
     */
    protected void clearCachedAttributes()
    {
        undoExternalChanges ();
    }

    @Override
    public String getReferenceName()
    {
        return null;
    }

    @Override
    public Set<ReferenceEntry> getReferences()
    {
        return null;
    }

    boolean hasAttributeChanged(Object oldValue, Object newValue)
    {
        // Two nulls count as unchanged; a null old value with any non-null new value counts as
        // changed.
        if (oldValue == null) {
            return newValue != null;
        }
        return !oldValue.equals (newValue);
    }
    // inner class

    private class StoreElementListable<T extends StoreElement> implements Listable<T>
    {

        private final boolean _recurse;
        private final Filter.TypedFilter<T> _filter;

        StoreElementListable(Filter.TypedFilter<T> filter, boolean recurse)
        {
            _filter = filter;
            _recurse = recurse;
        }

        @Override
        public T getFirst()
        {
            // handle no child case fast
            if (_childs.size () == 0) {
                return null;
            }
            // recursive lookup via iterator
            if (_recurse) {
                Iterator<T> iterator = iterator ();
                return iterator.hasNext () ? iterator.next () : null;
            }
            Class<T> type = _filter.getType ();
            // The non-recursive case checks the class before the filter, so accept is only ever
            // called with an instance of the filter type.
            for (AbstractStoreElement child : _childs) {
                if (type.isAssignableFrom (child.getClass ())) {
                    T t = type.cast (child);
                    if (_filter.accept (t)) {
                        return t;
                    }
                }
            }
            return null;
        }

        @Override
        public List<T> toList()
        {
            if (_recurse && showInfoForRecursiveToListCall ()) {
                Logging.logInfo ("call to toList() on #getChildren() Listable with recursive flag - possible performance bottle-neck and memory-leak, " +
                                 "check if toList call is really necessary - called on " + AccessImplUtil.getElementLogString (AbstractStoreElement.this) + "#getChildren(" + _filter.getType () + ", true)", LOGGER);
            }
            // The capacity is only a first estimate; for recursive lists the direct child count
            // plus 4 is bound to grow.
            ArrayList<T> list = new ArrayList<> (_recurse ? _childs.size () + 4 : _childs.size ());
            for (T t: this) {
                list.add (t);
            }
            return list;
        }

        private boolean showInfoForRecursiveToListCall() {
            // Only IDProvider lookups on folders can trigger the message, and only on the store
            // root or in media, page and site stores, where recursive lists can be large.
            if (IDProvider.class.isAssignableFrom (_filter.getType ())) {
                if (!AbstractStoreElement.this.isFolder ()) {
                    return false;
                } else if (Logging.isInfoEnabled (LOGGER)) {
                    DefaultStoreRoot store = AbstractStoreElement.this.getStore ();
                    Store.Type storeType = store.getType ();
                    return AbstractStoreElement.this == store || storeType == Store.Type.MEDIASTORE || storeType == Store.Type.PAGESTORE || storeType == Store.Type.SITESTORE;
                }
            }
            return false;
        }

        @Override
        public Iterator<T> iterator()
        {
            // The iterator is created anew on each call, so each use of the Listable reflects the
            // children as they are at that time.
            return AbstractStoreElement.this.iterator (_filter, _recurse);
        }
    }
}
