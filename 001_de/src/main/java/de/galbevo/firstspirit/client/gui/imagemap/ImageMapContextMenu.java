/*
 * Popup menu that offers the edit-link and remove-link actions of the given ActionManager.
 * showContextMenu opens it at x and y in the graph component's coordinates.
 */
package de.galbevo.firstspirit.client.gui.imagemap;

import de.galbevo.firstspirit.client.gui.imagemap.graph.ContextMenuInterface;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraph;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ImageMapContextMenu extends JPopupMenu implements ContextMenuInterface {

    public ImageMapContextMenu(ActionManager actionManager) {
        super();
        // The menu items share the action objects, so their enabled state follows each action's
        // selection check.
        add(new JMenuItem(actionManager.getAction(ActionManager.EDIT_LINK)));
        add(new JMenuItem(actionManager.getAction(ActionManager.REMOVE_LINK)));
    }

    @Override
    public void showContextMenu(ImageMapGraph graph, int x, int y) {
        show(graph, x, y);
    }
}
