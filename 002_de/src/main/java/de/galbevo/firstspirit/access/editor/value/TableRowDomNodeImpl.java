/*
 * Wraps a tr element. It reports its index among sibling rows and accepts only td children,
 * rejecting links, nested tables and text.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.client.access.editor.TableImpl;

import org.w3c.dom.Element;

/**
 * TableRowNode represents a TR element.
 */
public class TableRowDomNodeImpl extends DomNodeImpl implements TableRowDomNode {

  public TableRowDomNodeImpl(Element node, AbstractDomNode parent) {
    super(node, parent);
  }

  @Override
  public DomNodeType getNodeType() {
    return DomNodeType.TABLE_ROW;
  }

  @Override
  protected boolean getTextChildrenAllowed() {
    // Rows hold only cells, so text children are disallowed.
    return false;
  }

  public int getRow() {
    // Zero-based index counted over siblings of the same node type and matched by DOM node;
    // TableCellImpl.getRow relies on it.
    int row = -1;
    for (DomNode child : getParent().getChildren()) {
      if (child.getNodeType() == getNodeType()) {
        row++;
        if (((AbstractDomNode) child).getNode().equals(getNode())) {
          return row;
        }
      }
    }
    throw new IllegalStateException("Element could not be found in parent table element");
  }

  @Override
  public DomNode appendChild(FormatTemplate formatTemplate) {
    // Only a format whose tag is td may be appended; a th format, for example, is rejected.
    if (!"td".equals(formatTemplate.getFormatTag())) {
      throw new IllegalArgumentException("Insert of a child with tag name '" + formatTemplate.getFormatTag() + "' is not allowed");
    }

    // delegate to table to invalidate model
    final AbstractDomNode parent = getParent();
    // Invalidating before the append lets the TableImpl rebuild its cell model, which
    // TableCellImpl.isAt reads; a parent of any other type is not invalidated.
    if (parent instanceof TableImpl) {
      ((TableImpl) parent).getModel().invalidate();
    }

    return super.appendChild(formatTemplate);
  }

  @Override
  public LinkDomNode appendChild(Link link) {
    // Appending a link, a table or text always throws, whatever the argument.
    throw new IllegalArgumentException("Insert of a link is not allowed");
  }

  @Override
  public TableDomNode appendChild(TableFormatTemplate tableFormat) {
    throw new IllegalArgumentException("Insert of a table is not allowed");
  }

  @Override
  public TextDomNode appendChild(String text) {
    throw new IllegalArgumentException("Insert of text is not allowed");
  }

  @Override
  public TableCell getFirstChild() {
    return (TableCell) super.getFirstChild();
  }

  @Override
  public TableRowDomNode getNextSibling() {
    return (TableRowDomNode) super.getNextSibling();
  }

}
