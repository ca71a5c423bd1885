package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Node of the update element tree.
 *
 * @param <E> Type of the export entries.
 */
public class UpdateElementNode<E extends ExportEntry> {
  /**
   * Null for nodes created without an export entry, such as foreign target roots and children
   * built under an entry-less parent.
   */
  private final E _entry;

  private final UpdateElementNode<E> _parent;
  private final long _id;
  private final IDProvider _element;
  private final List<UpdateElementNode<E>> _children;
  private final Class<? extends IDProvider> _elementClass;
  private final String _identifier;
  private final LinkedList<String> _path;

  private UpdateElementTree.ElementStatus _status;
  private UpdateElementNode<E> _linkedNode;
  private long _linkedId;

  private IDProvider _rootElement;

  public UpdateElementNode(final E entry, final UpdateElementNode<E> parent, final IDProvider element, final UpdateElementTree.ElementStatus status) {
    _entry = entry;
    _parent = parent;
    _element = element;

    // The id, class and identifier are captured once here, so later changes to the element are not
    // reflected in this node.
    _id = element.getId();
    _children = new ArrayList<UpdateElementNode<E>>();
    _elementClass = (Class<? extends IDProvider>) element.getClass();
    if (entry != null) {
      _identifier = entry.getNodeIdentifier();
    } else {
      _identifier = FeatureUtil.getNodeIdentifier(_element);
    }
    // The path runs from the root identifier down to this node's identifier, so a root node's path
    // holds only its own identifier. Paths are compared with equals to decide between UPDATE and
    // UPDATE_MOVE.
    _path = new LinkedList<String>();
    _path.addFirst(_identifier);
    // Parents must be fully constructed before their children, because each ancestor's identifier
    // is read here.
    for (UpdateElementNode<E> p = parent; p != null; p = p.getParent()) {
      _path.addFirst(p.getIdentifier());
    }
    _status = status;
    _linkedNode = null;
    // -1 means "not linked"; getLinkedId returns it only when neither a linked node nor a linked
    // id is set.
    _linkedId = -1;
  }

  /**
   * Returns the parent node of this node.
   *
   * @return the parent or null
   */
  public UpdateElementNode<E> getParent() {
    return _parent;
  }

  /**
   * @return the store element for this nodes
   */
  public IDProvider getStoreElement() {
    return _element;
  }

  /**
   * @return the class of the store element
   */
  public Class<? extends IDProvider> getElementClass() {
    return _elementClass;
  }

  /**
   * Returns the node identifier. This might be unique depending on the type.
   *
   * @return the identifier
   */
  public String getIdentifier() {
    return _identifier;
  }

  /**
   * @return the id of the store element
   */
  public long getId() {
    return _id;
  }

  /**
   * Returns the id of the linked store element or linked import element.
   *
   * @return the id of the linked element or -1 if not linked
   */
  public long getLinkedId() {
    // A linked node takes precedence over an id set by setLinkedId.
    if (_linkedNode != null) {
      return _linkedNode.getId();
    } else {
      return _linkedId;
    }
  }

  /**
   * Sets the id of the corresponding import element.
   *
   * @param linkedId corresponding import id
   */
  void setLinkedId(final long linkedId) {
    _linkedId = linkedId;
  }

  /**
   * Returns the path of the node, i.e. the identifiers of this node's ancestors and the node itself.
   *
   * @return the path, not <code>null</code>.
   */
  public List<String> getPath() {
    // This returns the internal list itself, so callers must not modify it.
    return _path;
  }

  /**
   * @return returns the children to iterate on
   */
  public List<UpdateElementNode<E>> getChildren() {
    return _children;
  }

  void addChild(final UpdateElementNode<E> child) {
    _children.add(child);
  }

  /**
   * Looks the child up with indexOf, which uses equals and is linear in the number of children.
   * This returns null for the last child and throws if the node is not a child.
   */
  UpdateElementNode<E> getNextChild(final UpdateElementNode<E> child) {
    final int i = _children.indexOf(child);
    if (i == -1) {
      throw new IllegalArgumentException("Not a child: " + child.getIdentifier());
    }
    if (i + 1 < _children.size()) {
      return _children.get(i + 1);
    } else {
      return null;
    }
  }

