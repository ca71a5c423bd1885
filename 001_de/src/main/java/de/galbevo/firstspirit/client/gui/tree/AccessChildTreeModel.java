/*
 * Adapts one store's elements to the Swing tree model contract, rooted at a single StoreElement,
 * by wrapping each element as a GuiStoreElement obtained from the GuiHost. Child lists are loaded
 * through the current filter, sorted, and kept in a short-lived map, so repeated getChild,
 * getIndexOfChild and getChildCount calls during one burst of events do not reload them. Store
 * events arrive through a weakly held wrapper and GUI node events through an inner listener, and
 * both become tree model events. Structure events fired through fireTreeStructureChanged empty the
 * whole map first, so listeners re-read fresh children.
 */
package de.galbevo.firstspirit.client.gui.tree;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.BinaryFunction;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.StoreListener;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementListener;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.VirtualStoreElement;
import de.galbevo.firstspirit.store.gui.view.AbstractTreeModel;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.Icon;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
 * Tree model that is used by the store tree.
 */
public class AccessChildTreeModel extends AbstractTreeModel implements StoreListener {

    /**
     * Small 'timeout' cache to rapidly reuse structural elements ({@link StoreElement#getChildren()})
     * during events such as a drop operation.
     */
    private final ThreadLocal<Map<StoreElement, List<StoreElement>>> CACHE = new ThreadLocal<Map<StoreElement, List<StoreElement>>>() {
        // Lifetime of one child-list map: get() hands out the same map until this many
        // milliseconds have passed since it was created, then starts an empty one. For example, a
        // map created at 1000 ms is reused through 1500 ms and replaced on the first get() after
        // that.
        private static final long MAX_AGE = 500L; // in ms
        private Map<StoreElement, List<StoreElement>> _map;
        private long _age;

        @Override
        public Map<StoreElement, List<StoreElement>> get() {
            // The map is replaced when none exists yet or when the deadline in _age has passed,
            // which drops all cached child lists at once rather than one entry at a time.
            if (_map == null || _age < System.currentTimeMillis()) {
                _map = new HashMap<StoreElement, List<StoreElement>>();
                _age = System.currentTimeMillis() + MAX_AGE;
            }
            return _map;
        }
    };

    // use this class', not the enclosing intermediate tree model class', logger instance
    private static final Class<AccessChildTreeModel> LOGGER = AccessChildTreeModel.class;

    /**
     * Supplies the GUI nodes and their cache, and shows the waiting status while children load.
     */
    private final GuiHost _host;
    /**
     * Applied to every child lookup and visibility check; when it is null, isVisible treats every
     * element as visible. setFilter replaces it and also rebuilds the tree.
     */
    private StoreElementFilter _filter;

    /**
     * True when the root is the store itself. containsNode then needs only a store check instead
     * of walking up the parents.
     */
    private final boolean _rootIsStore;
    private final StoreElement _root;
    /**
     * One listener instance shared by every GuiStoreElement this model hands out, so node events
     * are routed back into this model.
     */
    private final GuiElementListener _guiElementListener;

    /**
     * Creates a model that uses the given store as its root.
     *
     * @param host the gui host.
     * @param store the {@link Store} used as root.
     */
    public AccessChildTreeModel(final GuiHost host, final Store store) {
        this(host, (StoreElement) store);
    }

    /**
     * Creates a model that uses the given element as its root.
     *
     * @param host the gui host.
     * @param element the {@link StoreElement} used as root.
     */
    public AccessChildTreeModel(
        final GuiHost host,
        final StoreElement element) {
        // Null is rejected before anything else because every later step dereferences the root.
        if (element == null) {
            throw new NullPointerException();
        }
        _host = host;
        _root = element;
        _guiElementListener = new GuiElementListener();
        _filter = StoreElementFilter.create(IDProvider.class, StoreElements.getFilter(element));
        // The store keeps only a wrapper that holds this model weakly, so registering here does
        // not keep the model alive. The wrapper unregisters itself on the first event after the
        // model is collected.
        _root.getStore().addStoreListener(new WeakListenerWrapper(_root.getStore(), this));
        _rootIsStore = StoreElements.identical(_root, element.getStore());
    }

