/*
 * Row node contract: children are cells and next siblings are rows.
 */
package de.galbevo.firstspirit.access.editor.value;

public interface TableRowDomNode extends DefaultDomNode {
  @Override
  TableCell getFirstChild();

  @Override
  TableRowDomNode getNextSibling();
}
