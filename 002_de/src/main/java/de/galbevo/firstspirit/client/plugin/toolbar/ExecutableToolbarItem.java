package de.galbevo.firstspirit.client.plugin.toolbar;

import de.galbevo.firstspirit.client.plugin.JavaClientExecutablePluginItem;

/**
 * This interface represents a FirstSpirit client toolbar item.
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
public interface ExecutableToolbarItem extends JavaClientToolbarItem, JavaClientExecutablePluginItem<ToolbarContext>
{
    /**
     * Executes this toolbar item.
     *
     * @param context   the context.
     *
     * @see de.galbevo.firstspirit.access.plugin.AccessExecutablePluginItem#execute
     */
    void execute(ToolbarContext context);
}
