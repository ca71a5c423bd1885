package de.galbevo.firstspirit.client.plugin.toolbar;

import de.galbevo.firstspirit.client.plugin.ToggleablePluginItem;

import javax.swing.Icon;

/**
 * This interface represents a FirstSpirit client toolbar item.
 *
 * To create a FirstSpirit {@link ToolbarItem} use the
 * <code>toolbar-item</code> tag and set its name in the <code>class</code> attribute to the fully-
 * qualified name of a class implementing this interface.
 *
 * @see de.galbevo.firstspirit.access.plugin.PluginItem
 */
public interface ToggleableToolbarItem extends JavaClientToolbarItem, ToggleablePluginItem<ToolbarContext>
{
    /**
     * Sets the selected state of the item.
     *
     * @param toolbarContext    the context.
     * @param selected          the new selected state.
     *
     * @see ToggleablePluginItem#setSelected
     */
    @Override
    void setSelected(ToolbarContext toolbarContext, boolean selected);

    /**
     * Returns the icon of this toolbar item in selected state.
     *
     * @param toolbarContext the context.
     * @return the icon.
     */
    Icon getSelectedIcon(ToolbarContext toolbarContext);
}
