package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Implementation of a tree node for content entry trees
 *
 * @see ContentEntryTreeNode
 */
public abstract class ContentEntryTreeNodeImpl extends DefaultMutableTreeNode implements ContentEntryTreeNode {
  protected final Store _store;
  private ContentEntryTreeModel _treeModel;
  protected StoreElementFilter _filter;

  /**
   * Basic constructor for a ContentEntryTreeNode
   *
   * @param element   element to be wrapped by this node
   * @param treeModel reference to the tree model
   */
  @SuppressWarnings("unchecked")
  public ContentEntryTreeNodeImpl(IDProvider element, ContentEntryTreeModel treeModel) {
    // The user object is a snapshot of the element's infos; getElement() later resolves the live
    // element from its node id through _store.
    super(new BasicElementInfoImpl(element));

    _store = element.getStore();
    _treeModel = treeModel;
    // The filter is derived from the element's own store filter, restricted to IDProvider results.
    _filter = StoreElementFilter.create(IDProvider.class, (Filter) StoreElements.getFilter(element));
  }

  /**
   * Basic constructor for a ContentEntryTreeNode
   *
   * @param store    a store instance, if no node id is set this parameter should be
   *                 used to provide a parent access context without a valid id
   * @param treeNode previous element info
   * @param treeModel reference to the tree model
   */
  @SuppressWarnings("unchecked")
  public ContentEntryTreeNodeImpl(Store store, BasicElementInfoImpl treeNode, ContentEntryTreeModel treeModel) {
    super(treeNode);

    _store = store;
    _treeModel = treeModel;
    // Used when no valid node id exists; the store supplies the access context and the filter
    // source instead of an element.
    _filter = StoreElementFilter.create(IDProvider.class, (Filter) StoreElements.getFilter(store));
  }

  /**
   * Calculates the index of the compareNode element inside the compareNode
   * parent's list of children, based on its sorting order.
   *
   * @param compareNode tree node to get the index for
   * @param parent      parent tree node of the given element
   * @return an index based on the sorting order
   */
  @SuppressWarnings("unchecked")
  public static int getInsertionIndex(final ContentEntryTreeNode compareNode, final ContentEntryTreeNode parent) {
    // Only nodes already registered in the tree are scanned, which may be fewer than the element's
    // real children.
    final Enumeration<ContentEntryTreeNode> existingChildren = (Enumeration<ContentEntryTreeNode>) parent.children();
    if (!existingChildren.hasMoreElements()) {
      return 0;
    }

    // If compareNode's element is not among the sorted children, every child lands in preElements.
    IDProvider element = compareNode.getElement();
    // get the sorted order of child elements;
    // starting index is zero, otherwise the GUI wouldn't know that a new
    // element has to be inserted
    final List<IDProvider> children = parent.getElement().getChildren(IDProvider.class, false).toList();
    // Sorting follows IDProvider's natural order, so the result matches the store's ordering
    // rather than the node order.
    Collections.sort(children);
    Set<IDProvider> preElements = new HashSet<IDProvider>();
    for (IDProvider child : children) {
      // Identity comparison: only the very same instance stops the scan, not an equal one.
      if (child == element) {
        break;
      }

      preElements.add(child);
    }

    int index = 0;
    // The index is the count of leading existing nodes whose elements sort before the new one.
    // Example: sorted A,B,C,D with D new and nodes A,B,X gives 2, since X is not in preElements.
    int current = 1;
    while (existingChildren.hasMoreElements()) {
      final ContentEntryTreeNode child = existingChildren.nextElement();
      // The scan stops at the first node not sorted before the element, so later matches are
      // ignored.
      if (!preElements.contains(child.getElement())) {
        break;
      }

      index = current++;
    }

    return index;
  }

  /**
   * Returns a menu for the current tree node
   *
   * @return popup menu or {@code null} if no actions are available
   */
  @Override
  public abstract JPopupMenu getPopup();

  /**
   * Returns the tree model of the current node
   */
  public ContentEntryTreeModel getTreeModel() {
    return _treeModel;
  }

  /**
   * Returns the element referenced by this node
   */
  @Override
  public IDProvider getElement() {
    // Looked up on every call; may return null once the element is gone, which getName handles.
    return _store.getStoreElement(getBasicInfos().getNodeId());
  }

  /**
   * Returns element-infos of this node
   *
   * @see BasicElementInfo
   */
  private BasicElementInfo getBasicInfos() {
    return ((BasicElementInfo) getUserObject());
  }

  protected IDProvider getElementById(Long id) {
    return _store.getStoreElement(id);
  }

  protected Store getStore() {
    return _store;
  }

  /**
   * Returns the name of the element referenced by this node
   *
   * @see AccessImplUtil#getDisplayName(Host, Identifiable)
   */
  @Override
  @SuppressWarnings("unchecked")
  public String getName(Host host) {
    IDProvider element = getElement();
    // A null element is shown as "-deleted-" instead of failing.
    return element != null ? AccessImplUtil.getDisplayName(host, element) : "-deleted-";
  }

  /**
   * Returns the id of the referenced element of this node
   */
  @Override
  public long getId() {
    return getBasicInfos().getNodeId();
  }

  /**
   * Collects the registered children by their ids
   *
   * @return a map of child ids to child nodes, empty if no children are registered
   */
  protected final Map<Long, ContentEntryTreeNode> collectExistingChildren() {
    // Duplicate ids keep only the last child seen.
    final Map<Long, ContentEntryTreeNode> id2ExistingNode = new HashMap<Long, ContentEntryTreeNode>();
    final Enumeration<TreeNode> children = children();
    while (children.hasMoreElements()) {
      final ContentEntryTreeNode child = (ContentEntryTreeNode) children.nextElement();
      final long id = child.getId();
      id2ExistingNode.put(id, child);
    }
    return id2ExistingNode;
  }
}
