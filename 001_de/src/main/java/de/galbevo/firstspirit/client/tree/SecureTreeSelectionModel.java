/*
 * A tree selection model that trims every added or set path before storing it. It drops trailing
 * components whose store element is missing or deleted, so the selection falls back to the nearest
 * still-valid ancestor. Every overridden method asserts that it runs on the event dispatch thread,
 * which is checked only when assertions are enabled. Removing and clearing pass their paths
 * through unchanged.
 */
package de.galbevo.firstspirit.client.tree;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

// TreeSelectionModel, which cuts removed GuiStoreElements from TreePaths.
public class SecureTreeSelectionModel extends DefaultTreeSelectionModel {

    private static final long serialVersionUID = 0;

    @Override
    public void addSelectionPath(final TreePath path) {
        assert SwingUtilities.isEventDispatchThread() : "not in EDT";
        super.addSelectionPath(cleanUp(path));
    }

    @Override
    public void setSelectionPath(final TreePath path) {
        assert SwingUtilities.isEventDispatchThread() : "not in EDT";
        super.setSelectionPath(cleanUp(path));
    }

    @Override
    public void addSelectionPaths(final TreePath[] paths) {
        assert SwingUtilities.isEventDispatchThread() : "not in EDT";
        super.addSelectionPaths(cleanUp(paths));
    }

    @Override
    public void setSelectionPaths(final TreePath[] paths) {
        assert SwingUtilities.isEventDispatchThread() : "not in EDT";
        super.setSelectionPaths(cleanUp(paths));
    }

    @Override
    public void resetRowSelection() {
        assert SwingUtilities.isEventDispatchThread() : "not in EDT";
        if (this.selection != null && rowMapper != null) {
            rowMapper.getRowsForPaths(this.selection);
        }
        super.resetRowSelection();
    }

    @Override
    public void clearSelection() {
        assert SwingUtilities.isEventDispatchThread() : "not in EDT";
        super.clearSelection();
    }

    @Override
    public void removeSelectionPaths(final TreePath[] paths) {
        assert SwingUtilities.isEventDispatchThread() : "not in EDT";
        super.removeSelectionPaths(paths);
    }

    @Override
    public void removeSelectionPath(final TreePath path) {
        assert SwingUtilities.isEventDispatchThread() : "not in EDT";
        super.removeSelectionPath(path);
    }

    /**
     * Null entries are dropped and the rest are cleaned up in place in the caller's array. The
     * array is then shortened with a copy if anything was dropped; for example, [a, null, b]
     * becomes [a', b'].
     */
    private static TreePath[] cleanUp(final TreePath[] paths) {
        if (paths == null) {
            return null;
        }
        int count = 0;
        for (final TreePath path : paths) {
            if (path != null) {
                paths[count] = cleanUp(path);
                count++;
            }
        }
        if (count < paths.length) {
            return Arrays.copyOf(paths, count);
        }
        return paths;
    }

    /**
     * Climbs toward the root while the last component is invalid. For example, root/A/B with B
     * deleted becomes root/A. A non-null path never shrinks to null, because the root component is
     * never removed.
     */
    private static TreePath cleanUp(final TreePath path) {
        TreePath p = path;
        while (p != null && mustRemoveLastPathComponent(p)) {
            p = p.getParentPath();
        }
        return p;
    }

    private static boolean mustRemoveLastPathComponent(final TreePath p) {
        // A single-component path is always kept, so the root survives even if its own element is
        // invalid.
        if (p.getParentPath() == null) {
            return false;
        }
        final Object lastPathComponent = p.getLastPathComponent();
        // Only GuiStoreElement nodes are checked; any other node type is kept as it is.
        if (lastPathComponent instanceof GuiStoreElement) {
            final IDProvider storeElement = ((GuiStoreElement) lastPathComponent).getStoreElement();
            final boolean isInvalidLastElement = storeElement == null || storeElement.isDeleted();
            return isInvalidLastElement;
        }
        return false;
    }
}
