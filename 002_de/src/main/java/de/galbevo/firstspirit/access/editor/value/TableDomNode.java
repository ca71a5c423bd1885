/*
 * Table node contract that exposes its table format template and narrows its first child to a row.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;

/**
 * TableNode represents a table format.
 */
public interface TableDomNode extends DefaultDomNode {
  TableFormatTemplate getTableFormatTemplate();

  @Override
  TableRowDomNode getFirstChild();
}
