package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ClipboardKeyAdapter extends KeyAdapter {
  private final JTree _component;

  /**
   * Returns a new adapter.
   *
   * @param component target.
   */
  ClipboardKeyAdapter(final JTree component) {
    _component = component;
  }

  @Override
  public void keyPressed(final KeyEvent evt) {
    // Enter pushes the selected entry onto the clipboard
    final int keyCode = evt.getKeyCode();
    // Only the first selected row is used. The index of its top-level node is used as the clipboard
    // entry index, so the top-level tree nodes must match the order of entries in the agent.
    if (keyCode == KeyEvent.VK_ENTER) {
      final int[] selectionRows = _component.getSelectionRows();
      if (selectionRows == null || selectionRows.length == 0) {
        return;
      }
      final TreePath selectedPath = _component.getPathForRow(selectionRows[0]);
      if (selectedPath == null || selectedPath.getPathCount() < 2) {
        return;
      }
      final TreeModel model = _component.getModel();
      final int selectedRow = model.getIndexOfChild(model.getRoot(), selectedPath.getPathComponent(1));
      final ClipboardAgentImpl clipboardAgent = ClipboardAgentImpl.INSTANCE;
      final ClipboardTransferable<?> clipboardTransferable = clipboardAgent.getEntry(selectedRow);
      final FsTransferable<?> fsTransferable = (FsTransferable<?>) clipboardTransferable.getPayload();
      // Pushing the entry again returns its payload to the clipboard.
      clipboardAgent.push(fsTransferable);
    }
  }
}
