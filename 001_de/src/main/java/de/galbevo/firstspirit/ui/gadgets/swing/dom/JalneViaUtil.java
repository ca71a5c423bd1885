package de.galbevo.firstspirit.ui.gadgets.swing.dom;

import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.DomNodeType;
import de.galbevo.firstspirit.access.editor.value.ListDomNode;
import de.galbevo.firstspirit.access.editor.value.TableCell;
import de.galbevo.firstspirit.access.editor.value.TableDomNode;
import de.galbevo.firstspirit.access.editor.value.TableRowDomNode;
import de.galbevo.firstspirit.access.editor.value.TextDomNode;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import jalnevia.editor.Editor;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for DOM nodes and the editor. The class cannot be instantiated.
 */
public class JalneViaUtil {

  private JalneViaUtil() {}

  /**
   * Checks if a node or one of its parents has a specified tag name.
   *
   * @param n the node
   * @param tagName the tag name
   * @return true if the node has a parent/ancestor with a specific tag name, otherwise false
   */
  public static boolean containedIn(Node n, String tagName) {
    while (n != null) {
      // The tag name is compared case-insensitively here. isChildOf compares case-sensitively.
      if (n.getNodeName().equalsIgnoreCase(tagName)) {
        return true;
      }
      // An Attr has no parent node in the DOM, so the walk continues from its owner element.
      if (n instanceof Attr) {
        n  = ((Attr)n).getOwnerElement();
      }
      else {
        n = n.getParentNode();
      }
    }
    return false;
  }

  /** Replaces the full contents of the given editor with the specified node. */
  public static void replaceAll(Editor editor, Node node) {
		// copy the node into the same document as the editor content belongs to
		Node importedNode = editor.getDocument().importNode(node, true);

    editor.lockUpdate();
    // The removal and the appending form a single undo operation named "replace".
    editor.startOperation("replace", true);
    try {
			Element rootElement = editor.getRootElement();
			// The first child is read again on each pass, because removing a child changes the
			// child list.
			for (Node child = rootElement.getFirstChild(); child != null; child = rootElement.getFirstChild()) {
				editor.removeChild(rootElement, child);
			}
			// appendChild moves the node out of importedNode, so the next pass sees that node's
			// next sibling as the first child.
			for (Node child = importedNode.getFirstChild(); child != null; child = importedNode.getFirstChild()) {
				editor.appendChild(rootElement, child);
			}
    } finally {
      editor.endOperation();
      editor.unlockUpdate();
    }

  }

  /**
   * Deletes all nodes from within the editor content.
   *
   * @param editor the editor
   */
  public static void deleteAll(Editor editor) {
    selectAll(editor);
    editor.deleteSelection();
  }


  /**
   * Makes a text selection of the full editor content.
   *
   * @param editor the editor
   */
  public static void selectAll(Editor editor) {
    editor.lockUpdate();
    try {
      // An open undo merge and any old selection are ended first. The caret is then placed at the
      // start, the selection is anchored there, and the caret moves to the end to extend it.
      editor.endUndoMerge();
      editor.endSelection();
      editor.setCaretPosition(editor.getRootView().getStartPosition());
      editor.startSelection();
      editor.setCaretPosition(editor.getRootView().getEndPosition());
    } finally {
      editor.unlockUpdate();
    }
  }

  /**
   * Checks is a DomNode is members in italic Tag.
   *
   * @param domNode the DomNode to check
   * @return true if the node has a parent with a specific tag name, otherwise false
   */
  public static boolean isMemberOfItalicDomNode(DomNode domNode) {
    DomNode parentNode = domNode.getParent();
    // The walk stops at the first ancestor without a format template. The node's own tag is only
    // checked if its parent has a format template.
    while (parentNode != null && (parentNode.getFormatTemplate() != null)) {
      if ("i".equals(parentNode.getTagName()) || "i".equals(domNode.getTagName())) {
        return true;
      }
      parentNode = parentNode.getParent();
    }
    return false;
  }

