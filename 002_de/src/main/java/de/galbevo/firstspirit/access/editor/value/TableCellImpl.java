/*
 * Wraps a td DOM element as a table cell node. It finds its row and column by counting same-type
 * siblings, reads and writes the rowspan and colspan attributes, and builds a short text preview.
 * The preview walks the element's subtree, puts link text in place of each CMS_LINK element, and
 * cuts the result to twenty characters. Position checks go through the model of the enclosing
 * TableImpl, reached as the grandparent, and append operations refuse nested tables and
 * table-structure tags.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.TableImpl;
import de.galbevo.firstspirit.client.access.link.LinkImpl;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableCellImpl extends DomNodeImpl implements TableCell {

  /**
   * Tags that appendChild(FormatTemplate) rejects inside a cell, so a cell cannot hold table
   * structure or list items.
   */
  private static final List<String> DISALLOWED_TAG_NAMES = Arrays.asList("table", "tr", "td", "li");
  static final String ATTRIBUTE_ROWSPAN = "rowspan";
  static final String ATTRIBUTE_COLSPAN = "colspan";

  public TableCellImpl(Element node, AbstractDomNode parent) {
    super(node, parent);
  }

  @Override
  public DomNodeType getNodeType() {
    return DomNodeType.TABLE_CELL;
  }

  @Override
  public int getRow() {
    return ((TableRowDomNodeImpl) getParent()).getRow();
  }

  @Override
  public int getColumn() {
    // Zero-based index among siblings of the same node type, so non-cell children of the row are
    // not counted; the cell is matched by its DOM node, not by wrapper identity.
    int col = -1;
    for (DomNode child : getParent().getChildren()) {
      if (child.getNodeType() == getNodeType()) {
        col++;
        if (((TableCellImpl) child).getNode().equals(getNode())) {
          return col;
        }
      }
    }
    throw new IllegalStateException("Element could not be found in parent table row element");
  }

  @Override
  public int getRowSpan() {
    // A missing attribute yields null, which Integer.parseInt rejects with NumberFormatException,
    // so absent, non-numeric, zero and negative values all read as 1, while "3" reads as 3.
    final String value = getAttribute(ATTRIBUTE_ROWSPAN);

    try {
      final int intValue = Integer.parseInt(value);
      if (intValue <= 0) {
        return 1;
      }
      return intValue;
    } catch (final NumberFormatException e) {
      return 1;
    }
  }

  @Override
  public void setRowSpan(final int rowspan) {
    // Spans of 1 or less remove the attribute, so a span of 1 is stored implicitly; setRowSpan(3)
    // writes "3" and setRowSpan(1) removes it.
    this.setAttribute(ATTRIBUTE_ROWSPAN, rowspan > 1 ? String.valueOf(rowspan) : null);
  }

  @Override
  public int getColSpan() {
    // Same rules as getRowSpan: absent, unparsable or non-positive values read as 1.
    final String value = getAttribute(ATTRIBUTE_COLSPAN);

    try {
      final int intValue = Integer.parseInt(value);
      if (intValue <= 0) {
        return 1;
      }
      return intValue;
    } catch (final NumberFormatException e) {
      return 1;
    }
  }

  @Override
  public void setColSpan(final int colspan) {
    // As with setRowSpan, values of 1 or less drop the attribute.
    this.setAttribute(ATTRIBUTE_COLSPAN, colspan > 1 ? String.valueOf(colspan) : null);
  }

  @Override
  public boolean isAt(final int row, final int col) {
    // The cast assumes the grandparent is a TableImpl. The result is false when the model has no
    // cell at that position or when another cell starts there.
    final jalnevia.table.TableCell cell = ((TableImpl) getParent().getParent()).getModel().getCell(row, col);
    return cell != null && cell.isAt(row, col) && getNode().equals(cell.getElement());
  }

  private String getAttribute(final String attributeName) {
    final Element element      = (Element) getNode();
    final String  attrAsString = element.hasAttribute(attributeName) ? element.getAttribute(attributeName) : null;
    return attrAsString;
  }

  /**
   * A null value removes the attribute instead of writing an empty one, and the span setters rely
   * on this.
   */
  private void setAttribute(final String attributeName, final String value) {
    final Element element = (Element) getNode();
    if (value != null) {
      element.setAttribute(attributeName, value);
    } else {
      element.removeAttribute(attributeName);
    }
  }

  @Override
  public Element getElement() {
    return (Element) getNode();
  }

  @Override
  public String getShortContent(final UserService userService) {
    return this.getShortContent(UserServiceDelegatingSpecialistsBroker.from(userService));
  }

  @Override
  public String getShortContent(SpecialistsBroker broker) {
    try {
      // all links have to be merged into the cell string.
      String result = nodeToString(getElement(), broker, getLanguage());
      // Example: 25 characters of text become the first 20 plus "...", 23 characters in all; any
      // exception is logged and yields an empty string.
      if (result.length() <= 20) {
        return result;
      }
      return result.substring(0, 20) + "...";
    } catch (final Exception e) {
      Logging.logError("TableImpl$TableCellImpl.getShortContent() - " + e, e, AbstractDomNode.class);
      return "";
    }
  }

  static String nodeToString(Node node, SpecialistsBroker broker, Language language) {
    StringBuilder sb = new StringBuilder();
    nodeToString(node, broker, language, sb);
    // Trimmed once after the whole subtree is collected, so only leading and trailing whitespace
    // of the full text is removed.
    return sb.toString().trim();
  }

  private static void nodeToString(Node node, SpecialistsBroker broker, Language language, StringBuilder sb) {
    // Depth-first walk that appends text nodes in document order; node types other than text and
    // element add nothing.
    if (node.getNodeType() == Node.TEXT_NODE) {
      sb.append(node.getNodeValue());
    } else if (node.getNodeType() == Node.ELEMENT_NODE) {
      final Element element = (Element) node;
      if ("CMS_LINK".equals(element.getTagName())) {
        String text;
        // With a broker the text comes from a LinkImpl built for the given language; without one
        // the text attribute is used, and a link with neither adds nothing. A link's child nodes
        // are never visited.
        if (broker != null) {
          final Link link = new LinkImpl(element, broker, language, false);
          text = link.getText();
        } else if (element.hasAttribute("text")) {
          text = element.getAttribute("text");
        } else {
          return;
        }
        sb.append(text);
      } else {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          nodeToString(child, broker, language, sb);
        }
      }
    }
  }


  @Override
  public TableCell nextCell() {
    // Delegates to getNextSibling, which casts the following sibling wrapper to TableCell.
    return getNextSibling();
  }

  @Override
  public DomNode appendChild(final FormatTemplate formatTemplate) {
    // The format tag is checked before delegating, so nothing is inserted when the tag is
    // rejected.
    if (DISALLOWED_TAG_NAMES.contains(formatTemplate.getFormatTag())) {
      throw new IllegalArgumentException("Insert of a child with tag name '" + formatTemplate.getFormatTag() + "' is not allowed");
    }
    return super.appendChild(formatTemplate);
  }

  @Override
  public TableDomNode appendChild(final TableFormatTemplate tableFormat) {
    // Always throws, whatever the table format.
    throw new UnsupportedOperationException("Insert of a table within another table is not allowed");
  }

  @Override
  public TableCell getNextSibling() {
    return (TableCell) super.getNextSibling();
  }
}
