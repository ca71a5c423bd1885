/*
 * Wraps a W3C DOM node as a leaf text node. Its text is the DOM node's text content, which
 * toString also returns, and it reports no first child, no children when iterated and no
 * references.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.access.editor.reference.Reference;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Internal implementation of the <code>TextDomNode</code> interface.
 */
class TextDomNodeImpl extends DomNodeImpl implements TextDomNode {

  TextDomNodeImpl(final Node node, final AbstractDomNode parent) {
    super(node, parent);
  }

  @Override
  public DomNodeType getNodeType() {
    return DomNodeType.TEXT;
  }

  @Override
  public String getText() {
    return getNode().getTextContent();
  }

  @Override
  public String toString() {
    return getText();
  }

  /**
   * Returning null here and an empty iterator below keeps a text node a leaf, so tree walks stop
   * at it.
   */
  @Override
  public DomNode getFirstChild() {
    return null;
  }

  @Override
  public Iterator<DomNode> iterator() {
    return CollectionUtil.emptyIterator();
  }

  @Override
  public Collection<Reference> getReferences(final boolean includeReleased) {
    return Collections.emptyList();
  }
}