  /**
   * Checks is a DomNode is members in bold Tag.
   *
   * @param domNode the DomNode to check
   * @return true if the node has a parent with a specific tag name, otherwise false
   */
  public static boolean isMemberOfBoldDomNode(DomNode domNode) {
    DomNode parentNode = domNode.getParent();
    while (parentNode != null && (parentNode.getFormatTemplate() != null)) {
      if ("b".equals(parentNode.getTagName()) || "b".equals(domNode.getTagName())) {
        return true;
      }
      parentNode = parentNode.getParent();
    }
    return false;
  }


  /**
   * Checks is a DomNode is members in table Tag.
   *
   * @param domNode the DomNode to check
   * @return true if the node has a parent with a specific tag name, otherwise false
   */
  public static boolean isMemberOfTableDomNode(DomNode domNode) {
    // Only the direct parent is checked, not further ancestors.
    return domNode.getParent() instanceof TableDomNode
            || domNode.getParent() instanceof TableRowDomNode
            || domNode.getParent() instanceof TableCell;
  }

  /**
   * Checks is a DomNode is members in list Tag.
   *
   * @param domNode the DomNode to check
   * @return true if the node has a parent with a specific tag name, otherwise false
   */
  public static boolean isMemberOfListDomNode(DomNode domNode) {
    return domNode instanceof ListDomNode || domNode.getParent() instanceof ListDomNode;
  }

  /**
   * Checks is a DomNode is table, not a member of one.
   *
   * @param domNode the DomNode to check
   * @return true if the node is table, otherwise false
   */
  public static boolean isTableDomNode(DomNode domNode) {
    return domNode instanceof TableDomNode;
  }


  /**
   * Checks is a DomNode is table row, not a member of one.
   *
   * @param domNode the DomNode to check
   * @return true if the node is table row, otherwise false
   */
  public static boolean isTableRowDomNode(DomNode domNode) {
    return domNode instanceof TableRowDomNode;
  }


  /**
   * Checks is a DomNode is list, not a member of one.
   *
   * @param domNode the DomNode to check
   * @return true if the node is list, otherwise false
   */
  public static boolean isListDomNode(DomNode domNode) {
    return domNode instanceof ListDomNode;
  }



  /**
   * Gets the nearest format template.
   * The nearest format template of a domNode is the format template (null in case of no defined format template)
   * of the nearest parent domNode and the child domNode itself, whichever is not null at first.
   *
   * @precondition  child != null
   * @return the nearest format template, which may be null if no format template is defined in the parents
   * and the child dom node itself.
   */
  public static FormatTemplate getNearestFormatTemplate(DomNode child) {
    FormatTemplate childFormatTemplate = child.getFormatTemplate();
    if (childFormatTemplate == null) {
      DomNode parent = child.getParent();
      // The parent's template is used only if the parent has a parent itself, so the root's
      // template is never returned.
      if (parent != null && (parent.getParent() != null)) {
        return parent.getFormatTemplate();
      }
    }
    return childFormatTemplate;
  }


  /**
   * Returns all format templates which where nested in the given dom node.
   *
   * @param child the dom node to get all nested format templates.
   * @return the format templates of the given dom node and its direct children
   */
  public static Set<FormatTemplate> getNestedFormatTemplates(DomNode child) {
    Set<FormatTemplate> result = new HashSet<>();
    FormatTemplate childFormatTemplate = child.getFormatTemplate();
    if (childFormatTemplate != null) {
      result.add(childFormatTemplate);
    }

    for (DomNode domNode : child.getChildren()) {
      final FormatTemplate formatTemplate = domNode.getFormatTemplate();
      result.add(formatTemplate);
    }
    return result;
  }



