package de.galbevo.firstspirit.client.gui.tabbing;

import java.util.List;

import javax.swing.JMenuItem;

/**
 * Supplies {@link JMenuItem}s to be added to the tab context menu.
 */
public interface TabMenuPlugin {

    /**
     * @return may be {@code null}, a empty list or a list with menu items to add to the context menu
     */
    List<JMenuItem> getMenuItems();

}
