package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.util.CompositeIterator;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.RootFolder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Represents the hierarchy of corresponding nodes between two stores/partial stores.
 *
 * @param <E> Type of the export entries
 */
public class UpdateElementTree<E extends ExportEntry> {
  /**
   * Status of a node in an {@link UpdateElementTree}. All nodes start with UNKNOWN and get one of the
   * other states during analysis.
   */
  public enum ElementStatus {
    /**
     * while searching the corresponding element for the current import unknown
     */
    UNKNOWN,
    /**
     * import will update the element
     */
    UPDATE,
    /**
     * import will move the element
     */
    UPDATE_MOVE,
    /**
     * while importing we can ignore this element
     */
    IGNORE,
    /**
     * while importing we need to remove this element
     */
    REMOVE,
    /**
     * while importing we need to insert/import this element
     */
    INSERT
  }

  /**
   * May be null; buildTree then gives every child a null export entry.
   */
  private final ExportEntryProvider<E> _provider;
  private final UpdateElementNode<E> _sourceRoot;
  private final UpdateElementNode<E> _targetRoot;
  private final IDProvider _targetParent;
  /**
   * Roots of extra target subtrees, created when a source element maps to a target outside the
   * main target tree.
   */
  private final List<UpdateElementNode<E>> _foreignTargetNodes;

  //
  //  Creation
  //

  UpdateElementTree(final ExportEntryProvider<E> provider, final E exportEntry, final IDProvider sourceElement, final IDProvider targetElement, final IDProvider targetParent) {
    _provider = provider;
    _sourceRoot = new UpdateElementNode<E>(exportEntry, null, sourceElement, ElementStatus.UNKNOWN);
    // The trees must be fully built before analyse runs, because analysis searches and iterates
    // over them.
    buildTree(_provider, _sourceRoot);
    if (targetElement != null) {
      _targetRoot = new UpdateElementNode<E>(exportEntry, null, targetElement, ElementStatus.UNKNOWN);
      buildTree(_provider, _targetRoot);
    } else {
      _targetRoot = null;
    }
    _targetParent = targetParent;
    _foreignTargetNodes = new ArrayList<UpdateElementNode<E>>();
    // Runs at construction time, so every status and link is final once the constructor returns.
    analyse();
  }

  //
  //  Accessors
  //


  /**
   * Returns target nodes with status {@link ElementStatus#UPDATE_MOVE}.
   *
   * @return the move nodes
   */
  Iterable<UpdateElementNode<E>> getMoveNodes() {
    return getTargetNodes(ElementStatus.UPDATE_MOVE);
  }

  /**
   * Returns target nodes with status {@link ElementStatus#REMOVE}.
   *
   * @return the remove nodes
   */
  Iterable<UpdateElementNode<E>> getRemoveNodes() {
    return getTargetNodes(ElementStatus.REMOVE);
  }

  /**
   * Returns an iterator over target trees' nodes with one of the given <code>returnedStatus</code>.
   *
   * @param returnedStatus status the nodes are filtered with
   * @return filtered iterator
   */
  Iterable<UpdateElementNode<E>> getTargetNodes(final ElementStatus... returnedStatus) {
    final List<Iterator<UpdateElementNode<E>>> targetIterators = new ArrayList<Iterator<UpdateElementNode<E>>>();
    if (_targetRoot != null) {
      targetIterators.add(new UpdateNodeIterator<E>(_targetRoot));
    }
    for (final UpdateElementNode<E> targetNode : _foreignTargetNodes) {
      targetIterators.add(new UpdateNodeIterator<E>(targetNode));
    }
    // The main target tree is visited first, then the foreign roots in the order they were added.
    return new FilteredUpdateNodeIterator<E>(new CompositeIterator<UpdateElementNode<E>>(targetIterators), returnedStatus);
  }

  /**
   * Returns an iterator over source tree's nodes with one of the given <code>returnedStatus</code>.
   *
   * @param returnedStatus status the nodes are filtered with
   * @return filtered iterator
   */
  Iterable<UpdateElementNode<E>> getSourceNodes(final ElementStatus... returnedStatus) {
    return new FilteredUpdateNodeIterator<E>(new UpdateNodeIterator<E>(_sourceRoot), returnedStatus);
  }

  public List<UpdateElementNode<E>> getForeignTargetNodes() {
    return _foreignTargetNodes;
  }

