/*
 * Builds the Swing tree node for one clipboard entry, with the transferable as user object and a
 * child node per transfer item, filled once at construction. Only the first few items get nodes.
 * The rest stay behind a placeholder node that holds the live iterator.
 */
package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.ui.ColorProviding;
import de.galbevo.firstspirit.ui.gadgets.swing.QuerySegmentTransferDataItem;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Default model of a clipboard entry. Manages the listing of entry childs.
 *
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class ClipboardTreeNode extends DefaultMutableTreeNode implements ColorProviding {

  /**
   * Dummy node for lazy loading of more childs.
   */
  public static class MoreChildsTreeNode extends DefaultMutableTreeNode {

    /**
     * The iterator itself is stored, so it resumes right after the last item that got a node.
     */
    public MoreChildsTreeNode(final Iterator<? extends TransferDataItem<?>> iterator) {
      super(iterator, false);
    }

    @Override
    public Iterator<? extends TransferDataItem<?>> getUserObject() {
      return (Iterator<? extends TransferDataItem<?>>) super.getUserObject();
    }

  } // End of MoreChildsTreeNode


  public ClipboardTreeNode(final ClipboardTransferable<?> transferable) {
    super(transferable);
    fill(transferable);
  }

  protected void fill(final ClipboardTransferable<?> transferable) {
    final List<? extends TransferDataItem<?>> allTransferItems = transferable.getAllTransferItems();
    int childCount = 0;
    Iterator<? extends TransferDataItem<?>> iter;
    for (iter = allTransferItems.iterator(); iter.hasNext(); ) {
      final TransferDataItem<?> transferDataItem = iter.next();
      if (!(transferDataItem instanceof QuerySegmentTransferDataItem)) {
        add(new DefaultMutableTreeNode(transferDataItem, false));
        // childCount counts every item seen, query segment items included, though those get no
        // node. With plain items A to E, D is added at count 3, then the placeholder takes the
        // iterator positioned at E and the loop stops.
        if (childCount == 3) {
          add(new MoreChildsTreeNode(iter));
          break;
        }
      }
      childCount++;
    }
  }

  public ClipboardTransferable<?> getTransferable() {
    return (ClipboardTransferable<?>)getUserObject();
  }

  /**
   * Reports no children when there is only a single child.
   */
  @Override
  public int getChildCount() {
    // So an entry with exactly one item node shows as a leaf. children stays null if no node was
    // added, for example when every item is a query segment.
    return children == null || children.size() == 1 ? 0 : children.size();
  }

  @Override
  public Color getColor() {
    // A null store type still gets a color, since the provider maps it to the global store color.
    final Store.Type type = getTransferable().determineNearestStoreType();
    return StoreTypeTreeColorProvider.INSTANCE.getColor(type);
  }

} // End of ClipboardTreeNode