  /*
   * Check the possibility to insert a dom fragment in the actual caret position.
   *
   * <p>Mainly this is the case when the dom fragment contains a table and the insert position is a table cell.
   * This makes no sense und there isn't any possibility to handle this via dom editor functionality.
   * The other restriction concerns the scope of the dom editor functionality.
   * It may not be possible to merge the content of the dom fragment programatically with the new context.
   * There are two options.
   * <ul>
   *  <li>to forbid the insert
   *  <li> to insert 'as is' and in this case the result could be not in problem with the client.
   * </ul>
   */
  public static boolean insertionPositionValid(DomFragment domFragment, Position position, Editor editor) {
    Element e = position.getElement();
    // An insert is rejected only when both the position and the fragment involve a td. In that
    // case it is also rejected inside li or CMS_LINK, at top level, or in a block or paragraph
    // element.
    if (isChildOf("td", e) && containsElementWithTag("td", domFragment.getFragment())) {
      if ("li".equalsIgnoreCase(e.getTagName())
              || isChildOf("CMS_LINK", e)
              || e.getParentNode().getNodeType() == Document.DOCUMENT_NODE
              || editor.isBlock(e)
              || editor.isParagraph(e)) {
        return false;
      }
      return true;
    }
    return true;
  }


  public static boolean isChildOf(String tagName, Node n) {
    while (n != null) {
      // Only element nodes match, and the tag name must match exactly in case.
      if (n.getNodeType() == Element.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
        return true;
      }
      n = n.getParentNode();
    }
    return false;
  }


  public static boolean containsElementWithTag(String tagName, Node n) {
    NodeList childNodes = n.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node item = childNodes.item(i);
      if (item.getNodeType() == Element.ELEMENT_NODE && tagName.equals(item.getNodeName())) {
        return true;
      }
      if (containsElementWithTag(tagName, item)) {
        return true;
      }
    }
    return false;
  }


  public static String toText(DomNode node) {
    StringBuilder result = new StringBuilder();
    for (DomNode domNode : node.getChildren(true)) {
      if (domNode instanceof TextDomNode) {
        TextDomNode textDomNode = (TextDomNode) domNode;
        // Assumes every text node sits at least two levels deep. The separator depends on the type
        // of its grandparent.
        DomNode parent = textDomNode.getParent();
        assert parent != null;
        result.append(textDomNode.getText());

        DomNode parentParent = parent.getParent();
        assert parentParent != null;
        if (parentParent.getNodeType() == DomNodeType.LIST_ITEM) {
          result.append("; ");
        }
        else if (parentParent.getNodeType() == DomNodeType.TABLE_CELL) {
          // A cell's text is followed by four spaces, a row's text by two, and a list item's text
          // by "; ".
          result.append("    ");
        }
        else if (parentParent.getNodeType() == DomNodeType.TABLE_ROW) {
          result.append("  ");
        }
      }
    }
    return result.toString();
  }

  public static DomFragment createDomFragment(Editor editor, boolean deleteSelection, boolean isEditable) {
    final Selection selection = editor.getSelection();
    // Returns null when there is no active selection.
    if (selection.isActive()) {
      final Element frag = editor.getEngine().createElement("fragment");
      // The selected text is read before cut changes the editor content.
      final String str = editor.getSelectionString(selection);
      editor.cut(selection.getStartPosition(), selection.getEndPosition(), frag, isEditable);
      if (deleteSelection) {
        editor.deleteSelection();
      }
      return new DomFragment(frag, str);
    } else {
      return null;
    }
  }

  public static String toString(TableDomNode tableDomNode, SpecialistsBroker broker) {
    StringBuilder result = new StringBuilder();
    final Iterable<DomNode> childs = tableDomNode.getChildren();
    for (DomNode domNode : childs) {
      if (domNode instanceof TableRowDomNode) {
        for (DomNode node : domNode.getChildren()) {
          if (node instanceof TableCell) {
              final TableCell tableCell = ((TableCell) node);
              final String shortContent = tableCell.getShortContent(broker);
              // Every cell's short content is followed by a space, so the result ends with a space
              // when the table has any cell.
              result.append(shortContent).append(' ');
          }
        }
      }
    }
    return result.toString();

  }
}
