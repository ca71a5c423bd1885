package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.firstspirit.agency.ClipboardAgentImpl;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A selection change in the clipboard tree triggers this listener and updates
 * the selected entry inside of the clipboard agent impl.
 *
 */
class ClipboardTreeSelectionListener implements TreeSelectionListener {

  @Override
  public void valueChanged(final TreeSelectionEvent evt) {
    final JTree tree = (JTree) evt.getSource();

    // Prüfen, ob Selektion vorliegt
    final int[] selectionRows = tree.getSelectionRows();
    // An empty selection (null or zero rows) is ignored rather than clearing the agent's selected
    // entry.
    if (selectionRows != null && selectionRows.length > 0) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
      // A path longer than two means a transfer item below an entry was selected, so the parent
      // entry is used instead.
      if (node.getPath().length > 2) { // <Root><Entry><TransferDataItem>
        // Entry anstatt TransferDataItem als Knoten verwenden
        node = (DefaultMutableTreeNode) node.getParent();
      }
      final Object rootNode = tree.getModel().getRoot();
      // Index is taken among root children, so only entry nodes map to clipboard positions; -1
      // leaves the selection unchanged.
      final int index = ((TreeNode) rootNode).getIndex(node);
      if (index > -1) {
        final ClipboardAgentImpl clipboard = ClipboardAgentImpl.INSTANCE;
        clipboard.setSelectedEntry(index);
      }
    }
  }
} // End of ClipboardTreeSelectionListener
