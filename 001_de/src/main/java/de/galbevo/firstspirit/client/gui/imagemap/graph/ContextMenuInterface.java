package de.galbevo.firstspirit.client.gui.imagemap.graph;

/**
 * Describes a context menu
 */
public interface ContextMenuInterface {

    /**
     * Show the context menu in a graph
     *
     * @param graph the graph
     * @param x     the x position
     * @param y     the y position
     */
    void showContextMenu(ImageMapGraph graph, int x, int y);

}