  /**
   * Returns the next sibling matching <code>filter</code> (if any).
   *
   * @param filter filter to apply, may be <code>null</code>
   * @return next sibling or <code>null</code>.
   */
  public UpdateElementNode<E> getNextSibling(final Filter<UpdateElementNode<E>> filter) {
    if (_parent == null) {
      // no parent so no siblings
      return null;
    } else {
      // Walks forward one sibling at a time and skips siblings the filter rejects. The loop ends
      // when getNextChild returns null after the last child.
      UpdateElementNode<E> sibling = this;
      while (sibling != null) {
        sibling = _parent.getNextChild(sibling);
        if (sibling != null && (filter == null || filter.accept(sibling))) {
          return sibling;
        }
      }
      return null;
    }
  }

  public UpdateElementTree.ElementStatus getStatus() {
    return _status;
  }

  public boolean hasMoveStatus() {
    return _status == UpdateElementTree.ElementStatus.UPDATE_MOVE;
  }

  public boolean hasUpdateStatus() {
    return _status == UpdateElementTree.ElementStatus.UPDATE_MOVE || _status == UpdateElementTree.ElementStatus.UPDATE;
  }

  public boolean hasInsertStatus() {
    return _status == UpdateElementTree.ElementStatus.INSERT;
  }

  public boolean hasRemoveStatus() {
    return _status == UpdateElementTree.ElementStatus.REMOVE;
  }

  void setStatus(final UpdateElementTree.ElementStatus status) {
    _status = status;
    // The root is captured at the moment the status becomes REMOVE, presumably so it can still be
    // reached after removal. Other statuses leave any earlier value untouched.
    if (_status == UpdateElementTree.ElementStatus.REMOVE) {
      // remember the root of the element to be removed
      _rootElement = FeatureUtil.getRoot(_element);
    }
  }

  public UpdateElementNode<E> getLinkedNode() {
    return _linkedNode;
  }

  void setLinkedNode(final UpdateElementNode<E> linkedNode) {
    _linkedNode = linkedNode;
  }

  /**
   * Searches depth first and checks the children before this node, so the deepest match in child
   * order wins. Both the class and the identifier must be equal; subclasses do not match.
   */
  public UpdateElementNode<E> searchElement(final Class<? extends IDProvider> elementClass, final String identifier) {
    for (final UpdateElementNode<E> child : _children) {
      final UpdateElementNode<E> node = child.searchElement(elementClass, identifier);
      if (node != null) {
        return node;
      }
    }
    if (_elementClass.equals(elementClass) && _identifier.equals(identifier)) {
      return this;
    }
    return null;
  }

  /**
   * Returns the root element of this node.
   * Only set for nodes with status {@link UpdateElementTree.ElementStatus#REMOVE}.
   *
   * @return the root element or <code>null</code>.
   */
  public IDProvider getRootElement() {
    return _rootElement;
  }

  public E getEntry() {
    return _entry;
  }

  /**
   * Only detaches children that are still attached to this element. The false argument is passed
   * through to removeChild unchanged.
   */
  void unlinkAccessChildren() {
    final AbstractStoreElement parent = (AbstractStoreElement) getStoreElement();
    for (final UpdateElementNode<E> childNode : getChildren()) {
      final AbstractStoreElement child = (AbstractStoreElement) childNode.getStoreElement();
      if (parent.isChild(child)) {
        parent.removeChild(child, false);
      }
    }
  }

  /**
   * Appends the store elements of the child nodes that have no parent to this node's store element.
   */
  void linkAccessChildren() {
    final AbstractStoreElement parent = (AbstractStoreElement) getStoreElement();
    for (final UpdateElementNode<E> childNode : getChildren()) {
      final AbstractStoreElement child = (AbstractStoreElement) childNode.getStoreElement();
      // Skips children that already have a parent or are already attached, so calling this again
      // does not append twice. Children are appended at the end in node order.
      if (child.getParent() == null && !parent.isChild(child)) {
        parent.appendChildBefore(child, null, false, false);
      }
    }
  }
}
