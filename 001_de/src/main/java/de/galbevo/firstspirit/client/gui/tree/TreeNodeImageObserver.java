package de.galbevo.firstspirit.client.gui.tree;

import de.galbevo.firstspirit.store.gui.MultiTreeModel;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * ImageObserver that repaints a tree's row when an image's loading has been finished.
 *
 */
public class TreeNodeImageObserver implements ImageObserver {

    private JTree _tree;
    private MultiTreeModel _model;
    private GuiStoreElement _node;

    /**
     * Constructor
     *
     * @param tree  The tree to be repainted.
     * @param node  The corresponding node
     * @param model The corresponding TreeModel
     */
    public TreeNodeImageObserver(JTree tree, GuiStoreElement node, MultiTreeModel model) {
        _tree = tree;
        // Nodes are looked up in the parent model when there is one, so containsNode checks the
        // whole tree and not a sub-model.
        _model = model.getParentModel() == null ? model : model.getParentModel();
        _node = node;
    }

    @Override
    public boolean imageUpdate(final Image img, final int flags, final int x, final int y, final int w, final int h) {
        // Only a complete image or a finished animation frame triggers a repaint. After the
        // references are released this stays false, so later updates do nothing.
        if ((flags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0 && _tree != null && _model != null) {
            // x and y are image coordinates, so the closest row is a best guess. The full repaint
            // below covers a wrong or empty row.
            TreePath tp = _tree.getClosestPathForLocation(x, y);
            Rectangle bounds = _tree.getPathBounds(tp);
            if (bounds != null) {
                _tree.repaint(bounds);
            }
            _tree.repaint();

            // release references once the node is no longer part of the model
            if (!_model.containsNode(_node)) {
                _model = null;
                _tree = null;
                _node = null;
            }
        }

        // Returning false ends notifications once the image is complete or aborted. Animated
        // images keep reporting frames.
        return (flags & (ImageObserver.ABORT | ImageObserver.ALLBITS)) == 0;
    }
}