  void addIdMappings(final ExportEntryInstaller<E> installer) {
    final Iterator<UpdateElementNode<E>> sourceIterator = new UpdateNodeIterator<E>(_sourceRoot);
    final E rootEntry = _sourceRoot.getEntry();
    // The root entry's project id is used to build references for source nodes that have no entry.
    assert rootEntry != null;
    final ElementReference rootReference = rootEntry.getEntryReference();
    while (sourceIterator.hasNext()) {
      final UpdateElementNode<E> sourceNode = sourceIterator.next();
      final UpdateElementNode<E> targetNode = sourceNode.getLinkedNode();
      if (targetNode != null) {
        final E entry = sourceNode.getEntry();
        if (entry != null) {
          // Maps each source reference to the linked target element so that imported references
          // resolve locally.
          installer.addLocalElement(entry.getEntryReference(), targetNode.getStoreElement());
        } else {
          // source node without export entry -> build a reference from the element
          final IDProvider sourceElement = sourceNode.getStoreElement();
          installer.addLocalElement(new ElementReference(sourceNode.getId(), rootReference.getProjectId(),
                  FeatureUtil.getNodeIdentifier(sourceElement), sourceElement.getClass()), targetNode.getStoreElement());
        }
      }
    }
  }

  void unlinkSourceAccessChildren() {
    unlinkAccessChildren(_sourceRoot);
  }

  void linkSourceAccessChildren() {
    linkAccessChildren(_sourceRoot);
  }


  UpdateElementNode<E> getSourceRoot() {
    return _sourceRoot;
  }

  void dumpTrees(final PrintWriter print) {
    print.println("===========");
    if (_targetRoot != null) {
      print.println("TargetTree:");
      dumpTree(print, _targetRoot);
      print.println();
    }
    if (!_foreignTargetNodes.isEmpty()) {
      print.println("Foreign target nodes:");
      for (final UpdateElementNode<E> node : _foreignTargetNodes) {
        UpdateElementTree.dumpTree(print, node);
        print.println();
      }
    }

    print.println("SourceTree:");
    dumpTree(print, _sourceRoot);
    print.println();
  }

  //
  //  Analysis
  //

  private void analyse() {
    // Link source nodes to their target nodes, creating foreign target roots where needed
    Iterator<UpdateElementNode<E>> sourceIterator = new UpdateNodeIterator<E>(_sourceRoot);
    // Pass 1 links each source node to its target. A source node without a target becomes INSERT,
    // and its descendants are still visited individually.
    while (sourceIterator.hasNext()) {
      final UpdateElementNode<E> sourceNode = sourceIterator.next();
      final IDProvider targetElement = getTargetElement(sourceNode);
      if (targetElement != null) {
        // The target node is matched by the source's class and identifier, else by the class and
        // identifier of the element returned above.
        UpdateElementNode<E> targetNode = searchTargetNode(sourceNode.getElementClass(), sourceNode.getIdentifier());
        if (targetNode == null) {
          targetNode = searchTargetNode(targetElement.getClass(), FeatureUtil.getNodeIdentifier(targetElement));
        }
        if (targetNode != null) {
          // target exists
          setUpdateStatus(sourceNode, targetNode);
          linkNodes(sourceNode, targetNode);
        } else {
          // add new target root
          final UpdateElementNode<E> newTargetNode = new UpdateElementNode<E>(null, null, targetElement, ElementStatus.UNKNOWN);
          UpdateElementTree.buildTree(_provider, newTargetNode);
          _foreignTargetNodes.add(newTargetNode);
          setUpdateStatus(sourceNode, newTargetNode);
          linkNodes(sourceNode, newTargetNode);
        }
      } else {
        // we need to insert the elements -> no tree matching needed
        sourceNode.setStatus(ElementStatus.INSERT);
      }
    }

    // check for target nodes not present in the source
    if (_targetRoot != null) {
      final Iterator<UpdateElementNode<E>> targetIterator = new UpdateNodeIterator<E>(_targetRoot);
      while (targetIterator.hasNext()) {
        UpdateElementNode<E> targetNode = targetIterator.next();
        // Pass 2 handles target nodes that no source node reached. They are matched back to the
        // source tree by class and identifier, or else marked REMOVE.
        if (targetNode.getStatus() == ElementStatus.UNKNOWN) {
          // element wasn't added during source iteration
          UpdateElementNode<E> sourceNode = _sourceRoot.searchElement(targetNode.getElementClass(), targetNode.getIdentifier());
          if (sourceNode != null) {
            setUpdateStatus(sourceNode, targetNode);
            // The argument order is reversed here, but linkNodes is symmetric.
            linkNodes(targetNode, sourceNode);
          } else {
            targetNode.setStatus(ElementStatus.REMOVE);
          }
        }
      }
    }

    // check for foreign target nodes not present in the source
    for (final UpdateElementNode<E> targetRoot : _foreignTargetNodes) {
      final Iterator<UpdateElementNode<E>> targetIterator = new UpdateNodeIterator<E>(targetRoot);
      while (targetIterator.hasNext()) {
        UpdateElementNode<E> targetNode = targetIterator.next();
        if (targetNode.getStatus() == ElementStatus.UNKNOWN) {
          // element wasn't added during source iteration
          UpdateElementNode<E> sourceNode = _sourceRoot.searchElement(targetNode.getElementClass(), targetNode.getIdentifier());
          if (sourceNode != null) {
            setUpdateStatus(sourceNode, targetNode);
            linkNodes(targetNode, sourceNode);
          } else {
            targetNode.setStatus(ElementStatus.REMOVE);
          }
        }
      }
    }

    // All children of elements with REMOVE state need to be removed too -> clear their state
    clearRemoveStatus(_targetRoot, false);
    for (final UpdateElementNode<E> targetRoot : _foreignTargetNodes) {
      clearRemoveStatus(targetRoot, false);
    }

    // Check if UPDATE elements have different position (i.e. are moved)
    // We use the next sibling, i.e. if the nodes' order is changed there must be an UPDATE_MOVE state
    sourceIterator = new UpdateNodeIterator<E>(_sourceRoot);
    while (sourceIterator.hasNext()) {
      final UpdateElementNode<E> sourceNode = sourceIterator.next();
      final UpdateElementNode<E> targetNode = sourceNode.getLinkedNode();
      if (targetNode != null) {
        setMoveStatus(sourceNode, targetNode);
      }
    }
  }