    /**
     * Swaps the filter and rebuilds from the root. The root's children are loaded first, then a
     * structure event on the root path makes listeners re-query. That event clears the child-list
     * map, so no list built with the old filter survives.
     */
    public void setFilter(StoreElementFilter value) {
        _filter = value;
        GuiStoreElement guiRoot = getGuiElement(_root);
        preloadTreeNode(guiRoot);
        fireTreeStructureChanged(getPath(guiRoot));
    }

    public StoreElementFilter getFilter() {
        return _filter;
    }

    ///////// Implementation of the Model Interface for the JTree //////////

    public boolean containsNode(Object node) {
        // Only GuiStoreElement nodes can belong to this model; any other object, including null,
        // gives false.
        if (node instanceof GuiStoreElement) {
            GuiStoreElement guiStoreElement = (GuiStoreElement) node;
            Store store = guiStoreElement.getStore();
            StoreElement storeElement = guiStoreElement.getStoreElement();
            // Store root: any node of the same store belongs if it also passes the visibility
            // check.
            if (_rootIsStore) {
                return StoreElements.identical(_root, store) && isVisible(guiStoreElement);
            }
            // Subtree root: the loop climbs parents until it meets the root. Reaching null at the
            // top of the store, or a parent the user may not access, means the node lies outside.
            while (storeElement != null) {
                if (StoreElements.identical(storeElement, _root)) {
                    return isVisible(storeElement);
                }
                try {
                    storeElement = storeElement.getParent();
                } catch (AccessSecurityException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * A GuiStoreElement must be visible itself and its StoreElement must pass the filter. For a
     * StoreElement, the element and every ancestor below the root must be accepted; the root
     * itself is never tested. Example: for root/a/b, checking b tests b, then a, and stops at
     * root. Any other type is invisible.
     */
    private boolean isVisible(final Object node) {
        if (node instanceof GuiStoreElement) {
            GuiStoreElement guiStoreElement = (GuiStoreElement) node;
            return guiStoreElement.isVisible() && isVisible(guiStoreElement.getStoreElement());
        } else if (node instanceof StoreElement) {
            if (_filter == null) {
                return true;
            }
            StoreElement storeElement = (StoreElement) node;
            // check all parents until target reached, or any parent not accepted
            while (storeElement != null && !StoreElements.identical(_root, storeElement)) {
                if (!_filter.accept(storeElement)) {
                    return false;
                }
                storeElement = storeElement.getParent();
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Object getParent(final Object node) {
        if (node instanceof GuiStoreElement) {
            final StoreElement storeElement = ((GuiStoreElement) node).getStoreElement();
            // The root, and nodes without a store element, have no parent in this model, so
            // TreePath building stops at the root.
            return storeElement != null && !StoreElements.identical(storeElement, _root)
                ? getGuiElement(storeElement.getParent())
                : null;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public GuiStoreElement getRoot() {
        return getGuiElement(_root);
    }

    public boolean isVisible() {
        // Model visibility depends only on the user's see permission for the root.
        return _root.getPermission().canSee();
    }

    /**
     * {@inheritDoc}
     */
    public Object getChild(final Object parent, final int index) {
        // -1 is the "not found" index used by getIndexOfChild, so it yields null instead of
        // reaching the list. An index past the end also gives null.
        if (parent instanceof GuiStoreElement && index != -1) {
            final StoreElement storeElement = ((GuiStoreElement) parent).getStoreElement();
            if (storeElement != null) {
                List<StoreElement> children = getChildren(storeElement);
                if (index < children.size()) {
                    return getGuiElement(children.get(index));
                }
            }
        }
        return null;
    }

    /**
     * Returns the filtered, sorted child list of parent, loading it at most once per map lifetime.
     * The host shows a waiting status while loading, and the finally block restores the default
     * status even when loading throws; in that case nothing is cached. getChild and
     * getIndexOfChild both index into this sorted order, so both must go through this method.
     */
    private List<StoreElement> getChildren(StoreElement parent) {
        Map<StoreElement, List<StoreElement>> cache = CACHE.get();
        List<StoreElement> children = cache.get(parent);
        if (children == null) {
            _host.setStatus(GuiHost.STATUS_WAITING);
            try {
                children = parent.getChildren(_filter, false).toList();
                Collections.sort(children);
                cache.put(parent, children);
            } finally {
                _host.setStatus(GuiHost.STATUS_DEFAULT);
            }
        }
        return children;
    }

    /**
     * {@inheritDoc}
     */
    public int getChildCount(final Object parent) {
        // Project roots are delegated to the parent model; this model does not compute their
        // children.
        if (parent instanceof GuiProjectRoot) {
            return getParentModel().getChildCount(parent);
        }
        if (parent instanceof GuiStoreElement) {
            final StoreElement storeElement = ((GuiStoreElement) parent).getStoreElement();
            // Elements the user may not see report no children, so the tree never asks for them.
            // The permission is checked only where the element supports permissions.
            if (storeElement == null
                || storeElement.isPermissionSupported() && !storeElement.getPermission().isAllowed(Permission.CAN_SEE)) {
                return 0;
            }
            // The raw child count is checked first, so empty elements answer 0 without loading and
            // filtering a list. Otherwise the result is the size of the filtered list, which can
            // be lower.
            return storeElement.getChildCount() == 0 ? 0 : getChildren(storeElement).size();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLeaf(final Object node) {
        // Leaf status comes from the node itself, not from the child count, and the node must be a
        // GuiStoreElement.
        return ((GuiStoreElement) node).isLeaf();
    }

    /**
     * refreshes node. if node is root, refreshes the complete tree
     * 
     * @param element element to refresh
     */
    public void refresh(final IDProvider element) {
        // Null is rejected before the root comparison dereferences the element.
        if (element == null) {
            throw new NullPointerException();
        }
        // Refreshing the root clears the host's GUI element cache for the store's user service and
        // the child-list map, then rebuilds the whole tree. Any other element loses only its own
        // cached child list and gets a structure event on its path.
        if (_root.equals(element)) {
            _host.getGuiStoreElementCache().clear(element.getStore().getUserService());
            CACHE.get().clear();
            fireStructureChanged();
        } else {
            CACHE.get().remove(element); // remove entry for element, because its children have changed
            structureChanged(element);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getIndexOfChild(final Object parent, final Object child) {
        // A null child is never found; any other lookup may refresh the parent once.
        return child != null ? getIndexOfChild(parent, child, true) : -1;
    }

    private int getIndexOfChild(final Object parent, final Object child, boolean refresh) {
        // The model's own root is positioned by the model returned from getParentModel, where it
        // is a child.
        if (child == getRoot() && getParentModel() != null) {
            return getParentModel().getIndexOfChild(parent, child);
        }
        final int index = indexOfChild(parent, child);
        if (index > -1) {
            return index;
        }
        // On a miss for a visible child, the parent's store data is refreshed and the lookup is
        // retried once with refresh off, so the recursion stops after one retry. Locked parents
        // are not refreshed and give -1, and invisible children never trigger a refresh.
        if (refresh && isVisible(child)) {
            final StoreElement parentElement = getStoreElement(parent);
            if (parentElement != null && !parentElement.isLocked()) {
                parentElement.refresh();
                return getIndexOfChild(parent, child, false);
            }
        }
        return -1;
    }

    /**
     * 
     * @param parent
     * @param child
     * @return the index or -1
     */
    private int indexOfChild(final Object parent, final Object child) {
        // Accepts GuiStoreElement or StoreElement arguments; anything else gives -1.
        final StoreElement child_parent = getStoreElement(parent);
        final StoreElement child_element = getStoreElement(child);
        if (child_parent != null && child_element != null) {
            return indexOfChild(child_parent, child_element);
        }
        return -1;
    }

    private int indexOfChild(final StoreElement parent, final StoreElement child) {
        final List<StoreElement> child_siblings = getChildren(parent);
        if (child_siblings != null) {
            // indexOf matches by equals, so the element at that position must also be identical to
            // the child. Otherwise -1 is returned even when an equal element is listed.
            final int child_index = child_siblings.indexOf(child);
            if (child_index > -1) {
                // identity instead of "equals"
                final StoreElement child_sibling = child_siblings.get(child_index);
                if (StoreElements.identical(child, child_sibling)) {
                    return child_index;
                }
            }
        }
        return -1;
    }

    /**
     * Unwraps GUI nodes; other types, including null, map to null.
     */
    private StoreElement getStoreElement(final Object e) {
        if (e instanceof StoreElement) {
            return (StoreElement) e;
        } else if (e instanceof GuiStoreElement) {
            return ((GuiStoreElement) e).getStoreElement();
        } else {
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////

    private void elementRemoved(final GuiStoreElement parent, final StoreElement element) {
        // Fires only when the parent's topmost ancestor is this model's root, so removals under
        // another root or with a null parent are ignored. The removal is reported as a structure
        // change of the parent's subtree, not as a child-removed event.
        if (containsElement(parent)) {
            TreePath path = getPath(parent);
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("AccessChildTreeModel.elementRemoved >> " + path + ", " + element, LOGGER);
            }
            fireTreeStructureChanged(path);
        }
    }

    /**
     * check recursive if the element is in the AccessChildTreeModel
     *
     * @param element the element to check
     *
     * @return true if the elemnt is contained in this model
     */
    private boolean containsElement(GuiStoreElement element) {
        // Walks GUI parents up to the topmost node and compares its store element with the root. A
        // node under any other top node, or null, is not contained.
        if (element == null) {
            return false;
        }

        while (element.getParent() != null) {
            element = element.getParent();
        }
        return StoreElements.identical(_root, element.getStoreElement());
    }

    private void elementInserted(final GuiStoreElement parent, final GuiStoreElement element) {
        // Uses the public lookup, which may refresh the parent once. If either the child index or
        // the parent path cannot be resolved, no event is fired.
        final int index = getIndexOfChild(parent, element);
        final TreePath path = getPath(parent);
        if (path == null || index == -1) {
            return; // tree path or child index not found
        }
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("insert >> parent : " + path + ", index :" + index + ", :" + (element != null ? element.getLabel() : "NULL"), LOGGER);
        }
        fireChildAdded(path, index, element);
    }


    private void fireStructureChanged() {
        // Full rebuild from the root path. It goes through fireTreeStructureChanged, so the
        // child-list map is cleared first.
        fireTreeStructureChanged(new TreePath(getRoot()));
    }

    /**
     * Notifies all registered listeners about structure changes.
     *
     * @param parentPath tree path to event source
     */
    private void fireTreeStructureChanged(final TreePath parentPath) {
        // Every cached child list is cleared, not only the parent's, before listeners are
        // notified, so their follow-up queries load fresh lists.
        CACHE.get().clear();
        fireTreeEvent(3, new TreeModelEvent(this, parentPath));
    }

    private void fireChildChanged(final TreePath path, boolean removeFromCache) {
        Object node = path.getLastPathComponent();
        final TreePath parentPath = path.getParentPath();
        if (parentPath != null) {
            final Object parent = parentPath.getLastPathComponent();
            // A project-root parent gets a structure event on itself instead of a child-changed
            // event. If the child's index cannot be found, nothing is fired.
            if (parent instanceof GuiProjectRoot) {
                fireTreeStructureChanged(parentPath);
            } else {
                int childIndex = getIndexOfChild(parent, node);
                if (childIndex != -1) {
                    fireChildChanged(parentPath, childIndex, node, removeFromCache);
                }
            }
        }
    }

    private void fireChildChanged(final TreePath parentPath, int index, Object child, boolean removeFromCache) {
        fireChildrenChanged(parentPath, new int[]{index}, new Object[]{child}, removeFromCache);
    }

    private void fireChildAdded(final TreePath parentPath, int index, Object child) {
        fireChildrenAdded(parentPath, new int[]{index}, new Object[]{child});
    }

    /**
     * Notifies all registered listeners about changed properties.
     *
     * @param parentPath tree path to event source
     * @param removeFromCache set to {@code true}, if the element has to be removed from the local cache
     */
    private void fireChildrenChanged(final TreePath parentPath, final int[] indices, final Object[] children, boolean removeFromCache) {
        // With removeFromCache, the parent's cached children are dropped so the next query reloads
        // them. Lock changes pass true and modification changes pass false.
        if (removeFromCache) {
            CACHE.get().remove(((GuiStoreElement) parentPath.getLastPathComponent()).getStoreElement());
        }
        fireTreeEvent(2, new TreeModelEvent(this, parentPath, indices, children));
    }

    /**
     * Notifies all registered listeners about added properties.
     *
     * @param parentPath tree path to event source
     */
    private void fireChildrenAdded(final TreePath parentPath, final int[] indices, final Object[] children) {
        // The parent's cached children are always dropped, so the added child appears in the next
        // lookup.
        CACHE.get().remove(((GuiStoreElement) parentPath.getLastPathComponent()).getStoreElement());
        fireTreeEvent(1, new TreeModelEvent(this, parentPath, indices, children));
    }

    /**
     * Helper method that creates the {@link GuiStoreElement} representation of the given {@link StoreElement}.
     *
     * @param storeElement the {@link StoreElement}
     *
     * @return the {@link GuiStoreElement} or <code>null</code>
     */
    private GuiStoreElement getGuiElement(StoreElement storeElement) {
        if (storeElement == null) {
            return null;
        }
        // Elements of another store yield null, and the stores are compared by reference.
        if (_root.getStore() != storeElement.getStore()) {
            return null;
        }
        final GuiStoreElement element = _host.getGuiStoreElement(storeElement);
        // Every lookup re-registers this model's listener on the returned node, so nodes obtained
        // here report lock, modification, structure and refresh events back to the model.
        element.registerListener(_guiElementListener);
        return element;
    }

    /**
     * Helper method that looks up the {@link GuiStoreElement} of the given {@link StoreElement}
     * without registering this model's listener on it.
     *
     * @param storeElement the {@link StoreElement}
     *
     * @return the {@link GuiStoreElement} or <code>null</code>
     */
    public synchronized GuiStoreElement getFromCache(StoreElement storeElement) {
        if (storeElement == null) {
            return null;
        }
        if (_root.getStore() != storeElement.getStore()) {
            return null;
        }
        return _host.getGuiStoreElement(storeElement);
    }

    private StoreElement getByID(final Long id) {
        return _root.getStore().getStoreElement(id);
    }

    public GuiStoreElement getFromCacheWithID(final Long id) {
        // Resolves the id in the root's store and wraps the result with listener registration; a
        // null lookup result passes through as null.
        return getGuiElement(getByID(id));
    }

    //////////////////////////////////////////////////////////////

    /**
     * Provides the icon for a node depending on its tags.
     * 
     * @param nodeTag tag of wrapped node
     * @return the icon
     */
    public static Icon getIconForNodeTag(String nodeTag) {
        try {
            // An unknown tag makes the feature lookup throw NoSuchElementException, which is
            // caught and turned into a null icon.
            return StoreElementIcons.getIcon(StoreElements.getFeatures(nodeTag));
        } catch (NoSuchElementException e) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Tried retrieving an icon for the unknown tag '" + nodeTag + "'!", LOGGER);
            }
            return null;
        }
    }

    /**
     * Provides the icon for a StoreElement depending on its type.
     * 
     * @param storeElement the StoreElement
     * @return the icon
     */
    public static Icon getIconForStoreElement(StoreElement storeElement) {
        // The icon is chosen from the features that StoreElements.find passes for the element; the
        // class argument is not used.
        return StoreElements.find(storeElement, new BinaryFunction<Icon, Class<? extends StoreElement>, StoreElements.Features>() {
            public Icon invoke(final Class<? extends StoreElement> clazz, final StoreElements.Features param) {
                return StoreElementIcons.getIcon(param);
            }
        });
    }

    public void structureChanged(final StoreElement storeElement) {
        // Virtual elements are skipped by every store listener method in this model.
        if (storeElement instanceof VirtualStoreElement) {
            return;
        }
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("### AccessChildTreeModel.StoreListener.structureChanged : " + storeElement.getName(), LOGGER);
        }
        // Elements of other stores give no GUI node, so no event is fired for them.
        GuiStoreElement guiElement = getGuiElement(storeElement);
        if (guiElement != null) {
            TreePath path = getPath(guiElement);
            fireTreeStructureChanged(path);
        }
    }

    public void elementMoved(final StoreElement storeElement, final StoreElement oldParent) {
        if (storeElement instanceof VirtualStoreElement) {
            return;
        }
        // Both the old and the new parent get a structure event, so the element leaves one list
        // and appears in the other. Either parent is skipped when it maps to no GUI node.
        GuiStoreElement guiElement = getGuiElement(oldParent);
        if (guiElement != null) {
            fireTreeStructureChanged(getPath(guiElement));
        }
        guiElement = getGuiElement(storeElement.getParent());
        if (guiElement != null) {
            fireTreeStructureChanged(getPath(guiElement));
        }
    }

    public void elementChanged(final StoreElement storeElement) {
        if (storeElement == null || storeElement instanceof VirtualStoreElement) {
            return;
        }
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("AccessChildTreeModel.StoreListener.elementChanged : " + storeElement.getName(), LOGGER);
        }
        GuiStoreElement guiElement = getGuiElement(storeElement);

        // A node that is missing or no longer visible is reported as removed from its GUI parent.
        // The event then targets the node of the store parent instead.
        if (guiElement == null || !guiElement.isVisible()) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("element removed..." + guiElement, LOGGER);
            }
            elementRemoved(guiElement != null ? guiElement.getParent() : null, storeElement);
            guiElement = getGuiElement(storeElement.getParent());
        }

        final TreePath path = getPath(guiElement);
        if (path != null) {
            final TreePath parentPath = path.getParentPath();
            if (parentPath != null) {
                // The element's and its parent's child lists are dropped, then a structure event
                // is fired on the parent path directly, which leaves the rest of the map in place.
                CACHE.get().remove(storeElement);
                CACHE.get().remove(storeElement.getParent());
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("fire structure event: " + path.toString(), LOGGER);
                }
                fireTreeEvent(3, new TreeModelEvent(this, parentPath));
            } else {
                if (Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("fire structure event: " + new TreePath(getRoot()), LOGGER);
                }
                // Without a parent path the changed node is the root, so the whole tree is
                // rebuilt.
                fireStructureChanged();
            }
        }
    }

    public void addedToScope(final StoreElement storeElement) {
        if (storeElement instanceof VirtualStoreElement) {
            return;
        }
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("### AccessChildTreeModel.StoreListener.addedToScope : " + storeElement.getName(), LOGGER);
        }
        final GuiStoreElement guiElement = getGuiElement(storeElement);
        // The parent's cached children are dropped before the index lookup so the inserted element
        // can be found.
        CACHE.get().remove(storeElement.getParent());
        elementInserted(guiElement != null ? guiElement.getParent() : null, guiElement);
    }

    public void removedFromScope(final StoreElement storeElement, StoreElement parent) {
        if (storeElement instanceof VirtualStoreElement) {
            return;
        }
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("### AccessChildTreeModel.StoreListener.removedFromScope : " + storeElement.getName(), LOGGER);
        }
        // The parent comes from the event, and both the element's and the parent's cached children
        // are dropped before the removal is reported.
        CACHE.get().remove(storeElement);
        CACHE.get().remove(parent);
        elementRemoved(getGuiElement(parent), storeElement);
    }

    /**
     * Helper method that iterates over all children of the given element
     * ({@link GuiStoreElement} or {@link StoreElement}) to preload them.
     *
     * @param o the element whose children are preloaded
     */
    private static void preloadTreeNode(Object o) {
        // Iterates the element's unfiltered children only so that they get loaded; other types and
        // null do nothing.
        StoreElement storeElement = null;
        if (o instanceof GuiStoreElement) {
            storeElement = ((GuiStoreElement) o).getStoreElement();
        } else if (o instanceof StoreElement) {
            storeElement = (StoreElement) o;
        }
        if (storeElement != null) {
            for (final StoreElement element : storeElement.getChildren()) {
                // iterating loads the children
            }
        }
    }

    /**
     * Forwards store events to a weakly referenced listener. Each method forwards if the listener
     * is still reachable; otherwise it removes this wrapper from the store, so a collected model
     * stops receiving events after one more event.
     */
    private static class WeakListenerWrapper implements StoreListener {
        private final Store _store;
        private final WeakReference<StoreListener> _listener;

        WeakListenerWrapper(Store store, StoreListener listener) {
            _store = store;
            _listener = new WeakReference<StoreListener>(listener);
        }

        public void structureChanged(final StoreElement storeElement) {
            StoreListener listener = _listener.get();
            if (listener != null) {
                listener.structureChanged(storeElement);
            } else {
                _store.removeStoreListener(this);
            }
        }

        public void elementMoved(final StoreElement storeElement, final StoreElement oldParent) {
            StoreListener listener = _listener.get();
            if (listener != null) {
                listener.elementMoved(storeElement, oldParent);
            } else {
                _store.removeStoreListener(this);
            }
        }

        public void elementChanged(final StoreElement storeElement) {
            StoreListener listener = _listener.get();
            if (listener != null) {
                listener.elementChanged(storeElement);
            } else {
                _store.removeStoreListener(this);
            }
        }

        public void addedToScope(final StoreElement storeElement) {
            StoreListener listener = _listener.get();
            if (listener != null) {
                listener.addedToScope(storeElement);
            } else {
                _store.removeStoreListener(this);
            }
        }

        public void removedFromScope(final StoreElement storeElement, final StoreElement parent) {
            StoreListener listener = _listener.get();
            if (listener != null) {
                listener.removedFromScope(storeElement, parent);
            } else {
                _store.removeStoreListener(this);
            }
        }
    }

    private class GuiElementListener implements GuiStoreElementListener {
        /**
         * A deleted or detached element is rebuilt through its parent's structure. Otherwise the
         * node is reported as changed, and its parent's cached children are dropped.
         */
        public void lockStatusChanged(final GuiStoreElement guiElement) {
            StoreElement element = guiElement.getStoreElement();
            if (element == null || element.isDeleted()) {
                GuiStoreElement guiParent = guiElement.getParent();
                if (guiParent != null) {
                    TreePath path = getPath(guiParent);
                    fireTreeStructureChanged(path);
                }
            } else {
                final TreePath path = getPath(guiElement);
                fireChildChanged(path, true);
            }
        }

        /**
         * Only live elements fire, and unlike lock changes, the cached child lists are kept.
         */
        public void modificationStateChanged(final GuiStoreElement guiElement) {
            IDProvider element = guiElement.getStoreElement();
            if (element != null && !element.isDeleted()) {
                final TreePath path = getPath(guiElement);
                fireChildChanged(path, false);
            }
        }

        /**
         * A structure change of a deleted or detached node rebuilds its parent; otherwise the
         * node's own subtree is rebuilt.
         */
        public void structureChanged(final GuiStoreElement guiElement) {
            StoreElement element = guiElement.getStoreElement();
            if (element == null || element.isDeleted()) {
                GuiStoreElement guiParent = guiElement.getParent();
                if (guiParent != null) {
                    final TreePath path = getPath(guiParent);
                    fireTreeStructureChanged(path);
                }
            } else {
                final TreePath path = getPath(guiElement);
                fireTreeStructureChanged(path);
            }
        }

        /**
         * {@inheritDoc}
         */
        public void refreshed(final GuiStoreElement guiElement) {
            // Delegates to refresh, so refreshing the root node rebuilds the whole tree.
            IDProvider storeElement = guiElement.getStoreElement();
            if (storeElement != null) {
                refresh(storeElement);
            }
        }
    }
}
