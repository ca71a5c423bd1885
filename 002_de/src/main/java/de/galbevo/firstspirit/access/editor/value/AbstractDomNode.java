/*
 * Wraps one W3C DOM node of an editor value and presents it as a DomNode tree. Child access walks
 * the underlying DOM: getChildren returns this object itself as the Iterable, whose iterator
 * follows sibling links from the first child, while the recursive variant feeds those same child
 * iterators to a depth-first walker. Mutators create nodes through the owning document, attach
 * them to the wrapped node and return them wrapped again by DomNodes.create with this node as
 * second argument. Format lookups resolve the tag name against the template store reached through
 * the broker that subclasses supply, and text nodes borrow tag and format from their parent.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public abstract class AbstractDomNode implements DefaultDomNode, Iterable<DomNode> {

  /**
   * The wrapped DOM node; every read and mutation goes to it, and equals and hashCode depend on it
   * alone.
   */
  private final Node _node;

  protected AbstractDomNode(final Node node) {
    _node = node;
  }

  public Node getNode() {
    return _node;
  }

  protected abstract Language getLanguage();

  protected abstract SpecialistsBroker getSpecialistsBroker();

  protected abstract IDProvider getOwner();

  protected abstract boolean isRelease();

  /**
   * Returns this wrapper itself, so iterating the result goes through iterator(); a node without
   * DOM children yields an empty list instead.
   */
  @Override
  public final Iterable<DomNode> getChildren() {
    if (!hasChildren()) {
      return Collections.emptyList();
    }
    else {
      return this;
    }
  }

  @Override
  public final Iterable<DomNode> getChildren(final boolean recursive) {
    if (!hasChildren()) {
      return Collections.emptyList();
    }
    else if (!recursive) {
      return getChildren();
    }
    else {
      // Each call to iterator() builds a fresh depth-first walk, so the returned Iterable can be
      // traversed more than once.
      return new Iterable<DomNode>() {
        @Override
        public Iterator<DomNode> iterator() {
          return new DepthFirstIteratorImpl(AbstractDomNode.this);
        }
      };
    }
  }

  @Override
  public void removeChild(final DomNode child) {
    // The DOM removes the node only if it is a direct child of this node and raises a DOMException
    // otherwise. A DomNode of any other implementation is rejected with IllegalArgumentException.
    if (child instanceof TextDomNodeImpl) {
      _node.removeChild(((TextDomNodeImpl) child).getNode());
    }
    else if (child instanceof AbstractDomNode) {
      _node.removeChild(((AbstractDomNode) child).getNode());
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Cell and list-item children are replaced by a new td or li element holding a text node, so the
   * row or list keeps its element structure; replacing a cell with "42" leaves a td containing the
   * text 42 in its place. Any other child is replaced by a bare text node, and the new node is
   * returned wrapped.
   */
  @Override
  public DomNode replaceChild(final DomNode child, final String replacement) {
    final Node replacementNode;
    if (child instanceof TableCellImpl) {
      replacementNode = _node.getOwnerDocument().createElement("td");
      final Text textNode = _node.getOwnerDocument().createTextNode(replacement);
      replacementNode.appendChild(textNode);
      _node.replaceChild(replacementNode, ((TableCellImpl) child).getNode());
    }
    else if (child instanceof ListItemDomNodeImpl) {
      replacementNode = _node.getOwnerDocument().createElement("li");
      final Text textNode = _node.getOwnerDocument().createTextNode(replacement);
      replacementNode.appendChild(textNode);
      _node.replaceChild(replacementNode, ((AbstractDomNode) child).getNode());
    }
    else if (child instanceof TextDomNodeImpl || child instanceof AbstractDomNode) {
      replacementNode = _node.getOwnerDocument().createTextNode(replacement);
      _node.replaceChild(replacementNode, ((AbstractDomNode) child).getNode());
    }
    else {
      throw new IllegalArgumentException();
    }
    return DomNodes.create(replacementNode, this);
  }

  /**
   * Same wrapping rule as the text variant, but the replacement's own DOM node is moved into the
   * new td or li, or used directly for other children. The replacement must be an AbstractDomNode,
   * otherwise the cast throws ClassCastException; a node already in a tree is detached from its
   * old parent when appended.
   */
  public DomNode replaceChild(final DomNode child, final DomNode replacement) {
    final Node replacementNode;
    if (child instanceof TableCellImpl) {
      replacementNode = _node.getOwnerDocument().createElement("td");
      replacementNode.appendChild(((AbstractDomNode) replacement).getNode());
      _node.replaceChild(replacementNode, ((TableCellImpl) child).getNode());
    }
    else if (child instanceof ListItemDomNodeImpl) {
      replacementNode = _node.getOwnerDocument().createElement("li");
      replacementNode.appendChild(((AbstractDomNode) replacement).getNode());
      _node.replaceChild(replacementNode, ((AbstractDomNode) child).getNode());
    }
    else if (child instanceof TextDomNodeImpl || child instanceof AbstractDomNode) {
      replacementNode = ((AbstractDomNode) replacement).getNode();
      _node.replaceChild(replacementNode, ((AbstractDomNode) child).getNode());
    }
    else {
      throw new IllegalArgumentException();
    }
    return DomNodes.create(replacementNode, this);
  }

  @Override
  public FormatTemplate getFormatTemplate() {
    DomNodeType nodeType = getNodeType();

    // Text nodes have no tag of their own, so the format of the enclosing element is used; a text
    // node without parent has none.
    if (nodeType == DomNodeType.TEXT) {
      DomNode parent = getParent();

      return parent != null ? parent.getFormatTemplate() : null;
    }
    else {
      String tagName = getTagName();

      if (tagName == null) {
        return null;
      }

      // The tag name serves as the format template UID; a tag with no matching template gives
      // null.
      SpecialistsBroker specialistsBroker = getSpecialistsBroker();
      Store templateStore = specialistsBroker.requireSpecialist(StoreAgent.TYPE)
          .getStore(Store.Type.TEMPLATESTORE);

      return (FormatTemplate) templateStore.getStoreElement(tagName, IDProvider.UidType.TEMPLATESTORE_FORMATTEMPLATE);
    }
  }

  @Override
  public String getTagName() {
    DomNodeType nodeType = getNodeType();

    if (nodeType == DomNodeType.TEXT) {
      DomNode parent = getParent();

      return parent != null ? parent.getTagName() : null;
    }
    else {
      return _node.getNodeName();
    }
  }

  @Override
  public boolean isSystemTemplate() {
    FormatTemplate template = getFormatTemplate();
    return template != null && template.isSystem();
  }

  @Override
  public Collection<Reference> getReferences(final boolean resolveRemote) {
    String tagName = getTagName();
    if (tagName == null) {
      return Collections.emptySet();
    }

    // A single reference to the format template named by the tag, with the element already
    // resolved, so it carries null when no such template exists.
    StoreElementReference ref = new StoreElementReference(tagName, getLanguage(), "internalLink");
    ref.setStoreElement(getFormatTemplate());
    ref.setReferencedUidType(IDProvider.UidType.TEMPLATESTORE_FORMATTEMPLATE);
    return Collections.<Reference>singleton(ref);
  }

  @Override
  public boolean hasChildren() {
    return _node.hasChildNodes();
  }

  @Override
  public Iterator<DomNode> iterator() {
    // hasChildren is checked first so getFirstChild is only asked when a child exists; a null
    // first child, for example when only text nodes exist and text children are not allowed, gives
    // an empty iterator.
    final DomNode firstChild = hasChildren() ? getFirstChild() : null;

    if (firstChild != null) {
      return new NodeIterator(firstChild);
    }
    else {
      return CollectionUtil.emptyIterator();
    }
  }

  /**
   * Subclasses return false to make the first child skip leading non-element nodes such as
   * whitespace text.
   */
  protected boolean getTextChildrenAllowed() {
    return true;
  }

  @Override
  public DomNode getFirstChild() {
    final Node firstChild = getFirstChildNode();
    return DomNodes.create(firstChild, this);
  }

  Node getFirstChildNode() {
    Node firstChild = getNode().getFirstChild();

    if (!getTextChildrenAllowed()) {
      firstChild = getSiblingElement(firstChild);
    }
    return firstChild;
  }

  /**
   * Returns n itself when it is an element, else its next element sibling, or null when none
   * follows; for children text then tr, the tr is returned.
   */
  private static Node getSiblingElement(Node n) {
    while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
      n = n.getNextSibling();
    }
    return n;
  }

  /**
   * Reports one ERROR problem when an element's tag names no format template in the template
   * store; text nodes, nodes without a tag and tags with a template give an empty map. The unknown
   * tag is put into the message context under "format".
   */
  public Map<ValueState, ProblemReporter.Problem> reportProblems(final boolean resolveRemote) {
    if (getNodeType() == DomNodeType.TEXT) {
      return Collections.emptyMap();
    }

    final String tagName = getTagName();
    if (tagName == null) {
      return Collections.emptyMap();
    }

    final Store templateStore = getSpecialistsBroker().requireSpecialist(StoreAgent.TYPE)
        .getStore(Store.Type.TEMPLATESTORE);
    final IDProvider formatTemplate = templateStore.getStoreElement(tagName, IDProvider.UidType.TEMPLATESTORE_FORMATTEMPLATE);

    if (formatTemplate != null) {
      return Collections.emptyMap();
    }

    final SimpleProblem problem = new SimpleProblem("fs-resource.fs.client.gadgets.swing.dom_FormatDoesNotExist");
    problem.putMessageContext("format", tagName);
    return Collections.<ValueState, ProblemReporter.Problem>singletonMap(ValueState.ERROR, problem);
  }

  @Override
  public DomNode appendChild(FormatTemplate formatTemplate) {
    // A new element whose tag is the template's format tag, appended as the last child.
    final Element childNode = getNode().getOwnerDocument().createElement(formatTemplate.getFormatTag());
    getNode().appendChild(childNode);
    return DomNodes.create(childNode, this);
  }

  @Override
  public LinkDomNode appendChild(Link link) {
    final Element linkNode = link.getNode();
    // adoptNode moves the link's element into this node's document and detaches it from any
    // previous parent, so that element itself, not a copy, becomes part of this tree.
    final Node importedNode = getNode().getOwnerDocument().adoptNode(linkNode);
    getNode().appendChild(importedNode);
    return (LinkDomNode) DomNodes.create(importedNode, this);
  }

  @Override
  public TableDomNode appendChild(TableFormatTemplate tableFormat) {
    // The table format is recorded only as its UID in the style attribute; AbstractTableDomNode
    // reads that attribute back to find the template.
    final Element tableNode = getNode().getOwnerDocument().createElement("table");
    tableNode.setAttribute("style", tableFormat.getUid());
    getNode().appendChild(tableNode);

    return (TableDomNode) DomNodes.create(tableNode, this);
  }

  @Override
  public TextDomNode appendChild(String text) {
    final Text newNode = getNode().getOwnerDocument().createTextNode(text);
    getNode().appendChild(newNode);
    return (TextDomNode) DomNodes.create(newNode, this);
  }

  @Override
  public boolean equals(final Object other) {
    // Two wrappers are equal when they wrap equal DOM nodes, whatever their concrete subclass;
    // hashCode uses only the node's hash to stay consistent with this.
    return other instanceof AbstractDomNode && getNode().equals(((AbstractDomNode) other).getNode());
  }

  @Override
  public int hashCode() {
    return 42 ^ getNode().hashCode();
  }

  /**
   * Walks one level of siblings: _node holds the next child to return and becomes null once
   * getNextSibling returns null.
   */
  private static class NodeIterator implements Iterator<DomNode> {

    private DomNode _node;

    NodeIterator(final DomNode node) {
      _node = node;
    }

    @Override
    public boolean hasNext() {
      return _node != null;
    }

    @Override
    public DomNode next() {
      if (_node == null) {
        throw new NoSuchElementException();
      }

      final DomNode result = _node;
      _node = _node.getNextSibling();
      return result;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Depth-first walker that takes each node's children from its own sibling iterator; nodes that
   * are not AbstractDomNode get a null child iterator.
   */
  private static class DepthFirstIteratorImpl extends DepthFirstIterator<DomNode> {

    DepthFirstIteratorImpl(final AbstractDomNode iteratorProvider) {
      super(iteratorProvider);
      // Consumes one element before the iterator is handed out, so callers start after the first
      // element the base iterator yields.
      next();
    }

    @Override
    protected Iterator<DomNode> getChildIterator(final DomNode next) {
      if (next instanceof AbstractDomNode) {
        return ((AbstractDomNode) next).iterator();
      }
      else {
        return null;
      }
    }
  }
}
