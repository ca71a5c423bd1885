/*
 * Provides a Swing tree model base that keeps a duplicate-free listener list, builds node paths by
 * walking getParent upward, and delivers change events to listeners later on the event dispatch
 * thread. Subclasses supply getChild, getChildCount, getParent and getIndexOfChild. When a
 * listener throws on an event, it is sent a structure-changed event for that event's path instead,
 * and then for each parent path in turn until one is accepted. When a parent model is set, paths
 * start at that model's root. getNodeEnumeration walks a subtree breadth first.
 */
package de.galbevo.firstspirit.store.gui.view;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.ConcurrentLinkedList;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;
import de.galbevo.firstspirit.store.gui.MultiTreeModel;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeModel implements ChildTreeModel {

  /**
   * Event type codes that select which listener method the private fireTreeEvent calls; any other
   * value calls none.
   */
  public    static final int REMOVE      = 0;
  public    static final int INSERT      = 1;
  public    static final int CHANGE      = 2;
  public    static final int STRUCTURE   = 3;

  private final ConcurrentLinkedList<TreeModelListener> _treeModelListeners = new ConcurrentLinkedList<TreeModelListener>();
  private MultiTreeModel _parent;
  
  private final static Class<AbstractTreeModel> LOGGER = AbstractTreeModel.class;

  @Override
  public void setParentModel(MultiTreeModel parent) {
    this._parent = parent;
  }

  public MultiTreeModel getParentModel() {
    return _parent;
  }

  /**
   * Returns early when there are no listeners, so the event is not even checked. A non-structure
   * event without child indices is logged with a stack trace but still delivered. Delivery is
   * queued on the event dispatch thread, so it happens after this method returns, to the listeners
   * registered at that time.
   */
  public void fireTreeEvent(final int type, final TreeModelEvent e) {
    if (this._treeModelListeners.isEmpty()) return;
    if (type != STRUCTURE && (e.getChildIndices() == null || e.getChildIndices().length == 0)) {
      // be strict: every change needs an index unless the structure has changed
      Logging.logError("Missing child indices for TreeModelEvent: " + e, new Exception("dumpStack"), LOGGER);
    }

    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        for (final TreeModelListener listener : _treeModelListeners) {
          fireTreeEvent(listener, type, e);
        }
      }
    });
  }
  
  @SuppressWarnings("boxing")
  private void fireTreeEvent(final TreeModelListener listener, final int type, final TreeModelEvent event) {
    try {
      switch (type) {
        case REMOVE:
          listener.treeNodesRemoved(event);
          break;
        case INSERT:
          listener.treeNodesInserted(event);
          break;
        case CHANGE:
          listener.treeNodesChanged(event);
          break;
        case STRUCTURE:
          listener.treeStructureChanged(event);
          break;
      }
    } catch (RuntimeException exception) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("fire tree event " + type + " / " + event + " failed - " + exception, LOGGER);
      }
      // For path [root, a, b] this tries [root, a, b], then [root, a], then [root], and stops at
      // the first one that does not throw. If every path throws, this listener receives nothing.
      TreePath treePath = event.getTreePath();
      while (treePath != null) {
        try {
          listener.treeStructureChanged(new TreeModelEvent(this, treePath));
          return;
        } catch (RuntimeException e) {
          // nested paths => fire at least parent
          treePath = treePath.getParentPath();
        }
      }
    }
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
    if (this._treeModelListeners.size() > 0) {
      // Fires only when the new value differs from the current last component. An index of -1
      // means newValue is not a child of the parent, so the whole parent subtree is reported as
      // changed.
      if (!path.getLastPathComponent().equals(newValue)) {
        TreePath parentPath = path.getParentPath();
        int index = this.getIndexOfChild(parentPath.getLastPathComponent(), newValue);
        if (index != -1) {
          this.fireTreeEvent(CHANGE, new TreeModelEvent(
                  this, parentPath, new int[]{index}, new Object[]{newValue}));
        } else {
          this.fireTreeEvent(STRUCTURE, new TreeModelEvent(this, parentPath));
        }
      }
    }
  }

  @Override
  public void addTreeModelListener(TreeModelListener l) {
    // Null listeners are ignored, and the contains check keeps each listener registered once.
    if (l != null && !this._treeModelListeners.contains(l)) {
      this._treeModelListeners.add(l);
    }
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
    if (l != null) {
      this._treeModelListeners.remove(l);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Enumeration getNodeEnumeration(Object root) {
     return new NodeIterator(root);
  }

  @Override
  public List getPathList(Object node) {
    LinkedList<Object> path = new LinkedList<Object>();
    // Because each node is added at the front, the list runs root first. If c has parent b and b
    // has parent a, this yields [a, b, c], which becomes [parentRoot, a, b, c] when a parent model
    // is set.
    while (node != null) {
      path.addFirst(node);
      node = this.getParent(node);
    }
    if (this._parent != null) {
      path.addFirst(this._parent.getRoot());
    }
    return path;
  }

  @Override
  public TreePath getPath(Object node) {
    List pathList = this.getPathList(node);
    // With a null node and no parent model the list is empty, so the result is null.
    if (pathList == null || pathList.isEmpty()) {
      return null;
    }
    return new TreePath(pathList.toArray());
  }

  /**
   * Breadth-first walk: next holds the node to return, and elements is the queue of nodes still to
   * visit.
   */
  class NodeIterator implements Iterator, Enumeration {

    LinkedList<Object> elements = new LinkedList<Object>();
    Object next;

    NodeIterator(Object root) {
      this.next = root;
    }

    @Override
    public boolean hasNext() {
      return this.next != null;
    }

    @Override
    public Object next() {
      if (this.next == null) {
        throw new NoSuchElementException("next");
      }
      Object current = this.next;
      // The current node's children are queued before the next node is taken, so the order is
      // root, then its children, then grandchildren. Iteration ends once a node adds no children
      // and the queue is empty.
      int childCount = getChildCount(current);
      for (int i = 0; i < childCount; i++) {
        elements.addLast(getChild(current, i));
      }
      if (elements.size() == 0) {
        this.next = null;
      } else {
        this.next = elements.removeFirst();
      }
      return current;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove");
    }

    @Override
    public boolean hasMoreElements() {
      return this.next != null;
    }

    /**
     * Delegates to next(), so both interfaces share one traversal state and throw
     * NoSuchElementException when exhausted.
     */
    @Override
    public Object nextElement() {
      return this.next();
    }

  }
}