  private UpdateElementNode<E> searchTargetNode(final Class<? extends IDProvider> elementClass, final String identifier) {
    UpdateElementNode<E> targetNode = null;
    if (_targetRoot != null) {
      targetNode = _targetRoot.searchElement(elementClass, identifier);
    }
    if (targetNode == null) {
      for (final UpdateElementNode<E> foreignRoot : _foreignTargetNodes) {
        targetNode = foreignRoot.searchElement(elementClass, identifier);
        if (targetNode != null) {
          break;
        }
      }
    }
    return targetNode;
  }

  private IDProvider getTargetElement(final UpdateElementNode<E> sourceNode) {
    if (_targetRoot != null) {
      // Store and root-folder source nodes are set to IGNORE and map straight to the target's
      // store or root. They are never inserted or moved.
      if (Store.class.isAssignableFrom(sourceNode.getElementClass())) {
        sourceNode.setStatus(ElementStatus.IGNORE);
        return _targetRoot.getStoreElement().getStore();
      } else if (RootFolder.class.isAssignableFrom(sourceNode.getElementClass()) ||
              de.galbevo.firstspirit.access.store.globalstore.RootFolder.class.isAssignableFrom(sourceNode.getElementClass())) {
        sourceNode.setStatus(ElementStatus.IGNORE);
        return _targetRoot.getRootElement();
      } else {
        // Without a target root, the lookup is done below the given target parent instead.
        return UpdateElementTree.getTargetElement(_targetRoot.getStoreElement(), sourceNode);
      }
    } else {
      return UpdateElementTree.getTargetElement(_targetParent, sourceNode);
    }
  }

  private static <E extends ExportEntry> IDProvider getTargetElement(final StoreElement root, final UpdateElementNode<E> sourceNode) {
    IDProvider element = null;

    final ExportEntryHost exportEntryHost = UpdateElementTree.getExportEntryHost(sourceNode);
    final ElementReference exportEntryReference = UpdateElementTree.getExportEntryReference(sourceNode);
    // A lookup by GID through the export host is tried first. The identifier search is used as a
    // fallback, and also when the node has no entry.
    if (exportEntryHost != null && exportEntryReference != null) {
      element = exportEntryHost.getLocalElementByGid(exportEntryReference);
    }

    if (element == null) {
      // the host did not return the element -> search by node identifier below root
      element = FeatureUtil.getElementByNodeIdentifier(root, sourceNode.getElementClass(), sourceNode.getIdentifier());
    }
    return element;
  }

