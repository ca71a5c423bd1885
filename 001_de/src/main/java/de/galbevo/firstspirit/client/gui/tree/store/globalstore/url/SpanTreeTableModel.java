/*
 * A tree table model that also reports, per node and column, how many rows and columns a cell
 * spans.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import org.jdesktop.swingx.treetable.TreeTableModel;

public interface SpanTreeTableModel
    extends TreeTableModel
{

  public int getRowSpan(final Object node, final int column);

  public int getColSpan(final Object node, final int column);

}
