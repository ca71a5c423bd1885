/*
 * Wraps a list item element, adding to its superclass only the LIST_ITEM node type.
 */
package de.galbevo.firstspirit.access.editor.value;

import org.w3c.dom.Element;

/**
 * @exclude
 */
class ListItemDomNodeImpl extends DomNodeImpl {
  ListItemDomNodeImpl(final Element node, final AbstractDomNode parent) {
    super(node, parent);
  }

  @Override
  public DomNodeType getNodeType() {
    return DomNodeType.LIST_ITEM;
  }
}