  private static <E extends ExportEntry> void buildTree(final ExportEntryProvider<E> provider, final UpdateElementNode<E> node) {
    final IDProvider element = node.getStoreElement();
    // Only a node that has an entry gives entries to its children, so an entry-less subtree stays
    // entry-less all the way down.
    for (final IDProvider childElement : element.getChildren(IDProvider.class, false)) {
      final E entry = node.getEntry();
      E exportEntry;
      if (provider != null && entry != null) {
        exportEntry = provider.getEntry(childElement.getId());
      } else {
        exportEntry = null;
      }
      final UpdateElementNode<E> child = new UpdateElementNode<E>(exportEntry, node, childElement, ElementStatus.UNKNOWN);
      node.addChild(child);
      buildTree(provider, child);
    }
  }

  //
  //  Helper methods
  //

  private static <E extends ExportEntry> void clearRemoveStatus(final UpdateElementNode<E> node, final boolean clear) {
    if (node != null) {
      if (clear && node.getStatus() == ElementStatus.REMOVE) {
        node.setStatus(ElementStatus.IGNORE);
      }
      for (final UpdateElementNode<E> child : node.getChildren()) {
        // Clearing is passed down from the first REMOVE ancestor. The ancestor itself keeps REMOVE
        // because clear is still false when it is checked.
        UpdateElementTree.clearRemoveStatus(child, clear || node.getStatus() == ElementStatus.REMOVE);
      }
    }
  }

  //
  //  Linking
  //

  private static <E extends ExportEntry> void linkNodes(final UpdateElementNode<E> node1, final UpdateElementNode<E> node2) {
    node1.setLinkedNode(node2);
    node2.setLinkedNode(node1);
  }

  //
  //  Status
  //

  private static <E extends ExportEntry> void setUpdateStatus(final UpdateElementNode<E> sourceNode, final UpdateElementNode<E> targetNode) {
    // An equal path from the root means the element stays under the same ancestors. A different
    // path means it moves to another parent.
    if (targetNode.getPath().equals(sourceNode.getPath())) {
      sourceNode.setStatus(ElementStatus.UPDATE);
      targetNode.setStatus(ElementStatus.UPDATE);
    } else {
      sourceNode.setStatus(ElementStatus.UPDATE_MOVE);
      targetNode.setStatus(ElementStatus.UPDATE_MOVE);
    }
  }

  private static <E extends ExportEntry> void setMoveStatus(final UpdateElementNode<E> sourceNode, final UpdateElementNode<E> targetNode) {
    // Only nodes with equal paths reach this point. They are marked as moved when their next
    // stable sibling differs, for example when the source has A,B and the target has B,A.
    if (!sourceNode.hasMoveStatus()) {
      assert targetNode.getPath().equals(sourceNode.getPath());

      // check siblings
      final String sourceSibling = UpdateElementTree.getSiblingCheckIdentifier(sourceNode);
      final String targetSibling = UpdateElementTree.getSiblingCheckIdentifier(targetNode);
      if (!NullSafe.equal(sourceSibling, targetSibling)) {
        sourceNode.setStatus(ElementStatus.UPDATE_MOVE);
        targetNode.setStatus(ElementStatus.UPDATE_MOVE);
      }
    }
  }

  private static <E extends ExportEntry> String getSiblingCheckIdentifier(final UpdateElementNode<E> node) {
    final UpdateElementNode<E> sibling = node.getNextSibling(new Filter<UpdateElementNode<E>>() {
      @Override
      public boolean accept(final UpdateElementNode<E> sibling) {
        // Inserted, removed and moved siblings are skipped because they do not show a stable
        // position.
        return !sibling.hasInsertStatus() && !sibling.hasRemoveStatus() && !sibling.hasMoveStatus();
      }
    });
    if (sibling != null) {
      return sibling.getIdentifier();
    }
    return null;
  }

  //
  //  Access linking
  //

  private static <E extends ExportEntry> void unlinkAccessChildren(final UpdateElementNode<E> node) {
    if (node != null) {
      node.unlinkAccessChildren();
      for (final UpdateElementNode<E> child : node.getChildren()) {
        UpdateElementTree.unlinkAccessChildren(child);
      }
    }
  }

