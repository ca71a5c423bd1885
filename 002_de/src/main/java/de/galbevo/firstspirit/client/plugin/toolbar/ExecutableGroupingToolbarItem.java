package de.galbevo.firstspirit.client.plugin.toolbar;

import de.galbevo.firstspirit.client.plugin.GroupingPluginItem;
import de.galbevo.firstspirit.client.plugin.JavaClientExecutablePluginItem;
import de.galbevo.firstspirit.client.plugin.contextmenu.ContextMenuContext;
import de.galbevo.firstspirit.client.plugin.contextmenu.JavaClientContextMenuItem;

import java.util.List;

/**
 * This interface represents a FirstSpirit {@link de.galbevo.firstspirit.client.plugin.toolbar.ToolbarItem}
 * that, in contrast to {@link ExecutableToolbarItem}, is presented in the toolbar as a button with
 * an arrow that opens a popup menu. This menu contains context menu items defined by the inherited
 * interface {@link GroupingPluginItem}. When such a menu item is selected, {@link #execute(ToolbarContext)}
 * is called, passing the context of the toolbar.
 *
 * To create a FirstSpirit {@link de.galbevo.firstspirit.client.plugin.toolbar.ToolbarItem} use the
 * <code>toolbar-item</code> tag and set its name in the <code>class</code> attribute to the fully-
 * qualified name of a class implementing this interface.
 *
 *
 * @see     JavaClientToolbarItem
 * @see     de.galbevo.firstspirit.access.plugin.PluginItem
 *
 */
public interface ExecutableGroupingToolbarItem extends JavaClientToolbarItem, JavaClientExecutablePluginItem<ToolbarContext>, GroupingPluginItem<ContextMenuContext, JavaClientContextMenuItem>
{
    /**
     * Returns the list of sub menu items.
     *
     * @param   context  the context.
     *
     * @return  the list of sub menu items.
     */
    List<? extends JavaClientContextMenuItem> getSubItems(ContextMenuContext context);

    /**
     * Executes the selected menu item.
     *
     * @param   context   the context.
     *
     * @see de.galbevo.firstspirit.access.plugin.AccessExecutablePluginItem#execute
     */
    void execute(ToolbarContext context);
}