  /**
   * Relinks the store elements of the given node and all its descendants to their parents.
   * @param node the current node
   */
  private static <E extends ExportEntry> void linkAccessChildren(final UpdateElementNode<E> node) {
    if (node != null) {
      node.linkAccessChildren();
      for (final UpdateElementNode<E> child : node.getChildren()) {
        UpdateElementTree.linkAccessChildren(child);
      }
    }
  }

  //
  //  Dump
  //

  private static <E extends ExportEntry> void dumpTree(final PrintWriter print, final UpdateElementNode<E> node) {
    if (node != null) {
      UpdateElementTree.dumpNode(print, node);
      for (final UpdateElementNode<E> child : node.getChildren()) {
        UpdateElementTree.dumpTree(print, child);
      }
    }
  }

  private static <E extends ExportEntry> void dumpNode(final PrintWriter print, final UpdateElementNode<E> node) {
    final StringBuilder sb = new StringBuilder();
    // Indents by depth: a path of size 3 gives two "   +" prefixes.
    for (int i = 1; i < node.getPath().size(); ++i) {
      sb.append("   +");
    }
    sb.append('-').append(node.getIdentifier());
    sb.append(" (").append(node.getElementClass().getSimpleName()).append(')');
    sb.append(' ').append(node.getStatus());
    final UpdateElementNode<E> linkedNode = node.getLinkedNode();
    if (linkedNode != null) {
      sb.append(" -> ");
      sb.append(linkedNode.getIdentifier());
      sb.append(' ').append(linkedNode.getStatus());
    }
    print.println(sb);
  }

  //
  //  Inner classes
  //

  /**
   * Wraps a node iterator and returns only nodes with one of the given status.
   *
   * @param <E> Type of the export entries.
   */
  private static class FilteredUpdateNodeIterator<E extends ExportEntry> implements Iterator<UpdateElementNode<E>>, Iterable<UpdateElementNode<E>> {
    private final Iterator<UpdateElementNode<E>> _parent;
    private final List<UpdateElementTree.ElementStatus> _returnedStatus;
    private UpdateElementNode<E> _next;

    FilteredUpdateNodeIterator(final Iterator<UpdateElementNode<E>> parent, final UpdateElementTree.ElementStatus... returnedStatus) {
      _parent = parent;
      // Status membership is checked with a linear contains; with no statuses given, no node is
      // returned.
      _returnedStatus = Arrays.asList(returnedStatus);
      // Reads one element ahead, so hasNext can answer without advancing the wrapped iterator.
      loadNext();
    }

    private void loadNext() {
      while (_parent.hasNext()) {
        _next = _parent.next();
        if (_returnedStatus.contains(_next.getStatus())) {
          return;
        }
      }
      _next = null;
    }

    @Override
    public Iterator<UpdateElementNode<E>> iterator() {
      // Returns itself, so the Iterable can be iterated only once.
      return this;
    }

    @Override
    public boolean hasNext() {
      return _next != null;
    }

    @Override
    public UpdateElementNode<E> next() {
      if (_next == null) {
        throw new NoSuchElementException("No next element");
      }
      final UpdateElementNode<E> next = _next;
      loadNext();
      return next;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Remove not supported");
    }

  }

  private static class UpdateNodeIterator<E extends ExportEntry> extends DepthFirstIterator<UpdateElementNode<E>> implements Iterable<UpdateElementNode<E>> {
    UpdateNodeIterator(final UpdateElementNode<E> element) {
      super(element);
    }

    @Override
    public Iterator<UpdateElementNode<E>> iterator() {
      // Returns itself, so this can also be iterated only once.
      return UpdateNodeIterator.this;
    }

    @Override
    protected Iterator<UpdateElementNode<E>> getChildIterator(final UpdateElementNode<E> element) {
      return element.getChildren().iterator();
    }
  }

  //
  //  Static methods
  //

  private static ElementReference getExportEntryReference(final UpdateElementNode<? extends ExportEntry> sourceNode) {
    final ExportEntry entry = sourceNode.getEntry();
    if (entry != null) {
      return entry.getEntryReference();
    } else {
      return null;
    }
  }

  private static ExportEntryHost getExportEntryHost(final UpdateElementNode<? extends ExportEntry> node) {
    final ExportEntry entry = node.getEntry();
    if (entry != null) {
      return entry.getHost();
    } else {
      return null;
    }
  }

}
